/*
 * Constant string keys for a service type entry: the type itself and its name, blocked flag and
 * responsible field.
 */
package br.com.lorratia.mnt.sync.model.service.request;

@SuppressWarnings("WeakerAccess")
public final class ServiceTypeFields {
    public static final String SERVICE_TYPE = "serviceType";
    public static final String NAME = "name";
    public static final String BLOCKED = "blocked";
    public static final String RESPONSIBLE = "responsible";
}
