/*
 * Shows two lists on a library screen: bookmarked pages and downloaded editions, each in a titled
 * recycler with its own adapter. setupViews finds the two containers and setupComponents builds
 * the adapters, whose click handlers open an edition through mNewsstandManager or share a
 * bookmarked page. Resume, loadPublicationGroups and bookmark or download actions from the action
 * manager never load directly: they schedule a runnable on mUIHandler that reads the database and
 * feeds the adapter. Both loads return early until their container exists and
 * loadPublicationGroups has stored a non-null publications map.
 */
package com.sollario.readerui.fragment

import android.os.Bundle
import android.util.Log
import android.view.View

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.R
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.adapter.BookmarksAdapter
import com.sollario.readerui.component.adapter.DownloadsAdapter
import com.sollario.readerui.component.sharing.NewsstandSharingManager
import com.sollario.readerui.widget.PSTitledContentRecycler

open class LibraryFragment : BaseFragment() {

    /**
     * Copied into each adapter only when the adapter is built in setupComponents, so a value
     * assigned later does not reach the adapters.
     */
    open var mNewsstandManager: NewsstandManager? = null

    /**
     * Found in setupViews. While it is null, loadBookmarks returns at once and nothing is shown.
     */
    protected open var mBookmarksContainer: PSTitledContentRecycler? = null
    protected open var mBookmarksAdapter: BookmarksAdapter? = null

    /**
     * Found in setupViews. While it is null, loadDownloads returns at once.
     */
    protected open var mDownloadsContainer: PSTitledContentRecycler? = null
    protected open var mDownloadsAdapter: DownloadsAdapter? = null

    /**
     * Created in onCreate and filled by loadBookmarks, keyed by editionGuid. A repeated guid
     * replaces the earlier entry and entries are never removed here. The bookmarks adapter
     * receives the whole map on each update.
     */
    protected open var mEditionMap: HashMap<String, PageCollection>? = null
    /**
     * Set only by loadPublicationGroups. A null value stops both loads, so the lists stay as they
     * are until a map arrives.
     */
    protected open var mPublicationsMap: Map<String, ReaderEdition>? = null

    /**
     * Registered with the action manager in onCreate and removed in onDestroy.
     */
    protected open var mActionListener: IActionListener? = null
    /**
     * Read by getSortedDownloadsList on each downloads load, so a change shows only after the next
     * load.
     */
    protected open var mSortOrder: SORTORDER = SORTORDER.MOST_RECENT

    enum class SORTORDER {
        MOST_RECENT,
        DATE,
        DATE_ASC
    }

    override fun getLayout(): Int {
        return R.layout.ps_fragment_library
    }

