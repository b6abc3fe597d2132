/*
 * Holds an id, a name and a float amount for one record.
 */
package com.torleto.client.model.asset;

public class RecordInfo {
    public long id;
    public String name;
    public float amount;
}
