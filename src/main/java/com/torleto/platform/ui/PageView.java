package com.torleto.platform.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.ActivityStatus;

/**
 * A page draws into container, a FrameLayout that PageManager puts inside the activity layout.
 * status follows the lifecycle calls forwarded by SuperActivity or PageManager.
 */
public abstract class PageView {
    protected View contentView;
    private String tag = "";
    FrameLayout container = null;

    private SuperActivity activity = null;

    Handler handler = null;

    protected Context context;
    protected boolean attached = false;
    /** 订阅关系登记 */
    protected com.torleto.platform.events.piping.SubscriptionRegistry listener = null;
    /**
     * 获得启动该Activity的Intent
     */
    private Intent intent = null;
    public ActivityStatus status = ActivityStatus.Create;




    public PageView(Context context) {
        super();
        this.context = context;
        container = new FrameLayout(context);
    }

    /**
     * This constructor registers the page with the activity, which then forwards lifecycle calls
     * to it. The Context constructor does not register the page.
     */
    public PageView(SuperActivity activity) {
        super();
        this.context = activity;
        container = new FrameLayout(activity);
        attachToActivity(activity);
    }

    /**
     * Calling this twice adds the page to the activity list twice, and every forwarded call then
     * reaches it twice.
     */
    public void attachToActivity(SuperActivity activity){
        this.activity =  activity;
        this.activity.addPage(this);
    }


    public Context getContext() {
        return context;
    }

    public SuperActivity getActivity() {
        if(activity != null){

            return activity;
        }
        return null;
    }


    public FrameLayout getContainer() {
        return container;
    }



    /*************************************************
     * 功能：Method:获取最外层布局
     ***************************************************/
    public  View getContentView(){
        // Returns the first child of container, which after inflateLayout is the inflated layout
        // root. Returns null before any inflation.
        if (container.getChildCount() > 0) {
            return container.getChildAt(0);
        }
        return null;
    }

    /*************************************************
     * 参数：
     * listener  -- 订阅关系登记对象
     ***************************************************/
    public synchronized void registerListener(com.torleto.platform.events.piping.SubscriptionRegistry listener) {
        if(this.listener==null){
            this.listener = listener;
            com.torleto.platform.events.piping.EventPipe.getDefault().register(this.listener);
        }
    }

    public  synchronized  void unregisterListener() {
        if(listener!=null){
            com.torleto.platform.events.piping.EventPipe.getDefault().unregister(listener);
            listener = null;
        }
    }


    public void setVisibility2(int visibility){
        container.setVisibility(visibility);
    }

    /**
     * 功能：Method:查找布局文件对应的控件
     * @param  id View的id
     */
    public <T extends View> T findView(int id) {
        if (contentView != null) {
            return contentView.findViewById(id);
        }
        return null;
    }




    public Boolean inflateLayout(int layoutId) {
        if(context != null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            // With attachToRoot true, inflate returns container itself, not the layout root. So
            // contentView is container and findView searches all of it.
            contentView = inflater.inflate(layoutId, container,true);
            if (contentView != null) {
                return true;

            }
        }
        return false;
    }


    public  abstract void bindData(Object data);

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setLaunchIntent(Intent intent){
        this.intent = intent;
    }



    /***************************************************
     * 功   能：恢复Activity，即调用了onRestart方法
     ***************************************************/
    public void restart(){
        status = ActivityStatus.Runing;
    }

    /*************************************************
     * 功能：Method:标记已经结束
     ***************************************************/
    public void markFinished(){
        status = ActivityStatus.Finish;
    }


    /***************************************************
     * 功   能：暂停Activity，即调用了onPause方法
     ***************************************************/
    public void pause(){
        status = ActivityStatus.Paused;
    }


    /***************************************************
     * 功   能：重新开始Activity，即调用了onResume方法
     ***************************************************/
    public void resume(){
        status = ActivityStatus.Runing;
    }


    /***************************************************
     * 功   能：销毁Activity，即调用了onDestroy方法
     ***************************************************/
    public abstract void destroy();


    /*************************************************
     * 功能：Method:停止Activity
     ***************************************************/
    public void stop(){
        status = ActivityStatus.Stoped;
    }


    public Handler getHandler() {
        // The container's handler exists only while the container is attached to a window.
        // Otherwise a main-looper handler is created once and cached, using the application's
        // looper when context is null.
        Handler hh = null;
        if (container != null) {
            hh = container.getHandler();
            if (hh != null){
                return hh;
            }
        }

        if(handler == null){
            Looper looper = context == null ?
                    PlatformContext.getApplication().getMainLooper()
                    : context.getMainLooper();
            handler = new Handler(looper);
        }
        return  handler;
    }

    public Intent getIntent2() {
        // An intent set on the page wins. Otherwise the owning activity's launch intent is used.
        // Returns null when there is neither.
        if(intent == null) {
            if(activity != null) {
                return activity.getIntent();
            }
        }
        return intent;
    }

    /**
     * Defaults to true, so SuperActivity.onKeyDown offers every page each key event.
     */
    public Boolean isKeyEnabled(){
        return  true;
    }

    //只处理一个activity 传递过来的事件处理
    public boolean onKey(int keyCode, KeyEvent event){
        //to do nothing
        return false;
    }

    public Object getSystemService2(String name) {
        // Throws when context is null. Otherwise the owning activity's service is preferred over
        // the context's.
        if (getContext() == null) {
            throw new IllegalStateException("System services not available to Activities before onCreate()");
        }
        if(activity != null){
            return  activity.getSystemService(name);
        }
        return getContext().getSystemService(name);
    }

    public Resources getResources2() {
        if(    getContext() != null){
            if(activity != null){
                return  activity.getResources();
            }
            return   getContext().getResources();
        }
        return  null;
    }

    public boolean postDelayed2(Runnable r, long delayMillis){
        return getHandler().postDelayed(r, delayMillis);
    }

    public boolean post2(Runnable r){
        return getHandler().post(r);
    }

    /**
     * Does nothing by default. SuperActivity calls it for a lone page, or for each page that is
     * not Hidden.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

}
