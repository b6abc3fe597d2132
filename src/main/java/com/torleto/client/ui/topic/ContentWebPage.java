/*
 * Shows one web page inside the base view's container. bindData keeps the page data and builds the
 * web view, which gets horizontal padding, full width and wrap-content height, is tagged with the
 * owner and content ids, and loads a URL built from the owner id. destroy releases the web view
 * only if bindData already created it.
 */
package com.torleto.client.ui.topic;

import android.view.ViewGroup;

import com.torleto.client.api.ApiRequests;
import com.torleto.client.natives.js.JsCallbackAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ContentWebVew;

public class ContentWebPage extends BaseUiView {
    public ContentWebVew webView;
    private long ownerId;
    ArticleDetailPage pageData = null;
    private long contentId;
    /**
     * Starts as a dp value; initWebView overwrites it with the converted pixel value.
     */
    private int padding = 15;

    public ContentWebPage(BaseActivity activity, long ownerId, long contentId) {
        super(activity);
        this.ownerId = ownerId;
        this.contentId = contentId;
    }

    @Override
    public void bindData(Object bindData) {
        pageData = (ArticleDetailPage) bindData;
        initWebView();
    }

    private void initWebView() {
        padding = ScreenAdapter.dpToPxInt(padding);
        this.webView = new ContentWebVew(getBaseActivity());
        webView.setIds(ownerId, contentId);
        webView.setPadding(padding, 0, padding, 0);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(layoutParams);
        getContainer().addView(webView);
        // The bounds callback is left empty, so size changes reported from the page cause no
        // layout work here.
        webView.setListener(new JsCallbackAdapter() {
            @Override
            public void onBoundsChanged(int l, int t, int r, int b) {
            }
        });

        // Only ownerId goes into the URL; contentId reaches the view only through setIds.
        webView.loadUrl(ApiRequests.buildCoterieDetailUrl(ownerId));
    }

    @Override
    public void destroy() {
        super.destroy();
        // destroy can run before bindData, when no web view exists yet.
        if (webView != null)
            webView.destroyWebView();
    }
}
