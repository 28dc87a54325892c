/*
 * Maps URLs on the WebView asset origin either to a file from a fixed list or to a named app
 * action, and returns null for anything else.
 */
package ro.beltavo.app;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/** Resolves only the WebView paths the app uses; all unknown assets are denied. */
public final class LocalPolicy {
  public static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final List<String> ASSETS = Arrays.asList("index.html","app.css","app.js","hero.webp","sea.webp","nature.webp","brand.png","brand-mark.png","fonts/Inter-400.ttf","fonts/Inter-600.ttf");
  private static final List<String> ACTIONS = Arrays.asList("settings","remove","map","explore","updates","notifications");
  /**
   * Comparing the raw authority with the bare host rejects any port or user info on the origin.
   */
  private static URI trusted(String u) { try { URI x = new URI(u); return "https".equals(x.getScheme())&&ORIGIN.replace("https://","").equals(x.getRawAuthority())?x:null; } catch (Exception e) { return null; } }
  /**
   * Both "/assets/" and "/action/" are 8 characters, so substring(8) keeps the rest of the raw
   * path: /assets/fonts/Inter-400.ttf gives fonts/Inter-400.ttf, while percent-encoded names fail
   * the exact list match. Query and fragment are never read.
   */
  public static String asset(String url) { URI u=trusted(url); if(u==null) return null; String p=u.getRawPath(); if(p==null||!p.startsWith("/assets/")) return null; String a=p.substring(8); return ASSETS.contains(a)?a:null; }
  public static boolean document(String url) { return "index.html".equals(asset(url)); }
  public static String action(String url) { URI u=trusted(url); if(u==null) return null; String p=u.getRawPath(); if(p==null||!p.startsWith("/action/")) return null; String a=p.substring(8); return ACTIONS.contains(a)?a:null; }
}
