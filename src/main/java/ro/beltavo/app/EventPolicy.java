/*
 * Two pure checks on the event feed's sync state, with no Android calls.
 */
package ro.beltavo.app;

/** Pure event-feed decisions. */
public final class EventPolicy {
  public static boolean baseline(String saved, String current, long cursor, long observedEpoch) {
    return cursor < 0 || saved == null || !saved.equals(current) || observedEpoch < cursor;
  }

  /**
   * True only for ids in (cursor, latest]: with cursor 10 and latest 15, ids 11 to 15 pass.
   */
  public static boolean fresh(long id, long cursor, long latest) {
    return id > cursor && id <= latest && id > 0;
  }
}