    /**
     * Keeps only ReaderEdition entries, dropping other PageCollection types, then orders them by
     * mSortOrder. Any exception gives null rather than a partial list, and loadDownloads passes
     * that null to the adapter.
     */
    protected fun getSortedDownloadsList(pageCollections: List<PageCollection>): List<ReaderEdition>? {
        return try {
            val result = ArrayList<ReaderEdition>()

            for (edition in pageCollections) {
                if (edition is ReaderEdition) {
                    result.add(edition)
                }
            }

            result.trimToSize()

            // MOST_RECENT keeps the order in which the database delivered the editions. DATE puts
            // the newest first and DATE_ASC the oldest first. Both sorts are stable, so equal
            // dates keep their delivered order. Dates are dd/MM/yyyy, compared as yyyy/MM/dd.
            if (mSortOrder == SORTORDER.DATE) {
                if (result.size > 1) {
                    // Sort keys are compared as strings, so the order matches the dates only when
                    // day and month are zero-padded. Null dates compare below every other key, so
                    // they go last here and first with DATE_ASC.
                    result.sortByDescending { it.date?.split("/")?.asReversed()?.joinToString("/") }
                }
            } else if(mSortOrder == SORTORDER.DATE_ASC){
                if (result.size > 1) {
                    result.sortBy { it.date?.split("/")?.asReversed()?.joinToString("/") }
                }
            }

            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Loads in two stages: all bookmarks first, then the editions they belong to, which fill
     * mEditionMap before the bookmarks go to the adapter. Runs from mLoadBookmarksRunner. A
     * failure at either stage is only logged, so the adapter keeps its previous items.
     */
    protected open fun loadBookmarks() {
        try {
            if (mBookmarksContainer == null || mPublicationsMap == null) return

            // Done before the asynchronous load so the adapter has the current map when
            // updateBookmarks rebinds it.
            mBookmarksAdapter?.mPublicationsMap = mPublicationsMap

            /*
                Load bookmarks from DB
            */
            val readerManager = ReaderManager.getInstance()
            val bookmarkManager = readerManager.bookmarkManager
            // If there is no bookmark manager, nothing is requested and the list is left
            // unchanged.
            bookmarkManager?.getAllBookmarks(object : IContentManager.IContentListListener<List<BaseReaderPage>> {
                override fun deliverContent(items: List<BaseReaderPage>?) {
                    try {
                        // One guid per bookmark, in bookmark order, with duplicates kept. Null
                        // when no bookmark list was delivered.
                        val editionGuids: ArrayList<String>? =
                            if (items != null) ArrayList<String>(items.size)
                                .apply {
                                    for (item in items) {
                                        add(item.editionGuid)
                                    }
                                } else null

                        // Second stage: asks the database only for the editions named by the
                        // bookmarks.
                        mReaderManager.getContentManager()
                            .getEditionListFromDb(
                                editionGuids,
                                object : IContentManager.IContentListListener<List<PageCollection>> {
                                    override fun deliverContent(editions: List<PageCollection>?) {
                                        try {
                                            // If no edition comes back, the bookmark list is
                                            // cleared even when bookmarks exist. Otherwise the
                                            // bookmarks are passed on unchanged, including any
                                            // whose edition was not found.
                                            if(!editions.isNullOrEmpty()) {
                                                // create map of editions
                                                for (edition in editions) {
                                                    // Skipped while mEditionMap is null, which is the
                                                    // case before onCreate.
                                                    mEditionMap?.put(edition.editionGuid, edition)
                                                }

                                                // now update bookmarks
                                                updateBookmarks(items)
                                            }else{
                                                updateBookmarks(java.util.ArrayList<BaseReaderPage>())
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    override fun failed(e: ContentException?) {
                                        e?.printStackTrace()
                                    }
                                })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun failed(cause: ContentException?) {
                    Log.e("javaClass", "Failed to get bookmarks")
                    cause?.printStackTrace()
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Reads the downloaded editions from the database and hands them to the adapter in mSortOrder.
     * The adapter is updated on the container's queue, not in the callback. A failure is only
     * logged and leaves the list unchanged.
     */
    protected open fun loadDownloads() {
        try {
            if (mDownloadsContainer == null || mPublicationsMap == null) return

            // As for bookmarks, so a later loadPublicationGroups call reaches the adapter
            mDownloadsAdapter?.mPublicationsMap = mPublicationsMap

            /*
                Load downloads from DB
            */
            val readerManager = ReaderManager.getInstance()
            val contentManager = readerManager.contentManager
            contentManager?.getEditionListFromDb(true,
                object : IContentManager.IContentListListener<List<PageCollection>> {
                    override fun deliverContent(items: List<PageCollection>?) {
                        try {
                            //Reattach the adapter
                            mDownloadsContainer?.post {
                                // View.post runs the update on the UI thread, whichever thread
                                // delivered the content (so a load that ends late sorts by the
                                // order chosen last), and setting the adapter again makes the
                                // recycler rebind.
                                if (!items.isNullOrEmpty()) {
                                    // update downloads
                                    mDownloadsAdapter?.setItems(getSortedDownloadsList(items))
                                } else {
                                    // An empty list rather than null, so the adapter is cleared.
                                    mDownloadsAdapter?.setItems(java.util.ArrayList())
                                }
                                mDownloadsContainer?.mRecyclerView?.adapter = mDownloadsAdapter
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun failed(cause: ContentException?) {
                        cause?.printStackTrace()
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Stores the map, which may be null and then blocks both loads, and schedules both reloads.
     * The map reaches the adapters only when those loads run.
     */
    open fun loadPublicationGroups(publicationsMap: HashMap<String, ReaderEdition>?) {
        try {
            mPublicationsMap = publicationsMap
            postBookmarksUpdate()
            postDownloadsUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers for app-wide actions and creates the edition map. The listener returns false, so
     * each action is left unconsumed and other observers still receive it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            /*
                To follow actions throughout the app (e.g. new bookmarks added)
             */
            mActionListener = object : IActionListener {
                override fun handleAction(action: Action?): Boolean {
                    try {
                        if (action != null) {
                            //BookMarks
                            if (action.name.equals(Action.ActionName.BOOKMARK_ADDED) || action.name.equals(Action.ActionName.BOOKMARK_REMOVED)) {
                                postBookmarksUpdate()
                            }
                            //Downloads
                            else if (action.name.equals(Action.ActionName.DOWNLOAD_EDITION_FINISHED) || action.name.equals(Action.ActionName.DELETED_EDITION)) {
                                postDownloadsUpdate()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return false// not consumed
                }

            }

            (mReaderManager?.actionManager)?.addObserver(mActionListener)

            mEditionMap = java.util.HashMap<String, PageCollection>()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unregisters the listener before the base class tears down, so later actions no longer
     * schedule loads on this fragment.
     */
    override fun onDestroy() {
        try {
            (mReaderManager?.actionManager)?.removeObserver(mActionListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * Both lists are reloaded on every resume, which picks up changes made while the fragment was
     * hidden.
     */
    override fun onResume() {
        super.onResume()

        try {
            postDownloadsUpdate()
            postBookmarksUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removing the pending runnable before posting makes bursts collapse. For example, three
     * bookmark actions 100 ms apart give one load, 333 ms after the last action. With no
     * mUIHandler nothing is scheduled.
     */
    protected open fun postBookmarksUpdate() {
        try {
            mUIHandler?.removeCallbacks(mLoadBookmarksRunner)
            mUIHandler?.postDelayed(mLoadBookmarksRunner, 333)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected open fun postDownloadsUpdate() {
        try {
            mUIHandler?.removeCallbacks(mLoadDownloadsRunner)
            mUIHandler?.postDelayed(mLoadDownloadsRunner, 333)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null view or a missing id gives null. A view of another type makes the cast throw, and
     * setupViews catches it.
     */
    protected open fun setupBookmarks(contentView: View?) {
        mBookmarksContainer =
            contentView?.findViewById(R.id.ps_library_bookmarksContainer) as PSTitledContentRecycler?
    }

    /**
     * Builds the bookmarks adapter with three callbacks: open the pressed page, an empty listener,
     * and share a bookmark. Both the open and share callbacks fetch the bookmark's edition by guid
     * first.
     */
    protected open fun setupBookmarksAdapter() {
        try {
            mBookmarksAdapter = BookmarksAdapter(View.OnClickListener { view ->
                var targetItem: BaseContent? = null
                try {
                    //Get page pressed
                    val tag = view?.getTag(R.id.tag_metaPosition)

                    if (tag is Int) {
                        mBookmarksAdapter?.items?.let {
                            targetItem = it.get(tag)
                        }

                        // Only bookmarked pages open an edition. The page is passed as the last
                        // argument of loadEdition, so the edition opens at that page.
                        if (targetItem is BaseReaderPage) {
                            //Load the edition
                            mReaderManager?.let {
                                it.contentManager?.getEdition((targetItem as BaseReaderPage).editionGuid,
                                    object : IContentManager.IContentListener<PageCollection> {
                                        override fun deliverContent(pageCollection: PageCollection?) {
                                            if (pageCollection is ReaderEdition) {
                                                // Checked when the edition arrives, so a fragment
                                                // detached by then opens nothing.
                                                activity?.let {
                                                    mNewsstandManager?.loadEdition(
                                                        it,
                                                        pageCollection, null, targetItem as BaseReaderPage
                                                    )
                                                }
                                            }
                                        }

                                        override fun failed(cause: ContentException?) {
                                            cause?.printStackTrace()
                                        }
                                    })
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, View.OnClickListener { }, { bookmark ->
                try {
                    // Sharing happens only when the sharing manager is a NewsstandSharingManager.
                    // The edition is fetched to supply its publication and display names.
                    if(bookmark is BaseReaderPage) {
                        val sharingManager = mReaderManager.sharingManager
                        if (sharingManager is NewsstandSharingManager) {
                            // Captured at click time. The share uses this activity even if the
                            // edition arrives later.
                            val activity = activity
                            if (null != activity) {
                                mReaderManager?.contentManager?.getEdition(bookmark.editionGuid,
                                    object : IContentManager.IContentListener<PageCollection> {
                                        override fun deliverContent(pageCollection: PageCollection?) {
                                            if (pageCollection is ReaderEdition) {
                                                sharingManager.sharePage(activity, bookmark,
                                                    pageCollection.publicationName,
                                                    bookmark.editionGuid,
                                                    pageCollection.displayName)
                                            }
                                        }

                                        override fun failed(cause: ContentException?) {
                                            cause?.printStackTrace()
                                        }
                                    })
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            })
            mBookmarksAdapter?.setDateFormats(
                getString(R.string.ps_dateFormat_bookmarks_input),
                getString(R.string.ps_dateFormat_bookmarks_inputSecond),
                getString(R.string.ps_dateFormat_bookmarks_output)
            )

            // Copied once; see mNewsstandManager.
            mBookmarksAdapter?.mNewsstandManager = mNewsstandManager
            mBookmarksAdapter?.mTitlePrefix = getString(R.string.ps_prefixes_library_page)

            // Posted to the container's queue so the adapter is attached there, not during setup.
            mBookmarksContainer?.post {
                mBookmarksContainer?.mRecyclerView?.adapter = mBookmarksAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the downloads adapter first, then the bookmarks adapter. Each reads mNewsstandManager
     * at this point.
     */
    override fun setupComponents() {
        try {
            setupDownloadsAdapter()
            setupBookmarksAdapter()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected open fun setupDownloads(contentView: View?) {
        mDownloadsContainer =
            contentView?.findViewById(R.id.ps_library_downloadsContainer) as PSTitledContentRecycler?
    }

    /**
     * Builds the downloads adapter. A row click finds the edition by the row's position tag and
     * opens it without a target page.
     */
    protected open fun setupDownloadsAdapter() {
        try {
            mDownloadsAdapter = DownloadsAdapter(View.OnClickListener { view ->
                var targetItem: ReaderEdition? = null
                try {
                    val tag = view?.getTag(R.id.tag_metaPosition)
                    // A non-Int tag does nothing. An index out of range throws and is caught
                    // below.
                    if (tag is Int) {
                        mDownloadsAdapter?.items?.let {
                            targetItem = it.get(tag)
                        }
                        if (targetItem is ReaderEdition) {
                            // Without an attached activity the click does nothing.
                            activity?.let {
                                mNewsstandManager?.loadEdition(it, targetItem!!)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, View.OnClickListener { })
            mDownloadsAdapter?.setDateFormats(
                getString(R.string.ps_dateFormat_downloads_input),
                getString(R.string.ps_dateFormat_downloads_inputSecond),
                getString(R.string.ps_dateFormat_downloads_output)
            )
            mDownloadsAdapter?.mNewsstandManager = mNewsstandManager
            // loadDownloads hands the adapter the publications map again on every load.
            mDownloadsAdapter?.mPublicationsMap = mPublicationsMap

            mDownloadsContainer?.post {
                mDownloadsContainer?.mRecyclerView?.adapter = mDownloadsAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both containers must be found here for the loads to run.
     */
    override fun setupViews(contentView: View?) {
        try {
            setupDownloads(contentView)
            setupBookmarks(contentView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The items and the edition map are set in the calling thread. Only re-attaching the adapter,
     * which makes the recycler rebind, is posted to the container's queue.
     */
    protected open fun updateBookmarks(bookmarks: List<BaseReaderPage>?) {
        try {
            mBookmarksAdapter?.setItems(bookmarks)
            mBookmarksAdapter?.setMEditionMap(mEditionMap)
            //Reattach the adapter
            mBookmarksContainer?.post {
                mBookmarksContainer?.mRecyclerView?.adapter = mBookmarksAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Kept as one instance so removeCallbacks in postBookmarksUpdate can find and cancel the
     * pending post. A new Runnable on each call would not match, and every call would load.
     */
    protected open val mLoadBookmarksRunner: Runnable = object : Runnable {
        override fun run() {
            try {
                loadBookmarks()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * One instance for the same reason, used by postDownloadsUpdate.
     */
    protected open val mLoadDownloadsRunner: Runnable = object : Runnable {
        override fun run() {
            try {
                loadDownloads()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
