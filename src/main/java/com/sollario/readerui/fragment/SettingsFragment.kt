/*
 * Builds a settings list in a RecyclerView and sends taps on its rows to dialogs, preference
 * writes or deletion flows. setupViews finds the RecyclerView. setupComponents then installs a
 * layout manager and an adapter filled from settingsItems, and the adapter's click listener passes
 * each tapped view to handleSettingClick. Toggle rows read and write booleans in the private
 * "newsstandSettingsFile" preferences, and the cleanup row reads and sets the auto-cleaner
 * interval through a radio-button dialog. Destructive actions are confirmed through promptUser,
 * and a single shared mProgressDialog reports their progress; most methods catch and print
 * exceptions instead of rethrowing them.
 */
package com.sollario.readerui.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager.IContentListListener
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.R
import com.sollario.readerui.activity.PSContainerActivity
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.SettingsAdapter
import com.sollario.readerui.component.model.SettingItem

import java.util.ArrayList

/**
 * Every member is protected and open, so a subclass can replace any step, such as the item list,
 * the adapter, the layout manager or the click dispatch.
 */
open class SettingsFragment : BaseFragment() {
    /**
     * Assigned only in setupAdapter. handleSettingClick looks tapped rows up in its items, and
     * onResume and the cleanup dialog ask it to rebind rows.
     */
    protected open var mAdapter: SettingsAdapter? = null
    /**
     * Loaded in onActivityCreated from forceClear_intValues. Index i pairs with the i-th label in
     * forceClear_delayOptions, and a value of -1 makes the OK handler pass autocleanup false.
     */
    protected open var mDayValues: IntArray? = null
    protected open var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Index of the checked radio button in the cleanup dialog, or -1 when none is checked. The
     * change listener, the OK handler and the preselection step all share it, and
     * showAutoDeleteOptions resets it each time it opens.
     */
    protected open var mForceClearOption = -1
    /**
     * A single slot shared by clearCache, deleteAllContent and deleteDownloadedEditions.
     * createProgressDialog replaces its value, so a later dismiss reaches only the most recently
     * created dialog.
     */
    protected open var mProgressDialog: ProgressDialog? = null
    protected open var mRecyclerView: RecyclerView? = null
    /**
     * If the app uses its own settings, shows an indeterminate dialog, asks the content manager to
     * delete cached editions and dismisses the dialog on either callback, ignoring the delivered
     * list. Otherwise opens the system app-details screen for this package, where the user manages
     * storage.
     */
    protected open fun clearCache() {
        try {
            if (!NewsstandManager.useNativeAppSettings) {
                val strMessage = getString(R.string.ps_settings_clearingCache)

                // Indeterminate, because deleteCachedEditions reports only completion and no
                // per-edition progress.
                createProgressDialog(strMessage, true)
                mProgressDialog?.show()


                //Clear up cache screen
                mReaderManager.contentManager.deleteCachedEditions(object : IContentListListener<List<PageCollection>> {
                    override fun deliverContent(content: List<PageCollection>?) {


                        mProgressDialog?.dismiss()
                    }

                    override fun failed(error: ContentException?) {
                        error?.printStackTrace()
                        mProgressDialog?.dismiss()
                    }
                })
            } else {
                //Native Settings Screen
                val settingsScreen = Intent()
                // This string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS; that
                // screen needs a package: URI naming the app, built here from the host activity's
                // package name.
                settingsScreen.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                settingsScreen.data = Uri.fromParts("package", activity?.packageName, null)
                startActivity(settingsScreen)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Builds a new non-cancelable dialog into mProgressDialog but does not show it, so callers
     * call show() afterwards. The back key cannot close it, so each flow that shows it needs a
     * dismiss on every outcome.
     */
    protected open fun createProgressDialog(message: String, indeterminate: Boolean) {
        try {
            mProgressDialog = ProgressDialog(activity)
            mProgressDialog?.setMessage(message)
            mProgressDialog?.isIndeterminate = indeterminate
            mProgressDialog?.setCancelable(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Copies its arguments into a new SettingItem. The icon is set only when
     * NewsstandManager.useIconInSettings is on; otherwise mIcon keeps SettingItem's default. The
     * description resource, including 0, is passed through unchanged. Returns null only if
     * construction or a setter throws, which is why callers add the result inside let.
     */
    protected open fun createSettingItem(id: Int, imageId: Int, nameResource: Int, descriptionResourceId: Int = 0,
                                  displayNextArrow: Boolean = true, displayToggleSwitch: Boolean = false, toggleEnabled: Boolean = false,
                                  toggleSwitchUpdateAction: ((Boolean) -> Unit)? = null, customDescription: Boolean = false, getCustomDescriptionAction: (() -> String)? = null): SettingItem? {
        try {
            val settingItem = SettingItem()
            settingItem.mId = id
            if (NewsstandManager.useIconInSettings) {
                settingItem.mIcon = imageId
            }
            settingItem.mTitle = nameResource
            settingItem.mDescription = descriptionResourceId
            settingItem.setShowNextArrow(displayNextArrow)
            settingItem.setToggleSwitch(displayToggleSwitch)
            settingItem.setToggled(toggleEnabled)
            settingItem.setToggleSwitchAction(toggleSwitchUpdateAction)
            settingItem.setCustomText(customDescription)
            settingItem.setCustomTextGetter(getCustomDescriptionAction)
            return settingItem
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }

    }

    /**
     * Shows an indeterminate dialog, then starts the chain deleteBookmarks →
     * deleteDownloadedEditions. The edition step later dismisses this dialog or swaps it for a
     * determinate one.
     */
    protected open fun deleteAllContent() {
        try {
            val strDeleting = getString(R.string.ps_settings_deleting_inProgress)
            createProgressDialog(strDeleting, true)
            mProgressDialog?.show()
            deleteBookmarks()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Fetches all bookmarks, removes them, and continues to deleteDownloadedEditions on every
     * outcome: null or empty list, removal success, removal failure, fetch failure or a thrown
     * exception. If bookmarkManager is null, the safe call skips the fetch and no callback runs.
     */
    protected open fun deleteBookmarks() {
        try {
            val readerManager = ReaderManager.getInstance()
            readerManager.bookmarkManager?.getAllBookmarks(object : IContentListListener<List<BaseReaderPage>> {
                override fun deliverContent(content: List<BaseReaderPage>?) {
                    try {
                        if (content != null && !content.isEmpty()) {
                            // The inner listener's parameter shadows the outer content. Both of
                            // its callbacks continue to edition deletion, so a failed bookmark
                            // removal does not stop the chain.
                            readerManager.bookmarkManager?.removeBookmarks(content, null, true, object : IContentListListener<List<IContent>> {
                                override fun deliverContent(content: List<IContent>?) {
                                    try {
                                        deleteDownloadedEditions()
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }

                                }

                                override fun failed(error: ContentException?) {
                                    try {
                                        deleteDownloadedEditions()
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }

                                }
                            })
                        } else {
                            deleteDownloadedEditions()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        // A throw anywhere in this delivery, including from removeBookmarks
                        // itself, still moves on to edition deletion.
                        deleteDownloadedEditions()
                    }

                }

                override fun failed(error: ContentException?) {
                    error?.printStackTrace()
                    try {
                        deleteDownloadedEditions()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
            deleteDownloadedEditions()
        }

    }

    /**
     * Asks the content manager for editions from the database, passing true as given, then removes
     * each one by editionGuid. On a non-empty list it swaps the indeterminate dialog for a
     * determinate one whose max is the edition count. On a null or empty list, or a failed fetch,
     * it only dismisses the current dialog.
     */
    protected open fun deleteDownloadedEditions() {
        try {
            val readerManager = ReaderManager.getInstance()
            readerManager.contentManager?.getEditionListFromDb(true, object : IContentListListener<List<PageCollection>> {
                override fun deliverContent(content: List<PageCollection>?) {
                    try {
                        if (content != null && !content.isEmpty()) {
                            // Dialog calls are posted to mUIHandler so they run on the main
                            // thread. If mUIHandler is null, no posted update in this method runs,
                            // but the removals still start.
                            mUIHandler?.post {
                                mProgressDialog?.dismiss()

                                val strDeleting = getString(R.string.ps_settings_deleting_inProgress)
                                createProgressDialog(strDeleting, false)
                                // Set after createProgressDialog, so max lands on the new
                                // determinate dialog and not on the one dismissed above.
                                mProgressDialog?.max = content.size
                                mProgressDialog?.show()
                            }

                            // count holds how many removals are still outstanding. Every callback
                            // lowers it, whether the removal succeeded or failed, and the dialog
                            // closes at zero. With 3 editions, progress goes 2, 1, 0. The bar
                            // shows what remains, not what is done. Callbacks come on several
                            // threads, even before the dialog above is shown, so each one lowers
                            // count on the main thread, after it.
                            var count = content.size
                            // The loop starts every removal at once instead of waiting for each to
                            // finish; the edition manager decides the order in which they
                            // complete.
                            for (edition in content) {
                                readerManager.editionManager.remove(edition.editionGuid, object : IContentListener<PageCollection> {
                                    override fun deliverContent(removed: PageCollection?) {
                                        try {
                                            mUIHandler?.post {
                                                --count
                                                mProgressDialog?.progress = count
                                                // The last outstanding callback closes the dialog,
                                                // whether it reports success or failure. With one
                                                // edition, the first callback takes count from 1 to
                                                // 0 and dismisses.
                                                if (count < 1) {
                                                    mProgressDialog?.dismiss()
                                                }
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }

                                    }

                                    override fun failed(error: ContentException?) {
                                        try {
                                            mUIHandler?.post {
                                                --count
                                                mProgressDialog?.progress = count
                                                if (count < 1) {
                                                    mProgressDialog?.dismiss()
                                                }
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }

                                    }
                                })
                            }
                        } else {
                            // Not posted, so this dismiss runs on whichever thread delivered the
                            // list.
                            mProgressDialog?.dismiss()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }

                // A failed fetch removes no editions and only closes the dialog that
                // deleteAllContent showed.
                override fun failed(error: ContentException?) {
                    error?.printStackTrace()
                    try {
                        mProgressDialog?.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * A hook that lets subclasses supply their own adapter. The listener routes each row click to
     * handleSettingClick.
     */
    protected open fun getAdapter(clickListener: View.OnClickListener): SettingsAdapter {
        return SettingsAdapter(clickListener)
    }

    /**
     * Reads a boolean from the private preferences file. Returns false when the key is absent or
     * the fragment has no activity. It also returns false when reading throws, for example with
     * ClassCastException if the key holds a non-boolean.
     */
    protected open fun getEnabled(preferenceKey: String): Boolean {
        var enabled = false
        try {
            // The file name is shared with the toggle writers below.
            val settingsPreferenceFile = activity?.getSharedPreferences("newsstandSettingsFile", Context.MODE_PRIVATE)
            enabled = settingsPreferenceFile?.getBoolean(preferenceKey, false) ?: false
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return enabled
    }


    /**
     * The inflated layout must contain ps_settings_recyclerView; without it mRecyclerView stays
     * null and setupComponents builds nothing.
     */
    override fun getLayout(): Int {
        return R.layout.ps_fragment_settings
    }

    /**
     * Each read creates a new vertical, non-reversed LinearLayoutManager. setupLayoutManager reads
     * it once and keeps the result in mLayoutManager.
     */
    protected open val layoutManager: RecyclerView.LayoutManager
        get() {
            return LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }

    /**
     * Rebuilt on every read, in this order: auto-download (behind includeAutoDownloadInSettings),
     * cellular download, cleanup interval, delete all and clear cache (each behind its own flag).
     * Toggle rows start from the stored preference and write changes back through the toggle
     * methods. A throw inside the inner try returns the rows added so far.
     */
    protected open val settingsItems: List<SettingItem>?
        get() {
            try {
                val settingItems = ArrayList<SettingItem>()
                try {
                    if (NewsstandManager.includeAutoDownloadInSettings) {
                        val autoDownloadSetting = createSettingItem(R.id.ps_settings_autoDownload,
                                R.drawable.ps_ic_settings_autodownload, R.string.ps_settings_enableAutoDownload,
                                R.string.ps_settings_enableAutoDownload_desc, false, true, getEnabled("allowAutoDownload"),
                                { checked -> toggleAllowAutoDownload(checked) }, false, null)
                        autoDownloadSetting?.let {
                            settingItems.add(it)
                        }
                    }

                    val cellularDownloadSetting = createSettingItem(R.id.ps_settings_allowDownloadOnCellular,
                            R.drawable.ps_ic_settings_cellular, R.string.ps_settings_allowCellular,
                            R.string.ps_settings_allowCellular_desc, false, true, getEnabled("allowDownloadsOnCellular"),
                            { checked -> toggleAllowCellularDownload(checked) }, false, null)
                    cellularDownloadSetting?.let {
                        settingItems.add(it)
                    }

                    val downloadCleanupSetting = createSettingItem(R.id.ps_settings_downloadCleanup,
                            R.drawable.ic_delete_sweep, R.string.ps_settings_downloadCleanup,
                            R.string.ps_settings_downloadCleanup_desc, false, false, false, null,
                            true, {
                        // Evaluated each time the getter runs, from the auto-cleaner's current
                        // interval. For example, -1 gives "Never" and 7 gives "7 " followed by the
                        // localized days string.
                        val selectedInterval = mReaderManager.autoCleaner.selectedInterval.toString()
                        if (selectedInterval.equals("-1", ignoreCase = true))
                            "Never"
                        else
                            selectedInterval + " " + getString(R.string.ps_settings_days)
                    })
                    downloadCleanupSetting?.let {
                        settingItems.add(it)
                    }

                    // Passes 0 as the description resource, so this row has no description text of
                    // its own.
                    if (NewsstandManager.includeDeleteAllInSettings) {
                        val deleteAllSetting = createSettingItem(R.id.ps_settings_deleteAllCache,
                                R.drawable.ps_ic_downloads_delete, R.string.ps_settings_deleteAllCache,
                                0, false, false, false, null, false, null)
                        deleteAllSetting?.let {
                            settingItems.add(it)
                        }
                    }

                    if (NewsstandManager.includeClearCacheInSettings) {
                        val deleteCache = createSettingItem(R.id.ps_settings_softDeleteCache,
                                R.drawable.ps_ic_downloads_delete, R.string.ps_settings_softDelete,
                                R.string.ps_settings_softDelete_desc, false, false, false, null,
                                false, null)
                        deleteCache?.let {
                            settingItems.add(it)
                        }
                    }
                    // Shrinks the backing array to the item count; the items themselves are
                    // unchanged.
                    settingItems.trimToSize()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                return settingItems
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
        }


    /**
     * Reads the row position stored in the view's tag_metaPosition tag and dispatches on the
     * item's mId. The two toggle rows' ids have no branch here, so tapping them does nothing in
     * this method. settingsItems here never builds the cacheOptions and downloadOptions ids, but
     * they are handled if a subclass adds them.
     */
    protected open fun handleSettingClick(view: View?) {
        try {
            val position = view?.getTag(R.id.tag_metaPosition)
            if (position is Int && position != -1) {
                // An out-of-range position throws from get; the exception is caught below and the
                // tap is ignored.
                val setting = mAdapter?.getItems()?.get(position)
                if (setting is SettingItem) {
                    when (setting.mId) {
                        R.id.ps_settings_cacheOptions -> showCacheOptions()
                        R.id.ps_settings_downloadOptions -> showDownloadOptions()
                        R.id.ps_settings_deleteAllCache -> promptDeleteAll()
                        R.id.ps_settings_downloadCleanup -> showAutoDeleteOptions()
                        R.id.ps_settings_softDeleteCache -> promptClearCache()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Until this runs, mDayValues is null. In that case the cleanup dialog preselects nothing, and
     * its OK handler passes -1 with autocleanup false.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mDayValues = resources.getIntArray(R.array.forceClear_intValues)
    }

    /**
     * Asks the adapter to rebind every row when the fragment returns to the foreground, so row
     * text and toggle states are bound again from their sources.
     */
    override fun onResume() {
        super.onResume()
        try {
            mAdapter?.notifyDataSetChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * clearCache runs only if the user presses OK in the confirmation dialog.
     */
    protected open fun promptClearCache() {
        try {
            promptUser(R.string.ps_settings_softDelete_title, R.string.ps_settings_softDelete_message) { clearCache() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    protected open fun promptDeleteAll() {
        try {
            promptUser(R.string.ps_settings_deleteAll_title, R.string.ps_settings_deleteAll_message) { deleteAllContent() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Shows an OK/Cancel dialog and invokes runTask on OK; AlertDialog closes itself after a
     * positive-button click. Nothing is shown when the fragment has no activity.
     */
    protected open fun promptUser(strTitleRef: Int, strMessageRef: Int, runTask: (() -> Unit)? = null) {
        activity?.let {activity ->
        AlertDialog.Builder(activity)
                .setTitle(strTitleRef)
                .setMessage(strMessageRef)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    runTask?.invoke()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
            }
    }

    /**
     * Requires mRecyclerView. Builds the adapter through getAdapter, gives it the item list, which
     * may be null if settingsItems failed, and attaches it.
     */
    protected open fun setupAdapter() {
        try {
            if (mRecyclerView != null) {
                mAdapter = getAdapter(View.OnClickListener { view ->
                    try {
                        handleSettingClick(view)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })
                mAdapter?.setItems(settingsItems)
                mRecyclerView?.adapter = mAdapter
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Sets the layout manager before the adapter. Both steps are skipped when setupViews found no
     * RecyclerView.
     */
    override fun setupComponents() {
        super.setupComponents()
        try {
            if (mRecyclerView != null) {
                setupLayoutManager()
                setupAdapter()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    protected open fun setupLayoutManager() {
        try {
            if (mRecyclerView != null) {
                mLayoutManager = layoutManager
                mRecyclerView?.layoutManager = mLayoutManager
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Only stores the RecyclerView reference; setupComponents builds the layout manager and the
     * adapter.
     */
    override fun setupViews(view: View?) {
        super.setupViews(view)
        if (view != null) {
            try {
                mRecyclerView = view.findViewById(R.id.ps_settings_recyclerView)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * Builds a dialog with one radio button per label in forceClear_delayOptions. It preselects
     * the button whose day value matches the auto-cleaner's current interval and saves the chosen
     * day count on OK. Each button's tag holds its index: the change listener copies it into
     * mForceClearOption, and the OK handler uses it to index mDayValues. Nothing is shown when the
     * label array is empty.
     */
    protected open fun showAutoDeleteOptions() {
        try {
            val options = resources.getStringArray(R.array.forceClear_delayOptions)
            val optionCount = options.size
            if (optionCount > 0) {

                val optionHeight = resources.getDimensionPixelSize(R.dimen.options_height)


                val parent = LinearLayout(activity)
                parent.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                val radioGroup = RadioGroup(activity)
                radioGroup.orientation = LinearLayout.VERTICAL
                parent.addView(radioGroup)

                val optionMargin = resources.getDimensionPixelSize(R.dimen.options_margin)
                val optionPadding = resources.getDimensionPixelSize(R.dimen.options_halfMargin)

                val groupParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // The group's side margins are twice the per-button margin, on both left and
                // right.
                groupParams.leftMargin = optionMargin * 2
                groupParams.rightMargin = groupParams.leftMargin
                radioGroup.layoutParams = groupParams

                // The !! throws when the fragment is detached; the exception is caught at the end
                // of this method, so no dialog appears.
                val builder = AlertDialog.Builder(activity!!)
                builder.setView(parent)
                builder.setMessage(R.string.forceClear_dialog_message)
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    try {
                        dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    try {
                        // For example, if mDayValues were [-1, 7, 30] and the second button were
                        // checked, mForceClearOption would be 1 and selectedDays 7, so autocleanup
                        // is true. Picking the -1 entry passes autocleanup false.
                        val selectedDays = if (mDayValues != null) mDayValues!![mForceClearOption] else -1
                        val autocleanup = selectedDays != -1
                        mReaderManager.autoCleaner.setPurgeTimeInDays(autocleanup, selectedDays, false, null)
                        // Rebinds rows so the cleanup row's description getter runs again against
                        // the new interval.
                        mAdapter?.notifyDataSetChanged()
                        dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // All buttons share this single LayoutParams instance; their height comes from
                // options_height.
                val optionParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, optionHeight)
                optionParams.leftMargin = optionMargin
                optionParams.rightMargin = optionMargin

                radioGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
                    try {
                        val button = group.findViewById<View>(checkedId)
                        // The checked child is found in the group by its id, and its tag gives
                        // back the index stored when the button was built.
                        mForceClearOption = button?.tag as Int
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })
                var index = 0
                while (index < optionCount) {
                    val button = RadioButton(activity)
                    // With null, no text transformation is applied, so labels show exactly as
                    // written even when a button theme applies all caps.
                    button.setTransformationMethod(null)
                    button.layoutParams = optionParams
                    button.gravity = Gravity.CENTER_VERTICAL
                    button.setPadding(optionMargin, optionPadding, optionMargin, optionPadding)
                    button.tag = index
                    button.text = options[index]
                    radioGroup.addView(button)
                    ++index
                }
                val selectedDelay = mReaderManager.autoCleaner.selectedInterval
                // indexOf returns -1 when the current interval is not among the day values, so no
                // button is preselected.
                val selectedIndex = mDayValues?.indexOf(selectedDelay) ?: -1
                mForceClearOption = selectedIndex

                if (mForceClearOption != -1) {
                    // Buttons were added in label order, so the child index equals the tag index.
                    // RadioGroup gives each child added without an id a generated one, which is
                    // what lets check() work by id.
                    val selectedButton = radioGroup.getChildAt(mForceClearOption)
                    radioGroup.check(selectedButton.id)
                }
                builder.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Opens PSContainerActivity with extras for the fragment key it should host and the title to
     * show. The keys "fragmentToContain" and "activityTitle" and the value "cacheOptions" are what
     * connect this screen to that activity.
     */
    protected open fun showCacheOptions() {
        try {
            val launch = Intent(activity, PSContainerActivity::class.java)
            launch.putExtra("fragmentToContain", "cacheOptions")
            launch.putExtra("activityTitle", getString(R.string.ps_settings_options_cache))
            activity?.startActivity(launch)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Works like showCacheOptions, but passes the downloads key and the downloads title.
     */
    protected open fun showDownloadOptions() {
        try {
            val launch = Intent(activity, PSContainerActivity::class.java)
            launch.putExtra("fragmentToContain", "downloadOptions")
            launch.putExtra("activityTitle", getString(R.string.ps_settings_options_downloads))
            activity?.startActivity(launch)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Writes the flag that getEnabled("allowAutoDownload") reads. apply() updates the in-memory
     * values at once and writes to disk in the background. Nothing is written when the fragment
     * has no activity.
     */
    protected open fun toggleAllowAutoDownload(checked: Boolean) {
        try {
            val preferences = activity?.getSharedPreferences("newsstandSettingsFile", Context.MODE_PRIVATE)
            val edit = preferences?.edit()
            edit?.putBoolean("allowAutoDownload", checked)
            edit?.apply()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Writes the flag that getEnabled("allowDownloadsOnCellular") reads, to the same file and in
     * the same way as toggleAllowAutoDownload.
     */
    protected open fun toggleAllowCellularDownload(checked: Boolean) {
        try {
            val preferences = activity?.getSharedPreferences("newsstandSettingsFile", Context.MODE_PRIVATE)
            val edit = preferences?.edit()
            edit?.putBoolean("allowDownloadsOnCellular", checked)
            edit?.apply()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }
}
