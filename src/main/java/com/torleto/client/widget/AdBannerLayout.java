/*
 * Fills a vertical container with either a native banner carousel or a web banner for a slot
 * position. Both kinds are driven by the SyncPayload that ParamTable.loadItem returns for that
 * position. addBanner and addBannerView build an AdBannerView sized from the payload's items.
 * addWebBanner creates a WebView, configures it and loads the payload's endpoint after rebuilding
 * its query string. The webView field is shared by addWebBanner, loadWebBanner and
 * destroyWebBanner, and resumeBanners and pauseBanners pass lifecycle calls to carousel children
 * only.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.NetworkClient;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.QueryParams;
import com.torleto.client.model.SyncPayload;
import com.torleto.client.platform.device.WebViewConfig;
import com.torleto.client.storage.ParamTable;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.mygallery.AdBannerView;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

public class AdBannerLayout extends LinearLayout {
    private WebView webView = null;
    ///控件的宽度
    private int width = ScreenAdapter.screenWidth;

    public AdBannerLayout(Context context) {
        super(context);
        init();
    }

    public AdBannerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdBannerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public boolean addBanner(int slPos, boolean isPic) {
        return addBannerView(slPos, isPic, false);
    }

    /**
     * Removes existing carousel children before a fresh one is attached. Returns false and adds
     * nothing when the slot has no items.
     */
    public boolean addBannerView(int slPos, boolean isPic, boolean hasTopMargin) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdBannerView) {
                removeViewAt(i);
            }
        }

        return attachBannerView(new AdBannerView(getContext()), slPos, isPic, hasTopMargin);
    }

    /**
     * Replaces a WebView child with a new view kept in webView. The result is loadWebBanner's, so
     * false means the new view was created but never added.
     */
    public boolean addWebBanner(int slPos) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WebView) {
                removeViewAt(i);
            }
        }
        webView = new WebView(getContext());
        return loadWebBanner(slPos);
    }


    private boolean attachBannerView(AdBannerView view, int slPos, boolean isPic, boolean hasTopMargin) {


        SyncPayload qInfo = ParamTable.loadItem(slPos);

        // A null at any link of this chain, or an empty item list, means no banner: nothing is
        // added and the caller gets false.
        if (qInfo != null && qInfo.changes != null && qInfo.changes.items != null && qInfo.changes.items.size() > 0) {
            // The height starts at 200 px and only grows: an item raises it when its page size
            // exceeds the current height. When that item's offset is positive, the size is scaled
            // by width/offset and 4 dp is subtracted. For example, page size 600, offset 540 and
            // width 1080 give 600 / 0.5 = 1200, minus 4 dp.
            int parentHeight = 200;// 最小是 200
            for (QueryParams qp : qInfo.changes.items) {
                if (parentHeight < qp.getPageSize()) {
                    parentHeight = qp.getPageSize();
                    if (qp.getOffset() > 0L) {
                        //按照拉伸  高度的话计算
                        parentHeight = (int) (parentHeight / ((float) qp.getOffset() / width)) - ScreenAdapter.dpToPxInt(4);
                    }
                }
            }
            ArrayList<QueryParams> items = new ArrayList<>();
            // Only items whose page number is 1 go into the carousel. Items with other page
            // numbers still counted toward the height above.
            for (QueryParams qp : qInfo.changes.items) {
                if (qp.getPageNo() == 1) {
                    items.add(qp);
                }
            }


            // The view is attached before setItems, and its layout params are applied afterwards.
            // The height covers the whole carousel, with an optional 5 dp top margin.
            addView(view);
            view.setItems(items, isPic);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, parentHeight);
            if (hasTopMargin) {
                layoutParams.topMargin = ScreenAdapter.dpToPxInt(5);
            }
            view.setLayoutParams(layoutParams);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without touching the view when there is no payload, no settings or an empty
     * endpoint. Otherwise it adds the WebView and returns true.
     */
    private boolean loadWebBanner(int slPos) {
        if (webView == null) {
            return false;
        }

        SyncPayload qInfo = ParamTable.loadItem(slPos);

        if (qInfo == null) {
            return false;
        }

        BatchSettings batchSettings = qInfo.settings;

        if(qInfo.settings==null){
            return false;
        }
        if (StringUtils.isEmptySafe(batchSettings.endpoint)) {
            return false;
        }

        // The height comes from batchSize in dp. Any exception here is swallowed, and loading
        // continues with whatever params the view already has.
        try {
            LayoutParams lp;
            if (webView.getLayoutParams() != null) {
                lp = (LayoutParams) webView.getLayoutParams();
            } else {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            lp.height = ScreenAdapter.dpToPxInt(batchSettings.batchSize);
            webView.setLayoutParams(lp);
        } catch (Exception e) {
        }
        final WebSettings settings = webView.getSettings();
        // Sets a user agent taken from NetworkClient, turns JavaScript on and zoom off;
        // WebViewConfig then adjusts the caching further.
        settings.setUserAgentString(NetworkClient.configureKeepAlive());
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setAllowFileAccess(true);
        WebViewConfig.getInstance().configureCache(webView, getContext());

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.getSettings().setSupportMultipleWindows(false);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (DeepLinkRouter.handleLinkFull(getContext(), url, true, true, null)) {
                    return true;
                }
                if (!NetworkState.isNetworkAvailable(false)) {
                    UiUtils.showNetworkSettingsDialog(getContext());
                    return true;
                }
                if (!StringUtils.isEmptySafe(url)) {
                    try {
                        view.loadUrl(url);
                    } catch (Exception e) {
                    }

                }
                return true;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load hides the banner; only onProgressChanged below makes it visible
                // again.
                webView.setVisibility(View.GONE);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the WebView once loading reaches 99 percent or more.
                if (newProgress >= 99) {
                    webView.setVisibility(VISIBLE);
                }
            }
        });


        //去掉 stemp、sign、wapSid 参数后重新拼接地址
        String[] endpointParts = batchSettings.endpoint.split("\\?");
        // Splitting on "?" keeps the part before it and re-joins each "&" parameter that contains
        // none of the three excluded substrings. For example, "base?a=1&sign=x&b=2" becomes
        // "base?a=1&b=2&". If every parameter is excluded, no "?" is appended.
        String webUrl;
        if (endpointParts.length > 1) {
            webUrl = endpointParts[0];
            boolean hasParam = false;
            for (int i = 1; i < endpointParts.length; i++) {
                String[] params = endpointParts[i].split("&");
                for (int j = 0; j < params.length; j++) {
                    if (params[j].contains("stemp=") || params[j].contains("sign=") || params[j].contains("wapSid=")) {
                        continue;
                    }
                    if (!hasParam) {
                        webUrl += "?";
                        hasParam = true;
                    }
                    webUrl += params[j] + "&";
                }
            }
        } else {
            // An endpoint without "?" passes through buildUrlWithBundle twice, here and again
            // below. A rebuilt URL passes through it once.
            webUrl = ApiRequests.buildUrlWithBundle(batchSettings.endpoint, null);
        }
        webUrl = ApiRequests.buildUrlWithBundle(webUrl, null);
        webView.loadUrl(webUrl);
        addView(webView);
        return true;
    }

    /**
     * Only AdBannerView children are affected; the WebView is left as it is.
     */
    public void resumeBanners() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdBannerView) {
                ((AdBannerView) getChildAt(i)).resumeAutoPlay();
            }
        }
    }

    public void pauseBanners() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdBannerView) {
                ((AdBannerView) getChildAt(i)).pauseAutoPlay();
            }
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Blanks the page and clears history before the view is detached and destroyed. Clearing the
     * field makes a later loadWebBanner return false until addWebBanner creates a new view.
     */
    public void destroyWebBanner() {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            removeView(webView);

            webView.destroy();
            webView = null;
        }
    }


}
