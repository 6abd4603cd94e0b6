package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.reader_sdk.widget.CustomTTSTalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The class which lets us control the playback of the TTS
 */
public class TTSPlayer implements TextToSpeech.OnInitListener {
    public interface TTSPlayerCallback
    {
        /**
         * Receives true when the last paragraph of the current key has finished. The index has
         * already been reset to 0 by then.
         */
        void onPageReadComplete(boolean completed);
        /**
         * Receives the key and the new zero-based paragraph index.
         */
        void onParagraphChange(String key, int playValue);
    }

    private static final String TAG = "PS_"+ CustomTTSTalker.class.getSimpleName();

    /**
     * Read once when the class loads. It is used only to show the not-ready toast.
     */
    private static ReaderManager mReaderManager = ReaderManager.getInstance();
    private TextToSpeech mTextToSpeech; //Android text to speech instance
    /**
     * Set asynchronously in onInit. Until then nothing is spoken: speakTTS shows a toast, and
     * stopTTS with an id does nothing but a destroy's shutdown.
     */
    private boolean mTTSOk = false; //Stores if the TTS has initialized properly or not
    private boolean mIsPlaying = false; //Tracks the playing/pausing state of TTS
    /**
     * One index shared by all keys. initTTS and stopTTS reset it to 0.
     */
    private int mPlayValue = 0; //Track the current index of TTS
    /**
     * Only speakTTS changes this. mediaControl ignores any other key.
     */
    private String mCurrentId = ""; //Checking to see if the player is using the correct item!

    //Store the paragraph block objects here
    private HashMap<String,ArrayList<String>> mTTSArchive;

    private TTSPlayerCallback ttsPlayerCallback;

