/*
 * Checks the page browser from end to end. The reader, opened through PopupRun, receives an
 * OPEN_PAGEBROWSER action and starts the browser for a result. The test builds the browser from
 * that intent, waits for the carousel to bind four thumbnails, and taps the third. It then hands
 * the browser's result back to the reader, which must move its pager to that page.
 */
package com.sollario.reader_sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSPageBrowserActivity;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page browser (an image carousel of the page thumbnails) opened from the reader. */
@RunWith(RobolectricTestRunner.class)
public class ImageCarouselViewTest {

    @Rule
    public final TestRule mServer = AppRun.server();

    @Test
    public void theBrowserShowsThePagesAndATappedOneOpensInTheReader() {
        PSReaderContainerActivity reader = PopupRun.openReader();
        // The action goes straight to the action manager instead of through a menu item.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.OPEN_PAGEBROWSER, "test"));
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PSPageBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        // 10011 is the request code the reader starts the browser with, asserted as a literal.
        assertEquals(10011, started.requestCode);

        PSPageBrowserActivity browser = AppRun.build(PSPageBrowserActivity.class, started.intent).get();
        ImageCarouselView carousel = browser.findViewById(R.id.pageBrowser_carousel);
        // Both the count of 4 and a bound holder at position 2 are needed before the third item
        // can be read.
        assertTrue("thumbnails", AppRun.waitWithClock(() -> carousel.getAdapter().getItemCount() == 4
                && carousel.findViewHolderForAdapterPosition(2) != null, PopupRun.WAIT));
        RecyclerView.ViewHolder third = carousel.findViewHolderForAdapterPosition(2);
        // Position 2 is page 3: its image tag points at that page's jpg and its label reads 3.
        assertTrue(((String) third.itemView.findViewById(R.id.carousel_image).getTag(R.id.tag_imageUrl)).endsWith("pages/sd-20240605-3.jpg"));
        assertEquals("3", ((android.widget.TextView) third.itemView.findViewById(R.id.carousel_pageNumber)).getText().toString());

        third.itemView.performClick();
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // Robolectric does not deliver activity results by itself, so the browser's result is
        // passed to the reader by hand under the original intent.
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Page 3 is pager index 2.
        assertTrue("reader at page 3", AppRun.waitWithClock(() -> reader.getReader().getViewPager().getCurrentItem() == 2, PopupRun.WAIT));
    }
}
