/*
 * Record of a short type (default 0), long id, name and description.
 */
package com.torleto.client.model.item.entity;

public class ItemEntry {
    public short type = 0;
    public long id;
    public String name;
    public String desc;
}
