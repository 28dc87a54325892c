/*
 * Robolectric tests of the app's update check against a local HTTPS stub process. Tests that need
 * a server call serve, which writes a version.json with the given versionCode and sha into a temp
 * folder and starts StubServer on it; stop ends that process after each test. The await helper
 * polls a condition while idling the main looper, and manual triggers a check through the updates
 * URL and waits for a given toast.
 */
package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Shared by serve and stop; null until a test calls serve.
     */
    static Process stub;

    // Starts stubs/StubServer.java, as the README does, on a folder holding the given version.json.
    static Path serve(String versionCode, String sha) throws Exception {
        Path site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("aplicatie"));
        // Both replacements need the exact template text; if either is absent, that field keeps
        // the template value without any error.
        Files.writeString(site.resolve("aplicatie/version.json"), Files.readString(Path.of("stubs/site/aplicatie/version.json"))
                .replace("\"versionCode\": 2", "\"versionCode\": " + versionCode).replace("0f1e2d", sha));
        stub = new ProcessBuilder("java", "stubs/StubServer.java", site.toString(), "target/stub").start();
        // readLine blocks until the stub prints its line after server.start, so requests made
        // afterwards are answered; a stub that dies first gives null and fails here.
        assertEquals("ready", new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine());
        return site;
    }

    @After
    public void stop() throws Exception {
        if (stub == null) return;
        stub.destroy();
        stub.waitFor();
    }

    static void await(BooleanSupplier done) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s; on timeout it returns quietly, so callers
        // assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void startOffersNewerVersionOnce() throws Exception {
        serve("2", "0f1e2d");
        MainActivity activity = LaunchTest.launch();
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(AppUpdates.text("ro", 4) + " 1.1", shadowOf(offer).getTitle().toString());
        assertEquals(AppUpdates.text("ro", 6), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(UpdatePolicy.PAGE, page.getDataString());

        long attempt = activity.getSharedPreferences("visit-dobrogea-updates", 0).getLong("attempt", 0);
        // The second launch must leave the stored attempt unchanged; the short pause keeps a
        // time-derived value from matching by chance.
        Thread.sleep(5);
        LaunchTest.launch();
        assertEquals(attempt, activity.getSharedPreferences("visit-dobrogea-updates", 0).getLong("attempt", 0));
    }

    @Test
    public void manualCheckReportsUpToDateAndFailures() throws Exception {
        Path site = serve("1", "0f1e2d");
        MainActivity activity = LaunchTest.launch();
        // The automatic check at start runs first; a manual one is ignored while it runs.
        await(() -> activity.getSharedPreferences("visit-dobrogea-updates", 0).getLong("success", 0) != 0);
        manual(activity, AppUpdates.text("ro", 3));
        // The stub reads files on each request, so the next check sees this reduced file.
        Files.writeString(site.resolve("aplicatie/version.json"), "{\"schema\": 1, \"versionCode\": 9}");
        manual(activity, AppUpdates.text("ro", 2));
        // With the server gone, this check fails to connect and must show the same toast.
        stop();
        manual(activity, AppUpdates.text("ro", 2));
    }

    @Test
    public void automaticCheckWithServerDownSaysNothing() throws Exception {
        LaunchTest.launch();
        // A fixed wait, since the absence of a dialog or toast cannot be polled for.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    static void manual(MainActivity activity, String toast) throws Exception {
        // Clears earlier toasts so a previous check's toast cannot satisfy the await.
        ShadowToast.reset();
        BrowsingTest.open(activity, LocalPolicy.ORIGIN + "/action/updates");
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
