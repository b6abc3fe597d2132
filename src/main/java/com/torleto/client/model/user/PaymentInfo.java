/*
 * Holds a balance, level, rank and update time as public fields; UserCache.getSelfId reads
 * updatedAt from the stored instance.
 */
package com.torleto.client.model.user;

public class PaymentInfo {
    public double balance;
    public int level;
    public long updatedAt;
    public int rank;
}
