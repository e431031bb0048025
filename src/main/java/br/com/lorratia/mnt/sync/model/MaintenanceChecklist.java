/*
 * Holds one checklist line of a maintenance entry in Realm. It is keyed by equipment, service,
 * sequence and task, which are the same key strings that Maintenance and MaintenanceInput carry,
 * and has an optional code.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class MaintenanceChecklist extends RealmObject {

    @Required
    private String equipment;
    @Required
    private String service;
    @Required
    private String sequence;
    @Required
    private String task;
    /**
     * code is the only field that may be null.
     */
    private String code;

    public String getEquipment() {
        return equipment;
    }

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
