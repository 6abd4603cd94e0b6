/*
 * Deletes downloaded editions older than a set number of days. The on/off flag and the day count
 * are kept in a private SharedPreferences file. cleanUp reloads those settings, fetches the
 * edition list from the content manager's database and hands it to cleanUpDownloadedEditions,
 * which pushes matching editions onto mDeletedEditions. deleteEditions then drains that stack one
 * removal at a time. Results reach the listener through startupVerdict: true when a run finishes
 * or has nothing to do, false on a caught exception or a failed fetch. setPurgeTimeInDays stores
 * new settings and can start a run at once.
 */
package com.sollario.reader_sdk.component.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.util.Consts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class PSAutoCleaner implements IAutoCleaner{
    protected static final String TAG = PSAutoCleaner.class.getSimpleName();
    /**
     * Preference keys for the day count and the on/off flag, both stored in the FILE_AUTO_CLEANER
     * file.
     */
    protected static final String ARGS_DAYS = "days";
    protected static final String ARGS_ENABLED = "isEnabled";

    protected ReaderManager mReaderManager;
    /**
     * Editions picked for deletion. cleanUpDownloadedEditions fills it and deleteEditions empties
     * it, one pop per removal. Nothing here clears it between runs.
     */
    protected Stack<PageCollection> mDeletedEditions;
    protected static final String FILE_AUTO_CLEANER = "autoCleanupSettings";

    /**
     * -1 means no day count is set. Runs are skipped while it holds, just as they are while
     * isEnabled is false.
     */
    protected int mDays = -1;
    protected boolean isEnabled = false;

    public PSAutoCleaner(ReaderManager readerManager){
        mReaderManager = readerManager;
        mDeletedEditions = new Stack<>();
    }

    public void cleanUp(final ReaderManager.StartupListener listener){
        try{
            // Settings are reloaded from preferences on every run, so the check below uses the
            // stored values rather than whatever the fields held before.
            readCleanUpSettings(mReaderManager.getApplicationContext());
            if(isEnabled && mDays != -1){
                // The verdict for this branch comes later, from cleanUpDownloadedEditions or
                // deleteEditions inside this callback, not from cleanUp itself.
                mReaderManager.getContentManager().getEditionListFromDb(true, new IContentManager.IContentListListener<List<PageCollection>>() {
                    @Override
                    public void deliverContent(List<PageCollection> content) {
                        try{
                            cleanUpDownloadedEditions(content,listener);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        // A failed database fetch reports false, since no cleanup was done.
                        try{
                            if(listener != null){
                                listener.startupVerdict(false);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }else{
                // Disabled or no day count set: there is nothing to clean, so the listener gets
                // true.
                if(listener != null){
                    listener.startupVerdict(true);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.startupVerdict(false);
            }
        }
    }

    /**
     * Marks every edition whose release date is before now minus mDays days. Example: with mDays
     * 7, an edition dated exactly seven days ago parses to midnight of that day, which is before
     * the current clock time seven days back, so it is deleted; one dated six days ago is kept.
     * With mDays 0 the cut-off is now, so every edition dated today or earlier qualifies.
     */
    public void cleanUpDownloadedEditions(List<? extends PageCollection> downloadedEditions,ReaderManager.StartupListener listener){
        try{
            if(isEnabled && mDays != -1){
                if (downloadedEditions != null && downloadedEditions.size() > 0) {
                    Calendar editionDate = Calendar.getInstance();
                    Calendar maxDate = Calendar.getInstance();
                    // Only a positive count moves the cut-off back. 0, or a negative count other
                    // than -1, leaves it at the current time.
                    if(mDays > 0) {
                        maxDate.add(Calendar.DATE, -mDays);
                    }
                    for (PageCollection pageCollection : downloadedEditions) {
                        String releaseDate = pageCollection.getDate();
                        // Editions with no release date are never picked.
                        if(!TextUtils.isEmpty(releaseDate)) {
                            // Dates must be day/month/year. A string that does not parse throws
                            // ParseException, which stops the loop and reports false through the
                            // outer catch.
                            Date date = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault()).parse(releaseDate);
                            if (date != null) {
                                editionDate.setTime(date);
                                if(editionDate.before(maxDate)){
                                    // Pushed onto the shared stack. deleteEditions pops from the
                                    // top, so removals run in reverse list order.
                                    mDeletedEditions.add(pageCollection);
                                }
                            }
                        }
                    }

                    // Any match starts the sequential removal, and that removal gives the verdict
                    // once the stack is empty.
                    if (mDeletedEditions.size() > 0) {
                        Log.w(TAG,"Deleting "+mDeletedEditions.size()+ " editions");
                        deleteEditions(listener);
                    }else{
                        if (Consts.isDebug) Log.w(TAG, "No editions found to delete out of " + downloadedEditions.size() +" editions");
                        if(listener != null){
                            listener.startupVerdict(true);
                        }
                    }
                }else{
                    if (Consts.isDebug) Log.w(TAG, "No editions found to delete out of " + (downloadedEditions != null ? downloadedEditions.size() : 0) +" editions");
                    if(listener != null){
                        listener.startupVerdict(true);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.startupVerdict(false);
            }
        }
    }

    /**
     * Removes the top edition through the edition manager, then recurses from either callback.
     * Removals therefore run strictly one after another, and a failed removal does not stop the
     * rest. Once the stack is empty the listener gets true.
     */
    protected void deleteEditions(final ReaderManager.StartupListener listener){
        try {
            if (mDeletedEditions.size() > 0) {
                mReaderManager.getEditionManager().remove(mDeletedEditions.pop().getEditionGuid(), new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(PageCollection content) {
                        deleteEditions(listener);
                    }

                    @Override
                    public void failed(ContentException e) {
                        deleteEditions(listener);
                    }
                });
            } else if (listener != null) {
                listener.startupVerdict(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public int getSelectedInterval() {
        return mDays;
    }

    public void readCleanUpSettings(Context context) {
        try{
            SharedPreferences settings = context.getSharedPreferences(FILE_AUTO_CLEANER, Context.MODE_PRIVATE);
            // mDays is read only when enabled. When disabled it keeps its previous value, which
            // has no effect because every run also needs isEnabled.
            isEnabled = settings.getBoolean(
                    ARGS_ENABLED, false);
            if(isEnabled) {
                mDays = settings.getInt(
                        ARGS_DAYS, -1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setPurgeTimeInDays(final boolean isEnabled,final int days,final boolean cleanNow, final ReaderManager.StartupListener listener){
        try{
            // The new flag and count are set and written first, so a cleanNow run reloads exactly
            // these values inside cleanUp.
            mDays = days;
            this.isEnabled = isEnabled;
            writeCleanUpSettings(mReaderManager.getApplicationContext());
            if(cleanNow) {
                cleanUp(listener);
            }else if(listener != null){
                listener.startupVerdict(true);
            }
        }catch (Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.startupVerdict(false);
            }
        }
    }

    public void writeCleanUpSettings(Context context) {
        try{
            SharedPreferences settings = context.getSharedPreferences(FILE_AUTO_CLEANER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ARGS_ENABLED, isEnabled);

            // Edit and commit
            editor.putInt(ARGS_DAYS, mDays);
            // commit is synchronous, so the values are stored before setPurgeTimeInDays moves on
            // to cleanUp.
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
