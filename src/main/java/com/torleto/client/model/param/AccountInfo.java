/*
 * Account query parameters: name, kind, level and an offset, each behind a getter and a setter.
 */
package com.torleto.client.model.param;

public class AccountInfo
{
    //名称
    private String name;
    //种类
    private int kind;
    //等级
    private int level = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Returns -1 until setLevel is called, which keeps an unset level apart from level 0.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    //偏移量
    private long offset;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
