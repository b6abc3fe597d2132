package com.torleto.client.widget.layout;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout for lists that show all their rows inside a page or dialog: a RecyclerView
 * with wrap_content height measures every row with it, so the list takes its full height.
 */
public class FullLinearLayoutManager extends LinearLayoutManager {

    public FullLinearLayoutManager(Context context) {
        super(context);
    }
}
