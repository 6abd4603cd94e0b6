/*
 * A sliding panel that controls paragraph-by-paragraph text-to-speech playback. It inflates its
 * layout, wires the close, play, pause and download icons to an ITextToSpeechCallback, and keeps a
 * seek bar whose progress is the zero-based paragraph index, shown as a one-based "n/total" label.
 * showTTS sets the bar's range and slides the panel in from the top, hideTTS slides it out, and
 * onParagraphChange moves the bar as playback advances. The callback must be set through
 * setTextToSpeechCallback before any icon is tapped or the bar is released, because the listeners
 * call it without a null check.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;

import androidx.core.content.ContextCompat;

/**
 * The text to speech view
 */
public class PSTextToSpeechView extends FrameLayout
{
    /**
     * Interface that initiates all the Play back controls associated with the TTS player
     */
    public interface ITextToSpeechCallback
    {
        /**
         * Fired by the download/delete icon, whose look setBookMarked chooses.
         */
        void toggleAudioClick();
        /**
         * Fired only when the user lets go of the seek bar, with the zero-based paragraph index.
         */
        void onSeekBarChanged(int currentProgress);
        void onClose();
        /**
         * True comes from the play icon and false from the pause icon, after the two icons have
         * swapped visibility.
         */
        void togglePlayback(boolean playSelected);
    }

    private Context mContext;
    /**
     * The system's medium animation time, which overrides the duration of both slide animations.
     */
    protected int mDuration;
    protected ReaderManager mReaderManager;
    private View rootView;
    private TextView tvTitle;
    private TextView tvCount;
    private TextView tvDesc;
    private AppCompatSeekBar seekBar;
    private TextView btnClose;
    private AppCompatImageView imgPlay;
    private AppCompatImageView imgPause;
    private AppCompatImageView imgDownload;
    /**
     * Chooses between the delete and download icon and their spoken descriptions.
     */
    private boolean isBookMarked;

    private ITextToSpeechCallback textToSpeechCallback;

    public PSTextToSpeechView(Context context)
    {
        super(context);
        init(context);
    }

    public PSTextToSpeechView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PSTextToSpeechView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialize with the required data, views needed for TTS layout
     * @param context application context in which the items are to be shown
     */
    private void init(Context context)
    {
        this.mContext = context;
        this.mReaderManager = ReaderManager.getInstance();
        mDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // initView must run first, since setupSeekBar uses the seekBar and tvCount fields that
        // initView looks up.
        initView();
        setupSeekBar();
    }

    /**
     * Initialize any views in relation to TTS and accessibility
     */
    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as parent so layout params resolve, but not attached, because addView
        // attaches it at the end of initView.
        rootView = inflater.inflate(R.layout.ps_layout_text_to_speech_view, this, false);

        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvDesc = rootView.findViewById(R.id.tvDesc);
        tvCount = rootView.findViewById(R.id.tvCount);
        btnClose = rootView.findViewById(R.id.btnClose);
        imgPlay = rootView.findViewById(R.id.imgPlay);
        imgDownload = rootView.findViewById(R.id.imgDownload);
        imgPause = rootView.findViewById(R.id.imgPause);
        seekBar = rootView.findViewById(R.id.seekBar);

        setupViewCornerRadius();

        // Play and pause swap visibility so only one of them shows at a time; resetViews restores
        // the play icon.
        btnClose.setOnClickListener(v -> {
            textToSpeechCallback.onClose();
        });

        imgPlay.setOnClickListener(v -> {
            imgPlay.setVisibility(GONE);
            imgPause.setVisibility(VISIBLE);
            textToSpeechCallback.togglePlayback(true);
        });

        imgPause.setOnClickListener(v -> {
            imgPause.setVisibility(GONE);
            imgPlay.setVisibility(VISIBLE);
            textToSpeechCallback.togglePlayback(false);
        });

        imgDownload.setOnClickListener(v -> {
            textToSpeechCallback.toggleAudioClick();
        });

