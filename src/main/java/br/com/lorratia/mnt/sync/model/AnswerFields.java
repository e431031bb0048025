/*
 * Gives the names of Answer's persisted fields as constants, for use in Realm queries in place of
 * string literals. Each value must match the Answer field name exactly.
 */
package br.com.lorratia.mnt.sync.model;

public final class AnswerFields {

    public static final String ORDER = "order";
    public static final String PLAN = "plan";
    public static final String TASK = "task";
    public static final String CHECKLIST = "checklist";
    public static final String CODE = "code";
    public static final String VALUE = "value";
    public static final String SERVICE_ORDER = "serviceOrder";
    public static final String SERVICE_REQUEST = "serviceRequest";
    /**
     * This names the field isLocal, not its accessor isLocal() or setIsLocal.
     */
    public static final String IS_LOCAL = "isLocal";


}
