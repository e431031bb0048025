/*
 * String constants naming the fields of a service picture record, so queries refer to fields
 * through one shared name instead of literals.
 */
package br.com.lorratia.mnt.business.model;

public final class ServicePictureFields {

    public static final String ID = "id";
    public static final String SERVICE_ID = "serviceId";
    public static final String URL = "url";
    public static final String FS_PATH = "fsPath";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_OWNER = "isOwner";
    public static final String LOCAL_SERVICE_ID = "localServiceId";
    public static final String IS_OFFLINE = "isOffline";
    public static final String TYPE = "type";

}
