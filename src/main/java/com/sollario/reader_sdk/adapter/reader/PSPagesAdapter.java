package com.sollario.reader_sdk.adapter.reader;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;

/**
 * The reader's page adapter: article popups ("popup" pages) show as web articles, every other
 * page as a PDF page.
 */
public class PSPagesAdapter extends PagesAdapter {

    public PSPagesAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    protected PageFragment createPageFragment(PageGroup pageGroup) {
        if ("popup".equals(pageGroup.getPageType())) {
            return new PSPopupPageFragment();
        }
        return new PSPdfPageFragment();
    }
}
