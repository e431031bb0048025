/*
 * Field-name constants for MaintenanceChecklist. Each must match that class's field names exactly
 * for Realm queries to resolve.
 */
package br.com.lorratia.mnt.sync.model;

public final class MaintenanceChecklistFields {

    public static final String EQUIPMENT = "equipment";
    public static final String SERVICE = "service";
    public static final String SEQUENCE = "sequence";
    public static final String TASK = "task";
    public static final String CODE = "code";

}
