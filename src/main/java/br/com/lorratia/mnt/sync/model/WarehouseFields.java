package br.com.lorratia.mnt.sync.model;

/**
 * Holds two field-name constants for code and product as compile-time strings.
 */
@SuppressWarnings("WeakerAccess")
public final class WarehouseFields {
  public static final String CODE = "code";
  public static final String PRODUCT = "product";
}
