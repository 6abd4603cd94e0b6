package com.sollario.readerui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sollario.contentserver.ContentServer;
import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the content server stand-in on a free port, and waiting on the app's background work. */
public final class AppRun {

    /** The activities the test built (through build), destroyed when it ends. */
    private static final List<ActivityController<?>> sActivities = new ArrayList<>();

    private AppRun() { }

    /** A rule that starts the content server before each test (as startServer) and ends what the test started after (stopServer). */
    public static TestRule server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /**
     * Ends what the test started: destroys the activities it built, waits for the app's background
     * work (thread pool, network requests, downloads and unzips) so that none of it reaches the next
     * test's main looper, then stops the content server.
     */
    public static void stopServer() {
        try {
            while (!sActivities.isEmpty()) {
                sActivities.remove(sActivities.size() - 1).close();
            }
            // idle twice in a row: a job that ends may hand on to a request or a post
            int[] idleRounds = {0};
            assertTrue("the app's background work ended", waitFor(() -> (idleRounds[0] = backgroundIdle() ? idleRounds[0] + 1 : 0) > 1, 20000));
        } finally {
            sActivities.clear();
            ContentServer.stop();
        }
    }

    /** Builds the activity up to resumed, as Robolectric.buildActivity(...).setup(); stopServer destroys it. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sActivities.add(controller);
        return controller.setup();
    }

    /** No job of the app's thread pool, request of its network queue, nor download or unzip thread is running. */
    private static boolean backgroundIdle() {
        try {
            Map<?, Future<?>> jobs = field(PSThreadManager.getInstance(), "mJobs");
            synchronized (jobs) {
                if (jobs.values().stream().anyMatch(job -> !job.isDone())) return false;
            }
            Object queue = field(RequestQueueSingleton.getInstance(), "mRequestQueue");
            if (queue != null) {
                Collection<?> requests = field(queue, "mCurrentRequests");
                synchronized (requests) {
                    if (!requests.isEmpty()) return false;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("PS_"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The app started again: a new ReaderManager for it, once its start-up clean-up of the databases has run. */
    public static void restart() throws Exception {
        Field instance = ReaderManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
        // The start-up's clean-ups run on the serial worker: this runs after them.
        AtomicBoolean after = new AtomicBoolean();
        PSThreadManager.getInstance().submit(() -> after.set(true), true, true);
        assertTrue(waitFor(after::get, 10000));
    }

    /** Starts the content server on a free port and points the app's base-URL setting at it. */
    public static String startServer() throws Exception {
        ContentServer.stop();
        String base = ContentServer.start(0);
        PSEndpointManager.setBaseUrl(base);
        return base;
    }

    /** Runs the main looper until the condition holds (background threads post to it); false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        return loop(() -> shadowOf(Looper.getMainLooper()).idle(), condition, millis);
    }

    /**
     * Like waitFor, with the main looper's clock going on 50 ms a round (posted delays such as
     * animations and the library's reloads run too).
     */
    public static boolean waitWithClock(BooleanSupplier condition, long millis) {
        return loop(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)), condition, millis);
    }

    private static boolean loop(Runnable step, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step.run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits, without running the main looper (as while the main thread is busy), for the app's background work to end. */
    public static boolean waitForBackground(long millis) {
        int[] idleRounds = {0};
        return loop(() -> { }, () -> (idleRounds[0] = backgroundIdle() ? idleRounds[0] + 1 : 0) > 1, millis);
    }

    /** Lets the app settle for a while. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown text view with this text under the root, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Asserts the view is shown and lies below the bar (its top at or under the bar's bottom on screen). */
    public static void assertBelow(View bar, View view) {
        int[] barAt = new int[2];
        int[] viewAt = new int[2];
        bar.getLocationOnScreen(barAt);
        view.getLocationOnScreen(viewAt);
        assertTrue(view + " at " + viewAt[1] + ", the bar ends at " + (barAt[1] + bar.getHeight()),
                view.isShown() && view.getHeight() > 0 && viewAt[1] >= barAt[1] + bar.getHeight());
    }

    /** A content manager call, given the listener to answer. */
    public interface Call<T extends IContent> {
        void run(IContentManager.IContentListener<T> listener);
    }

    /** Runs a call and waits for its content; fails the test on failure or timeout. */
    public static <T extends IContent> T await(Call<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new IContentManager.IContentListener<T>() {
            @Override
            public void deliverContent(T content) {
                result.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                result.set(exception);
            }
        });
        assertTrue("no answer", waitFor(() -> result.get() != null, 20000));
        if (result.get() instanceof ContentException) {
            throw new AssertionError(String.valueOf(((ContentException) result.get()).getReason()), (Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T content = (T) result.get();
        return content;
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Forgets the FileProvider roots androidx caches statically: each Robolectric test has its own
     * cache dirs, so a share after another test's share would find no root.
     */
    public static void clearFileProviderCache() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
