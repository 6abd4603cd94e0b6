/*
 * Hosts two child screens, a newsstand and a library, in one container and swaps between them with
 * a radio group, with a settings button that opens settings through a NewsstandManager.
 * setupComponents creates both children and the manager. It registers a listener that sends the
 * first delivered value to the newsstand and the second to the library. It then starts the
 * download of publication groups and shows the newsstand first. setupViews wires the radio group
 * and the settings button. Every step catches and prints its own exceptions, so a failing step
 * does not stop the steps after it.
 */
package com.sollario.readerui.fragment

import android.view.View
import android.widget.RelativeLayout

import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.R
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.widget.PSCustomRadioGroup

open class TodaysPaperFragment : BaseFragment()
{
    private var mRadioGroup: PSCustomRadioGroup? = null
    private var mRadioGroupContainer: RelativeLayout? = null
    private var mSettingsButton: View? = null

    /**
     * One instance of each child is created in setupComponents, and that same instance is put back
     * into the container on every switch rather than being recreated.
     */
    private var mNewsstand: NewsstandFragment? = null
    private var mLibrary: LibraryFragment? = null
    private var mNewsstandManager: NewsstandManager? = null

    /**
     * Factory hook called once from setupComponents; a subclass can override it to supply its own
     * newsstand type.
     */
    protected open fun createNewsstandFragment(): NewsstandFragment
    {
        return NewsstandFragment()
    }

    protected open fun createLibraryFragment(): LibraryFragment
    {
        return LibraryFragment()
    }

    override fun getLayout(): Int
    {
        return R.layout.ps_fragment_todayspaper
    }

    /**
     * Most of the class reaches the fields through these getters and setters, so overriding them
     * changes what setup and switching work with.
     */
    protected open fun getMLibrary(): LibraryFragment?
    {
        return mLibrary
    }

    protected open fun getMNewsstand(): NewsstandFragment?
    {
        return mNewsstand
    }

    protected open fun getMNewsstandManager(): NewsstandManager?
    {
        return mNewsstandManager
    }

    protected open fun getMRadioGroup(): PSCustomRadioGroup?
    {
        return mRadioGroup
    }

    protected open fun getMRadioGroupContainer(): RelativeLayout?
    {
        return mRadioGroupContainer
    }

    protected open fun getMSettingsButton(): View?
    {
        return mSettingsButton
    }

    /**
     * Builds a new manager on each call, unlike getMNewsstandManager, which returns the stored
     * one. It returns null when the fragment has no activity, and then the later manager calls in
     * setupComponents do nothing through their safe calls.
     */
    protected open fun getNewsstandManager(): NewsstandManager?
    {
        return NewsstandManager(this.activity?.application ?: return null)
    }

