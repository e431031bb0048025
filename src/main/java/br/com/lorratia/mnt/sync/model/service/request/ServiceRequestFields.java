/*
 * Constant string keys for a service request record. They cover the local id, requester, cost
 * center, equipment, service type, location, description, on-time service, solution, counters,
 * situation, executor, priority, timing and feedback, plus one flag key for each pending
 * synchronization step.
 */
package br.com.lorratia.mnt.sync.model.service.request;

/**
 * The annotation only silences an inspection warning about narrowing the visibility of these
 * public constants; it changes no behaviour.
 */
@SuppressWarnings("WeakerAccess")
public final class ServiceRequestFields {
    public static final String LOCAL_ID = "localId";
    public static final String REQUESTER_CODE = "requesterCode";
    public static final String REQUESTER_NAME = "requesterName";
    public static final String TELEPHONE_EXTENSION = "telephoneExtension";
    public static final String COST_CENTER = "costCenter";
    public static final String EQUIPMENT = "equipment";
    public static final String SERVICE_REQUEST = "serviceRequest";
    public static final String SERVICE_TYPE = "serviceType";
    /**
     * Several key texts are not unique across these classes: location, situation and
     * serviceRequest also appear in RequestOrderFields, executor in ExecutorFields, serviceType in
     * ServiceTypeFields and costCenter in WorkCenterFields.
     */
    public static final String LOCATION = "location";
    public static final String DESCRIPTION = "description";
    public static final String ON_TIME_SERVICE = "onTimeService";
    public static final String ON_TIME_DESCRIPTION = "onTimeDescription";
    public static final String SOLUTION = "solution";
    public static final String COUNTER = "counter";
    public static final String SECOND_COUNTER = "secondCounter";
    public static final String NEED_DESCRIPTION = "needDescription";
    public static final String SITUATION = "situation";
    public static final String EXECUTOR = "executor";
    public static final String EXECUTOR_NAME = "executorName";
    public static final String PRIORITY = "priority";
    public static final String DURATION = "duration";
    public static final String NEED_FEEDBACK = "needFeedback";
    public static final String DATE_TIME = "dateTime";
    public static final String FINISH = "finish";
    /**
     * The seven IS_AWAITING_* keys cover finish, creation, creation edit, distribute, distribute
     * edit, delete and feedback, each under its own key.
     */
    public static final String IS_AWAITING_FINISH_SYNC = "isAwaitingFinishSync";
    public static final String IS_AWAITING_CREATION_SYNC = "isAwaitingCreationSync";
    public static final String IS_AWAITING_CREATION_EDIT_SYNC = "isAwaitingCreationEditSync";
    public static final String IS_AWAITING_DISTRIBUTE_SYNC = "isAwaitingDistributeSync";
    public static final String IS_AWAITING_DISTRIBUTE_EDIT_SYNC = "isAwaitingDistributeEditSync";
    public static final String IS_AWAITING_DELETE_SYNC = "isAwaitingDeleteSync";
    public static final String IS_AWAITING_FEEDBACK_SYNC = "isAwaitingFeedbackSync";
}
