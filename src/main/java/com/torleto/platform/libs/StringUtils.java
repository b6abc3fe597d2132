/*
 * Static string helpers: number parsing with fallbacks, regex and literal splitting, joining,
 * trimming of chosen edge characters, line-break collapsing, clipboard access, age calculation
 * from a dashed date and elapsed-time formatting. Many helpers return null or a caller-given
 * default instead of throwing; the exceptions are noted per method. insertSeparatorEvery is the
 * routine GroupingTextWatcher uses to regroup its text, and trimNewlines routes through trimChars
 * with endNewLineChar.
 */
package com.torleto.platform.libs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 字符串相关工具
 */
public class StringUtils {
    /**
     * The ASCII space and U+3000, the full-width ideographic space, as a char set in the shape
     * trimChars expects.
     */
    static final char[] endWhitespaceChar = new char[]{' ', (char) 12288};
    /**
     * Set passed by trimNewlines.
     */
    static final char[] endNewLineChar = new char[]{'\n'};

    /**
     * 如果str长度超过spaceCount个字符，就在每个spaceCount个字符之间插入一个给定的插入项(字符串/字符都可以)
     */
    public static String insertSeparatorEvery(String sourceStr, int spaceCount, String insertString) {
        // Null and strings no longer than spaceCount come back unchanged, so "1234" with
        // spaceCount 4 stays "1234".
        if (sourceStr == null || sourceStr.length() <= spaceCount) {
            return sourceStr;
        }
        StringBuilder jointer = new StringBuilder();
        // Each pass copies up to spaceCount characters and puts insertString only between chunks:
        // "1234567890", 4, "-" gives "1234-5678-90", and "12345678" gives "1234-5678". sourceIndex
        // advances by spaceCount, so spaceCount must be positive for the loop to end.
        for (int sourceIndex = 0, length = sourceStr.length(); sourceIndex < length; ) {
            int strLen = sourceIndex + spaceCount;
            if (strLen <= length) {//如果剩余的字符串长度>=spaceCount，取出排头的spaceCount个字符
                if (jointer.length() > 0)//在jointer的原有内容不为空时，加上中间穿插的内容
                    jointer.append(insertString);
                jointer.append(sourceStr.substring(sourceIndex, strLen));
                sourceIndex = sourceIndex + spaceCount;
            } else {//如果剩余的字符串长度<spaceCount，直接取出输出即可
                if (jointer.length() > 0)//在jointer的原有内容不为空时，加上中间穿插的内容
                    jointer.append(insertString);
                jointer.append(sourceStr.substring(sourceIndex));
                break;
            }
        }
        return jointer.toString();//返回回去的值是一个穿插好了中间内容的新字符串
    }

    /**
     * 将字符串str的值转换成boolean(如字符1和"true"都转换成true,其他为false)
     */
    public static Boolean parseBoolean(String str) {
        // Exact, case-sensitive match: "TRUE", " 1" and null all give false.
        if (str != null && (str.equals("1") || str.equals("true")))
            return true;
        return false;
    }

