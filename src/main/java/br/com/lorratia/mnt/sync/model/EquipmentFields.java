/*
 * Field-name constants for equipment records, including the cost center, location, work center and
 * family, plus a nested group for the equipment's counters list.
 */
package br.com.lorratia.mnt.sync.model;

public final class EquipmentFields {

    public static final String CODE = "code";
    public static final String NAME = "name";
    public static final String COST_CENTER = "costCenter";
    public static final String COST_CENTER_NAME = "costCenterName";
    public static final String LOCATION = "location";
    /**
     * LOCATION and LOCALIZATION name two different fields, so a query must use the one it means.
     */
    public static final String LOCALIZATION = "localization";
    public static final String WORK_CENTER_CODE = "workCenterCode";
    public static final String WORK_CENTER_NAME = "workCenterName";
    public static final String FAMILY_CODE = "familyCode";
    public static final String BAR_CODE = "barCode";
    public static final String BLOCKED = "blocked";
    public static final String HAS_IMAGE = "hasImage";
    public static final String FINISH_ORDER_COUNTERS = "finishOrderCounters";

    /**
     * Dotted names such as "counters.name" reach a field of each object in the counters list, as
     * Realm link queries do.
     */
    public static final class COUNTERS {

        /**
         * $ names the list field itself, for use where the whole relation is meant rather than one
         * of its fields.
         */
        public static final String $ = "counters";
        public static final String NAME = "counters.name";
        public static final String VALUE = "counters.value";
        public static final String LIMIT = "counters.limit";
        public static final String DATE = "counters.date";

    }

}
