/*
 * Constant string keys for the fields of a request order record. They cover situation and order
 * code, cost center, service, location, equipment, start and end date-times, type, sequence,
 * status flags, and links to a service request, plan and work center.
 */
package br.com.lorratia.mnt.sync.model.service.request;

/**
 * Holds only static String constants; nothing here reads, checks or groups the values.
 */
public final class RequestOrderFields {
    public static final String SITUATION = "situation";
    public static final String ORDER_CODE = "orderCode";
    public static final String COST_CENTER_CODE = "costCenterCode";
    public static final String COST_CENTER_NAME = "costCenterName";
    public static final String SERVICE_CODE = "serviceCode";
    public static final String SERVICE_NAME = "serviceName";
    public static final String LOCATION = "location";
    public static final String EQUIPMENT_CODE = "equipmentCode";
    public static final String EQUIPMENT_NAME = "equipmentName";
    public static final String START_DATE_TIME = "startDateTime";
    public static final String END_DATE_TIME = "endDateTime";
    public static final String TYPE = "type";
    public static final String SEQUENCE = "sequence";
    public static final String FINISHED = "finished";
    public static final String CANCELED = "canceled";
    public static final String OBSERVATION = "observation";
    public static final String IS_SYNC_LOCKED = "isSyncLocked";
    public static final String SERVICE_REQUEST = "serviceRequest";
    public static final String PLAN = "plan";
    public static final String WORK_CENTER_CODE = "workCenterCode";
}
