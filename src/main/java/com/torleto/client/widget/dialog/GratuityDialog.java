/*
 * Turns the inherited gift dialog into a tipping dialog whose single page holds eight fixed
 * amounts from 1 to 500. loadGifts builds that page when a deferred event is delivered, fetches
 * the profile and settings, and signals the base handler with messages 3 and 5. Pressing the give
 * button runs sendGift, which checks the selection, count, balance and level locally, then
 * dispatches giveListener on a deferred event to submit the request. The result comes back as
 * handler message 2, which handleMessage3 turns into the onGiftSent callback and a closing tip.
 * The shared sending flag blocks a second press until a send ends.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.Group;
import com.torleto.client.model.asset.GroupList;
import com.torleto.client.service.ConfigService;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.ui.adapter.dialog.GiftListAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class GratuityDialog extends GiftDialog {

  /**
   * Hides the category tabs, relabels the give button, and sets the extra text that payTips
   * carries when a recharge or VIP screen is opened.
   */
  public GratuityDialog(Context context) {
    super(context);
    tabLayout.setVisibility(View.GONE);
    giveButton.setText(R.string.gratuity_send);
    payTips.extra = UiUtils.getString(R.string.neet_user_vip_gratuity);
  }

  /**
   * 附加信息.
   *
   * @param giftType 礼物目标类型
   * @param giftTo   礼物目标Id
   */
  @Override
  public void setGiftType(int giftType, long giftTo) {
    // Only types 1 to 3 are mapped. Any other value leaves source as it was, while key is
    // always overwritten.
    switch (giftType) {
      case 1:
        sendParams.source = 51;
        break;
      case 2:
        sendParams.source = 52;
        break;
      case 3:
        sendParams.source = 53;
        break;
      default:
        break;
    }
    sendParams.key = giftTo;
  }

  @Override
  void loadGifts() {
    EventDispatcher dispatcher = new EventDispatcher();
    dispatcher.setCallback(new EventCallback() {
      @Override
      public void onEvent(EventMessage event) {
        // This callback runs when the dispatcher delivers the event, not during loadGifts itself.
        // UI changes are passed to the handler as messages rather than made here.
        ConfigService.loadUserProfile();
        // 礼物
        giftCategories = new GroupList();
        // A single Group, with no id or name set, holds all eight amounts. fillGridPages makes one
        // grid page per group, so exactly one page results.
        giftCategories.list = new ArrayList<>();
        Group group = new Group();
        group.items = new ArrayList<>(10);
        group.items.add(createGiftItem(1));
        group.items.add(createGiftItem(5));
        group.items.add(createGiftItem(10));
        group.items.add(createGiftItem(20));
        group.items.add(createGiftItem(50));
        group.items.add(createGiftItem(100));
        group.items.add(createGiftItem(200));
        group.items.add(createGiftItem(500));
        giftCategories.list.add(group);
        // Sent only after the list is fully built, so whatever the base handler does for message 3
        // sees all eight items.
        handler.sendEmptyMessage(3);

        // Wallet (profile) and bag (settings) are read after the gift page is queued. Message 5 is
        // sent whether or not either read returned a value.
        wallet = UserSession.getUserProfile(true);
        bag = UserSession.getUserSettings(true);
        handler.sendEmptyMessage(5);
        // If no profile came back, registerPipe is called. sendGift also retries the read with
        // false before it checks balances.
        if (wallet == null) {
          registerPipe();
        }
      }
    });
    // loadGifts returns at once. giftCategories, wallet and bag are assigned only when the event
    // is delivered.
    dispatcher.dispatchDeferred();
  }

  /**
   * Builds a tip entry whose price equals the amount and whose label is the amount followed by the
   * currency string, so 20 gives price 20. giftId and id are 0 for every entry, so giveListener
   * sends id 0 and the amount travels in count. moneyType 1 sends sendGift and giveListener down
   * the goldBean branch, and bagCost 0 skips the level check.
   */
  private GiftItem createGiftItem(int value) {
    GiftItem item = new GiftItem();
    item.giftId = 0;
    item.id = 0;
    item.label = value + UiUtils.getString(R.string.money_type_gold_bean);
    item.price = value;
    item.moneyType = 1;
    item.bagCost = 0;
    item.kind = 1;

    return item;
  }

  @Override
  public Context getHostContext() {
    return context;
  }

  /**
   * Wires the count arrow, give button and recharge area to one listener that switches on the view
   * id, and ties the count field's cursor to its focus.
   */
  @Override
  void bindClickListeners() {
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.iv_give_item_count:
            showCountPicker();
            break;
          case R.id.give_btn:
            // The check and the set of sending happen together under the lock, so two quick
            // presses do not both start a send. The flag is cleared just below when a check fails,
            // or at the end of giveListener.
            synchronized (sending) {
              if ((Boolean) sending) return;
              sending = true;
            }
            // sendGift returns true only once the request has been dispatched. A false return
            // means a local check stopped it, so the flag is released at once.
            if (!sendGift()) sending = false;
            break;
          case R.id.give_layout_recharge:
            ViewNavigator.getInstance().startView(ViewType.AMoneyRecharge, context, new Intent());
            cancel();
            break;
        }
      }
    };
    countArrow.setOnClickListener(clickListener);
    giveButton.setOnClickListener(clickListener);
    rechargeLayout.setOnClickListener(clickListener);
    countInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          countInput.setCursorVisible(true);
        } else {
          countInput.setCursorVisible(false);
        }
      }
    });
    // Starts without focus so the cursor stays hidden until the user taps the count field.
    countInput.clearFocus();
  }

  /**
   * Checks run in this order: selection, count, balance, level. Each failure shows a tip or opens
   * a recharge or VIP screen and returns false without sending.
   */
  @Override
  protected boolean sendGift() {
    countInput.clearFocus();
    if (selectedGift == null) {
      DialogHelper.showTipById(getContext(), R.string.gratuity_view_select_zero);
      return false;
    }

    // Empty or non-numeric text parses to 0, which the next check rejects along with negatives.
    // For example, " 3 " trims to 3.
    int countSelected = StringUtils.parseIntegerOr(countInput.getText().toString().trim(), 0);

    if (countSelected <= 0) {
      DialogHelper.showTipById(getContext(), R.string.gratuity_view_select_zero);
      countInput.requestFocus();
      return false;
    }

    // Falls back to a read with false when loadGifts has not yet filled wallet. Message 5 is sent
    // after this retry as well.
    if (wallet == null) {
      wallet = UserSession.getUserProfile(false);
      handler.sendEmptyMessage(5);
    }
    if (bag == null) {
      bag = UserSession.getUserSettings(false);
    }

    // If wallet is still null, no balance check is made and the send goes ahead. payTips records
    // the currency before either recharge screen opens.
    if (wallet != null) {
      payTips.sourceType = selectedGift.moneyType;
      if (selectedGift.moneyType == 2) {
        if (wallet.goldValue < selectedGift.price * countSelected) { // 积分
          ShareRouter.openRecharge(null, payTips);
          return false;
        }
      } else {
        // The built-in tips use moneyType 1, so this branch applies to them. A 50 tip with count 3
        // costs 150, so a goldBean of 120 opens recharge and stops the send.
        if (wallet.goldBean < selectedGift.price * countSelected) { // 金豆
          ShareRouter.openRecharge(null, payTips);
          return false;
        }
      }
    }

    // Never taken for the built-in tips, whose bagCost is 0. When taken and bag is present, a
    // level below bagCost opens the VIP screen.
    if (selectedGift.bagCost > 0) {
      if (bag == null) {
        bag = UserSession.getUserSettings(false);
      }
      if (bag != null) {
        payTips.hasVip = true;
        payTips.type = selectedGift.bagCost;
        if (bag.level < selectedGift.bagCost) {
          ShareRouter.openVip(null, payTips);
          return false;
        }
      }
    }

    // The request itself runs in giveListener on a deferred event. Returning true leaves sending
    // set until that callback clears it.
    loadingIndicator.showForSeconds(0);
    EventDispatcher dispatcher = new EventDispatcher();
    dispatcher.setCallback(giveListener);
    dispatcher.dispatchDeferred();
    return true;
  }

  // 赠送结果回调.
  EventCallback giveListener = new EventCallback() {
    @Override
    public void onEvent(EventMessage event) {
      // Re-reads the count from the field when the event is delivered, rather than reusing the
      // value checked in sendGift.
      int countSelected = Integer.parseInt(countInput.getText().toString().trim());

      sendParams.id = selectedGift.giftId;
      // count carries the total amount, not the number of tips: price 20 with count 5 gives 100.
      // id is the item's giftId, which is 0 for every built-in tip.
      sendParams.count = selectedGift.price * countSelected;
      // Sends sendParams, including the source and key set by setGiftType, and returns the outcome
      // used below. Message 0 goes to the handler whatever the result.
      EventMessage msg = ConfigService.removeContact(sendParams);
      handler.sendEmptyMessage(0);
      if (msg.isSuccess()) { // success
        if (wallet == null) {
          wallet = UserSession.getUserProfile(false);
        }
        if (wallet != null) {
          // On success the local balance is reduced by the same total and saved, and then message
          // 5 is sent. For example, a goldBean of 300 minus a 100 tip leaves 200.
          if (selectedGift.moneyType == 2) {
            wallet.goldValue -= selectedGift.price * countSelected;
            AccountRepository.updatePoints(wallet.goldValue);
          } else {
            wallet.goldBean -= selectedGift.price * countSelected;
            AccountRepository.updateBalance(wallet.goldBean);
          }
          handler.sendEmptyMessage(5);
        }
        TaskTrigger.triggerTaskNow(2, true, false);
        // Message 2 carries the chosen item and the total amount to handleMessage3, which reports
        // them and closes the dialog.
        Message m = handler.obtainMessage();
        m.what = 2;
        m.obj = selectedGift;
        m.arg1 = sendParams.count;
        handler.sendMessage(m);
      } else {
        // On failure, payTips gets the response's client data and currency. If shareContent
        // accepts it, message 0 is sent; otherwise message 1 carries the response's second value
        // as text.
        payTips.shareInfo = msg.getClient();
        payTips.sourceType = selectedGift.moneyType;
        if (ShareRouter.shareContent(payTips)) {
          handler.sendEmptyMessage(0);
        } else {
          handler.sendMessage(handler.obtainMessage(1, msg.getSecond().toString()));
        }
      }
      // Cleared on both outcomes so the give button works again.
      sending = false;
    }
  };


  // 赠送
  @Override
  protected boolean handleMessage3(Message msg) {
    // Only message 2 is handled here, and every other code goes to the base handler. arg1 is the
    // total amount, so a 20 tip with count 5 reports 100. The listener is called before the dialog
    // closes.
    if (msg.what == 2) {
      GiftItem gift = (GiftItem) msg.obj;
      if (sendListener != null) {
        sendListener.onGiftSent(this, gift, msg.arg1);
      }
      cancel();
      DialogHelper.showTipById(context, R.string.gratuity_send_ok);
      return true;
    } else
      return super.handleMessage3(msg);
  }

  /**
   * Builds one GridView per group, tagged with its page index and with the group's id and name.
   * itemClickListener reads the index tag to find the group.
   */
  @Override
  protected void fillGridPages() {
    // 填充GridView
    gridViews = new ArrayList<>();
    int indexX = 0;
    GridView gridView;
    int columnSize = ScreenAdapter.dpToPxInt(90);
    // Columns are the screen width divided by a 90 dp cell. For example, 1080 px with a 270 px
    // cell gives 4, while 720 px gives 2, which the check below raises to 4.
    int columnCount = ScreenAdapter.screenWidth / columnSize;
    for (Group group : giftCategories.list) {
      gridView = new GridView(context);
      gridView.setTag(indexX);
      gridView.setTag(R.id.tag_data_id, group.id);
      gridView.setTag(R.id.tag_data_value, group.name);
      gridView.setFadingEdgeLength(0);
      gridView.setFastScrollEnabled(false);
      gridView.setNumColumns(columnCount > 3 ? columnCount : 4);
      gridView.setColumnWidth(columnSize);
      gridView.setSmoothScrollbarEnabled(true);
      gridView.setSoundEffectsEnabled(true);
      gridView.setVelocityScale(ScreenAdapter.dpToPxInt(6));
      gridView.setOnItemClickListener(itemClickListener);
      GiftListAdapter adapter = new GiftListAdapter(context, group.items);
      adapter.moneyType = 2;
      gridView.setAdapter(adapter);
      gridViews.add(gridView);
      indexX++;
    }

    // Tabs stay hidden, and the pager is reset to page 0 before the progress bar is hidden.
    tabLayout.setVisibility(View.GONE);
    pagerAdapter.setGridViews(gridViews);
    giftPager.setCurrentItem(0);
    giftPager.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Keeps one selection across pages: selectedIndex is the page holding the current selection and
   * selectedGift is the item. Any exception, such as a missing tag, is logged and the click is
   * ignored.
   */
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
      try {
        int positionTag = (int) parent.getTag();
        Group gc = giftCategories.get(positionTag);
        if (gc != null) {
          // Clears the highlight on the previously selected page only when the click lands on a
          // different page. On the same page, setSelectedPosition below moves the highlight.
          if (selectedIndex > -1 && positionTag != selectedIndex) {
            GiftListAdapter giftlistAdapter = (GiftListAdapter) gridViews.get(selectedIndex).getAdapter();
            giftlistAdapter.setSelectedPosition(-1, true);
          }
          GiftListAdapter giftListAdapter = (GiftListAdapter) ((GridView) parent).getAdapter();
          giftListAdapter.setSelectedPosition(position, true);

          selectedGift = gc.get(position);
          selectedIndex = (int) parent.getTag();
        }
      } catch (Exception e) {
        AppLogs.logException(e);
      }
    }
  };
}
