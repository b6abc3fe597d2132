/*
 * Turns one custom HTML tag, named by DeepLinkRouter.getBrandKey(), into a clickable colored span
 * while Html.fromHtml builds its text. On the opening tag, handleTag records where the tag's text
 * starts. On the closing tag it reads the "link" and "color" attributes that loadAttributes pulled
 * from the parser and builds a ServerTagSpan through createSpan. It then adds a foreground color
 * taken from a per-tag override, the tag's color attribute or the red default. Overrides and the
 * listener are read at closing time, so they must be set before parsing.
 */
package com.torleto.client.tools.TextTagContext;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.torleto.jtycore.R;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class LinkTagHandler implements Html.TagHandler {
	private Context context = null;
	/**
	 * Output length at the latest opening tag; the next closing tag pairs with it, so the span
	 * covers the text written between them.
	 */
	private int tagStart = 0;
	private int tagEnd = 0;
	/**
	 * Resolved from R.color.red when the first tag closes, then cached; -1 means not yet resolved.
	 */
	private int defaultColor = -1;

	/**
	 * Maps attribute names to values, filled by loadAttributes from the parser's current element.
	 */
	HashMap<String, String> attributes = new HashMap<String, String>();
	ServerTagCallback listener = null;
	HashMap<ServerTag, Integer> tagColors = null;

	ArrayList flags = null;

	public LinkTagHandler(Context context) {
		this.context = context;
	}

	public void setTagColor(ServerTag tag, int color) {
		if (tagColors == null) {
			tagColors = new HashMap<ServerTag, Integer>();
		}
		// -1 means no override, so passing it removes the entry. Opaque white, 0xFFFFFFFF, equals
		// -1 and therefore cannot be stored as an override.
		if (color == -1) {
			tagColors.remove(tag);
		}
        else {
			tagColors.put(tag, color);
		}
	}

    private int getTagColor(ServerTag tag){
        int color = -1;

        if (tagColors != null) {
            if (tagColors.containsKey(tag)) {
                color = tagColors.get(tag);
            }
        }

        return color;
    }

	public void setListener(ServerTagCallback listener) {
		this.listener = listener;
	}

	ServerTagSpan createSpan(String url) {
		ServerTagSpan tagSpan = new ServerTagSpan(context);
		tagSpan.parseUrl(url);
		// With no listener, no handler is set, and a click falls back to DeepLinkRouter.navigate
		// inside ServerTagSpan.
		if (listener != null) {
			switch (tagSpan.serverTag) { //定义不用回调对话框ui的按钮
			case open_agreement:
			case appInside_openPrivacyPolicy: //打开隐私协议
			case appInside_openUserReportTalkVoide: //打开用户举报说明
			case appInside_openPermissionTips://提示开启弹窗权限
			case appInside_SayHello: //打招呼
			case appInside_typewriting: //打字回复
			case appInside_openGift: //礼物
			case appInside_privilege: //特权
			case appInside_talkCall: //视频//语音
			case appInside_notify_ta_real:
				tagSpan.setHandler(true, listener);
				break;
			default: {
				// A fresh span's fromDialog is still false here, so the remaining tags get the
				// listener only when flags holds Boolean.FALSE.
				if (flags!=null) {
					if (flags.contains(tagSpan.fromDialog)) {
						tagSpan.setHandler(false, listener);
					}
				}
			}
				break;
			}
		}
		return tagSpan;
	}

	private String getAttribute(String tag) {
		if (attributes.containsKey(tag)) {
			return attributes.get(tag);
		}
		return "";
	}


	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {

		if (tag.equalsIgnoreCase(DeepLinkRouter.getBrandKey())) {
			// Runs for both opening and closing tags, adding to the map that getAttribute reads.
			loadAttributes(xmlReader);
			if (opening) {
				tagStart = output.length();
			} 
			else {
				tagEnd = output.length();

				ServerTagSpan span = createSpan(getAttribute("link"));
				span.setText(output.subSequence(tagStart, tagEnd));
				output.setSpan(span, tagStart, tagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (defaultColor == -1) {
					defaultColor = UiUtils.getColor(R.color.red);
				}

				int color = defaultColor;
                // Color priority: a setTagColor override first, then the default for the listed
                // in-app tags. Otherwise the tag's own color attribute is used when non-empty,
                // parsed with the default as fallback.
                int colorValue = getTagColor(span.serverTag);
				if (colorValue != -1) {
                    color = colorValue;

                }else {
                    switch (span.serverTag) {
						case open_agreement:
						case appInside_openPrivacyPolicy: //打开隐私协议
						case appInside_openUserReportTalkVoide: //打开用户举报协议
						case appInside_openPermissionTips: //打开弹窗权限提示
						case appInside_SayHello:
						case appInside_openGift: //礼物
						case appInside_privilege: //特权
						case appInside_talkCall: //视频//语音
						case appInside_notify_ta_real: //聊天过程中提醒Ta实名认证
                            color = defaultColor;
                            break;
                        default: {
                            String value = getAttribute("color");
                            if (!StringUtils.isEmptySafe(value)) {
                                color = DrawableColors.parseColorOrDefault(value, defaultColor);
                            }
                            break;
                        }
                    }
				}
				output.setSpan(new ForegroundColorSpan(color), tagStart, tagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * handleTag receives no attribute list, so attributes are read through reflection on the
	 * parser's private fields. Any lookup or cast failure is swallowed, and the map keeps whatever
	 * it held before.
	 */
	private void loadAttributes(XMLReader xmlReader) {
		try {
			Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
			elementField.setAccessible(true);
			Object element = elementField.get(xmlReader);
			Field attsField = element.getClass().getDeclaredField("theAtts");
			attsField.setAccessible(true);
			Object atts = attsField.get(element);
			Field dataField = atts.getClass().getDeclaredField("data");
			dataField.setAccessible(true);
			String[] data = (String[]) dataField.get(atts);
			Field lengthField = atts.getClass().getDeclaredField("length");
			lengthField.setAccessible(true);
			// With len 2, names come from data[1] and data[6] and values from data[4] and data[9].
			int len = (Integer) lengthField.get(atts);

			// attribute records are 5 entries each: local name at +1, value at +4
			for(int i = 0; i < len; i++)
				attributes.put(data[i * 5 + 1], data[i * 5 + 4]);

		} 
		catch (Exception e) { 

		}
	}
}
