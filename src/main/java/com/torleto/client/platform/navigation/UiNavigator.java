/*
 * Fills the NavigationHandler callbacks by handing each one to a UI helper, a screen class or a
 * freshly built dialog, which is shown straight away. getStatus and compareIds report visibility
 * as 0, 1 or 2: 2 when the matching screen's activity is Runing, 1 when it is present but not
 * running, 0 otherwise. setFlag makes sure PlatformManager is started and may broadcast op 170
 * with start and main set. PlatformManager's receiver turns that into a login with loginMode 2,
 * provided the network is ready. release posts op 171 with a tab index to EventBus channel 169
 * while the chat tab is selected.
 */
package com.torleto.client.platform.navigation;

import android.content.Context;
import android.content.Intent;

import com.raldedor.packet.R;
import com.torleto.client.callback.NavigationHandler;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.activity.ActivityDetail;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.model.notice2.Notice;
import com.torleto.client.model.task.LevelReward;
import com.torleto.client.model.task.RewardBox;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.GloadReceiver;
import com.torleto.client.platform.PlatformManager;
import com.torleto.client.tools.IconHelper;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.PhotoAlbumActivity;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.activity.UiRegisiterGroup;
import com.torleto.client.ui.activity.util.MapLocationSelect;
import com.torleto.client.ui.activity.util.MapLocationShow;
import com.torleto.client.ui.chat.ChatingActivity;
import com.torleto.client.ui.community2.MessagePaperFragment;
import com.torleto.client.uiBase.ViewClassType;
import com.torleto.client.widget.MainBarMenu;
import com.torleto.client.widget.dialog.ImageTextDialog;
import com.torleto.client.widget.dialog.LevelTaskDialog;
import com.torleto.client.widget.dialog.LuckyMoneyDialog;
import com.torleto.client.widget.dialog.PaymentDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.SignInDialog;
import com.torleto.client.widget.dialog.SignInSuccessDialog;
import com.torleto.client.widget.dialog.TaskCompleteDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.dialog.TodayFateDialog;
import com.torleto.client.widget.dialog.VariedRewardDialog;
import com.torleto.client.widget.dialog.WebViewDialog;
import com.torleto.client.constant.AppController;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.ActivityStatus;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

public class UiNavigator implements NavigationHandler {
    @Override
    public int getItemCount() {
        return IconHelper.getIconResId();
    }

    @Override
    public int getStatus() {
        // Returns 2 or 1 only when all of these hold: the main tab exists, its fragment has the
        // message tab selected, and the third tab is selected. Every other case yields 0.
        if (AppController.mainTab != null ) {
            MessagePaperFragment f = AppController.mainTab.getTabFragment();
            if (f != null && f.isMessageTabSelected()) {
                if (AppController.mainTab.isThirdTabSelected()) {
                    if (f.getBaseActivity().status == ActivityStatus.Runing) {
                        return 2;
                    } else
                        return 1;
                }
            }

        }
        return 0;
    }

    @Override
    public int compareIds(long firstId, long secondId) {
        // Scans every open chat screen. The first whose isCurrentSession matches the two ids
        // decides the result; with no match the result stays 0.
        List al = ActivityStackBase.getInstance().findAllOf(ChatingActivity.class);
        int result = 0;
        if (al != null && al.size() > 0) {
            for (Object i : al) {
                ChatingActivity temp = (ChatingActivity) i;
                if (temp.isCurrentSession(firstId, secondId)) {//如果在当页
                    result = temp.getBaseActivity().status == ActivityStatus.Runing ? 2 : 1;//完全打开
                    break;
                }
            }
            // The returned list is emptied once the scan ends.
            al.clear();
        }
        return result;
    }

    @Override
    public void openShare(Context context, ShareConfig config) {
        ShareHelper.prepareAndShare(context, config);
    }

    @Override
    public void openPage(Context context,int url) {

        UiUtils.openMainTab(context, url);

    }

    @Override
    public void release() {
        // Only acts while the bottom menu has the chat tab selected. The "type" extra is the tab
        // index DeepLinkRouter gives for open_main_me.
        if(AppController.mainTab != null){
            MainBarMenu bar = AppController.mainTab.getBottomMenu();
            if(bar != null && bar.isChatTabSelected()){
                Intent data = new Intent();
                data.putExtra("nofince", 171);
                data.putExtra("type", DeepLinkRouter.getTabIndex(ServerTag.open_main_me));
                EventBus.getDefault().postTo(169,data);
            }
        }
    }

    @Override
    public void openHome(Context context) {
        UiUtils.showUnsupportedVersionDialog(context);
    }

    @Override
    public void openUser(Context context, long userId) {
        SayHelloDialog helloDialog = new SayHelloDialog(context);
        helloDialog.bindUser(userId);
        helloDialog.show();
    }