    /**
     * Constructor for {@link TTSPlayer}
     * @param ctx application context
     */
    public TTSPlayer(Context ctx)
    {
        try
        {
            // The engine binds asynchronously, and its result arrives later through onInit.
            mTextToSpeech = new TextToSpeech(ctx, this);
            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener()
            {
                @Override
                public void onStart(String utteranceId)
                {
                    if(PSUtils.isDebug())Log.d(TAG, "TTS onStart: " + utteranceId);
                }

                @Override
                public void onDone(String utteranceId)
                {
                    // Called on the engine's thread: the next paragraph is taken on the main
                    // thread, where play, pause and stop run, so a pause or stop is not raced.
                    PSThreadManager.getInstance().submitOnUiThread(() -> onTTSDone(utteranceId));
                }

                @Override
                public void onError(String utteranceId)
                {
                    if(PSUtils.isDebug())Log.e(TAG, "TTS onError: "+utteranceId);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted)
                {
                    if(PSUtils.isDebug())Log.e(TAG, "TTS onStop: "+utteranceId+" & interrupted: "+interrupted);
                }
            });

            //Holds the paragraphs for each TTS id
            mTTSArchive = new HashMap<>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Check whether the given String is valid or not
     * @param in_text the text to check
     * @return is valid or not
     */
    private boolean isValidString(String in_text)
    {
        try
        {
            if (TextUtils.isEmpty(in_text)) {
                return false;
            }
            // Whitespace is removed first, so text with fewer than two non-whitespace characters
            // is invalid. For example, " a " returns false.
            in_text = in_text.replaceAll("\\s+", "");
            if (TextUtils.isEmpty(in_text) || in_text.length() == 1)
            {
                return false;
            }
            char[] charArray = in_text.toCharArray();
            int spaceCount = 0;
            int stringLen = in_text.length();
            for (int idx = 0; idx < stringLen; idx++)
            {
                if (Character.isWhitespace(charArray[idx]))
                {
                    spaceCount++;
                }
            }
            if (spaceCount == stringLen)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If checking throws, the text is treated as valid.
        return true;
    }

    /**
     * The main TTS handler!
     * Music playback pause/play control functionality is handled from this method
     *
     * @param in_playerId current play id
     * @param playControl
     *          true is for play and false is for pause
     */
    private void mediaControl(String in_playerId,boolean playControl)
    {
        try
        {
            if (mTTSOk) //Only worry if we are in a state to talk
            {
                if (in_playerId.equals(mCurrentId)) //Make sure it's the current item
                {
                    if (playControl)
                    {
                        // Requires the key to be registered and mPlayValue to be within its list.
                        // Otherwise the exception is caught and nothing is spoken.
                        String speakText = mTTSArchive.get(in_playerId).get(mPlayValue);

                        mTextToSpeech.setLanguage(Locale.ENGLISH);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            // QUEUE_FLUSH drops anything still queued. The player key is used as
                            // the utterance id, so onDone receives the key and can look up the
                            // paragraphs.
                            mTextToSpeech.speak(speakText, TextToSpeech.QUEUE_FLUSH, null, in_playerId);
                        }
                        else
                        {
                            // Before Lollipop, the utterance id can only be passed through the
                            // params map.
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, in_playerId);
                            mTextToSpeech.speak(speakText, TextToSpeech.QUEUE_FLUSH, params);
                        }
                    }
                    else //Stop noise
                    {
                        mTextToSpeech.stop();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves on to the next paragraph once an utterance is done, or reports the page as read
     */
    private void onTTSDone(String key)
    {
        try
        {
            if (mTTSOk)
            {
                if (PSUtils.isDebug()) Log.d(TAG, "TTS onDone: "+key);
                boolean onNextPara = false;
                boolean onPageCompleted = false;
                // Completions that arrive after a pause are ignored, because pausing clears
                // mIsPlaying first.
                if(mIsPlaying)
                {
                    mPlayValue++;
                    if(mTTSArchive != null && mTTSArchive.size() > 0)
                    {
                        ArrayList<String> paras = mTTSArchive.get(key);
                        if(paras != null && paras.size() > 0)
                        {
                            // With 5 paragraphs, finishing index 4 makes mPlayValue 5. The page is
                            // then complete and the index goes back to 0.
                            if(mPlayValue < paras.size())
                            {
                                onNextPara  = true;
                            }
                            else
                            {
                                onPageCompleted = true;
                            }
                        }
                    }
                }
                if (onNextPara)
                {
                    if(ttsPlayerCallback!=null)
                    {
                        ttsPlayerCallback.onParagraphChange(key,mPlayValue);
                    }
                    // mediaControl speaks only if the key still equals mCurrentId, so a key switch
                    // stops the chain.
                    mediaControl(key,true);
                }
                else if(onPageCompleted)
                {
                    mPlayValue = 0;
                    mIsPlaying = false;
                    if(ttsPlayerCallback!=null)
                    {
                        ttsPlayerCallback.onPageReadComplete(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return current playback Id on which TTSPlayback is working
     */
    public String getCurrentId()
    {
        return mCurrentId;
    }

    /**
     * @return index of the current paragraph that TTS is playing
     */
    public int getPlayIndex()
    {
        return mPlayValue;
    }

    /**
     * Prepares the data for tts
     * @param key TTS key the paragraphs are stored under
     * @param paraArray paragraph data that contains all the paragraph
     *@return number of paragraphs
     */
    public int initTTS(String key,ArrayList<String> paraArray)
    {
        // Registering the same key again replaces its paragraphs and restarts from the first one.
        mPlayValue = 0;
        mTTSArchive.put(key,paraArray);
        return paraArray.size();
    }
    @Override
    public void onInit(int status)
    {
        try
        {
            if (status == TextToSpeech.SUCCESS)
            {
                mTTSOk = true;
            }
            else
            {
                mTTSOk = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used to control the seekbar change event
     * @param key id which is currently been used for tts
     */
    public void onSeekBarChange(String key,int playIndex)
    {
        mPlayValue = playIndex;
        // While playing, speech restarts at the new paragraph. While paused, this only calls stop.
        // The callback fires in both cases.
        mediaControl(key, mIsPlaying);
        if(ttsPlayerCallback != null)
        {
            ttsPlayerCallback.onParagraphChange(key,mPlayValue);
        }
    }

    public void setPlayValue(int in_playIndex)
    {
        mPlayValue = in_playIndex;
    }

    public void setTtsPlayerCallback(TTSPlayerCallback in_callback)
    {
        ttsPlayerCallback = in_callback;
    }

    /**
     * Method which should be called to start or stop TTS playback
     *
     * @param key id used for TTS playback
     */
    public void speakTTS(String key)
    {
        try
        {
            if (mTTSOk)
            {
                mCurrentId = key;
                // A toggle: if playing (the engine speaking, or between two paragraphs), playback
                // pauses; otherwise it starts at mPlayValue, which resumes from the start of the
                // current paragraph.
                if (mIsPlaying || mTextToSpeech.isSpeaking())
                {
                    mIsPlaying = false;
                    mediaControl(key, false);
                }
                else
                {
                    mIsPlaying = true;
                    ArrayList<String> paragraphs = mTTSArchive.get(key);
                    if(paragraphs != null)
                    {
                        mediaControl(key,true); //Play
                    }
                    else
                    {
                        mediaControl(key,true); //Play
                    }
                }
            }
            else
            {
                Context context = mReaderManager.getApplicationContext();
                PSUtils.displayToast(context,context.getResources().getString(R.string.popup_tts_notinitiated));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stop the TTS here
     *
     * @param id TTS ID to stop which is currently playing
     */
    public void stopTTS(String id,boolean destroy)
    {
        try
        {
            if (mTTSOk)
            {
                if (mIsPlaying || mTextToSpeech.isSpeaking())
                {
                    mIsPlaying = false;
                    mediaControl(id, false);
                }
                // The index resets whether or not anything was speaking.
                mPlayValue = 0;
            }
            if (destroy)
            {
                // After destroy this instance cannot be used again, because the archive is
                // gone and the engine is shut down, whether or not it had initialized.
                mTTSArchive = null;
                mTextToSpeech.shutdown();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stopTTS()
    {
        // Stops speech only. The playing flag and the paragraph index are left unchanged.
        if(mTextToSpeech != null)
        {
            mTextToSpeech.stop();
        }
    }
}
