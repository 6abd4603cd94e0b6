package com.sollario.reader_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.PSActionManager;
import com.sollario.reader_sdk.component.automation.IAutoCleaner;
import com.sollario.reader_sdk.component.automation.PSAutoCleaner;
import com.sollario.reader_sdk.component.bookmarks.IBookmarkManager;
import com.sollario.reader_sdk.component.bookmarks.PSBookmarkManager;
import com.sollario.reader_sdk.component.comparison.PSComparisonManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.content.PSContentManager;
import com.sollario.reader_sdk.component.content.PSPathManager;
import com.sollario.reader_sdk.component.courier.PSCourierManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.PSDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.PSCacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.media.PSMediaLoader;
import com.sollario.reader_sdk.component.misc.IClassManager;
import com.sollario.reader_sdk.activity.reader.PSPageBrowserActivity;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.reader.IReaderLoader;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.component.sharing.PSSharingManager;
import com.sollario.reader_sdk.component.styling.IStylingManager;
import com.sollario.reader_sdk.component.styling.PSStylingManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The hub of the reader SDK: one per process, created from the Application by
 * checkReaderManagerAlive, it builds every manager and hands them out. At creation it starts the
 * start-up work: the config is fetched and set, its images cached, the databases cleaned of rows
 * whose files are gone, and old downloaded editions auto-cleaned.
 */
public class ReaderManager {
    private static final String TAG = "PS_" + ReaderManager.class.getSimpleName();

    private static ReaderManager sInstance;

    /**
     * The listener of the reader being loaded; the reader screens report to it.
     */
    public static ReaderLoadListener sReaderLoadListener;

    private final Application mApplication;
    private IConfigManager mConfigManager;
    private IActionManager mActionManager;
    private IPathManager mPathManager;
    private IEndpointManager mEndpointManager;
    private IParserManager mParserManager;
    private IDownloadsManager mDownloadsManager;
    private ICacheManager mCacheManager;
    private IContentManager mContentManager;
    private IEditionManager mEditionManager;
    private IBookmarkManager mBookmarkManager;
    private IImageManager mImageManager;
    private IClassManager mClassManager;
    private IAutoCleaner mAutoCleaner;
    private PSEncryptionManager mEncryptionManager;
    private PSCourierManager mCourierManager;
    private PSComparisonManager mComparisonManager;
    private PSMediaLoader mMediaLoader;
    private IStylingManager mStylingManager;
    private PSSharingManager mSharingManager;
    private IReaderLoader mReaderLoader;
    /**
     * The first activity that launched a reader (see the reader loader).
     */
    private Activity mParent;

    private ReaderManager(Application application) {
        mApplication = application;
    }

    /**
     * @return the process's manager, or null before checkReaderManagerAlive has run.
     */
    public static ReaderManager getInstance() {
        return sInstance;
    }

