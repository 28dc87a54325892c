package ro.beltavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static void answer(MainActivity activity) {
        BrowsingTest.open(activity, LocalPolicy.ORIGIN + "/action/notifications");
        AlertDialog dialog = BrowsingTest.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void actionEnablesAndDisablesTheEventJobs() {
        MainActivity activity = LaunchTest.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(activity);
        assertEquals(EventNotifications.text("ro", 5), ShadowToast.getTextOfLatestToast());
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(2, pending.size());
        for (JobInfo job : pending) assertEquals(EventJobService.class.getName(), job.getService().getClassName());
        assertTrue(jobs.getPendingJob(EventNotifications.JOB) != null && jobs.getPendingJob(EventNotifications.BASELINE) != null);
        answer(activity);
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    static final String FEED = "{\"schema\": 1, \"cursor\": %d, \"epoch\": \"e1\", \"events\": [%s]}";
    static final String EVENT = "{\"seq\": %d, \"url\": \"%s\", \"title\": \"Event %d\"}";

    static void feed(Path site, int cursor, String url) throws Exception {
        StringBuilder events = new StringBuilder();
        for (int i = 1; i <= cursor; i++) events.append(i > 1 ? "," : "").append(String.format(EVENT, i, i == cursor ? url : "https://beltavo.ro/e" + i + "/", i));
        Files.createDirectories(site.resolve("wp-json/vd-app/v1"));
        Files.writeString(site.resolve("wp-json/vd-app/v1/events"), String.format(FEED, cursor, events));
    }

    static void run() throws Exception {
        EventJobService service = Robolectric.buildService(EventJobService.class).create().get();
        Constructor<JobParameters> make = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class);
        service.onStartJob(make.newInstance(null, null, EventNotifications.BASELINE, null, null, null, 0, false, false, false, null, null, null));
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pollRecordsBaselineThenNotifiesFreshEvents() throws Exception {
        Path site = UpdatesTest.serve("1", "0f1e2d");
        try {
            MainActivity activity = LaunchTest.launch();
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            answer(activity);
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            feed(site, 2, "https://beltavo.ro/e2/");
            run();
            assertEquals(2, EventNotifications.prefs(activity).getLong("cursor", -1));
            assertEquals(0, shadowOf(manager).getAllNotifications().size());

            feed(site, 4, "https://example.org/e4/");
            run();
            assertEquals(2, EventNotifications.prefs(activity).getLong("cursor", -1));
            assertEquals(0, shadowOf(manager).getAllNotifications().size());

            feed(site, 4, "https://beltavo.ro/e4/");
            run();
            Notification note = shadowOf(manager).getAllNotifications().get(0);
            assertTrue(note.extras.getString(Notification.EXTRA_TITLE).startsWith(EventNotifications.text("ro", 8)));
            assertTrue(note.extras.getString(Notification.EXTRA_TITLE).contains("(2)"));
            assertEquals(EventNotifications.text("ro", 9), note.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(shadowOf(note.contentIntent).getSavedIntent().getBooleanExtra("openEvents", false));
        } finally {
            UpdatesTest.stub.destroy();
            UpdatesTest.stub.waitFor();
        }
    }

    @Test
    public void openEventsShowsTheEventsSection() {
        Intent tap = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openEvents", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(MainActivity.SECTIONS[MainActivity.EVENTS], shadowOf(activity.web).getLastLoadedUrl());
        MainActivity running = LaunchTest.launch();
        running.onNewIntent(tap);
        assertEquals(MainActivity.SECTIONS[MainActivity.EVENTS], shadowOf(running.web).getLastLoadedUrl());
    }
}
