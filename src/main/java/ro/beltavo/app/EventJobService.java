/*
 * A scheduled job that polls a remote events feed, validates it, and posts one notification
 * summing up events that are new since the stored cursor. onStartJob runs poll on a worker thread
 * registered in jobs by job id. A static lock keeps polls from overlapping, and onStopJob
 * interrupts the worker. The epoch and cursor stored in EventNotifications.prefs mark the last
 * accepted feed position. The generation value stored there is rechecked through active, so a poll
 * drops its results when notifications are disabled, the generation changes or the thread is
 * interrupted.
 */
package ro.beltavo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.beltavo.app.test.R;

public final class EventJobService extends JobService {
    /**
     * Static, so polls started by separate instances of the service in the same process also run
     * one at a time.
     */
    private static final Object GUARD = new Object();
    /**
     * Maps each job id to its worker. remove(key, value) in the worker and remove(key) in
     * onStopJob decide which side ends the job.
     */
    private final ConcurrentHashMap<Integer, Thread> jobs = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false tells JobScheduler the job is already done, so no thread is started when
        // notifications are off.
        if (!EventNotifications.enabled(this)) return false;
        Thread thread = new Thread(() -> {
            boolean reschedule = false;
            try {
                synchronized (GUARD) { poll(); }
            } catch (Exception temporaryFailure) {
                // Retry later only while notifications stay enabled.
                reschedule = EventNotifications.enabled(this);
            } finally {
                // Only a thread that is still registered calls jobFinished. If onStopJob already
                // removed it, or a newer run with the same id replaced it, this thread exits
                // without calling it.
                if (jobs.remove(parameters.getJobId(), Thread.currentThread())) {
                    jobFinished(parameters, reschedule);
                }
            }
        }, "vd-event-check");
        jobs.put(parameters.getJobId(), thread);
        thread.start();
        // Returning true keeps the job running until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Thread thread = jobs.remove(parameters.getJobId());
        if (thread != null) thread.interrupt();
        // The return value asks JobScheduler to reschedule the stopped job only while
        // notifications remain enabled.
        return EventNotifications.enabled(this);
    }

    /**
     * Rechecked after each slow step. Work stops on interrupt, when notifications are switched
     * off, or when the stored generation no longer matches the value captured at the start of
     * poll.
     */
    private boolean active(String generation) {
        return !Thread.currentThread().isInterrupted()
                && EventNotifications.enabled(this)
                && generation.equals(EventNotifications.prefs(this).getString("generation", ""));
    }

    private void poll() throws Exception {
        SharedPreferences prefs = EventNotifications.prefs(this);
        String generation = prefs.getString("generation", "");
        if (!active(generation)) return;
        JSONObject response = fetch();
        // The cursor must be a JSON integer rather than a string or decimal that getLong would
        // coerce, and schema must be 1.
        if (!(response.get("cursor") instanceof Integer || response.get("cursor") instanceof Long)
                || response.optInt("schema") != 1) throw new IOException("schema");
        long currentCursor = response.getLong("cursor");
        String epoch = response.getString("epoch");
        JSONArray events = response.getJSONArray("events");
        // The limits are a non-negative cursor, an epoch of 1 to 100 characters and at most 200
        // events. Any breach fails the whole poll, which may then be rescheduled.
        if (currentCursor < 0 || epoch.length() > 100 || epoch.isEmpty() || events.length() > 200) {
            throw new IOException("feed");
        }
        long previousCursor = prefs.getLong("cursor", -1);
        // When EventPolicy.baseline accepts the stored epoch and cursor against the new ones, the
        // new position is stored and the poll ends without notifying.
        if (EventPolicy.baseline(prefs.getString("epoch", null), epoch, previousCursor, currentCursor)) {
            if (active(generation)) prefs.edit().putString("epoch", epoch).putLong("cursor", currentCursor).apply();
            return;
        }
        // Every event is validated before anything is posted. Sequences must be integers in
        // 1..cursor with no duplicates, and urls must be internal. One bad entry throws, and
        // nothing is stored.
        HashSet<Long> sequences = new HashSet<>();
        int fresh = 0;
        String freshTitle = "";
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            Object sequence = event.get("seq");
            if (!(sequence instanceof Integer || sequence instanceof Long)) throw new IOException("sequence");
            long sequenceValue = event.getLong("seq");
            if (sequenceValue < 1 || sequenceValue > currentCursor || !sequences.add(sequenceValue)) {
                throw new IOException("sequence");
            }
            if (NavigationPolicy.target(event.getString("url")) != NavigationPolicy.Target.INTERNAL) {
                throw new IOException("url");
            }
            if (EventPolicy.fresh(sequenceValue, previousCursor, currentCursor)) {
                fresh++;
                // With several fresh events only the count is shown, so keeping the last title
                // seen is enough for the single-event case.
                freshTitle = event.getString("title");
            }
        }
        if (!active(generation)) return;
        if (fresh > 0 && EventNotifications.permitted(this)) {
            // The language comes from the main app preferences and defaults to "ro".
            String lang = getSharedPreferences("visit-dobrogea", MODE_PRIVATE).getString("lang", "ro");
            PendingIntent open = PendingIntent.getActivity(this, 31032,
                    new Intent(this, MainActivity.class).putExtra("openEvents", true)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // One fresh event shows its own title. More than one shows a generic message, and the
            // count is added to the heading; for example, 3 fresh events give the heading text
            // followed by (3). The body is then cut to 180 characters.
            String body = fresh == 1 ? freshTitle : EventNotifications.text(lang, 9);
            if (body.length() > 180) body = body.substring(0, 180);
            Notification note = new Notification.Builder(this, EventNotifications.CHANNEL).setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(EventNotifications.text(lang, 8) + (fresh > 1 ? " (" + fresh + ")" : ""))
                    .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build();
            // A fixed notification id replaces the previous event notification rather than
            // stacking new ones.
            getSystemService(NotificationManager.class).notify(EventNotifications.BASELINE, note);
        }
        // The position is saved only after notifying. A poll that stops earlier leaves the cursor
        // in place, so the same events count as fresh next time.
        if (active(generation)) prefs.edit().putString("epoch", epoch).putLong("cursor", currentCursor).apply();
    }

    /**
     * Uses a connect timeout of 8000 ms and a read timeout of 10000 ms. Redirects are not
     * followed, and the body is capped at 131072 bytes both by its declared length and while
     * reading.
     */
    private static JSONObject fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://travel-guide.example/wp-json/vd-app/v1/events").openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200
                    || connection.getContentLengthLong() > 131072L) {
                throw new IOException("response");
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[4096]; int read;
                while ((read = input.read(block)) != -1) {
                    // Checking for interruption on each block lets onStopJob cut a slow download
                    // short. The resulting IOException ends the poll.
                    if (Thread.currentThread().isInterrupted()
                            || payload.size() + read > 131072) {
                        throw new IOException("limit");
                    }
                    payload.write(block, 0, read);
                }
            }
            return new JSONObject(payload.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
