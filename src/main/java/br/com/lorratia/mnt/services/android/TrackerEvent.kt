/*
 * Lists the analytics events the app can report, each constant pairing a fixed snake_case id with
 * a human-readable description. Constants are grouped by area: screen and drawer clicks, rejection
 * messages, service request and order lifecycle, input inclusion and deletion, pictures, counter
 * appointments, order and request filters, and OS sync outcomes. Nothing here sends events; the
 * enum only supplies the values.
 */
package br.com.lorratia.mnt.services.android

/**
 * id is the key that tells events apart and differs for every constant, while description is free
 * text and repeats in places, so code that must distinguish events should compare id. Inserting a
 * constant shifts the ordinal of every later one, but no id changes.
 */
enum class TrackerEvent(val id: String, val description: String) {

    /**
     * Onboarding, help and settings events; each id here is the constant name in lower case, the
     * pattern most entries follow.
     */
    FOUND_EASTER_EGG("found_easter_egg", "Has found the logo easter egg"),
    LOGGED_OUT("logged_out", "Logged out"),
    REQUESTED_DEMO("requested_demo", "Has requested a demo"),
    HAS_CLICKED_HELP("has_clicked_help", "Has clicked help"),
    SELECTED_A_BRANCH("selected_a_branch", "Has selected a branch"),
    FIRST_ACCESS_TOUR("first_access_tour", "Saw the first access tour"),
    SAW_VIDEO_TOUR("saw_video_tour", "Saw the video tour"),
    SAW_SLIDER_TOUR("saw_slider_tour", "Saw the slider tour"),
    CLICK_CONFIGURATION_SETTINGS("click_configuration_settings", "Has clicked in the configuration settings"),
    CLICK_INTEGRATE("click_integrate", "Has clicked in integrate button"),

    /**
     * Clicks on drawer and menu buttons; CLICK_ON_LOGOUT records the button press, separate from
     * LOGGED_OUT above.
     */
    CLICK_ON_DRAWER_SYNCHRONIZE("click_on_drawer_synchronize", "Has clicked on drawer synchronize button"),
    CLICK_OPEN_SERVICE_ORDER("click_open_service_order", "Has clicked on the open service order button"),
    CLICK_OPEN_SERVICE_REQUEST("click_open_service_request", "Has clicked on the open service request button"),
    CLICK_ON_ADD_COUNTER("click_on_add_counter", "Has clicked on the add counter button"),
    CLICK_ON_ABOUT("click_on_about", "Has clicked on about button"),
    CLICK_ON_TOUR("click_on_tour", "Has clicked on tour button"),
    CLICK_ON_LOGOUT("click_on_logout", "Has clicked on the logout button"),
    CLICK_ON_CHANGE_BRANCH("click_on_change_branch", "Has clicked on the change branch button"),
    CLICK_ON_TERMS("click_on_terms", "Has clicked in the terms button"),

    /**
     * Recorded when the invalid-for-request, invalid-for-order or invalid-permission-for-group
     * message is shown.
     */
    SAW_INVALID_FOR_REQUEST("saw_invalid_for_request", "Saw the invalid for request message"),
    SAW_INVALID_FOR_ORDER("saw_invalid_for_order", "Saw the invalid for order message"),
    SAW_INVALID_PERMISSION_FOR_GROUP("saw_invalid_permission_for_group", "Saw invalid permission for group"),

    /**
     * Lifecycle actions on service requests and service orders, one constant per action.
     */
    DELETED_SERVICE_REQUEST("deleted_service_request", "Has deleted a service request"),
    CREATED_SERVICE_REQUEST("created_service_request", "Has created a service request"),
    FINISHED_SERVICE_REQUEST("finished_service_request", "Has finished a service request"),
    DISTRIBUTED_SERVICE_REQUEST("distributed_service_request", "Has distributed a service request"),
    SENT_REQUEST_FEEDBACK("sent_request_feedback", "Has sent a feedback about a service request"),
    CANCELED_SERVICE_ORDER("canceled_service_order", "Has canceled a service order"),
    FINISHED_SERVICE_ORDER("finished_service_order", "Has finished a service order"),
    CREATED_SERVICE_ORDER("created_service_order", "Has created a service order"),
    EDITED_SERVICE_ORDER("edited_service_order", "Has edited a service order"),

    USER_NOT_CALM("user_not_calm", "User is not calm!"),
    FAVORITE_ORDER_CLICK("favorite_order_click", "User has clicked on favorite order button"),
    PUT_TASK_IN_PROGRESS("put_task_in_progress", "Put a task in progress"),
    PAUSED_A_TASK("paused_a_task", "Paused the progress of the task"),

    /**
     * Deletions of checklist items and inputs; each has a matching INCLUDED_ constant below with
     * the same suffix.
     */
    DELETED_CHECKLIST_ITEM("deleted_checklist_item", "Has deleted a checklist item"),
    DELETED_PRODUCT("deleted_product", "Has deleted a product input"),
    DELETED_LABOR("deleted_labor", "Has deleted a labor input"),
    DELETED_THIRD_PART("deleted_third_part", "Has deleted a third part input"),
    DELETED_SPECIALTY("deleted_specialty", "Has deleted a specialty input"),
    DELETED_TOOL("deleted_tool", "Has deleted a tool input"),

