/*
 * A variant of the auto cleaner that ignores edition dates and instead deletes every listed
 * edition once mDays days have passed since a stored timestamp. The overridden
 * writeCleanUpSettings stamps the current time on each write while enabled and drops the stamp
 * when disabled. The overridden readCleanUpSettings loads it, so the base cleanUp has the stamp in
 * place before it calls this class's cleanUpDownloadedEditions.
 */
package com.sollario.reader_sdk.component.automation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.util.Consts;

import java.util.Calendar;
import java.util.List;

public class PSAutoCleanerAfterDays extends PSAutoCleaner {
    /**
     * Preference key for the time of the last settings write while enabled, in epoch milliseconds.
     */
    protected static final String ARGS_TIMESTAMP_TODAY = "todaysTimeStamp";

    /**
     * 0 means no stamp is stored; no deletion happens until one exists.
     */
    protected long mExistingTimestamp = 0;

    public PSAutoCleanerAfterDays(ReaderManager readerManager) {
        super(readerManager);
    }

    public void cleanUpDownloadedEditions(List<? extends PageCollection> downloadedEditions, ReaderManager.StartupListener listener){
        try{
            if(mExistingTimestamp != 0) {
                Calendar lastStamp = Calendar.getInstance();
                lastStamp.setTimeInMillis(mExistingTimestamp);

                Calendar maxDate = Calendar.getInstance();
                // Example: with mDays 3 and a stamp four days old, the stamp is before the cut-off
                // three days back, so every edition is deleted. A stamp two days old is not before
                // it, so the verdict is true and nothing is removed.
                maxDate.add(Calendar.DAY_OF_YEAR, -mDays);

                // Deletion runs once the stored time is more than mDays days back.
                if(lastStamp.before(maxDate)) {
                    // Every edition in the list is taken, whatever its date. A null list throws
                    // here and is reported as false.
                    mDeletedEditions.addAll(downloadedEditions);
                    mDeletedEditions.trimToSize();
                    // Rewriting the settings stamps the current time, so the next bulk deletion
                    // waits another mDays days, even if some of the removals below fail.
                    writeCleanUpSettings(mReaderManager.getApplicationContext());
                    if (mDeletedEditions.size() > 0) {
                        if(Consts.isDebug) Log.w(TAG, "Deleting " + mDeletedEditions.size() + " editions");
                        deleteEditions(listener);
                    } else {
                        if(Consts.isDebug) Log.w(TAG, "No editions found to delete out of " + downloadedEditions.size() +" editions");
                        if (listener != null) {
                            listener.startupVerdict(true);
                        }
                    }
                }else{
                    if(Consts.isDebug) Log.w(TAG, "Existing timestamp not reached: "+ mExistingTimestamp);
                    if (listener != null) {
                        listener.startupVerdict(true);
                    }
                }
            }else{
                if(Consts.isDebug) Log.w(TAG, "Existing timestamp not found: "+ mExistingTimestamp);
                if (listener != null) {
                    listener.startupVerdict(true);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.startupVerdict(false);
            }
        }
    }

    public void readCleanUpSettings(Context context) {
        super.readCleanUpSettings(context);
        try{
            SharedPreferences settings = context.getSharedPreferences(FILE_AUTO_CLEANER, Context.MODE_PRIVATE);
            mExistingTimestamp = settings.getLong(
                    ARGS_TIMESTAMP_TODAY, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void writeCleanUpSettings(Context context) {
        super.writeCleanUpSettings(context);
        try{
            SharedPreferences settings = context.getSharedPreferences(FILE_AUTO_CLEANER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if(isEnabled) {
                // Each write while enabled restarts the wait, including writes from
                // setPurgeTimeInDays. A cleanNow right after such a change with a positive mDays
                // therefore finds a fresh stamp and deletes nothing.
                editor.putLong(ARGS_TIMESTAMP_TODAY, System.currentTimeMillis());
            }else{
                editor.remove(ARGS_TIMESTAMP_TODAY);
            }

            // This runs after super's commit, so the timestamp lands in the same file after the
            // flag and day count.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
