package com.sollario.reader_sdk.activity.reader;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.PSMenuAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataParser;
import com.sollario.reader_sdk.component.text_to_speech.TTSPlayer;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.widget.CustomTTSTalker;
import com.sollario.reader_sdk.widget.MovableFloatingActionButton;

/**
 * The controls over the reader screen (ps_reader_controls), each joined to the action that opens
 * it: an article's speech (TTS_SPEAK / TTS_STOP, spoken by a CustomTTSTalker), the text-to-speech
 * panel of the shown article (TOGGLE_TTS_DIALOG, played paragraph by paragraph by a TTSPlayer),
 * the font adjuster (FONT_ADJUSTER), the menu of the config's items (TOGGLE_MENU / CLOSE_MENU) and
 * the floating button of the config's reader floating menu, which toggles the menu.
 */
public class PSReaderControls implements IActionListener, PSTextToSpeechView.ITextToSpeechCallback, TTSPlayer.TTSPlayerCallback {
    private static final String TAG = "PS_" + PSReaderControls.class.getSimpleName();

    protected final PSReaderContainerActivity mActivity;
    protected final ReaderManager mReaderManager;
    protected final CustomTTSTalker mTalker;
    protected final TTSPlayer mPlayer;
    protected PSTextToSpeechView mTTSView;
    protected FontAdjusterView mFontAdjuster;
    protected RecyclerView mMenu;
    protected MovableFloatingActionButton mFloatingMenuButton;
    /** The key of the article in the text-to-speech panel */
    protected String mTTSKey;
    protected boolean mTTSSaved;

    public PSReaderControls(PSReaderContainerActivity activity) {
        mActivity = activity;
        mReaderManager = ReaderManager.getInstance();
        mTalker = new CustomTTSTalker(activity);
        mPlayer = new TTSPlayer(activity);
        mPlayer.setTtsPlayerCallback(this);

        mTTSView = activity.findViewById(R.id.reader_ttsView);
        mTTSView.setTextToSpeechCallback(this);
        mFontAdjuster = activity.findViewById(R.id.reader_fontAdjuster);

        PSConfigMenu menu = mReaderManager.getConfigManager().getMenu();
        PSMenuAdapter menuAdapter = new PSMenuAdapter(menu != null ? menu.settings : null, v -> setMenuVisible(false));
        mMenu = activity.findViewById(R.id.reader_menu);
        mMenu.setLayoutManager(new LinearLayoutManager(activity));
        mMenu.setAdapter(menuAdapter);
        menuAdapter.setItems(mReaderManager.getConfigManager().getMenuItems());

        mFloatingMenuButton = activity.findViewById(R.id.reader_floatingMenuButton);
        PSConfigFloatingMenu floatingMenu = mReaderManager.getConfigManager().getReaderFloatingMenu();
        if (floatingMenu != null && floatingMenu.settings != null && floatingMenu.settings.exists) {
            mFloatingMenuButton.setVisibility(View.VISIBLE);
            mFloatingMenuButton.setOnClickListener(v -> mReaderManager.getActionManager().notify(new Action(Action.ActionName.TOGGLE_MENU, TAG)));
        }
    }

    @Override
    public boolean handleAction(Action action) {
        if (action == null || action.getName() == null) {
            return false;
        }
        switch (action.getName()) {
            case TTS_SPEAK:
                mTalker.speakTTS((String) action.getParam(Action.ActionParam.POPUP_ID), (String) action.getParam(Action.ActionParam.TTS_SPEECH));
                return true;
            case TTS_STOP:
                mTalker.stopTTS((String) action.getParam(Action.ActionParam.POPUP_ID), Boolean.TRUE.equals(action.getParam(Action.ActionParam.TTS_BOOLEAN)));
                return true;
            case TOGGLE_TTS_DIALOG:
                mActivity.runOnUiThread(this::toggleTTSView);
                return true;
            case FONT_ADJUSTER:
                mActivity.runOnUiThread(() -> {
                    if (mFontAdjuster.isHidden()) {
                        mFontAdjuster.showFontAdjuster();
                    } else {
                        mFontAdjuster.hideFontAdjuster();
                    }
                });
                return true;
            case TOGGLE_MENU:
                mActivity.runOnUiThread(() -> setMenuVisible(mMenu.getVisibility() != View.VISIBLE));
                return true;
            case CLOSE_MENU:
                mActivity.runOnUiThread(() -> setMenuVisible(false));
                return true;
            default:
                return false;
        }
    }

    protected void setMenuVisible(boolean visible) {
        mMenu.setVisibility(visible && mMenu.getAdapter() != null && mMenu.getAdapter().getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the panel with the shown article's paragraphs, ready to play from the first; a shown
     * panel stops and closes.
     */
    protected void toggleTTSView() {
        if (!mTTSView.isHidden()) {
            onClose();
            return;
        }
        PopupContentObject article = getShownArticle();
        TTSData data = article != null ? TTSDataParser.parseTTSContent(article) : null;
        if (data != null && !data.mParagraphs.isEmpty()) {
            mTTSKey = data.mKey;
            mTTSView.resetViews();
            mTTSView.showTTS(mPlayer.initTTS(mTTSKey, data.mParagraphs), data.mIndex);
        }
    }

    /**
     * The article on the shown page of the popup reader (or of the reader), null when no article
     * is shown.
     */
    protected PopupContentObject getShownArticle() {
        Fragment popupReader = mActivity.getSupportFragmentManager().findFragmentByTag("arg_popup_reader");
        IReader<?> reader = popupReader instanceof IReader ? (IReader<?>) popupReader : mActivity.getReader();
        if (reader == null || reader.getPagesAdapter() == null || reader.getViewPager() == null) {
            return null;
        }
        Fragment page = reader.getPagesAdapter().getExistingFragment(reader.getViewPager().getCurrentItem());
        return page instanceof PopupPageFragment ? ((PopupPageFragment) page).getPopupContentObject() : null;
    }

    /**
     * Marks the panel's article as saved for listening or no longer saved (TTS_SAVED / TTS_REMOVED
     * with its key).
     */
    @Override
    public void toggleAudioClick() {
        mTTSSaved = !mTTSSaved;
        mTTSView.setBookMarked(mTTSSaved);
        mReaderManager.getActionManager().notify(new Action(mTTSSaved ? Action.ActionName.TTS_SAVED : Action.ActionName.TTS_REMOVED, TAG, Action.ActionParam.TTS_DATA, mTTSKey));
    }

    @Override
    public void onSeekBarChanged(int currentProgress) {
        mPlayer.onSeekBarChange(mTTSKey, currentProgress);
    }

    @Override
    public void onClose() {
        mPlayer.stopTTS(mTTSKey, false);
        mTTSView.resetViews();
        mTTSView.hideTTS();
    }

    /**
     * Play starts (or resumes) at the current paragraph, pause stops it there: the player toggles.
     */
    @Override
    public void togglePlayback(boolean playSelected) {
        mPlayer.speakTTS(mTTSKey);
    }

    /** Read to the end: the player is back at the first paragraph, and so is the panel */
    @Override
    public void onPageReadComplete(boolean completed) {
        mActivity.runOnUiThread(() -> {
            mTTSView.resetViews();
            mTTSView.onParagraphChange(0);
        });
    }

    @Override
    public void onParagraphChange(String key, int playValue) {
        mActivity.runOnUiThread(() -> mTTSView.onParagraphChange(playValue));
    }

    /** Stops all speech and lets the engines go */
    public void onDestroy() {
        mTalker.stopTTS(mTalker.getCurrentId(), true);
        mPlayer.stopTTS(mTTSKey, true);
    }
}
