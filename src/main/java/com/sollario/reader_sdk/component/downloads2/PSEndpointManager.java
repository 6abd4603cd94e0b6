/*
 * Builds the Uri of each content-server resource by appending a relative path, and sometimes query
 * parameters, to one base URL. base() reads the static override on every call and otherwise the
 * string resource, so setBaseUrl changes the URLs of every instance from then on. Path-only
 * endpoints go through url(); endpoints whose values are added with
 * Uri.Builder.appendQueryParameter have those values encoded by the builder.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the content server's URLs from its base URL, the string resource
 * content_server_base_url unless overridden with setBaseUrl (tests, the start command).
 * Layout: config.json; publications/{id}/editions.json[?count|year|month]; publications/{id}/zones.json;
 * editions/{guid}/edition.json, cover.jpg, pages/{num}.jpg|.pdf; pages/{iosPid}.pdf|.jpg|.json; search.
 */
public class PSEndpointManager implements IEndpointManager {

    /**
     * Static, so all instances share it; null means use the resource.
     */
    private static String sBaseUrl;
    private final Context mContext;

    public PSEndpointManager(Context context) {
        // Holds the application context, so the manager keeps no reference to a screen's context.
        mContext = context.getApplicationContext();
    }

    /**
     * Overrides the base URL resource; null goes back to the resource. A missing final '/' is added.
     */
    public static void setBaseUrl(String baseUrl) {
        // For example, a base ending in "api" is stored as "api/", so plain concatenation in url()
        // gives "api/config.json".
        sBaseUrl = baseUrl == null || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    private String base() {
        return sBaseUrl != null ? sBaseUrl : mContext.getString(R.string.content_server_base_url);
    }

    private Uri url(String path) {
        return Uri.parse(base() + path);
    }

    @Override
    public Uri getConfigEndpoint() {
        return url("config.json");
    }

    @Override
    public Uri getEditionEndpoint(String editionGuid) {
        return url("editions/" + editionGuid + "/edition.json");
    }

    @Override
    public Uri getEditionsForPublicationEndpoint(ReaderPublication publication, int count, boolean isClient) {
        // A negative count leaves the query off; 0 or more adds it, so count 5 gives
        // editions.json?count=5.
        return url("publications/" + publication.getId() + "/editions.json" + (count >= 0 ? "?count=" + count : ""));
    }

    @Override
    public Uri getEditionsForYearEndpoint(ReaderPublication publication, String year, boolean isClient) {
        return url("publications/" + publication.getId() + "/editions.json?year=" + year);
    }

    /** The caller appends the month as MM/yyyy. */
    @Override
    public Uri getEditionsForMonthsEndpoint(ReaderPublication publication, boolean isClient) {
        return url("publications/" + publication.getId() + "/editions.json?month=");
    }

    @Override
    public Uri getZonesEndpoint(String pubGuid, Date date) {
        // The date is formatted as day/month/year without leading zeros, with a fresh formatter
        // per call.
        return url("publications/" + pubGuid + "/zones.json").buildUpon()
                .appendQueryParameter("date", new SimpleDateFormat("d/M/yyyy", Locale.US).format(date)).build();
    }

    /** pubGuid narrows the search to a publication or to one edition (the server takes either). */
    @Override
    public Uri getSearchEndpoint(String phrase, String pubGuid, boolean isClient) {
        Uri.Builder builder = url("search").buildUpon().appendQueryParameter("q", phrase);
        // A null or empty pubGuid sends the search with only the q parameter.
        if (!TextUtils.isEmpty(pubGuid)) {
            builder.appendQueryParameter("pub", pubGuid);
        }
        return builder.build();
    }

    @Override
    public Uri getPageJpgEndpoint(String iosPid) {
        return getPageJpgEndpoint(iosPid, false);
    }

    @Override
    public Uri getPageJpgEndpoint(String iosPid, boolean isEncrypted) {
        // The one-argument overload passes false, giving a URL with no query.
        return url("pages/" + iosPid + ".jpg" + (isEncrypted ? "?encrypted=true" : ""));
    }

    /** The page's overlays (JSON). */
    @Override
    public Uri getPXMLEndpoint(BaseReaderPage page) {
        return url("pages/" + page.getIosPid() + ".json");
    }

    @Override
    public Uri getPdfEndpoint(BaseReaderPage page) {
        return url("pages/" + page.getIosPid() + ".pdf");
    }

    /** The page's PDF, by edition and page number. */
    @Override
    public Uri getShareLink(String editionGuid, int pageNum) {
        return url("editions/" + editionGuid + "/pages/" + pageNum + ".pdf");
    }

    @Override
    public Uri getImageEndpoint(String editionGuid, String pageNum, String widthPx, String heightPx) {
        // A null pageNum asks for the cover, so guid g with pageNum "3" and width "200" gives
        // editions/g/pages/3.jpg?width=200, but with a null pageNum gives
        // editions/g/cover.jpg?width=200.
        Uri.Builder builder = url("editions/" + editionGuid
                + (pageNum == null ? "/cover.jpg" : "/pages/" + pageNum + ".jpg")).buildUpon();
        if (widthPx != null) {
            builder.appendQueryParameter("width", widthPx);
        }
        if (heightPx != null) {
            builder.appendQueryParameter("height", heightPx);
        }
        return builder.build();
    }

    @Override
    public Uri getImageByPnumEndpoint(String editionGuid, String pageNum, String heightPx) {
        // Passes a null width, so only the height parameter can be added.
        return getImageEndpoint(editionGuid, pageNum, null, heightPx);
    }
}
