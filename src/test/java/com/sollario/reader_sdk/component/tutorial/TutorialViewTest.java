/*
 * Checks that a TutorialView placed over the reader's content shows the swipe hint, hides on a
 * tap, and tells its listener each step. The view starts GONE, showTutorial brings it to visible
 * at full alpha, and a click on its root view hides it again; the listener's calls go into a list
 * so their order can be checked.
 */
package com.sollario.reader_sdk.component.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tutorial overlay placed over the reader (as a host app places it). */
@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {

    @Rule
    public final TestRule mServer = AppRun.server();

    @Test
    public void theTutorialShowsAndHidesOnTap() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        TutorialView tutorial = new TutorialView(activity);
        // Starting GONE lets the test see showTutorial make it visible.
        tutorial.setVisibility(View.GONE);
        List<String> told = new ArrayList<>();
        // The listener field is set directly; told records each call in order.
        tutorial.mTutorialListener = new TutorialView.TutorialListener() {
            @Override
            public void shown() {
                told.add("shown");
            }

            @Override
            public void hidden() {
                told.add("hidden");
            }
        };
        ((ViewGroup) activity.findViewById(R.id.contentView)).addView(tutorial,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tutorial.showTutorial();
        // Polled until the alpha reaches 1, since showing may fade it in.
        assertTrue("shown", AppRun.waitWithClock(() -> tutorial.getVisibility() == View.VISIBLE && tutorial.getAlpha() == 1f, PopupRun.WAIT));
        assertTrue(AppRun.visibleTexts(tutorial).toString(), AppRun.visibleTexts(tutorial).contains(activity.getString(R.string.tutorial_swipe)));

        // A tap on the root view hides it; the listener must get exactly shown and then hidden.
        tutorial.mRootView.performClick();
        assertTrue("hidden", AppRun.waitWithClock(() -> tutorial.getVisibility() == View.GONE, PopupRun.WAIT));
        assertEquals(List.of("shown", "hidden"), told);
    }
}
