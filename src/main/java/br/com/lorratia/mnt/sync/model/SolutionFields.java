/*
 * Names the code and name fields, plus exceptionFamily in a nested class.
 */
package br.com.lorratia.mnt.sync.model;

@SuppressWarnings("WeakerAccess")
public final class SolutionFields {
  public static final String CODE = "code";
  public static final String NAME = "name";

  /**
   * Its $ is the bare name.
   */
  public static final class EXCEPTION_FAMILY {
    public static final String $ = "exceptionFamily";
  }
}
