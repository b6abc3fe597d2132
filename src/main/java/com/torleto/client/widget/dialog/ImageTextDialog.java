/*
 * Shows a notice as a card with an optional title, image, body and action button, with its layout
 * inflated in the constructor. bindData fills the views from a Notice and keeps its link. A tap on
 * the button row opens that link through the deep-link router and closes the dialog, while the
 * close button only closes it. Every cancel resumes the shared TaskDispatcher before the dialog
 * closes.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.notice.Notice;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.RoundImageView;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class ImageTextDialog extends BaseDialog {

  /**
   * Kept for the image loader in bindData.
   */
  private Context context8;

  private LinearLayout rootView = null;
  private TextView titleView; // 标题
  private RoundImageView imageView; //图片
  private RelativeLayout imageBackground; // 底色
  private TextView bodyView; // 内容
  private LinearLayout buttonLayout; // 空白处
  private TextView okButton; // 按钮
  private ImageView closeButton; // 关闭

  public ImageTextDialog(Context context) {
    super(context);
    // Inflates the layout only when context is non-null. bindListeners then wires the views found
    // here.
    if (rootView == null && context != null) {
      context8 = context;
      rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_img_select, null);
      titleView = rootView.findViewById(R.id.chating_item_title);
      imageView = rootView.findViewById(R.id.chating_item_img_body);
      imageBackground = rootView.findViewById(R.id.chating_item_img_body_bg);
      bodyView = rootView.findViewById(R.id.chating_item_body);
      buttonLayout = rootView.findViewById(R.id.dialogs_button_layout);
      okButton = rootView.findViewById(R.id.dialogs_btn_ok);
      closeButton = rootView.findViewById(R.id.btn_close);
    }
    bindListeners();
  }

  // 点击事件
  private void bindListeners() {
    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.btn_close:
            cancel();
            break;
          // Only the button row acts as a link. With an empty link it just closes the dialog.
          case R.id.dialogs_button_layout:
            if (!StringUtils.isEmptySafe(jumpUrl))
              DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(jumpUrl), true, true, null);
            cancel();
            break;
        }
      }
    };
    buttonLayout.setOnClickListener(clickListener);
    closeButton.setOnClickListener(clickListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view is computeWidth wide, and its height wraps the content.
    super.setContentView(rootView, new ViewGroup.LayoutParams(computeWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  int computeWidth() {
    // Four fifths of the screen width: 1080 px gives 1080 - 216 = 864 px, with integer division
    // dropping any remainder.
    return ScreenAdapter.screenWidth - (ScreenAdapter.screenWidth / 5);
  }

  @Override
  public void show() {
    // Outside touches are turned off again on every show.
    setCanceledOnTouchOutside(false);
    super.show();
  }

  @Override
  public void cancel() {
    // Resumes the dispatcher before closing, on every cancel path including both buttons.
    TaskDispatcher.getInstance().resume();
    super.cancel();
  }

  private String jumpUrl;

  /**
   * Any argument that is not a Notice is ignored and leaves the views as they were. Fields are
   * applied one by one, and each empty text hides or skips its view.
   */
  public void bindData(Object object) {
    if (object instanceof Notice) {
      Notice item = (Notice) object;
      // 标题
      if (StringUtils.isEmptySafe(item.title)) {
        // 空白的时候让图片圆角
        titleView.setVisibility(View.GONE);
        // With no title, the image rounds its top corners and drops its side padding on a
        // transparent background. With a title, the image has square corners and 10 dp of padding
        // per side on a white background.
        imageView.setCornerRadius(8, 8, 0, 0);
        imageView.setPadding(0, 0, 0, 0);
        imageBackground.setBackgroundColor(UiUtils.getColor(com.torleto.jtycore.R.color.fulltransparent));
      } else {
        titleView.setText(item.title);
        titleView.setVisibility(View.VISIBLE);
        imageView.setCornerRadius(0, 0, 0, 0);
        imageView.setPadding(ScreenAdapter.dpToPxInt(10), 0, ScreenAdapter.dpToPxInt(10), 0);
        imageBackground.setBackgroundColor(UiUtils.getColor(R.color.white));
      }

      // 内容
      if (StringUtils.isEmptySafe(item.content)) {
        bodyView.setVisibility(View.GONE);
      } else {
        bodyView.setText(item.content);
        bodyView.setVisibility(View.VISIBLE);
      }

      // Stored even when empty, since the click handler checks it before routing.
      jumpUrl = item.link;

      // 按钮
      if (!StringUtils.isEmptySafe(item.btnName)) {
        // An empty btnName keeps whatever text the button already has.
        okButton.setText(item.btnName);
      }

      // 图片
      if (!StringUtils.isEmptySafe(item.coverUrl)) {
        // Passes a size of 0 by 0. Without a coverUrl, the image view keeps its earlier content.
        ImageLoaderUtil.loadUrlWithSize(context8, imageView, item.coverUrl, 0, 0);
      }
    }
  }
}
