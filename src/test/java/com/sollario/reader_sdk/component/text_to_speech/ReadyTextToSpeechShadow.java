package com.sollario.reader_sdk.component.text_to_speech;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Robolectric's text-to-speech (it records what is spoken and completes each utterance on the main
 * looper) with an engine that reports itself ready once bound and tells whether an utterance is
 * still being spoken, as a device's engine does.
 */
@Implements(TextToSpeech.class)
public class ReadyTextToSpeechShadow extends ShadowTextToSpeech {

    /** Every engine made since the last clear */
    public static final List<ReadyTextToSpeechShadow> ENGINES = new ArrayList<>();

    private boolean mSpeaking;

    @Implementation
    @Override
    protected int initTts() {
        ENGINES.add(this);
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        mSpeaking = true;
        return super.speak(text, queueMode, params, utteranceId);
    }

    @Implementation
    @Override
    protected int stop() {
        mSpeaking = false;
        return super.stop();
    }

    @Implementation
    protected boolean isSpeaking() {
        return mSpeaking;
    }

    /** The utterance's end (posted by the shadow) also ends the speaking. */
    @Override
    public UtteranceProgressListener getUtteranceProgressListener() {
        UtteranceProgressListener app = super.getUtteranceProgressListener();
        return new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                if (app != null) app.onStart(id);
            }

            @Override
            public void onDone(String id) {
                mSpeaking = false;
                if (app != null) app.onDone(id);
            }

            @Override
            public void onError(String id) {
                if (app != null) app.onError(id);
            }
        };
    }

    /** All that the engines spoke, in order. */
    public static List<String> spoken() {
        List<String> all = new ArrayList<>();
        for (ReadyTextToSpeechShadow engine : ENGINES) {
            all.addAll(engine.getSpokenTextList());
        }
        return all;
    }
}
