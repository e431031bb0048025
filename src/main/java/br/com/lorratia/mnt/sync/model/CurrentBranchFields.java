/*
 * Field-name constants for the current-branch record. It groups the enterprise, branch, worker,
 * executor and requester codes and names with a set of per-branch settings such as multipleOrders,
 * useTask and customTimeOut.
 */
package br.com.lorratia.mnt.sync.model;

public final class CurrentBranchFields {

    /**
     * The enterprise constants share the "enterprise" prefix and the branch constants share
     * "branchCode"/"branchName", so every field name here stays unique within the one record.
     */
    public static final String ENTERPRISE_CODE = "enterpriseCode";
    public static final String ENTERPRISE_FANTASY_NAME = "enterpriseFantasyName";
    public static final String ENTERPRISE_CREATED_AT = "enterpriseCreatedAt";
    public static final String BRANCH_CODE = "branchCode";
    public static final String BRANCH_NAME = "branchName";
    public static final String WORKER_CODE = "workerCode";
    public static final String WORKER_NAME = "workerName";
    public static final String SPECIALITY = "speciality";
    public static final String EXECUTOR_CODE = "executorCode";
    public static final String EXECUTOR_NAME = "executorName";
    public static final String REQUESTER_CODE = "requesterCode";
    public static final String REQUESTER_NAME = "requesterName";
    /**
     * From here down the constants name settings fields rather than identity fields.
     */
    public static final String MULTIPLE_ORDERS = "multipleOrders";
    public static final String FAILURE_CONTROL = "failureControl";
    public static final String PREVENTIVE_FOR_REQUEST = "preventiveForRequest";
    public static final String SURVEY_REQUEST = "surveyRequest";
    public static final String LOCALIZATION = "localization";
    public static final String FACILITIES = "facilities";
    public static final String USE_TASK = "useTask";
    public static final String IS_VALID_FOR_ORDER = "isValidForOrder";
    public static final String IS_VALID_FOR_REQUEST = "isValidForRequest";
    public static final String CUSTOM_TIME_OUT = "customTimeOut";

}
