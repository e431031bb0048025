/*
 * Holds the name of the value field used by filter value entries.
 */
package br.com.lorratia.mnt.business.model.filters;

public final class FilterValueFields {

    public static final String VALUE = "value";

}
