/*
 * Field-name constants for Maintenance's sequence, equipment, service and name fields.
 */
package br.com.lorratia.mnt.sync.model;

public final class MaintenanceFields {

    public static final String SEQUENCE = "sequence";
    public static final String EQUIPMENT = "equipment";
    public static final String SERVICE = "service";
    public static final String NAME = "name";

}
