/*
 * Hosts a WebView screen that picks its page from the intent's "nofince" mode, loads a server URL
 * (or a caller URL in mode 0) and shows a title bar and a progress bar over it. bindData checks
 * login for some modes, then builds views, clicks and WebView clients before loadContent picks the
 * URL, title and flags. Each load goes through loadUrlOrError, which falls back to an inline error
 * page when the network is down. When a page reaches 100% progress, handler31 later runs
 * fetchTitleColor, which reads a colour from the page and passes it through the JS bridge to
 * applyTitleColor. The mode flags set in loadContent are read by updateTitle and
 * updateTitleFromUri, so they must be set before those run.
 */
package com.torleto.client.ui.pages;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.NetworkClient;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.natives.js.JsCallback;
import com.torleto.client.platform.device.WebViewConfig;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.EntityActivity;
import com.torleto.client.widget.AdWallTags;
import com.torleto.client.widget.MyProcessBar;
import com.torleto.client.widget.PercentProcessBar;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

public class WebPage extends BaseUiView {


	/**
	 * Page selector read from the "nofince" extra in bindData; it defaults to 1 when the extra is
	 * missing, and 0 means a caller-supplied URL and title.
	 */
	private int mode = 0;

	/**
	 * When true, the fixed title always wins over the page's HTML title in updateTitleFromUri;
	 * modes that set it false prefer a short page title.
	 */
	private boolean showPageTitle = true;
	/**
	 * Set by some modes so that updateTitle hides loadLayout.
	 */
	private boolean hideLoadLayout = false;
	JsCallback jsBridge = null;
	/**
	 * Set by the same modes; it makes updateTitle register the JS bridge and lets fetchTitleColor
	 * run.
	 */
	private boolean jsInterfaceEnabled = false;

	private View backView = null;

	private RelativeLayout loadLayout = null;
	private ImageView refreshButton = null;

	private ImageView backLeftButton = null;
	private ImageView forwardButton = null;


	private ImageView spareImage = null;

	TextView titleView;
	String title = "";
	String pageTitle = "";

	WebView webView = null;
	LinearLayout showLayout;

	boolean loaded = false;
	/**
	 * Last URL passed to loadUrlOrError; reload falls back to it when the WebView has no current
	 * URL.
	 */
	String url = null;
	/**
	 * Extra "type" from the intent; only mode 17 reads it, to decide whether to show the task tips
	 * dialog.
	 */
	int type = 0;

	MyProcessBar mainLoadBar;
	PercentProcessBar loadBar;
	/**
	 * Receives events from DeepLinkRouter during link handling; only event 0 carrying a ServerTag
	 * is acted on, by passing it to AdWallTags.
	 */
	IntEventCallback eventListener = new IntEventCallback() {
		@Override
		public void onIntEvent(int enentParam, Object data) {
			if (enentParam == 0) {
				if (data != null && data instanceof ServerTag) {
					AdWallTags.isAdWallTag((ServerTag) data);
				}
			}
		}
	};

	public WebPage(EntityActivity act) {
		super(act);
	}

	@Override
	public void bindData(Object param) {
		inflateLayout(R.layout.show_sys_webview);
		if (getIntent2() != null) {
			// Missing extra gives mode 1, the user agreement page.
			mode = getIntent2().getIntExtra("nofince", 1);
		}
		type = getIntent2().getIntExtra("type", 0);


		// these pages need a logged-in user
		switch (mode) {
			case 8:
			case 17:
			case 19:
			case 20:
			case 21:
			case 26:
				if (!UserSession.requireLogin(getBaseActivity(), true, true, 0)) {
					return;
				}
				break;
		}

		// Only mode 0 reads url and title from the intent; every other mode gets its URL from
		// ApiRequests inside loadContent.
		if (mode == 0) {
			title = getIntent2().getStringExtra("urlTitle");
			url = getIntent2().getStringExtra("url");
		}

		// Order matters: initViews finds the views that the click and client setup use, and
		// loadContent needs the WebView clients already set.
		initViews();
		bindClickListeners();
		setWebClients();
		loadContent();
	}


