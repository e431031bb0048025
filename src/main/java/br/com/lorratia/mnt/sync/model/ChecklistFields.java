/*
 * Field-name constants for checklist records, keyed by order, plan, task and code, with blocked
 * and worker fields.
 */
package br.com.lorratia.mnt.sync.model;

public final class ChecklistFields {

    public static final String ORDER = "order";
    public static final String PLAN = "plan";
    public static final String TASK = "task";
    public static final String CODE = "code";
    public static final String BLOCKED = "blocked";
    public static final String WORKER = "worker";

}
