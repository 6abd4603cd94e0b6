/*
 * Slides a font size panel in from the top, lets the user pick a size on a seek bar in steps of 10
 * above a default, and reports each change to the reader as a FONT_RESIZE action. It keeps three
 * sizes: the resource default, the original read from the "popupfontsize" preference, and the
 * modified size that follows the seek bar. Hiding without saving publishes the original size
 * again, which undoes the preview. Saving first adopts the modified size as the original, so the
 * same hide call publishes it, and then announces that the panel is gone. A one-shot flag stops
 * the programmatic seek bar move in showFontAdjuster from publishing a resize.
 */
package com.sollario.reader_sdk.component.fontadjuster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfig;

import androidx.core.content.ContextCompat;

public class FontAdjusterView extends LinearLayout {

    private static final String TAG = "PS_" + FontAdjusterView.class.getSimpleName();

    protected Context mContext;
    protected View mDivider1;
    /**
     * Animation length in milliseconds for both show and hide, taken from the platform's medium
     * animation time.
     */
    protected int mDuration;
    protected View mDivider2;
    protected LinearLayout mRootView;
    protected TextView mTitleTV;
    protected TextView mDescTV;
    protected TextView mFirstTV;
    protected TextView mLastTV;
    protected AppCompatSeekBar mSeekBar;
    protected TextView mSaveBtn;
    /**
     * Size restored when the panel hides without saving; it is read from preferences on init and
     * on every show, and replaced by the modified size on save.
     */
    protected int mOriginalFontSize;
    protected int mDefaultFontSize;
    /**
     * Size implied by the seek bar position, default plus progress times 10; it is updated even
     * when publishing is suppressed.
     */
    protected int mModifiedFontSize;
    /**
     * Set just before a programmatic setProgress so the next progress callback updates the size
     * without publishing; that callback clears it again.
     */
    protected boolean mDisableCall;
    protected ReaderManager mReaderManager;

    public FontAdjusterView(Context context) {
        super(context);
        init(context);
    }

    public FontAdjusterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontAdjusterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FontAdjusterView(Context context, AttributeSet attrs, int defStyle, int defStyleOther) {
        super(context, attrs, defStyle, defStyleOther);
        init(context);
    }

