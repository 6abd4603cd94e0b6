/*
 * Reads a popup's text aloud with the platform TextToSpeech engine one sentence at a time, and
 * keeps each popup's split sentences so later calls reuse them. speakTTS works as a toggle: the
 * first time it sees an id it splits the text on periods, then it starts or stops playback through
 * mediaControl. mediaControl speaks the sentence at mPlayValue and posts a TTS_ICONCHANGE action
 * for the popup's icon. The engine's done callback is moved to the UI thread, where onTTSDone
 * advances mPlayValue to chain the next sentence until the list ends. Nothing is spoken until
 * onInit reports success, and stopTTS with shutdown releases the engine and drops the sentence
 * cache.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The object is the init listener of its own engine, so mTTSOk stays false until the engine calls
 * onInit; any speakTTS call before that shows a toast instead of speaking.
 */
public class CustomTTSTalker implements TextToSpeech.OnInitListener {

    private static final String TAG = "PS_" + CustomTTSTalker.class.getSimpleName();
    private TextToSpeech mTextToSpeech;
    /**
     * Sentence lists keyed by popup id. speakTTS builds each list once, so a later call for the
     * same id speaks the stored sentences and ignores its text argument. A stop with shutdown sets
     * the map to null.
     */
    private HashMap<String, ArrayList<String>> mTTSArchive;
    private boolean mTTSOk = false;
    /**
     * True from a start in speakTTS until a stop or the end of the last sentence, which covers the
     * gap between two sentences when isSpeaking is false.
     */
    private boolean mIsPlaying = false;
    /**
     * Index of the sentence being spoken or spoken next in the current id's list; it is reset to 0
     * for a new id, at the list's end and by stopTTS.
     */
    private int mPlayValue = 0;
    private ReaderManager mReaderManager;
    /**
     * mediaControl acts only for this id; calls for any other id are ignored.
     */
    private String mCurrentId = "";

