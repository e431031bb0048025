/*
 * Holds two compile-time constants naming the key and description fields.
 */
package br.com.lorratia.mnt.sync.model;

public final class PortalPermissionFields {
  public static final String KEY = "key";
  public static final String DESCRIPTION = "description";
}
