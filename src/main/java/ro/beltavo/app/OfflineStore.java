/*
 * Stores page snapshots as files named by the SHA-256 of their URL: a snapshot is written to the
 * .tmp file from pending, then commit checks its size and renames it to .mht, and retain and trim
 * remove unwanted files.
 */
package ro.beltavo.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** SHA-256 named MHTML snapshots with a size limit per file and a cap on their number. */
public final class OfflineStore {
  public static final long MAX_BYTES = 15L * 1024 * 1024;
  public static final int MAX_ARCHIVES = 60;
  private final File dir;

  public OfflineStore(File filesDir) { dir = new File(filesDir, "offline"); }

  /**
   * Gives 64 lowercase hex characters, so every URL maps to a fixed-length file name.
   */
  public static String key(String url) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : d) out.append(String.format("%02x", b));
      return out.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public File file(String url) { return new File(dir, key(url) + ".mht"); }
  /**
   * Creates the directory as a side effect, so the caller can write the temp file straight away.
   */
  public File pending(String url) { dir.mkdirs(); return new File(dir, key(url) + ".tmp"); }
  public boolean has(String url) { File f = file(url); return f.isFile() && f.length() > 0; }
  public void delete(String url) { file(url).delete(); pending(url).delete(); }

  public boolean commit(String url) {
    File tmp = pending(url), done = file(url);
    // Accepts 1 byte up to MAX_BYTES, 15 MiB or 15,728,640 bytes; anything else is discarded.
    if (!tmp.isFile() || tmp.length() == 0 || tmp.length() > MAX_BYTES) {
      tmp.delete(); return false;
    }
    // The old snapshot is removed first so the rename has no existing target; if the rename then
    // fails, that URL is left with no snapshot.
    done.delete();
    if (!tmp.renameTo(done)) { tmp.delete(); return false; }
    trim();
    return true;
  }

  public void retain(Set<String> urls) {
    File[] files = dir.listFiles(); if (files == null) return;
    HashSet<String> keep = new HashSet<>();
    for (String u : urls) keep.add(key(u) + ".mht");
    // Also deletes every .tmp file, even one for a kept URL.
    for (File f : files) if (!keep.contains(f.getName())) f.delete();
  }

  // Drops the oldest snapshots beyond MAX_ARCHIVES.
  private void trim() {
    File[] files = dir.listFiles((d, n) -> n.endsWith(".mht")); if (files == null) return;
    if (files.length <= MAX_ARCHIVES) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    // Sorted oldest first, so with 63 snapshots the first 3 are deleted.
    for (int i = 0; i < files.length - MAX_ARCHIVES; i++) files[i].delete();
  }
}