        // The inflated view has no parent yet, so getRootView returns the inflated view itself.
        addView(rootView.getRootView());
    }

    /**
     * Initialize the seekbar and its change listener
     */
    private void setupSeekBar()
    {
        seekBar.setProgress(0);
        // Progress and max are both shifted by one so the label counts paragraphs from 1 and shows
        // the paragraph count rather than the last index.
        updateParagraphLabel(seekBar.getProgress() + 1,seekBar.getMax() + 1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls alike, so the label follows
                // onParagraphChange and showTTS too.
                updateParagraphLabel(seek.getProgress() + 1,seek.getMax() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Reporting only on release means a drag seeks once, not on every step.
                textToSpeechCallback.onSeekBarChanged(seek.getProgress());
            }
        });
    }


    /**
     * Updates the paragraph label
     * @param currentParaItem current paragraph index
     * @param totalParaItem total paragraph count
     */
    private void updateParagraphLabel(int currentParaItem, int totalParaItem)
    {
        tvCount.setText(mContext.getString(R.string.paragraph)+" "+ currentParaItem+"/"+totalParaItem);
        // Screen readers get "of" wording instead of the slash.
        tvCount.setContentDescription(mContext.getString(R.string.paragraph)+" "+ currentParaItem+" of "+totalParaItem);
    }

    public void hideTTS()
    {
        try
        {
            // An already hidden panel is not animated again.
            if(getVisibility()!= GONE)
            {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_to_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        try
                        {
                            // Visibility becomes GONE as the animation starts, so isHidden reports
                            // true straight away.
                            PSTextToSpeechView.this.setVisibility(GONE);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                startAnimation(animation);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected boolean isFlatDesign()
    {
        // Stays false when the manager, config, reader or its settings are missing.
        boolean isFlat = false;
        if(mReaderManager != null)
        {
            PSConfig psConfig = mReaderManager.getConfigManager().getConfig();
            if(psConfig != null && psConfig.getReader() != null && psConfig.getReader().getSettings() != null)
            {
                isFlat = psConfig.getReader().getSettings().isFlatDesign;
            }
        }
        return isFlat;
    }

    public boolean isHidden()
    {
        // True for both GONE and INVISIBLE.
        return getVisibility() != VISIBLE;
    }

    public void onParagraphChange(int paragraphIndex)
    {
        // The seek bar clamps the index to its range; the change listener refreshes the label but
        // does not fire onSeekBarChanged, so the callback is not told about its own progress.
        seekBar.setProgress(paragraphIndex);
    }

    public void resetViews()
    {
        imgPause.setVisibility(GONE);
        imgPlay.setVisibility(VISIBLE);
    }

    public void setBookMarked(boolean bookMarked)
    {
        isBookMarked = bookMarked;
        // The flag picks both the icon and its content description, so the two always match.
        Drawable downloadSrc = ContextCompat.getDrawable(mContext,isBookMarked?R.drawable.text_to_speech_delete_white:R.drawable.text_to_speech_download_white);
        String accessibilityDescription = mContext.getString(isBookMarked?R.string.ttsManager_delete_content_description:R.string.ttsManager_download_content_description);
        imgDownload.setContentDescription(accessibilityDescription);
        imgDownload.setImageDrawable(downloadSrc);
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback textToSpeechCallback) {
        this.textToSpeechCallback = textToSpeechCallback;
    }

    /**
     * Update the popup corner radius based on the project settings
     */
    protected void setupViewCornerRadius()
    {
        try
        {
            if (isFlatDesign())
            {
                // The cast expects a layer-list; any other drawable type throws and is caught
                // below, leaving the corners unchanged.
                LayerDrawable bgDrawable = (LayerDrawable) ContextCompat.getDrawable(mContext,R.drawable.ps_rounded_edge);
                if (bgDrawable != null)
                {
                    GradientDrawable whiteShape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.roundedWhite);
                    GradientDrawable grayShape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.roundedGray);
                    // Eight values give an x and y radius for each of the four corners; all zero
                    // makes the corners square.
                    float[] cornerRadii = new float[]{0,0,0,0,0,0,0,0};
                    if (whiteShape != null)
                    {
                        whiteShape.setCornerRadii(cornerRadii);
                    }
                    if (grayShape != null)
                    {
                        grayShape.setCornerRadii(cornerRadii);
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
     * Display the TTS layout and initialize the seekbar to paragraph and paragraph count
     * @param paraCount paragraph count
     * @param currentPara current paragraph
     */
    public void showTTS(int paraCount, int currentPara)
    {
        try
        {
            // The maximum is one below the count so progress can be used as a zero-based index;
            // for example paraCount 5 and currentPara 2 give max 4 and the label "Paragraph 3/5".
            seekBar.setMax(paraCount-1);
            seekBar.setProgress(currentPara);
            // Written directly because setProgress fires no listener when the progress value does
            // not change, which would leave a stale total after only the max changed.
            tvCount.setText(mContext.getString(R.string.paragraph)+" "+ (seekBar.getProgress()+1) +"/"+(seekBar.getMax()+1));
            // A panel that is already visible only has its bar and label refreshed.
            if(getVisibility() != VISIBLE)
            {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        try
                        {
                            // Made visible as the animation starts so the slide-in is drawn.
                            PSTextToSpeechView.this.setVisibility(VISIBLE);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                startAnimation(animation);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
