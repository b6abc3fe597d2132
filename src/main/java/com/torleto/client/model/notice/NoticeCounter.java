/*
 * Holds a single notice count as a public mutable field.
 */
package com.torleto.client.model.notice;

public class NoticeCounter {
    public int count;
}
