/*
 * Tests the auto cleaners against editions actually downloaded from the sample server, using
 * PSEditionManagerTest's download, listing and file helpers. One test backdates the stored
 * editions, sets a 7-day interval and restarts the app so the start-up clean runs. The other
 * drives PSAutoCleanerAfterDays directly and moves the time it was set back by writing to its
 * SharedPreferences.
 */
package com.sollario.reader_sdk.component.automation;

import static com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.downloadedGuids;
import static com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.edition;
import static com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.files;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.Download;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.readerui.AppRun;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSAutoCleanerTest {

    /**
     * Two sample edition guids, one aged past the interval and one kept within it.
     */
    private static final String OLD = "sd-20240603";
    private static final String NEW = "sd-20240605";

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startUpCleanRemovesEditionsDatedBeforeTheIntervalAndKeepsNewerOnes() throws Exception {
        // Both downloads must finish successfully before their stored dates are rewritten.
        assertTrue(Download.start(edition(OLD)).succeeded());
        assertTrue(Download.start(edition(NEW)).succeeded());
        // 20 days back is past the 7-day interval, while 5 days back is within it.
        dateBack(OLD, 20);
        dateBack(NEW, 5);
        // "Delete old downloads": 7 days, as Settings sets it
        ReaderManager.getInstance().getAutoCleaner().setPurgeTimeInDays(true, 7, false, null);

        // The restart runs the start-up clean with the interval that was saved above.
        AppRun.restart();

        // The chosen interval must survive the restart.
        assertEquals(7, ReaderManager.getInstance().getAutoCleaner().getSelectedInterval());
        // The clean runs asynchronously. The old edition's folder must empty while the new one's
        // keeps files, and the downloaded list must shrink to NEW alone.
        assertTrue(AppRun.waitFor(() -> files(dir(OLD)).isEmpty(), 10000));
        assertTrue(files(dir(NEW)).size() > 0);
        assertTrue(AppRun.waitFor(() -> downloadedGuids().equals(List.of(NEW)), 10000));
    }

    @Test
    public void afterDaysCleanRemovesDownloadsOnceTheIntervalHasPassedSinceItWasSet() {
        assertTrue(Download.start(edition(NEW)).succeeded());
        PSAutoCleanerAfterDays cleaner = new PSAutoCleanerAfterDays(ReaderManager.getInstance());
        // A 3-day interval that counts from this moment.
        cleaner.setPurgeTimeInDays(true, 3, false, null);

        // The verdict is true, but nothing is removed because 3 days have not yet passed.
        assertTrue(verdict(cleaner));
        assertTrue(files(dir(NEW)).size() > 0);

        // Set four days ago.
        RuntimeEnvironment.getApplication().getSharedPreferences(PSAutoCleaner.FILE_AUTO_CLEANER, Context.MODE_PRIVATE)
                .edit().putLong(PSAutoCleanerAfterDays.ARGS_TIMESTAMP_TODAY,
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        assertTrue(verdict(cleaner));
        // Four days is past the 3-day interval, so the downloaded files are now removed.
        assertTrue(AppRun.waitFor(() -> files(dir(NEW)).isEmpty(), 10000));
    }

    /** Cleans as the start-up does, waiting for the verdict. */
    private static boolean verdict(IAutoCleaner cleaner) {
        // Stays null until the cleaner calls back, which is what the poll waits for.
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        cleaner.cleanUp(verdict::set);
        assertTrue("no verdict", AppRun.waitFor(() -> verdict.get() != null, 30000));
        return verdict.get();
    }

    /** Dates the stored edition the days back (dd/MM/yyyy, as its feed gives it). */
    private static void dateBack(String guid, int days) {
        String date = LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        PageCollection edition = stored(guid);
        edition.setDate(date);
        // With a null listener nothing reports completion, so the stored edition is read back
        // until it shows the new date.
        ReaderManager.getInstance().getContentManager().updateEdition(edition, null);
        assertTrue(AppRun.waitFor(() -> date.equals(stored(guid).getDate()), 10000));
    }

    private static PageCollection stored(String guid) {
        // Blocks on hasEdition and returns the edition stored in the content database.
        return AppRun.await(l -> ReaderManager.getInstance().getContentManager().hasEdition(guid, l));
    }

    private static File dir(String guid) {
        // The edition's persistent folder, passing null as the first argument.
        return new File(ReaderManager.getInstance().getPathManager().getPersistentDirFor(null, guid));
    }
}
