/*
 * Holds one named counter reading in Realm: a value, a limit and a date string. It can be built
 * from the business-layer CounterHolder or from a JSON object.
 */
package br.com.lorratia.mnt.sync.model;

import br.com.lorratia.mnt.business.model.holder.CounterHolder;

import io.realm.RealmObject;

import org.json.JSONObject;

public class Counter extends RealmObject {

    private String name;
    private Integer value;
    private Integer limit;
    private String date;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Counter() {
        super();
    }

    public Counter(String name, Integer value, Integer limit, String date) {
        super();
        this.name = name;
        this.value = value;
        this.limit = limit;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Copies the holder's name, value, limit and date one to one into a new, unmanaged Counter.
     */
    public static Counter fromHolder(CounterHolder holder) {
        return new Counter(holder.getName(), holder.getValue(), holder.getLimit(), holder.getDate());
    }

    /**
     * The JSON key "datetime" fills the date field. Missing keys get org.json defaults, so
     * {"name":"h"} gives value 0, limit 0 and date "", never null.
     */
    public static Counter fromJson(JSONObject json) {
        return new Counter(json.optString("name"), json.optInt("value"), json.optInt("limit"), json.optString("datetime"));
    }

}
