/*
 * Holds three field-name constants: code, name and blocked.
 */
package br.com.lorratia.mnt.sync.model.input;

public final class SpecialityFields {
  public static final String CODE = "code";
  public static final String NAME = "name";
  public static final String BLOCKED = "blocked";
}
