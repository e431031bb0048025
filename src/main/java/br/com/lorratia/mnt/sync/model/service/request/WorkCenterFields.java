/*
 * Constant string keys for a work center entry: the work center, its cost center, name and blocked
 * flag.
 */
package br.com.lorratia.mnt.sync.model.service.request;

@SuppressWarnings("WeakerAccess")
public final class WorkCenterFields {
    public static final String WORK_CENTER = "workCenter";
    public static final String COST_CENTER = "costCenter";
    public static final String NAME = "name";
    public static final String BLOCKED = "blocked";
}
