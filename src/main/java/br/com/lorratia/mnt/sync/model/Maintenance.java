/*
 * Holds one maintenance entry in Realm: sequence, equipment, service and name strings, read and
 * written through plain accessors.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;

public class Maintenance extends RealmObject {

    private String sequence;
    private String equipment;
    private String service;
    private String name;

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
