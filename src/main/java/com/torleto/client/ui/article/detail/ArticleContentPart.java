/*
 * Shows one article's body in a web view. When bindData receives the owning ArticleDetailPage, it
 * creates the view, adds it to this part's container, listens for bounds reports from page script
 * and loads the URL built from the article id. A positive top offset is passed to the detail
 * page's scroll view, so that page's scrollView must already be bound.
 */
package com.torleto.client.ui.article.detail;

import android.view.ViewGroup;

import com.torleto.client.api.ApiRequests;
import com.torleto.client.natives.js.JsCallbackAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ContentWebVew;

/**
 * 内容部分
 */

public class ArticleContentPart extends BaseUiView {

    /**
     * Fixed by the constructor and used only to build the content URL.
     */
    private long articleId;
    public ContentWebVew contentWebView;
    ArticleDetailPage detailPage = null;


    public ArticleContentPart(BaseActivity activity, long itemId) {
        super(activity);
        articleId = itemId;
    }


    @Override
    public void bindData(Object params) {
        // The cast requires the caller to pass an ArticleDetailPage; the bounds listener reads its
        // scrollView later.
        detailPage = (ArticleDetailPage)params;
        loadContent();
    }

    private void loadContent() {
        contentWebView = new ContentWebVew(getBaseActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentWebView.setLayoutParams(lp);
        getContainer().addView(contentWebView);
        contentWebView.setListener(new JsCallbackAdapter(){
            @Override
            public void onBoundsChanged(int left, int top, int right, int bottom) {
                // Zero or negative top values are dropped, so only a downward offset moves the
                // outer scroll view.
                if (top > 0) {
                    detailPage.scrollView.addScrollOffset(top);
                }
            }
        });

        String articleUrl = ApiRequests.buildPaperDetailUrl(articleId);
        contentWebView.loadUrl(articleUrl);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The web view exists only after bindData has run.
        if(contentWebView != null) {
            contentWebView.destroyWebView();
        }
    }
}
