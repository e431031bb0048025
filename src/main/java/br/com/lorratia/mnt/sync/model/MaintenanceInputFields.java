/*
 * Holds compile-time string constants, each spelling one camelCase field name, so callers avoid
 * repeating literal names.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings("WeakerAccess")
public final class MaintenanceInputFields {
  /**
   * Only the string value must match the field it names; renaming a constant alone changes no
   * stored name.
   */
  public static final String EQUIPMENT = "equipment";
  public static final String TASK = "task";
  public static final String RESOURCE_AMOUNT = "resourceAmount";
  public static final String SERVICE = "service";
  public static final String CODE = "code";
  public static final String WAREHOUSE = "warehouse";
  public static final String SEQUENCE = "sequence";
  public static final String UNITY = "unity";
  public static final String TYPE = "type";
  public static final String AMOUNT = "amount";
  public static final String DESTINY = "destiny";
}