	private void initViews() {
		showLayout = (LinearLayout) findView(R.id.webview_show_layout);

		loadLayout = (RelativeLayout) findView(R.id.webview_load_layout);
		refreshButton = (ImageView) findView(R.id.webview_refreash);
		backView = findView(R.id.bar_title_action_back);
		titleView = (TextView) findView(R.id.bar_title_text);

		backLeftButton = (ImageView) findView(R.id.webview_back_left);
		forwardButton = (ImageView) findView(R.id.webview_back_right);


		mainLoadBar = (MyProcessBar) findView(R.id.webview_main_load);
		loadBar = (PercentProcessBar) findView(R.id.webview_load);
		loadBar.setPercentVisibility(false);
		webView = (WebView) findView(R.id.webview_show);
		WebSettings webSettings = webView.getSettings();

		// The user agent string is whatever NetworkClient.configureKeepAlive returns.
		webSettings.setUserAgentString(NetworkClient.configureKeepAlive());
		webSettings.setJavaScriptEnabled(true);


		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(true);
		// File URL cross-access is switched off only where the API exists (Jelly Bean and later);
		// plain file access stays on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		webSettings.setUseWideViewPort(true);
		WebViewConfig.getInstance().configureCache(webView, getBaseActivity());
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.requestFocus(View.FOCUS_DOWN);
	}

