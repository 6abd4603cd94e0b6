package com.sollario.readerui.activity

import androidx.fragment.app.Fragment
import com.sollario.reader_sdk.activity.BaseToolbarActivity
import com.sollario.reader_sdk.component.misc.PSClassManager
import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment
import com.sollario.reader_sdk.fragment.popups.PSDownloadedEditionsFragment
import com.sollario.readerui.R
import com.sollario.readerui.component.sharing.NewsstandSharingManager
import com.sollario.readerui.fragment.SearchFragment
import com.sollario.readerui.fragment.SettingsFragment
import com.sollario.readerui.fragment.TodaysPaperFragment
import com.sollario.readerui.fragment.settings.CacheSettingsFragment
import com.sollario.readerui.fragment.settings.DownloadSettingsFragment

/**
 * The app's launcher and screen host: a toolbar over one fragment. The extra "fragmentToContain"
 * picks the fragment ("settings", "cacheOptions", "downloadOptions"; Today's paper otherwise) and
 * "activityTitle" the toolbar title.
 */
open class PSContainerActivity : BaseToolbarActivity() {

    override fun getLayout(): Int {
        return R.layout.ps_activity_container
    }

    protected open fun createFragment(fragmentToContain: String?): Fragment {
        return when (fragmentToContain) {
            "settings" -> SettingsFragment()
            "cacheOptions" -> CacheSettingsFragment()
            "downloadOptions" -> DownloadSettingsFragment()
            else -> TodaysPaperFragment()
        }
    }

    /** The app's screens share pages through the newsstand sharing manager */
    override fun setupComponents() {
        super.setupComponents()
        if (mReaderManager.sharingManager !is NewsstandSharingManager) mReaderManager.sharingManager = NewsstandSharingManager()
        // The reader's bookmarks, downloads and search actions open these screens
        (mReaderManager.classManager as? PSClassManager)?.let {
            if (it.bookmarksClass == null) it.setBookmarksClass(PSBookmarksFragment::class.java)
            if (it.downloadsClass == null) it.setDownloadsClass(PSDownloadedEditionsFragment::class.java)
            if (it.searchClass == null) it.setSearchClass(SearchFragment::class.java)
        }
    }

    override fun setupViews() {
        super.setupViews()
        supportActionBar?.title = intent?.getStringExtra("activityTitle") ?: getString(R.string.app_name)
        // A recreated activity gets its fragment back from the fragment manager
        if (supportFragmentManager.findFragmentById(R.id.ps_container_fragmentTarget) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.ps_container_fragmentTarget, createFragment(intent?.getStringExtra("fragmentToContain")))
                .commit()
        }
    }
}