    /**
     * Cancellation of a service order's inclusion, finalization or cancelation, as opposed to
     * CANCELED_SERVICE_ORDER, which records the order itself being canceled.
     */
    CANCELED_ORDER_INCLUSION("canceled_order_inclusion", "Has canceled a service order inclusion"),
    CANCELED_ORDER_FINALIZATION("canceled_order_finalization", "Has canceled a service order finalization"),
    CANCELED_ORDER_CANCELATION("canceled_order_cancelation", "Has canceled a service order cancelation"),

    INCLUDED_CHECKLIST_ITEM("included_checklist_item", "Has included a checklist item"),
    INCLUDED_PRODUCT("included_product", "Has included a product input"),
    INCLUDED_LABOR("included_labor", "Has included a labor input"),
    INCLUDED_THIRD_PART("included_third_part", "Has included a third part input"),
    INCLUDED_SPECIALTY("included_specialty", "Has included a specialty input"),
    INCLUDED_TOOL("included_tool", "Has included a tool input"),

    /**
     * One event per picture target: request, order or profile.
     */
    HAS_TAKEN_REQUEST_PICTURE("has_taken_request_picture", "Has taken a request picture"),
    HAS_TAKEN_ORDER_PICTURE("has_taken_order_picture", "Has taken a order picture"),
    HAS_TAKEN_PROFILE_PICTURE("has_taken_profile_picture", "Has taken a profile picture"),

    /**
     * Success and error outcomes of the same counter appointment, kept as two ids.
     */
    APPOINTED_COUNTER_SUCCESS("appointed_counter_success", "Appointed counters with success"),
    APPOINTED_COUNTER_ERROR("appointed_counter_error", "Appointed counters with error"),


    /**
     * Here the id begins with filter_order instead of repeating the constant name, so it cannot be
     * derived from the name.
     */
    ORDER_FILTER_EXCLUDE_DELAYED("filter_order_exclude_delayed", "Clicked exclude delayed order filter"),
    /**
     * PREV and CORR are shortened only in the constant names; their ids spell out preventive and
     * corrective.
     */
    ORDER_FILTER_BY_TYPE_PREV("order_filter_by_type_preventive", "Clicked order filter by preventive"),
    ORDER_FILTER_BY_TYPE_CORR("order_filter_by_type_corrective", "Clicked order filter by corrective"),
    /**
     * This description is the same as ORDER_FILTER_BY_EQUIPMENT's, and the TYPE_LOCATION and
     * BY_LOCATION pair also share one, so only id separates them.
     */
    ORDER_FILTER_BY_TYPE_EQUIPMENT("order_filter_by_type_equipment", "Clicked order filter by equipment"),
    ORDER_FILTER_BY_TYPE_LOCATION("order_filter_by_type_location", "Clicked order filter by location"),
    ORDER_FILTER_BY_DATE("order_filter_by_date", "Clicked order filter by date"),
    ORDER_FILTER_ORDER_BY("order_filter_order_by", "Clicked order filter order by"),
    ORDER_FILTER_BY_EQUIPMENT("order_filter_by_equipment", "Clicked order filter by equipment"),
    ORDER_FILTER_BY_LOCATION("order_filter_by_location", "Clicked order filter by location"),
    ORDER_FILTER_BY_COST_CENTER("order_filter_by_cost_center", "Clicked order filter by cost center"),
    ORDER_FILTER_BY_SERVICE("order_filter_by_service", "Clicked order filter by service"),


    REQUEST_FILTER_BY_EQUIPMENT("request_filter_by_equipment", "Clicked request filter by equipment"),
    REQUEST_FILTER_BY_LOCATION("request_filter_by_location", "Clicked request filter by location"),
    REQUEST_FILTER_BY_COST_CENTER("request_filter_by_cost_center", "Clicked request filter by cost center"),
    REQUEST_FILTER_BY_SERVICE_TYPE("request_filter_by_service_type", "Clicked request filter by service type"),
    REQUEST_FILTER_BY_SITUATION_IN_ANALYSIS("request_filter_by_situation_in_analysis", "Clicked request filter by in analysis"),
    REQUEST_FILTER_BY_SITUATION_DISTRIBUTED("request_filter_by_situation_distributed", "Clicked request filter by distributed"),
    REQUEST_FILTER_BY_SITUATION_FEEDBACK("request_filter_by_situation_feedback", "Clicked request filter by feedback"),
    /**
     * Shares its description with REQUEST_FILTER_BY_EQUIPMENT, as the next entry does with
     * REQUEST_FILTER_BY_LOCATION; the ids differ by type_.
     */
    REQUEST_FILTER_BY_TYPE_EQUIPMENT("request_filter_by_type_equipment", "Clicked request filter by equipment"),
    REQUEST_FILTER_BY_TYPE_LOCATION("request_filter_by_type_location", "Clicked request filter by location"),


    /**
     * Events tied to syncing an OS or to its counters and checklist, named in the OS_ form except
     * OPEN_CHECKLIST_FROM_CARD.
     */
    OS_CANCELED("os_canceled", "Sync as OS canceled"),
    OS_FINISHED("os_finished", "Sync as OS finished"),
    OS_WITH_COUNTER("os_with_counter", "Pointing counters in OS"),
    OS_WITH_INCOMPLETE_CHECKLIST("os_with_incomplete_checklist", "OS with incomplete checklist"),
    OPEN_CHECKLIST_FROM_CARD("open_checklist_from_card", "Opening checklist directly from OS card"),

}
