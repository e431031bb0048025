/*
 * Holds four field-name constants: code, name, store and blocked, as compile-time strings.
 */
package br.com.lorratia.mnt.sync.model.input;

@SuppressWarnings("WeakerAccess")
public final class ThirdPartFields {
  public static final String CODE = "code";
  public static final String NAME = "name";
  public static final String STORE = "store";
  public static final String BLOCKED = "blocked";
}
