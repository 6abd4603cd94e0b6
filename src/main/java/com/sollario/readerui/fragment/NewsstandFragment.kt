/*
 * Drives the newsstand screen, which shows a lead edition, a magazines list and an archive list,
 * all filled from the NewsstandManager's publication group. setupViews finds the views, and
 * setupComponents turns the refresh spinner on and wires pull-to-refresh to downloadPubGroups.
 * loadPublicationGroups then registers a download-updates listener, hides the spinner and fills
 * the three sections. A magazine click marks its row as loading through the adapter's
 * mLoadingItem, asks the content manager for the edition, and either opens it or fetches its
 * publication and opens the first edition. resetLoadingStatus clears the row again, and
 * updateDownloads redraws rows whose edition GUID matches a download update.
 */
package com.sollario.readerui.fragment

import android.view.View
import android.widget.ScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.readerui.R
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.ArchiveAdapter
import com.sollario.readerui.component.adapter.BasicNewsstandAdapter
import com.sollario.readerui.component.adapter.MagazinesAdapter
import com.sollario.readerui.component.model.PublicationGroup
import com.sollario.readerui.widget.PSLeadEditionView
import com.sollario.readerui.widget.PSTitledContentRecycler
import com.sollario.utilities.NetworkUtils

/**
 * Every view field is nullable and set by a setup method, and every step is an open method, so a
 * subclass can replace one step. While a view is still null, the safe calls that use it do
 * nothing.
 */
open class NewsstandFragment : BaseFragment() {
    /**
     * Not assigned in this class. While it is null, every loadEdition call is skipped and the
     * adapters get null items.
     */
    open var mNewsstandManager: NewsstandManager? = null
    protected open var mScrollContainer: ScrollView? = null
    open var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    protected open var mLeadEditionContainer: PSLeadEditionView? = null
    protected open var mArchiveContainer: PSTitledContentRecycler? = null
    protected open var mMagazinesContainer: PSTitledContentRecycler? = null
    protected open var mMagazinesAdapter: BasicNewsstandAdapter? = null
    protected open var mArchiveAdapter: ArchiveAdapter? = null

