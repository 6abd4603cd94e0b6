/*
 * Adds, removes, lists and opens pages that are bookmarked or saved to the device. Adding and
 * removing first flip the page's bookmarked or downloaded flag, then ask the content manager to
 * move the page content to a path chosen from those flags. On success they post an added, saved,
 * removed or deleted action to the action manager; on failure they revert the flag. Listing
 * queries the content manager with bookmarked ContentOptions, and getAllBookmarks chains a general
 * query with a popup query and merges the results. removeBookmarks runs removals one at a time
 * through the shared mRemovalStack, and opening a page either loads the reader or posts an
 * OPEN_POPUP action.
 */
package com.sollario.reader_sdk.component.bookmarks;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Bookmark management implementation
 */
public class PSBookmarkManager implements IBookmarkManager{
    /**
     * Used as the log tag and as the source of every Action this class posts.
     */
    private static final String TAG = "PS_" + PSBookmarkManager.class.getSimpleName();
    /**
     * Supplies the destination path for a page's content in add and remove.
     */
    private IPathManager mPathManager;
    private IContentManager mContentManager;
    /**
     * Used to load the toast texts from string resources.
     */
    private Application mApplication;
    /**
     * The ReaderManager singleton, taken in the constructor. It also provides the action manager
     * that receives change actions.
     */
    private ReaderManager mReaderManager;
    /**
     * Pending items of the running removeBookmarks chain. Each removeBookmarks call replaces it
     * with a fresh stack.
     */
    private Stack<IContent> mRemovalStack;

