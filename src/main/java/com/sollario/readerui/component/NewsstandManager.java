package com.sollario.readerui.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.readerui.R;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.component.model.PublicationGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Feeds the newsstand: builds the publication group from the content manager (the main
 * publication named by the config's unique id gives the lead edition and the archive; the zones of
 * the lead edition's date give the magazines), opens editions in the reader, and reports download
 * changes of the group's editions.
 */
public class NewsstandManager {

    /** Format edition dates in the list adapters */
    public static boolean useFormatDateInAdapters = true;
    /** Crop list covers from the top (TopCropImageView) */
    public static boolean useTopCropImagesInAdapters = true;
    /** "Clear cache" opens the system app-details screen instead of deleting */
    public static boolean useNativeAppSettings = false;
    /** Show icons in the settings rows */
    public static boolean useIconInSettings = true;
    public static boolean includeAutoDownloadInSettings = true;
    public static boolean includeDeleteAllInSettings = true;
    public static boolean includeClearCacheInSettings = true;

    /** Receives the newsstand group and a map of publication id to its newest edition */
    public interface PublicationGroupsListener {
        void onPublicationGroups(PublicationGroup group, HashMap<String, ReaderEdition> sharedWithYou);
    }

    /** Receives an edition of the group whose download state changed */
    public interface UpdatesListener {
        void onUpdate(PageCollection collection);
    }

    /** The last group delivered; null until the first one arrives */
    public PublicationGroup mPublicationGroup;

    protected Application mApplication;
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected PublicationGroupsListener mPublicationGroupsListener;
    protected UpdatesListener mUpdatesListener;
    protected IActionListener mActionListener = this::onAction;

    public NewsstandManager(Application application) {
        mApplication = application;
        ReaderManager.getInstance().getActionManager().addObserver(mActionListener);
    }

    public PublicationGroup getMPublicationGroup() {
        return mPublicationGroup;
    }

    public void setPublicationGroupsListener(PublicationGroupsListener listener) {
        mPublicationGroupsListener = listener;
    }

    public void setUpdatesListener(UpdatesListener listener) {
        mUpdatesListener = listener;
    }

    /**
     * Runs onReady on the main thread once the config (which names the main publication) is
     * loaded, fetching it first if needed. A failed fetch still runs onReady.
     */
    public void makeReady(Runnable onReady) {
        ReaderManager readerManager = ReaderManager.getInstance();
        if (!TextUtils.isEmpty(readerManager.getConfigManager().getUniqueId())) {
            mMainHandler.post(onReady);
            return;
        }
        readerManager.getContentManager().getConfig(new IContentManager.IContentListener<PSConfig>() {
            @Override
            public void deliverContent(PSConfig config) {
                readerManager.getConfigManager().setConfig(config);
                mMainHandler.post(onReady);
            }

            @Override
            public void failed(ContentException e) {
                e.printStackTrace();
                mMainHandler.post(onReady);
            }
        });
    }

    /**
     * Fetches the main publication's editions: the newest is the lead, the rest the archive. The
     * group is delivered at once, then again with the magazines once the zones arrive. A failure
     * delivers the last group (or an empty one) so the screen stops waiting.
     */
    public void downloadPubGroups() {
        String publicationId = ReaderManager.getInstance().getConfigManager().getUniqueId();
        if (TextUtils.isEmpty(publicationId)) {
            deliverGroup(mPublicationGroup != null ? mPublicationGroup : new PublicationGroup());
            return;
        }
        ContentOptions options = new ContentOptions();
        options.uniqueId = publicationId;
        ReaderManager.getInstance().getContentManager().getPublication(options, new IContentManager.IContentListener<ReaderPublication>() {
            @Override
            public void deliverContent(ReaderPublication publication) {
                PublicationGroup group = new PublicationGroup();
                List<ReaderEdition> editions = publication != null ? publication.getEditions() : null;
                if (editions != null && !editions.isEmpty()) {
                    group.mMainPublication = editions.get(0);
                    group.mArchive.addAll(editions.subList(1, editions.size()));
                }
                deliverGroup(group);
                autoDownload(group.mMainPublication);
                downloadMagazines(group, publicationId);
            }

            @Override
            public void failed(ContentException e) {
                e.printStackTrace();
                deliverGroup(mPublicationGroup != null ? mPublicationGroup : new PublicationGroup());
            }
        });
    }

    /**
     * With the "allowAutoDownload" setting on, downloads the lead edition if it isn't yet, as its
     * download button does and only where the button may (getDownloadsAllowedOnCellularStatus).
     */
    protected void autoDownload(ReaderEdition lead) {
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        mMainHandler.post(() -> {
            if (lead != null && !lead.isDownloaded() && !editionManager.isDownloadedOrDownloadingOrQueued(lead)
                    && mApplication.getSharedPreferences("newsstandSettingsFile", Context.MODE_PRIVATE).getBoolean("allowAutoDownload", false)
                    && getDownloadsAllowedOnCellularStatus()) editionManager.get(lead, null);
        });
    }

    /** Magazines are the newest editions of the zones published on the lead edition's date */
    protected void downloadMagazines(PublicationGroup group, String publicationId) {
        if (group.mMainPublication == null || TextUtils.isEmpty(group.mMainPublication.getDate())) return;
        ContentOptions options = new ContentOptions();
        options.uniqueId = publicationId;
        options.date = group.mMainPublication.getDate();
        ReaderManager.getInstance().getContentManager().getZones(options, new IContentManager.IContentListListener<List<ReaderPublication>>() {
            @Override
            public void deliverContent(List<ReaderPublication> zones) {
                PublicationGroup withMagazines = new PublicationGroup();
                withMagazines.mMainPublication = group.mMainPublication;
                withMagazines.mArchive = group.mArchive;
                if (zones != null) {
                    for (ReaderPublication zone : zones) {
                        List<ReaderEdition> editions = zone != null ? zone.getEditions() : null;
                        if (editions != null && !editions.isEmpty()) withMagazines.mMagazines.add(editions.get(0));
                    }
                }
                if (!withMagazines.mMagazines.isEmpty()) deliverGroup(withMagazines);
            }

            @Override
            public void failed(ContentException e) {
                e.printStackTrace();
            }
        });
    }

    /** Stores the group, then hands it and the publication map to the listener on the main thread */
    protected void deliverGroup(PublicationGroup group) {
        mPublicationGroup = group;
        HashMap<String, ReaderEdition> publications = new HashMap<>();
        List<ReaderEdition> newest = new ArrayList<>(group.mMagazines);
        if (group.mMainPublication != null) newest.add(group.mMainPublication);
        for (ReaderEdition edition : newest) {
            if (edition != null && edition.getPublicationId() != null) publications.put(edition.getPublicationId(), edition);
        }
        mMainHandler.post(() -> {
            if (mPublicationGroupsListener != null) mPublicationGroupsListener.onPublicationGroups(group, publications);
        });
    }

    /**
     * Keeps the downloaded flag of the group's editions in step with the edition manager's actions
     * and tells the updates listener.
     */
    protected boolean onAction(Action action) {
        if (action == null || action.getName() == null) return false;
        switch (action.getName()) {
            case DOWNLOAD_EDITION_STARTED:
            case DOWNLOAD_EDITION_FINISHED:
            case DOWNLOAD_EDITION_FAILED:
            case DELETED_EDITION:
                break;
            default:
                return false;
        }
        Object guid = action.getParam(Action.ActionParam.EDITION_GUID);
        PublicationGroup group = mPublicationGroup;
        if (!(guid instanceof String) || group == null) return false;

        List<ReaderEdition> editions = new ArrayList<>(group.mMagazines);
        editions.addAll(group.mArchive);
        editions.add(group.mMainPublication);
        ReaderEdition updated = null;
        for (ReaderEdition edition : editions) {
            if (edition == null || !((String) guid).equalsIgnoreCase(edition.getEditionGuid())) continue;
            if (action.getName() == Action.ActionName.DOWNLOAD_EDITION_FINISHED) edition.setIsDownloaded(true);
            if (action.getName() == Action.ActionName.DELETED_EDITION) edition.setIsDownloaded(false);
            updated = edition;
        }
        if (updated != null) {
            ReaderEdition collection = updated;
            mMainHandler.post(() -> {
                if (mUpdatesListener != null) mUpdatesListener.onUpdate(collection);
            });
        }
        return false;
    }

    /**
     * Whether a download may start now: only when connected, and on a mobile network only if the
     * "allowDownloadsOnCellular" setting is on.
     */
    public boolean getDownloadsAllowedOnCellularStatus() {
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) return false;
        if (network.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        return mApplication.getSharedPreferences("newsstandSettingsFile", Context.MODE_PRIVATE)
                .getBoolean("allowDownloadsOnCellular", false);
    }

    public void loadEdition(FragmentActivity activity, ReaderEdition edition) {
        loadEdition(activity, edition, null, null);
    }

    public void loadEdition(FragmentActivity activity, ReaderEdition edition, Runnable onDone) {
        loadEdition(activity, edition, onDone, null);
    }

    /**
     * Opens the edition in the reader, at the page when one is given. onDone runs once the reader
     * has loaded or failed (or at once when there is nothing to open).
     */
    public void loadEdition(FragmentActivity activity, ReaderEdition edition, Runnable onDone, BaseReaderPage page) {
        if (activity == null || edition == null) {
            if (onDone != null) onDone.run();
            return;
        }
        ContentOptions options = new ContentOptions();
        if (page != null) options.pageNum = page.getPageNum();
        ReaderManager.getInstance().loadReader(activity, edition.getEditionGuid(), options, new ReaderLoadListener() {
            @Override
            public void loaded() {
                if (onDone != null) onDone.run();
            }

            @Override
            public void failed(ContentException e) {
                e.printStackTrace();
                if (onDone != null) onDone.run();
            }
        });
    }

    /** Opens the settings screen in the container activity */
    public void openSettings(Activity activity) {
        if (activity == null) return;
        Intent launch = new Intent(activity, PSContainerActivity.class);
        launch.putExtra("fragmentToContain", "settings");
        launch.putExtra("activityTitle", activity.getString(R.string.ps_settings_title));
        activity.startActivity(launch);
    }
}
