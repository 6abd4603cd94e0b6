package com.sollario.reader_sdk.component.downloads2;

import android.net.Uri;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

import java.util.Date;

/**
 * Builds the URLs of the content server.
 */
public interface IEndpointManager {

    Uri getConfigEndpoint();

    Uri getEditionEndpoint(String editionGuid);

    /** The publication's editions; count -1 means all of them. */
    Uri getEditionsForPublicationEndpoint(ReaderPublication publication, int count, boolean isClient);

    /** The publication's editions of one year (yyyy). */
    Uri getEditionsForYearEndpoint(ReaderPublication publication, String year, boolean isClient);

    /** The publication's editions of a month; the caller appends the month to this URL. */
    Uri getEditionsForMonthsEndpoint(ReaderPublication publication, boolean isClient);

    Uri getZonesEndpoint(String pubGuid, Date date);

    Uri getSearchEndpoint(String phrase, String pubGuid, boolean isClient);

    Uri getPageJpgEndpoint(String iosPid);

    Uri getPageJpgEndpoint(String iosPid, boolean isEncrypted);

    Uri getPXMLEndpoint(BaseReaderPage page);

    Uri getPdfEndpoint(BaseReaderPage page);

    Uri getShareLink(String editionGuid, int pageNum);

    /** Cover image of an edition, or of one of its pages; null page number and width for the cover. */
    Uri getImageEndpoint(String editionGuid, String pageNum, String widthPx, String heightPx);

    /** Image of the page with this page number (as shown) of an edition. */
    Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String heightPx);
}