    public PSBookmarkManager(final IContentManager contentManager,
                             final IPathManager pathManager){
        // An exception here is printed, and any field not yet assigned stays null.
        try{
            mReaderManager = ReaderManager.getInstance();
            mApplication = mReaderManager.getApplicationContext();
            mContentManager = contentManager;
            mPathManager = pathManager;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /***********************************ADD BOOKMARK******************************************/

    /**
     * Saves/Bookmarks a content.
     * @param content Content to save/book mark
     * @param isBookmark Bookmark (true) of Save to device (false)
     * @param completionListener Returns save/bookmarked content
     */
    @Override
    public void addBookmark(final IContent content, final PageCollection pageCollection, final boolean isBookmark,
                                 final IContentManager.IContentListener<IContent> completionListener) {
        // When the path manager gives an empty path, or the content is not a BaseReaderPage,
        // nothing happens and completionListener is not called.
        String path = mPathManager.getUpdatedPathForContent(content);
        if(!TextUtils.isEmpty(path) && content instanceof BaseReaderPage) {
            final BaseReaderPage page = (BaseReaderPage) content;
            // Success posts an ACTIVE-state action for the page and gives the caller the original
            // content, not movedContent. Failure reverts the flag set below and shows an error
            // toast.
            IContentManager.IContentListener<IContent> moveListener = new IContentManager.IContentListener<IContent>() {
                @Override
                public void deliverContent(final IContent movedContent) {
                    final String responseMsg;
                    Action.ActionName actionName;
                    if(isBookmark){
                        responseMsg = mApplication.getString(R.string.bookmarksManager_addedBookmark);
                        actionName =  Action.ActionName.BOOKMARK_ADDED;
                    }else{
                        responseMsg = mApplication.getString(R.string.bookmarksManager_savePage);
                        actionName =  Action.ActionName.PAGE_SAVED;
                    }

                    Action action = new Action(actionName,TAG);
                    // Readers and bars behind another screen take a bookmark's new state too
                    action.setForceNotify(isBookmark);
                    action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
                    action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                    action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
                    mReaderManager.getActionManager().notify(action);

                    // A caller that passes its own listener handles the feedback; the toast shows
                    // only when no listener is passed.
                    if (completionListener != null) {
                        completionListener.deliverContent(content);
                    } else {
                        PSUtils.displayToast(mApplication, responseMsg);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    final String errorMsg;
                    if(isBookmark){
                        // Undo the flag that was set before the move.
                        page.setIsBookmarked(false);
                        errorMsg = mApplication.getString(R.string.bookmarksManager_addBookmarkFailed);
                    }else{
                        page.setIsDownloaded(false);
                        errorMsg = mApplication.getString(R.string.bookmarksManager_savePageFailed);
                    }

                    PSUtils.displayToast(mApplication, errorMsg);
                    e.printStackTrace();
                }
            };

            // The flag is set before moveContent is called, and moveListener.failed reverts it.
            if(isBookmark) {
                page.setIsBookmarked(true);
                // && binds tighter, so this reads page.isDownloaded() || (pageCollection != null
                // && pageCollection.isDownloaded()). Example: bookmarking a page whose edition is
                // downloaded moves it to content.getContentDir() instead of the path manager's
                // path.
                if(page.isDownloaded() || pageCollection != null && pageCollection.isDownloaded()) {
                    path = content.getContentDir();
                }
            }else {
                page.setIsDownloaded(true);
                // Saving mirrors this: if the page is already bookmarked, or its collection is
                // downloaded, the target is content.getContentDir().
                if(page.isBookmarked() || pageCollection != null && pageCollection.isDownloaded()) {
                    path = content.getContentDir();
                }
            }

            mContentManager.moveContent(page, path, moveListener);
        }
    }

    /**
     * Gets all bookmark items in DB
     * @param contentListener Returns list of all bookmark items
     */
    @Override
    public void getAllBookmarks(final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        try{
            // The general query's result, or null if that query failed, goes to getOtherBookmarks,
            // which adds popup bookmarks before anything reaches contentListener.
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> pageBookmarks = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(final List<? extends BaseReaderPage> content) {
                    getOtherBookmarks(content,contentListener);
                }

                @Override
                public void failed(ContentException e) {
                    getOtherBookmarks(null,contentListener);
                }
            };

            ContentOptions options = new ContentOptions();
            options.bookmarked = true;
            // The first query uses pageType null and edition guid ""; getOtherBookmarks repeats it
            // with pageType "popup".
            options.pageType = null;
            mContentManager.getPageListFromDb("", options, pageBookmarks);
        }catch (Exception e){
            e.printStackTrace();
            if(contentListener != null){
                // Only a throw while starting the query lands here; failures of the query itself
                // are handled in pageBookmarks.
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION,TAG,e));
            }
        }
    }

    /**
     * Gets bookmark items for PageCollection
     * @param pageCollection The PageCollection to get all bookmark items for
     * @param contentListener Returns list of edition bookmark items
     */
    @Override
    public void getBookmarksForEdition(final PageCollection pageCollection, final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener){
        // A null collection passes a null guid on to the content manager.
        getBookmarksForEditionGuid(pageCollection != null ? pageCollection.getEditionGuid() : null,contentListener);
    }

    /**
     * Gets bookmark items for PageCollection guid
     * @param guid Return list of bookmark items for this edition guid
     * @param contentListener Returns list of edition bookmark items
     */
    @Override
    public void getBookmarksForEditionGuid(final String guid, final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        ContentOptions options = new ContentOptions();
        options.bookmarked = true;
        options.pageType = null;
        // Results and failures go straight to contentListener. This single query is not followed
        // by the popup query that getAllBookmarks adds.
        mContentManager.getPageListFromDb(guid, options, contentListener);
    }

    /**
     * Gets live database bookmark items
     * @return Live list of bookmark items
     */
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarks(){
        // Delegates with a null collection, so the guid given to the content manager is null.
        return getLiveBookmarksForEdition(null);
    }

    /**
     * Gets live database bookmark items for a PageCollection
     * @param pageCollection PageCollection to return bookmark items for
     * @return Live list of PageCollection bookmark items
     */
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(final PageCollection pageCollection) {
        String guid = pageCollection != null ? pageCollection.getEditionGuid() : null;
        return getLiveBookmarksForEditionGuid(guid);
    }

