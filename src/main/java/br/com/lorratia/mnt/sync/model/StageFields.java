package br.com.lorratia.mnt.sync.model;

/**
 * Holds four field-name constants: code, name, blocked and option.
 */
@SuppressWarnings("WeakerAccess")
public final class StageFields {
  public static final String CODE = "code";
  public static final String NAME = "name";
  public static final String BLOCKED = "blocked";
  public static final String OPTION = "option";
}