    /**
     * Creates the manager when the process has none for this application (on the main thread: the edition manager
     * observes LiveData).
     */
    public static synchronized void checkReaderManagerAlive(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            // Published before the managers are built, because their constructors call
            // getInstance().
            sInstance = new ReaderManager(application);
            sInstance.createManagers();
            sInstance.startUp();
        }
    }

    /**
     * Builds the managers in the order their constructors read each other.
     */
    private void createManagers() {
        PSThreadManager.getInstance();
        mConfigManager = new PSConfigManager();
        mActionManager = new PSActionManager();
        mPathManager = new PSPathManager(mApplication);
        mEndpointManager = new PSEndpointManager(mApplication);
        mParserManager = new PSParserManager();
        mDownloadsManager = new PSDownloadsManager(mApplication);
        mCacheManager = new PSCacheManager(mApplication, mPathManager);
        mContentManager = new PSContentManager(mApplication, mEndpointManager, mDownloadsManager, mParserManager, mPathManager);
        mEditionManager = new PSEditionManager(mApplication, mPathManager);
        mBookmarkManager = new PSBookmarkManager(mContentManager, mPathManager);
        mImageManager = new PSImageManager(mApplication);
        mClassManager = new PSClassManager();
        if (mClassManager.getPageBrowserClass() == null) {
            // The SDK's page browser, unless the host chose its own
            mClassManager.setPageBrowserClass(PSPageBrowserActivity.class);
        }
        mAutoCleaner = new PSAutoCleaner(this);
        mEncryptionManager = new PSEncryptionManager();
        mCourierManager = new PSCourierManager();
        mComparisonManager = new PSComparisonManager(mContentManager);
        mMediaLoader = new PSMediaLoader(mApplication);
        mStylingManager = new PSStylingManager(mApplication);
        mSharingManager = new PSSharingManager();
        mReaderLoader = new PSReaderLoader();
        // A CLOSE_READER action going through the action bus closes the reader screens.
        mActionManager.addObserver(action -> {
            if (action == null || action.getName() != Action.ActionName.CLOSE_READER) {
                return false;
            }
            LocalBroadcastManager.getInstance(mApplication).sendBroadcast(new Intent(getBroadcastKillActivityAction()));
            return true;
        });
    }

    /**
     * Config fetch → setConfig → caching of its images; and, on a worker thread (they query
     * Room synchronously), the content and cache database clean-ups and the auto-cleaner.
     */
    private void startUp() {
        mContentManager.getConfig(new IContentManager.IContentListener<PSConfig>() {
            @Override
            public void deliverContent(PSConfig config) {
                mConfigManager.setConfig(config);
                mContentManager.cacheConfigResources(config, new CompleteFailedListener() {
                    @Override
                    public void complete() {
                        Log.d(TAG, "config resources cached");
                    }

                    @Override
                    public void failed() {
                        Log.w(TAG, "config resources not cached");
                    }
                });
            }

            @Override
            public void failed(ContentException exception) {
                Log.w(TAG, "config not loaded: " + exception.getReason());
            }
        });
        PSThreadManager.getInstance().submit(() -> {
            mContentManager.dbCleanup(ok -> Log.d(TAG, "content db cleanup: " + ok));
            mCacheManager.dbCleanup(ok -> Log.d(TAG, "cache db cleanup: " + ok));
            mAutoCleaner.cleanUp(ok -> Log.d(TAG, "auto clean: " + ok));
        }, true, true);
    }

    /**
     * Writes the config (serialized) to the app's files directory under fileKey.
     */
    public static void saveReaderConfig(PSConfig config, String fileKey) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(sInstance.mApplication.getFilesDir(), fileKey)))) {
            out.writeObject(config);
        } catch (Exception e) {
            Log.w(TAG, "config not saved to " + fileKey, e);
        }
    }

    /**
     * Answers a start-up step: true when it went well.
     */
    public interface StartupListener {
        void startupVerdict(boolean ok);
    }

    // region reader

    /**
     * Opens an edition in the reader: inside currentActivity when it can hold one, else in a new
     * reader screen started from launchActivity.
     */
    public void loadReader(AppCompatActivity launchActivity, AppCompatActivity currentActivity, ReaderEdition edition,
                           ContentOptions options, ReaderLoadListener loadListener) {
        sReaderLoadListener = loadListener;
        mReaderLoader.loadEdition(launchActivity, currentActivity, edition, withReaderClasses(options), loadListener);
    }

    /**
     * Opens a reader screen on the given pages.
     */
    public void loadReader(AppCompatActivity activity, ArrayList<String> pageIds, ContentOptions options,
                           ReaderLoadListener loadListener) {
        sReaderLoadListener = loadListener;
        mReaderLoader.loadPageIds(activity, pageIds, withReaderClasses(options), loadListener);
    }

    /**
     * Opens the edition with this guid in a new reader screen (at options.pageNum when set).
     */
    public void loadReader(Context context, String editionGuid, ContentOptions options, ReaderLoadListener loadListener) {
        sReaderLoadListener = loadListener;
        mReaderLoader.loadEdition(context, editionGuid, withReaderClasses(options), loadListener);
    }

    /**
     * Fills the reader fragment and activity classes the caller left unset.
     */
    private ContentOptions withReaderClasses(ContentOptions options) {
        if (options == null) {
            options = new ContentOptions();
        }
        if (options.fragmentClass == null) {
            options.fragmentClass = mClassManager.getPopupsClass();
        }
        if (options.activityClass == null) {
            options.activityClass = PSReaderContainerActivity.class;
        }
        return options;
    }

    public boolean isRightToLeftMode() {
        return mConfigManager.isRightToLeft();
    }

    /**
     * Whether only one reader screen is kept: off, so each launch opens its own reader.
     */
    public boolean getUseSingleReaderInstance() {
        return false;
    }

    public Activity getParent() {
        return mParent;
    }

    public void setParent(Activity parent) {
        mParent = parent;
    }

    /**
     * The local broadcast that closes the reader screens (sent on CLOSE_READER).
     */
    public String getBroadcastKillActivityAction() {
        return mApplication.getPackageName() + ".KILL_READER_ACTIVITY";
    }

    // endregion

    // region managers

    public Application getApplicationContext() {
        return mApplication;
    }

    public IConfigManager getConfigManager() {
        return mConfigManager;
    }

    public IActionManager getActionManager() {
        return mActionManager;
    }

    public IPathManager getPathManager() {
        return mPathManager;
    }

    public IEndpointManager getEndpointManager() {
        return mEndpointManager;
    }

    public IParserManager getParserManager() {
        return mParserManager;
    }

    public IDownloadsManager getDownloadsManager() {
        return mDownloadsManager;
    }

    public ICacheManager getCacheManager() {
        return mCacheManager;
    }

    public IContentManager getContentManager() {
        return mContentManager;
    }

    public IEditionManager getEditionManager() {
        return mEditionManager;
    }

    public IBookmarkManager getBookmarkManager() {
        return mBookmarkManager;
    }

    public IImageManager getImageManager() {
        return mImageManager;
    }

    public IClassManager getClassManager() {
        return mClassManager;
    }

    public IAutoCleaner getAutoCleaner() {
        return mAutoCleaner;
    }

    public PSEncryptionManager getEncryptionManager() {
        return mEncryptionManager;
    }

    public PSCourierManager getCourierManager() {
        return mCourierManager;
    }

    public PSComparisonManager getComparisonManager() {
        return mComparisonManager;
    }

    public PSMediaLoader getMediaLoader() {
        return mMediaLoader;
    }

    public IStylingManager getStylingManager() {
        return mStylingManager;
    }

    public PSSharingManager getSharingManager() {
        return mSharingManager;
    }

    /**
     * The app puts in its own sharing manager (e.g. the newsstand's).
     */
    public void setSharingManager(PSSharingManager sharingManager) {
        mSharingManager = sharingManager;
    }

    // endregion
}
