/*
 * Holds one input line of a maintenance entry in Realm. It is keyed by the required equipment,
 * service, sequence and task strings, and the rest are optional fields: type, code, unity,
 * destiny, warehouse, a resource count and an amount.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class MaintenanceInput extends RealmObject {

    @Required
    private String equipment;
    @Required
    private String service;
    @Required
    private String sequence;
    @Required
    private String task;
    /**
     * Every field from here down is nullable, so an input may be saved with only its keys filled.
     */
    private String type;
    private String code;
    private String unity;
    private String destiny;
    private String warehouse;
    /**
     * Both numbers are boxed, so null means not set, distinct from 0.
     */
    private Integer resourceAmount;
    private Double amount;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUnity() {
        return unity;
    }

    public void setUnity(String unity) {
        this.unity = unity;
    }

    public String getDestiny() {
        return destiny;
    }

    public void setDestiny(String destiny) {
        this.destiny = destiny;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    /**
     * This may return null. Unboxing it into an int throws NullPointerException for an input whose
     * count was never set.
     */
    public Integer getResourceAmount() {
        return resourceAmount;
    }

    public void setResourceAmount(Integer resourceAmount) {
        this.resourceAmount = resourceAmount;
    }

    /**
     * This may return null, so callers that do arithmetic with it must handle the unset case
     * before unboxing.
     */
    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }
}
