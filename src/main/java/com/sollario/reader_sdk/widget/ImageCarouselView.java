/*
 * Shows page images as a horizontal RecyclerView strip, sizes each item from the strip's height
 * relative to the screen, and reports which item sits in the middle as the strip scrolls. init
 * builds the ImageCarouselAdapter and a LinearLayoutManager whose checkLayoutParams caps every
 * item's width at mMaxImageWidth. It also builds a snap-to-start smooth scroller used by
 * scrollToSelectedChild, a scroll listener that feeds OnMainImageChangedListener, and a decoration
 * for the spacing between items. The public setters mostly store their value and forward it to the
 * adapter. mMaxImageWidth follows the strip's width until setMaxImageWidth fixes it.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.ImageCarouselAdapter;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.listener.OnMainImageChangedListener;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageCarouselView extends RecyclerView {

    private LinearLayoutManager mLayoutManager;
    private ImageCarouselAdapter mImageCarouselAdapter;
    private boolean mAutoWidth;
    private int mDividerMargin;
    private OnMainImageChangedListener mOnMainImageChangedListener;
    private ImageOptions mImageOptions;
    /**
     * Written by the scroll listener: a drag sets it and a settle clears it, so scrolls started
     * from code after a settle report false. It starts true, so scrolls before the first settle
     * report true.
     */
    private volatile boolean isUserScrolling = true;
    /**
     * -1 means not yet computed. The first layout params check fills it in, and it also sets the
     * extra layout space.
     */
    private int mMaxImageWidth = -1;
    private RecyclerView.SmoothScroller smoothScroller;
    private int mCurrentPage = -1;
    private boolean mIsPopup = false,mUsePageDisplayName =false;

    public ImageCarouselView(Context context) {
        super(context);
        init(context);
    }

    public ImageCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.image_carousel_view, this, true);
            mAutoWidth = true;
            // init runs from the constructor, so mImageOptions and mUsePageDisplayName still hold
            // their defaults (null and false) here; the setters pass the real values later.
            mImageCarouselAdapter = new ImageCarouselAdapter(mImageOptions);
            mImageCarouselAdapter.setUsePageDisplayName(mUsePageDisplayName);
            mDividerMargin = context.getResources().getDimensionPixelOffset(R.dimen.offset);
            // A fixed size tells RecyclerView that adapter changes do not change the strip's own
            // size, so they do not trigger a full relayout of the parent.
            setHasFixedSize(true);
            setAdapter(mImageCarouselAdapter);
            mLayoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {

                @Override
                protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
                    super.calculateExtraLayoutSpace(state, extraLayoutSpace);
                    // About one capped item width is laid out past each edge, so neighbouring
                    // images are bound before they scroll into view.
                    extraLayoutSpace[0] = mMaxImageWidth;
                    extraLayoutSpace[1] = mMaxImageWidth;
                }

                @Override
                public boolean checkLayoutParams(final RecyclerView.LayoutParams lp) {
                    try {
                        int screenHeight = DeviceUtils.getScreenSize(context)[1];
                        // In auto mode the cap is recomputed on every check as a percentage of the
                        // strip's width; for example, 50 on a 1000 px strip gives 500 px.
                        if (mMaxImageWidth == -1 || mAutoWidth) {
                            int maxWidthPercentage = context.getResources().getInteger(R.integer.page_browser_image_width_max_percentage);
                            double screenWidthPercent = maxWidthPercentage / 100.0;
                            mMaxImageWidth = (int) (getWidth() * screenWidthPercent);
                        }
                        // The item width is the strip's width scaled by the strip's share of the
                        // screen height. For example, a 400 px high strip on a 2000 px screen
                        // gives 0.2, so a 1000 px wide strip gives 200 px.
                        double ratio = getHeight() / (double) screenHeight;
                        double extraWidth = 0;
                        if (!DeviceUtils.isXLargeTablet(context) && mImageCarouselAdapter.isShowPageNumbers()) {
                            // On devices that are not extra-large tablets, and only when page
                            // numbers are shown, room is added for 15 dp plus 4 dp on each side.
                            extraWidth = (PSUtils.dpToPx(15) * 2.0) + (PSUtils.dpToPx(4) * 2.0);
                        }
                        int width = (int) (getWidth() * ratio + extraWidth);
                        if (width < mMaxImageWidth) {
                            lp.width = width;
                        } else {
                            lp.width = mMaxImageWidth;
                        }
                        return true;
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            };
            // SNAP_TO_START brings the target item to the strip's left edge. This one scroller is
            // retargeted and reused for every animated scroll.
            smoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected final int getHorizontalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            setLayoutManager(mLayoutManager);
            addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        isUserScrolling = false;
                    }
                }

                @Override
                public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        // Both positions are -1 when no item is visible.
                        int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                        int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
                        int centerItemPosition = Math.min(lastItemPosition, 0);
                        // While the last visible position is 0 or 1, position 0 is reported; with
                        // no visible item (-1), none is.
                        // Otherwise the midpoint is rounded, e.g. first 3 and last 6 give 5.
                        if (lastItemPosition > 1) {
                            centerItemPosition = Math.round((firstItemPosition + lastItemPosition) / 2f);
                        }
                        if (centerItemPosition > -1) {
                            if (mOnMainImageChangedListener != null) {
                                mOnMainImageChangedListener.onMainImageChanged(centerItemPosition, isUserScrolling);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    if (parent != null && view != null) {
                        try {
                            int pos = parent.getChildAdapterPosition(view);
                            int total = parent.getAdapter().getItemCount();
                            // Every item gets four margins of space below it. Inner items get one
                            // margin on each side, so two adjacent images sit two margins apart.
                            outRect.bottom = mDividerMargin * 4;
                            int left = mDividerMargin;
                            int right = mDividerMargin;
                            if (pos == 0) {
                                //Apply start margin to the first image, so it isn't right at the edge
                                left = mDividerMargin * 4;
                            } else {
                                // In a one-item list, position 0 gets only the larger start
                                // margin, because this branch is skipped.
                                if (pos == total - 1) {
                                    // last item - give it some end spacing
                                    right = mDividerMargin * 4;
                                }
                            }
                            outRect.left = left;
                            outRect.right = right;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the adapter's getItems gives, or a new empty list when there is no adapter.
     */
    public List<PageBrowserPage> getImageUrls() {
        List<PageBrowserPage> imageUrls = new ArrayList<>();
        if (mImageCarouselAdapter != null) {
            imageUrls = mImageCarouselAdapter.getItems();
        }
        return imageUrls;
    }

    public int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public boolean isPopup() {
        return mIsPopup;
    }

    public boolean isShowPageNumbers() {
        boolean show = false;
        if (mImageCarouselAdapter != null) {
            show = mImageCarouselAdapter.isShowPageNumbers();
        }
        return show;
    }

    /**
     * An animated scroll snaps pos to the start; otherwise the strip jumps so pos sits at offset
     * 0, also at the left edge.
     */
    public void scrollToSelectedChild(final int pos, boolean animate) {
        try {
            if (mLayoutManager != null) {
                if (animate && smoothScroller != null) {
                    smoothScroller.setTargetPosition(pos);
                    mLayoutManager.startSmoothScroll(smoothScroller);
                } else {
                    mLayoutManager.scrollToPositionWithOffset(pos, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCurrentPage(int currentPage) {
        // The page is stored here, and the adapter gets it as the selected page.
        this.mCurrentPage = currentPage;
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setSelectedPage(currentPage);
        }
    }

    public void setImageClickListener(final View.OnClickListener onClickListener) {
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setItemClickListener(onClickListener);
        }
    }

    public void setImageOptions(ImageOptions imageOptions) {
        mImageOptions = imageOptions;
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setImageOptions(imageOptions);
        }
    }

    public void setItems(final List<PageBrowserPage> images) {
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setItems(images);
        }
    }

    public void setMaxImageWidth(final int maxImageWidth) {
        // Turns off auto width, so checkLayoutParams keeps this cap instead of recomputing it from
        // the strip's width.
        mAutoWidth = false;
        mMaxImageWidth = maxImageWidth;
    }

    public void setOnMainImageChangedListener(final OnMainImageChangedListener onMainImageChangedListener) {
        mOnMainImageChangedListener = onMainImageChangedListener;
    }

    public void setPopup(final boolean isPopup) {
        this.mIsPopup = isPopup;
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setPopup(isPopup);
        }
    }

    public void setShowPageNumbers(final boolean showPageNumbers) {
        if (mImageCarouselAdapter != null) {
            mImageCarouselAdapter.setShowPageNumbers(showPageNumbers);
        }
    }

    public void setUsePageDisplayName(boolean usePageDisplayName) {
        this.mUsePageDisplayName = usePageDisplayName;
        if(mImageCarouselAdapter!=null){
            mImageCarouselAdapter.setUsePageDisplayName(usePageDisplayName);
        }
    }
}
