/*
 * Pure checks for self-updates: whether a manifest entry is acceptable, whether it is newer and
 * installable, and whether a check is due.
 */
package ro.beltavo.app;

import java.net.URI;

/** Checks update manifests: version fields, package name, SHA-256 and the exact APK address. */
public final class UpdatePolicy {
  public static final String PACKAGE = "ro.beltavo.app.test";
  public static final String PAGE = "https://beltavo.ro/aplicatie/";
  public static final String MANIFEST = PAGE + "version.json";

  public static boolean valid(long code, String name, String pkg, long minSdk, String apkUrl, String sha) {
    if (code < 1 || code > Integer.MAX_VALUE || minSdk < 26 || minSdk > 100
        || !PACKAGE.equals(pkg) || name == null || !name.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")
        || sha == null || !sha.matches("[a-fA-F0-9]{64}")) return false;
    try {
      URI u = new URI(apkUrl);
      // For name 1.2.3 only path /aplicatie/releases/Visit-Dobrogea-1.2.3.apk passes, over HTTPS
      // on the exact host, with no port, query or fragment.
      return "https".equals(u.getScheme()) && "beltavo.ro".equals(u.getRawAuthority())
        && u.getRawQuery() == null && u.getRawFragment() == null
        && ("/aplicatie/releases/Visit-Dobrogea-" + name + ".apk").equals(u.getRawPath());
    } catch (Exception e) { return false; }
  }

  public static boolean newer(long remote, long installed, long minSdk, long device) {
    return remote > installed && minSdk <= device;
  }

  public static boolean due(long now, long last, long interval) {
    // A last check of 0 or less, or a clock now before last, counts as due.
    return last <= 0 || now < last || now - last >= interval;
  }
}
