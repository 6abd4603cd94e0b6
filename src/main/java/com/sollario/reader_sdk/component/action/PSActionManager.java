/*
 * Dispatches Action objects to registered IActionListener observers in registration order,
 * skipping disabled observers unless the action is forced. While a dispatch runs, adds and removes
 * are queued in mModifiedObservers and applied when the outermost notify finishes, so the set is
 * not changed under the loop. The latest ReaderActionListener is also kept apart and asked to add
 * params to each action before any observer sees it. The class also builds click listeners that
 * notify an action, reports unsupported actions, and maps system action names to the user action
 * they relate to.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PSActionManager implements IActionManager{

    private static final String TAG = "PS_" + PSActionManager.class.getSimpleName();
    /**
     * LinkedHashSet keeps registration order for dispatch and ignores an observer added twice.
     */
    private final Set<IActionListener> mObservers;
    /**
     * True while a dispatch loop runs; addObserver and removeObserver read it to decide whether to
     * queue.
     */
    private volatile boolean mNotifying = false;
    /**
     * Observers with an explicit enabled state; an observer absent from this map counts as
     * enabled.
     */
    private final HashMap<IActionListener, Boolean> mEnabledObservers;
    // Additions (true) and removals (false) requested while notifying, applied afterwards
    private final HashMap<IActionListener, Boolean> mModifiedObservers;
    /**
     * The latest ReaderActionListener added; adding another replaces it, and removing it clears
     * it.
     */
    private ReaderActionListener mReaderActionObserver;

    public PSActionManager(){
        mObservers = new LinkedHashSet<>();
        mEnabledObservers = new HashMap<>();
        mModifiedObservers = new HashMap<>();
    }

    @Override
    public synchronized void addObserver(IActionListener o) {
        try {
            if (mNotifying) {
                // Queued until the outermost dispatch ends; a later add or remove of the same
                // observer in the same dispatch overwrites this entry.
                mModifiedObservers.put(o, true);
            } else if (mObservers != null) {
                mObservers.add(o);
            }
            // Set at once even when the add is queued, so its addParams already runs for nested
            // dispatches.
            if (o instanceof ReaderActionListener) {
                mReaderActionObserver = (ReaderActionListener) o;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void removeAllObservers(){
        try {
            if (mObservers != null) {
                // Iterates a copy because removeObserver changes mObservers.
                for (IActionListener o : new ArrayList<>(mObservers)) {
                    removeObserver(o);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void removeObserver(IActionListener o) {
        try {
            if (mNotifying) {
                mModifiedObservers.put(o, false);
            } else if (mObservers != null) {
                mObservers.remove(o);
            }
            // Enabled state and the reader observer are cleared at once, even when the set removal
            // is queued; a later re-add therefore starts enabled.
            if (mEnabledObservers != null) {
                mEnabledObservers.remove(o);
            }
            removeReaderActionObserver(o);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void removeReaderActionObserver(IActionListener o) {
        if (o == mReaderActionObserver) {
            mReaderActionObserver = null;
        }
    }

    @Override
    public synchronized void enableObserver(IActionListener observer){
        enableObserver(observer, true);
    }

    @Override
    public synchronized void disableObserver(IActionListener observer){
        enableObserver(observer, false);
    }

    @Override
    public synchronized void enableObserver(IActionListener observer, boolean enable) {
        if (observer != null) {
            mEnabledObservers.put(observer, enable);
        }
    }

    @Override
    public synchronized void notify(Action action) {
        // An observer may notify again while handling an action; only the outermost dispatch
        // applies the queued adds and removes.
        boolean nested = mNotifying;
        try {
            if (mObservers != null && mObservers.size() > 0) {
                mNotifying = true;
                // Params are added once per dispatch, before the first observer runs, so every
                // observer sees them.
                if (mReaderActionObserver != null) {
                    mReaderActionObserver.addParams(action);
                }
                for (IActionListener observer : mObservers) {
                    notify(observer, action);
                }
                // A nested call leaves the queued changes to the outer call; the finally block
                // keeps mNotifying true for it.
                if (nested) {
                    return;
                }
                mNotifying = false;
                // Applied with mNotifying false, so addObserver and removeObserver now change the
                // set directly. Example: A removed and B added during dispatch; after the loop A
                // leaves the set and B joins it and is handed the same action.
                for(Map.Entry<IActionListener, Boolean> entry : mModifiedObservers.entrySet()){
                    IActionListener listener = entry.getKey();
                    if(entry.getValue()){
                        boolean added = !mObservers.contains(listener);
                        addObserver(listener);
                        // An observer newly added during dispatch still receives the action that
                        // was being delivered; one already registered has had it.
                        if (added) {
                            notify(listener, action);
                        }
                    } else {
                        removeObserver(listener);
                    }
                }
                mModifiedObservers.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mNotifying = nested;
        }
    }

    /**
     * Delivers to one observer if it is enabled or the action is forced; an exception thrown by
     * the observer is printed and does not stop the caller's loop.
     */
    public synchronized void notify(IActionListener o, Action action) {
        try{
            if (isEnabled(o) || action.isForceNotify()) {
               o.handleAction(action);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean isEnabled(IActionListener observer){
        try{
            if(mEnabledObservers != null && observer != null) {
                Boolean isEnabled = mEnabledObservers.get(observer);
                if(isEnabled == null){
                    return true;
                }
                return isEnabled;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public View.OnClickListener getOnActionClickedListener(Action action) {
        View.OnClickListener onClick = null;
        if (action != null && action.getName() != null) {
            onClick = v -> notify(action);
        }
        return onClick;
    }

    @Override
    public Set<IActionListener> getObservers() {
        return mObservers;
    }

    @Override
    public void handleNotSupported(Action action) {
        handleNotSupported(null, action);
    }

    @Override
    public void handleNotSupported(Context context, Action action) {
        if(action != null) {
            Action.ActionName actionName = action.getName();
            if(PSUtils.isDebug() && context != null) {
                PSUtils.displayToast(context, actionName.getConfigName() + " not supported");
            }
            Log.d(TAG, "Action not found: " + actionName.getConfigName());
        }
    }

    @Override
    public Action.ActionName translateSystemActionToUserAction(Action action) {
        try {
            Action.ActionName actionName = action.getName();
            if (TextUtils.isEmpty(actionName.getConfigName())) {
                switch (actionName) {
                    case DOWNLOAD_EDITION_STARTED:
                    case DOWNLOAD_EDITION_FINISHED:
                    case DOWNLOAD_EDITION_FAILED:
                    case DELETED_EDITION:
                        actionName = Action.ActionName.DOWNLOAD_EDITION;
                        break;
                    case UPDATED_FIT_TO_WIDTH:
                        actionName = Action.ActionName.TOGGLE_FIT_TO_WIDTH;
                        break;
                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                        actionName = Action.ActionName.ADD_BOOKMARK;
                        break;
                    case PAGE_SAVED:
                    case PAGE_DELETED:
                        actionName = Action.ActionName.DOWNLOAD_PAGE;
                        break;
                    default:
                        actionName = null;
                        break;
                }
            }
            return actionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
