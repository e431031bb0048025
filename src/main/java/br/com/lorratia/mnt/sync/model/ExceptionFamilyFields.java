/*
 * Field-name constants occurrence and family, for queries built by name.
 */
package br.com.lorratia.mnt.sync.model;

public final class ExceptionFamilyFields {

    public static final String OCCURRENCE = "occurrence";
    public static final String FAMILY = "family";

}
