/*
 * Spells each of Question's five field names as a constant; renaming a Question field requires
 * changing the matching value here.
 */
package br.com.lorratia.mnt.sync.model;

public final class QuestionFields {
  public static final String CHECKLIST = "checklist";
  public static final String CODE = "code";
  public static final String DESCRIPTION = "description";
  public static final String ANSWER_TYPE = "answerType";
  public static final String FIELD_TYPE = "fieldType";
}
