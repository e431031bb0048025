/*
 * Holds one compile-time constant naming the orderCode field.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class OrderPendingOperationFields {
  public static final String ORDER_CODE = "orderCode";
}
