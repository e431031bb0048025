/*
 * Field-name constants for input records. They cover dates, the order, plan, task and sequence
 * keys, stock fields such as warehouse, lot, sublot, unity and amount, the request numbers, and
 * status fields isDone and isSyncLocked. A nested group gives dotted paths into each input's
 * occurrences list.
 */
package br.com.lorratia.mnt.sync.model;

public final class InputFields {

    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String QUOTATION = "quotation";
    public static final String ORDER = "order";
    public static final String SEQUENCE = "sequence";
    public static final String PLAN = "plan";
    public static final String TASK = "task";
    public static final String USE_CALENDAR = "useCalendar";
    public static final String RESOURCE_AMOUNT = "resourceAmount";
    public static final String CODE = "code";
    public static final String TYPE = "type";
    public static final String WAREHOUSE = "warehouse";
    public static final String SUBLOT = "sublot";
    public static final String LOT = "lot";
    public static final String UNITY = "unity";
    public static final String DESTINY = "destiny";
    public static final String AMOUNT = "amount";
    public static final String LOCATION = "location";
    /**
     * KEY_TASK and KEY_CODE are separate fields from TASK and CODE. A query on one of these does
     * not match values held in the other.
     */
    public static final String KEY_TASK = "keyTask";
    public static final String KEY_CODE = "keyCode";
    public static final String OPERATION = "operation";
    public static final String TASK_SEQUENCE = "taskSequence";
    public static final String SERIAL_NUMBER = "serialNumber";
    /**
     * The num/item constants come in pairs (scNum/scItem, saNum/saItem,
     * warehouseRequest/warehouseItem), so a lookup by item usually filters on both fields of its
     * pair.
     */
    public static final String SC_NUM = "scNum";
    public static final String SC_ITEM = "scItem";
    public static final String SA_NUM = "saNum";
    public static final String SA_ITEM = "saItem";
    public static final String STORE = "store";
    public static final String PERCENT = "percent";
    public static final String IS_DONE = "isDone";
    public static final String WAREHOUSE_REQUEST = "warehouseRequest";
    public static final String WAREHOUSE_ITEM = "warehouseItem";
    public static final String NOTE = "note";
    public static final String IS_SYNC_LOCKED = "isSyncLocked";

    /**
     * Names for the occurrences list of an input and for each field of its elements.
     */
    public static final class OCCURRENCES {

        /**
         * $ is the list field itself. The constants after it prefix "occurrences." so Realm
         * queries reach into the linked objects.
         */
        public static final String $ = "occurrences";
        public static final String PROBLEM = "occurrences.problem";
        public static final String CAUSE = "occurrences.cause";
        public static final String SOLUTION = "occurrences.solution";
        /**
         * occurrences.operation and occurrences.sequence differ from the top-level operation and
         * sequence, so the prefix decides which level a query filters.
         */
        public static final String RECNO = "occurrences.recno";
        public static final String KEY_CAUSE = "occurrences.keyCause";
        public static final String KEY_SOLUTION = "occurrences.keySolution";
        public static final String OPERATION = "occurrences.operation";
        public static final String NOTE = "occurrences.note";
        public static final String SEQUENCE = "occurrences.sequence";

    }

}
