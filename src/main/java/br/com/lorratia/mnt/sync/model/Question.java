/*
 * Defines a Realm-persisted record of four required strings and an optional fieldType, with plain
 * getters and setters that add no checks.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class Question extends RealmObject {
  @Required private String checklist;
  @Required private String code;
  @Required private String description;
  @Required private String answerType;
  private String fieldType;

  public String getChecklist() {
    return checklist;
  }

  public void setChecklist(String checklist) {
    this.checklist = checklist;
  }

  public String getCode() {
    return code;
  }

  /**
   * Setters on a Realm-managed instance must run inside a write transaction.
   */
  public void setCode(String code) {
    this.code = code;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAnswerType() {
    return answerType;
  }

  public void setAnswerType(String answerType) {
    this.answerType = answerType;
  }

  public String getFieldType() {
    return fieldType;
  }

  public void setFieldType(String fieldType) {
    this.fieldType = fieldType;
  }
}
