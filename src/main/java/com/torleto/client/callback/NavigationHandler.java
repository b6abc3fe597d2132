/*
 * Declares one contract that combines item-list queries with navigation entry points. Every open
 * method takes a Context first, followed by the target: a position, an id, a URL or one of the
 * model objects. The remaining methods expose a flag setter, size and status queries, a readiness
 * check and release. All behaviour lives in the implementing class.
 */
package com.torleto.client.callback;

import android.content.Context;

import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.activity.ActivityDetail;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.model.notice2.Notice;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.uiBase.ViewClassType;

import java.util.List;

public interface NavigationHandler {
    int getItemCount();
    int getItemType(int position);
    int compareIds(long a, long b);
    /**
     * Maps a ViewClassType to a Class object for the caller to use.
     */
    Class<?> getViewClass(ViewClassType viewClassType);

    void openHome(Context context);
    void openDetail(Context context, int pos);
    void openWithPayload(Context context, int pos, Object payload);
    void openList(Context context, int pos, List<UserDetail> items);
    void openUser(Context context, long userId);
    void openShare(Context context, ShareConfig config);
    void openOrder(Context context, OrderInfo order);
    void openObject(Context context, Object object);
    void openUrl(Context context, String url);
    void openLink(Context context, String url, String uuid, int type);
    void openSignIn(Context context, SignInInfo signInInfo);
    void openActivity(Context context, ActivityDetail activity);
    void openNotice(Context context, Notice notice);
    void openTask(Context context, TaskReward task);
    void setFlag(boolean flag);
    int getSize();
    void openPage(Context context, int id);
    void openItem(Context context, Object item);
    boolean isReady();
    int getStatus();
    void release();
}