    /**
     * Asks the content manager for the whole publication of the given edition, then passes the
     * result, or null on failure, to the listener. If building the options or starting the request
     * throws, the exception is only printed, and neither the listener nor downloadsComplete runs,
     * so a caller's loading row stays marked.
     */
    protected open fun downloadEditions(
        edition: ReaderEdition?,
        listener: ((publication: ReaderPublication?)->Unit)?
    ) {
        try {
            // A null edition makes the publication id null here. The date option is then cleared,
            // so the request does not carry the default date.
            val options = PSUtils.createDefaultPublicationContentOptions(edition?.publicationId)
            options.date = null
            mReaderManager.contentManager.getPublication(options, object : IContentManager.IContentListener<ReaderPublication> {
                override fun deliverContent(publication: ReaderPublication) {
                    // On success the listener runs before the refresh spinner is cleared. On
                    // failure it gets null, as for a publication with nothing to open.
                    listener?.invoke(publication)
                    downloadsComplete()
                }

                override fun failed(ex: ContentException) {
                    downloadsComplete()
                    ex.printStackTrace()
                    listener?.invoke(null)
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Both view changes are posted, so this can be called from content callbacks. The visibility
     * post is queued only while the scroll container is not yet visible, so repeat calls after the
     * first reveal do nothing for it.
     */
    protected open fun downloadsComplete() {
        try {
            mSwipeRefreshLayout?.post {
                mSwipeRefreshLayout?.setRefreshing(false)
            }
            if (mScrollContainer?.visibility != View.VISIBLE) {
                mScrollContainer?.post {
                    mScrollContainer?.visibility = View.VISIBLE
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun getLayout(): Int {
        return R.layout.ps_fragment_newsstand
    }

    /**
     * The tag cast throws if the view is null or has no position tag, and the outer catch then
     * ends the click. A position of -1 is ignored.
     */
    protected open fun handleMagazineClick(view: View?) {
        try {
            val itemPos = view?.getTag(R.id.tag_metaPosition) as Int
            if (itemPos != -1) {
                val edition = mMagazinesAdapter?.items?.get(itemPos)
                if (edition != null) {
                    // Show Spinner
                    mMagazinesAdapter?.mLoadingItem = itemPos
                    mUIHandler?.post {
                        mMagazinesAdapter?.notifyItemChanged(itemPos)
                    }

                    // load edition
                    mReaderManager.contentManager.getEdition(
                        edition.editionGuid,
                        object : IContentManager.IContentListener<PageCollection> {
                            override fun deliverContent(pageCollection: PageCollection?) {
                                try {
                                    // Results that are not a ReaderEdition fall through with no
                                    // further action.
                                    if (pageCollection is ReaderEdition) {
                                        // A downloaded edition opens at once with no completion
                                        // callback, so the loading row is cleared before the open
                                        // instead of after it.
                                        if (pageCollection.isDownloaded) {
                                            // This edition is already downloaded, so open it
                                            resetLoadingStatus()
                                            activity?.let { activity ->
                                                mNewsstandManager?.loadEdition(
                                                    activity,
                                                    pageCollection, null
                                                )
                                            }
                                            return
                                        }
                                        // Go get everything
                                        downloadEditions(
                                            edition,
                                            object : ((ReaderPublication?)->Unit) {
                                                override fun invoke(publication: ReaderPublication?) {
                                                    try {
                                                        // A null publication or one with zero editions has
                                                        // nothing to open, so the spinner is cleared at
                                                        // once.
                                                        if (publication != null && publication.getEditionCount() > 0) {
                                                            activity?.let { activity ->
                                                                mNewsstandManager?.loadEdition(
                                                                    activity,
                                                                    publication.editions?.get(0),
                                                                    { resetLoadingStatus() } // Reset loading status
                                                                )
                                                            }
                                                        } else {
                                                            // Reset loading status
                                                            resetLoadingStatus()
                                                        }
                                                    } catch (ex: Exception) {
                                                        ex.printStackTrace()
                                                    }
                                                }
                                            })
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }

                            // A failed edition lookup takes the same path as a not-yet-downloaded
                            // edition: fetch the publication and open its first edition.
                            override fun failed(contentException: ContentException?) {
                                try {
                                    contentException?.printStackTrace()

                                    // Go get everything
                                    downloadEditions(
                                        edition,
                                        object : ((ReaderPublication?)->Unit) {
                                            override fun invoke(publication: ReaderPublication?) {
                                                if (publication != null && publication.getEditionCount() > 0) {
                                                    activity?.let { activity ->
                                                        mNewsstandManager?.loadEdition(
                                                            activity,
                                                            publication.editions?.get(0),
                                                            { resetLoadingStatus() } // Reset loading status
                                                        )
                                                    }
                                                } else {
                                                    // Reset loading status
                                                    resetLoadingStatus()
                                                }
                                            }
                                        })
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        })
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Each call builds a new adapter and replaces the old one on the container. Archive clicks
     * open the clicked item directly, with no download check like the magazines path has. The
     * second click listener does nothing.
     */
    protected open fun loadArchive() {
        try {
            mArchiveAdapter = ArchiveAdapter(View.OnClickListener { view ->
                val itemPos = view.getTag(R.id.tag_metaPosition) as Int
                activity?.let { activity ->
                    mNewsstandManager?.loadEdition(
                        activity,
                        mArchiveAdapter?.items?.get(itemPos)
                    )
                }
            }, View.OnClickListener { })
            // The manager and the blocked-click handler are passed on, so the adapter's rows can
            // reach them.
            mArchiveAdapter?.mNewsstandManager = mNewsstandManager
            mArchiveAdapter?.setBlockedClickHandler { showDownloadBlocked() }
            if (mArchiveAdapter != null) {
                val editionInputFormat: String = resources.getString(R.string.ps_dateFormat_editions_input)
                val editionInputFormatSecond: String = resources.getString(R.string.ps_dateFormat_editions_inputSecond)
                val editionOutputFormat: String = resources.getString(R.string.ps_dateFormat_editions_output)
                // Passes two input date formats and one output format from resources, all specific
                // to editions.
                mArchiveAdapter?.setDateFormats(
                    editionInputFormat,
                    editionInputFormatSecond,
                    editionOutputFormat
                )
            }
            // Items are read from the manager's publication group, not from the group passed to
            // loadPublicationGroups.
            mArchiveAdapter?.setItems(mNewsstandManager?.mPublicationGroup?.mArchive)
            mArchiveContainer?.setAdapter(mArchiveAdapter)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected open fun loadLeadEdition() {
        try {
            // The main publication is looked up when the image is clicked, not when the listener
            // is set, so a later change to the group is picked up.
            mLeadEditionContainer?.imageClickListener = { _ ->
                activity?.let {
                    mNewsstandManager?.loadEdition(
                        it,
                        mNewsstandManager?.mPublicationGroup?.mMainPublication
                    )
                }
            }
            mLeadEditionContainer?.mNewsstandManager = mNewsstandManager
            mLeadEditionContainer?.blockedClickHandler = { showDownloadBlocked() }
            mLeadEditionContainer?.loadLeadEdition(mNewsstandManager?.mPublicationGroup?.mMainPublication)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Like loadArchive, this replaces the adapter on each call, but clicks go through
     * handleMagazineClick, so the download check and the loading spinner apply.
     */
    protected open fun loadMagazines() {
        try {
            mMagazinesAdapter = MagazinesAdapter(View.OnClickListener { view ->
                handleMagazineClick(view)
            }, View.OnClickListener { })
            mMagazinesAdapter?.setBlockedClickHandler { showDownloadBlocked() }
            mMagazinesAdapter?.mNewsstandManager = mNewsstandManager
            // Here the items are set before the date formats, which is the reverse of the order in
            // loadArchive.
            mMagazinesAdapter?.setItems(mNewsstandManager?.mPublicationGroup?.mMagazines)
            if (mMagazinesAdapter != null) {
                val editionInputFormat = resources.getString(R.string.ps_dateFormat_magazines_input)
                val editionInputFormatSecond = resources.getString(R.string.ps_dateFormat_magazines_inputSecond)
                val editionOutputFormat = resources.getString(R.string.ps_dateFormat_magazines_output)
                mMagazinesAdapter?.setDateFormats(
                    editionInputFormat,
                    editionInputFormatSecond,
                    editionOutputFormat
                )
            }
            mMagazinesContainer?.setAdapter(mMagazinesAdapter)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * A null group changes nothing, so the spinner from setupComponents keeps showing. Otherwise
     * the group argument is only a guard, and the sections read mNewsstandManager's own
     * mPublicationGroup.
     */
    open fun loadPublicationGroups(group: PublicationGroup?) {
        if (group != null) {
            try {
                // Refresh the views whenever a download updates
                mNewsstandManager?.setUpdatesListener { collection ->
                    updateDownloads(collection)
                }

                // Load
                downloadsComplete()
                loadLeadEdition()
                loadArchive()
                loadMagazines()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Only one magazine row can be marked loading at a time, because mLoadingItem holds a single
     * position.
     */
    protected open fun resetLoadingStatus() {
        try {
            // Hide Spinner
            val itemPos = mMagazinesAdapter?.mLoadingItem ?: -1
            mMagazinesAdapter?.mLoadingItem = -1
            mUIHandler?.post {
                mMagazinesAdapter?.notifyItemChanged(itemPos)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected open fun setupArchive(view: View?) {
        mArchiveContainer =
            view?.findViewById<PSTitledContentRecycler>(R.id.ps_newsstand_archiveContainer)
    }

    /**
     * Turns the spinner on at once, which has an effect only if setupViews has already found the
     * layout. Each pull asks the manager to download the publication groups again.
     */
    override fun setupComponents() {
        mSwipeRefreshLayout?.isRefreshing = true
        mSwipeRefreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            mNewsstandManager?.downloadPubGroups()
        })
    }

    protected open fun setupLeadEdition(view: View?) {
        mLeadEditionContainer =
            view?.findViewById<PSLeadEditionView>(R.id.ps_newsstand_leadEditionContainer)
    }

    protected open fun setupMagazines(view: View?) {
        mMagazinesContainer =
            view?.findViewById<PSTitledContentRecycler>(R.id.ps_newsstand_magazinesContainer)
    }

    protected open fun setupScrollContainer(view: View?) {
        mScrollContainer = view?.findViewById<ScrollView>(R.id.ps_newsstand_scrollContainer)
    }

    protected open fun setupSwipeRefresh(view: View?) {
        mSwipeRefreshLayout =
            view?.findViewById<SwipeRefreshLayout>(R.id.ps_newsstand_swipeRefresh)
    }

    /**
     * Each lookup only assigns a field. An id missing from the layout leaves that field null, and
     * the later steps then skip that view.
     */
    override fun setupViews(view: View?) {
        try {
            setupSwipeRefresh(view)
            setupScrollContainer(view)
            setupLeadEdition(view)
            setupMagazines(view)
            setupArchive(view)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The message depends on connectivity at the moment of the call. With no connection the user
     * sees the not-connected text, and otherwise the download-disabled text.
     */
    protected open fun showDownloadBlocked() {
        try {
            val snackbar = Snackbar.make(
                mRootView, if (!NetworkUtils.isConnected(
                        context
                    )
                ) {
                    getString(R.string.error_download_notConnected)
                } else {
                    getString(R.string.error_download_disabled)
                }, Snackbar.LENGTH_LONG
            )
            // The action reuses the platform's OK label, and its only job is to dismiss the
            // snackbar early.
            snackbar.setAction(android.R.string.ok,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        snackbar.dismiss()
                    }
                })
            snackbar.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Only ReaderEdition updates are handled. Each section compares edition GUIDs ignoring case
     * and redraws its matching view. For example, an update for "ABC" redraws the magazine row
     * whose GUID is "abc".
     */
    protected open fun updateDownloads(item: PageCollection?) {
        try {
                if (item is ReaderEdition) {
                    // The lead view is reloaded with its own current publication, so the view
                    // keeps showing the same edition with its new download state.
                    if (mLeadEditionContainer != null) {
                        val currentBaseGuid =
                            mLeadEditionContainer?.mLeadPublication?.editionGuid ?: ""
                        if (currentBaseGuid.equals(
                                item.editionGuid,
                                ignoreCase = true
                            )
                        ) {
                            // Reload container
                            mLeadEditionContainer?.loadLeadEdition(mLeadEditionContainer?.mLeadPublication)
                        }
                    }

                    if (mMagazinesAdapter != null) {
                        val items = mMagazinesAdapter?.items
                        if (items != null) {
                            // An empty list gives lastPos -1, and 0..-1 is an empty range, so the
                            // loop body never runs.
                            val lastPos = items.size - 1
                            for (i in 0..lastPos) {
                                // Any item that is not a ReaderEdition throws here. The catch at
                                // the end then skips the rest of the update, including the
                                // archive.
                                val edition = items[i]
                                if (edition != null) {
                                    val currentGuid = edition.getEditionGuid()
                                    if ((currentGuid != null) && (currentGuid.equals(
                                            item.getEditionGuid(),
                                            ignoreCase = true
                                        ))
                                    ) {
                                        // Update View
                                        mHandler.post  {
                                            mMagazinesAdapter?.notifyItemChanged(i)
                                        }
                                        // Only the first matching row is redrawn. A later
                                        // duplicate of the same GUID in this list keeps its old
                                        // state.
                                        break
                                    }
                                }
                            }
                        }
                    }

                    // The archive is checked separately from the magazines, so the same edition
                    // listed in both sections gets redrawn in each.
                    if (mArchiveAdapter != null) {
                        val items = mArchiveAdapter?.items
                        if (items != null) {
                            val lastPos = items.size - 1
                            for (i in 0..lastPos) {
                                val edition = items[i]
                                if (edition != null) {
                                    val currentGuid = edition.getEditionGuid()
                                    if ((currentGuid != null) && (currentGuid.equals(
                                            item.getEditionGuid(),
                                            ignoreCase = true
                                        ))
                                    ) {
                                        // Update View
                                        mHandler.post  {
                                            mArchiveAdapter?.notifyItemChanged(i)
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
