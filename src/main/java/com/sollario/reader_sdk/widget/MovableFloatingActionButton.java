/*
 * A floating action button the user can drag within its parent, which still acts as a click when
 * the finger barely moves. It is its own touch listener. ACTION_DOWN records the start point and
 * the offset from the finger to the view, and ACTION_MOVE moves the view by that offset, clamped
 * to the parent minus the layout margins. ACTION_UP compares the total movement with the touch
 * slop and calls performClick or notifyDragComplete. While drag is disabled, every event goes to
 * the normal FloatingActionButton handling.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Static, so all instances share one value, set from the touch slop by whichever instance ran
     * init last.
     */
    private static float CLICK_DRAG_TOLERANCE = 0; // Movement below this distance counts as a click rather than a drag.
    /**
     * Raw screen coordinates of the press, and the view's position minus those coordinates, so
     * adding a later raw point gives a position that keeps the finger on the same spot of the
     * button.
     */
    private float downRawX, downRawY, dX, dY;
    private boolean mDragEnabled = true;

    public MovableFloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void disableDrag() {
        this.mDragEnabled = false;
    }

    public void enableDrag() {
        this.mDragEnabled = true;
    }

    protected void init(Context ctx) {
        setOnTouchListener(this);
        CLICK_DRAG_TOLERANCE = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    protected void notifyDragComplete() {
        // Hook for subclasses; does nothing by default
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mDragEnabled) {
            // The layout params must be margin params, because their margins bound the drag.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {

                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // For example, a view at x 100 pressed at raw x 130 gives dX -30, so a finger at
                // raw x 180 places the view at 150.
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;

                return true; // Consumed

            } else if (action == MotionEvent.ACTION_MOVE) {

                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();

                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + dX;
                newX = Math.max(layoutParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                // The right bound is applied after the left one, so if the parent is narrower than
                // the view plus its margins, the right bound wins.
                newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                float newY = event.getRawY() + dY;
                newY = Math.max(layoutParams.topMargin, newY); // Don't allow the FAB past the top of the parent
                newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent

                // A zero duration moves the view at once, through x and y rather than through its
                // layout.
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();

                return true; // Consumed

            } else if (action == MotionEvent.ACTION_UP) {

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Both axes must move less than the slop. With a slop of 8, moving 5 px right and
                // 3 px down is a click, while moving 9 px on either axis is a drag.
                if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) { // A click
                    return performClick();
                } else { // A drag
                    notifyDragComplete();
                    return true; // Consumed
                }

            } else {
                // Other actions, such as a cancel, go to the button's normal touch handling.
                return super.onTouchEvent(event);
            }
        } else {
            return super.onTouchEvent(event);
        }
    }
}
