/*
 * Declares an abstract BaseAdapter subclass that adds no members or behavior of its own.
 */
package com.torleto.client.widget.mygallery;

import android.widget.BaseAdapter;

public abstract class GalleryBaseAdapter extends BaseAdapter {

}
