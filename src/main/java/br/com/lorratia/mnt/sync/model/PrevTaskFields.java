/*
 * Spells each of PrevTask's five field names as a constant; a renamed PrevTask field needs the
 * matching value changed here.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings("unused")
public final class PrevTaskFields {
  public static final String EQUIPMENT = "equipment";
  public static final String SERVICE = "service";
  public static final String SEQUENCE = "sequence";
  public static final String TASK = "task";
  public static final String DESCRIPTION = "description";
}
