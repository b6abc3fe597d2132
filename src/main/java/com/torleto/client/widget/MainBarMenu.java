/*
 * A five-tab bottom bar that highlights the selected tab, shows a "new" dot on some tabs and shows
 * an unread-count badge on tab 3. initView must run first: it inflates the layout, caches each
 * tab's views, sets the bar height, refreshes the tab 4 dot and the badge, and binds the click
 * listeners. A click hides that tab's dot, then switchTab and onTabClicked notify
 * tabSwitchListener. The bar then either highlights the tab itself (when fromTabHost is true) or
 * hands the selection to the bar held by AppController.mainTab, or opens MainTabUI, and finishes
 * the current activities. selectedTab is shared state that lets clearSelectedTab undo the previous
 * highlight.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.CallStateManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;

/** 应用底部菜单选项栏 */
public class MainBarMenu extends LinearLayout {

	public Context context;
	private RelativeLayout tab0TabLayout;
	private RelativeLayout tab1TabLayout;
	private RelativeLayout tab2TabLayout;
	private RelativeLayout tab3TabLayout;
	private RelativeLayout tab4TabLayout;
	private Button tab0Button;
	private Button tab1Button;
	private Button tab2Button;
	private Button tab3Button;
	private Button tab4Button;
	private TextView tab0Text;
	private TextView tab1Text;
	private TextView tab2Text;
	private TextView tab3Text;
	private TextView tab4Text;
	private RelativeLayout tab0Layout;
	private RelativeLayout tab1Layout;
	private RelativeLayout tab2Layout;
	private RelativeLayout tab3Layout;
	private RelativeLayout tab4Layout;
	/**
	 * Badge on tab 3 holding the unread count, shown as "99+" above 99 and hidden at zero or when
	 * logged out.
	 */
	TextView messageCountText;
	/**
	 * Tab 3 has no dot icon, so the Tab_3 case in setNewTipVisible changes no view and only passes
	 * the tip state on.
	 */
	private ImageView tab0NewIcon;
	private ImageView tab1NewIcon;
	private ImageView tab2NewIcon;
	private ImageView tab4NewIcon;
	/**
	 * Activity finished when a click on this bar leads away from its screen; it stays null when
	 * init(Context) is used, and onTabClicked then skips that finish.
	 */
	private Activity activity = null;
	IntEventCallback dialPanelListener = null;
	/**
	 * Index 0 to 4 of the highlighted tab, or -1 before any selection, in which case
	 * clearSelectedTab does nothing.
	 */
	public int selectedTab = -1;
	int tabCount = 5;
	/**
	 * True for the bar inside the main tab screen. It makes ensureLoggedIn return true, makes a
	 * repeat click on the selected tab a no-op, and writes tips straight to AppNewTipStore.
	 */
	public boolean fromTabHost = false;
	/**
	 * Called with (index, null) on every handled tab click, before any redirect or highlight.
	 */
	public IntEventCallback tabSwitchListener = null;

	public MainBarMenu(Context context) {
		super(context);
		this.context = context;
	}

	public MainBarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setActivity(Activity newActivity){
		this.activity = newActivity;
	}

	/**
	 * Same as initView with a null activity, so tab clicks finish no specific activity.
	 */
	public void init(Context context) {
		initView(context, null);
	}

	/**
	 * Picks a dp height from the screen-height bucket, then converts it to pixels. The buckets are
	 * up to 480 giving 46, up to 800 giving 49, below 1024 giving 52, and 56 otherwise. A screen
	 * height of 720 falls in the second bucket and gets 49dp.
	 */
	public static int getTabBarHeight() {
		int tabLayoutHeight = 56;
		if (ScreenAdapter.screenHeight <= 480) {
			tabLayoutHeight = 46;
		} else if (ScreenAdapter.screenHeight <= 800) {
			tabLayoutHeight = 49;
		} else if (ScreenAdapter.screenHeight < 1024) {
			tabLayoutHeight = 52;
		} else if (ScreenAdapter.screenHeight >= 1024) {
			tabLayoutHeight = 56;
		} else {
			tabLayoutHeight = 56;
		}
		tabLayoutHeight = ScreenAdapter.dpToPxInt(tabLayoutHeight);
		return tabLayoutHeight;
	}

	/**
	 * Stores the activity and context, then inflates widget_menu_tab into this view. Every view
	 * lookup must finish before the refresh and binding calls at the end, which read those fields.
	 */
	public void initView(Context context, Activity activity) {
		this.setActivity(activity);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.widget_menu_tab, this, true);

