/*
 * Holds one saved filter in Realm as three required strings: alias, type and code.
 */
package br.com.lorratia.mnt.sync.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class Filter extends RealmObject {

    @Required
    private String alias;
    @Required
    private String type;
    @Required
    private String code;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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

}
