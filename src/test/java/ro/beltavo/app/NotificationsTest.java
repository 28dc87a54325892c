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