	private void bindClickListeners() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					// The title bar back button closes the whole activity, while webview_back_left
					// steps back in WebView history.
					case R.id.bar_title_action_back:
						getBaseActivity().finish();
						break;
					case R.id.webview_back_left:
						if (webView != null && webView.canGoBack()) {
							// Progress is reset before history navigation so the bar shows again
							// until onProgressChanged reaches 100.
							resetProgress();
							webView.goBack();
						}
						break;
					case R.id.webview_back_right:
						if (webView != null && webView.canGoForward()) {
							resetProgress();
							webView.goForward();
						}
						break;
					case R.id.webview_refreash:
						reload();
						break;
				}
			}
		};

		this.backView.setOnClickListener(click);
		this.refreshButton.setOnClickListener(click);
		this.backLeftButton.setOnClickListener(click);
		this.forwardButton.setOnClickListener(click);
	}

	/**
	 * With no network, this only shows a prompt. With no current WebView URL, for example after a
	 * load that never started, it loads the stored url. Otherwise it reloads the current page.
	 * Exceptions are logged and ignored.
	 */
	private void reload() {
		try {
			if (webView != null) {
				if (!NetworkState.isNetworkAvailable(false)) {
					com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
					return;
				}
				if (StringUtils.isEmptySafe(webView.getUrl())) {
					loadUrlOrError(url);
				} else {
					resetProgress();
					webView.reload();
					webView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			AppLogs.logException(e);
		}
	}

	private void setWebClients() {
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100% the bars hide, the title is refreshed from the final URL, and message 10
				// is queued for 100 ms later to read the page's title colour.
				if (newProgress >= 100) {
					showWebContent();
					if (!StringUtils.isEmptySafe(view.getUrl())) {
						Uri uri = Uri.parse(view.getUrl());
						updateTitleFromUri(uri);
						handler31.sendEmptyMessageDelayed(10, 100);
					}

				} else {
					loadBar.setPercent(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String t) {
				// Only titles shorter than 20 characters are kept. A 12-character title replaces
				// pageTitle, while a 25-character one is ignored and the earlier pageTitle stays.
				if (t.length() < 20)
					pageTitle = t;
				// A null Uri skips the mini_title lookup, so this only chooses between title and
				// the new pageTitle.
				updateTitleFromUri((Uri) null);
				super.onReceivedTitle(view, t);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error, the WebView is shown with the inline error page, and a network
				// tip or prompt is shown as well.
				showWebContent();
				showLoadError();
				showNetworkError();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The inline error page links to "?reset", so tapping it lands here and runs
				// reload instead of navigating.
				if (url != null && url.endsWith("?reset")) {
					reload();
					return true;
				}
				// Links the router handles, such as in-app deep links, stop here. It gets
				// eventListener to report ServerTag events.
				if (DeepLinkRouter.handleLinkFull(getBaseActivity(), url, true, true, eventListener)) {
					return true;
				}

				if (!NetworkState.isNetworkAvailable(false)) {
					com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
					return true;
				} else {
					if (!StringUtils.isEmptySafe(url)) {
						try {
							loadUrlOrError(url);
						} catch (Exception e) {
						}
					}
				}
				// Always returns true: every other URL is loaded by this class through
				// loadUrlOrError, so this.url, the progress bar and the title stay in step.
				return true;
			}
		});
	}


	private void loadContent() {
		switch (mode) {
			case 0: {
				// In the modes that set these three flags, they must be set before updateTitle,
				// since it reads them to add the JS bridge and hide loadLayout.
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(url);
				// A missing or empty urlTitle extra falls back to a default string resource.
				if (StringUtils.isEmptySafe(title)) {
					title = UiUtils.getString(R.string.sys_base_read_info);
				}
				updateTitle();
			}
			break;
			case 1: {
				loadUrlOrError(ApiRequests.getUserAgreementUrl());
				title = UiUtils.getString(R.string.sys_about_private);
				updateTitle();
			}
			break;
			case 2: {
				loadUrlOrError(ApiRequests.getHelpUrl());
				webView.reload();
				title = UiUtils.getString(R.string.sys_about_help);
				updateTitle();
			}
			break;
			case 3: {
				loadUrlOrError(ApiRequests.getRechargeRemarkUrl());
				title = UiUtils.getString(R.string.sys_base_recharge_remark);
				updateTitle();
			}
			break;
			case 4: {
				loadUrlOrError(ApiRequests.getMemberAgreementUrl());

				title = UiUtils.getString(R.string.sys_base_memberagreement_remark);
				updateTitle();
			}
			break;
			case 5: {
				loadUrlOrError(ApiRequests.getContactUrl());
				title = UiUtils.getString(R.string.sys_base_contact);
				updateTitle();
			}
			break;
			case 6: {
				loadUrlOrError(ApiRequests.getIntroductionUrl());
				title = UiUtils.getString(R.string.sys_base_introduction);
				updateTitle();
			}
			break;
			case 7: {
				loadUrlOrError(ApiRequests.getGoldBeanDescribeUrl());
				title = UiUtils.getString(R.string.sys_base_goldgean_remark);
				updateTitle();
			}
			break;

			case 8: {
				loadUrlOrError(ApiRequests.getBillingLogUrl());
				title = UiUtils.getString(R.string.sys_base_billinglog);
				updateTitle();
			}
			break;
			case 9: {
				loadUrlOrError(ApiRequests.getExtractProfitUrl());
				title = UiUtils.getString(R.string.sys_base_extractprofit_remark);
				updateTitle();
			}
			break;
			case 10: {
				loadUrlOrError(ApiRequests.getUserDisclaimerUrl());
				title = UiUtils.getString(R.string.sys_base_userdisclaimer);
				updateTitle();
			}
			break;

			case 11: {
				loadUrlOrError(ApiRequests.getNoticeUrl());
				title = UiUtils.getString(R.string.sys_base_notice_title);
				updateTitle();
			}
			break;
			case 12: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				title = UiUtils.getString(R.string.sys_base_userlevelremark);
				updateTitle();
				// The "uid" extra defaults to the signed-in user's id.
				loadUrlOrError(ApiRequests.getUserLevelInfoUrl(getIntent2().getLongExtra("uid", UserSession.userId)));
			}
			break;
			case 13: {
				// The "id" extra is a string; parseLongOr gives 0 when it is missing or not a
				// number.
				loadUrlOrError(ApiRequests.getVipPrivilegeItemUrl(StringUtils.parseLongOr(getIntent2().getStringExtra("id"), 0)));
				title = UiUtils.getString(R.string.sys_base_vip_item_info_title);
				updateTitle();
			}
			break;

			case 14: {
				loadUrlOrError(ApiRequests.getOpenVipRemarkUrl());
				title = UiUtils.getString(R.string.sys_base_open_vip_remark);
				updateTitle();
			}
			break;

			case 15: {
				loadUrlOrError(ApiRequests.getUserLevelRemarkUrl());
				title = UiUtils.getString(R.string.sys_base_userlevelremark);
				updateTitle();
			}
			break;
			case 16: {
				title = UiUtils.getString(R.string.sys_base_vipyearremark);
				updateTitle();
				loadUrlOrError(ApiRequests.getVipYearRemarkUrl());
			}
			break;
			case 17: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				title = UiUtils.getString(R.string.sys_base_user_routine_task);
				updateTitle();
				loadUrlOrError(ApiRequests.getRoutineTaskUrl());
				// The tips dialog shows only when the caller passed type 1 and UserTipsPrefs does
				// not already report the task-list tip.
				if (type == 1 && !UserTipsPrefs.isUserTipsTaskList()) {
					TipsDialog tipsDialog = new TipsDialog(getContext(), 7);
					tipsDialog.show();
				}
			}
			break;
			case 18: {
				loadUrlOrError(ApiRequests.getPaperPublishRuleUrl());
				title = UiUtils.getString(R.string.sys_base_dynamic_rule);
				updateTitle();
			}
			break;
			case 19: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				title = UiUtils.getString(R.string.accout_find_goddess);
				updateTitle();
				loadUrlOrError(ApiRequests.getSeekGoddessUrl());
			}
			break;
			case 20: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				title = UiUtils.getString(R.string.accout_profit_making_strategy);
				updateTitle();
				loadUrlOrError(ApiRequests.getFemaleRightUrl());
			}
			break;
			case 21: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				title = UiUtils.getString(R.string.menu_share);
				updateTitle();
				loadUrlOrError(ApiRequests.getShareAppUrl());
			}
			break;

			case 22: {
				loadUrlOrError(ApiRequests.getUserSignInRemarkUrl());
				title = UiUtils.getString(R.string.sign_in_no_sign_help);
				updateTitle();
			}
			break;
			case 23: {
				loadUrlOrError(ApiRequests.getUserDynamicExpUrl());
				title = UiUtils.getString(R.string.user_dynamic_web_help);
				updateTitle();
			}
			break;
			case 24: {
				loadUrlOrError(ApiRequests.getUserGuardRemarkUrl());
				title = UiUtils.getString(R.string.guard_help);
				updateTitle();
			}
			break;
			case 25: {
				loadUrlOrError(ApiRequests.getCallMissTipUrl());
				title = UiUtils.getString(R.string.operation_guide);
				updateTitle();
			}
			break;
			case 26: {
				loadUrlOrError(ApiRequests.getPaperOriginalUrl());
				title = UiUtils.getString(R.string.coterie_statement);
				updateTitle();
			}
			break;
			case 27: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getGiftWeekStartUrl());
				title = UiUtils.getString(R.string.week_start_title);
				updateTitle();
			}
			break;
			case 28: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getRobRoutineTaskUrl());
				title = UiUtils.getString(R.string.app_robtask_center);
				updateTitle();
			}
			break;
			case 29: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getUserTagIndex1Url());
				title = UiUtils.getString(R.string.adwall_app_show_title);
				updateTitle();
			}
			break;
			case 30: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getUserTagIndex2Url());
				title = UiUtils.getString(R.string.adwall_app_show_title);
				updateTitle();
			}
			break;
			case 31: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getUserTagIndex3Url());
				title = UiUtils.getString(R.string.adwall_app_show_title);
				updateTitle();
			}
			break;

			case 32: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getUserTagIndex4Url());
				title = UiUtils.getString(R.string.adwall_app_show_title);
				updateTitle();
			}
			break;
			case 33: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getJifenIndexUrl());
				title = UiUtils.getString(R.string.app_jifen_shop);
				updateTitle();
			}
			break;

			case 34: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getSpecificationUrl());
				title = UiUtils.getString(R.string.app_open_specification);
				updateTitle();
			}
			break;

			case 35: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getDisclaimerUrl());
				title = UiUtils.getString(R.string.app_open_privacy_policy);
				updateTitle();
			}
			break;
			case 36: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getGmCenterUrl());
				title = UiUtils.getString(R.string.main_me_setting_title_game);
				updateTitle();
			}
			break;
			case 37: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getSetSocialUrl());
				title = UiUtils.getString(R.string.setting_make_friend);
				updateTitle();
			}
			break;
			case 38: {
				hideLoadLayout = true;
				jsInterfaceEnabled = true;
				showPageTitle = false;
				loadUrlOrError(ApiRequests.getAnchorApplyUrl());
				title = UiUtils.getString(R.string.main_me_setting_title_applyAnchor);
				updateTitle();
			}
			break;
		}
	}

	private void setLoadLayoutVisible(boolean visible) {
		loadLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the fixed title, then uses the mode flags: it adds the JS bridge when enabled and hides
	 * loadLayout when asked.
	 */
	void updateTitle() {

		titleView.setText(title);
		if (jsInterfaceEnabled)
			addJsBridge();
		if (hideLoadLayout)
			setLoadLayoutVisible(false);
	}

	/**
	 * If the network reports ready, the failure is treated as an unstable connection and a tip is
	 * shown; otherwise the standard no-network prompt is shown.
	 */
	void showNetworkError() {
		if (NetworkState.isNetworkReady()) {
			DialogHelper.showTipById(getBaseActivity(), com.torleto.jtycore.R.string.http_network_stable);
		} else {
			com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
		}

	}

	private void showLoadError() {
		// A null base URL loads the inline HTML, whose "?reset" link is caught by
		// shouldOverrideUrlLoading.
		webView.loadDataWithBaseURL(null,
				"<html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'/></head>" + "<m_body>" + "加载失败了<a href='?reset'>刷新重试</a>"
						+ "</m_body></html>", "text/html", "utf-8", null);
	}

	/**
	 * Stores the URL first so reload can retry it, even when the network is down and only the
	 * error page is shown.
	 */
	private void loadUrlOrError(String url) {
		this.url = url;
		if (!NetworkState.isNetworkAvailable(false)) {
			showWebContent();
			showLoadError();
			com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
		} else {
			loadUri(Uri.parse(url));
		}

	}

	private void loadUri(Uri uri) {
		if (uri == null)
			return;
		resetProgress();
		updateTitleFromUri(uri);
		webView.loadUrl(uri.toString());
	}

	/**
	 * Title precedence: a non-empty mini_title query parameter wins. Otherwise the fixed title is
	 * used when showPageTitle is set or no page title is known, and else the page title. Example:
	 * a URL whose query has mini_title=Tasks shows "Tasks" whatever the flags are.
	 */
	private void updateTitleFromUri(Uri uri) {

		String uriTitle = null;
		// getQueryParameter only works on hierarchical URIs, so opaque ones such as mailto: skip
		// the lookup.
		if (uri != null && uri.isHierarchical())
			uriTitle = uri.getQueryParameter("mini_title");// 截取参数
		if (StringUtils.isEmptySafe(uriTitle)) {
			if (showPageTitle || StringUtils.isEmptySafe(pageTitle))
				titleView.setText(title);
			else
				titleView.setText(pageTitle);
		} else {
			titleView.setText(uriTitle);
		}
	}

	/**
	 * Shows the page and hides both bars; called on completion, on error and when offline.
	 */
	void showWebContent() {
		webView.setVisibility(View.VISIBLE);
		mainLoadBar.setVisibility(View.GONE);
		loadBar.setVisibility(View.GONE);
	}

	void resetProgress() {
		loadBar.setPercent(0);
		loadBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void restart() {

		super.restart();
	}

	@Override
	public void pause() {
		// WebView's onPause and onResume are called through reflection, and any failure is
		// swallowed, so the page lifecycle continues either way.
		try {
			if (webView != null) {
				webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
			}
		} catch (Exception ignored) {
		}

		super.pause();
	}

	@Override
	public void resume() {
		try {
			if (webView != null) {
				webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
			}
		} catch (Exception ignored) {
		}

		super.resume();
	}

	@Override
	public void destroy() {
		try {
			// The WebView is detached from its parent before destroy; errors are swallowed.
			showLayout.removeView(webView);
			webView.destroy();
		} catch (Exception ignored) {
		}

	}

	@Override
	public void markFinished() {
		try {
			// Stops any load in progress before the base class marks the page finished.
			webView.stopLoading();
		} catch (Exception ignored) {
		}

		super.markFinished();
	}

	private void addJsBridge() {
		if (jsInterfaceEnabled) {
			jsBridge = createJsBridge();
			// Exposes the bridge to page scripts as window.doutuiHelper; the pre-KitKat path of
			// fetchTitleColor calls it by that name.
			webView.addJavascriptInterface(jsBridge,
					"doutuiHelper");
		}
	}

	/**
	 * Reads the value of the page element 'jtyPageTitleColor' and passes it to the bridge. On
	 * KitKat and later it uses evaluateJavascript, which returns a JSON-encoded value, so strings
	 * arrive wrapped in quotes. Older versions run a javascript: URL that calls the bridge
	 * directly.
	 */
	private void fetchTitleColor() {
		if (jsInterfaceEnabled) {

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript("javascript:document.getElementById('jtyPageTitleColor').value;", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							onColorValue(value);
						}

						public void onColorValue(String value) {
							// jsBridge is only set after updateTitle has run with the interface
							// enabled, so the colour is not forwarded before then.
							if (jsBridge != null)
								jsBridge.jsCallBack("jtyPageTitleColor",value);
						}
					});
				} else {
					webView.loadUrl("javascript:window.doutuiHelper.jsCallBack('jtyPageTitleColor',document.getElementById('jtyPageTitleColor').value);");
				}
			} catch (Exception e) {
				AppLogs.logException(e);

			}
		}
	}


	/**
	 * If the value contains any quote, the first character is dropped; if a quote is still left
	 * anywhere, the last character is dropped too. Example: "\"#3366ff\"" becomes "#3366ff". The
	 * method expects a non-null value.
	 */
	public String stripQuotes(String value) {
		if (value.indexOf("\"") > -1) {
			value = value.substring(1);
		}
		if (value.lastIndexOf("\"") > -1) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}
	private JsCallback createJsBridge() {
		JsCallback jsobj = new JsCallback() {

			@Override
			@JavascriptInterface
			public void jsCallBack(String type, String data) {
				switch (type) {
					case "jtyPageTitleColor": {

						if (!TextUtils.isEmpty(data)) {

							// A value that cannot be parsed gives 0, and 0 is skipped, so a fully
							// transparent colour is never applied.
							int colour=DrawableColors.parseColorOrDefault(stripQuotes(data),0);
							if(colour!=0)
								applyTitleColor(colour);
						}
						break;
					}
				}
			}
		};

		return jsobj;
	}

	/**
	 * Paints the title bar and status bar in the page colour. Opaque white gets dark text and the
	 * ico_back icon, and any other colour gets white text and ico_back_b, to keep contrast.
	 */
	private void applyTitleColor(int colour){
		findView(R.id.bar_title_layout).setBackgroundColor(colour);
		if (colour == 0xffffffff) {
			((TextView) findView(R.id.bar_title_text)).setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
			((ImageView) findView(R.id.bar_title_action_back)).setImageResource(R.drawable.ico_back);
		} else {
			((TextView) findView(R.id.bar_title_text)).setTextColor(0xffffffff);
			((ImageView) findView(R.id.bar_title_action_back)).setImageResource(R.drawable.ico_back_b);
		}
		StatusBarUtils.setStatusBarColor(getBaseActivity(), colour);
	}

	/**
	 * Uses the no-argument Handler, which is bound to the looper of the thread that creates this
	 * page. Message 10 comes from onProgressChanged, and message 1 loads the string in msg.obj as
	 * a URL.
	 */
	public Handler handler31 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String url = msg.obj.toString();
					webView.loadUrl(url);
					break;
				case 10:// 页面加载完成
					fetchTitleColor();
					break;
			}
		}

	};

}