		// The height from the layout file is overwritten in the root's params with the screen-size
		// value from getTabBarHeight.
		LinearLayout.LayoutParams params = (LayoutParams) this.findViewById(
				R.id.widgettview_tabbuttombar_layout_root).getLayoutParams();
		params.height = getTabBarHeight();

		tab0Button = (Button) this.findViewById(R.id.widgettview_tabbuttombar_0_btn);
		tab1Button = (Button) this.findViewById(R.id.widgettview_tabbuttombar_1_btn);
		tab2Button = (Button) this.findViewById(R.id.widgettview_tabbuttombar_2_btn);
		tab3Button = (Button) this.findViewById(R.id.widgettview_tabbuttombar_3_btn);
		tab4Button = (Button) this.findViewById(R.id.widgettview_tabbuttombar_4_btn);
		tab0Text = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_0_text);
		tab1Text = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_1_text);
		tab2Text = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_2_text);
		tab3Text = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_3_text);
		tab4Text = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_4_text);

		tab0Layout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_0);
		tab1Layout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_1);
		tab2Layout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_2);
		tab3Layout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_3);
		tab4Layout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_4);

		tab0TabLayout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_0_tab);
		tab1TabLayout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_1_tab);
		tab2TabLayout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_2_tab);
		tab3TabLayout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_3_tab);
		tab4TabLayout = (RelativeLayout) this.findViewById(R.id.widgettview_tabbuttombar_4_tab);

		tab0NewIcon = (ImageView) this.findViewById(R.id.widgettview_tabbuttombar_0_new);
		tab1NewIcon = (ImageView) this.findViewById(R.id.widgettview_tabbuttombar_1_new);
		tab2NewIcon = (ImageView) this.findViewById(R.id.widgettview_tabbuttombar_2_new);
		tab4NewIcon = (ImageView) this.findViewById(R.id.widgettview_tabbuttombar_4_new);
		messageCountText = (TextView) this.findViewById(R.id.widgettview_tabbuttombar_3_num);

		// The dot, click and badge state is set after the lookups so the first frame already shows
		// the current tips and unread count.
		refreshTab4Icon();

		bindTabClicks();

		refreshMessageCount();

	}

	/**
	 * Turns the dot for one tab on or off, then passes the same state on. A hosted bar, or any bar
	 * when no main tab exists, writes AppNewTipStore. Otherwise the call is forwarded to the main
	 * tab's bar so both bars stay in step.
	 */
	public void setNewTipVisible(AppNewTipType newTipType, boolean visible) {
		if (newTipType instanceof AppNewTipType) {
			AppNewTipType realType = (AppNewTipType) newTipType;
			switch (realType) {
			case Tab_0:
				// Hiding a dot that is already gone returns early, so repeat clicks on a tab
				// neither write the store nor forward the call again.
				if (tab0NewIcon.getVisibility() == View.GONE && !visible) {
					return;
				}
				tab0NewIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
				break;
			case Tab_1:
				if (tab1NewIcon.getVisibility() == View.GONE && !visible) {
					return;
				}
				tab1NewIcon.setVisibility(visible ? View.VISIBLE: View.GONE);
				break;
			case Tab_2:
				if (tab2NewIcon.getVisibility() == View.GONE && !visible) {
					return;
				}
				tab2NewIcon.setVisibility(visible ? View.VISIBLE: View.GONE);
				break;
			// No icon change here, but the Tab_3 state still reaches the store or the main bar
			// below.
			case Tab_3:

				break;
			case Tab_4:
				if (tab4NewIcon.getVisibility() == View.GONE && !visible) {
					return;
				}
				tab4NewIcon.setVisibility(visible ? View.VISIBLE
						: View.GONE);
				break;
			// Unknown tip types return before the store is written.
			default:
				return;
			}
			
			// The forwarding branch only runs for a bar outside the main tab screen.
			if(!fromTabHost) {
				if(AppController.mainTab != null && AppController.mainTab.getBottomMenu() != null) {
					AppController.mainTab.getBottomMenu().setNewTipVisible(newTipType, visible);
				} else {
					AppNewTipStore.setTip(newTipType, visible);
				}
			} else {
				AppNewTipStore.setTip(newTipType, visible);
			}
		}
	}

	public void setDialPanelEvent(IntEventCallback listener) {
		dialPanelListener = listener;
	}

	/**
	 * Puts the currently selected tab back to its normal drawable and black text and clears its
	 * layout background. selectedTab itself is left as is, because applyTabSelection overwrites
	 * it.
	 */
	private void clearSelectedTab() {
		switch (selectedTab) {
		case 0:
			UiUtils.setBackgroundResourceById(tab0Button,
					R.drawable.tar_loveher_normal, context);

			UiUtils.setTextColorById(tab0Text, R.color.DCBlackTextColor,
					context);

			tab0Layout.setBackgroundResource(0);
			break;
		case 1:
			UiUtils.setBackgroundResourceById(tab1Button,
					R.drawable.tar_avtivity_normal, context);

			UiUtils.setTextColorById(tab1Text, R.color.DCBlackTextColor,
					context);
			tab1Layout.setBackgroundResource(0);
			break;
		case 2:
			UiUtils.setBackgroundResourceById(tab2Button,
					R.drawable.tar_rank_normal, context);

			UiUtils.setTextColorById(tab2Text, R.color.DCBlackTextColor,
					context);
			tab2Layout.setBackgroundResource(0);
			break;
		case 3:
			UiUtils.setBackgroundResourceById(tab3Button,
					R.drawable.tar_msg_normal, context);

			UiUtils.setTextColorById(tab3Text, R.color.DCBlackTextColor,
					context);
			tab3Layout.setBackgroundResource(0);
			break;
		case 4:
			UiUtils.setBackgroundResourceById(tab4Button,
					R.drawable.tar_me_normal, context);

			UiUtils.setTextColorById(tab4Text, R.color.DCBlackTextColor,
					context);
			tab4Layout.setBackgroundResource(0);
			break;
		default:
			break;
		}
	}

	public void selectTab(int index) {
		applyTabSelection(index, false);
	}

	/**
	 * Clears the old highlight first, then gives the chosen tab its pressed drawable and
	 * DCCellTextColor text and records it in selectedTab. An index outside 0 to 4 still clears the
	 * old highlight but keeps selectedTab. For example, with selectedTab 2 and index 7, tab 2 goes
	 * back to normal and selectedTab stays 2.
	 */
	public void applyTabSelection(int index, boolean fromDoubleClick) {
		clearSelectedTab();
		if (index == 0) {
			selectedTab = 0;

			UiUtils.setBackgroundResourceById(tab0Button,
					R.drawable.tar_loveher_press, context);

			UiUtils.setTextColorById(tab0Text, R.color.DCCellTextColor,
					context);
		} else if (index == 1) {
			selectedTab = 1;

			UiUtils.setBackgroundResourceById(tab1Button,
					R.drawable.tar_avtivity_press, context);

			UiUtils.setTextColorById(tab1Text, R.color.DCCellTextColor,
					context);
		} else if (index == 2) {
			selectedTab = 2;

			UiUtils.setBackgroundResourceById(tab2Button,
					R.drawable.tar_rank_press, context);

			UiUtils.setTextColorById(tab2Text, R.color.DCCellTextColor,
					context);
		} else if (index == 3) {
			selectedTab = 3;

			UiUtils.setBackgroundResourceById(tab3Button,
					R.drawable.tar_msg_press, context);

			UiUtils.setTextColorById(tab3Text, R.color.DCCellTextColor,
					context);
		} else if (index == 4) {
			selectedTab = 4;

			UiUtils.setBackgroundResourceById(tab4Button,
					R.drawable.tar_me_press, context);

			UiUtils.setTextColorById(tab4Text, R.color.DCCellTextColor,
					context);
		}
	}

	/**
	 * A logged-out session always hides the badge, whatever the unread count.
	 */
	public void refreshMessageCount() {
		if (!UserSession.isLoggedIn()) {
			messageCountText.setText("");
			messageCountText.setVisibility(View.GONE);
			return;
		}
		int messageCount = CallStateManager.getUnreadCount();
		if (messageCountText != null) {
			// A count of 150 shows "99+", 7 shows "7", and 0 or a negative count hides the badge.
			if (messageCount > 99) {
				messageCountText.setText("99+");
				messageCountText.setVisibility(View.VISIBLE);
			} else if (messageCount > 0) {
				messageCountText.setText(String.valueOf(messageCount));
				messageCountText.setVisibility(View.VISIBLE);
			} else {
				messageCountText.setText("");
				messageCountText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for the hosted bar. Otherwise it either starts MainTabUI with an "index"
	 * extra, so that screen can open on the clicked tab, or selects the tab on the main tab's bar
	 * and fires that bar's listener. In both of these cases it returns false.
	 */
	private boolean ensureLoggedIn(int index) {
		if (fromTabHost) {
			return true;
		}
		if (AppController.mainTab == null) {
			Intent intent = new Intent();
			intent.setClass(PlatformContext.getApplication(), MainTabUI.class);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("index", index);
			PlatformContext.getApplication().startActivity(intent);
			return false;
		} else {
			// The main bar gets both the highlight and its own listener call, on top of the call
			// this bar already made in onTabClicked.
			if(AppController.mainTab != null && AppController.mainTab.getBottomMenu() != null) {
				AppController.mainTab.getBottomMenu().applyTabSelection(index, true);
				if(AppController.mainTab.getBottomMenu().tabSwitchListener != null) {
					AppController.mainTab.getBottomMenu().tabSwitchListener.onIntEvent(index, null);
				}
			}
		}
		return false;
	}

	/**
	 * Each listener hides that tab's dot before switching.
	 */
	public void bindTabClicks() {
		tab0Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setNewTipVisible(AppNewTipType.Tab_0, false);
				switchTab(0);
			}
		});
		tab1Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setNewTipVisible(AppNewTipType.Tab_1, false);
				switchTab(1);
			}
		});
		tab2Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setNewTipVisible(AppNewTipType.Tab_2, false);
				switchTab(2);
			}
		});
		tab3Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tab 3 only proceeds when the login check passes with tab index 3; otherwise
				// neither the dot nor the selection changes.
				if( UserSession.requireLogin(AppController.mainTab, true, true, 3) ) {
					setNewTipVisible(AppNewTipType.Tab_3, false);
					switchTab(3);
				}
			}
		});
		tab4Layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setNewTipVisible(AppNewTipType.Tab_4, false);
				switchTab(4);
			}
		});

	}

	/**
	 * Returns false and does nothing when the hosted bar's already-selected tab is clicked again.
	 * For example, with fromTabHost true and selectedTab 2, a click on tab 2 is ignored. A bar
	 * outside the main screen always handles the click.
	 */
	boolean switchTab(int index) {
		if (selectedTab == index && fromTabHost) {
			return false;
		}
		onTabClicked(index);
		return true;
	}

	/**
	 * The listener fires first, so it hears about the click even when this screen is about to
	 * close.
	 */
	private void onTabClicked(int index) {
		if (tabSwitchListener != null) {
			tabSwitchListener.onIntEvent(index, null);
		}
		// False means ensureLoggedIn has already moved the selection to the main tab screen or
		// started it, so this screen must close.
		boolean isGuest = !ensureLoggedIn(index);
		if (isGuest) {
			if (activity != null) {
				ActivityStackBase.getInstance().contains(activity);
				activity.finish();
			}

			// Every activity on the stack is finished, not just this one, to leave the main tab
			// screen in front.
			ActivityStackBase.getInstance().finishAll(false);
			return;
		}
		// Only reached by the hosted bar, so the second argument is true exactly for tab 0.
		applyTabSelection(index, index == 0 && fromTabHost);
	}

	/**
	 * Takes m_showMoney from the shield info, and falls back to true when there is none.
	 */
	public void refreshShowMoney() {
		ClientShieldInfo shieldInfo = AppController.getShieldInfo();
		if (shieldInfo != null) {
			showMoney = shieldInfo.m_showMoney;
		} else {
			showMoney = true;
		}
	}

	public boolean showMoney = true;

	/**
	 * Compares against the tab index that DeepLinkRouter maps to the open_main_chat tag.
	 */
	public boolean isChatTabSelected() {

		return selectedTab == DeepLinkRouter.getTabIndex(ServerTag.open_main_chat);
	}

	/**
	 * The tab 4 dot is shown while any one of the wallet, task or invitation tips of MePage is pending.
	 */
	public void refreshTab4Icon() {
		if(UserTipsPrefs.isWalletNewStatus() || UserTipsPrefs.shouldShowTaskNew() || UserTipsPrefs.shouldShowInvitationNew()) {
			tab4NewIcon.setVisibility(View.VISIBLE);
		} else {
			tab4NewIcon.setVisibility(View.GONE);
		}
	}
}
