/*
 * Formats numbers as strings through DecimalFormat patterns, and cuts a double down to three
 * decimals through BigDecimal.
 */
package com.torleto.platform.libs;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberFormats {

	public static String formatTwoDecimals(double value) {
		// Optional # digits drop trailing zeros, so 2.50 prints 2.5 and 3.14159 prints 3.14.
		DecimalFormat df=new DecimalFormat("##.##");
	    return df.format(value);  
	}
	
	public static String formatInteger(double value) {
		DecimalFormat df=new DecimalFormat("##");
	    return df.format(value);  
	}
	
	public static String formatOneDecimal(double value) {
		DecimalFormat df=new DecimalFormat("##.#");
	    return df.format(value);  
	}
	
	public static String formatThreeDecimalsTrimmed(double value) {
		DecimalFormat df=new DecimalFormat("0.000");
		String dfs = df.format(value);
		// Cutting the last character turns three decimals into two without rounding again. For
		// example, 1.5 gives 1.50, while 0.004 ends as 0.00 and so returns 0.
		String result = dfs.substring(0, dfs.length()-1);
		if(result.equals("0.00")) {
			return "0";
		}
		return result;
	}
	
	public static String formatLong(long value) {
		DecimalFormat df=new DecimalFormat("##.##");
	    return df.format(value);
	}
	
	public static String formatFloatTwoDecimals(float value) {
		DecimalFormat df=new DecimalFormat("##.##");
	    return df.format(value);
	}
    public static String formatFloatThreeDecimals(float value) {
    	DecimalFormat df=new DecimalFormat("##.###");
    	return df.format(value);
    }

    public static float toRoundedFloat(double value) {
    	try {
    		double myPrice1 = value;            
    		BigDecimal decimal1 = new BigDecimal(myPrice1);  
    		// Rounding mode 1 is ROUND_DOWN, so 2.71828 becomes 2.718 and -2.71828 becomes -2.718;
    		// NaN or infinity throws inside BigDecimal and returns 0.
    		myPrice1 = decimal1.setScale(3, 1).floatValue();  
    		return (float)myPrice1;
    	}catch(Exception ex) {
    		return 0;
    	}
    }
}
