package com.sollario.readerui;

import android.view.View;
import com.sollario.contentserver.ContentServer;
import com.sollario.readerui.activity.PSContainerActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (an example, not a test: `mvn test` leaves it out): starts the content server stand-in,
 * launches the launcher under Robolectric, prints the screen's visible texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("Content server: " + AppRun.startServer());
        PSContainerActivity activity = Robolectric.buildActivity(PSContainerActivity.class).setup().get();
        AppRun.settle(Long.getLong("start.wait", 8000));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        for (String text : AppRun.visibleTexts(root)) {
            System.out.println("  " + text);
        }
        File shot = new File("target/start.png");
        AppRun.screenshot(root, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        ContentServer.stop();
    }
}
