/*
 * Checks a remote version manifest for a newer build and, when one qualifies, prompts the user to
 * open the download page. check runs on the UI thread, hands the network call to a background
 * thread through fetch, then returns to the UI thread with runOnUiThread to compare version codes
 * and show toasts or a dialog. The times of attempts, successes and the last prompted version live
 * in a private SharedPreferences file, so throttling carries across restarts. The running flag
 * keeps one check in flight per instance, and text supplies the localized strings both paths show.
 */
package ro.beltavo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Rows are languages in the order ro, en, fr, de, es, matching the list in text, and columns
     * are message slots 0 to 7. check reads slots 1 to 7 by position, so every row must keep all
     * eight entries in the same order.
     */
    private static final String[][] TEXT = {
        {"Actualizări aplicație", "Verific versiunea…", "Nu am putut verifica actualizările. Încearcă din nou cu internet.", "Ai cea mai recentă versiune compatibilă disponibilă.", "Visit Dobrogea", "Este disponibilă o versiune nouă. Deschide pagina oficială, descarcă aplicația și confirmă actualizarea în Android. Nu dezinstala versiunea existentă: astfel păstrezi locurile salvate.", "Mai târziu", "Deschide pagina"},
        {"App updates", "Checking for updates…", "Unable to check for updates. Try again when connected.", "You have the latest compatible version available.", "Visit Dobrogea", "A new version is available. Open the official page, download the app and confirm the update in Android. Keep the existing app installed to retain your saved places.", "Later", "Open page"},
        {"Mises à jour", "Recherche de mises à jour…", "Impossible de vérifier les mises à jour. Réessayez avec une connexion internet.", "Vous disposez de la dernière version compatible disponible.", "Visit Dobrogea", "Une nouvelle version est disponible. Ouvrez la page officielle, téléchargez l’application et confirmez la mise à jour dans Android. Ne désinstallez pas l’application pour conserver vos favoris.", "Plus tard", "Ouvrir la page"},
        {"App-Updates", "Updates werden gesucht…", "Updates konnten nicht geprüft werden. Versuchen Sie es mit Internetverbindung erneut.", "Sie haben die neueste verfügbare kompatible Version.", "Visit Dobrogea", "Eine neue Version ist verfügbar. Öffnen Sie die offizielle Seite, laden Sie die App herunter und bestätigen Sie das Update in Android. Deinstallieren Sie die bisherige App nicht, damit Ihre gespeicherten Orte erhalten bleiben.", "Später", "Seite öffnen"},
        {"Actualizaciones", "Buscando actualizaciones…", "No se pudieron comprobar las actualizaciones. Inténtalo de nuevo con conexión.", "Tienes la última versión compatible disponible.", "Visit Dobrogea", "Hay una nueva versión disponible. Abre la página oficial, descarga la aplicación y confirma la actualización en Android. No desinstales la aplicación para conservar tus lugares guardados.", "Más tarde", "Abrir página"}
    };

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Set before the worker thread starts and cleared on the UI thread when its result arrives;
     * while it is set, further check calls return at once.
     */
    private boolean running;

    AppUpdates(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("visit-dobrogea-updates", Context.MODE_PRIVATE);
    }

    /**
     * An unknown or null language code gives indexOf -1 and falls back to row 0. For example,
     * text("it", 3) returns the Romanian up-to-date message. An index outside 0..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    static String text(String lang, int index) {
        int row = Arrays.asList("ro", "en", "fr", "de", "es").indexOf(lang);
        return TEXT[row < 0 ? 0 : row][index];
    }

    /**
     * A manual check skips both throttles and the daily prompt limit, and reports progress,
     * failure and up-to-date results through toasts; an automatic check stays silent except for
     * the update dialog.
     */
    void check(boolean manual, String lang) {
        if (running) return;
        long now = System.currentTimeMillis();
        // Automatic checks are throttled; manual checks always run.
        if (!manual && !UpdatePolicy.due(now, prefs.getLong("attempt", 0), 3600000L)) {
            return;
        }
        // The last-success time is checked against 21600000 ms (six hours), while the attempt time
        // above uses 3600000 ms (one hour). An automatic check goes ahead only when
        // UpdatePolicy.due accepts both.
        if (!manual && !UpdatePolicy.due(now, prefs.getLong("success", 0), 21600000L)) {
            return;
        }
        running = true;
        // The attempt time is written before the network call, so a failing or hanging fetch still
        // counts toward the attempt throttle.
        prefs.edit().putLong("attempt", now).apply();
        if (manual) Toast.makeText(activity, text(lang, 1), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            JSONObject loaded = null;
            // Any failure, including a manifest that fetch rejects, becomes null and is handled on
            // the UI thread as a failed check.
            try { loaded = fetch(); } catch (Exception ignored) {}
            JSONObject remote = loaded;
            activity.runOnUiThread(() -> {
                // Cleared before the finishing test, so a later check can run even when this
                // result is thrown away.
                running = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (remote == null) {
                    if (manual) Toast.makeText(activity, text(lang, 2), Toast.LENGTH_LONG).show();
                    return;
                }
                // Success is recorded as soon as a valid manifest arrives and before versions are
                // compared, so an up-to-date result also resets the six-hour gate.
                prefs.edit().putLong("success", System.currentTimeMillis()).apply();
                try {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    long current = info.versionCode;
                    long remoteCode = remote.getLong("versionCode");
                    // UpdatePolicy.newer receives the remote code, the installed code, the
                    // manifest's minSdk and the device SDK. When it declines, a manual check
                    // reports that the app is up to date.
                    if (!UpdatePolicy.newer(remoteCode, current, remote.getLong("minSdk"), Build.VERSION.SDK_INT)) {
                        if (manual) Toast.makeText(activity, text(lang, 3), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Do not repeat the same automatic prompt more than once a day.
                    if (!manual && prefs.getLong("shownVersion", 0) == remoteCode
                            && !UpdatePolicy.due(System.currentTimeMillis(), prefs.getLong("shownAt", 0), 86400000L)) {
                        return;
                    }
                    // Without window focus no dialog is shown and nothing is recorded, so the next
                    // check may prompt again.
                    if (!activity.hasWindowFocus()) return;
                    // Version and time are stored before the dialog appears, so dismissing it with
                    // the negative button still counts toward the daily limit.
                    prefs.edit().putLong("shownVersion", remoteCode)
                            .putLong("shownAt", System.currentTimeMillis()).apply();
                    new AlertDialog.Builder(activity)
                            .setTitle(text(lang, 4) + " " + remote.getString("versionName"))
                            .setMessage(text(lang, 5))
                            .setNegativeButton(text(lang, 6), null)
                            .setPositiveButton(text(lang, 7), (dialog, which) -> {
                                // If no activity handles the https link, the failure toast is
                                // shown instead of letting the exception escape.
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(UpdatePolicy.PAGE)));
                                } catch (ActivityNotFoundException missingBrowser) {
                                    Toast.makeText(activity, text(lang, 2), Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();
                } catch (Exception problem) {
                    // Catches PackageManager lookup errors and missing or mistyped manifest fields
                    // such as versionName; only manual checks show a toast for them.
                    if (manual) Toast.makeText(activity, text(lang, 2), Toast.LENGTH_LONG).show();
                }
            });
        }, "vd-version-check").start();
    }

    /**
     * Downloads and validates the manifest, throwing IOException for anything it refuses. It runs
     * on the worker thread and can block for up to 8000 ms to connect and 8000 ms per read.
     */
    private static JSONObject fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(UpdatePolicy.MANIFEST).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx answer fails the status test below instead of
        // loading another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("status");
            // A declared length above 16384 bytes is refused before reading. The loop below
            // enforces the same cap when the length is absent or too low. For example, 8 full
            // chunks fill 16384 bytes, and one more 2048-byte read would make 18432, which throws.
            if (connection.getContentLengthLong() > 16384L) {
                throw new IOException("size");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[2048]; int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > 16384) throw new IOException("size");
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject value = new JSONObject(buffer.toString("UTF-8"));
            Object code = value.get("versionCode");
            Object sdk = value.get("minSdk");
            // versionCode and minSdk must be JSON integers. The raw types are checked first
            // because getLong would otherwise coerce a quoted number or a decimal such as 5.0.
            if (!(code instanceof Integer || code instanceof Long)
                    || !(sdk instanceof Integer || sdk instanceof Long)) throw new IOException("number");
            // schema must equal 1, and an absent schema counts as 0. UpdatePolicy.valid receives
            // the remaining fields. A missing string field throws JSONException, which callers
            // treat like any other failure.
            if (value.optInt("schema", 0) != 1 || !UpdatePolicy.valid(value.getLong("versionCode"),
                    value.getString("versionName"), value.getString("packageName"),
                    value.getLong("minSdk"), value.getString("apkUrl"), value.getString("sha256"))) {
                throw new IOException("metadata");
            }
            return value;
        } finally {
            // The connection is released on every path, including the size and metadata
            // rejections.
            connection.disconnect();
        }
    }
}
