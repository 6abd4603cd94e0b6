/*
 * Runs a text search over one edition and shows the matches in a grid. setupViews looks up the
 * views, then setupComponents builds the adapter, the result listener and the click and key
 * handlers. doSearch hides the keyboard and shows the spinner; the first time, it fetches the
 * edition and then calls itself again to request the search results. mSearchListener sends the
 * results to loadSearchResults, or shows the no-results view on failure. An action observer is
 * registered in onCreate and removed in onDestroy; it redraws a result row when its page is
 * bookmarked.
 */
package com.sollario.readerui.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.IActionListener
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager.IContentListListener
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.SearchResult
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.R
import com.sollario.readerui.component.adapter.SearchAdapter
import com.sollario.readerui.component.sharing.NewsstandSharingManager

open class SearchFragment : BaseFragment() {

    /**
     * Number of grid columns. It is read only when createLayoutManager runs during
     * setupComponents, so changing it later does not affect the grid that already exists.
     */
    protected open var mSpanCount: Int = 2

    /**
     * Guid of the edition being searched. It is used to fetch the edition and is also passed as
     * the edition id to getSearchResults.
     */
    open var mEditionGuid: String? = null

    /** Views */
    protected open var mSearchResults: RecyclerView? = null;
    protected open var mLoadingSpinner: ProgressBar? = null;
    protected open var mNoResultsContainer: ViewGroup? = null;
    protected open var mSearchIcon: View? = null;
    protected open var mSearchCloseIcon: View? = null;
    protected open var mQueryText: EditText? = null;

    protected open var mLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * Edition fetched by the first search and kept afterwards. While it is null, doSearch fetches
     * it before searching; once it is set, later searches skip that fetch.
     */
    protected open var mEdition: PageCollection? = null;

    /**
     * Built in setupComponents only when the results view exists. If it stays null, the failure
     * paths in doSearch do nothing and the search request gets a null listener.
     */
    protected open var mSearchListener: IContentListListener<List<SearchResult>>? = null;
    protected open var mActionListener: IActionListener? = null

    protected open var mSearchAdapter: SearchAdapter? = null

    override fun getLayout(): Int {
        return R.layout.ps_fragment_search
    }

