/*
 * Activity base that hosts PageView pages and fans its lifecycle out to them. Pages join through
 * addPage, which PageView's activity constructor calls. onResume, onPause, onRestart and onStop
 * set the activity's own status and forward the matching call to each page not marked Hidden.
 * onDestroy destroys all pages and drops the event-bus registry, and finish marks pages finished
 * once. Activity results and key presses go to pages first, with default handling when no page
 * takes them, and static and instance helpers cover the title bar, fullscreen, status-bar padding
 * and a default page background.
 */
package com.torleto.platform.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.ActivityStatus;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;

public class SuperActivity extends AppCompatActivity{

    /**
     * Receives activity results for request code 10010, but only while more than one page is
     * hosted.
     */
    PermissionManager resultHandler = null;
    ArrayList<PageView> pages = new ArrayList<>(2);
    public Boolean ready =  false;
    /**
     * Guards finish so its body, including marking pages finished, runs once.
     */
    boolean finishing= false;
    /** 订阅关系登记 */
    protected SubscriptionRegistry listener = null;
    public ActivityStatus status = ActivityStatus.Create;


    protected Handler handler = null;



    /**
     * 隐藏ActionBar 或 TitleBar
     */
    public static void hideTitleBar(AppCompatActivity activity){
        // Must run before the content view is set, since Android rejects window feature requests
        // after that.
        if(activity!=null){
            //先隐藏Title
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //隐藏ActionBar
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar!=null){actionBar.hide();}
            //进行沉浸式状态栏的处理--with Status bar
            StatusBarUtils.setTranslucentStatus(activity);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }


    /*************************************************
     * 功能：Method:设置全屏
     ***************************************************/
    public void setFullscreen(boolean enable){
        if(enable){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    public boolean isStoppedOrDestroyed(){
        // Counts Stoped as well, unlike isDestroyedOrFinished, so a stopped but living activity
        // returns true here.
        return   status == ActivityStatus.Killed
                ||  status == ActivityStatus.Stoped
                ||  status == ActivityStatus.Finish;
    }

    /***************************************************
     * 功　　能： add page in container
     ***************************************************/
    public boolean addPage(PageView page) {
        return pages.add(page);
    }
    /***************************************************
     * 功　　能： destroy all pages
     ***************************************************/
    public void destroyAllPages() {
        releasePages(true);
    }

    /**
     * True destroys each page and empties the list; false only marks pages finished and keeps
     * them, so a later onDestroy still destroys them. A page that throws ends the loop and is
     * logged, leaving the pages after it untouched and the list uncleared.
     */
    public void releasePages(boolean destroyBol) {
        try{
            for(PageView page:pages){
                if(destroyBol){
                    page.destroy();
                } else {
                    page.markFinished();
                }
            }
            if(destroyBol) {
                pages.clear();
            }
        }catch(Exception e){
            AppLogs.logException(e);
        }
    }

    // 参数 fitsSystemWindow 未使用，始终设置为 true
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFitsSystemWindows(View view, boolean fitsSystemWindow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view != null) {
                view.setFitsSystemWindows(true);
            }
        }
    }

