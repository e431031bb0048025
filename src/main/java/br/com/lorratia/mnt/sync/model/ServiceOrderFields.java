/*
 * Collects string constants naming fields: flat camelCase names at top level, and in the nested
 * COUNTERS class dotted paths that start with "counters". Each value is a compile-time constant,
 * so it can be used in annotations and switch labels.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings("unused")
public final class ServiceOrderFields {
  public static final String CODE = "code";
  public static final String SERVICE_REQUEST = "serviceRequest";
  public static final String PLAN = "plan";
  public static final String SERVICE = "service";
  public static final String SEQUENCE = "sequence";
  public static final String TYPE = "type";
  public static final String EQUIPMENT = "equipment";
  public static final String LOCATION = "location";
  public static final String FAULT = "fault";
  public static final String EXPECTED_INITIAL_DATE = "expectedInitialDate";
  public static final String EXPECTED_FINAL_DATE = "expectedFinalDate";
  public static final String BOOKMARK = "bookmark";
  public static final String REAL_INITIAL_DATE = "realInitialDate";
  public static final String REAL_FINAL_DATE = "realFinalDate";
  public static final String REAL_STOP_INITIAL_DATE = "realStopInitialDate";
  public static final String REAL_STOP_FINAL_DATE = "realStopFinalDate";
  public static final String ESTIMATED_STOP_INITIAL_DATE = "estimatedStopInitialDate";
  public static final String ESTIMATED_STOP_FINAL_DATE = "estimatedStopFinalDate";
  public static final String FINALIZATION_OBSERVATION = "finalizationObservation";
  public static final String WORK_CENTER = "workCenter";
  public static final String COST_CENTER = "costCenter";
  public static final String CANCELLATION_REASON = "cancellationReason";
  public static final String REASON = "reason";
  public static final String OBSERVATION = "observation";
  /**
   * The isOwner, isDeleteAfterSync and isLocal names keep their "is" prefix as part of the stored
   * string.
   */
  public static final String IS_OWNER = "isOwner";
  public static final String IS_DELETE_AFTER_SYNC = "isDeleteAfterSync";
  public static final String IS_LOCAL = "isLocal";

  public static final String LOCAL_STATE = "localState";

  /**
   * Groups the paths under counters; $ holds the bare field name and each other constant appends a
   * child name after a dot.
   */
  public static final class COUNTERS {
    public static final String $ = "counters";

    /**
     * Concatenating constants folds at compile time, so VALUE is exactly "counters.value";
     * changing $ changes all three paths together.
     */
    public static final String VALUE = $ + ".value";
    public static final String DATE = $ + ".date";
    public static final String TIME = $ + ".time";
  }
}