    /** Opened from the reader, the search covers the edition shown there */
    override fun setupArguments(arguments: Bundle?) {
        super.setupArguments(arguments)
        // The guid is overwritten only when the bundle has this key, so a value set earlier
        // survives a bundle without it.
        arguments?.getString("arg_edition_id")?.let { mEditionGuid = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            mActionListener = object : IActionListener{
                override fun handleAction(action: Action?): Boolean {
                    if(action != null)
                    {
                        try{
                            when(action.name)
                            {
                                Action.ActionName.BOOKMARK_ADDED ->
                                {
                                    //Refresh items that are bookmarked.
                                    if(action.params?.containsKey(Action.ActionParam.PAGE_GUID) == true)
                                    {
                                        val pageId: Any? = action.params?.get(Action.ActionParam.PAGE_GUID);
                                        if(pageId is String)
                                        {
                                            // Finds the adapter position of the first item whose
                                            // id matches the bookmarked page guid, comparing
                                            // characters. The result is -1 when the adapter or its
                                            // items are null, or when no item matches.
                                            val index: Int = mSearchAdapter?.items?.indexOfFirst { item: BaseContent? -> item?.id?.contentEquals(pageId) == true } ?: -1
                                            if(index != -1)
                                                // Rebinds only that row, so its bookmark state is
                                                // redrawn without reloading the whole list.
                                                mSearchAdapter?.notifyItemChanged(index)
                                        }
                                    }
                                }
                                else -> {}
                            }
                        }
                        catch (e: Exception)
                        {
                            e.printStackTrace()
                        }
                    }
                    return false;
                }
            }

            // Registration is paired with removeObserver in onDestroy. If the reader manager or
            // its action manager is null here, nothing is registered.
            mReaderManager?.actionManager?.addObserver(mActionListener)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {

        try{
            // Unregisters before super.onDestroy so the observer stops touching this fragment's
            // adapter once the fragment is gone.
            mReaderManager?.actionManager?.removeObserver(mActionListener)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)

        if(view != null)
        {
            try{
                // A failed lookup leaves that field null. Each later step checks its view for null
                // and skips it.
                mSearchIcon = view.findViewById(R.id.ps_search_icon) as View?;
                mSearchCloseIcon = view.findViewById(R.id.ps_search_closeIcon) as View?;
                mQueryText = view.findViewById(R.id.ps_search_queryText) as EditText?;
                mSearchResults = view.findViewById(R.id.ps_search_results) as RecyclerView?;
                mLoadingSpinner = view.findViewById(R.id.ps_search_loadingSpinner) as ProgressBar?;
                mNoResultsContainer = view.findViewById(R.id.ps_search_noResultsContainer) as ViewGroup?;
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }

    override fun setupComponents() {
        super.setupComponents()

        try{
            if(mSearchResults != null)
            {
                // The adapter gets three callbacks: the item click below, an empty second
                // callback, and the share handler that starts at the content lambda.
                mSearchAdapter = SearchAdapter(View.OnClickListener {
                    try{
                        // The adapter position is read from the view's tag. A missing tag gives -1
                        // and the click is ignored.
                        val position = it.getTag(R.id.tag_metaPosition) as Int? ?: -1;
                        if(position != -1)
                        {
                            // The cast throws if the item is not a SearchResult; the catch below
                            // then swallows the click.
                            val item = mSearchAdapter?.items?.get(position) as SearchResult;
                            val options: ContentOptions = ContentOptions();
                            // The reader opens the page's content at the matched page number
                            // rather than at the start.
                            options.pageNum = item.pageNum;

                            //Load page
                            mReaderManager.loadReader(activity, item.id, options, object: ReaderLoadListener {
                                override fun failed(ex: ContentException) {
                                    try{
                                        hideLoadingSpinner();
                                        // Passes load errors to the base fragment's
                                        // onContentException after clearing the spinner.
                                        onContentException(ex);
                                    }
                                    catch (e: Exception)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                override fun loaded() {
                                    try{
                                        hideLoadingSpinner();
                                    }
                                    catch (e: Exception)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            })
                        }
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                }, { }, {
                    // Sharing works only for SearchResult items, and only when the reader's
                    // sharing manager is a NewsstandSharingManager. It fetches the edition by the
                    // result's id to get the names passed to sharePage.
                    content: BaseContent? ->
                    if(content is SearchResult) {
                        val sharingManager = mReaderManager.sharingManager
                        if(sharingManager is NewsstandSharingManager)
                        {
                            // Sharing needs the hosting activity; a detached fragment skips the
                            // share.
                            activity?.let { containingActivity ->
                                mReaderManager?.contentManager?.getEdition(content.id, object: IContentListener<PageCollection>{
                                    override fun failed(ex: ContentException?) {
                                        ex?.printStackTrace();
                                    }

                                    override fun deliverContent(pageCollection: PageCollection?) {
                                        try{
                                            // Only a ReaderEdition carries the publication name,
                                            // edition guid and display name that sharePage needs;
                                            // any other collection is ignored.
                                            if(pageCollection is ReaderEdition)
                                            {
                                                sharingManager.sharePage(containingActivity, content,
                                                        pageCollection.publicationName, pageCollection.editionGuid,
                                                        pageCollection.displayName)
                                            }
                                        }
                                        catch (e: Exception)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                            }
                        }
                    }
                });

                mSearchListener = object : IContentListListener<List<SearchResult>>{
                    override fun deliverContent(content: List<SearchResult>?) {
                        try{
                            // Both outcomes clear the spinner that doSearch showed. An empty or
                            // null list is handled by loadSearchResults.
                            hideLoadingSpinner();
                            loadSearchResults(content);
                        }
                        catch (e: Exception)
                        {
                            e.printStackTrace();
                        }
                    }

                    override fun failed(ex: ContentException?) {
                        ex?.printStackTrace();
                        try{
                            hideLoadingSpinner();
                            // A failed search clears any old results and shows the no-results
                            // view, the same as an empty result.
                            hideResults();
                            showNoResults();
                        }
                        catch (e: Exception)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                // The adapter uses this prefix string when it builds titles for result pages.
                mSearchAdapter?.mTitlePrefix = getString(R.string.ps_prefixes_search_page);
                mLayoutManager = createLayoutManager();
                mSearchResults?.layoutManager = mLayoutManager;
                mSearchResults?.adapter = mSearchAdapter;
            }

            if(mSearchIcon != null)
            {
                mSearchIcon?.setOnClickListener { v: View? ->
                    //Search for query text.
                    doSearch();
                };
            }
            if(mSearchCloseIcon != null)
            {
                mSearchCloseIcon?.setOnClickListener { v: View? ->
                    //Clear text
                    mQueryText?.setText("");
                };
            }

            if(mQueryText != null)
            {
                // Searches only for IME_NULL, the key-event path such as a hardware Enter, and
                // only on ACTION_DOWN, so releasing the key does not search a second time.
                // Returning false leaves the event to default handling.
                mQueryText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                    if(actionId == EditorInfo.IME_NULL)
                    {
                        try{
                            if(event?.action == KeyEvent.ACTION_DOWN)
                                doSearch();
                        }
                        catch (e: Exception)
                        {
                            e.printStackTrace()
                        }
                    }
                    return@setOnEditorActionListener false;
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun hideResults(): Unit {
        try{
            // Items are cleared at once, but the change notification and hiding are posted, so
            // they run after the current pass on the view's queue.
            mSearchAdapter?.setItems(null);
            mSearchResults?.post {
                mSearchAdapter?.notifyDataSetChanged();

                mSearchResults?.visibility = View.GONE;
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace();
        }
    }

    protected open fun showResults(): Unit {
        // Visibility changes are posted to the view, so callbacks from the content manager can
        // call these methods whatever thread they arrive on.
        mSearchResults?.post {
            mSearchResults?.visibility = View.VISIBLE;
        }
    }

    protected open fun hideLoadingSpinner(): Unit {
        mLoadingSpinner?.post {
            mLoadingSpinner?.visibility = View.GONE;
        }
    }

    protected open fun showLoadingSpinner(): Unit {
        mLoadingSpinner?.post {
            mLoadingSpinner?.visibility = View.VISIBLE;
        }
    }

    protected open fun hideNoResults(): Unit {
        mNoResultsContainer?.post {
            mNoResultsContainer?.visibility = View.GONE;
        }
    }
    protected open fun showNoResults(): Unit {
        mNoResultsContainer?.post{
            mNoResultsContainer?.visibility = View.VISIBLE;
        }
    }


    protected open fun loadSearchResults(results: List<SearchResult>?): Unit {
        try{
            // A null list and an empty list are treated the same: no results.
            if(results == null || results.isEmpty())
            {
                hideResults();
                showNoResults();
            }
            else
            {
                hideNoResults();
                showResults();
                // Items are set at once, and the change notification is posted through mUIHandler
                // to run on that handler's thread.
                mSearchAdapter?.setItems(results);
                mUIHandler?.post {
                    mSearchAdapter?.notifyDataSetChanged();
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    protected open fun createLayoutManager(): RecyclerView.LayoutManager {
        // Each call builds a new grid that uses the current mSpanCount.
        return GridLayoutManager(activity, mSpanCount)
    }

    protected open fun doSearch(): Unit {
        try{
            //Search for query text.
            var queryText = mQueryText?.text?.toString();
            // An empty or null query does nothing, so the current results and views stay as they
            // are.
            if(!TextUtils.isEmpty(queryText))
            {
                //Hide keyboard
                val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputManager?.hideSoftInputFromWindow(mQueryText?.windowToken, 0)

                //Show loading spinner
                hideNoResults()
                // Old results are cleared before the new request so that stale matches never show
                // under the spinner.
                hideResults()
                // The spinner stays visible until mSearchListener receives a result or a failure.
                showLoadingSpinner()

                //Search
                if(mEdition == null)
                {
                    //Get edition
                    mReaderManager?.contentManager?.getEdition(mEditionGuid, object : IContentListener<PageCollection>{
                        override fun failed(ex: ContentException?) {
                            // Ends the search as a failed one: no spinner, the no-results view
                            mSearchListener?.failed(ex)
                        }

                        // On success, the edition is stored and doSearch runs again, this time
                        // taking the direct search branch. That second run reads the query from
                        // the text box again, so edits made during the fetch change what is
                        // searched. A null edition ends as a failed search.
                        override fun deliverContent(content: PageCollection?) {
                            try{
                                //Keep edition
                                if(content != null)
                                {
                                    mEdition = content;
                                    // The adapter gets the edition's publication id for later use
                                    // when it binds rows.
                                    mSearchAdapter?.mPublicationGuid = content.publicationId
                                }

                                //Search, or end as a failed search without an edition
                                if(mEdition != null) doSearch() else mSearchListener?.failed(null)
                            }
                            catch (e: Exception)
                            {
                                e.printStackTrace()
                            }
                        }
                    })
                }
                else
                    mReaderManager.contentManager.getSearchResults(queryText, mEditionGuid, false, mSearchListener);
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
