/*
 * Field-name constants for Filter's alias, type and code. Each must match the Filter field name
 * exactly.
 */
package br.com.lorratia.mnt.sync.model;

public final class FilterFields {

    public static final String ALIAS = "alias";
    public static final String TYPE = "type";
    public static final String CODE = "code";

}
