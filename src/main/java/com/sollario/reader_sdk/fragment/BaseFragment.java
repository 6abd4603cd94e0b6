/*
 * Base fragment that ties the Android lifecycle to three hooks: setupArguments from onCreate,
 * setupViews after the layout from getLayout is inflated, and setupComponents from onViewCreated.
 * It refreshes the static ReaderManager reference in onCreate and onResume and creates one handler
 * on the creating thread and one on the main thread. It also keeps a first-load flag that onStop
 * resets and the saved state carries across recreation.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "PS_" + BaseFragment.class.getSimpleName();

    /**
     * The field is static and so shared by every fragment, and onCreate and onResume reassign it
     * after checking that the manager is alive.
     */
    public static ReaderManager mReaderManager = ReaderManager.getInstance();

    protected boolean mIsFirstLoad = true;
    protected boolean mOnCreateViewCalled = false;

    protected Handler mHandler;
    public Handler mUIHandler;

    protected ViewGroup mParentContainer, mRootView;

    public void displayToast(String message, int toastLength) {
        if (!this.usable() || TextUtils.isEmpty(message))
            return;

        PSUtils.displayToast(getActivity(), message, toastLength);
    }

    public void displayToast(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    public void displayUnknownErrorToast() {
        displayToast(getString(R.string.error_unknown));
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Handler getUIHandler() {
        return mUIHandler;
    }

    public boolean isFirstLoad() {
        return mIsFirstLoad;
    }

    public abstract int getLayout();

    /**
     * When present, the wrapped exception's stack trace is printed. A warning log and, if the
     * fragment is usable, a toast follow only when PSUtils.isDebug is true.
     */
    public void onContentException(ContentException ce) {
        Exception exception = ce.getInternalException();
        if (exception != null) {
            exception.printStackTrace();
        }

        try {
            if (PSUtils.isDebug()) {
                String displayStr = null;

                ContentException.Reason reason = ce.getReason();
                if (reason == ContentException.Reason.EXCEPTION) {
                    if (exception != null) {
                        displayStr = exception.getMessage();
                    }
                }

                // Example: reason EXCEPTION with the message "timeout" from source S gives
                // "Source: S", a line separator, then "timeout". Any other reason, or a null
                // message, shows the reason's name instead.
                if (displayStr == null) {
                    displayStr = reason.name();
                }

                displayStr = "Source: " + ce.getSource() + System.lineSeparator() + displayStr;

                Log.w(TAG, displayStr);
                if (exception != null) {
                    exception.printStackTrace();
                }

                if (this.usable()) {
                    PSUtils.displayToast(getActivity(), displayStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            // Failures are printed and creation goes on.
            ReaderManager.checkReaderManagerAlive(getActivity().getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mReaderManager = ReaderManager.getInstance();

        // The no-argument Handler binds to the looper of the calling thread, while mUIHandler
        // always posts to the main thread.
        mHandler = new Handler();
        mUIHandler = new Handler(Looper.getMainLooper());

        super.onCreate(savedInstanceState);

        try {
            // Arguments are read after super.onCreate, so subclasses have them before any view is
            // created.
            setupArguments(getArguments());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentContainer = container;

        // The inflated root is cast to ViewGroup, so getLayout must name a layout whose root is a
        // ViewGroup. attachToRoot is false because the fragment manager adds the view.
        mRootView = (ViewGroup) inflater.inflate(getLayout(), mParentContainer, false);
        setupViews(mRootView);

        mOnCreateViewCalled = true;
        return mRootView;
    }

    @Override
    public void onDestroy() {
        mHandler = null;
        mRootView = null;

        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();

        mOnCreateViewCalled = false;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        // Unlike in onCreate, a failure here is not caught.
        ReaderManager.checkReaderManagerAlive(getActivity().getApplication());

        mReaderManager = ReaderManager.getInstance();

        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("firstload", mIsFirstLoad);
    }

    public void onStop() {
        // Stopping marks the next start as a first load again.
        resetFirstLoad();

        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupComponents();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // A bundle without the key restores false.
            mIsFirstLoad = savedInstanceState.getBoolean("firstload");
        }
    }

    public void resetFirstLoad() {
        mIsFirstLoad = true;
    }

    public void setupArguments(Bundle arguments) {
    }

    public void setupComponents() {
    }

    public void setupViews(View rootView) {
    }

    public boolean usable() {
        // True only while the fragment is attached to an activity, is not being removed, and has
        // not yet saved its state.
        return isAdded() && getActivity() != null && !isRemoving() && !isStateSaved();
    }

    public boolean usableAndResumed() {
        return usable() && isResumed();
    }
}
