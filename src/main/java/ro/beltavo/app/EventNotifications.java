/*
 * Keeps the on/off switch and sync state for new-event notifications in a private preferences
 * file, creates the notification channel, and schedules two JobScheduler jobs on EventJobService:
 * a persisted daily check and a one-off baseline sync. enable writes its state before calling
 * schedule, because schedule reads the switch and cursor back from the same preferences. enable
 * and disable both replace the generation string with a new random UUID, so a generation read
 * earlier no longer matches.
 */
package ro.beltavo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

final class EventNotifications {
  static final String PREF = "visit-dobrogea-events";
  /**
   * Job ids for the daily check and the one-off baseline sync; BASELINE is also the notification
   * id that disable cancels.
   */
  static final int JOB = 31031, BASELINE = 31032;
  static final String CHANNEL = "vd-events";
  /**
   * One row per language in the order text uses (ro, en, fr, de, es), each with 11 strings at
   * indexes 0 to 10: prompt title, subtitle, explanation, enable, decline, enabled confirmation,
   * turn-off, settings, notification title, notification body and blocked warning.
   */
  static final String[][] TEXT = {
    {"Notificări evenimente", "Află când publicăm evenimente noi", "Aplicația verifică o dată la 24 de ore. Android poate amâna verificarea pentru baterie. Prima sincronizare pornește de la evenimentele existente, fără notificări pentru acestea. Poți opri notificările oricând.", "Activează", "Nu acum", "Notificările pentru evenimente sunt activate.", "Oprește notificările", "Setări Android", "Evenimente noi în Dobrogea", "Deschide calendarul pentru detalii.", "Notificările sunt oprite în Android. Le poți permite din setări."},
    {"Event notifications", "Hear about newly published events", "The app checks once every 24 hours. Android may delay checks to save battery. The first sync skips existing events. You can turn notifications off at any time.", "Enable", "Not now", "Event notifications are enabled.", "Turn off notifications", "Android settings", "New events in Dobrogea", "Open the calendar for details.", "Notifications are blocked in Android. You can allow them in settings."},
    {"Notifications d’événements", "Découvrez les événements nouvellement publiés", "L’application vérifie une fois toutes les 24 heures. Android peut retarder la vérification pour économiser la batterie. La première synchronisation ignore les événements existants. Vous pouvez désactiver les notifications à tout moment.", "Activer", "Pas maintenant", "Les notifications d’événements sont activées.", "Désactiver les notifications", "Réglages Android", "Nouveaux événements en Dobrogée", "Ouvrez le calendrier pour en savoir plus.", "Les notifications sont bloquées dans Android. Vous pouvez les autoriser dans les réglages."},
    {"Event-Benachrichtigungen", "Neu veröffentlichte Veranstaltungen entdecken", "Die App prüft einmal alle 24 Stunden. Android kann die Prüfung verzögern, um Akku zu sparen. Bei der ersten Synchronisierung werden bestehende Veranstaltungen übersprungen. Benachrichtigungen lassen sich jederzeit ausschalten.", "Aktivieren", "Jetzt nicht", "Event-Benachrichtigungen sind aktiviert.", "Benachrichtigungen ausschalten", "Android-Einstellungen", "Neue Events in Dobrogea", "Öffnen Sie den Kalender für weitere Informationen.", "Benachrichtigungen sind in Android gesperrt. Sie können sie in den Einstellungen erlauben."},
    {"Notificaciones de eventos", "Descubre los eventos recién publicados", "La aplicación comprueba una vez cada 24 horas. Android puede retrasar las comprobaciones para ahorrar batería. La primera sincronización omite los eventos existentes. Puedes desactivar las notificaciones cuando quieras.", "Activar", "Ahora no", "Las notificaciones de eventos están activadas.", "Desactivar notificaciones", "Ajustes de Android", "Nuevos eventos en Dobrogea", "Abre el calendario para ver los detalles.", "Android bloquea las notificaciones. Puedes permitirlas en los ajustes."}
  };

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
  /**
   * Defaults to false, so schedule does nothing until enable has run.
   */
  static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", false); }
  static void channel(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    m.createNotificationChannel(new NotificationChannel(CHANNEL, "Visit Dobrogea · Evenimente", NotificationManager.IMPORTANCE_DEFAULT));
  }
  static boolean permitted(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    NotificationChannel ch = m.getNotificationChannel(CHANNEL);
    // A channel that does not exist yet counts as allowed; only an app-wide block or this channel
    // set to IMPORTANCE_NONE returns false.
    return m.areNotificationsEnabled() && (ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }
  static void enable(Context c) {
    channel(c);
    // Cursor -1 marks that no baseline exists, and removing epoch drops the last observed value,
    // so the next sync starts over from the current events. apply() updates the in-memory
    // preferences at once, which lets schedule below see enabled=true.
    prefs(c).edit().putBoolean("enabled", true).putLong("cursor", -1).putString("generation", UUID.randomUUID().toString()).remove("epoch").apply();
    schedule(c);
  }
  static void disable(Context c) {
    // Only the switch and generation change here; the cursor stays as it was, and the next enable
    // resets it anyway.
    prefs(c).edit().putBoolean("enabled", false).putString("generation", UUID.randomUUID().toString()).apply();
    c.getSystemService(JobScheduler.class).cancel(JOB);
    c.getSystemService(JobScheduler.class).cancel(BASELINE);
    c.getSystemService(NotificationManager.class).cancel(BASELINE);
  }
  static void schedule(Context c) {
    if (!enabled(c)) return;
    JobScheduler js = c.getSystemService(JobScheduler.class);
    ComponentName cn = new ComponentName(c, EventJobService.class);
    // Scheduled only when not already pending, so calling schedule again does not restart the
    // 24-hour period; the job may run anywhere in the last hour of each period and is persisted
    // across reboots.
    if (js.getPendingJob(JOB) == null) js.schedule(new JobInfo.Builder(JOB, cn).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(24 * 3600000L, 3600000L).setPersisted(true).build());
    // A negative cursor means no baseline yet: run a one-off sync soon.
    if (prefs(c).getLong("cursor", -1) < 0 && js.getPendingJob(BASELINE) == null) js.schedule(new JobInfo.Builder(BASELINE, cn).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1000).build());
  }
  static String text(String lang, int i) {
    // An unknown or null language code gives -1 and falls back to row 0, Romanian; for example
    // "it" gives Romanian text. An i outside 0..10 throws ArrayIndexOutOfBoundsException.
    int n = Math.max(Arrays.asList("ro","en","fr","de","es").indexOf(lang), 0);
    return TEXT[n][i];
  }
}
