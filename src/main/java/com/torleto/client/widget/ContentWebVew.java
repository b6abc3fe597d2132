/*
 * Wraps a WebView for web pages and articles, with a placeholder view stacked over it in a
 * FrameLayout. A private WebViewClient handles image-link taps, keeps loadFailed up to date, and
 * passes each callback on to an optional delegate client. After a page finishes loading without
 * error, the view asks the page for its image URLs through JavaScript. The answer comes back
 * through the "doutuiHelper" bridge, which stores the URLs in imageUrls and passes them to
 * imageListener. A later tap on an image link is matched against that list to open the photo
 * viewer at the right position.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.raldedor.packet.R;
import com.torleto.client.callback.BoundsCallback;
import com.torleto.client.natives.js.JsCallbackAdapter;
import com.torleto.client.natives.js.JsCallback;
import com.torleto.client.platform.device.WebViewConfig;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/*
供浏览网址或网络文章使用, 包含webview和一个提示view
 */
public class ContentWebVew extends FrameLayout {
    /**
     * Starts GONE; the placeholder is linked to it and covers the area until a page finishes.
     */
    private WebVewAutoLayout webView;
    private EmptyDataDuideUser emptyView = null;
    /**
     * When true, tapping an image opens the photo viewer from here; when false, the tapped URL is
     * only handed to imageListener.
     */
    private boolean autoImageShow = true;
    JsCallbackAdapter imageListener = null;
    private String url = "";
    /**
     * Set by onReceivedError and cleared before each load or reload; while set, onPageFinished
     * leaves the placeholder showing and skips the image request.
     */
    private boolean loadFailed = false;
    /**
     * Stays null until the page returns a non-empty image list; an empty or unparsable later reply
     * keeps the previous list.
     */
    private ArrayList<String> imageUrls;
    private long extraId = 0;    // 扩展参数
    /**
     * Set with extraId through setIds; extraId above zero selects the typed photo-viewer intent in
     * handleImageClick.
     */
    private long extraTag = 0;

    JsCallback jsBridge = null;
    WebViewClient delegateClient = null;

