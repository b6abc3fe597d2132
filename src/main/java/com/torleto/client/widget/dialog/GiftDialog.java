/*
 * Bottom-anchored dialog for choosing a gift from tabbed grids, setting a quantity and sending it
 * to one user. Construction inflates the views, starts a deferred load of gift categories and
 * wallet data, and wires the click handlers. Deferred callbacks post numbered messages to handler,
 * and handleMessage3 then fills the grids, shows errors, repaints balances or closes the dialog.
 * Grid taps set selectedGift and selectedIndex, and the give button runs sendGift's checks and
 * then the deferred sendTask. The shared sending flag keeps one send in flight from the tap until
 * sendTask finishes, and callers set the recipient, source, optional limit and listener before
 * show().
 */
package com.torleto.client.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.Group;
import com.torleto.client.model.asset.GroupList;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.param.CountdownParam;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.service.ConfigService;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.ui.adapter.dialog.GiftListAdapter;
import com.torleto.client.ui.adapter.viewGroupPaper.DialogGiftPaperAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.MyProcessBar;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Context and window are inherited fields set up here; selection, caches and the subscription all
 * live on this one instance and carry over between show() calls.
 */
public class GiftDialog extends BaseDialog {

    /**
     * Shown when the entered count is below maxCount; showOverLimitDialog creates it on first need
     * and reuses it afterwards.
     */
    protected PickDialog confirmDialog;

    protected LinearLayout rootLayout;
    protected RelativeLayout topLayout; // 空白窗口
    protected TextView goldBeanText; // 金豆
    protected TextView goldValueText; // 金币
    protected LinearLayout rechargeLayout; // 充值区域
    // -------发放----------
    protected Button giveButton;
    protected BadgedTabLayout tabLayout;
    protected SlidingUpViewPager giftPager;
    protected EditText countInput;
    protected ImageView countArrow;
    protected MyProcessBar progressBar; // 加载进度球
    /**
     * Holds gridViews, one page per category tab.
     */
    protected DialogGiftPaperAdapter pagerAdapter;
    protected List<GridView> gridViews;
    protected int defaultGiftCount = 32;
    protected long lastSendTime = 0;

    protected OnGiftSentListener sendListener = null;
    protected GiftListAdapter gridAdapter = null;
    /**
     * One category per tab and grid page; null until the first successful load, then kept so a
     * later load skips the request.
     */
    protected GroupList giftCategories = null;
    /**
     * Loading toast for a running send request, dismissed by handler message 0 or 1.
     */
    protected ToastBuilder loadingIndicator = null;
    /**
     * sendGift refuses to send while this is null.
     */
    protected GiftItem selectedGift = null;
    /**
     * Tab index of the grid holding selectedGift, -1 before any pick; used to clear the old
     * highlight when a pick moves to another tab.
     */
    protected int selectedIndex = -1;

    /**
     * Cached balances; while null, sendGift skips the balance check and the dialog subscribes for
     * wallet notices.
     */
    protected AmountInfo wallet = null;
    /**
     * Member settings for the guard-level check; while null that check is skipped.
     */
    protected CallSettings bag = null;
    public boolean autoDismiss = true;
    protected LinearLayout introLayout; // 底部区域

    protected ImageView giftIcon;
    protected TextView giftNameText;
    protected TextView giftPriceText;
    protected TextView giftHotText;
    protected LinearLayout attrLayout;
    /**
     * Request built up across calls: recipient from setTargetUserId, source and key from setGift
     * or setGiftType, gift id and count filled in by sendTask just before the request.
     */
    protected CountdownParam sendParams = new CountdownParam();
    /**
     * Shared state handed to the recharge, VIP and share routes; sendGift and sendTask overwrite
     * its fields before each route so it reflects the current gift.
     */
    protected ShareRouter.ShareState payTips = ShareRouter.getState(true);
    /**
     * Boolean send-in-progress flag, typed Object so it can also serve as a lock; cleared when
     * sendGift rejects, when sendTask ends, or on show().
     */
    protected Object sending = false;
    private SubscriptionRegistry pipeListener = null; // 管道事件
    /**
     * setLimit turns limitEnabled to 1 and sets the limitCount budget; each grid tap recomputes
     * maxCount from that budget and the gift price, and sendGift then accepts no count below it.
     */
    protected int limitEnabled = 0; // 是否限制发放数量
    protected int limitCount = 0; // 可以发放礼物的结余币数量
    protected int maxCount = 0; // 可发放多少个礼物

