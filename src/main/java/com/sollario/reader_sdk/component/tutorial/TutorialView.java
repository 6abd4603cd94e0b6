/*
 * Shows a full-screen tutorial overlay that points out swiping, tapping an article and pinch
 * zooming, and fades it in and out. Each constructor calls init, which inflates the layout into
 * this view, takes the system long animation time as the fade length and looks up the child views;
 * a tap anywhere on the overlay hides it. showTutorial and hideTutorial animate alpha, switch
 * visibility and notify the listener. updatePosition slides the floating button container, and a
 * configuration change reapplies the layout's constraints with a transition.
 */
package com.sollario.reader_sdk.component.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import com.sollario.reader_sdk.R;

public class TutorialView extends RelativeLayout {

    //region view handlers
    protected ConstraintLayout mRootView;
    /**
     * These handles stay null in the layout editor, where init returns early, and also when the
     * layout has no view with the matching id.
     */
    protected ImageView mSwipeLeftArrow;
    protected ImageView mSwipeRightArrow;
    protected TextView mSwipeTextView;

    protected TextView mArticleTapTextView;
    protected ImageView mArticleTapImage;

    protected TextView mPinchZoomTextView;
    protected ImageView mPinchZoomImage;

    /**
     * The only child that updatePosition moves.
     */
    protected View mFabContainer;
    //endregion

    //region listeners/interfaces
    public TutorialListener mTutorialListener;
    //endregion

    //region context overrides
    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TutorialView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init(context);

    }

    public TutorialView(Context context) {
        super(context);
        init(context);
    }

    //endregion

    //region inner class / interfaces
    public interface TutorialListener {
        /***
         * Notification that the tutorial has been shown.
         */
        void shown();
        /***
         * Notification that the tutorial has been hidden.
         */
        void hidden();
    }
    //endregion

    //region public methods
    public boolean isHidden(){
        // INVISIBLE counts as hidden, as well as GONE.
        return getVisibility() != View.VISIBLE;
    }
    /**
     * Fades to alpha 0 and sets GONE when the fade ends. The listener's hidden is called at once,
     * before the fade finishes, and also when the view was already GONE.
     */
    public void hideTutorial(){
        try {

            //Animate
            if (getVisibility() != View.GONE) {
                animate().alpha(0.0f).setDuration(mDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                setVisibility(View.GONE);
                            }
                        });
            }

            if(mTutorialListener != null){
                mTutorialListener.hidden();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Fades from the current alpha to 1, and the alpha is 0 after a hide. VISIBLE is set as the
     * fade starts, so the fade can be seen. shown is called at once on every call, even when the
     * view is already visible.
     */
    public void showTutorial(){
        try{
            if(getVisibility() != View.VISIBLE){
                animate().alpha(1.0f).setDuration(mDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                setVisibility(View.VISIBLE);
                            }
                        });
            }
            if(mTutorialListener != null){
                mTutorialListener.shown();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Animates the container's absolute y to the given value, over the same duration as the fades.
     * Before init has found the container, nothing happens.
     */
    public void updatePosition(float x, float y) {
        try {
            if (mFabContainer != null) {
                mFabContainer.animate()
                        .setDuration(mDuration)
                        .y(y).start();

            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion

    //region private methods
    protected void init(Context context){
        // In the layout editor preview no layout is inflated, so every view handle stays null and
        // mDuration stays 0.
        if (isInEditMode()) {
            return;
        }
        try {
            // The layout is inflated against this view with attachToRoot false, so its XML layout
            // parameters are resolved for this parent. addView then attaches it.
            mRootView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.ps_reader_tutorial, this, false);
            if (mRootView != null) {
                addView(mRootView);
                // The platform's long animation time in milliseconds, used for every fade and
                // every move.
                mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
                //Hide on click
                mRootView.setOnClickListener(v -> {
                    hideTutorial();
                });

                //Find what we need.
                mSwipeLeftArrow = mRootView.findViewById(R.id.tutorial_swipeLeftArrowImage);
                mSwipeRightArrow = mRootView.findViewById(R.id.tutorial_swipeRightArrowImage);
                mSwipeTextView = mRootView.findViewById(R.id.tutorial_swipeText);

                mArticleTapImage = mRootView.findViewById(R.id.tutorial_tapArticleImage);
                mArticleTapTextView = mRootView.findViewById(R.id.tutorial_tapArticleText);

                mPinchZoomImage = mRootView.findViewById(R.id.tutorial_pinchZoomImage);
                mPinchZoomTextView = mRootView.findViewById(R.id.tutorial_pinchZoomText);

                //FAB Button
                mFabContainer = mRootView.findViewById(R.id.tutorial_fabButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion

    protected int mDuration;
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            //Reapply the layout's constraints with a transition
            ConstraintSet constraintSet = new ConstraintSet();
            // Loading the constraints again from the layout resource picks up the set that fits
            // the new configuration, such as orientation-specific resources.
            // beginDelayedTransition animates the change instead of jumping to it.
            constraintSet.clone(getContext(), R.layout.ps_reader_tutorial);
            TransitionManager.beginDelayedTransition(mRootView);
            constraintSet.applyTo(mRootView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
