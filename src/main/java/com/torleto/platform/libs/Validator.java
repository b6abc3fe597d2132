/*
 * Checks text formats used for identity and account input: mainland resident ID numbers, mobile
 * numbers, passwords, plain and decimal numbers, and Hong Kong, Macau and Taiwan document numbers.
 * Most checks are one regular expression compiled on each call. The mainland and Hong Kong checks
 * add weighted-sum checksum arithmetic. A 15-character mainland number is upgraded to 18
 * characters before its digits, birth date, region prefix and check character are tested.
 * classifyIdNumber picks which checks run from the input length alone.
 */
package com.torleto.platform.libs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 校验 手机号码 身份证 密码强度 数字 AlphaNumeric 等
 */
public class Validator {
    /**
     * Requires 6 to 16 ASCII letters and digits, and the two lookaheads reject strings made only
     * of digits or only of letters, so "abc123" passes and "123456" fails.
     */
    private static String passwordPattern = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
    /**
     * Matches four digits, optionally followed by two more, such as "2020" or "202001".
     */
    private static String datePattern="^(\\d{4}){1}(\\d{2})?$";

    /**
     * 身份证15位转18位
     * @Param:id 传入的15位的身份证  该身份证必须是正确的身份证
     */
    public static String upgradeIdCard(String id){
        id = id.trim();
        StringBuffer buffer = new StringBuffer(id);
        //校验位顺序1-11
        char[]validate={'1','0','X','9','8','7','6','5','4','3','2'};
        if(id!=null&&id.length()==15){
            // Inserting "19" after the six-digit region code turns the two-digit birth year into
            // four digits, leaving 17 characters before the check character is appended.
            buffer.insert(6,"19");
            //校验位
            int sum=0;
            for(int i=0;i<buffer.length();i++){
                //依次将索引出来做计算+=
                char current=buffer.charAt(i);
                // A non-digit makes parseInt throw NumberFormatException. Each digit is weighted
                // by 2^(17-i) mod 11 while the buffer holds 17 characters, so the first weight is
                // 131072 % 11 = 7 and the last is 2, matching the weight table in isValidIdCard.
                sum+=Integer.parseInt(new Character(current).toString())*(((int)Math.pow(2,buffer.length()-i))%11);
            }
            // The sum mod 11 picks the check character, so a remainder of 2 appends 'X'.
            buffer.append(validate[sum%11]);
        }
        //确认是15位的身份证才转化为18位 否则返回去除首尾空白后的字符串
        return buffer.toString();
    }