    @Override
    public void openUrl(Context context, String url) {

        // Mode 1 of PaymentDialog shows the passed string as its title text.
        PaymentDialog dialog = new PaymentDialog(context,1);
        dialog.setTitleText(url);
        dialog.show();

    }

    @Override
    public void openLink(Context context, String title, String desc, int type) {
       PaymentDialog dialog = new PaymentDialog(context,2);
        // When the title is empty, desc goes to setVipTitle; otherwise the title goes to
        // setVipContent and desc is unused.
        if(StringUtils.isEmptySafe(title)){
            dialog.setVipTitle(type,desc);
        }else{
            dialog.setVipContent(type,title);
        }
        dialog.show();
    }

    @Override
    public void openWithPayload(Context context, int type, Object data) {
      // LevelReward and TaskReward payloads fill the dialog before it is shown. Any other payload
      // still shows the dialog, built only from type.
      LevelTaskDialog dialog = new LevelTaskDialog(context, type);
        if(data instanceof LevelReward){
            dialog.showLevelUpInfo((LevelReward)data);
        }else if(data instanceof TaskReward){
            dialog.showTaskFinishInfo((TaskReward)data);
        }
        dialog.show();
    }

    @Override
    public void openTask(Context context, TaskReward data) {
        TaskCompleteDialog dialog = new TaskCompleteDialog(context);
        dialog.setTaskData(data);
        dialog.show();
    }

    @Override
    public void openSignIn(Context context, SignInInfo data) {
        SignInDialog dialog = new SignInDialog(context);
        dialog.bindSignInData(data);
        dialog.show();
    }

    @Override
    public void openActivity(Context context, ActivityDetail data) {

        SignInSuccessDialog dialog = new SignInSuccessDialog(context);
        dialog.bindData(data);
        dialog.show();
    }

    @Override
    public void openOrder(Context context, OrderInfo data) {
        LuckyMoneyDialog dialog = new LuckyMoneyDialog(context);
        dialog.setMoneyInfo(data);
        dialog.show();
    }

    @Override
    public void openList(Context context, int type, List<UserDetail> data) {
        TodayFateDialog dialog = new TodayFateDialog(context,type);
        dialog.showUsers(data);
        dialog.show();
    }

    @Override
    public void openObject(Context context, Object data) {
        ImageTextDialog dialog = new ImageTextDialog(context);
        dialog.bindData(data);
        dialog.show();
    }

    @Override
    public void openDetail(Context context, int type) {
        new TipsDialog(context,type).show();
    }

    @Override
    public void openItem(Context context, Object data) {
        // RewardBox shows reward info and TaskReward shows a summary; any other object shows the
        // dialog without data.
        VariedRewardDialog dialog =new VariedRewardDialog(context);
        if(data instanceof RewardBox){
            dialog.showRewardInfo((RewardBox)data);
        }else if(data instanceof TaskReward){
            dialog.showRewardSummary((TaskReward) data);
        }

        dialog.show();
    }

    @Override
    public void openNotice(Context context, Notice data) {
       WebViewDialog dialog = new WebViewDialog(context);
        dialog.setData(data);
        dialog.show();
    }

    @Override
    public Class<?> getViewClass(ViewClassType type) {
        // Maps each listed ViewClassType to the class of the same name; any other value returns
        // null.
        switch (type){
            case MapLocationShow:
                return MapLocationShow.class;
            case MapLocationSelect:
                return MapLocationSelect.class;
            case UiRegisiterGroup:
                return UiRegisiterGroup.class;
            case UiNewRegisiterGroup:
                return UiNewRegisiterGroup.class;
            case PhotoAlbumActivity:
                return  PhotoAlbumActivity.class;
            case MainTabUI:
                return MainTabUI.class;
            default:
                return null;
        }
    }

    @Override
    public void setFlag(boolean backgroundLoginGoServer) {
        AppLogs.logDefault("backgroundLoginGoServer:" + (backgroundLoginGoServer ? "true" : "false"));
        PlatformManager.ensureStarted();
        if (backgroundLoginGoServer) {
            Intent i = new Intent(BRExt.APP_SERVICE_ACTION);
            i.putExtra("nofince", 170);
            i.putExtra("start", true);
            i.putExtra("main", true);
            BRExt.sendAuthBroadcast(PlatformContext.getApplication(), i);
        }
        GloadReceiver.lastState = 3;
    }

    @Override
    public int getItemType(int type) {
        // Types 70 to 73 map to drawable ids; any other type returns 0, meaning no icon.
        switch (type) {
            case 71:
                return R.drawable.ico_msg_system;
            case 72:
                return R.drawable.ico_msg_praises;
            case 73:
                return R.drawable.ico_msg_discuss;
            case 70:
                return R.drawable.bg_user_misu_header;
        }
        return 0;
    }

    @Override
    public int getSize() {

      // Returns a color resource id, not a size in pixels.
      return  R.color.DCAppBlackColor;
    }

    @Override
    public boolean isReady(){
        // Always reports false.
        return false;
    }


}
