/*
 * Wraps a list of goods; size reports 0 while the list is still null.
 */
package com.torleto.client.model.asset;

import java.util.ArrayList;

public class GoodsList {

    public ArrayList<Goods> list = null;

    public int size() {
        return list == null ? 0 : list.size();
    }
}
