/*
 * Builds a vertical editor inside a scroll view in which text fields alternate with image blocks,
 * and flattens that sequence into a list of text and media entries. Inserting media splits the
 * focused text field at its cursor: the text before the cursor stays, an image block follows, and
 * a new field holds the rest and takes focus. Each image block has a cover-toggle label and a
 * delete button, and deleting a block joins the text fields on either side of it. The mediaCount
 * and coverCount counters are shared across these paths, and the operate listener receives event 0
 * with a newly focused field and event 1 with the media count after each insert or delete. Call
 * buildFormatResult before reading getFormatResult or getFormatMediaCount.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.TextInputParam;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class RichMediaScrollView extends ScrollView
{
	/**
	 * Source of view ids: the container, every text field, image block and cover label take the
	 * next value, so indexOfChildById can find a block by its id.
	 */
	int nextViewId = R.id.activity_root_view_id;
	private EmojiEditText focusedEditText;    //当前获得焦点的 EditText
	private Context context;
	/**
	 * Set while insertMediaPath rebuilds the fields, so that focus changes during the rebuild
	 * neither replace focusedEditText nor notify the listener.
	 */
	private boolean focusSuppressed = false;
	private LinearLayout containerLayout;
	/**
	 * coverNum is the most covers allowed at once; coverCount is how many image blocks are marked
	 * as cover right now.
	 */
	private int coverNum = 1, coverCount = 0;
	ArrayList<TextInputParam> formatResult = new ArrayList<>(10);
	int formatMediaCount = 0;
	/**
	 * Rises on each insert and falls on each delete, so it counts the image blocks currently in
	 * the container.
	 */
	int mediaCount = 0;
	IntEventCallback operateListener = null;

	/**
	 * Records whichever text field gains focus as the insertion target and reports it to the
	 * operate listener as event 0.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (focusSuppressed) return;

			if (hasFocus && v instanceof EmojiEditText) {
				focusedEditText = (EmojiEditText) v;

				if (operateListener != null)
					operateListener.onIntEvent(0, focusedEditText);
			}
		}
	};

	public RichMediaScrollView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Builds the container and its first text field through init.
	 */
	public RichMediaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		addView(getRlRootView());
	}

	public void setOperateListener(IntEventCallback operateListener) {
		this.operateListener = operateListener;
	}

	public void setCoverNum(int coverNum) {
		this.coverNum = coverNum;
	}

	/**
	 * Toggles the cover mark of one block. With coverNum 3 and coverCount 3, a fourth pick only
	 * shows a tip. With coverNum 1 and another block already marked, the new pick is marked
	 * (coverCount 1 to 2) and the old one is cleared (back to 1).
	 */
	private void setCoverState(final int idOfLayout, final TextView textView, UpLoadImageView imageView) {
		if (imageView.isCover()) {
			textView.setText(R.string.set_cover);
			textView.setTextColor(Color.BLACK);
			textView.setBackground(UiUtils.getDrawable(R.drawable.shape_image_corvert_no));
			imageView.setCover(false);
			coverCount--;
		} else {
			if (coverCount < coverNum) {
				textView.setTextColor(Color.WHITE);
				textView.setText(R.string.set_cover_yes);
				textView.setBackground(UiUtils.getDrawable(R.drawable.shape_image_corvert_yes));
				imageView.setCover(true);
				coverCount++;
			} else {
				// When only one cover is allowed, a new choice replaces the old one instead of
				// being refused.
				if (coverNum > 1) {
					DialogHelper.showTip(context, UiUtils.formatString(R.string.set_cover_max, coverNum));
				} else {
					textView.setTextColor(Color.WHITE);
					textView.setText(R.string.set_cover_yes);
					textView.setBackground(UiUtils.getDrawable(R.drawable.shape_image_corvert_yes));
					imageView.setCover(true);
					coverCount++;

					// Scans the other blocks, skipping this one by id, for the image still marked
					// as cover. The image view is each block's first child, so a block whose image
					// is not a cover is left before its label is reached. The scan stops after the
					// first block it clears.
					int count = containerLayout.getChildCount();
					for (int i = 0; i < count; i++) {
						boolean hasChange = false;
						View item = containerLayout.getChildAt(i);
						if (item instanceof RelativeLayout) {
							if (item.getId() == idOfLayout) continue;

							RelativeLayout relativeLayout = (RelativeLayout) item;
							int count1 = relativeLayout.getChildCount();
							for (int j = 0; j < count1; j++) {
								View view = relativeLayout.getChildAt(j);
								if (view instanceof UpLoadImageView) {
									UpLoadImageView imageView1 = (UpLoadImageView) view;
									if (imageView1.isCover()) {
										imageView1.setCover(false);
										coverCount--;
										hasChange = true;
									} else {
										break;
									}
								} else if (view instanceof TextView) {
									Object tag = view.getTag();
									// Only the label carrying textTags is reset, so other text
									// views in the block keep their look.
									if (tag.equals(textTags)) {
										view.setBackgroundResource(R.drawable.shape_image_corvert_no);
										TextView textView1 = (TextView) view;
										textView1.setText(R.string.set_cover);
										textView1.setTextColor(Color.BLACK);
									}
								}
							}
						}

						if (hasChange)
							break;
					}
				}
			}
		}
	}

	/**
	 * Tag that marks cover labels so setCoverState can tell them apart from other text views.
	 */
	private final static String textTags = String.valueOf(0);
	/**
	 * Builds one image block: a full-width cropped image, a cover label at top-left and a delete
	 * icon at top-right, each placed with a margin of 10dp.
	 */
	private RelativeLayout createMediaItem(String imagePath) {
		ViewGroup.LayoutParams mlParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final RelativeLayout imageLayout = new RelativeLayout(context);
		imageLayout.setId(nextViewId++);
		imageLayout.setLayoutParams(mlParams);

		final UpLoadImageView imageView = new UpLoadImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(mlParams);
		imageView.setPath(imagePath);
		imageLayout.addView(imageView, mlParams);

		int padding = ScreenAdapter.dpToPxInt(10);
		int paddingV = ScreenAdapter.dpToPxInt(5);

		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textLp.leftMargin = padding;
		textLp.topMargin = padding;

		TextView textView = new TextView(context);
		textView.setId(nextViewId++);
		textView.setTag(textTags);
		textView.setText(R.string.set_cover);
		textView.setPadding(padding, paddingV, padding, paddingV);
		// The label background follows the cover state of the new image view.
		textView.setBackground(UiUtils.getDrawable(imageView.isCover() ? R.drawable.shape_image_corvert_yes : R.drawable.shape_image_corvert_no));
		textView.setLayoutParams(textLp);
		imageLayout.addView(textView);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setCoverState(imageLayout.getId(), (TextView)view, imageView);
			}
		});

		final RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView image = new ImageView(context);
		imageLp.topMargin = padding;
		imageLp.rightMargin = padding;

		image.setImageResource(R.drawable.ico_deletepic);
		image.setLayoutParams(imageLp);
		imageLayout.addView(image);

		// When the block sits between two text fields, the lower field's text is appended to the
		// upper field and the lower field is removed, so the text stays in one piece.
		// focusedEditText moves to the upper field if it pointed at the removed one.
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				View nextView = null;
				int index = indexOfChildById(imageLayout.getId());

				// index > 0 ensures a previous child exists; at the end of the list
				// getChildAt(index + 1) yields null, which fails the instanceof check.
				if (index > 0 && index < containerLayout.getChildCount()) {
					View preView = containerLayout.getChildAt(index - 1);
					if (preView instanceof EmojiEditText) {
						View nextView1 = containerLayout.getChildAt(index + 1);
						if (nextView1 instanceof EmojiEditText) {
							EmojiEditText edtPre = (EmojiEditText) preView;
							EditText edtNext = (EditText) nextView1;
							edtPre.insertFromEditText(edtNext);
							nextView = edtNext;
							if (focusedEditText == edtNext)
								focusedEditText = edtPre;
						}
					}
				}

				if (nextView != null)
					containerLayout.removeView(nextView);
				containerLayout.removeView(imageLayout);
				mediaCount--;
				// A deleted cover frees its slot so another image can be marked.
				if (imageView.isCover())
					coverCount--;

				if (operateListener != null)
					operateListener.onIntEvent(1, mediaCount);
			}
		});

		ImageLoaderUtil.loadObjectWithSize(context, imageView, imagePath, 0, 0);
		return imageLayout;
	}

	/**
	 * Creates a fresh first text field and a new vertical container and stores it in
	 * containerLayout. A tap on empty container space refocuses the current field.
	 */
	public LinearLayout getRlRootView() { //插入竖向的LinearLayout属性的布局组件
		focusedEditText = getEditText();
		focusedEditText.setText("");
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerLayout = new LinearLayout(context);
		containerLayout.setId(nextViewId++);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		containerLayout.setLayoutParams(lp);
		containerLayout.addView(focusedEditText);
		containerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				focusedEditText.requestFocus();
			}
		});

		return containerLayout;
	}

	/**
	 * Example: field text "hello" with the cursor at 2 keeps "he", the image block goes directly
	 * after it, and a new field holding "llo" follows with its caret at 0.
	 */
	private void insertMediaPath(String path) {  //插入图片
		if (focusedEditText != null) {
			mediaCount++;
			// The content is copied before setText so the lower half can still be cut from the
			// original text.
			SpannableStringBuilder focusedEditTextInfo = new SpannableStringBuilder(focusedEditText.getText());
			int cursorPostion = focusedEditText.getSelectionStart();
			// Position of the focused field; the block goes at last + 1 and the new field at last
			// + 2.
			int last = indexOfChildById(focusedEditText.getId());
			getRootLastChild();
			SpannableStringBuilder info = new SpannableStringBuilder(focusedEditTextInfo.subSequence(0, cursorPostion));

			// 拆分当前text
			focusSuppressed = true;
			focusedEditText.setText(info); // 这里设置拆分出的上半部分

			// 3.插入图片
			RelativeLayout imageLayout = createMediaItem(path);
			containerLayout.addView(imageLayout, last + 1);

			// 4.新建下半部分并聚焦
			EmojiEditText iContent2 = getEditText();
			SpannableStringBuilder info2 = new SpannableStringBuilder(focusedEditTextInfo.subSequence(cursorPostion, focusedEditTextInfo.length()));
			iContent2.setText(info2);

			containerLayout.addView(iContent2, last + 2);
			// Suppression ends before requestFocus, so the listener runs for the new field and
			// reports event 0.
			focusSuppressed = false;
			focusedEditText = iContent2;
			focusedEditText.requestFocus();
			iContent2.setSelection(0);

			if (operateListener != null)
				operateListener.onIntEvent(1, mediaCount);
		} else {
			AppLogs.logWithTag("focusView", "m_currentFocusEditText:null");
		}
	}

	/**
	 * Creates a borderless text field with a new id, top-left gravity and the shared focus
	 * listener.
	 */
	private EmojiEditText getEditText() { // 初始化新的editText实例
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		EmojiEditText editText = new EmojiEditText(context);
		editText.setId(nextViewId++);
		editText.setBackground(null);
		editText.setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
		editText.setHintTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
		editText.setTextSize(16.0F);
		editText.setLayoutParams(lp);
		editText.setFocusable(true);
		editText.setHint(R.string.publish_body_tip);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
		editText.setFocusableInTouchMode(true);
		editText.setOnFocusChangeListener(focusListener);
		return editText;
	}

	/**
	 * Linear search from index 0 that expects at least one child, because the do-while reads the
	 * first child before testing the count. If no child has the id, it returns the last index.
	 */
	private int indexOfChildById(int id) {
		int result  = 0;
		do {
			View view = containerLayout.getChildAt(result);
			if (view.getId() == id) return result;
			result++;
		}
		while (result < containerLayout.getChildCount());

		return containerLayout.getChildCount() - 1;
	}

	private View getRootLastChild() {
		return containerLayout.getChildAt(containerLayout.getChildCount() - 1);
	}
	
	/**
	 * Sets the last child's height to fill the container or to wrap its content.
	 */
	private void setRootLastChildFullStatus(boolean full) {
		View view = getRootLastChild();
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = full ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
		return;
	}

	/**
	 * Clears and refills the result and the media count from the current container contents; it
	 * always returns true.
	 */
	public boolean buildFormatResult() {
		formatResult.clear();
		formatMediaCount = 0;
		collectFormatItems();
		return true;
	}

	public ArrayList<TextInputParam> getFormatResult() {
		return formatResult;
	}

	public int getFormatMediaCount() {
		return formatMediaCount;
	}

	public int getMediaCount() {
		return mediaCount;
	}

	/**
	 * Walks the container in display order. Text fields whose plain text, as produced by
	 * FaceHelper, is non-empty become text entries, so empty fields leave no gaps. Each image
	 * block adds its image view's info once and counts one media item.
	 */
	private void collectFormatItems() {
		int count = containerLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View item = containerLayout.getChildAt(i);
			if (item instanceof EditText) {
				String content = FaceHelper.toPlainText(((EditText)item).getText());
				if (content != null && !content.isEmpty()) {
					TextInputParam textData = new TextInputParam();
					textData.useTextType();
					textData.setValue(content);
					formatResult.add(textData);
				}
			} else if (item instanceof RelativeLayout) {
				RelativeLayout layout = (RelativeLayout) item;
				int minControlCount = layout.getChildCount();
				for (int j = 0; j < minControlCount; j++) {
					View control = layout.getChildAt(j);
					if (control instanceof UpLoadImageView) {
						formatResult.add(((UpLoadImageView)control).getPaperRichInfo());
						formatMediaCount++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Only the local path of the media is used.
	 */
	public void insertMedia(MediaInfo mediaInfo) {
		insertMediaPath(mediaInfo.localPath);
	}
}
