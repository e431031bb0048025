/*
 * Holds seven compile-time field-name constants; several values, such as code and name, repeat in
 * other field classes, each scoped by its class.
 */
package br.com.lorratia.mnt.sync.model.input;

@SuppressWarnings("WeakerAccess")
public final class ProductFields {
  public static final String CODE = "code";
  public static final String NAME = "name";
  public static final String BLOCKED = "blocked";
  public static final String ADDRESSING = "addressing";
  public static final String TRACKING = "tracking";
  public static final String UNITY = "unity";
  public static final String WAREHOUSE = "warehouse";
}
