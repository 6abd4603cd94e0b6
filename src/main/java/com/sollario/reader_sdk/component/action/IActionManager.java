/*
 * Declares the bus contract: adding and removing observers, a per-observer enabled flag, delivery
 * through notify, a click listener bound to one fixed action, and hooks for actions that are not
 * supported.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.view.View;

import java.util.Set;

/**
 * The in-process action bus: observers register and receive the actions that are notified.
 */
public interface IActionManager {
    void addObserver(IActionListener o);

    void removeAllObservers();

    void removeObserver(IActionListener o);

    void enableObserver(IActionListener observer);

    void disableObserver(IActionListener observer);

    void enableObserver(IActionListener observer, boolean enable);

    /**
     * PSMenuAdapter calls this to send a menu item's action when its row is tapped.
     */
    void notify(Action action);

    boolean isEnabled(IActionListener observer);

    View.OnClickListener getOnActionClickedListener(Action action);

    Set<IActionListener> getObservers();

    void handleNotSupported(Action action);

    void handleNotSupported(Context context, Action action);

    Action.ActionName translateSystemActionToUserAction(Action action);
}