    /**
     * True for null or zero length; any exception from TextUtils is also treated as empty.
     */
    public static boolean isEmptySafe(String str) {
        boolean isEmpty = true;
        try {
            isEmpty = TextUtils.isEmpty(str);
        } catch (Exception e) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * A long extra of 0 is treated as absent and the key is then read as a string extra; with or =
     * -1, a long extra of 0 and no string under the key give -1, not 0. intent must be non-null.
     */
    public static long getLongExtra(Intent intent, String key, long or) {
        long value = intent.getLongExtra(key, or);
        if (value == 0) {
            String svalue = intent.getStringExtra(key);
            return parseLongOr(svalue, or);
        }
        return value;
    }

    public static long parseLong(String s) {
        return parseLongOr(s, 0);
    }

    public static long parseLongOr(String s, long or) {
        long result = or;
        try {
            // Only text accepted by Validator.isNumeric is parsed; an overflowing value throws and
            // leaves or.
            if (!StringUtils.isEmptySafe(s) && Validator.isNumeric(s, true))
                result = Long.valueOf(s);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Failures give -1.
     */
    public static Integer parseInteger(String s) {
        return parseIntegerOr(s, -1);
    }

    /**
     * Unlike parseLongOr, the text is trimmed before the Validator.isNumeric check; text that
     * passes but overflows int makes parseInt throw, which is logged and returns defaultValue.
     */
    public static Integer parseIntegerOr(String s, Integer defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        s = s.trim();
        if (s.length() == 0)
            return defaultValue;
        Integer result = defaultValue;
        if (Validator.isNumeric(s, true)) {
            try {
                result = Integer.parseInt(s);
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
        return result;
    }

    /**
     * No Validator check here; Double.parseDouble ignores surrounding whitespace and accepts forms
     * like "1e3", and a NumberFormatException gives defaultValue.
     */
    public static double parseDoubleOr(String s, double defaultValue) {
        if (s != null && !"".equals(s)) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Empty or unparseable text gives 0.
     */
    public static float parseFloat(String s) {
        return parseFloatOr(s, 0);
    }

    public static float parseFloatOr(String s, float defaultValue) {
        if (s != null && !"".equals(s)) {
            try {
                return Float.parseFloat(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Splits by regular expression, not literal text, so "." must be escaped. Returns null for
     * null or empty input, for a split with no pieces (",," with "," gives an empty array, since
     * trailing empty strings are removed), or for an invalid regex.
     */
    public static String[] split(String strWholePath, String regex) {
        try {
            if (!isEmptySafe(strWholePath)) {
                String[] splits = strWholePath.split(regex);
                if (splits != null && splits.length > 0) {
                    return splits;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Copies split's array into a new ArrayList, returning null in the same cases as split.
     */
    public static ArrayList<String> splitToList(String strWholePath, String regex) {
        try {
            String[] strs = split(strWholePath, regex);
            if (strs != null && strs.length > 0) {
                ArrayList<String> lists = new ArrayList<>(strs.length);
                for (String str : strs) {
                    lists.add(str);
                }
                return lists;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 将字符串按照给定的分割符分割成多个item(不含空项)
     */
    public static ArrayList<String> splitNonEmpty(String str, String splitStrSign) {
        // Unlike split, the separator is literal and empty pieces are dropped: "a,,b," with ","
        // gives [a, b], and ",," gives an empty list; null or "" gives null. splitStrSign must be
        // non-empty, since indexOf("") is 0 and the remainder would never shrink.
        if (str == null || str.equals(""))
            return null;
        String current = str;
        ArrayList<String> listStr = new ArrayList<String>(3);
        while (true) {
            int index = current.indexOf(splitStrSign);
            if (index == -1) {
                if (current != null && !current.equals("")) {
                    listStr.add(current);
                }
                return listStr;
            }
            if (index != 0) {//去除前面的空字符段
                listStr.add(current.substring(0, index));//分隔的数据项不含分割符
            }
            //修改未分割的字符串向后移动
            current = current.substring(index
                    + splitStrSign.length(), current.length());
        }
    }

    /**
     * Returns null for a null or empty list. The separator is added only once the builder holds
     * text, so ["a", "b"] with "," gives "a,b" but ["", "a"] gives "a". A null divide throws once
     * the builder is non-empty, and the catch returns null.
     */
    public static String join(List<String> arr, String divide) {
        try {
            if (arr != null && arr.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String s : arr) {
                    if (builder.length() > 0 && divide.length() > 0)
                        builder.append(divide);
                    builder.append(s);
                }
                return builder.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean copyToClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) PlatformContext.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            // "demo_app" is the ClipData label; any failure, including a null service, returns
            // false.
            ClipData mClipData = ClipData.newPlainText("demo_app", text);
            cm.setPrimaryClip(mClipData);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static CharSequence getClipboardText() {
        CharSequence result = null;
        try {
            ClipboardManager cmb = (ClipboardManager) PlatformContext.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cmb.hasPrimaryClip()) {
                ClipData cd = cmb.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    // Only the first item is read; an item with no text makes getText() null, and
                    // the caught exception leaves result null.
                    result = cd.getItemAt(0).getText().toString();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * trimMode as in trimChars: 0 trims the start, 1 the end, other values both ends.
     */
    public static String trimNewlines(String value, int trimMode) {
        return trimChars(value, endNewLineChar, trimMode);
    }

    /**
     * Removes every trailing copy of check; a null or empty builder is left alone.
     */
    public static void trimTrailing(SpannableStringBuilder ssBuilder, char check) {
        while (ssBuilder != null
                && ssBuilder.length() > 0
                && ssBuilder.charAt(ssBuilder.length() - 1) == check) {
            ssBuilder.delete(ssBuilder.length() - 1, ssBuilder.length());
        }
    }

    /**
     * pContent must be non-null. trimMode 0 trims only the start, 1 only the end, and any other
     * value both ends.
     */
    public static String trimChars(String pContent, char[] endChars, int trimMode) {
        String RetStr = pContent;
        int i = 0;
        int j = pContent.length() - 1;
        // With endChars {' '} and mode 2, "  ab " stops the head loop at i = 2 and the tail loop
        // at j = 3, so datalen is 2 and "ab" is returned.
        if (trimMode != 1) { //从头部开始算,得出i值,跳过开头所有需去掉的字符
            for (i = 0; i < pContent.length(); i++) {
                char sourceChat = pContent.charAt(i);
                int idx = 0;
                while (idx < endChars.length) {
                    if (endChars[idx] != sourceChat)
                        idx++;
                    else
                        break;
                }
                if (idx == endChars.length)
                    break;
            }
        }
        if (trimMode != 0) { //从尾部开始,得出j值,跳过末尾所有需去掉的字符
            for (j = pContent.length() - 1; j >= i; j--) {
                char sourceChat = pContent.charAt(j);
                int idx = 0;
                while (idx < endChars.length) {//循环扫描需去掉的侧边字符
                    if (endChars[idx] != sourceChat)
                        idx++;
                    else
                        break;
                }
                if (idx == endChars.length)
                    break;
            }
        }
        // In every mode an all-trimmed string ends with j = i - 1, giving datalen 0 and "".
        int datalen = j - i + 1;
        if (datalen == pContent.length()) //没有需去掉的字符,直接返回原字串
            RetStr = pContent;
        else if (datalen == 0) //全部都是需去掉的字符,直接返回空值
            RetStr = "";
        else //否则截取有效的内容返回
            RetStr = pContent.substring(i, datalen + i);
        return RetStr;
    }

    /**
     * 对内容进行规整：将连续replaceRepeats+1个换行替换为单个换行,
     * 可选地对&lt;br&gt;标签做同样处理
     *
     * @param pContent       处理的实际内容
     * @param becauseNbsp    是否同时处理&lt;br&gt;标签
     * @param replaceRepeats 重复次数，超过此数，就进行替换操作
     */
    public static String normalizeLineBreaks(String pContent, boolean becauseNbsp, int replaceRepeats) {
        // String.replace scans once without overlap, so longer runs are only shortened: with
        // replaceRepeats 1, "a\n\n\nb" becomes "a\n\nb".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < replaceRepeats; i++) {
            builder.append("\n");
        }
        builder.append("\n");
        pContent = pContent.replace(builder.toString(), "\n");//将连续的换行替换为单个换行
        if (becauseNbsp) {
            // Self-closing forms are rewritten to <br> first so all three spellings count toward a
            // run.
            pContent = pContent.replace("<br />", "<br>").replace("<br/>", "<br>");
            builder.setLength(0);
            for (int i = 0; i < replaceRepeats; i++) {
                builder.append("<br>");
            }
            builder.append("<br>");
            pContent = pContent.replace(builder.toString(), "<br>");//将连续的<br>替换为单个<br>
        }
        return pContent;
    }

    /**
     * Needs at least three dash-separated parts; fewer gives "0", and a part Integer.parseInt
     * rejects throws out of this method.
     */
    public static String getAgeFromDate(String birthdate) {
        // birthdate is of "yyyy-MM-dd..." pattern, only the first three elements are used
        Calendar today = Calendar.getInstance();
        int thisDay = today.get(Calendar.DAY_OF_MONTH);
        int thisMonth = today.get(Calendar.MONTH) + 1;
        int thisYear = today.get(Calendar.YEAR);

        // parse the date elements using the format above
        String[] sa = birthdate.split("-");
        if (sa.length > 2) {
            int day = Integer.parseInt(sa[2]);
            int month = Integer.parseInt(sa[1]);
            int year = Integer.parseInt(sa[0]);

            // calc the age
            int age = thisYear - year;
            // One year comes off when this year's birthday has not come yet: a year difference of
            // 30 with the birth month after the current month gives 29, and in the same month a
            // later day also gives 29.
            int diffm = thisMonth - month;
            int diffd = thisDay - day;
            if (age <= 0)
                age = 0;
            if (diffm < 0) {
                age = age - 1;
            } else if (diffm == 0) // is birthday month
            {
                if (diffd < 0) {
                    // birthday not reached yet
                    age = age - 1;
                }
            }
            return String.valueOf(age);
        }
        return "0";
    }

    /**
     * 解析出字符串中第一个数值
     */
    public static double parseLeadingNumber(String content) {
        // "abc12.5.6kg" skips "abc", collects "12.5", stops at the second '.', and returns 12.5.
        // Signs are skipped like letters, so "-3" gives 3.0; text with no digit leaves an empty
        // buffer, parseDouble throws and 0.0 is returned.
        if(content == null || content.length() == 0)
            return 0;
        StringBuffer number = new StringBuffer();
        for (char ch : content.toCharArray()) {
            if (ch >= '0' && ch <= '9') {
                number.append(ch);
            } else if (ch == '.') {
                if (number.length() == 0) {// 排除开头的"."号
                    continue;
                } else {
                    if (number.indexOf(".") == -1) {
                        number.append(ch);
                    } else {// 遇到第二个"."号时结束
                        break;
                    }
                }
            } else {
                if (number.length() == 0) {// 排除开头的非数字字符
                    continue;
                }
                break;
            }
        }
        double value = 0.0d;
        try {
            value = Double.parseDouble(number.toString());
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * False for null, empty, or text containing "00:00:00" anywhere, such as "100:00:00".
     */
    public static boolean isNonZeroTime(String timespan) {
        boolean flag = true;
        if (isEmptySafe(timespan) || timespan.contains("00:00:00"))
            flag = false;
        return flag;
    }

    public static String formatElapsedTime(long startTime) {
        // A startTime of 0 returns "00:00:00" without reading the clock; other values are
        // milliseconds on the same scale as System.currentTimeMillis.
        if (startTime == 0)
            return "00:00:00";
        long span = System.currentTimeMillis() - startTime;
        // A span of 3,725,000 ms gives 1 hour, the remaining 125,000 ms give 2 minutes and the
        // last 5,000 ms give 5 seconds, so "01:02:05". Hours are not capped, so 100 hours prints
        // as "100".
        int value = (int) (span / (1000 * 60 * 60));
        span -= (1000 * 60 * 60) * value;
        int value2 = (int) span / (1000 * 60);
        span -= (1000 * 60) * value2;
        int value3 = (int) span / 1000;

        String value_text = (value < 10 ? ("0" + value) : (value + ""));
        String value2_text = (value2 < 10 ? ("0" + value2) : (value2 + ""));
        String value3_text = (value3 < 10 ? ("0" + value3) : (value3 + ""));
        return value_text + ":" + value2_text + ":" + value3_text;
    }
}