    public ContentWebVew(Context context) {
        super(context);
        initWebView();
    }
    public ContentWebVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    protected void initWebView(){
        setBackgroundColor(UiUtils.getColor(R.color.DCAppBlackColor));

        webView = new WebVewAutoLayout(getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the WebView fills the width and grows to
        // its content height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1,-2);
        webView.setLayoutParams(params);
        webView.setVisibility(View.GONE);
        this.addView(webView);

        emptyView = new EmptyDataDuideUser(getContext());
        // The placeholder fills the frame and is at least 150dp tall, so it stays tappable for a
        // reload even when the page is empty.
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(-1,-1);
        emptyView.setMinimumHeight(ScreenAdapter.dpToPxInt(150));
        emptyView.setLayoutParams(params2);
        emptyView.setLinkedView(webView);
        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
        this.addView(emptyView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(false);

        settings.setBlockNetworkImage(false);
        settings.setBuiltInZoomControls(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadsImagesAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);


        WebViewConfig.getInstance().configureCache(webView,getContext());

        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        if(Build.VERSION.SDK_INT>=19)
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        else
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // This call runs after the version branch above, so SINGLE_COLUMN is the layout algorithm
        // in effect on every API level.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // 创建javascript bridge
        jsBridge = createJsBridge();
        // Page script reaches the bridge as doutuiHelper.jsCallBack(tag, msg); only methods
        // annotated @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(jsBridge, "doutuiHelper");

        if(!TextUtils.isEmpty(url)){
            loadFailed = false;
            webView.loadUrl(url);
        }

        // Clearing the flag before reloading lets the next onPageFinished hide the placeholder.
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                webView.reload();
            }
        });
    }

    /**
     * Stores the URL and clears the failure flag so a new load can replace the error state.
     */
    public void loadUrl(String url){
        loadFailed = false;
        this.url = url;
        if(webView != null){
            webView.loadUrl(url);
        }
    }

    public void setAutoImageShow(boolean autoImageShow){
        this.autoImageShow = autoImageShow;
    }

    /**
     * Field initializers run before the constructor body, so this client already exists when
     * initWebView installs it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 图片链接拦截
            if(handleImageClick(url)){
                return true;
            }

            if(delegateClient != null){
                return delegateClient.shouldOverrideUrlLoading(view, url);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // WebView still reports onPageFinished for a page that failed, so this check keeps the
            // error placeholder visible and skips the delegate.
            if (loadFailed) {
                return;
            }

            requestImageList();

            emptyView.setVisibility(View.GONE);

            if(delegateClient != null){
                delegateClient.onPageFinished(view, url);
            }else{
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(delegateClient != null){
                delegateClient.onPageStarted(view,url,favicon);
            }else{
                super.onPageStarted(view,url,favicon);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled before the delegate is told, so pages with certificate errors
            // never continue loading.
            handler.cancel();
            if(delegateClient != null){
                delegateClient.onReceivedSslError(view,handler,error);
            }else{
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Recorded before the delegate runs, so the onPageFinished that follows for the failed
            // page returns early.
            loadFailed = true;

            if(delegateClient != null){
                delegateClient.onReceivedError(view,errorCode,description,failingUrl);
            }
            emptyView.setDuideType(1, true);
        }
    };

    /**
     * Returns true when the URL was an image link and has been handled. The link is parsed into a
     * tag plus intent extras, and the "url" extra names the tapped image. Nothing is intercepted
     * unless imageListener is set.
     */
    private boolean handleImageClick(String url){
        if(imageListener != null) {
            Intent intent = new Intent();
            ServerTag tag = DeepLinkRouter.parseLinkTag(url, intent);
            if (tag.equals(ServerTag.open_photo)) {// 当时图片链接时
                if (autoImageShow) {
                    int index = indexOfImage(intent.getStringExtra("url"));
                    // An image missing from imageUrls, or a list that has not arrived yet, gives
                    // -1, so nothing opens, but the link is still consumed.
                    if (index > -1) {
                        if (extraId > 0) {
                            DeepLinkRouter.navigate(getContext(),ServerTag.open_photo, IntentFactory.urlListTypeIntent(imageUrls, index, extraId, 3, extraTag));
                        } else {
                            DeepLinkRouter.navigate(getContext(),ServerTag.open_photo, IntentFactory.urlListIntent(imageUrls, index, extraTag));
                        }
                    }
                } else {
                    imageListener.onMessage(intent.getStringExtra("url"));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by substring, and the first entry found wins. Example: with the list ["img/a.jpg",
     * "img/b.jpg"], a tapped URL of "img/b.jpg?w=100" contains the second entry and returns 1.
     */
    private int indexOfImage(String url){
        if(imageUrls != null){
            for (int i = 0; i < imageUrls.size(); i++) {
                if (url.contains(imageUrls.get(i))) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * The 500ms delay gives the page's scripts time to run after onPageFinished. On API 19 and
     * above, evaluateJavascript returns the JSON-encoded result to the callback. Older versions
     * only run passiveGetImageList and return no value, so the page itself must report back
     * through the bridge.
     */
    private void requestImageList(){
        // 取所有图片
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT>=19) {
                    webView.evaluateJavascript("javascript:getImageList()", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            onImageListResult((String)value);
                        }
                        public void onImageListResult(String value){
                            if (jsBridge != null) {
                                // Sending the result through the bridge method gives both API
                                // paths the same parsing and storage code.
                                jsBridge.jsCallBack("getImageList", value);
                            }
                        }
                    });
                } else {
                    webView.loadUrl("javascript:passiveGetImageList()");
                }
            }
        },500);
    }

    /**
     * Page calls to jsCallBack arrive on a WebView background thread, while the evaluateJavascript
     * path calls it on the UI thread, so imageUrls is written from both.
     */
    private JsCallback createJsBridge(){
        return new JsCallback() {
            @JavascriptInterface
            @Override
            public void jsCallBack(String msgTag, String msg) {
                //方法名
                switch (msgTag) {
                    case "getImageList":
                        // Without an image listener the reply is dropped and imageUrls is not
                        // updated.
                        if (imageListener != null) {
                            // 取所有图片列表
                            List<String> urlList = null;
                            if (msg != null) {
                                try {
                                    urlList = JsonUtils.parseList(msg.toString(), String.class);
                                } catch (Exception e) {
                                    // A malformed reply is only logged; urlList stays null, and
                                    // the previous list is kept and reported.
                                    AppLogs.logException(e);
                                }
                            }
                            if (urlList != null && urlList.size() > 0) {
                                imageUrls = new ArrayList<>(urlList.size());
                                imageUrls.addAll(urlList);
                            }

                            imageListener.onMessageList(imageUrls);
                        }
                        break;
                }
            }
        };
    }

    /**
     * The bounds listener is installed only while no image listener is set. It reads the field
     * each time it fires, so replacing the listener later redirects bounds events without
     * installing another.
     */
    public void setListener(JsCallbackAdapter listener){
        if (this.imageListener == null){
            webView.setSizeChannelListener(new BoundsCallback() {
                @Override
                public void onBoundsChanged(int left, int top, int right, int bottom) {
                    if(imageListener != null){
                        imageListener.onBoundsChanged(left, top, right, bottom);
                    }
                }
            });
        }

        imageListener = listener;
    }

    /**
     * The delegate does not replace the internal client. It receives URL overrides (after the
     * image check), page start, page finish (only for successful loads), SSL errors (after cancel)
     * and load errors.
     */
    public void setWebViewClient(WebViewClient l){
        delegateClient = l;
    }

    public WebView getWebView(){
        return webView;
    }

    /**
     * The page's stopLoad script runs first, then the WebView is destroyed; after this, no other
     * method of this view may use webView.
     */
    public void destroyWebView(){
        if(Build.VERSION.SDK_INT>=19) {
            webView.evaluateJavascript("javascript:stopLoad()", null);
        }else{
            webView.loadUrl("javascript:stopLoad()");

        }
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * The values are read when an image is tapped, so they must be set before that tap to affect
     * the viewer intent.
     */
    public void setIds(long id, long userId){
    	extraId = id;
    	extraTag = userId;
    }
}
