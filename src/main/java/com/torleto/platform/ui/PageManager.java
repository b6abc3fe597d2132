/*
 * Switches one FrameLayout between a list of pages that are built only when first shown. Callers
 * create entries, give each a page class, add them, set the container, then call showPage with an
 * index. The first show of an entry builds its PageView by reflection through a public
 * one-argument constructor taking a SuperActivity, and later shows reuse that instance.
 * currentIndex tracks which entry's view is in the container, and releaseEntries stops every
 * loaded page, destroys it or marks it finished, then empties the list, the container and the
 * index.
 */
package com.torleto.platform.ui;

import android.util.Log;
import android.widget.FrameLayout;

import com.torleto.platform.tools.AppLogs;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * manage page
 */
public class PageManager {
    private SuperActivity activity;
    private FrameLayout container;
    /**
     * -1 means nothing is shown; a fresh or released manager therefore treats any valid index as a
     * change.
     */
    int currentIndex = -1;
    private List<PageEntry> entries = new ArrayList<>(2);

    public PageManager(SuperActivity activity) {
        this.activity = activity;
    }


    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public PageEntry createEntry(String entryName){
        return  new PageEntry(entryName);
    }


    public void addEntry(PageEntry entry){
        entries.add(entry);
    }

    public void releaseAll() {
        releaseEntries(true);
    }

    public void releaseEntries(boolean release) {
        try{
            for(PageEntry entry:entries){
                if(entry.isLoaded()){
                    try{
                        PageView page = entry.getPage();
                        if(page != null){
                            page.stop();
                            if(release) {
                                page.destroy();
                            } else {
                                page.markFinished();
                            }
                        }
                    }catch(Exception e){
                        AppLogs.logException(e);
                    }
                }
            }
        }catch(Exception e){
            AppLogs.logException(e);
        }
        // Runs even after a page threw, so list, views and index always reset; setContainer must
        // have been called first, as container is used here without a check.
        entries.clear();
        container.removeAllViews();
        currentIndex = -1;
    }

    public int getCurrentIndex(){
        return  currentIndex;
    }

    public PageEntry findEntry(Class logicView) {
        for(int i=0;i<entries.size();i++){
            // Exact class equality, so a subclass of logicView does not match; each entry checked
            // must have a page class set, or getPageClass returns null and this call throws.
            if(entries.get(i).getPageClass().equals(logicView)){
                return  entries.get(i);
            }
        }
        return  null;
    }

    public PageView findPage(Class logicView) {
        PageEntry entry = findEntry(logicView);
        if(entry != null && entry.isLoaded()){
            return entry.getPage();
        }
        return null;
    }

    public void showPage(int index){
        // Out-of-range or already-shown indexes do nothing: with 2 entries shown at 0, showPage(2)
        // and showPage(0) both return here.
        if(index <0 || index >=entries.size()) return;
        if(index == currentIndex) return;

        PageView prePage = null;
        boolean preLoaded = false;
        PageView newPage = null;

        if(index  != -1){
            if(currentIndex >=0 && currentIndex < entries.size()){
                PageEntry preEntry = entries.get(currentIndex);
                prePage = preEntry.getPage();
                preLoaded = preEntry.isLoaded();
            }

            // The index moves before the page is built, so a failed build still counts as current
            // and the container is emptied below.
            currentIndex = index;
            PageEntry newEntry = entries.get(index);
            if(!newEntry.isLoaded()){
                try{
                    Constructor[] targetCS = newEntry.getPageClass().getConstructors();
                    if(targetCS !=null&& targetCS.length>0){
                        for(Constructor c: targetCS){
                            Class[]  cs = c.getParameterTypes();
                            if(cs != null  && cs.length ==1){
                                // Matches a parameter type of SuperActivity or any subclass of it;
                                // if that subclass is not the activity's actual type, newInstance
                                // throws and the exception is logged, leaving the entry unloaded.
                                if(SuperActivity.class.isAssignableFrom(cs[0])){
                                    newEntry.setPage(null);
                                    Constructor realCS =  newEntry.getPageClass().getConstructor(cs[0]) ;
                                    realCS.setAccessible(true);
                                    //create the new view
                                    newPage =(PageView) realCS.newInstance(activity);
                                    newEntry.setPage(newPage);
                                    newPage.setIntent(newEntry.getIntent());
                                    // First load binds with no data; the page keeps whatever it
                                    // bound on later shows.
                                    newPage.bindData(null);
                                    newEntry.setLoaded(true);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    AppLogs.logException(e);
                }
                if(newPage == null) {
                    AppLogs.logAtLevel(Log.ERROR, "jty_platform", "There is no way to implement the SuperActivity.clss parameter in your view.");
                }
            } else {   //show the view with load entry
                newPage = entries.get(index).getPage();
            }


            // The outgoing page is paused before the incoming one is added and resumed.
            if((prePage != null)  && preLoaded){
                prePage.pause();
            }

            if(newPage != null){
                //show page
                container.addView(newPage.getContainer(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                newPage.getContainer().requestFocus();
                if(prePage != null){
                    container.removeView(prePage.getContainer());
                }
                newPage.resume();
            } else {
                // No page could be built, so the old view is taken away and nothing is shown.
                container.removeAllViews();
            }
            container.postInvalidate();
        }
    }
}