    public CustomTTSTalker(final Context context) {
        try {
            mReaderManager = ReaderManager.getInstance();
            // The engine initialises asynchronously and reports back through onInit on this
            // object.
            mTextToSpeech = new TextToSpeech(context, this);
            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    if (PSUtils.isDebug()) {
                        Log.d(TAG, "TTS onStart: " + id);
                    }
                }

                @Override
                public void onDone(String id) {
                    // The utterance id is the popup id, so onDone can look up that id's sentence
                    // list. The engine calls this on its own thread: the next sentence is taken on
                    // the main thread, where play and stop run, so a stop is not raced.
                    PSThreadManager.getInstance().submitOnUiThread(() -> onTTSDone(id));
                }

                @Override
                public void onError(String id) {
                    if (PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onError: " + id);
                    }
                }

                @Override
                public void onStop(String id, boolean interrupted) {
                    if (PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onStop: " + id + " & interrupted: " + interrupted);
                    }
                }
            });
            // The map is created after the engine, so if anything above throws it stays null and
            // the exception is only printed.
            mTTSArchive = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a trimmed fragment only if it has at least two non-whitespace characters: "A" or "
     * " is rejected, and "Hi" is accepted.
     */
    private boolean isValidString(String word) {
        boolean ok = true;
        try {
            if (TextUtils.isEmpty(word)) {
                ok = false;
            } else {
                // Whitespace is removed first, so "a b" counts as two characters and passes.
                String wordNoSpaces = word.replaceAll("\\s+", "");
                if (TextUtils.isEmpty(wordNoSpaces) || wordNoSpaces.length() == 1) {
                    ok = false;
                } else {
                    //Make sure its not 1 character long, or all spaces
                    char[] phraseChars = wordNoSpaces.toCharArray();
                    int totalLength = wordNoSpaces.length();
                    int count = 0;
                    for (int i = 0; i < totalLength; i++) {
                        if (Character.isWhitespace(phraseChars[i])) {
                            count++;
                        }
                    }
                    if (count == totalLength) {
                        ok = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Speaks the sentence at mPlayValue, or stops the engine, but only when the engine is ready
     * and the id is the current one; afterwards it notifies listeners with the id and shouldPlay.
     * With an empty list, which comes from text with no valid sentence, the get throws, the
     * exception is printed and no icon action is sent.
     */
    private void mediaControl(String id, final boolean shouldPlay) {
        try {
            if (mTTSOk && id.equals(mCurrentId)) {
                if (shouldPlay) {
                    ArrayList<String> utteranceList = mTTSArchive.get(id);
                    String utterance = utteranceList.get(mPlayValue);
                    // English is set before each sentence, whatever the device locale.
                    mTextToSpeech.setLanguage(Locale.ENGLISH);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // QUEUE_FLUSH replaces whatever is queued or speaking, so each call leaves
                        // only this sentence in the engine.
                        mTextToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, null, id);
                    } else {
                        // Older API levels take the utterance id through a params map instead of
                        // an argument.
                        HashMap<String, String> map = new HashMap<>();
                        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                        mTextToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, map);
                    }
                } else {
                    mTextToSpeech.stop();
                }
                Action toggleIconAction = new Action();
                toggleIconAction.setName(Action.ActionName.TTS_ICONCHANGE);
                toggleIconAction.addParam(Action.ActionParam.TTS_BOOLEAN, shouldPlay);
                toggleIconAction.addParam(Action.ActionParam.POPUP_ID, id);
                mReaderManager.getActionManager().notify(toggleIconAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the next sentence after each one finishes. When the last sentence is done, it
     * resets the index and the playing flag and turns the icon back. After a stop (mIsPlaying
     * false), the index does not advance.
     */
    private void onTTSDone(String id) {
        try {
            if (mTTSOk) {
                boolean shouldContinue = false;
                boolean shouldStop = false;
                if (PSUtils.isDebug()) {
                    Log.d(TAG, "TTS onDone: " + id);
                }
                if (mIsPlaying) {
                    mPlayValue++;
                    if (mTTSArchive != null && mTTSArchive.size() > 0) {
                        ArrayList<String> utteranceList = mTTSArchive.get(id);
                        // A missing or empty list sets neither flag, so nothing more happens.
                        if (utteranceList != null && utteranceList.size() > 0) {
                            // For example, with three sentences and mPlayValue at 2, the increment
                            // gives 3, which is not below size 3, so playback stops and the icon
                            // is turned back.
                            if (mPlayValue < utteranceList.size()) {
                                shouldContinue = true;
                            } else {
                                shouldStop = true;
                            }
                        }
                    }
                }
                if (shouldContinue) {
                    mediaControl(id, true);
                } else {
                    if (shouldStop) {
                        mPlayValue = 0;
                        mIsPlaying = false;
                        mediaControl(id, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentId() {
        return mCurrentId;
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                mTTSOk = true;
            } else {
                mTTSOk = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void speakTTS(String id, String text) {
        try {
            if (mTTSOk) {
                // Another id starts at its first sentence.
                if (!id.equals(mCurrentId)) {
                    mPlayValue = 0;
                }
                mCurrentId = id;
                // If anything is speaking, or playing between two sentences, this call stops it
                // instead of starting. mPlayValue is kept, so the next call for this id restarts
                // the interrupted sentence from its beginning.
                if (mIsPlaying || mTextToSpeech.isSpeaking()) {
                    mIsPlaying = false;
                    mediaControl(id, false);
                } else {
                    mIsPlaying = true;
                    // A cached list is used when one exists, so the text is split only on the
                    // first start for an id.
                    ArrayList<String> utteranceList = mTTSArchive.get(id);
                    if (utteranceList != null) {
                        mediaControl(id, true);
                    } else {
                        utteranceList = new ArrayList<>();
                        mPlayValue = 0;
                        // Splitting on every period turns "Hi there. Bye." into "Hi there" and "
                        // Bye", which are trimmed and given their period back as "Hi there." and
                        // "Bye."; trailing empty pieces are dropped by split.
                        String[] utteranceArray = text.split("\\.");
                        for (String utterance : utteranceArray) {
                            String word = utterance.trim();
                            if (isValidString(word)) {
                                utteranceList.add(word + ".");
                            }
                        }
                        mTTSArchive.put(id, utteranceList);
                        mediaControl(id, true);
                    }
                }
            } else {
                // If the engine has not yet reported success, or failed to start, the user only
                // sees a toast.
                Context context = this.mReaderManager.getApplicationContext();
                PSUtils.displayToast(context, context.getResources().getString(R.string.popup_tts_notinitiated));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any playback and rewinds to the first sentence. With shutdown it also drops the
     * sentence cache and releases the engine, even if the engine never initialised.
     */
    public void stopTTS(String id, boolean shutdown) {
        try {
            if (mTTSOk) {
                // The icon is notified only if something was speaking or playing.
                if (mIsPlaying || mTextToSpeech.isSpeaking()) {
                    mIsPlaying = false;
                    // mediaControl ignores an id other than mCurrentId, so a stop for another id
                    // clears mIsPlaying and mPlayValue but leaves the engine speaking and the icon
                    // unchanged.
                    mediaControl(id, false);
                }
                // The index is rewound even when nothing was playing. speakTTS's stop, by
                // contrast, keeps the index.
                mPlayValue = 0;
            }
            if (shutdown) {
                mTTSArchive = null;
                mTextToSpeech.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
