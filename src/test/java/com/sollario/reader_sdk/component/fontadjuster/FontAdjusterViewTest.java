/*
 * Opens the reader on the sample content, taps into an article and checks the font adjuster
 * against the article's web view. The adjuster is raised by a FONT_ADJUSTER action, and moving its
 * seek bar changes the view's text zoom. After saving, the adjuster hides and the zoom keeps its
 * new value.
 */
package com.sollario.reader_sdk.component.fontadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The font adjuster over an article in the reader, from the launcher on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class FontAdjusterViewTest {

    @Rule
    public final TestRule mServer = AppRun.server();

    @Test
    public void theAdjusterChangesTheArticlesTextSize() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        WebView article = PopupRun.waitForArticle(activity, "Harbour bridge reopens after repairs");
        // The article starts at the default text zoom of 100 percent.
        assertEquals(100, article.getSettings().getTextZoom());

        // The adjuster is opened by sending the action through the action manager, not by tapping
        // a button.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.FONT_ADJUSTER, "test"));
        FontAdjusterView adjuster = activity.findViewById(R.id.reader_fontAdjuster);
        assertTrue("adjuster shown", AppRun.waitWithClock(() -> adjuster.getVisibility() == View.VISIBLE, PopupRun.WAIT));

        ((SeekBar) adjuster.findViewById(R.id.fontadjuster_seekBar)).setProgress(3);
        // Seek bar position 3 should give a zoom of 130.
        assertTrue("text zoom", AppRun.waitWithClock(() -> article.getSettings().getTextZoom() == 130, PopupRun.WAIT));

        adjuster.findViewById(R.id.fontadjuster_savebtn).performClick();
        assertTrue("adjuster hidden", AppRun.waitWithClock(() -> adjuster.getVisibility() != View.VISIBLE, PopupRun.WAIT));
        // Saving hides the adjuster without resetting the zoom.
        assertEquals("kept after saving", 130, article.getSettings().getTextZoom());
    }
}
