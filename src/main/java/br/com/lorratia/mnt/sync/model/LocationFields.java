/*
 * Field-name constants for location records: code, name, work center, cost center, blocked, image
 * and the parent and path fields.
 */
package br.com.lorratia.mnt.sync.model;

public final class LocationFields {

    public static final String CODE = "code";
    public static final String NAME = "name";
    public static final String LOCATION = "location";
    public static final String LOCALIZATION = "localization";
    public static final String WORK_CENTER_CODE = "workCenterCode";
    public static final String WORK_CENTER_NAME = "workCenterName";
    /**
     * COST_CENTER_CODE and COST_CENTER are two separate field names. A query must use the one the
     * model declares, or Realm rejects the field.
     */
    public static final String COST_CENTER_CODE = "costCenterCode";
    public static final String COST_CENTER_NAME = "costCenterName";
    public static final String BLOCKED = "blocked";
    public static final String HAS_IMAGE = "hasImage";
    public static final String PARENT = "parent";
    public static final String COST_CENTER = "costCenter";
    public static final String PATH = "path";
    
}
