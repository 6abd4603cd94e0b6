/*
 * Checks the floating menu button over the reader. A tap without movement opens the menu with the
 * config's items. A drag moves the button and leaves the menu open. A tap on a menu row sends its
 * action, which starts the page browser and closes the menu. touch sends one synthetic MotionEvent
 * with the current uptime as both its down time and event time, so the drag is three separate
 * events at different positions.
 */
package com.sollario.reader_sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.PSPageBrowserActivity;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config's floating menu button over the reader, and the menu it opens. */
@RunWith(RobolectricTestRunner.class)
public class MovableFloatingActionButtonTest {

    @Rule
    public final TestRule mServer = AppRun.server();

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the button; the event goes back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theButtonOpensTheConfigMenuDragsAndAnItemSendsItsAction() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        MovableFloatingActionButton button = activity.findViewById(R.id.reader_floatingMenuButton);
        View menu = activity.findViewById(R.id.reader_menu);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());

        // a tap (no move) opens the menu with the config's items
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        // Waits for All pages as well as visibility, so the config's items are bound before the
        // texts are listed.
        assertTrue("menu shown", AppRun.waitWithClock(() -> menu.getVisibility() == View.VISIBLE
                && AppRun.visibleTexts(menu).contains("All pages"), PopupRun.WAIT));
        List<String> items = AppRun.visibleTexts(menu);
        assertTrue(items.toString(), items.containsAll(java.util.Arrays.asList("Bookmarks", "Downloads", "Search", "Share edition", "Print page", "All pages", "Text size", "Listen")));

        // a drag moves the button and leaves the menu as it is
        float x = button.getX();
        float y = button.getY();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // Moves from (10, 10) to (-150, -300), which is 160 px left and 310 px up, so the gesture
        // reads as a drag and not a tap.
        touch(button, MotionEvent.ACTION_MOVE, -150, -300);
        touch(button, MotionEvent.ACTION_UP, -150, -300);
        // A condition that is never true turns this into a plain 200 ms wait with the clock
        // advancing, letting the drag settle; its result is ignored.
        AppRun.waitWithClock(() -> false, 200);
        // Each coordinate must have changed by more than 0.5.
        assertNotEquals(x, button.getX(), 0.5f);
        assertNotEquals(y, button.getY(), 0.5f);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // an item's tap sends its action (the page browser opens) and closes the menu
        View pages = AppRun.findText(menu, "All pages");
        // Climbs from the label to the menu's direct child, so the click goes to the row itself.
        while (pages.getParent() != menu) {
            pages = (View) pages.getParent();
        }
        pages.performClick();
        // The page browser being the next started activity shows that the row sent its action.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSPageBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertTrue("menu closed", AppRun.waitWithClock(() -> menu.getVisibility() == View.GONE, PopupRun.WAIT));
    }
}
