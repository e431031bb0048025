/*
 * Names the fields of an occurrence record as string constants, so callers can refer to each by
 * constant rather than by literal.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings("WeakerAccess")
public final class OccurrenceFields {
  public static final String RECNO = "recno";
  public static final String SOLUTION = "solution";
  public static final String CAUSE = "cause";
  public static final String NOTE = "note";
  /**
   * KEY_CAUSE and KEY_SOLUTION name fields separate from CAUSE and SOLUTION.
   */
  public static final String KEY_CAUSE = "keyCause";
  public static final String KEY_SOLUTION = "keySolution";
  public static final String SEQUENCE = "sequence";
  public static final String PROBLEM = "problem";
  public static final String OPERATION = "operation";
}
