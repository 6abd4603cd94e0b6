package com.sollario.readerui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/** Test helper: the content server stand-in on a free port, and waiting on the app's background work. */
public final class AppRun {

    private AppRun() { }

    /** A rule that starts the content server before each test (as startServer) and stops it after. */
    public static TestRule server() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startServer();
            }

            @Override
            protected void after() {
                ContentServer.stop();
            }
        };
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
