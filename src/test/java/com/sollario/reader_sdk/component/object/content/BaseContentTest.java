/*
 * Checks the content objects for equality, for addContent merging and for Parcel round trips.
 * page() builds a fully filled ReaderPage on each call, so tests compare separate but equal
 * instances. roundTrip writes a value into a Parcel, rewinds it and reads it back through the
 * type's CREATOR, then recycles the parcel even if reading throws.
 */
package com.sollario.reader_sdk.component.object.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Equality, merging and parcelling of content, which the content manager and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseContentTest {

    private static ReaderPage page() {
        ReaderPage page = new ReaderPage();
        page.setId("sd-1");
        page.setDisplayName("1");
        page.setUrl("http://host/pages/sd-1.pdf");
        page.setKey("key");
        page.setFileName("sd-1.pdf");
        page.setContentDir("/cache/sd");
        page.setContentType("pdf");
        page.setPageType("normal");
        page.setIsBookmarked(true);
        page.setEditionGuid("sd");
        page.setPageId("sd-1");
        page.setIosPid("sd-1");
        page.setPageNum(1);
        return page;
    }

    private static <T extends Parcelable> T roundTrip(Parcelable content, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            content.writeToParcel(parcel, 0);
            // Reading must start at the beginning; without the rewind the read would begin at the
            // end of what was written.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void equalityComparesTheStoredFieldsButNotWhereTheContentCameFrom() {
        // The from-cache and from-zip flags are left out of equals and hashCode, so the cached
        // copy still equals a fresh page.
        ReaderPage cached = page();
        cached.setIsFromCache(true);
        cached.setIsFromZip(true);
        assertEquals(page(), cached);
        assertEquals(page().hashCode(), cached.hashCode());

        // A different key or bookmark flag does make pages unequal.
        ReaderPage otherKey = page();
        otherKey.setKey("other");
        assertNotEquals(page(), otherKey);
        ReaderPage notBookmarked = page();
        notBookmarked.setIsBookmarked(false);
        assertNotEquals(page(), notBookmarked);

        PopupPage popup = new PopupPage();
        popup.setId("sd-1");
        ReaderPage sameId = new ReaderPage();
        sameId.setId("sd-1");
        // A popup page and a reader page with the same id are not equal, so the class takes part
        // in equality.
        assertNotEquals(sameId, popup);

        PopupContentObject article = new PopupContentObject();
        article.setId("a1");
        article.setBody("<p>One</p>");
        PopupContentObject other = new PopupContentObject();
        other.setId("a1");
        other.setBody("<p>Two</p>");
        // Both directions are checked, so equality must be symmetric for articles that differ only
        // in body.
        assertNotEquals(article, other);
        assertNotEquals(other, article);
    }

    @Test
    public void addContentTakesNewValuesAndNeverClearsOnes() {
        ReaderPage stored = page();
        ReaderPage fresh = new ReaderPage();
        fresh.setId("sd-1");
        fresh.setDisplayName("Front");

        // addContent returns true when it changes something: the display name becomes "Front",
        // while the key, which is null in fresh, is kept.
        assertTrue(stored.addContent(fresh));
        assertEquals("Front", stored.getDisplayName());
        assertEquals("key", stored.getKey());
        // The full path joins the content dir and the file name with a slash: "/cache/sd" and
        // "sd-1.pdf" give "/cache/sd/sd-1.pdf".
        assertEquals("/cache/sd/sd-1.pdf", stored.getFullPath());
        // Merging the same values again changes nothing, so it returns false.
        assertFalse(stored.addContent(fresh));
    }

    @Test
    public void aPageComesBackWholeFromAParcel() {
        ReaderPage page = page();
        page.setIsFromZip(true);
        ReaderPage copy = roundTrip(page, ReaderPage.CREATOR);

        assertEquals(page, copy);
        // isFromZip is outside equals, so it is checked on its own to show that it survives the
        // parcel.
        assertTrue(copy.isFromZip());
        assertEquals("sd", copy.getEditionGuid());
        assertEquals(1, copy.getPageNum());
        assertEquals("sd-1", copy.getIosPid());

        // A null id must also come back whole, with the other fields intact.
        page.setId(null);
        copy = roundTrip(page, ReaderPage.CREATOR);
        assertEquals(page, copy);
        assertEquals("sd", copy.getEditionGuid());
    }

    /** A bundle (an intent's extras, a screen's saved state) with content says it holds no file descriptors. */
    @Test
    public void contentInABundleCarriesNoFileDescriptors() {
        Bundle bundle = new Bundle();
        // Sixteen pages and sixteen articles go into one bundle.
        for (int i = 1; i <= 16; i++) {
            ReaderPage page = page();
            page.setId("sd-" + i);
            bundle.putParcelable("page" + i, page);
            PopupContentObject article = new PopupContentObject();
            article.setId("a" + i);
            article.setBody("<p>" + i + "</p>");
            bundle.putParcelable("article" + i, article);
        }

        assertFalse(bundle.hasFileDescriptors());
    }

    @Test
    public void anEditionComesBackFromAParcelWithoutItsPages() {
        ReaderEdition edition = new ReaderEdition();
        edition.setId("sd-20240605");
        edition.setPublicationId("sample-daily");
        edition.setPublicationName("The Sample Daily");
        edition.setDate("05/06/2024");
        edition.setZipUrl("http://host/editions/sd-20240605/edition.zip");
        edition.setPopupListUrl("http://host/editions/sd-20240605/popovers.json");
        edition.setIsDownloaded(true);
        ReaderEdition copy = roundTrip(edition, ReaderEdition.CREATOR);

        assertEquals(edition, copy);
        assertEquals("sd-20240605", copy.getEditionGuid());
        assertTrue(copy.isDownloaded());
        // The pages are not parcelled: the copy gets an empty list, not null.
        assertTrue(copy.getPages().isEmpty());
    }
}
