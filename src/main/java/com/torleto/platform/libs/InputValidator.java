/*
 * Checks input against a pattern. The first entry from SettingsDao.getData3List is used when
 * present, and a built-in default otherwise.
 */
package com.torleto.platform.libs;

import com.torleto.client.storage.SettingsDao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	public static boolean isValidInput(String input) {
		
		String regex = "[a-zA-Z][-_a-zA-Z0-9]{5,19}|[1-9][0-9]{4,10}|[^\\u4e00-\\u9fa5\\[\\]]{9,30}";
		String[] infoList = SettingsDao.getData3List();
		if(infoList!=null && infoList.length>0) {
			regex = infoList[0];
		}
		
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        // find() succeeds when any substring matches, so an unanchored pattern also accepts input
        // with extra characters around the match.
        return m.find() ? true: false;
	}
}
