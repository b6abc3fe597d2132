/*
 * Holds the values given to one parameter name and is created with one entry. replace clears the
 * list and keeps only the new value, add appends, and only these two writers are synchronized.
 */
package com.torleto.platform.account;

import java.util.ArrayList;

public class ParamList {
	private ArrayList<RequestParam> values = null;

	public ParamList(RequestParam value) {
		super();
		replace(value);
	}

	public synchronized void add(RequestParam value) {
        if (values == null) {
            values = new ArrayList<RequestParam>(1);
        }

        values.add(value);
	}

	public synchronized void replace(RequestParam value) {
		if ((values != null) && (values.size() > 0)) {
            values.clear();
        }

		add(value);
	}

	public boolean hasMultiple() {
		return (values != null) && (values.size() > 1);
	}

	public int size() {
		if (values != null) {
            return values.size();
        }

		return 0;
	}

	public RequestParam get(int index) {
		return values.get(index);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<RequestParam> getAll() {
		return values;
	}
}
