/*
 * Holds one answer in Realm: a value stored under a code, tied to an order, plan, task and
 * checklist, with optional links to a service order and a service request and an optional local
 * flag. Callers read and write it only through the paired getters and setters.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class Answer extends RealmObject {

    @Required
    private String order;
    @Required
    private String plan;
    @Required
    private String task;
    @Required
    private String checklist;
    @Required
    private String code;
    @Required
    private String value;
    private String serviceOrder;
    private String serviceRequest;
    /**
     * The Boolean is boxed, so it has three states: true, false, or null when never set.
     */
    private Boolean isLocal;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getChecklist() {
        return checklist;
    }

    public void setChecklist(String checklist) {
        this.checklist = checklist;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getServiceOrder() {
        return serviceOrder;
    }

    public void setServiceOrder(String serviceOrder) {
        this.serviceOrder = serviceOrder;
    }

    public String getServiceRequest() {
        return serviceRequest;
    }

    public void setServiceRequest(String serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    /**
     * This may return null, so unboxing it straight into a boolean condition throws
     * NullPointerException for an answer whose flag was never set.
     */
    public Boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(Boolean isLocal) {
        this.isLocal = isLocal;
    }
}
