/*
 * Tests PSActionManager's observer list. They cover delivery to added observers, skipping disabled
 * observers unless an action is force-notified, and removal. They also cover delivery when
 * observers are removed or added, or notify is re-entered, in the middle of a notify. The last
 * test checks that parcelling actions into a Bundle adds no file descriptors.
 */
package com.sollario.reader_sdk.component.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSActionManagerTest {

    @Test
    public void observersGetActionsUntilRemovedOrDisabled() {
        PSActionManager manager = new PSActionManager();
        List<Action.ActionName> got = new ArrayList<>();
        // got.add returns a boolean, and that value becomes the lambda's handleAction result.
        IActionListener listener = action -> got.add(action.getName());
        manager.addObserver(listener);

        manager.notify(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        // While the listener is disabled, OPEN_PREVIOUS_PAGE is dropped, but the forced
        // OPEN_FIRST_PAGE still reaches it.
        manager.disableObserver(listener);
        manager.notify(new Action(Action.ActionName.OPEN_PREVIOUS_PAGE, "test"));
        Action forced = new Action(Action.ActionName.OPEN_FIRST_PAGE, "test");
        forced.setForceNotify(true);
        manager.notify(forced);
        // Re-enabling and then removing the listener means OPEN_FINAL_PAGE is not delivered and
        // the observer list ends up empty.
        manager.enableObserver(listener);
        manager.removeObserver(listener);
        manager.notify(new Action(Action.ActionName.OPEN_FINAL_PAGE, "test"));

        assertEquals(List.of(Action.ActionName.OPEN_NEXT_PAGE, Action.ActionName.OPEN_FIRST_PAGE), got);
        assertTrue(manager.getObservers().isEmpty());
    }

    @Test
    public void listenerRemovedWhileNotifyingStillSeesTheCurrentActionOnly() {
        PSActionManager manager = new PSActionManager();
        List<String> got = new ArrayList<>();
        IActionListener second = action -> got.add("second " + action.getName());
        IActionListener first = new IActionListener() {
            @Override
            public boolean handleAction(Action action) {
                got.add("first " + action.getName());
                // The observer removes itself while it is handling the first action.
                manager.removeObserver(this);
                return true;
            }
        };
        manager.addObserver(first);
        manager.addObserver(second);

        manager.notify(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        manager.notify(new Action(Action.ActionName.OPEN_FINAL_PAGE, "test"));

        // The removed observer sees no later action. The second observer still gets the action
        // that was being delivered when the removal happened.
        assertEquals(List.of("first OPEN_NEXT_PAGE", "second OPEN_NEXT_PAGE", "second OPEN_FINAL_PAGE"), got);
    }

    /** A page turn notifies PAGE_CHANGED while OPEN_NEXT_PAGE is delivered, and new page fragments observe. */
    @Test
    public void observerAddedAfterANestedNotifyDoesNotBreakTheOuterDelivery() {
        PSActionManager manager = new PSActionManager();
        List<String> got = new ArrayList<>();
        IActionListener added = action -> got.add("added " + action.getName());
        IActionListener first = action -> {
            if (action.getName() == Action.ActionName.OPEN_NEXT_PAGE) {
                // The nested notify reaches "last" before the outer action does. The observer
                // added afterwards still gets the outer OPEN_NEXT_PAGE, and PAGE_CHANGED never
                // triggers the add because first acts only on OPEN_NEXT_PAGE.
                manager.notify(new Action(Action.ActionName.PAGE_CHANGED, "test"));
                manager.addObserver(added);
            }
            return true;
        };
        IActionListener last = action -> got.add("last " + action.getName());
        manager.addObserver(first);
        manager.addObserver(last);

        manager.notify(new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));

        assertEquals(List.of("last PAGE_CHANGED", "last OPEN_NEXT_PAGE", "added OPEN_NEXT_PAGE"), got);
        // The list holds first, last and added, each exactly once.
        assertEquals(3, manager.getObservers().size());
    }

    /** Actions put in an intent's extras leave it free of file descriptors, whatever their hash. */
    @Test
    public void actionsInABundleCarryNoFileDescriptors() {
        Bundle bundle = new Bundle();
        // Thirty-two identical actions are put under distinct keys.
        for (int i = 0; i < 32; i++) {
            bundle.putParcelable("action" + i, new Action(Action.ActionName.OPEN_NEXT_PAGE, "test"));
        }

        assertFalse(bundle.hasFileDescriptors());
    }
}
