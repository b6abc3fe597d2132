/*
 * Attaches a DividerItemDecoration built from the RecyclerView's own context, with the second
 * constructor argument fixed at 1 and topLine passed straight to setDrawTop.
 */
package com.torleto.client.tools;

import androidx.recyclerview.widget.RecyclerView;

import com.torleto.client.widget.layout.DividerItemDecoration;

public class RecyclerUtils {

    public static void addDivider(RecyclerView recyclerView, boolean topLine) {
        DividerItemDecoration decoration = new DividerItemDecoration(
                recyclerView.getContext(), 1);
        decoration.setDrawTop(topLine);
        recyclerView.addItemDecoration(decoration);
    }
}
