/*
 * Drives text-to-speech in the reader opened on the sample content. The engines are shadowed by
 * ReadyTextToSpeechShadow, whose shared ENGINES list and spoken() record give what was read. Each
 * test starts from setUp, which opens the reader, taps the first article and waits for its web
 * view. Speech is then asked for in one of three ways: the article's speech link, the panel
 * toggled by TOGGLE_TTS_DIALOG, or TTS_SPEAK actions sent straight to the action manager. settle
 * lets pending work play out, while stepUntil advances the main looper one task at a time so a
 * test can act between two spoken parts.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text-to-speech of an article in the reader, from the launcher on the sample content. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadyTextToSpeechShadow.class)
public class TextToSpeechTest {

    /**
     * The first article's headline; setUp waits for it in the web view's HTML, and spoken text is
     * compared against it.
     */
    private static final String HEADLINE = "Harbour bridge reopens after repairs";
    /**
     * The four paragraphs the panel counts and speaks whole, in page order, headline first.
     */
    private static final List<String> PARAGRAPHS = Arrays.asList(HEADLINE, "By Maria Lopez",
            "The harbour bridge opened to traffic again on Wednesday morning.",
            "Engineers replaced the worn expansion joints over six weeks.");

    private PSReaderContainerActivity mActivity;
    private WebView mArticle;

    @Before
    public void setUp() throws Exception {
        // ENGINES is static, so engines left by earlier tests are dropped before this one records
        // anything.
        ReadyTextToSpeechShadow.ENGINES.clear();
        // Started before the reader opens so the reader and its article can load; tearDown stops
        // it after each test.
        AppRun.startServer();
        mActivity = PopupRun.openReader();
        PopupRun.tapArticleArea(mActivity);
        // mArticle is the web view holding the first article, needed by the test that presses its
        // speech link.
        mArticle = PopupRun.waitForArticle(mActivity, HEADLINE);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * Waits with a condition that never holds, so the wait runs to its limit of 300 rather than
     * ending early; the tests use it to let pending speech and UI work finish before asserting.
     */
    private void settle() {
        AppRun.waitWithClock(() -> false, 300);
    }

    /** Runs the main looper one task at a time until the condition holds (settle would read on to the end). */
    private static void stepUntil(BooleanSupplier condition) {
        // At most 20 tasks are run and the condition is checked before each one, so a condition
        // that already holds runs none; if 20 tasks are not enough, the assertion below fails the
        // test.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Steps until the engines have spoken so many parts and none is speaking (the next part not asked for yet). */
    private static void stepUntilSpokenAndIdle(int count) {
        // Requiring that no engine is speaking means the counted part has finished and the next
        // has not started, so a pause or stop sent now falls between two parts.
        stepUntil(() -> ReadyTextToSpeechShadow.spoken().size() == count
                && ReadyTextToSpeechShadow.ENGINES.stream().noneMatch(ReadyTextToSpeechShadow::isSpeaking));
    }

    /**
     * Sends TTS_SPEAK for one popup id; the tests pass a null text for the article being read to
     * halt it, and for another article to read its earlier text again.
     */
    private static void speak(String id, String text) {
        Action action = new Action(Action.ActionName.TTS_SPEAK, "test", Action.ActionParam.POPUP_ID, id);
        action.addParam(Action.ActionParam.TTS_SPEECH, text);
        ReaderManager.getInstance().getActionManager().notify(action);
    }

    @Test
    public void theSpeakButtonSpeaksTheArticleAndLeavingItStopsIt() {
        // the speak button: read() is rewritten to the app's speech link
        assertTrue(PopupRun.html(mArticle).contains("onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
        // Calls the web view client as a tap on the speak button would, with the link its onclick
        // navigates to.
        shadowOf(mArticle).getWebViewClient().shouldOverrideUrlLoading(mArticle, "infinity://TEXTTOSPEECH");
        // Stepping ends as soon as the evaluated script sets the pause icon, which shows that
        // speaking has begun.
        stepUntil(() -> String.valueOf(shadowOf(mArticle).getLastEvaluatedJavascript()).contains("icon_pause.png"));
        settle();
        List<String> spoken = ReadyTextToSpeechShadow.spoken();
        // Read by sentence, the headline is spoken with a period added, unlike the panel's whole
        // paragraphs.
        assertEquals(HEADLINE + ".", spoken.get(0));
        assertTrue(spoken.toString(), spoken.contains("The harbour bridge opened to traffic again on Wednesday morning."));
        assertTrue(spoken.toString(), spoken.contains("Engineers replaced the worn expansion joints over six weeks."));
        assertTrue("read to the end, the icon is back to speak", shadowOf(mArticle).getLastEvaluatedJavascript().contains("icon_speech.png"));

        // before counts everything read so far; the link below starts the article again.
        int before = spoken.size();
        shadowOf(mArticle).getWebViewClient().shouldOverrideUrlLoading(mArticle, "infinity://TEXTTOSPEECH");
        // Leaving the article while a sentence is under way lets that one sentence finish, so
        // exactly one more is recorded, and then an engine is stopped.
        mActivity.onBackPressed();
        settle();
        assertEquals("stopped after the sentence being spoken", before + 1, ReadyTextToSpeechShadow.spoken().size());
        assertTrue(ReadyTextToSpeechShadow.ENGINES.stream().anyMatch(ReadyTextToSpeechShadow::isStopped));
    }

    @Test
    public void thePanelPlaysPausesAndStopsParagraphByParagraph() {
        // The action toggles the panel; its visibility is polled because showing may not be
        // immediate.
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.TOGGLE_TTS_DIALOG, "test"));
        PSTextToSpeechView panel = mActivity.findViewById(R.id.reader_ttsView);
        assertTrue("panel shown", AppRun.waitWithClock(() -> panel.getVisibility() == View.VISIBLE, PopupRun.WAIT));
        TextView count = panel.findViewById(R.id.tvCount);
        // Four paragraphs, matching PARAGRAPHS, with the first one current.
        assertEquals("Paragraph 1/4", count.getText().toString());

        panel.findViewById(R.id.imgPlay).performClick();
        settle();
        // Played to the end, each paragraph is one spoken part, in page order, and the counter
        // returns to the first.
        assertEquals(PARAGRAPHS, ReadyTextToSpeechShadow.spoken());
        assertEquals("read to the end, back at the first", "Paragraph 1/4", count.getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imgPlay).getVisibility());

        // play, then pause while the first paragraph is spoken: nothing more is read
        panel.findViewById(R.id.imgPlay).performClick();
        panel.findViewById(R.id.imgPause).performClick();
        settle();
        // Five means the first paragraph, already started, was finished after the pause, but the
        // second was never asked for.
        assertEquals(5, ReadyTextToSpeechShadow.spoken().size());

        // play again from there, then the panel closes and stops
        panel.findViewById(R.id.imgPlay).performClick();
        panel.findViewById(R.id.btnClose).performClick();
        settle();
        assertEquals(6, ReadyTextToSpeechShadow.spoken().size());
        // The sixth part is the headline again: play after the pause resumes at the paused
        // paragraph, not the next one, and closing stops after it.
        assertEquals(HEADLINE, ReadyTextToSpeechShadow.spoken().get(5));
        assertTrue("panel hidden", AppRun.waitWithClock(() -> panel.getVisibility() != View.VISIBLE, PopupRun.WAIT));
    }

    @Test
    public void aPauseOrStopBetweenTwoPartsIsKept() {
        // Article b is given two sentences; once the first has been spoken and the engine is idle,
        // a null text for b halts it between the parts.
        speak("article-b", "One here. Two here.");
        stepUntilSpokenAndIdle(1);
        speak("article-b", null);
        settle();
        // Article a is read the same way and stopped with TTS_STOP between its first and second
        // sentence, so neither second sentence may appear.
        speak("article-a", "First one. Second one.");
        stepUntilSpokenAndIdle(2);
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.TTS_STOP, "test", Action.ActionParam.POPUP_ID, "article-a"));
        settle();
        assertEquals(Arrays.asList("One here.", "First one."), ReadyTextToSpeechShadow.spoken());

        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.TOGGLE_TTS_DIALOG, "test"));
        PSTextToSpeechView panel = mActivity.findViewById(R.id.reader_ttsView);
        assertTrue("panel shown", AppRun.waitWithClock(() -> panel.getVisibility() == View.VISIBLE, PopupRun.WAIT));
        panel.findViewById(R.id.imgPlay).performClick();
        // Pause is pressed once the headline paragraph is done and the next one has not been asked
        // for.
        stepUntilSpokenAndIdle(3);
        panel.findViewById(R.id.imgPause).performClick();
        settle();
        // paused before the second paragraph: play starts the first one again
        panel.findViewById(R.id.imgPlay).performClick();
        stepUntilSpokenAndIdle(4);
        panel.findViewById(R.id.btnClose).performClick();
        settle();
        assertEquals(Arrays.asList("One here.", "First one.", HEADLINE, HEADLINE), ReadyTextToSpeechShadow.spoken());
    }

    @Test
    public void anotherArticleIsReadFromItsFirstSentence() {
        // Given and settled, article b is spoken to its end.
        speak("article-b", "One here. Two here.");
        settle();
        // the first article stops at its second sentence
        speak("article-a", "First one. Second one. Third one.");
        // Stepping stops as soon as the second sentence is recorded, so the null text below halts
        // a before its third.
        stepUntil(() -> ReadyTextToSpeechShadow.spoken().contains("Second one."));
        speak("article-a", null);
        settle();
        // the other one, already split, is read again from its first sentence
        speak("article-b", null);
        settle();
        assertEquals(Arrays.asList("One here.", "Two here.", "First one.", "Second one.", "One here.", "Two here."),
                ReadyTextToSpeechShadow.spoken());
    }
}