    /**
     * With a null context no views are built and only the window placement runs; otherwise views
     * are bound, the gift load is started, and click listeners are attached last once every view
     * they reference has been found.
     */
    public GiftDialog(Context context) {
        super(context, R.style.dialogs_base);
        this.context = context;
        if (this.context != null) {
        	rootLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.dialogs_gift, null);

            this.goldBeanText = (TextView) rootLayout.findViewById(R.id.tv_money_gold_bean);
            this.goldValueText = (TextView) rootLayout.findViewById(R.id.tv_money_gold_value);
            this.rechargeLayout = (LinearLayout) rootLayout.findViewById(R.id.give_layout_recharge);
            this.giveButton = (Button) rootLayout.findViewById(R.id.give_btn);
            this.tabLayout = (BadgedTabLayout) rootLayout.findViewById(R.id.list_bar_tabs);
            this.tabLayout.setIndicator(true); // 标签高亮指示
            this.giftPager = (SlidingUpViewPager) rootLayout.findViewById(R.id.giftlist_sub_viewpager);
            this.countInput = (EditText) rootLayout.findViewById(R.id.et_give_item_count);
            countInput.setSelection(1);
            this.countArrow = (ImageView) rootLayout.findViewById(R.id.iv_give_item_count);
            this.progressBar = (MyProcessBar) rootLayout.findViewById(R.id.load_processbar);
            this.loadingIndicator = new ToastBuilder(this.context, false);
            loadingIndicator.setIconType(DialogsIco.LoadIng);
            this.pagerAdapter = new DialogGiftPaperAdapter(this.context);
            this.giftPager.setAdapter(pagerAdapter); // 分页空间适配器
            // Links tab selection and paging so each tab shows its own grid page.
            this.tabLayout.setupWithViewPager(giftPager);
            // Its results reach the views only through handler messages, not directly.
            this.loadGifts();
            // 充值/VIP激活小提示
            payTips.context = this.context;
            payTips.extra = UiUtils.getString(R.string.neet_user_vip_gift);
            // 底部区域
            introLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_gift_introduce);
            giftIcon = (ImageView) rootLayout.findViewById(R.id.iv_gift_ico);
            giftNameText = (TextView) rootLayout.findViewById(R.id.tv_gift_name);
            giftPriceText = (TextView) rootLayout.findViewById(R.id.tv_gift_price);
            giftHotText = (TextView) rootLayout.findViewById(R.id.tv_gift_hot);
            attrLayout = (LinearLayout) rootLayout.findViewById(R.id.layout_gift_cwk);
            this.topLayout = (RelativeLayout) rootLayout.findViewById(R.id.layout_top);
            this.bindClickListeners();
        }
        // Window placement runs even when no views were built.
        window = getWindow();
        setWindowPosition();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
        // Content fills the screen width and the height above the navigation bar; the empty top
        // area acts as a tap-to-close backdrop.
        super.setContentView(rootLayout, new ViewGroup.LayoutParams(ScreenAdapter.screenWidth,
                ScreenAdapter.screenHeight - StatusBarUtils.getNavigationBarHeight(getHostContext())));
        StatusBarUtils.setDialogNavigationBarColor(this, R.color.all_ui_content_bg_color); // 底部工具条
    }

    /**
     * Copied into the request and later into the sent message's uid.
     */
    public void setTargetUserId(long userId) {
        sendParams.toUid = userId;
    }

    /**
     * Stores source and key as given, with no mapping; setGiftType is the mapped variant.
     */
    public void setGift(int category, long byteVal) {
        sendParams.source = category;
        sendParams.key = byteVal;
    }

    public void setGiftType(int type, long byteVal) {
        // Types 1 to 3 map to categories 35 to 37. Any other type leaves the category as it was,
        // and only key changes.
        switch (type) {
            case 1:
                sendParams.source = 35;
                break;
            case 2:
                sendParams.source = 36;
                break;
            case 3:
                sendParams.source = 37;
                break;
        }
        sendParams.key = byteVal;
    }

    /**
     * Called once per successful send, before the dialog closes.
     */
    public void setSendListener(OnGiftSentListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * With a cached wallet only the labels are repainted through message 5; otherwise it
     * subscribes to wallet notices so the labels update once a balance arrives.
     */
    void updateWallet() {
        if (wallet != null) {
            this.handler.sendEmptyMessage(5);
        } else {
            registerPipe();
        }
    }

    /**
     * Loads the category list at most once per dialog, then refreshes wallet and settings on every
     * call; message 3 builds the grids, 4 puts the error text on the progress view, and 5 repaints
     * balances.
     */
    void loadGifts() {
        // 请求商品数据
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() { // 商品列表
            @Override
            public void onEvent(EventMessage event) {
                if (giftCategories == null) {
                    EventMessage result = ConfigService.loadUserProfile();
                    // The result's first element is the success flag; the second is the GroupList
                    // on success or the error description otherwise.
                    if ((Boolean) result.getFirst()) {
                        giftCategories = (GroupList) result.getSecond();
                        handler.sendEmptyMessage(3);
                    } else {
                        handler.sendMessage(handler.obtainMessage(4, result.getSecond().toString()));
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
                // The argument true is used only on this load path, while every other read passes
                // false; with still no wallet, the subscription waits for a later balance notice.
                wallet = UserSession.getUserProfile(true);
                bag = UserSession.getUserSettings(true);
                handler.sendEmptyMessage(5);
                if (wallet == null) {
                    registerPipe();
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    @Override
    public Context getHostContext() {
        return context;
    }

    /**
     * One shared listener dispatches on view id; the backdrop and the lower info area both close
     * the dialog.
     */
    void bindClickListeners() {
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.give_layout_recharge: // 点击充值
                        // Opens recharge, then cancels this dialog, which also drops the wallet
                        // subscription.
                        ViewNavigator.getInstance().startView(ViewType.AMoneyRecharge2, context, new Intent());
                        cancel();
                        break;
                    case R.id.iv_give_item_count:
                        // 发放礼物数量的箭头
                        showCountPicker();
                        break;
                    case R.id.give_btn: // 赠送
                        // 多线程打标记：当前正在进行赠送
                        synchronized (sending) {
                            // Test and set happen under one lock, so a second tap during a send
                            // returns without acting.
                            if ((Boolean) sending) // 防止重复提交
                                return;
                            sending = true;
                        }
                        // sendGift returns true only after handing off to sendTask, which clears
                        // the flag itself; a false return means nothing was sent, so the flag is
                        // cleared here.
                        if (!sendGift())
                            sending = false;
                        break;
                    case R.id.layout_gift_introduce:
                    case R.id.layout_top:
                        cancel();
                        break;
                }
            }
        };
        introLayout.setOnClickListener(clicker);
        countArrow.setOnClickListener(clicker);
        giveButton.setOnClickListener(clicker);
        rechargeLayout.setOnClickListener(clicker);
        topLayout.setOnClickListener(clicker);
        // 发放数量输入框获得焦点时显示光标
        countInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isSelect) {
                if (isSelect) {
                    countInput.setCursorVisible(true);
                } else {
                    countInput.setCursorVisible(false);
                }
            }
        });
        // Starts unfocused, so the cursor stays hidden until the user taps the count box.
        countInput.clearFocus();
    }

    /**
     * Fills the lower info strip from the picked gift; moneyType 2 is priced in gold value and any
     * other type in gold beans.
     */
    protected void showGiftDetail(GiftItem item) {
        introLayout.setVisibility(View.VISIBLE);
        ImageLoaderUtil.loadObject(getContext(), giftIcon, (Object) item.iconUrl);
        giftNameText.setText(item.name);
        if (item.moneyType == 2) {
            giftPriceText.setText(item.price + UiUtils.getString(R.string.task_gold_value));
        } else {
            giftPriceText.setText(item.price + UiUtils.getString(R.string.task_gold_bean));
            // Hot value is a tenth of the price: price 520 gives 52, formatted to two decimals and
            // prefixed with a plus sign.
            giftHotText.setText("+" + NumberFormats.formatTwoDecimals((double) item.price / 10) + ")");
        }
        // Cleared first so rows from the previous pick do not pile up; each attribute gets a row
        // only when it is positive.
        attrLayout.removeAllViews();
        if (item.charmValue > 0) {
            LinearLayout attrView = createAttrView(R.drawable.vv_ico_charm, item.charmValue);
            attrLayout.addView(attrView);
        }
        if (item.wealthValue > 0) {
            LinearLayout attrView = createAttrView(R.drawable.vv_ico_wealth, item.wealthValue);
            attrLayout.addView(attrView);
        }
        if (item.knowValue > 0) {
            LinearLayout attrView = createAttrView(R.drawable.vv_ico_know, item.knowValue);
            attrLayout.addView(attrView);
        }
    }

    /**
     * Builds one icon-and-value row: full width, wrap height, small right and bottom margins, a 16
     * dp icon centred left, and white 12 sp text reading plus the value to two decimals.
     */
    private LinearLayout createAttrView(int resId, double attrValue) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.item_level_task_num, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, 0, 5, ScreenAdapter.dpToPxInt(3));
        layout.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(16), ScreenAdapter.dpToPxInt(16));
        imgParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        ImageView img = (ImageView) layout.findViewById(R.id.iv_item_img);
        img.setLayoutParams(imgParams);
        TextView text = (TextView) layout.findViewById(R.id.tv_item_num);
        text.setTextSize(12.0f);
        text.setPadding(ScreenAdapter.dpToPxInt(3), 0, 0, 0);
        text.setTextColor(Color.WHITE);
        img.setImageResource(resId);
        text.setText("+" + NumberFormats.formatTwoDecimals(attrValue));
        return layout;
    }

    /**
     * Checks run in order of selection, limit minimum, positive count, balance and guard level;
     * the first failure shows its prompt and returns false with no request. True means the
     * deferred sendTask now owns the request and the clearing of the sending flag.
     */
    protected boolean sendGift() {
        countInput.clearFocus(); // 结束输入
        if (selectedGift == null) {
            DialogHelper.showTipById(getContext(), R.string.gift_view_select_zero);
            return false;
        }
        String countStr = countInput.getText().toString().trim();
        // Empty or non-numeric text parses to 0, which fails the positive-count check unless the
        // limit check catches it first.
        int count = StringUtils.parseIntegerOr(countStr, 0);
        if (limitEnabled == 1) { // 发放数量有限制
            // With a limit, any count below maxCount opens the over-limit prompt: with maxCount
            // 34, a count of 10 is refused and 34 or more passes on.
            if (maxCount > count) { // 少于所需数量
                showOverLimitDialog();
                countInput.requestFocus();
                return false;
            }
        }
        if (count <= 0) {
            DialogHelper.showTipById(getContext(), R.string.gift_view_count_zero);
            countInput.requestFocus();
            return false;
        }
        // Session reads fill missing caches; if the wallet is still null, the balance check below
        // is skipped.
        if (wallet == null) { // 读取钱包金额
            wallet = UserSession.getUserProfile(false);
        }
        if (bag == null) { // 读取其他会员设置
            bag = UserSession.getUserSettings(false);
        }
        if (wallet != null) {
            // Cost is price times count in the gift's currency: price 30 and count 10 needs 300,
            // or the recharge route opens.
            payTips.sourceType = selectedGift.moneyType;
            if (selectedGift.moneyType == 2) {
                if (wallet.goldValue < selectedGift.price * count) {
                    ShareRouter.openRecharge(null, payTips);
                    return false;
                }
            } else if (wallet.goldBean < selectedGift.price * count) {
                ShareRouter.openRecharge(null, payTips);
                return false;
            }
        }
        // 必须要守护的礼物检查
        if (selectedGift.guardLevel > 0) {
            if (bag == null) {
                bag = UserSession.getUserSettings(false);
            }
            // Missing settings skip the guard check; otherwise the VIP route opens when the user's
            // guard level is below the gift's.
            if (bag != null) {
                payTips.hasVip = true;
                payTips.type = selectedGift.guardLevel;
                if (!GuardPermission.isGuardAtLeast(bag, selectedGift.guardLevel)) {
                    ShareRouter.openVip(null, payTips);
                    return false;
                }
            }
        }

        // Stays up until sendTask posts message 0 or 1.
        loadingIndicator.showForSeconds(0); // 显示加载动画，无需超时取消
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(sendTask);
        dispatcher.dispatchDeferred(); // 发送请求
        return true;
    }

    /**
     * Sends the request in a deferred callback and changes views only through handler messages. On
     * success it deducts the cost from the cached wallet, stores the new balance, repaints labels,
     * fires the task trigger and posts message 2 with the gift message and count. On failure the
     * share route may handle the result, and the error text is shown only if it does not. The
     * sending flag is cleared at the end in both cases.
     */
    EventCallback sendTask = new EventCallback() { // 发放礼物
        @Override
        public void onEvent(EventMessage event) {
            GiftItem gift = selectedGift;
            sendParams.id = gift.id;
            // Count is read from the input again here; sendGift already required it to be a
            // positive number.
            sendParams.count = Integer.parseInt(countInput.getText().toString().trim());
            EventMessage result = ConfigService.addContact(sendParams);
            handler.sendEmptyMessage(0); // 隐藏旋转动画
            if (result.isSuccess()) { // 更新本地的金额和信息
                if (wallet == null) {
                    wallet = UserSession.getUserProfile(false);
                }
                if (wallet != null) {
                    if (gift.moneyType == 2) {
                        // The cost is deducted from the cached wallet and persisted before message
                        // 5 repaints; 300 minus 10 gifts at 20 leaves 100.
                        wallet.goldValue -= gift.price * sendParams.count;
                        AccountRepository.setGoldBalance(wallet.goldValue);
                    } else {
                        wallet.goldBean -= (gift.price * sendParams.count);
                        AccountRepository.adjustBalance(wallet.goldBean);
                    }
                    handler.sendEmptyMessage(5); // 更新钱包余额
                }
                TaskTrigger.triggerTaskNow(2, true, false); // 触发状态变更
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = buildGiftMessage(gift, sendParams);
                msg.arg1 = sendParams.count;
                handler.sendMessage(msg); // 关闭界面
            } else {
                // Failure details and currency go into payTips so shareContent can decide whether
                // it handles this result; when it returns false, the returned text is shown via
                // message 1, otherwise only the loading view is hidden.
                payTips.shareInfo = result.getClient();
                payTips.sourceType = gift.moneyType;
                if (!ShareRouter.shareContent(payTips)) {
                    handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
                } else
                    handler.sendEmptyMessage(0);
            }
            sending = false;
        }
    };

    /**
     * Copies the gift into an ItemDetail and stamps the count, also stored as piece, plus the
     * recipient and the current time in seconds. It then passes the record to
     * ChatSystemMessages.createGiftMessage and returns it for the listener.
     */
    private ItemDetail buildGiftMessage(GiftItem item, CountdownParam param) {
        ItemDetail detail = ItemDetail.fromGiftItem(item);
        detail.count = param.count;
        detail.piece = param.count;
        detail.uid = param.toUid;
        detail.createdAt = DateUtils.currentTimeSeconds();
        ChatSystemMessages.createGiftMessage(detail);
        return detail;
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * created the dialog; deferred callbacks post here for UI work.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMessage3(msg);
        }
    };

    /**
     * Codes: 0 hides loading, 1 hides it and shows msg.obj as a tip, 2 completes a send, 3 builds
     * the grids, 4 puts the load error on the progress view, 5 repaints balances. The boolean
     * result is not read by handler.
     */
    protected boolean handleMessage3(Message msg) {
        switch (msg.what) {
            case 0:// 取消加载动画
                if (loadingIndicator != null)
                    loadingIndicator.dismiss();
                return true;
            case 1:// 操作失败的消息提示
                if (loadingIndicator != null)
                    loadingIndicator.dismiss();
                DialogHelper.showTip(context, msg.obj.toString());
                return true;
            case 2: // 礼物发放成功，退出赠送界面
                // Passed where a GiftItem is declared, so ItemDetail is a GiftItem subtype; arg1
                // carries the sent count.
                ItemDetail messageDetail = (ItemDetail) msg.obj; // 礼物详情，附带赠送时间、赠送用户ID
                if (sendListener != null) { // 通知赠送的回调
                    sendListener.onGiftSent(this, messageDetail, msg.arg1);
                }
                // Closing also drops the wallet subscription; bus event 184 with extra nofince set
                // to 178 is then posted.
                cancel(); // 关闭赠送礼物的界面
                Intent intent = new Intent(); // 发送通知
                intent.putExtra("nofince", 178);
                EventBus.getDefault().postTo(184, intent);
                DialogHelper.showTipById(context, R.string.gift_send_ok);
                return false;
            case 3:// 加载礼物格子
                progressBar.setVisibility(View.GONE);
                giftPager.setVisibility(View.VISIBLE);
                fillGridPages(); // 礼物分类及列表
                return true;
            case 4:// 礼物加载错误
                progressBar.setErrorButtonText(msg.obj.toString());
                progressBar.setLoadState(false);
                return true;
            case 5: // 更新钱包金额
                // Re-reads the session wallet instead of using the cached object; with none, the
                // labels keep their old text.
                wallet = UserSession.getUserProfile(false);
                if (wallet != null) {
                    goldBeanText.setText(wallet.toPlainString());
                    goldValueText.setText(String.valueOf(wallet.goldValue));
                }
                return true;
        }
        return false;
    }

    /**
     * 生成礼物列表分页
     */
    protected void fillGridPages() {
        // Builds one grid per category in list order and replaces any earlier grid list.
        this.gridViews = new ArrayList<GridView>();
        int itemWidth = ScreenAdapter.dpToPxInt(90);
        // Columns are screen pixels divided by the 90 dp cell: at 1080 px and density 3 the cell
        // is 270 px, giving 4, while a 720 px screen at density 3 gives 2, which falls back to 4.
        int columnCount = (int) ScreenAdapter.screenWidth / itemWidth;
        int tabIndex = 0;
        for (Group tab : giftCategories.list) {
            GridView grid = new GridView(this.context);
            // The plain tag is the tab index that gridItemClickListener reads back to find both
            // the category and this grid; the keyed tags carry category id and name.
            grid.setTag(tabIndex); // 标识选中的序号
            grid.setTag(R.id.tag_data_id, tab.id);
            grid.setTag(R.id.tag_data_value, tab.name);
            grid.setFadingEdgeLength(0);
            grid.setFastScrollEnabled(false);
            grid.setNumColumns(columnCount > 3 ? columnCount : 4); // 每行的列数
            grid.setColumnWidth(itemWidth); // 列宽
            // 1. 设置平滑滚动
            grid.setSmoothScrollbarEnabled(true);
            // 设置触发条目单击事件时播放声音效果
            grid.setSoundEffectsEnabled(true);
            // 1.1. 设置惯性速度比例
            grid.setVelocityScale(ScreenAdapter.dpToPxInt(6));
            grid.setOnItemClickListener(gridItemClickListener); // 条目点击事件监听
            // 2. 设置适配器
            grid.setAdapter(new GiftListAdapter(context, tab.items));
            gridViews.add(grid);
            tabIndex++;
        }
        pagerAdapter.setGridViews(gridViews); // 设置多个分页的列表
        giftPager.setCurrentItem(0);// 当前项（第一个分页）
        giftPager.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Keeps one selection across all tabs: it clears the highlight in the tab picked last time,
     * highlights the tapped cell, records the gift and its tab, and shows the details. Under a
     * limit it also pre-fills the minimum count. Any exception is logged and the rest of the tap
     * is skipped.
     */
    AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> gridView, View view, int index, long id) {
            try {
                int gridIndex = (Integer) gridView.getTag(); // 获取Grid的标签=Tab序号
                Group tabGroup = giftCategories.get(gridIndex);
                if (tabGroup == null)
                    return;
                if (selectedIndex > -1) {
                    if (gridIndex != selectedIndex) { //非相同Tab选择项，取消上次的
                        ((GiftListAdapter) gridViews.get(selectedIndex).getAdapter()).setSelectedPosition(-1, true);
                    }
                }
                ((GiftListAdapter) gridView.getAdapter()).setSelectedPosition(index, true);
                selectedGift = tabGroup.get(index); // 当前选中礼物
                selectedIndex = (Integer) gridView.getTag();
                showGiftDetail(selectedGift); // 底部显示礼物的详细信息
                if(limitEnabled != 1) {
                    return;
                }
                // Minimum count is the budget divided by a tenth of the price, truncated, plus
                // one: limitCount 100 and price 30 give 100 / 3.0 = 33.3, so 34.
                maxCount = (int)((double)limitCount / (selectedGift.price / 10.0D)) + 1;
                try {
                    countInput.setText(String.valueOf(maxCount));
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
    };

    /**
     * Anchors the window at bottom centre, fully opaque.
     */
    public void setWindowPosition() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        setWindowParams(layoutParams);
    }

    @Override
    public void show() {
        try {
            sending = false;
            updateWallet();
            super.show();
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    void releasePipe() {
        unregisterPipe();
    }

    @Override
    public void cancel() {
        // Both cancel and dismiss drop the wallet subscription before closing.
        releasePipe();
        super.cancel();
    }

    @Override
    public void dismiss() {
        releasePipe();
        super.dismiss();
    }

    /**
     * Offers seven preset counts from 1314 down to 1, each button titled with its number; the
     * arrow points down while the list is open and back up after a pick.
     */
    public void showCountPicker() {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(3);

        DialogButton button = new DialogButton(1314, UiUtils.getString(R.string.give_num_g));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(999, UiUtils.getString(R.string.give_num_f));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(520, UiUtils.getString(R.string.give_num_e));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(188, UiUtils.getString(R.string.give_num_d));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(66, UiUtils.getString(R.string.give_num_c));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(10, UiUtils.getString(R.string.give_num_b));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        button = new DialogButton(1, UiUtils.getString(R.string.give_num_a));
        button.withTitleAndCode(""+button.code, R.color.app_default_main_color_s);
        buttons.add(button);

        DriftDialog dialog = new DriftDialog(context); // 漂浮列表对话框
        dialog.setItems(buttons); // 弹出按钮列表
        dialog.setMinWidthDp(120);
        dialog.setOffsetAbove(true);
        dialog.setCallback(new DriftDialog.Callback() {
            @Override
            public void onPick(DialogPick pick, int tag, DriftDialog sender, Object extra) {
                // Non-positive tags leave the count unchanged, while the arrow and focus are still
                // reset.
                if (tag > 0) {
                    countInput.setText(String.valueOf(tag)); // 选中的数量
                }
                countArrow.setImageResource(R.drawable.btn_more_super_up);
                countInput.clearFocus(); // 取消对Input编辑框的焦点
            }
        });
        dialog.showAnchored(countArrow);
        countArrow.setImageResource(R.drawable.btn_more_super_down); // 箭头指向下
    }

    /**
     * Subscribes to bus event 183 only while pipeListener is null; an Intent whose nofince extra
     * is 168 triggers a wallet re-read and repaint, but only while the dialog is showing.
     */
    protected void registerPipe() {
        if (pipeListener == null) {
            pipeListener = new SubscriptionRegistry();
            pipeListener.subscribe(183, new IdEventCallback() {
                @Override
                public void onEvent(Integer eventId, Object target, Object sender) {
                    if (target instanceof Intent) {
                        Intent intent = (Intent) target;
                        int notice = intent.getIntExtra("nofince", -1);
                        if (notice == 168)
                            if (isShowingState()) {
                                wallet = UserSession.getUserProfile(false);
                                handler.sendEmptyMessage(5);
                            }
                    }
                }
            });
            EventBus.getDefault().register(pipeListener);
        }
    }

    protected void unregisterPipe() {
        if (pipeListener != null) {
            EventBus.getDefault().unregister(pipeListener);
        }
    }

    /**
     * A positive limit turns limiting on; a later non-positive value only resets the budget and
     * leaves limitEnabled at 1.
     */
    public void setLimit(int limit) {
        if (limit > 0) {
            limitEnabled = 1;
        }
        limitCount = limit;
    }

    /**
     * Prompts with the minimum count and gift name, resetting title, message and button texts on
     * each call. Confirming writes maxCount into the input and sends through the same
     * duplicate-send guard as the give button; other picks do nothing here.
     */
    public void showOverLimitDialog() {
        if (confirmDialog == null) {
            confirmDialog = new PickDialog(context);
            confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick pick, PickDialog sender, Object extra, Object tag) {
                    if (pick.equals(DialogPick.ok)) {
                        countInput.setText(String.valueOf(maxCount));
                        synchronized (sending) {
                            if ((Boolean) sending) // 防止重复提交
                                return;
                            sending = true;
                        }
                        if (!sendGift())
                            sending = false;
                    }
                }
            });
        }
        confirmDialog.setTitle(com.torleto.jtycore.R.string.show_title);
        confirmDialog.setMessage(UiUtils.formatString(R.string.send_guard_gift_num, Integer.valueOf(maxCount), selectedGift.name));
        confirmDialog.setButtonTextRes(R.string.guard_ta, R.string.guard_i_am_sissy2);
        confirmDialog.show();
    }

    /**
     * Called on a successful send with the sent gift record and count, before the dialog closes.
     */
    public interface OnGiftSentListener {
        void onGiftSent(GiftDialog dialog, GiftItem gift, int count);
    }
}