    /**
     * Any id other than the two radio buttons is ignored.
     */
    protected open fun handleRadioButtonClick(checkedChildId: Int)
    {
        try
        {
            when
            {
                checkedChildId == R.id.ps_todaysPaper_radioGroup_newsstand -> {
                    switchToNewsstand()
                }
                checkedChildId == R.id.ps_todaysPaper_radioGroup_library -> {
                    switchToLibrary()
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no manager was stored, for example when getNewsstandManager returned null.
     */
    protected open fun openSettings()
    {
        try
        { getMNewsstandManager()?.openSettings(activity) } catch (e: Exception)
        { e.printStackTrace() }
    }

    protected open fun setMLibrary(library: LibraryFragment?)
    {
        mLibrary = library
    }

    protected open fun setMNewsstand(newsstand: NewsstandFragment?)
    {
        mNewsstand = newsstand
    }

    protected open fun setMNewsstandManager(newsstandManager: NewsstandManager?)
    {
        mNewsstandManager = newsstandManager
    }

    protected open fun setMRadioGroup(radioGroup: PSCustomRadioGroup?)
    {
        mRadioGroup = radioGroup
    }

    protected open fun setMRadioGroupContainer(radioGroupContainer: RelativeLayout?)
    {
        mRadioGroupContainer = radioGroupContainer
    }

    protected open fun setMSettingsButton(settingsButton: View?)
    {
        mSettingsButton = settingsButton
    }

    override fun setupComponents()
    {
        try
        {
            setMNewsstand(createNewsstandFragment())
            // Turns on the newsstand's refresh indicator before any groups are fetched, if its
            // refresh layout already exists; otherwise the safe call skips it.
            getMNewsstand()?.mSwipeRefreshLayout?.isRefreshing = true
            setMLibrary(createLibraryFragment())

            setMNewsstandManager(getNewsstandManager())
            // The listener is registered before the download starts, so the first delivery reaches
            // both children: pubGroup goes to the newsstand and sharedWithYou goes to the library.
            getMNewsstandManager()?.setPublicationGroupsListener {
                    pubGroup, sharedWithYou ->
                getMNewsstand()?.loadPublicationGroups(pubGroup)
                getMLibrary()?.loadPublicationGroups(sharedWithYou)
            }

            // The download is only started from the callback given to makeReady, not directly
            // here.
            getMNewsstandManager()?.makeReady {
                getMNewsstandManager()?.downloadPubGroups()
            }

            // The newsstand is the initial tab, and its commit callback shows any groups the
            // manager already holds.
            switchToNewsstand()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun setupRadioButtons(view: View?)
    {
        try
        {
            // The radio group is looked up inside its container, so nothing is wired when the
            // container is missing from the layout.
            setMRadioGroupContainer(view?.findViewById(R.id.ps_todaysPaper_radioGroupContainer))
            if (getMRadioGroupContainer() != null)
            {
                setMRadioGroup(mRadioGroupContainer?.findViewById(R.id.ps_todaysPaper_radioGroup))
                // The change listener passes the checked button id to handleRadioButtonClick,
                // which chooses the child to show.
                getMRadioGroup()?.shouldBoldChecked(true)
                getMRadioGroup()?.addChangeListener {
                    checkId ->
                    handleRadioButtonClick(checkId)
                }
            }
        }
        catch (e: Exception)
        { e.printStackTrace() }
    }

    protected open fun setupSettingsButton(view: View?)
    {
        try
        {
            setMSettingsButton(view?.findViewById(R.id.ps_todaysPaper_settingsButton))
            if (getMSettingsButton() != null)
                getMSettingsButton()?.setOnClickListener { openSettings() }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    override fun setupViews(view: View)
    {
        try
        {
            setupRadioButtons(view)
            setupSettingsButton(view)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun switchToLibrary()
    {
        try
        {
            if(getMLibrary() != null)
            {
                try {
                    // The shared manager is handed to the child before it is attached, so the
                    // child has it once it is in place.
                    getMLibrary()?.mNewsstandManager = getMNewsstandManager()
                    // replace removes whichever child currently occupies the container, so only
                    // one of the two is shown at a time.
                    childFragmentManager.beginTransaction().replace(R.id.ps_todaysPaper_fragmentTarget, getMLibrary()!!).commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun switchToNewsstand()
    {
        try
        {
            if(getMNewsstand() != null){
                try {
                    getMNewsstand()?.mNewsstandManager = getMNewsstandManager()
                    // The runOnCommit step reloads the manager's stored groups after the newsstand
                    // is attached again, because groups delivered while it was detached would
                    // otherwise not be shown; the library switch has no such reload.
                    childFragmentManager.beginTransaction().replace(R.id.ps_todaysPaper_fragmentTarget, getMNewsstand()!!)
                    .runOnCommit{
                        // Show already loaded publication groups once the fragment is in place
                        if(getMNewsstandManager()?.getMPublicationGroup() != null){
                            getMNewsstand()?.loadPublicationGroups(getMNewsstandManager()?.getMPublicationGroup())
                        }
                    }.commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
