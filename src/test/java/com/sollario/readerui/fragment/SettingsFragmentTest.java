/*
 * Drives the settings screens end to end: every test launches the container activity and waits for
 * the launcher's lead edition title. It then reaches settings either through the launcher's
 * settings button or through intents whose extras name the cache or download options fragment and
 * its title. Rows are found by their title text among the laid-out children of the settings
 * RecyclerView, and dialogs through ShadowDialog's latest dialog, so a row tap must come before
 * alert(). The content that the settings act on is made through ReaderManager's managers: await
 * turns their listener callbacks into return values through a shared AtomicReference, and download
 * and bookmark build on it. Assertions read back the auto-cleaner interval, shared preferences,
 * the database's edition and bookmark lists, and the files on disk.
 */
package com.sollario.readerui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.R;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.widget.PSDownloadButton;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the launcher's settings button, and the cache and download option screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The one bound handed to every AppRun wait in this class, so changing it widens or narrows
     * all of them at once.
     */
    private static final long WAIT = 20000;

    /**
     * Set in setUp and kept for the whole test; openSettings clicks its settings button each time,
     * so a test can reopen settings after destroying an earlier settings activity.
     */
    private PSContainerActivity mLauncher;

    /**
     * JUnit applies this rule around each test, including setUp.
     */
    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        // Built with no intent, so the container shows the launcher's default screen rather than a
        // settings fragment.
        mLauncher = AppRun.build(PSContainerActivity.class, null).get();
        TextView lead = mLauncher.findViewById(R.id.ps_newsstand_leadEdition_title);
        // A non-empty lead title means the launcher's content has loaded; if it never loads, the
        // test fails here rather than in a row lookup.
        assertTrue("launcher loaded", AppRun.waitFor(() -> lead.getText().length() > 0, WAIT));
    }

    /** Taps the launcher's settings button and starts the activity it asks for */
    private ActivityController<PSContainerActivity> openSettings() {
        mLauncher.findViewById(R.id.ps_todaysPaper_settingsButton).performClick();
        // The shadow only records the intent that the click asked for and does not start it, so
        // start builds the activity from that intent by hand.
        Intent intent = shadowOf(mLauncher).getNextStartedActivity();
        // Guards that the settings button asks for the container activity before that activity is
        // built from the intent.
        assertEquals(PSContainerActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /**
     * Builds the activity from the intent and waits for at least one laid-out row, because row and
     * rowTitles read the RecyclerView's children, not its adapter.
     */
    private ActivityController<PSContainerActivity> start(Intent intent) {
        ActivityController<PSContainerActivity> controller = AppRun.build(PSContainerActivity.class, intent);
        RecyclerView list = controller.get().findViewById(R.id.ps_settings_recyclerView);
        assertTrue("settings rows", AppRun.waitFor(() -> list.getChildCount() > 0, WAIT));
        return controller;
    }

    /** The option screen as SettingsFragment's showCacheOptions/showDownloadOptions start it */
    private ActivityController<PSContainerActivity> openOptions(String fragment, int titleRes) {
        Intent intent = new Intent(mLauncher, PSContainerActivity.class);
        // These two extras are all that selects the fragment and the action bar title; the tests
        // check that title against the expected text.
        intent.putExtra("fragmentToContain", fragment);
        intent.putExtra("activityTitle", mLauncher.getString(titleRes));
        return start(intent);
    }

    /**
     * Lists only rows that are attached as views, in screen order, so it serves both the order
     * checks and row's failure message.
     */
    private static List<String> rowTitles(PSContainerActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.ps_settings_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.ps_settings_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The first row whose title equals the resource string exactly wins; when none matches, the
     * AssertionError lists the titles that were shown.
     */
    private static View row(PSContainerActivity activity, int titleRes) {
        RecyclerView list = activity.findViewById(R.id.ps_settings_recyclerView);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.ps_settings_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title + " in " + rowTitles(activity));
    }

    private static SwitchCompat toggle(PSContainerActivity activity, int titleRes) {
        // The switch inside that row; findViewById returns null if the row has no switch.
        return row(activity, titleRes).findViewById(R.id.ps_settings_toggleSwitch);
    }

    /** The shown alert dialog (after the row tap that opens it) */
    private static AlertDialog alert() {
        // The wait's result is not checked here; the assertion below reports a failure and uses
        // the dialog's string form as its message.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, WAIT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the dialog button and waits for the dialog to close; the wait's result is
        // ignored, so callers assert on the effects instead.
        dialog.getButton(which).performClick();
        AppRun.waitFor(() -> !dialog.isShowing(), WAIT);
    }

    private static RadioButton option(AlertDialog dialog, String text) {
        List<RadioButton> found = new ArrayList<>();
        // Walks the dialog's whole view tree, because the radio buttons sit in a list inside it,
        // not in the dialog's own fields.
        collect(dialog.getWindow().getDecorView(), view -> {
            if (view instanceof RadioButton && text.equals(((RadioButton) view).getText().toString())) found.add((RadioButton) view);
        });
        // Exactly one radio button must carry the text, so a missing label or a duplicated label
        // both fail.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Pre-order depth-first walk: the visitor sees each ViewGroup before its children, and
     * recursion reaches every descendant.
     */
    private static void collect(View view, Consumer<View> visitor) {
        visitor.accept(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), visitor);
        }
    }

    private static int interval() {
        // The AutoCleaner's stored period; the cleanup tests expect it to equal the chosen number
        // of days, for example 7 after "7 days".
        return ReaderManager.getInstance().getAutoCleaner().getSelectedInterval();
    }

    // --- content the settings act on, made through the app's managers ---

    interface Call<T> {
        /**
         * run gets the shared holder and must start a request whose listener fills it; T only
         * fixes the type that await casts the result to.
         */
        void run(AtomicReference<Object> result);
    }

    /**
     * Runs the request, then waits until the holder is non-null; a ContentException becomes an
     * AssertionError carrying it, and any other value is cast to T unchecked.
     */
    private static <T> T await(Call<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(result);
        // Nothing arriving within WAIT fails with "no answer", which is also what a null list
        // delivery leads to, since into stores it as is.
        assertTrue("no answer", AppRun.waitFor(() -> result.get() != null, WAIT));
        if (result.get() instanceof ContentException) throw new AssertionError((ContentException) result.get());
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    private static <T> IContentManager.IContentListListener<T> into(AtomicReference<Object> result) {
        return new IContentManager.IContentListListener<T>() {
            @Override
            public void deliverContent(T content) {
                // The list goes into the holder unchanged, and a failure goes in as the exception
                // itself, which await turns into an error.
                result.set(content);
            }

            @Override
            public void failed(ContentException e) {
                result.set(e);
            }
        };
    }

    private static <T extends IContent> IContentManager.IContentListener<T> one(AtomicReference<Object> result) {
        return new IContentManager.IContentListener<T>() {
            @Override
            public void deliverContent(T content) {
                // A null edition is stored as the string "null", so the holder becomes non-null
                // and await's wait ends instead of running out.
                result.set(content == null ? "null" : content);
            }

            @Override
            public void failed(ContentException e) {
                result.set(e);
            }
        };
    }

    /**
     * The flag is passed straight to getEditionListFromDb; the tests pass true for downloaded
     * editions and false for the editions that the cache deletions empty.
     */
    private static List<String> editionGuids(Boolean downloaded) {
        List<PageCollection> editions = await(r -> ReaderManager.getInstance().getContentManager()
                .getEditionListFromDb(downloaded, SettingsFragmentTest.<List<PageCollection>>into(r)));
        List<String> guids = new ArrayList<>();
        for (PageCollection edition : editions) guids.add(edition.getEditionGuid());
        return guids;
    }

    /**
     * One guid per bookmarked page, so an edition with two bookmarks appears twice in the list.
     */
    private static List<String> bookmarkedEditions() {
        List<? extends BaseReaderPage> pages = await(r -> ReaderManager.getInstance().getBookmarkManager()
                .getAllBookmarks(SettingsFragmentTest.<List<? extends BaseReaderPage>>into(r)));
        List<String> guids = new ArrayList<>();
        for (BaseReaderPage page : pages) guids.add(page.getEditionGuid());
        return guids;
    }

    private static PageCollection edition(String guid) {
        // Fetching an edition through the content manager; clearCacheEmptiesTheCache relies on
        // this call to leave an edition in the cache.
        return await(r -> ReaderManager.getInstance().getContentManager().getEdition(guid, SettingsFragmentTest.<PageCollection>one(r)));
    }

    /** Downloads the edition as its download button does */
    private static void download(String guid) {
        LibraryRun.download(guid);
        // The download can finish after LibraryRun.download returns, so this waits until the
        // database lists the guid as downloaded.
        assertTrue(AppRun.waitFor(() -> editionGuids(true).contains(guid), WAIT));
    }

    /** Bookmarks the (downloaded) edition's second page as the reader does */
    private static void bookmark(String guid) {
        // Bookmarks page 2; the check right after confirms that the bookmark list now names this
        // edition.
        LibraryRun.bookmark(edition(guid), 2);
        assertTrue(bookmarkedEditions().contains(guid));
    }

    // --- the jobs ---

    @Test
    public void cellularAndAutoDownloadTogglesPersistAcrossRestart() {
        ActivityController<PSContainerActivity> settings = openSettings();
        assertEquals(mLauncher.getString(R.string.ps_settings_title), settings.get().getSupportActionBar().getTitle());
        SwitchCompat cellular = toggle(settings.get(), R.string.ps_settings_allowCellular);
        SwitchCompat auto = toggle(settings.get(), R.string.ps_settings_enableAutoDownload);
        // Both switches start off, so the clicks below turn each one on.
        assertFalse(cellular.isChecked());
        assertFalse(auto.isChecked());
        cellular.performClick();
        auto.performClick();
        // The settings activity is taken through pause, stop and destroy before reopening, so the
        // next screen reads the stored values rather than the live switches.
        settings.pause().stop().destroy();

        ActivityController<PSContainerActivity> again = openSettings();
        assertTrue(toggle(again.get(), R.string.ps_settings_allowCellular).isChecked());
        assertTrue(toggle(again.get(), R.string.ps_settings_enableAutoDownload).isChecked());

        // Switching cellular off again is kept too
        toggle(again.get(), R.string.ps_settings_allowCellular).performClick();
        again.pause().stop().destroy();
        // Cellular goes back off while auto-download stays on, showing that each switch is stored
        // on its own.
        ActivityController<PSContainerActivity> third = openSettings();
        assertFalse(toggle(third.get(), R.string.ps_settings_allowCellular).isChecked());
        assertTrue(toggle(third.get(), R.string.ps_settings_enableAutoDownload).isChecked());
    }

    @Test
    public void cleanupIntervalDialogSetsSevenDays() {
        PSContainerActivity settings = openSettings().get();
        TextView custom = row(settings, R.string.ps_settings_downloadCleanup).findViewById(R.id.ps_settings_customText);
        // With no period chosen yet, the cleanup row reads "Never".
        assertEquals("Never", custom.getText().toString());

        row(settings, R.string.ps_settings_downloadCleanup).performClick();
        AlertDialog dialog = alert();
        // Clicking the radio button only selects it; the positive button is what stores the
        // period.
        option(dialog, "7 days").performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // AutoCleaner now holds 7, the number of days behind the "7 days" option.
        assertEquals(7, interval());
        // The row's text updates later, so the wait looks the row up again on each check, in case
        // the list has rebound its views.
        assertTrue(AppRun.waitFor(() -> "7 days".equals(((TextView) row(settings, R.string.ps_settings_downloadCleanup)
                .findViewById(R.id.ps_settings_customText)).getText().toString()), WAIT));
        // The dialog opens again on the chosen period
        row(settings, R.string.ps_settings_downloadCleanup).performClick();
        // The reopened dialog is found with alert() again, and its "7 days" option must already be
        // checked.
        assertTrue(option(alert(), "7 days").isChecked());
    }

    @Test
    public void deleteAllConfirmedRemovesBookmarksAndDownloads() {
        // Three removals run at once
        List<String> guids = List.of("sd-20240605", "sd-20240604", "sd-20240603");
        // Each download waits until the edition is listed as downloaded, and one bookmark is
        // added, so delete-all has both kinds of content to remove.
        guids.forEach(SettingsFragmentTest::download);
        bookmark("sd-20240605");
        // At least one launcher button must stop showing GET first, so the final GET check proves
        // that delete-all changed the buttons back.
        assertTrue("DEL", AppRun.waitFor(() -> !buttonsShowGet(), WAIT));
        PSContainerActivity settings = openSettings().get();

        row(settings, R.string.ps_settings_deleteAllCache).performClick();
        AlertDialog confirm = alert();
        // The confirmation text is read from the standard android.R.id.message view and compared
        // with the app's delete-all message.
        assertEquals(settings.getString(R.string.ps_settings_deleteAll_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The button's message starts the removals, which end before the main thread gets to the
        // screen's posted work (it is busy)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs a single queued main-looper task, which leaves the screen's later posted work still
        // queued while the removals finish.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("removals ended", AppRun.waitForBackground(WAIT));

        // Both lists must end up empty; the wait polls the database again each time.
        assertTrue("deleted", AppRun.waitFor(() -> editionGuids(true).isEmpty() && bookmarkedEditions().isEmpty(), WAIT));
        // The progress dialog closes when done
        assertTrue(AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
        // For each guid, the persistent directory for (null, guid) must be left with no files, as
        // PSEditionManagerTest.files lists them.
        for (String guid : guids) {
            assertTrue(guid, AppRun.waitFor(() -> PSEditionManagerTest.files(new File(ReaderManager.getInstance()
                    .getPathManager().getPersistentDirFor(null, guid))).isEmpty(), WAIT));
        }
        assertTrue("GET", AppRun.waitFor(this::buttonsShowGet, WAIT));
    }

    /** Whether the launcher's download buttons all show GET (their not-downloaded icon) */
    private boolean buttonsShowGet() {
        // Collects every PSDownloadButton in the launcher's window, however deeply it is nested.
        List<PSDownloadButton> buttons = new ArrayList<>();
        collect(mLauncher.getWindow().getDecorView(), view -> {
            if (view instanceof PSDownloadButton) buttons.add((PSDownloadButton) view);
        });
        // An empty collection returns false, so a launcher with no buttons cannot pass; otherwise
        // every icon's drawable must be the same object as the button's GET image.
        return !buttons.isEmpty() && buttons.stream().allMatch(button -> ((ImageView) button.findViewById(R.id.ps_downloadButton_image)).getDrawable()
                == button.getMDownloadImage());
    }

    @Test
    public void clearCacheEmptiesTheCache() {
        edition("sd-20240604");
        // The fetched edition must now be counted among the cached editions, or the emptiness
        // check below would prove nothing.
        assertFalse(editionGuids(false).isEmpty());
        PSContainerActivity settings = openSettings().get();

        row(settings, R.string.ps_settings_softDelete).performClick();
        // The soft-delete row asks for confirmation; the positive button starts the clearing.
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        assertTrue("cache empty", AppRun.waitFor(() -> editionGuids(false).isEmpty(), WAIT));
        // The progress dialog shown while clearing is the latest dialog, and it must close once
        // the clearing is done.
        assertTrue(AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
    }

    @Test
    public void cacheOptionsScreenShowsItsRowsAndDeletes() {
        // One downloaded and bookmarked edition plus two editions that are only fetched, so soft
        // and hard delete leave different results.
        download("sd-20240605");
        bookmark("sd-20240605");
        edition("sd-20240604");
        edition("sd-20240603");
        PSContainerActivity cache = openOptions("cacheOptions", R.string.ps_settings_options_cache).get();
        assertEquals("Cache options", cache.getSupportActionBar().getTitle());
        // The cache screen shows exactly these two rows, in this order.
        assertEquals(List.of(cache.getString(R.string.ps_settings_softDeleteCache), cache.getString(R.string.ps_settings_hardDeleteCache)),
                rowTitles(cache));

        // Soft: the cached editions go, the downloaded one and the bookmark stay
        row(cache, R.string.ps_settings_softDeleteCache).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("soft delete", AppRun.waitFor(() -> editionGuids(false).isEmpty(), WAIT));
        assertTrue(AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
        // The soft delete leaves the downloaded edition and its bookmark in place.
        assertEquals(List.of("sd-20240605"), editionGuids(true));
        assertEquals(List.of("sd-20240605"), bookmarkedEditions());

        // Hard: everything goes
        row(cache, R.string.ps_settings_hardDeleteCache).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // After the hard delete, both the downloaded editions and the bookmarks must be empty.
        assertTrue("hard delete", AppRun.waitFor(() -> editionGuids(true).isEmpty() && bookmarkedEditions().isEmpty(), WAIT));
    }

    @Test
    public void downloadOptionsScreenShowsItsRowsAndActs() {
        PSContainerActivity downloads = openOptions("downloadOptions", R.string.ps_settings_options_downloads).get();
        assertEquals("Download options", downloads.getSupportActionBar().getTitle());
        // The download screen shows exactly the two switches and the cleanup row, in this order.
        assertEquals(List.of(downloads.getString(R.string.ps_settings_allowCellular), downloads.getString(R.string.ps_settings_enableAutoDownload),
                downloads.getString(R.string.ps_settings_downloadCleanup)), rowTitles(downloads));

        toggle(downloads, R.string.ps_settings_allowCellular).performClick();
        // Reads the same preference file and keys that the switches write; mode 0 is
        // Context.MODE_PRIVATE.
        assertTrue(downloads.getSharedPreferences("newsstandSettingsFile", 0).getBoolean("allowDownloadsOnCellular", false));
        toggle(downloads, R.string.ps_settings_enableAutoDownload).performClick();
        assertTrue(downloads.getSharedPreferences("newsstandSettingsFile", 0).getBoolean("allowAutoDownload", false));

        row(downloads, R.string.ps_settings_downloadCleanup).performClick();
        AlertDialog dialog = alert();
        option(dialog, "30 days").performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Choosing "30 days" here stores 30, just as the full settings screen does.
        assertEquals(30, interval());
    }

    @Test
    public void cancelInDialogsChangesNothing() {
        download("sd-20240605");
        download("sd-20240604");
        edition("sd-20240603");
        PSContainerActivity settings = openSettings().get();
        // The period stored before any dialog, against which the cancel check compares.
        int before = interval();

        row(settings, R.string.ps_settings_downloadCleanup).performClick();
        AlertDialog cleanup = alert();
        option(cleanup, "30 days").performClick();
        // Choosing an option and then pressing the negative button must leave the stored period
        // unchanged.
        press(cleanup, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, interval());

        row(settings, R.string.ps_settings_deleteAllCache).performClick();
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        row(settings, R.string.ps_settings_softDelete).performClick();
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        // Gives any work started by the cancelled dialogs time to run before the checks.
        AppRun.settle(1000);
        // Sorted, so the check does not depend on the order in which the database returns the
        // editions.
        assertEquals(List.of("sd-20240604", "sd-20240605"), editionGuids(true).stream().sorted().collect(Collectors.toList()));
        assertFalse(editionGuids(false).isEmpty());
        // No dialog is left open after the cancels.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