    /**
     * 验证身份证号是否有效
     * id 传入的身份证
     */
    public static boolean isValidIdCard(String id){
        Boolean isChecked=true;
        char[]lastPosition={'1','0','X','9','8','7','6','5','4','3','2'};
        // These are the weights for the 17 leading digits; lastPosition maps the weighted sum mod
        // 11 to the expected check character.
        int[]before={7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};
        String cardNumber=id;

        //首先是升级身份证
        if(id.length()==15){
            // A 15-character input is upgraded first; a non-digit in it returns false.
            try {
                cardNumber=upgradeIdCard(id);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if(cardNumber.length()!=18){
            isChecked=false;
            return false;
        }
        //第一步 前17位全部是数字
        int calculateIsNumber=0;
        // Rejecting non-digits here keeps the Integer.parseInt calls on the year and day
        // substrings below from throwing.
        for (int i = 0; i < cardNumber.length()-1; i++) {
            if(!Character.isDigit(cardNumber.charAt(i))){
                calculateIsNumber++;
            }
        }
        if(calculateIsNumber>0){
            return false;
        }
        //第二步验证出生日期
        String validateBirthday=cardNumber.substring(6,14);
        String judgeYear=cardNumber.substring(6,10);
        String judgeDate=cardNumber.substring(10,12);
        String judgeHour=cardNumber.substring(12,14);
        //获取当前日期
        SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd");
        // The birth date and today's date are compared as eight-digit strings, which order
        // correctly because both are zero-padded yyyyMMdd.
        String currentDate=format.format(new Date());
        //错误标志位
        int calculateDate=0;
        //判断年份是否是闰年
        boolean isSpecial=Integer.parseInt(judgeYear)%4==0?true:false;
        // A year divisible by 4 counts as leap, so February allows up to "29", otherwise "28". In
        // other months the day passes when it is not "00" and compares at or below "31". All day
        // limits are compared as two-character strings.
        if(!isSpecial){
            //根据月份存在天数的不同再次判断
            if(judgeDate.equals("02")){
                //二月特殊判断
                calculateDate=judgeHour.compareTo("28")<=0&&!judgeHour.equals("00")?0:1;
            }else{
                //不处于二月
                calculateDate=(Integer.parseInt(judgeHour)<=0&&Integer.parseInt(judgeHour)>=8&&Integer.parseInt(judgeHour)%2!=0)?(Integer.parseInt(judgeHour)<=0&&Integer.parseInt(judgeHour)>=8&&Integer.parseInt(judgeHour)%2!=1)?(Integer.parseInt(judgeHour)<=7&&Integer.parseInt(judgeHour)>=13&&Integer.parseInt(judgeHour)%2!=1)?(Integer.parseInt(judgeHour)<=7&&Integer.parseInt(judgeHour)>=13&&Integer.parseInt(judgeHour)%2!=0||judgeHour.compareTo("30")<=0&&!judgeHour.equals("00"))?0:1:judgeHour.compareTo("31")<=0&&!judgeHour.equals("00")?0:1:judgeHour.compareTo("30")<=0&&!judgeHour.equals("00")?0:1:judgeHour.compareTo("31")<=0&&!judgeHour.equals("00")?0:1;
            }

        }else{
            //闰年判断
            if(judgeDate.equals("02")){
                //二月特殊判断
                calculateDate=judgeHour.compareTo("29")<=0&&!judgeHour.equals("00")?0:1;
            }else{
                //不处于二月
                calculateDate=(Integer.parseInt(judgeHour)<=0&&Integer.parseInt(judgeHour)>=8&&Integer.parseInt(judgeHour)%2!=0)?(Integer.parseInt(judgeHour)<=0&&Integer.parseInt(judgeHour)>=8&&Integer.parseInt(judgeHour)%2!=1)?(Integer.parseInt(judgeHour)<=7&&Integer.parseInt(judgeHour)>=13&&Integer.parseInt(judgeHour)%2!=1)?(Integer.parseInt(judgeHour)<=7&&Integer.parseInt(judgeHour)>=13&&Integer.parseInt(judgeHour)%2!=0||judgeHour.compareTo("30")<=0&&!judgeHour.equals("00"))?0:1:judgeHour.compareTo("31")<=0&&!judgeHour.equals("00")?0:1:judgeHour.compareTo("30")<=0&&!judgeHour.equals("00")?0:1:judgeHour.compareTo("31")<=0&&!judgeHour.equals("00")?0:1;
            }
        }
        //标志位 0的意思是通过逻辑 1的意思是逻辑错误
        int isTrue=(validateBirthday.compareTo(currentDate)>0||validateBirthday.compareTo("19000101")<0||judgeDate.compareTo("12")>0||judgeDate.equals("00"))?1+calculateDate:0+calculateDate;
        // isTrue adds 1 to calculateDate when the date is after today, before 19000101, or the
        // month is "00" or above "12", so any nonzero value rejects.
        if(isTrue>0){
            return false;
        }
        //第三步验证地区
        String[] cityDistrict=new String[]{"11","12","13","14","15","21","22","23","31","32","33","34","35","36","37","41","42","43","44","45","46","50","51","52","53","54","61","62","63","64","65","71","81","82","91"};
        // The first two digits must be one of the listed province-level region codes.
        String regional=cardNumber.substring(0,2);
        int contain=0;
        for (int i = 0; i < cityDistrict.length; i++) {
            if(cityDistrict[i].equals(regional)){
                //匹配成功
                contain++;
            }
        }
        if(contain==0){
            return false;
        }
        //第四步验证最后一位
        int equalNumber=0;
        // For example, a weighted sum of 189 gives 189 % 11 = 2, so the 18th character must be
        // 'X'. toUpperCase below lets a lowercase 'x' match.
        for (int i = 0; i < 17; i++) {
            //累加乘积
            equalNumber+=(cardNumber.charAt(i)-'0')*before[i];
        }
        //比较最后一位校验码
        if(lastPosition[equalNumber%11]!=cardNumber.toUpperCase().charAt(17)){
            //校验码不符
            return false;
        }
        //所有的逻辑都校验成功
        return !Boolean.valueOf(false);
    }

    /**
     * 是否是手机号 采用正则表达式验证手机号码
     */
    public static boolean isMobilePhone(String phoneNumber){
        // matches() must cover the whole string, so this accepts exactly 11 digits starting with 1
        // and then 3 to 9, such as 13812345678.
        String mobileNumberPattern="1[3456789]{1}\\d{9}$";
        return Pattern.compile(mobileNumberPattern).matcher(phoneNumber).matches();
    }


    /**
     * 判断是否是密码
     * 字母+数字
     * 为6-16位字符串
     */
    public static boolean isStrongPassword(String enterPassword){
        return Pattern.compile(passwordPattern).matcher(enterPassword).matches();
    }

    /**
     * 校验是字母或数字
     */
    public static boolean isLettersOrDigits(String target){
        // One or more ASCII letters or digits are needed, so an empty string fails.
        return Pattern.compile("^([A-Za-z]|[0-9])+$").matcher(target).matches();
    }

    /**
     * 判断String是否为数字
     * @param str 待判断的字符串
     *  @param haveStyle 是否允许带负号
     * @return 是数字返回true
     */
    public static boolean isNumeric(String str, boolean haveStyle) {
        // Null and empty strings fail before any regex runs.
        if (str == null || "".equals(str)) {
            return false;
        }
        if (haveStyle) {
            // An optional leading minus must be followed by at least one digit, so "-12" passes
            // and "-" fails.
            return str.matches("-?\\d+$");
        } else {
            // "\\d*" would match an empty string, but that case was already rejected above, so at
            // least one digit is needed.
            return str.matches("\\d*");
        }
    }

    public static boolean isAlphanumeric(String str){
        return Pattern.compile("^[a-zA-Z0-9]+$").matcher(str).matches();
    }

    /**
     * 方法功能说明:正则匹配校验
     * 参数：@param pRegex 正则表达式
     * 参数：@param pValue 待校验的值
     * 参数：@return 若符合返回true，否则返回false
     */
    private static boolean matchesPattern(String pRegex, String pValue) {
        // A null or all-whitespace value returns false without reaching the matcher.
        if (pValue == null || pValue.trim().equals("")) {
            return false;
        }
        Pattern p = Pattern.compile(pRegex);
        Matcher m = p.matcher(pValue);
        return m.matches();
    }

    /**
     * 方法功能说明:验证带小数点的数字
     */
    public static boolean isDecimal(String amount) {
        // Two forms pass: an optional plus, a single 0, a point and only digits 1-9 (0.5, +0.), or
        // a nonzero leading digit, more digits, a point and any digits (12.30, 7.). A value
        // without a point fails.
        if(matchesPattern("\\+{0,1}[0]\\.[1-9]*|\\+{0,1}[1-9]\\d*\\.\\d*",amount)){
            return true;
        }
        return false;
    }

    public static String stripBracketTags(String text){
        // Removes bracketed tags of one or two uppercase letters or digits, such as "[A1]" or
        // "[7]"; lowercase tags such as "[ab]" stay.
        text = text.replaceAll("\\[[0-9A-Z][0-9A-Z]?\\]", "");
        return text;
    }


    public static String trimWhitespace(String content){
        // Strips leading and trailing runs of ideographic spaces (U+3000), ordinary spaces and
        // no-break spaces (U+00A0). The character class also holds '*' and '|', so those are
        // stripped at the ends too.
        content = content.replaceAll("^[\u3000*| *|\u00a0*]*", "").replaceAll("[\u3000*| *|\u00a0*]*$", "");
        return content;
    }

    /*
     *判断是否是港澳通行证
     */
    public static boolean isHongKongMacauPermit(String id){
        // The pattern needs 1, 5 or 7 (the class also admits '|'), six digits, then a digit or A
        // inside ASCII or full-width parentheses, as in "1234567(8)".
        Pattern pattern = Pattern.compile("[1|5|7][0-9]{6}[\\(\uFF08][0-9Aa][\\)\uFF09]");
        Matcher matcher = pattern.matcher(id);
        return matcher.matches();
    }

    /*
    * 判断是否是台湾身份证
    */
    public static boolean isTaiwanId(String id){
        // The pattern needs an uppercase letter, 1 or 2, then eight digits, as in "A123456789".
        Pattern pattern = Pattern.compile("[A-Z][1-2][0-9]{8}");
        Matcher matcher = pattern.matcher(id);
        return matcher.matches();
    }

    /**
     * 校验香港身份证号码；
     * <p>首字母对应的代码乘以8，其后六位数字依次乘以7至2，按模11计算括号内的校验位。</p>
     */
    public static boolean isHongKongIdChecksum(String hkNo) {
        // The check assumes a letter, six digits and a bracketed check character, as in
        // "A123456(3)".
        if (hkNo.length() != 10) {
            return false;
        }

        // Either ASCII or full-width brackets must both be present; the check character is still
        // read from the fixed index 8.
        if (!((hkNo.contains("(") && hkNo.contains(")")) || (hkNo.contains("\uFF08") && hkNo.contains("\uFF09")))) {
            return false;
        }

        // The char widens to its code, so 'A' (65) gives 1 and 'Z' gives 26; any other first
        // character fails.
        int firstInt = Integer.valueOf(hkNo.charAt(0)) - 64;
        if ((firstInt < 1) || (firstInt > 26)) {
            return false;
        }
        //思路：首位字符 * 8 + ... + 第7位数字 * 2
        //括号内为校验位，用11减去余数后与之比较
        int totalNumber = firstInt * 8;
        // Positions 1 to 6 are weighted 7 down to 2, so "A123456(3)" sums to 8 + 77 = 85.
        for (int count = 1; count < 7; count++) {
            //获取各个数字
            int indexNum = StringUtils.parseIntegerOr(hkNo.substring(count, count + 1),
                    -1);
            if ((indexNum != -1)) {
                totalNumber += indexNum * (8 - count);
            } else {
                return false;
            }
        }
        char endChar = hkNo.charAt(8);
        // 85 % 11 = 8, so the last branch expects 11 - 8 = 3 at index 8. A remainder of 0 expects
        // digit 0, and a remainder of 1 expects 'A'.
        int firstMode = (totalNumber % 11);
        if (firstMode == 0) {
            return 0 == StringUtils.parseIntegerOr(hkNo.substring(8, 9), -1);
        } else if (firstMode == 1) {
            return ('A' == endChar);
        } else {
            return (11 - firstMode) == StringUtils.parseIntegerOr(hkNo.substring(8, 9), -1);
        }
    }
    
    public static int classifyIdNumber(String input) {
    	int result;
    	// Inputs longer than 14 characters go to the mainland check, which itself needs 15 or 18
    	// characters.
    	if (input.length() > 14) {
    		if (isValidIdCard(input)) {
    			result = 1; // Mainland ID.
    		} else {
    			result = 0; // Invalid.
    		}
    	} else {
    		if (input.length() == 10) {
    			// Passing any one of the three regional checks gives 1. Failing all of them gives
    			// 2, not 0.
    			if (isHongKongMacauPermit(input) || isTaiwanId(input) || isHongKongIdChecksum(input) ) {
    				result = 1; // Hong Kong/Macaunese/Taiwanese ID.
    			} else {
    				result = 2; // Others.
    			}
    		} else {
    			result = 0; // Invalid.
    		}
    	}
    	
    	return result;
    }

}
