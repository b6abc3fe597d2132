/*
 * Shows a notice's web page inside a WebView created anew on each show. setData takes the URL and
 * height from a Notice; show() returns early on an empty URL, otherwise builds the WebView, sizes
 * the content box, loads a re-signed URL and displays the dialog. Link taps go to DeepLinkRouter
 * first and otherwise load in place. cancel() destroys the WebView and resumes the TaskDispatcher
 * before closing.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.model.notice2.Notice;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.NetworkClient;
import com.torleto.client.platform.device.WebViewConfig;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.account.NetworkState;

public class WebViewDialog extends BaseDialog {
    private RelativeLayout rootView = null;
    private RelativeLayout contentLayout;
    private ImageView closeButton;
    private Context dialogContext;
    private WebView webView;
    private String url = "";
    /**
     * Height of the content box in pixels, clamped in setData.
     */
    private int dialogHeight = 0;

    public WebViewDialog(Context context) {
        super(context);
        if (rootView == null && context != null) {
            this.dialogContext = context;
            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
            this.contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_content);
            this.closeButton = (ImageView) rootView.findViewById(R.id.btn_close);
            this.initCloseButton();
        }
    }

    private void loadContent() {
        // The content box is 80% of the screen width, e.g. 864 px on a 1080 px screen, centred
        // horizontally.
        int width = (int) (ScreenAdapter.screenWidth * 0.8);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, this.dialogHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.contentLayout.setLayoutParams(layoutParams);
        this.webView = new WebView(dialogContext);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setUserAgentString(NetworkClient.configureKeepAlive());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        WebViewConfig.getInstance().configureCache(this.webView, this.getContext());

        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.getSettings().setSupportMultipleWindows(false);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
            }

            // Always returns true, so the WebView never navigates by itself. Unhandled links load
            // in place when the network is up, open the network settings dialog when it is not,
            // and empty URLs or load exceptions are ignored.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!DeepLinkRouter.handleLinkFull(getContext(), url, true, true, null)) {
                    if (!NetworkState.isNetworkAvailable(false)) {
                        UiUtils.showNetworkSettingsDialog(getContext());
                    } else {
                        if (!com.torleto.platform.libs.StringUtils.isEmptySafe(url)) {
                            try {
                                view.loadUrl(url);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 99) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
        // For URLs with a query, parameters containing stemp=, sign= or wapSid= are dropped and
        // the rest rejoined; e.g. "a?x=1&sign=z" becomes "a?x=1&", which is then signed again. Any
        // parameter merely containing those texts is dropped too, and if all are dropped no "?" is
        // added. URLs without a query go through buildUrl instead.
        String url1 = "";
        boolean queryAdded = false;
        String[] urlSplit = this.url.split("\\?");
        if (urlSplit.length > 1) {
            url1 = urlSplit[0];
            // Text after a second "?" is treated as further query parameters.
            for (int i = 1; i < urlSplit.length; i++) {
                String[] keyValue = urlSplit[i].split("&");
                for (int j = 0; j < keyValue.length; j++) {
                    if (keyValue[j].contains("stemp=") || keyValue[j].contains("sign=") || keyValue[j].contains("wapSid=")) {
                        continue;
                    }
                    if (!queryAdded) {
                        queryAdded = true;
                        url1 += "?";
                    }
                    url1 += keyValue[j] + "&";
                }
            }
        } else {
            url1 = ApiRequests.buildUrl(this.url, null, false);
        }
        this.webView.loadUrl(ApiRequests.buildSignedUrl(url1));
        contentLayout.addView(this.webView);
        // The WebView is added after the close button, so the button is raised to stay on top and
        // clickable.
        this.closeButton.bringToFront();
    }

    private void initCloseButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btn_close)
                    WebViewDialog.this.cancel();
            }
        };
        this.closeButton.setOnClickListener(onClickListener);
    }

    public void setData(Notice notice) {
        // The notice's text is the URL and its level is the height; a level below 1 or above 70%
        // of the screen height becomes 70%, e.g. 1400 px on a 2000 px screen.
        url = notice.text;
        this.dialogHeight = notice.level;
        int maxHeight = (int) (ScreenAdapter.screenHeight * 0.7);
        if (this.dialogHeight > maxHeight || this.dialogHeight < 1) {
            this.dialogHeight = maxHeight;
        }
    }

    public void show() {
        // Without a URL nothing is built and the dialog is not shown.
        if (com.torleto.platform.libs.StringUtils.isEmptySafe(url))
            return;
        loadContent();
        setCanceledOnTouchOutside(false);
        super.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(this.rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void cancel() {
        // The WebView is torn down and the dispatcher resumed before the dialog closes.
        clearWebView();
        TaskDispatcher.getInstance().resume();
        super.cancel();
    }
    public void clearWebView() {
        if (webView != null) {
            // A blank page is loaded before history is cleared. The view is detached before
            // destroy() and the field is nulled, so a repeated cancel skips this block.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            contentLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
