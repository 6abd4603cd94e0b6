/*
 * Abstract base for navigation bar items: a FrameLayout whose constructors call the overridable
 * init, which inflates the subclass's getLayout resource into the item. Subclasses override init,
 * call super first, then look up their content view in mRootView. The item also carries data set
 * by whoever builds the bar (action, url, parent view, height percentage, priority) and remembers
 * its click listener so it can be read back. updateLayoutDirection makes a view subtree follow its
 * parent's direction.
 */
package com.sollario.reader_sdk.component.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigAction;

public abstract class PSNavigationBarItemView extends FrameLayout {
    /**
     * Inflating with this as root attaches the layout and returns this item, so mRootView is the
     * item itself and findViewById searches the inflated children.
     */
    protected View mRootView;
    private int mHeightPercentage;
    private String mUrl;
    private Action mAction;
    private ViewGroup mParentView;
    private View.OnClickListener mOnClickListener;
    private int mPriority;

    public PSNavigationBarItemView(Context context) {
        super(context);
        // init and getLayout run inside the constructor, before subclass field initializers, so
        // overrides must not rely on subclass state and subclass fields set in init must have no
        // initializer.
        init(context);
    }

    public PSNavigationBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSNavigationBarItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns null if inflation throws, which is why subclasses check mRootView before looking up
     * views.
     */
    private View inflateRootView(Context context) {
        View view = null;
        try {
            view = inflate(context, getLayout(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action mAction) {
        this.mAction = mAction;
    }

    /**
     * Builds a new Action from the config on each call, replacing any earlier one.
     */
    public void setAction(PSConfigAction configAction) {
        this.mAction = new Action(configAction);
    }

    public ViewGroup getParentView() {
        return mParentView;
    }

    public void setParentView(ViewGroup mParentView) {
        this.mParentView = mParentView;
    }

    public abstract int getLayout();

    /* Retrieving the content view of the screen */
    public abstract View getContentView();

    /* Extra initialisations if required */
    protected void init(Context context) {
        // Nothing is inflated in the layout editor preview, leaving mRootView null.
        if (!isInEditMode())
            mRootView = inflateRootView(context);
    }

    /**
     * View offers no public getter for its click listener, so the listener is kept here for
     * getOnClickListener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener mOnClickListener) {
        super.setOnClickListener(mOnClickListener);
        this.mOnClickListener = mOnClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    /* For obtaining the percentage height */
    public int getHeightPercentage() {
        return mHeightPercentage;
    }

    /* For setting the percentage height */
    public void setHeightPercentage(int mHeightPercentage) {
        this.mHeightPercentage = mHeightPercentage;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int mPriority) {
        this.mPriority = mPriority;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    /**
     * Sets every view in the subtree to inherit its layout direction; only leaf TextViews,
     * EditText included, also get inherited text direction and START gravity, so text aligns to
     * the side that the resolved direction implies. A null view is ignored, and exceptions are
     * caught per view.
     */
    public void updateLayoutDirection(View view) {
        if (view != null) {
            try {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        updateLayoutDirection(((ViewGroup) view).getChildAt(i));
                    }
                } else {
                    if (view instanceof TextView) {
                        ((TextView) view).setTextDirection(View.TEXT_DIRECTION_INHERIT);
                        ((TextView) view).setGravity(Gravity.START);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