    public void applyDefaultBackground(com.torleto.platform.ui.PageView page) {
        if (page != null) {
            View view = page.getContentView();
            // Only a layout with no background of its own gets the default colour, so pages keep
            // any background they set.
            if (view != null && view.getBackground() == null) {
                view.setBackgroundColor(com.torleto.platform.tools.UiUtils.getColor(R.color.all_ui_default_bg_color));
            }
        }
    }
    /*************************************************
     * 功能：Method:适配系统状态栏，使布局内容不被侵占
     ***************************************************/
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void adapterViewFitsSystems(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view != null && view.getFitsSystemWindows()) {
                if (view != null) {
                    int statusHeight = StatusBarUtils.getStatusBarHeight(this);
                    // Adds to existing padding: top padding 10 with a 24-pixel status bar becomes
                    // 34, and a second call would make it 58.
                    if (statusHeight > 0) {
                        view.setPadding(view.getPaddingLeft(),
                                view.getPaddingTop() + statusHeight, view.getPaddingRight(),
                                view.getPaddingBottom());
                    }
                }
            }
        }
    }



    @Override
    protected void onResume() {
        // Pages are resumed before super.onResume, while onPause below calls super first and
        // pauses pages after.
        status = ActivityStatus.Runing;
        try {
            for (PageView page : pages) {
                if (page.status != ActivityStatus.Hidden){
                    page.resume();
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onResume();

    }

    @Override
    protected void onPause() {
        status = ActivityStatus.Paused;
        super.onPause();
        try {
            for (PageView page : pages) {
                if(page.status != ActivityStatus.Hidden) {
                    page.pause();
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }

    }

    @Override
    protected void onRestart() {
        status = ActivityStatus.Runing;
        super.onRestart();
        try{
            for(PageView page:pages){
                if(page.status != ActivityStatus.Hidden) {
                    page.restart();;
                }
            }
        }catch(Exception e){
            AppLogs.logException(e);
        }
    }

    @Override
    protected void onStop() {
        status = ActivityStatus.Stoped;
        try {
            for (PageView page : pages) {
                if(page.status != ActivityStatus.Hidden) {
                    page.stop();
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        status =  ActivityStatus.Killed;
        // Pages are destroyed and the registry dropped before super.onDestroy runs.
        destroyAllPages();
        unregisterListener();

        ActivityStackBase.getInstance().contains(this);
        try {
            // An exception from the framework's onDestroy is logged instead of propagating.
            super.onDestroy();
        } catch (Exception e) {
            AppLogs.logException(e);
        }

    }

    /*************************************************
     * 功能：Method:结束Activity
     ***************************************************/
    @Override
    public void finish() {
        // Repeated finish calls return here without releasing pages or calling super again.
        if(finishing){ return;}
        finishing = true;
        status = ActivityStatus.Finish;
        releasePages(false);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean doSuper = false;
        // A single page receives every result whatever its status or request code, and super is
        // never called.
        if(pages.size() == 1) {
            pages.get(0).onActivityResult(requestCode, resultCode, data);
        } else { //在有多个page的时候，请注意：下面的代码要根据实际业务来处理
            if (null != resultHandler && 10010 == requestCode) {
                resultHandler.onActivityResult(requestCode, resultCode, data);
            }
            else {
                // Super runs only when no page took the result: with zero pages, or all pages
                // Hidden, doSuper stays true after the loop.
                doSuper = true;
                for (PageView page : pages) {
                    if(page.status != ActivityStatus.Hidden){
                        page.onActivityResult(requestCode, resultCode, data);
                        doSuper  = false;
                    }
                }
            }
        }
        if(doSuper) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Boolean handleKey = false;
        // Every enabled page is offered the key, even after another page has handled it; the key
        // counts as consumed if any page returns true.
        for(PageView page:pages){
            if(page.isKeyEnabled()){
                if(page.onKey(keyCode, event)){
                    handleKey = true;
                }
            }
        }

        if(!handleKey){
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }



    /*************************************************
     * 参数：
     * listener  -- 订阅关系登记对象
     ***************************************************/
    public synchronized void registerListener(SubscriptionRegistry listener){
        // Same single-registration rule as PageView: a second registry is ignored while one is
        // held.
        if(this.listener==null){
            this.listener = listener;
            com.torleto.platform.events.piping.EventBus.getDefault().register(this.listener);
        }
    }

    public synchronized void unregisterListener() {
        if(listener!=null){
            com.torleto.platform.events.piping.EventBus.getDefault().unregister(listener);
            listener = null;
        }
    }

    /*************************************************
     * activity是否已经销毁或者手动finish
     ***************************************************/
    public boolean isDestroyedOrFinished() {
        // Excludes Stoped and Paused, so only onDestroy or finish make this true.
        return status == ActivityStatus.Killed || status == ActivityStatus.Finish;
    }


}
