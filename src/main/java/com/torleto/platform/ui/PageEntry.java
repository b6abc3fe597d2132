/*
 * Holds one page slot for PageManager: a name, the PageView subclass to build for it, whether that
 * page has been built yet, and the built instance. setPageClass returns the entry so it chains
 * after PageManager.createEntry.
 */
package com.torleto.platform.ui;

import android.content.Intent;

/**
 * Page Entry
 */
public class PageEntry {
    private String name;
    private Class<?> pageClass;
    private Intent intent = null;
    /**
     * Set true by PageManager only after the page has been constructed and bound; until then
     * getPage is null.
     */
    private boolean loaded = false;
    private PageView page = null;

    public PageEntry(String name){
        this.name = name;
        loaded = false;

    }
    public Class<?> getPageClass() {
        return pageClass;
    }

    public boolean isLoaded() {
        return loaded;
    }


    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }


    public PageView getPage() {
        return page;
    }


    public void setPage(PageView page) {
        this.page = page;
    }

    public PageEntry setPageClass(Class<?> pageClass) {
        this.pageClass = pageClass;
        return this;
    }


    public Intent getIntent() {
        return intent;
    }

}
