/*
 * Names the permission keys the app checks against the user's stored permissions;
 * SessionService.hasPermission matches each constant by its identifier.
 */
package br.com.lorratia.mnt.services.business

/**
 * identifier must equal the stored key exactly, since lookup is a set membership test; renaming a
 * constant leaves matching unchanged, while changing an identifier changes which key it matches.
 */
enum class PortalTreePermission(val identifier: String) {
    CREATE_ORDER_CORR("create-order-corr"),
    CREATE_ORDER_PREV("create-order-prev"),
    EDIT_ORDER_CORR("edit-order-corr"),
    EDIT_ORDER_PREV("edit-order-prev"),
    CANCEL_ORDER("cancel-order"),
    FINISH_ORDER("finish-order"),
    PREV_INPUT_PRODUCT("prev-input-product"),
    PREV_INPUT_THIRDPART("prev-input-thirdpart"),
    PREV_INPUT_TOOL("prev-input-tool"),
    PREV_INPUT_LABOR("prev-input-labor"),
    PREV_INPUT_SPECIALIT("prev-input-specialit"),
    PREV_CHECKLIST("prev-checklist"),
    DONE_INPUT_PRODUCT("done-input-product"),
    DONE_INPUT_THIRDPART("done-input-thirdpart"),
    DONE_INPUT_TOOL("done-input-tool"),
    DONE_INPUT_LABOR("done-input-labor"),
    DONE_CHECKLIST("done-checklist"),
    OCCURRENCES("occurrences"),
    CREATE_SS("create-ss"),
    EDIT_SERVICE_REQUEST("edit-service-request"),
    DISTRIBUTE_SS("distribute-ss"),
    FINISH_SS("finish-ss"),
    GENERATE_SS_OS("generate-ss-os"),
    COUNTERS_APPOINTMENT("counters-appointment"),
    LOCATION_SS("location-ss"),
    LOCATION_ORDER("location-order");
}
