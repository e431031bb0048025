/*
 * Field-name constants for fault records: code, name and blocked.
 */
package br.com.lorratia.mnt.sync.model;

public final class FaultFields {

    public static final String CODE = "code";
    public static final String NAME = "name";
    public static final String BLOCKED = "blocked";

}
