/*
 * Content fragment that takes part in the action manager's observer list. It registers itself once
 * its view is set up. It is enabled while resumed or visible to the user, disabled when paused or
 * hidden, and removed when destroyed. A null action manager skips each of these steps, and
 * handleAction deals only with NOT_SUPPORTED actions.
 */
package com.sollario.reader_sdk.fragment;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.object.content.IContent;

public abstract class ActionContentFragment<T extends IContent> extends BaseContentFragment<T> implements IActionListener {
    public boolean handleAction(Action action) {
        try {
            if (action != null) {
                Action.ActionName actionName = action.getName();

                // Only NOT_SUPPORTED is handled. Other names, a null action, or a null name (which
                // throws here and is caught) all return false.
                switch (actionName) {
                    case NOT_SUPPORTED: {
                        // The result is the fragment's usability, so true means the action manager
                        // was asked to handle the action with the current activity.
                        boolean usable = usable();
                        if (usable) {
                            mReaderManager.getActionManager().handleNotSupported(getActivity(), action);
                        }

                        return usable;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void onDestroy() {
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null)
            actionManager.removeObserver(this);

        super.onDestroy();
    }

    public void onPause() {
        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null)
            actionManager.disableObserver(this);

        super.onPause();
    }

    public void onResume() {
        super.onResume();

        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null)
            actionManager.enableObserver(this);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final IActionManager actionManager = mReaderManager.getActionManager();
        if (actionManager != null) {
            if (isVisibleToUser) {
                actionManager.enableObserver(this);
            } else {
                actionManager.disableObserver(this);
            }
        }
    }

    public void setupComponents() {
        super.setupComponents();

        final IActionManager actionManager = mReaderManager.getActionManager();
        // Registration waits for setupComponents, which BaseFragment calls from onViewCreated.
        if (actionManager != null)
            actionManager.addObserver(this);
    }
}