    //-----------------------------------------------------
    // HELPER METHODS
    //-----------------------------------------------------
    protected void init(Context context) {
        mContext = context;

        // The layout editor preview skips inflation and preference reads, so the view stays empty
        // there.
        if(!isInEditMode()) {
            try {
                //INFLATE VIEW
                final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                // Inflated with attachToRoot false and then added explicitly, so the inflated
                // LinearLayout becomes a child of this view.
                mRootView = (LinearLayout) layoutInflater.inflate(R.layout.ps_font_adjuster_view, this, false);
                if (mRootView != null) {
                    addView(mRootView);

                    final SharedPreferences settings = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                    mDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

                    //READ ORIGINAL FONTSIZE
                    mDefaultFontSize = mContext.getResources().getInteger(R.integer.fontadjuster_fontsize_default);
                    mOriginalFontSize = settings.getInt("popupfontsize", mDefaultFontSize);
                    // Nothing has been moved yet, so the modified size starts equal to the saved
                    // one.
                    mModifiedFontSize = mOriginalFontSize;

                    //GRAB REFERENCES OF VIEWS
                    mTitleTV = mRootView.findViewById(R.id.fontadjuster_title);
                    mDescTV = mRootView.findViewById(R.id.fontadjuster_desc);
                    mDivider1 = mRootView.findViewById(R.id.fontadjuster_divider1);
                    mFirstTV = mRootView.findViewById(R.id.fontadjuster_firsta);
                    mSeekBar = mRootView.findViewById(R.id.fontadjuster_seekBar);
                    mReaderManager = ReaderManager.getInstance();

                    //ROUND EDGES IF NEEDED
                    setupViewCornerRadius();

                    if (mSeekBar != null) {
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                progressWasChanged(seekBar, progress, fromUser);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    }
                    mLastTV = mRootView.findViewById(R.id.fontadjuster_lasta);
                    mDivider2 = mRootView.findViewById(R.id.fontadjuster_divider2);
                    mSaveBtn = mRootView.findViewById(R.id.fontadjuster_savebtn);
                    if (mSaveBtn != null) {
                        mSaveBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSaveBtnClicked(v);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    protected void progressWasChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //MULTIPLY BY 10, BECAUSE WE HAVE INCREMENTS OF 10
        progress *= 10;

        try {
            // Example: progress 3 becomes 30, so with a default of 100 the modified size is 130.
            mModifiedFontSize = mDefaultFontSize + progress;
            // The flag swallows exactly one callback, the one caused by setProgress in
            // showFontAdjuster, and is cleared so user moves publish again.
            if (mDisableCall) {
                mDisableCall = false;
            } else {
                Action action = new Action(Action.ActionName.FONT_RESIZE, TAG);
                action.addParam(Action.ActionParam.FONT_SIZE, mModifiedFontSize);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSaveBtnClicked(View v) {
        if (v != null) {
            try {
                // Making the chosen size the original means the FONT_RESIZE published inside
                // hideFontAdjuster applies it instead of reverting; swapping these two lines would
                // undo the user's choice.
                mOriginalFontSize = mModifiedFontSize;
                hideFontAdjuster();

                if (mReaderManager != null) {
                    //PUBLISH VISIBILITY CHANGED
                    Action action = new Action(Action.ActionName.FONT_ADJUSTER_VISIBILITY_CHANGED, TAG);
                    action.addParam(Action.ActionParam.VISIBILITY, GONE);
                    mReaderManager.getActionManager().notify(action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the rounded corners when flat design is enabled
     */
    protected void setupViewCornerRadius() {
        try {
            if (isFlatDesign()) {
                LayerDrawable layerDrawable = (LayerDrawable)ContextCompat.getDrawable(mContext,R.drawable.ps_rounded_edge);
                if(layerDrawable != null){
                    GradientDrawable top =  (GradientDrawable)(layerDrawable.findDrawableByLayerId(R.id.roundedWhite));
                    GradientDrawable bottom =  (GradientDrawable)(layerDrawable.findDrawableByLayerId(R.id.roundedGray));
                    if(top != null){
                        // The eight zeros are the x and y radii of the top-left, top-right,
                        // bottom-right and bottom-left corners, so both layers get square corners.
                        top.setCornerRadii(new float[] {0, 0, 0, 0, 0, 0, 0, 0});
                    }
                    if(bottom != null){
                        bottom.setCornerRadii(new float[] {0, 0, 0, 0, 0, 0, 0, 0});
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected boolean isFlatDesign() {
        if(mReaderManager != null){
            PSConfig config = mReaderManager.getConfigManager().getConfig();
            // Any missing link in the config chain falls through to false, keeping the rounded
            // corners.
            if (config != null && config.getReader() != null && config.getReader().getSettings() != null) {
                return config.getReader().getSettings().isFlatDesign;
            }
        }
        return false;
    }

    //----------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------
    public void showFontAdjuster() {
        try {
            // Showing an already visible panel does nothing, so the preference is not re-read and
            // the seek bar is not re-synced.
            if (getVisibility() != VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            // Visibility flips when the animation starts, so the view is on screen
                            // while it slides in.
                            setVisibility(VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                startAnimation(animation);

                //COLLECT SAVED FONTSIZE FROM SETTINGS
                final SharedPreferences settings = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                mOriginalFontSize = settings.getInt("popupfontsize", mDefaultFontSize);

                //MOVE THE SEEKBAR ONLY IF DIFFERENT FROM CURRENT VALUE
                int savedPosition = (mOriginalFontSize - mDefaultFontSize) / 10;

                int currentVal = mSeekBar.getProgress();
                // A SeekBar does not fire onProgressChanged when set to its current value, so the
                // flag is set only in this branch; set unconditionally, it would linger and
                // swallow the user's next move.
                if (currentVal != savedPosition) {

                    //SET POSITION WITHOUT PUBLISHING A RESIZE ACTION
                    mDisableCall = true;
                    mSeekBar.setProgress(savedPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideFontAdjuster() {
        try {
            // Hiding an already gone panel publishes nothing, so repeated hides do not send extra
            // resize actions.
            if (getVisibility() != GONE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_to_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            setVisibility(GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(animation);

                //RESET WHEN CLOSING (CANCEL)
                Action action = new Action(Action.ActionName.FONT_RESIZE, TAG);
                // After a save this is the newly saved size; otherwise it reverts whatever size
                // the seek bar previewed.
                action.addParam(Action.ActionParam.FONT_SIZE, mOriginalFontSize);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isHidden() {
        // Any state other than VISIBLE, INVISIBLE included, counts as hidden.
        return getVisibility() != VISIBLE;
    }
}
