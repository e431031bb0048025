/*
 * Holds three compile-time string constants naming the code, name and blocked fields.
 */
package br.com.lorratia.mnt.sync.model.input;

@SuppressWarnings("WeakerAccess")
public final class WorkerFields {
  public static final String CODE = "code";
  public static final String NAME = "name";
  public static final String BLOCKED = "blocked";
}
