/*
 * Shows a promotion with a colored title, body text, an action button, a close button and an
 * optional image. setPromotion fills the views, and loadImage first tries an image already saved
 * on the device. When that fails, a deferred event calls mediaListener, which downloads the image
 * and, while the dialog is still shown, reloads it on the UI thread. Both buttons report a
 * DialogPick to the PickListener and then cancel the dialog, which clears the shown flag that the
 * download path checks.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.overt.PromotionsInfo;
import com.torleto.client.service.PaymentService;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

/**
 * 促销广告弹窗
 */

public class PromotionsDialog extends BaseDialog
{
    /**
     * Holds the data shown by updateContent; loadImage and mediaListener read its image URL.
     */
    PromotionsInfo promotion = null;
    ImageView imageView = null;
    TextView titleView = null;
    TextView bodyView = null;
    Button okButton = null;
    ImageView closeButton = null;
    RelativeLayout rootLayout = null;
    Context context = null;
    /**
     * Set in show and cleared in cancel; the download callback checks it so that a dialog closed
     * meanwhile is not updated.
     */
    boolean shown = false;
    private PickListener listener = null;

    public PromotionsDialog(Context context)
    {
        super(context);
        // Type 0 is passed but initViews does not read it.
        initViews(context, 0);
    }

    private void initViews(Context context, int dialogType)
    {
        this.context = context;
        // The layout is inflated only once and only when a context exists; later calls just reset
        // the outside-touch setting.
        if (rootLayout == null)
        {
            if (context != null)
            {
                rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_promotions, null);
                imageView = rootLayout.findViewById(R.id.widgetview_dialogs_promotions_ico);
                titleView = rootLayout.findViewById(R.id.widgetview_dialogs_promotions_title);
                bodyView = rootLayout.findViewById(R.id.widgetview_dialogs_promotions_body);
                okButton = rootLayout.findViewById(R.id.widgetview_dialogs_promotions_ok);
                closeButton = rootLayout.findViewById(R.id.widgetview_dialogs_promotions_cancel);
            }
        }
        //设置点击窗口外部，不会关闭窗口。
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(rootLayout);
    }

    public void setListener(PickListener listener)
    {
        this.listener = listener;
        // Buttons are bound only when a context was given, because otherwise the views were never
        // inflated.
        if (context != null)
        {
            bindButtons();
        }
    }

    void bindButtons()
    {
        // With no listener the buttons get no click handlers, so they do nothing until setListener
        // is called with a listener.
        if (listener == null)
        {
            return;
        }
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // The listener is told about the pick before cancel runs, so it still sees the
                    // dialog while it is showing.
                    listener.onPick(DialogPick.ok, PromotionsDialog.this);
                }
                //tell listener onPick.
                cancel();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onPick(DialogPick.cancel, PromotionsDialog.this);
                }
                //tell listener onPick.
                cancel();
            }
        });
    }

    public void show()
    {
        // Set before super.show, so it stays true even if the show call throws.
        shown = true;
        try
        {
            super.show();
        }
        catch (Exception e)
        {
            //不响应其他errors
            AppLogs.logException(e);
        }
    }

    public void cancel()
    {
        // Cleared first, so a pending image download sees the dialog as closed and skips the
        // reload.
        shown = false;
        super.cancel();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId)
    {
        titleView.setText(resId);
    }

    public interface PickListener
    {
        void onPick(DialogPick pick, PromotionsDialog dialog);
    }

    public void setPromotion(PromotionsInfo promotion)
    {
        this.promotion = promotion;
        updateContent();
    }

    public PromotionsInfo getPromotion()
    {
        return promotion;
    }

    void updateContent()
    {
        if (promotion != null)
        {
            // The title is colored with the promotion's own color; the body falls back to an empty
            // string when there is no description.
            titleView.setText(TextTagHelper.buildColoredString(promotion.m_titleName, promotion.m_titleNameColor, null));
            bodyView.setText(promotion.m_describe == null ? "" : promotion.m_describe);
            // An empty or null action name falls back to the shared OK string resource.
            if (!StringUtils.isEmptySafe(promotion.m_actionName))
            {
                okButton.setText(promotion.m_actionName);
            }
            else
            {
                okButton.setText(com.torleto.jtycore.R.string.dialog_ok);
            }
            // false allows a missing local image to start a download.
            loadImage(false);
        }
    }

    /**
     * Returns true only when the local file existed and decoded to a bitmap. forUi is true only
     * for the reload after a download, so a second failure does not start another download and
     * cannot loop.
     */
    boolean loadImage(boolean forUi)
    {
        boolean result = false;
        // The local file name is derived from the image URL, so the downloaded copy is found again
        // under the same key.
        String keyName = MediaManager.getFileName(promotion.m_imageUrl);
        String localPath = MediaManager.getUserPathRaw(MediaManager.FileType.Image, keyName);
        if (localPath != null)
        {
            Bitmap bitmap = BitmapUtils.decodeFile(localPath);
            if (bitmap != null)
            {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                result = true;
            }
        }

        if (!result)
        {
            imageView.setVisibility(View.GONE);
            // Clears any earlier bitmap so that a promotion without an image does not show the
            // previous one.
            imageView.setImageResource(0);
            if (!forUi)
            {
                // Hands the download to a deferred dispatch instead of fetching here, so the image
                // can arrive after the dialog is already shown.
                EventDispatcher dispatcher = new EventDispatcher();
                dispatcher.setCallback(mediaListener);
                dispatcher.dispatchDeferred();
            }
        }
        return result;
    }

    EventCallback mediaListener = new EventCallback()
    {
        @Override
        public void onEvent(EventMessage event)
        {
            // Sticky events are ignored, and work is skipped when the dialog is no longer shown or
            // the promotion has no image URL.
            if (!event.sticky)
            {
                if (shown)
                {
                    if (promotion != null && !StringUtils.isEmptySafe(promotion.m_imageUrl))
                    {
                        int bl = PaymentService.saveRemoteImage(promotion.m_imageUrl);
                        // Only a return value of 1 leads to a reload; any other result leaves the
                        // image hidden.
                        if (1 == bl)
                        {
                            // shown is checked again after the download and once more inside the
                            // posted runnable, because the dialog may be cancelled at either
                            // point.
                            if (shown)
                            {
                                // Posted to the image view so that loadImage touches the views on
                                // their UI thread.
                                imageView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (shown)
                                        {
                                            loadImage(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    };
}
