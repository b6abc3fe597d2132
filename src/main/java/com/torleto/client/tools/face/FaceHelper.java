/*
 * Converts between message text with bracketed face codes and spanned text showing face images.
 * toSpanned rewrites each known "[code]" into an img tag whose source is "default" plus the code,
 * lets Html.fromHtml resolve the tags through a FaceImageGetter, and can then swap image spans for
 * offset VerticalImageSpans; toPlainText turns the img tags back into bracket codes. Face bitmaps
 * come from assets or user media files and are shared through an LRU cache keyed by code, and
 * groups are looked up by the key getFaceKey builds, with the default group registered on first
 * lookup.
 */
package com.torleto.client.tools.face;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceHelper {
    /**
     * Shared getter used by toSpanned when the caller passes none; created on the first such call.
     */
    static FaceImageGetter imageGetter = null;
    static LinkedHashMap<String, FaceGroup> faceGroups = new LinkedHashMap<>(4);
	/**
	 * Group 1 is the code inside square brackets, made of word characters, '-' and '+'; "[1A]"
	 * yields "1A".
	 */
	private static final Pattern emojiPattern = Pattern.compile("\\[([-+\\w]+)\\]");
	private static final Pattern emojiTagPattern = Pattern.compile("\\[/g:([-+\\w]+)\\]");
    /**
     * LruCache's default sizeOf counts entries, so up to 1024 bitmaps are held, keyed by face code
     * and shared by the drawables made from them.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024){
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            recycleIfReplaced(evicted, key, oldValue, newValue);
        }
        protected void recycleIfReplaced(boolean evicted, String key, Bitmap oldValue , Bitmap newValue ){
            // A bitmap is recycled on replacement, unless it is replaced by the same instance.
            // Evicted bitmaps may still be shown by drawables, so they are left to the collector.
            if (!evicted && oldValue != newValue) {
                oldValue.recycle();
            }
        }
    };

    /**
     * Each call wraps the cached bitmap in a new BitmapDrawable; null comes back when the file
     * cannot be opened or decoded.
     */
    private static Drawable loadDefaultDrawable(String code){
        Bitmap bmp = bitmapCache.get(code);
        if (bmp == null) {
            try {
                Resources resources = PlatformContext.getApplication().getResources();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // 根据屏幕情况设置Bitmap缩放参数
                options.inDensity = 240;
                // BitmapFactory scales from the source density of 240 to the display's densityDpi,
                // so decoded size follows the screen density.
                options.inScreenDensity = resources.getDisplayMetrics().densityDpi;
                options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                String facePath = getFaceFilePath(FaceType.DefaultFace, code,false);
                // Codes with an index up to 560 map to an "emoji/" asset path, higher ones to a
                // file in user media.
                InputStream stream = facePath.startsWith("emoji/") ? PlatformContext.getApplication().getAssets().open(facePath) : new FileInputStream(facePath);
                bmp = BitmapFactory.decodeStream(stream, new Rect(), options);
                if (bmp != null) bitmapCache.put(code, bmp);
            } catch (IOException e) {
                AppLogs.logException(e);
            }
        }
        if (bmp != null) return new BitmapDrawable(PlatformContext.getApplication().getResources(), bmp);
        else return null;
    }

    private static Drawable loadServerDrawable(String code){
        Bitmap bmp = bitmapCache.get(code);
        if (bmp == null){
            try{
                Resources resources = PlatformContext.getApplication().getResources();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // 根据屏幕情况设置Bitmap缩放参数
                options.inDensity = 240;
                options.inScreenDensity = resources.getDisplayMetrics().densityDpi;
                options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                // Here the path is requested with an existence check, and a null path skips
                // decoding.
                String filePath = getFaceFilePath(FaceType.ServerFace,code,true);
                if (filePath != null)
                {
                    bmp = BitmapUtils.decodeFile(filePath, options);
                    if (bmp != null) bitmapCache.put(code, bmp);
                }
            } catch (Exception e){
                AppLogs.logException(e);
            }
        }
        if (bmp != null) return new BitmapDrawable(PlatformContext.getApplication().getResources(), bmp);
        else return null;
    }

    /**
     * Reads two characters '0'-'9' or 'A'-'Z' as base-36 digits, giving 0 to 1295; "1A" is 1*36+10
     * = 46 and "ZZ" is 1295. Null, other lengths or characters outside '0' to 'Z' give -1.
     */
    private static int parseEmojiCode(String code){
        if (code == null || code.length() != 2) return -1;
        int a = code.charAt(0);
        int b = code.charAt(1);
        if (a < 48 || a >90 || b < 48 || b > 90 ) return -1;
        if ((a >= 58 && a<=64 ) && (b >= 58 && b<=64) ) return -1;
        // Letters sit 7 code points after ':' follows '9', so subtracting 7 then 48 maps 'A' (65)
        // to 10.
        if (a>64) a-=7;
        a-=48;
        if (b>64) b-=7;
        b-=48;
        return a*36+b;
    }

    /**
     * Buckets the code index into pages 0 to 4, e.g. 46 falls in page 0 and 500 in page 2;
     * unparsable codes give -1.
     */
    public static int getEmojiPage(String code){
        int index = parseEmojiCode(code);
        if (index > -1){
            if (index <= 400) return 0;
            else if (index > 400 && index <=480) return 1;
            else if (index > 481 && index <= 560) return 2;
            else if (index > 561 && index <= 929) return 3;
            else if (index > 930 && index <= 1296) return 4;
        }
        return -1;
    }

    /**
     * For a default code the index picks the source: "1A" (46) gives "emoji/1A.png", while "G2"
     * (16*36+2 = 578) gives the user media file "emojiG2.png". An unparsable default code, or
     * NONE, gives "".
     */
    public static String getFaceFilePath(FaceType faceType, String code, boolean checkFileExist){
        switch (faceType){
            case DefaultFace:
                int index = parseEmojiCode(code);
                if (index > -1){
                    if (index > 560) return MediaManager.getPathWithType(MediaManager.MediaModel.USER, MediaManager.FileType.Image, "emoji" + code + ".png",checkFileExist);
                    else return "emoji/" + code + ".png";
                }
                break;
            case ServerFace:
            case ServerGifFace:
                return MediaManager.getPathWithType(MediaManager.MediaModel.USER, MediaManager.FileType.Image, "face" + code + ".png",checkFileExist);
        }
        return "";
    }

    /**
     * E.g. DefaultFace with 0 gives "default0", the default group's key.
     */
    public static String getFaceKey(FaceType faceType, int group){
    	switch (faceType){
    		case DefaultFace:
    			return "default"+group;
    		case ServerFace:
    			return "server"+group;
    		case ServerGifFace:
    			return "serverGif" + group;
    		default:
    			return "";
    	}
    }
    
    public static FaceGroup getFaceGroup(FaceType faceType, int groupId){
    	return getFaceGroupByKey(getFaceKey(faceType, groupId));
    }
    
    /**
     * Within this class only the "default0" group is ever registered, so other keys give null
     * here.
     */
    public static FaceGroup getFaceGroupByKey(String key){
    	if (!initialized){
			FaceGroup group = new FaceGroup(FaceType.DefaultFace, 0);
			faceGroups.put(group.getKey(), group);
			initialized = true;
    	}
    	if (faceGroups.containsKey(key)){
    		return faceGroups.get(key);
    	} else {
    		return null;
    	}
    }
	
	public static Drawable getDrawable(String faceKey, String face){
		return getDrawableFromGroup(getFaceGroupByKey(faceKey), face);
	}
	
	/**
	 * Null for an unknown group, a name missing from the group, or a GIF or NONE group type.
	 */
	public static Drawable getDrawableFromGroup(FaceGroup faceGroup, String face){
		if (faceGroup == null || !faceGroup.containsName(face)) return null;
		switch (faceGroup.faceType){
			case DefaultFace:
				return loadDefaultDrawable(face);
            case ServerFace:
                return loadServerDrawable(face);
			case ServerGifFace:

			default:
				return null;
		}
	}
    
    /**
     * Newlines become "<br />" before matching. Each distinct code is replaced at every occurrence
     * by one String.replace, with processed keeping repeats from redoing it; the matcher keeps
     * scanning the original string, so the replacements do not disturb it. With "hi [1A]" and "1A"
     * in the group, the result is "hi <img src="default1A">".
     */
    static String replaceFaceCodes(String key, String htmlText, boolean enter2Br, FaceEntry entry){
        if (htmlText == null) return "";
        if (enter2Br) htmlText = htmlText.replace("\n", "<br />");
        try{
 			FaceGroup faceGroup = FaceHelper.getFaceGroupByKey(key);
			Matcher matcher = emojiPattern.matcher(htmlText);
			ArrayList<String> processed = new ArrayList<String>(10);
			while (matcher.find()){
				if (!processed.contains(matcher.group(1))){
					processed.add(matcher.group(1));
					// An unknown key falls back to the default group for the code's page, e.g.
					// page 0 looks in "default0".
					if (faceGroup == null){
						FaceGroup pageGroup = FaceHelper.getFaceGroupByKey(getFaceKey(FaceType.DefaultFace, FaceHelper.getEmojiPage(matcher.group(1))));
						if (pageGroup != null && pageGroup.containsName(matcher.group(1))){
							htmlText = htmlText.replace("["+matcher.group(1)+"]", faceImgTag(FaceType.DefaultFace, matcher.group(1)));
						}
					} else if (faceGroup.containsName(matcher.group(1))){
						htmlText = htmlText.replace("["+matcher.group(1)+"]", faceImgTag(FaceType.DefaultFace, matcher.group(1)));
					}
				}
			}
        } catch (Exception e){
            // The text as replaced so far is returned.
            AppLogs.logException(e);
        }
        return htmlText;
    }
    
    private static boolean initialized = false;
    /**
     * Finds each "[/g:code]" tag and cuts the code out by dropping the four-character prefix and
     * the closing bracket; failures are logged per match, and the result is always true.
     */
    public static boolean applyEmojiTags(Spanned sp, FaceEntry entry){
        try{
			Matcher matcher = emojiTagPattern.matcher(sp.toString());
			String code;
			while (matcher.find()){
				try{
					code = matcher.group().substring(4, matcher.group().length() -1);
				} catch (Exception e){
					AppLogs.logException(e);
				}
			}
        } catch (Exception e){
        	AppLogs.logException(e);
        }
        return true;
    }
    
    /**
     * Turns an img source back into a bracket code, e.g. "default1A" gives "[1A]"; a source
     * without "default" gives "".
     */
    private static String defaultCodeToTag(String defaultCode){
        if (defaultCode.indexOf("default") >= 0) return "[" + defaultCode.substring("default".length()) + "]";
        else return "";
    }

    /**
     * E.g. "1A" gives "[1A]" for a default face, "[s/:1A]" for a server face and "[sg/:1A]" for a
     * server GIF face.
     */
    public static String wrapFaceCode(FaceType faceType, String face){
    	switch (faceType){
    	case DefaultFace:
    		return "[" + face + "]";
    	case ServerFace:
    		return "[s/:" + face + "]";
    	case ServerGifFace:
    		return "[sg/:" + face + "]";
    	default:
    		return "";
    	}
    }
    
    static String imgTag(String code){
        return "<img src=\"" + code + "\">";
    }

    /**
     * Only default faces get an img tag; other types give "".
     */
    static String faceImgTag(FaceType faceType, String face){
    	switch (faceType){
    	case DefaultFace:
    		return imgTag("default" + face);
		case ServerFace:
		case ServerGifFace:
    	default:
    		return "";
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned toSpanned(String key, String txt, boolean enter2Br, final FaceImageGetter imgGetter, FaceEntry entry, final LinkTagHandler htmlListener){
       	// A null getter falls back to the shared static one.
       	FaceImageGetter imageGetter = imgGetter;
        if (imageGetter == null) {
        	if (FaceHelper.imageGetter == null) FaceHelper.imageGetter = new FaceImageGetter();
        	imageGetter = FaceHelper.imageGetter;
        }
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(FaceHelper.replaceFaceCodes(key, txt, enter2Br, entry), Html.FROM_HTML_MODE_COMPACT, imageGetter, htmlListener);
        } else {
            spanned = Html.fromHtml(FaceHelper.replaceFaceCodes(key, txt, enter2Br, entry), imageGetter, htmlListener);
        }
        // A positive face size from the getter becomes a dp offset for every image span.
        if (imageGetter.getFaceSize(false)>0) applyLineSpacing(spanned, imageGetter.getFaceSize(false), true);
        return spanned;
    }
    
    /**
     * Only a SpannableStringBuilder can be changed; other Spanned types are left as they are.
     * getSpans returns an array taken before the loop, so spans added inside it are not revisited.
     */
    public static void applyLineSpacing(Spanned spanned, float spacing, boolean inDp){
        if (spanned instanceof SpannableStringBuilder){
            int length = spanned.length();
            for(ImageSpan imgSpan : spanned.getSpans(0, length, ImageSpan.class)){
                int start = spanned.getSpanStart(imgSpan);
                int end = spanned.getSpanEnd(imgSpan);
                Drawable drawable = imgSpan.getDrawable();
                VerticalImageSpan span = new VerticalImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                span.setVerticalOffset(spacing, inDp);
                // replace the image span with an offset span over the same range
                ((SpannableStringBuilder) spanned).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ((SpannableStringBuilder) spanned).removeSpan(imgSpan);
            }
        }
    }
    
    public static void deleteLastChar(EditText view){
        if (view != null) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public static void setFaceText(TextView textView, String text){
        if(textView == null) return;
        setDefaultText(textView, text);
        // LinkMovementMethod lets links in the converted text take clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setFaceTextByGroup(String key, TextView textView, String text , FaceImageGetter imgGetter, LinkTagHandler htmlListener){
        if(textView == null) return;
        setFaceTextForGroup(key, textView, text, imgGetter, htmlListener);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    public static void setDefaultText(TextView textView, String text){
        if(textView == null || text == null) return;
        setFaceTextForGroup(getFaceKey(FaceType.DefaultFace, 0), textView, text, null, null);
    }
    
    public static void setFaceTextWithOptions(TextView textView, String text, FaceImageGetter imgGetter, LinkTagHandler htmlListener){
        if(textView == null || text == null) return;
        setFaceTextForGroup(getFaceKey(FaceType.DefaultFace, 0), textView, text, imgGetter, htmlListener);
    }
    
    public static void setFaceTextForGroup(String key, TextView textView, String text , FaceImageGetter imgGetter, LinkTagHandler htmlListener){
        if(textView == null || text == null) return;
        if (imgGetter == null) imgGetter = new FaceImageGetter();
        Spanned spanned = toSpanned(key, text, true, imgGetter, null, htmlListener);
        // Without a face size from the getter, the view's line spacing extra, in pixels, becomes
        // the image offset.
        if (imgGetter.getFaceSize(false) <= 0) applyLineSpacing(spanned, textView.getLineSpacingExtra(), false);
        textView.setText(spanned);
    }
    
    /**
     * Round-trips through HTML: newlines are dropped, each img tag whose source contains "default"
     * goes back to its bracket code, the HTML is parsed to plain text, and StringUtils trims
     * newlines. E.g. an image for "default1A" comes out as "[1A]".
     */
    public static String toPlainText(Spanned spanned){
        String result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.toHtml(spanned);
        } else {
            result = Html.toHtml(spanned);
        }
        result = result.replace("\n", "");
        try{
            Pattern patternFaces = Pattern.compile ("<img src=\"([-+\\w]+)\">");
	        Matcher matcherFaces = patternFaces.matcher(result);
	        while (matcherFaces.find()){
	        	String tag = FaceHelper.defaultCodeToTag(matcherFaces.group(1));
	        	if (!tag.equals("")) result = result.replace(imgTag(matcherFaces.group(1)), tag);
	        }
        } catch (Exception e){
        	AppLogs.logException(e);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            result = Html.fromHtml(result).toString();
        }
        result = StringUtils.trimNewlines(result, 1);
        return result;
    }

    /**
     * Sets html formatted text with the default faces and keeps the text view's line spacing.
     * @param textView
     * @param text
     */
    public static void setTextWithSpacing(TextView textView, String text){
        if(textView == null || text == null) return;
        FaceImageGetter imgGetter = new FaceImageGetter();
        Spanned spanned = toSpanned(getFaceKey(FaceType.DefaultFace, 0), text, true, imgGetter, null, null);
        // The offset changes only when the getter has no face size and the view has extra spacing
        // or a multiplier above 1.
        if (imgGetter.getFaceSize(false) <= 0 &&  (textView.getLineSpacingExtra() > 0 || textView.getLineSpacingMultiplier() > 1)){
            float spacing = textView.getLineSpacingExtra();
            if (textView.getLineSpacingMultiplier()>1){
            	// Adds a third of the gap between line spacing and text size, times the
            	// multiplier; with line spacing 20, text size 16 and multiplier 1.5 this adds
            	// (20-16)*1.5/3 = 2 px.
            	spacing += ((textView.getPaint().getFontMetrics(null) - textView.getPaint().getTextSize()) * (textView.getLineSpacingMultiplier() ) / 3);
            }
            applyLineSpacing(spanned, spacing, false);
        }
        textView.setText(spanned);
    }
}
