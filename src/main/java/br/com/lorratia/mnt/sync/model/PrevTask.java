/*
 * Defines a Realm-persisted record of four required strings and an optional description, with
 * plain getters and setters that add no checks of their own.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class PrevTask extends RealmObject {
  @Required private String equipment;
  @Required private String service;
  @Required private String sequence;
  @Required private String task;
  private String description;

  public String getEquipment() {
    return equipment;
  }

  /**
   * Setters on a Realm-managed instance must run inside a write transaction.
   */
  public void setEquipment(String equipment) {
    this.equipment = equipment;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  public String getSequence() {
    return sequence;
  }

  public void setSequence(String sequence) {
    this.sequence = sequence;
  }

  public String getTask() {
    return task;
  }

  public void setTask(String task) {
    this.task = task;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
