/*
 * String constants naming document record fields, so queries and mappings spell each field name
 * the same way. The final class holds no state.
 */
package br.com.lorratia.mnt.docs;

public final class DocRealmFields {
    public final static String KEY_PROTHEUS = "keyProtheus";
    public final static String BASE_CODE = "baseCode";
    public final static String BASE_CODE_LOCAL = "baseCodeLocal";
    public final static String BASE_TYPE = "baseType";
    public final static String EXTENSION = "extension";
    public final static String FILE_NAME = "fileName";
    public final static String IS_DELETED = "isDeleted";
    public final static String IS_OFFLINE = "isOffline";
    public final static String PATH_LOCAL = "pathLocal";
    public final static String URL_PROTHEUS = "urlProtheus";
}