    /**
     * Gets live database bookmark items for an edition guid
     * @param guid Return bookmark items for this edition guid
     * @return Live list of PageCollection bookmark items
     */
    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(final String guid) {
        ContentOptions options = new ContentOptions();
        options.bookmarked = true;
        // Unlike the list queries, pageType is not assigned here and keeps ContentOptions'
        // default.
        return mContentManager.getLivePageListFromDb(guid, options);
    }

    /**
     * Runs the popup bookmark query and merges its result after content, the list from the first
     * query.
     */
    protected void getOtherBookmarks(final List<? extends BaseReaderPage> content,final IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener){
        try{
            IContentManager.IContentListListener<List<? extends BaseReaderPage>> popupBookmarks = new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                @Override
                public void deliverContent(final List<? extends BaseReaderPage> newContent) {
                    try{
                        List<BaseReaderPage> allItems = new ArrayList<>();
                        if(content != null && content.size() > 0){
                            // The first list is reused, not copied, so popup items are appended to
                            // that same list. Example: 3 pages from the first query and 2 popups
                            // give a 5-item list, with the popups last.
                            allItems = (List<BaseReaderPage>) content;
                        }
                        if(newContent != null && newContent.size() > 0){
                            allItems.addAll(newContent);
                        }

                        if(contentListener != null){
                            contentListener.deliverContent(allItems);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(ContentException e) {
                    try{
                        if(contentListener != null){
                            // If the popup query fails, the first list is still delivered when it
                            // is non-null, even if empty. contentListener gets this failure only
                            // when content is null.
                            if(content != null) {
                                contentListener.deliverContent(content);
                            }else{
                                contentListener.failed(e);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

            ContentOptions options = new ContentOptions();
            options.bookmarked = true;
            options.pageType = "popup";
            mContentManager.getPageListFromDb("", options, popupBookmarks);
        }catch (Exception e){
            e.printStackTrace();
            if(contentListener != null){
                contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION,TAG,e));
            }
        }
    }

    /***********************************OPEN BOOKMARK******************************************/

    /**
     * Will open the page as a PS SDK page or an Android PopUpActivity depending on its type
     * @param launchActivity Activity to use to launch the reader if needed.
     * @param currentActivity Current AppCompatActivity
     * @param readerPage PS SDK ReaderPage object
     * @param pageCollection PS SDK PageCollection object
     * @param readerLoadListener Receives reader load callbacks.
     */
    @Override
    public void openBookmarkedPage(final AppCompatActivity launchActivity, final AppCompatActivity currentActivity, final ReaderPage readerPage, final PageCollection pageCollection,final ReaderLoadListener readerLoadListener) {
        // Both arguments are required; otherwise nothing happens.
        if(readerPage != null && pageCollection != null) {
            String pageType = readerPage.getPageType();

            ContentOptions options = new ContentOptions();
            options.pageType = pageType;

            // readerPage must have a non-null page type, since equals is called on it. "normal"
            // pages open in the reader at their page number; any other type is shown through an
            // OPEN_POPUP action.
            if(pageType.equals("normal")) {
                options.pageNum = readerPage.getPageNum();
                // This branch needs pageCollection to be a ReaderEdition. Any other PageCollection
                // type throws ClassCastException, which is not caught here.
                ReaderEdition readerEdition = (ReaderEdition) pageCollection;
                mReaderManager.loadReader(launchActivity,currentActivity, readerEdition, options, readerLoadListener);
                // launchActivity is finished right after loadReader is called, without waiting for
                // readerLoadListener.
                launchActivity.finish();
            }else{
                options.pageId = readerPage.getId();

                Action action = new Action(Action.ActionName.OPEN_POPUP, TAG);
                // Without a page id no action is posted and nothing opens.
                if(!TextUtils.isEmpty(options.pageId)) {
                    action.addParam(Action.ActionParam.POPUP_ID,options.pageId);
                    action.addParam(Action.ActionParam.EDITION, pageCollection);
                    ReaderManager.getInstance().getActionManager().notify(action);
                }
            }
        }
    }

    /**
     * Will open the page as a PS SDK page or an Android PopUpActivity depending on its type
     * @param launchActivity Activity to use to launch the reader if needed.
     * @param readerPage PS SDK ReaderPage object
     */
    @Override
    public void openBookmarkedPage(final AppCompatActivity launchActivity, final ReaderPage readerPage) {
        // readerPage must be non-null; its id, edition guid and page type are passed to the string
        // overload.
        openBookmarkedPage(launchActivity,readerPage.getId(),readerPage.getEditionGuid(),readerPage.getPageType());
    }

    /**
     * Will open the page as a PS SDK page or an Android PopUpActivity depending on its type
     * @param launchActivity Activity to use to launch the reader if needed.
     * @param pageId Page id
     * @param editionGuid PS SDK PageCollection guid
     * @param pageType Page type
     */
    @Override
    public void openBookmarkedPage(final AppCompatActivity launchActivity, final String pageId, final String editionGuid, final String pageType) {
        // All three values must be non-empty. pageType is only checked here and not used further.
        if(!TextUtils.isEmpty(pageType) && !TextUtils.isEmpty(pageId) && !TextUtils.isEmpty(editionGuid)) {
            ArrayList<String> ids = new ArrayList<>(1);
            ids.add(pageId);

            ContentOptions options = new ContentOptions();
            // In single-instance mode no reader is started here. The edition guid is returned to
            // launchActivity's caller under "arg_edition_id" and the activity finishes, so the
            // page id is not passed back.
            if(mReaderManager.getUseSingleReaderInstance()) {
                Intent singleReaderResponse = new Intent();
                singleReaderResponse.putExtra("arg_edition_id", editionGuid);
                launchActivity.setResult(AppCompatActivity.RESULT_OK, singleReaderResponse);
                launchActivity.finish();
            }else{
                // Not in single instance mode: launch a new reader
                mReaderManager.loadReader(launchActivity, ids, options, new ReaderLoadListener() {
                    @Override
                    public void failed(ContentException e) {
                        Log.d(TAG, "failed: NOT SINGLE INSTANCE");
                    }

                    @Override
                    public void loaded() {
                        Log.d(TAG, "loaded: NOT SINGLE INSTANCE");

                    }
                });
            }
        }
    }

    /***********************************REMOVE BOOKMARK******************************************/

    /**
     * Removes/Dissociates a content from bookmark.
     * @param content Content to remove/dissociate
     * @param isBookmark Toggle Bookmark (true) or Downloaded (false)
     * @param completionListener Returns removed/dissociated content
     */
    @Override
    public void removeBookmark(final IContent content, final PageCollection pageCollection, final boolean isBookmark,
                                    final IContentManager.IContentListener<IContent> completionListener) {
        try{
            String path = mPathManager.getUpdatedPathForContent(content);
            // Same early exit as addBookmark: an empty path or a non-BaseReaderPage does nothing
            // and calls no listener.
            if(!TextUtils.isEmpty(path) && content instanceof BaseReaderPage) {
                final BaseReaderPage page = (BaseReaderPage) content;
                IContentManager.IContentListener<IContent> moveListener = new IContentManager.IContentListener<IContent>() {
                    @Override
                    public void deliverContent(final IContent content) {
                        try{
                            final String successMsg;
                            Action.ActionName actionName;

                            if(isBookmark){
                                successMsg = mApplication.getString(R.string.bookmarksManager_removedBookmark);
                                actionName = Action.ActionName.BOOKMARK_REMOVED;
                            }else{
                                successMsg = mApplication.getString(R.string.bookmarksManager_deletePage);
                                actionName = Action.ActionName.PAGE_DELETED;
                            }

                            Action action = new Action(actionName,TAG);
                            action.setForceNotify(isBookmark);
                            // The posted state is DEFAULT, where addBookmark posts ACTIVE.
                            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                            action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                            action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
                            mReaderManager.getActionManager().notify(action);

                            if (completionListener != null) {
                                completionListener.deliverContent(content);
                            } else {
                                PSUtils.displayToast(mApplication, successMsg);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        try{
                            final String errorMsg;
                            if(isBookmark){
                                // Restore the flag that was cleared before the move.
                                page.setIsBookmarked(true);
                                errorMsg = mApplication.getString(R.string.bookmarksManager_removeBookmarkFailed);
                            }else{
                                page.setIsDownloaded(true);
                                errorMsg = mApplication.getString(R.string.bookmarksManager_deletePageFailed);
                            }
                            PSUtils.displayToast(mApplication, errorMsg);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                };

                // The flag is cleared first, so the checks below see only the page's remaining
                // status. Example: removing the bookmark from a page that is still downloaded sets
                // the target to content.getContentDir().
                if(isBookmark) {
                    page.setIsBookmarked(false);
                    if(page.isDownloaded() || pageCollection != null && pageCollection.isDownloaded()) {
                        path = content.getContentDir();
                    }
                }else {
                    page.setIsDownloaded(false);
                    if(page.isBookmarked() || pageCollection != null && pageCollection.isDownloaded()) {
                        path = content.getContentDir();
                    }
                }

                mContentManager.moveContent(page, path, moveListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes a list of items from bookmark.
     * @param bookmarks List of bookmarks to remove
     * @param isBookmark Toggle Bookmark (true) or Downloaded (false)
     * @param completionListener Gets the list once all are removed, or the first failure
     */
    @Override
    public void removeBookmarks(final List<IContent> bookmarks, final PageCollection edition, final boolean isBookmark,
                                     final IContentManager.IContentListListener<List<IContent>> completionListener) {
        if(bookmarks != null) {
            try{
                // Each success pops the next item and passes this same listener on, so removals
                // run one at a time. When the stack is empty, the caller gets the original list.
                IContentManager.IContentListener removalListener = new IContentManager.IContentListener<IContent>() {
                    @Override
                    public void deliverContent(final IContent content) {
                        try{
                            if (mRemovalStack.size() > 0) {
                                removeBookmark(mRemovalStack.pop(),edition, isBookmark, this);
                            } else if (completionListener != null) {
                                // The last removal succeeded: the whole list is done.
                                completionListener.deliverContent(bookmarks);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        try{
                            // A failure ends the chain. A null completionListener throws here and
                            // is caught.
                            completionListener.failed(e);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };

                // The list is copied onto a fresh stack and popped from the top, so items are
                // removed in reverse order: [a, b, c] removes c, then b, then a.
                mRemovalStack = new Stack<>();
                mRemovalStack.addAll(bookmarks);
                this.removeBookmark(mRemovalStack.pop(),edition, isBookmark, removalListener);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles Item as either bookmark or downloaded item
     * @param content Item to toggle
     * @param isBookmark Bookmark (true) or downloaded (false)
     * @param listener Returns add/remove success
     */
    @Override
    public void toggleBookmark(final IContent content, final PageCollection pageCollection, final boolean isBookmark,
                                   final IContentManager.IContentListener<IContent> listener){
        // Null content is ignored, and no listener is called.
        if(content != null) {
            // Removal is chosen when the flag for the requested mode is already set. Example:
            // isBookmark false on a downloaded page calls removeBookmark in download mode, while
            // isBookmark true on a page that is downloaded but not bookmarked calls addBookmark.
            if ((content.isBookmarked() && isBookmark) || (content.isDownloaded() && !isBookmark)) {
                removeBookmark(content, pageCollection,isBookmark, listener);
            } else {
               addBookmark(content, pageCollection, isBookmark, listener);
            }
        }

    }
}
