/*
 * Gathers short alphanumeric nickname fragments per user in memory and sends a chat hint once the
 * joined text passes InputValidator.
 */
package com.torleto.client.cache2;

import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.platform.libs.InputValidator;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;

import java.util.HashMap;

public class NicknameCache {

	HashMap<Long, String> nicknames = null;

	public boolean initNicknames() {
		if(nicknames == null) {
			nicknames = new HashMap<Long, String>(10);
			return false;
		}
		return true;
	}

	/**
	 * Blank input changes nothing, non-alphanumeric input drops the stored fragment, and
	 * alphanumeric input of 5 or more characters is ignored. Shorter input is appended: "abc" then
	 * "de" stores "abcde". "abcd" then "ef" makes 6 characters; if that is valid, the hint is
	 * sent, true is returned and the stored "abcd" is kept.
	 */
	public boolean setNickname(long userId, String nickname) {
		if(nicknames == null)
			initNicknames();
		String newNickname = Validator.trimWhitespace(nickname);
		if(!StringUtils.isEmptySafe(newNickname)) {
			if(newNickname.matches("[0-9A-Za-z]{1,}")) {
				if(newNickname.length() < 5) {
					if(nicknames.get(userId) != null) {
						newNickname = nicknames.get(userId) + newNickname;
					}
					if(newNickname.length() > 5 && InputValidator.isValidInput(newNickname)) {
						ChatSystemMessages.sendFreeChatHint(userId, 0);
						return true;
					}
					nicknames.put(userId, newNickname);
				}
			} else {
				nicknames.remove(userId);
			}
		}
		return false;
	}
}
