/*
 * Hosts the login and registration flow as six pages in a PageManager and switches between them by
 * index through selectTab. onCreate builds the container, the message handler and the page
 * entries, and shows page 0. It then reads intent extras that may replace registerParam, choose a
 * start page and preload group info. Public fields hold the state the flow shares. A single
 * IntEventCallback set through setEventListener receives integer events from the handler, the
 * intent parsing and the back key. Back returns to page 0 first, then needs a second press within
 * two seconds to send the user to the home screen.
 */
package com.torleto.client.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.platform.BRExt;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.ui.register.RegisterLoginPage;
import com.torleto.client.ui.register.RegisterUserInfoPage;
import com.torleto.client.ui.register.RegisterView;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.PageEntry;
import com.torleto.platform.ui.PageManager;

public class UiNewRegisiterGroup extends ApiBaseActivity {

    public PageManager tabHost = null;

	private FrameLayout tabHostBody;

    public LoginParam registerParam = null;

	private int currentTab = 0;

	public String sourceType = "1";

	/**
	 * Only one listener is held, and each setEventListener call replaces it.
	 */
	IntEventCallback eventListener;

	private static final int TAB_COUNT = 6;

	public String groupName = "";
	public String groupDesc = "";
	public boolean isRecommended = false;

	public boolean isSubmitting = false;
	public void setEventListener(IntEventCallback eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtils.applyDefaultStatusBar(this);

		setContentView(R.layout.activity_new_regisiter_group);

		initTabHost();

		initMessageHandler();

		initTabs();

		// selectTab(0) runs before registerParam exists. parseIntentExtras may then replace the
		// empty LoginParam with one parsed from the "obj" JSON extra.
		this.selectTab(0);

		this.registerParam = new LoginParam();

		this.parseIntentExtras();
	}

	private void initTabHost() {
		this.tabHost = new PageManager(this);
		this.tabHostBody = findViewById(R.id.reggroup_tabhost_body);

		this.tabHost.setContainer(this.tabHostBody);
	}

	private void parseIntentExtras() {
		if (!StringUtils.isEmptySafe(this.getIntent().getStringExtra("obj"))) {
			this.registerParam = JsonUtils
					.parseObject(this.getIntent().getStringExtra("obj"), LoginParam.class);
		}
		// Out-of-range "index" values fall back to page 0 in selectTab. A non-zero "model" first
		// loads group info from the stored user. After the page switch it is sent to the listener
		// as event 2, if a listener is set by then.
		int tabIndex = this.getIntent().getIntExtra("index", 0);
		int tipType = this.getIntent().getIntExtra("model", 0);
		if(tipType != 0){
			loadRegisterInfo();
		}
		this.selectTab(tabIndex);
		if(tipType != 0 && this.eventListener != null){
			this.eventListener.onIntEvent(2, tipType);
		}
	}

	public Handler messageHandler;

	private boolean exitHintShown = false;

	private void initMessageHandler() {
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Messages 0 and 1 are passed on as listener events 0 and 1. Message 2 ends the
				// back-press window, and message 3 shows message.obj as a tip, so obj must not be
				// null for 3.
				switch (message.what) {
					case 0:
						if (eventListener != null) {
							eventListener.onIntEvent(0, null);
						}
						break;
					case 1:
						if (eventListener != null) {
							eventListener.onIntEvent(1, null);
						}
						break;
					case 2:
						exitHintShown = false;
						break;
					case 3:
						DialogHelper.showTip(getApplication()
								, message.obj.toString());
						break;
				}
			}
		};
	}

	private void initTabs() {
		// Entries are added in index order after releaseAll and tagged "i_0" to "i_5", so page n
		// is the nth one added.
		this.tabHost.releaseAll();
		PageEntry entry = null;
		for (int index = 0; index < UiNewRegisiterGroup.TAB_COUNT; index++) {
			switch (index) {
				case 0:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(RegisterLoginPage.class);
					break;
				case 1:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(com.torleto.client.ui.register.PasswordLoginView.class);
					break;
				case 2:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(com.torleto.client.ui.register.PhoneCodeLoginView.class);
					break;
				case 3:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(RegisterView.class);
					break;
				case 4:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(com.torleto.client.ui.register.RegisterPhoneBindPage.class);
					break;
				case 5:
					entry = this.tabHost.createEntry("i_" + index);
					entry.setPageClass(RegisterUserInfoPage.class);
					break;
			}
			this.tabHost.addEntry(entry);
		}
	}

	public boolean selectTab(int index) {
		UiUtils.hideKeyboard(this);
		// For example, selectTab(6) or selectTab(-1) shows page 0. The page is switched only when
		// the index differs, failures are logged, and the result is always false.
		if (index < 0 || index >= UiNewRegisiterGroup.TAB_COUNT) {
			index = 0;
		}
		this.currentTab = index;
		try {
			if (this.tabHost.getCurrentIndex() != index) {
				this.tabHost.showPage(index);
			}
		} catch (Exception e) {
			AppLogs.logException(e);
		}
		return false;
	}

	public void notifyRegisterFinished() {
		// Sends the broadcast and the bus event 169, both carrying nofince 168, before opening the
		// main tab and closing this screen.
		Intent botIntent = new Intent(BRExt.APP_SERVICE_ACTION);
		botIntent.putExtra("nofince", 168);
		botIntent.putExtra("check", true);
		BRExt.sendAuthBroadcast(this.getApplicationContext(), botIntent);

		Intent intent = new Intent();
		intent.putExtra("nofince", 168);
		EventBus.getDefault().postTo(169, intent);
		AppController.showMainTab(this.getApplicationContext());

		finishWithCleanup(true);
	}

	public void loadRegisterInfo() {
		ExtendedUserDetail self = ClientUserManager.getUserDetail(null);
		if (self != null) {
			// Empty values leave the empty-string defaults in place, and locked is copied as is.
			if (!StringUtils.isEmptySafe(self.roomName)) {
				this.groupName = self.roomName;
			}
			if (!StringUtils.isEmptySafe(self.roomCover)) {
				this.groupDesc = self.roomCover;
			}
			this.isRecommended = self.locked;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On any page but 0, back sends the listener event 3 with the page index and returns
			// to page 0 without the exit hint.
			if (currentTab != 0) {
				if (this.eventListener != null) {
					eventListener.onIntEvent(3, currentTab);
				}
				this.selectTab(0);
				return true;
			}
			if (!exitHintShown) {
				exitHintShown = true;
				DialogHelper.showTipById(this,
						R.string.app_exit);
				this.messageHandler.sendEmptyMessageDelayed(2, 2000);
				return true;
			}
			// Above API 25 a home intent is started, and older releases use HomeNavigator. This
			// screen is not finished either way.
			if (Build.VERSION.SDK_INT > 25) {
				Intent intent1 = new Intent(Intent.ACTION_MAIN);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent1);
			} else {
				HomeNavigator.goToHome();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
