/*
 * Constant string keys for an executor entry: the executor itself and its name, blocked and email
 * fields.
 */
package br.com.lorratia.mnt.sync.model.service.request;

public final class ExecutorFields {
    public static final String EXECUTOR = "executor";
    public static final String NAME = "name";
    public static final String BLOCKED = "blocked";
    public static final String EMAIL = "email";
}
