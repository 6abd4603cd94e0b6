/*
 * Shows the page thumbnails of the edition named by the "arg_edition_id" extra in a carousel and
 * hands the tapped page's number back as the activity result. loadContent observes the content
 * manager's live page list and turns each page into a carousel item, and the click listener set in
 * setupViews reads that item back from the tapped view's tag.
 */
package com.sollario.reader_sdk.activity.reader;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.BaseActivity;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.widget.ImageCarouselView;

import java.util.ArrayList;
import java.util.List;

/**
 * The page browser: the page thumbnails of the edition "arg_edition_id" in an image carousel. A
 * tapped page is handed back as the result's "pageBrowserSelectedPage" (its page number).
 */
public class PSPageBrowserActivity extends BaseActivity {

    protected ImageCarouselView mCarousel;

    @Override
    public int getLayout() {
        return R.layout.ps_activity_pagebrowser;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        mCarousel = findViewById(R.id.pageBrowser_carousel);
        mCarousel.setImageClickListener(view -> {
            Object page = view.getTag(R.id.tag_metaItem);
            // A view whose tag is not a PageBrowserPage leaves the screen open with no result set.
            if (page instanceof PageBrowserPage) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("pageBrowserSelectedPage", ((PageBrowserPage) page).getPageNum()));
                finish();
            }
        });
    }

    @Override
    public void loadContent() {
        String editionId = getIntent().getStringExtra("arg_edition_id");
        // With no edition id nothing is observed, so the carousel keeps no items.
        if (TextUtils.isEmpty(editionId)) {
            return;
        }
        mReaderManager.getContentManager().getLivePageList(editionId).observe(this, pages -> {
            List<PageBrowserPage> items = new ArrayList<>();
            // Each emission replaces the whole item list; a null list sets an empty one, clearing
            // items shown before.
            if (pages != null) {
                for (ReaderPage page : pages) {
                    PageBrowserPage item = new PageBrowserPage();
                    item.setId(page.getId());
                    item.setPageNum(page.getPageNum());
                    item.setDisplayName(page.getDisplayName());
                    // The thumbnail URL is the page JPG endpoint for the page's getIosPid value.
                    item.setUrl(mReaderManager.getEndpointManager().getPageJpgEndpoint(page.getIosPid()).toString());
                    items.add(item);
                }
            }
            mCarousel.setItems(items);
        });
    }
}
