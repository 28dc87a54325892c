/*
 * Sorts a URL into INTERNAL, EXTERNAL or BLOCKED; malformed input, a missing scheme and any
 * unlisted scheme all end as BLOCKED.
 */
package ro.beltavo.app;

import java.net.URI;
import java.util.Locale;

/** Keeps only first-party HTTPS pages inside the app; other web links and OS URIs go to other apps. */
public final class NavigationPolicy {
  public enum Target { INTERNAL, EXTERNAL, BLOCKED }

  public static Target target(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      String scheme = uri.getScheme();
      // User info blocks the link whatever the host.
      if (scheme == null || uri.getRawUserInfo() != null) return Target.BLOCKED;
      scheme = scheme.toLowerCase(Locale.ROOT);
      if (scheme.equals("https") || scheme.equals("http")) {
        String host = uri.getHost();
        if (host == null) return Target.BLOCKED;
        boolean first = host.equalsIgnoreCase("beltavo.ro")
          || host.equalsIgnoreCase("www.beltavo.ro");
        if (!first) return Target.EXTERNAL;
        // First-party links must use HTTPS on the default port: http on the first-party host is
        // blocked, and an explicit :443 is accepted.
        if (!scheme.equals("https") || (uri.getPort() != -1 && uri.getPort() != 443)) {
          return Target.BLOCKED;
        }
        String path = uri.getPath();
        // PDF paths are matched case-insensitively and leave the app, so /ghid.PDF goes EXTERNAL.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf")
          ? Target.EXTERNAL
          : Target.INTERNAL;
      }
      if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("geo")) {
        return Target.EXTERNAL;
      }
    } catch (Exception ignored) {}
    return Target.BLOCKED;
  }
}
