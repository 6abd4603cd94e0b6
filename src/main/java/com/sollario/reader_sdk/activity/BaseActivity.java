/*
 * Base class for the SDK's screens that fixes a setup order in onCreate. It makes sure the
 * ReaderManager singleton exists, inflates the subclass layout, then builds the loading callback,
 * reads intent extras and binds views. After that it optionally registers a local broadcast
 * receiver that closes the screen, and starts loading unless the intent asked for manual loading.
 * Subclasses supply the layout and override the empty hooks for loading and its outcomes, and the
 * shared LoadingCallback turns each load result into those hooks. Every setup failure is funneled
 * into onContentException, which reports it only in debug builds.
 */
package com.sollario.reader_sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Log tag, also passed as the source of the ContentException objects built in this class.
     */
    private static final String TAG = "PS_" + BaseActivity.class.getSimpleName();

    //Handlers and references
    protected ReaderManager mReaderManager;
    /**
     * Created in onCreate with no Looper argument, so it is bound to the main thread that runs
     * onCreate.
     */
    protected Handler mHandler;

    //Callbacks
    protected LoadingCallback mContentLoadCallback;
    /**
     * Created in onCreate and unregistered in onDestroy; it forwards every broadcast it gets to
     * onBroadcastMessageReceived.
     */
    protected BroadcastReceiver mBroadcastReceiver;

    //State
    protected boolean mIsStarted;
    protected boolean mIsResumed;
    /**
     * Cleared by the loading callback right after onFirstLoad runs, so that hook fires once per
     * activity instance.
     */
    protected boolean mFirstLoad = true;

    /**
     * Read from the "arg_loadedFromReader" extra; stays false when the extra or the whole bundle
     * is absent.
     */
    protected boolean mWasLoadedFromReader;
    /**
     * When the "arg_manual_load" extra is true, onCreate skips its automatic loadContent call.
     */
    private boolean mManualLoad;

    //Views
    protected View mContentView;

    private ProgressBar mProgressBar;
    /**
     * Show and hide toggle this container's visibility, not the bar's own.
     */
    private View mProgressBarContainer;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ensures the singleton exists for this application before getInstance is read on the next
        // line.
        ReaderManager.checkReaderManagerAlive(getApplication());
        this.mReaderManager = ReaderManager.getInstance();

        this.mHandler = new Handler();

        super.onCreate(savedInstanceState);

        try {
            // The layout must be inflated first, because setupViews looks up its ids.
            this.setContentView(getLayout());

            // Order matters: setupArguments sets mManualLoad, which is read below, and subclasses
            // such as BaseToolbarActivity use argument flags inside setupViews.
            this.setupComponents();
            this.setupArguments();
            this.setupViews();

            this.mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BaseActivity.this.onBroadcastMessageReceived(context, intent);
                }
            };

            // Subclasses opt in by overriding canBroadcastKillActivity; the receiver must already
            // exist here because registration uses it.
            if (this.canBroadcastKillActivity())
                this.setupBroadcastActivityKillReceiver();

            if (!mManualLoad)
                this.loadContent();
        } catch (Exception ex) {
            // Any setup exception, including one from a subclass hook, ends here and is only
            // reported, so the activity stays open.
            this.onContentException(ex);
        }
    }

    @Override
    protected void onPause() {
        this.mIsResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The instance is fetched again on each resume, after the same existence check as in
        // onCreate.
        ReaderManager.checkReaderManagerAlive(getApplication());
        this.mReaderManager = ReaderManager.getInstance();

        super.onResume();

        this.mIsResumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.mIsStarted = true;
    }

    @Override
    protected void onStop() {
        this.mIsStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // Runs whether or not a receiver was registered; any failure is printed and
            // destruction continues.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public void setupViews() {
        try {
            this.mContentView = this.findViewById(R.id.contentView);

            this.mProgressBar = this.findViewById(R.id.progressBar);
            this.mProgressBarContainer = this.findViewById(R.id.progressBarContainer);

            if (this.mProgressBarContainer != null) {
                // Swallow touches so content beneath the progress overlay can't be used
                this.mProgressBarContainer.setOnTouchListener((v, event) -> true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideProgressBar() {
        if (this.mProgressBarContainer != null) {
            // Posting queues the change on the view's UI thread, so these helpers can be called
            // from any thread; both do nothing if the layout has no progressBarContainer.
            this.mProgressBarContainer.post(() -> mProgressBarContainer.setVisibility(View.GONE));
        }
    }

    protected void showProgressBar() {
        if (this.mProgressBarContainer != null) {
            this.mProgressBarContainer.post(() -> mProgressBarContainer.setVisibility(View.VISIBLE));
        }
    }

    public void setupComponents() {
        try {
            // Built only when none is set, so a subclass that assigns its own callback before this
            // runs keeps it.
            if (this.mContentLoadCallback == null) {
                this.mContentLoadCallback = new LoadingCallback() {
                    @Override
                    public void loaded(boolean wasUpdated) {
                        // Hook order on success: onContentLoaded always, onContentUpdated only
                        // when wasUpdated is true, then onFirstLoad on the first load only; for
                        // example two loads, the second updated, give loaded, first-load, loaded,
                        // updated.
                        BaseActivity.this.onContentLoaded();

                        if (wasUpdated) BaseActivity.this.onContentUpdated();

                        if (BaseActivity.this.mFirstLoad) {
                            BaseActivity.this.onFirstLoad();
                            BaseActivity.this.mFirstLoad = false;
                        }
                    }

                    @Override
                    public void failed(ContentException ex) {
                        BaseActivity.this.onContentException(ex);
                    }
                };
            }
        } catch (Exception ex) {
            this.onContentException(ex);
        }
    }

    public void onContentException(Exception exception) {
        // Wraps a plain exception with reason EXCEPTION and this class's tag as its source.
        this.onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, exception));
    }

    public void onContentException(ContentException contentException) {
        Exception internalException = contentException.getInternalException();

        try {
            // Outside debug builds the error is dropped without logging or a toast.
            if (PSUtils.isDebug()) {
                ContentException.Reason reason = contentException.getReason();

                // For EXCEPTION with a wrapped exception the text is that exception's message;
                // otherwise it is the ContentException's own message, falling back to the reason's
                // enum name when that message is null.
                String reasonStr = reason == ContentException.Reason.EXCEPTION && internalException != null ? internalException.getMessage() :
                        contentException.getMessage() != null ? contentException.getMessage() : reason.name();

                String message = "Source: " + contentException.getSource() + System.lineSeparator() + reasonStr;
                Log.w(TAG, message);

                if (internalException != null)
                    internalException.printStackTrace();

                PSUtils.displayToast(this, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupArguments() {
        Intent intent = this.getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                this.mWasLoadedFromReader = bundle.getBoolean("arg_loadedFromReader", false);

                this.mManualLoad = bundle.getBoolean("arg_manual_load", false);
            }
        }
    }

    public abstract int getLayout();

    /**
     * Empty default; onCreate calls it unless manual load was requested.
     */
    public void loadContent() {

    }

    /**
     * Off by default, so base screens ignore kill broadcasts.
     */
    protected boolean canBroadcastKillActivity() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            // The action bar's home/up button behaves like the back button.
            if (menuItem.getItemId() == android.R.id.home) {
                this.onBackPressed();
                return true;
            }

            return super.onOptionsItemSelected(menuItem);
        } catch (Exception e) {
            e.printStackTrace();
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onContentLoaded() {

    }

    public void onContentUpdated() {

    }

    public void onFirstLoad() {

    }

    protected void setupBroadcastActivityKillReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            // The action comes from ReaderManager, so one local broadcast with it finishes every
            // screen registered for it.
            intentFilter.addAction(mReaderManager.getBroadcastKillActivityAction());
            LocalBroadcastManager.getInstance(this).registerReceiver(this.mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onBroadcastMessageReceived(Context context, Intent intent) {
        try {
            // Broadcasts with an empty action are ignored; only the kill action finishes the
            // screen.
            if (!TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals(mReaderManager.getBroadcastKillActivityAction())) {
                    this.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
