/*
 * Builds in-app link strings and applies text spans to TextViews. buildUrl and buildUrlWithQuery
 * go through buildBaseUrl, which adds the router scheme prefix to any url that DeepLinkRouter does
 * not treat as an app link, and then attach a query string. setColoredText and setStyledText color
 * and size a range of a TextView's text. buildColoredString joins segments, each with its own
 * color, and linkifySpans rewrites tel and http URLSpans in a builder into ServerTagSpan click
 * targets. The helpers share no state, and the url builders return an empty string when they fail.
 */
package com.torleto.client.tools.TextTagContext;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * 文本内模板处理标签类
 */
public class TextTagHelper {
	/**
	 * 构造服务器标签
	 * 
	 * @param serverTag 标签类型
	 * @param params 标签参数
	 * @return string
	 */
	public static String buildUrl(ServerTag serverTag, String params){
		// The tag's enum constant name serves as the url path, so the result is the
		// scheme-prefixed name followed by the query.
		return buildUrlWithQuery(serverTag.name(), params);
	}

	/**
	 * 构造带参数的url
	 */
	public static String buildUrlWithQuery(String url, String params) {
		try{
            String baseUrl = buildBaseUrl(url);
            if(TextUtils.isEmpty(baseUrl)){
                return "";
            }
            if (!TextUtils.isEmpty(params)) {
                // params has at least one character here, so substring(0, 1) stays in range; a
                // leading '?' is kept as is, so both "a=1" and "?a=1" give base?a=1.
                String firstLetter = params.substring(0, 1);
                if (firstLetter.equals("?")) {
                    return baseUrl + params;
                } else {
                    return baseUrl + "?" + params;
                }
            } else {
                return baseUrl;
            }
        }catch (Exception e){
            return  "";
        }
    }

	/**
	 * 构造url
	 */
	public static String buildBaseUrl(String url) {
		try{
			if(TextUtils.isEmpty(url)){
				return "";
			}
			//非应用内链接时补上scheme前缀
            if (!DeepLinkRouter.isAppLink(url)) {
            	url = DeepLinkRouter.getSchemePrefix() + url;
            }
            return url;
        }catch (Exception e){
            return "";
        }
	}
	
	/**
	 * Passes R.color.red as the color resource; the caller's colorId goes on as setStyledText's
	 * colorId, where it is read as a dp text size.
	 */
	public static void setColoredText(TextView textView, String text, int colorId, int start, int end) {
		setStyledText(textView, text, R.color.red, colorId, start, end);
	}
	
	public static void setStyledText(TextView textView, String text, int styleId, int colorId, int start, int end) {
		try {
			// An end of 0 or less, or one past the text, means through the end; start is not
			// clamped, so an out-of-range start throws and is handled by the catch.
			if (end <= 0 || end > text.length()) {
			    end = text.length();
			}
			SpannableString spannableString = new SpannableString(text);

			// colorId is a dp value here, turned into pixels for an AbsoluteSizeSpan; a value of 0
			// or less leaves the size unchanged.
			if (colorId > 0) {
                spannableString.setSpan(new AbsoluteSizeSpan(
                        ScreenAdapter.dpToPxInt(colorId)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
			
			//对前面的start到end进行标注
            spannableString.setSpan(new ForegroundColorSpan(UiUtils.getColor(styleId)), 
            		start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spannableString);
		} catch (Exception e) {
			// On any failure, including a null text, the text is shown without spans.
			AppLogs.logException(e);
			textView.setText(text);
		}
	}

	/**
	 * 将tel与http链接换成自己的标签，返回是否有改动
	 */
	public static boolean linkifySpans(final Context context, SpannableStringBuilder stringBuilder, URLSpan[] spans) {
		// Set whenever a tel or http span is handled; spans with other schemes leave the builder
		// untouched.
		boolean selfTag = false;
		// 取出所有tel信息，换成自己的标签
		if (spans != null && spans.length > 0) {
			for (URLSpan url : spans) {
				// For tel:123 the "num" extra holds 123; the URLSpan itself stays in place beside
				// the new color and click spans.
				if (url.getURL().startsWith("tel:")) {
					ServerTagSpan serverTagSpan = new ServerTagSpan(context);
					serverTagSpan.serverTag = ServerTag.ui_dial_num;
					Intent intent = new Intent();
					intent.putExtra("num", url.getURL().substring("tel:".length()));
					serverTagSpan.data = intent;
					// 颜色高亮
					stringBuilder.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.textview_link_default_color)),
							stringBuilder.getSpanStart(url), stringBuilder.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 点击事件
					stringBuilder.setSpan(serverTagSpan, stringBuilder.getSpanStart(url),
							stringBuilder.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					selfTag = true;
				} else if (url.getURL().startsWith("http")){
					//是本应用的URL，进行处理
					if (isOwnAppUrl(url.getURL())) {
						ServerTagSpan serverTagSpan = new ServerTagSpan(context);
						serverTagSpan.serverTag = ServerTag.open_url;
						Intent intent = new Intent();
						intent.putExtra("url", url.getURL());
						serverTagSpan.data = intent;
						// 点击事件
						stringBuilder.setSpan(serverTagSpan, stringBuilder.getSpanStart(url),
								stringBuilder.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// 移除原有URL事件
						stringBuilder.removeSpan(url);
						selfTag = true;
					} else {
						//其他链接连同文字一起移除
						stringBuilder.replace(stringBuilder.getSpanStart(url), stringBuilder.getSpanEnd(url), "");
						selfTag = true;
					}
				}
			}
		}
		
		if (selfTag) {
			return true;
		}
		
		return false;
	}

	/**
	 * 构建多色文本
	 */
	public static SpannableString buildColoredString(ArrayList<String> values, ArrayList<String> colors, ArrayList<String> sizes) {
		// Segments are joined with no separator, so each color covers a consecutive range; values
		// ["ab","c"] give ranges 0–2 and 2–3.
		String value = StringUtils.join(values, "");

		if (value == null) {
			return new SpannableString("");
		}

		SpannableString valueString = new SpannableString(value);
		try {
			int count = values.size();
			int start = 0;
			for (int k = 0; k < count; k++) {
				int end = start + values.get(k).length();
				// An empty segment gets no span, and start stays where it is because its length is
				// zero.
				if (end <= start) {
					continue;
				}
				//对前面的start到end进行标注
				valueString.setSpan(new ForegroundColorSpan(DrawableColors.parseColor(colors.get(k))),
						start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start += values.get(k).length();
			}
			return valueString;
		} catch (Exception e) {
			// Reached, for example, when colors has fewer entries than values or a color fails to
			// parse; segments colored before the failure keep their spans.
			AppLogs.logException(e);
			return valueString;
		}
	}

	/**
	 * Matches a fixed marker substring regardless of case; a null or empty url counts as the app's
	 * own.
	 */
	private static boolean isOwnAppUrl(String url) {
		if (url != null && !"".equals(url)) {
			String lowerCase = url.toLowerCase();
            return lowerCase.indexOf("sampleapp") > -1;
        } else {
            return true;
        }
    }
}
