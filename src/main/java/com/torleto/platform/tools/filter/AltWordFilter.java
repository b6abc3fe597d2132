/*
 * Loads a word list once into a singleton and uses it either to replace each occurrence in a text
 * with two asterisks (mask) or to report whether any occurs (containsSensitive). Loading fills two
 * maps: the word set, keyed by trimmed lowercase word, and lengthMap, giving the longest word
 * length for each first character. Scanning treats each position as a possible word start and
 * skips it at once when its character starts no word. Otherwise it grows a candidate up to that
 * longest length, testing the word set after each added character. Matching ignores case, while
 * unmatched characters keep their case.
 */
package com.torleto.platform.tools.filter;

import com.torleto.client.storage.SettingsDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AltWordFilter {

    /**
     * Created on the first getInstance call, which is synchronized so concurrent first calls share
     * one object.
     */
    private static AltWordFilter instance;

    /**
     * Stays null until the first getWordMap call. It also stays null after a failed load, so each
     * later call tries loading again.
     */
    private HashMap<String, String> wordMap = null;

    // 首字符 -> 以该字符开头的最长词长度
    private HashMap<String, Integer> lengthMap = new HashMap<String, Integer>();

    private AltWordFilter() {
    }

    public synchronized static AltWordFilter getInstance() {
        if (instance == null) {
            instance = new AltWordFilter();
        }
        return instance;
    }

    /**
     * Loading runs inside this lock and calls getLengthMap on the same monitor, which Java allows,
     * so lengthMap is already filled when the word map is returned.
     */
    public synchronized HashMap<String, String> getWordMap() {
        if (wordMap == null) {
            wordMap = loadWords("", "");
        }
        return wordMap;
    }

    public synchronized HashMap<String, Integer> getLengthMap() {
        if (lengthMap == null) {
            lengthMap = new HashMap<String, Integer>();
        }
        return lengthMap;
    }

    /**
     * Returns null when the resource cannot be opened, which makes mask return its input
     * unchanged. An IOException while reading keeps the words read so far. Each word's value is
     * the text argument, but the scanning methods only test keys.
     */
    private HashMap<String, String> loadWords(String fileName, String text) {
        HashMap<String, String> wordMap = new HashMap<String, String>();
        InputStream _is = null;
        try {
            _is = getClass().getResourceAsStream(fileName);
            if (_is == null) {
                return null;
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(_is, "UTF-8"), 512);
            String s = null;

            HashMap<String, Integer> mLengthMap = getLengthMap();

            // Inside a do-while, continue jumps to the condition, so a blank line is skipped and a
            // null line ends the loop.
            do {
                s = r.readLine();

                if (s == null || "".equals(s.trim())) {
                    continue;
                }
                // Keeps the longest length per first character. For example, loading "ab" then
                // "abcd" maps "a" to 4, and a later "abc" does not lower it.
                if (!mLengthMap.containsKey("" + s.trim().toLowerCase().toCharArray()[0])
                        || mLengthMap.get("" + s.trim().toLowerCase().toCharArray()[0]) <= s.trim().toLowerCase()
                        .length()) {
                    mLengthMap.put("" + s.trim().toLowerCase().toCharArray()[0], s.trim().toLowerCase().length());
                }
                wordMap.put(s.trim().toLowerCase(), text);
            } while (s != null);

            // Words from this stored list are added after the resource words, using the same
            // first-character length bookkeeping.
            final String[] userDefines = SettingsDao.getData7List();
            if (userDefines != null && userDefines.length > 0) {
                for (int j = 0; j < userDefines.length; j++) {
                    if (!mLengthMap.containsKey("" + userDefines[j].toCharArray()[0])
                            || mLengthMap.get("" + userDefines[j].toCharArray()[0]) <= userDefines[j].length()) {
                        mLengthMap.put("" + userDefines[j].trim().toLowerCase().toCharArray()[0], userDefines[j]
                                .length());
                    }
                    wordMap.put(userDefines[j].trim().toLowerCase(), text);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (_is != null) {
                try {
                    _is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return wordMap;
    }

    public String mask(String text) {
        if (text == null || text.length() <= 0) {
            return "";
        }
        // getWordMap must come first, because loading the words is what fills the length map.
        HashMap<String, String> wordMap = AltWordFilter.getInstance().getWordMap();
        HashMap<String, Integer> lengthMap = AltWordFilter.getInstance().getLengthMap();
        if (wordMap == null || lengthMap == null || lengthMap.size() < 1 || wordMap.size() < 1) {
            return text;
        }

        char[] chars = text.toCharArray();
        StringBuffer sb = new StringBuffer();
        StringBuffer tmpStr = new StringBuffer();
        boolean isHead = true;
        int headIndex = 0;
        int wordMaxSize = 1;
        // Example with words "ab" and "abc", so "a" maps to 3, and text "Abcd". From index 0, "A"
        // starts a word and "Ab" matches, so "**" is appended and the scan restarts at index 2.
        // "c" and "d" start no word and are copied, giving "**cd". At any position the shortest
        // match wins.
        for (int i = 0; i < chars.length; i++) {
            if (isHead) {
                headIndex = i;
                isHead = false;
            }
            tmpStr.append(chars[i]);
            String s = tmpStr.toString();
            if (i == headIndex) {
                if (!lengthMap.containsKey(s.toLowerCase())) {
                    //如果是出口的话，直接加上，则跳出
                    sb.append(chars[headIndex]);
                    tmpStr.delete(0, tmpStr.length());
                    i = headIndex;
                    isHead = true;
                    continue;
                }
                wordMaxSize = lengthMap.get(s.toLowerCase());
            }
            if (wordMap.containsKey(s.toLowerCase())) {
                sb.append("**");
                tmpStr.delete(0, tmpStr.length());
            } else {
                // Keep extending while under the longest length and not at the last char.
                // Otherwise no word starts at the head, so only the head char is copied and i goes
                // back to headIndex, letting the loop resume one char later.
                if (tmpStr.length() < wordMaxSize && i < chars.length - 1) {
                    continue;
                }
                sb.append(chars[headIndex]);
                tmpStr.delete(0, tmpStr.length());
                i = headIndex;
            }
            isHead = true;
        }

        return sb.toString();
    }

    /**
     * Runs the same scan as mask but returns true at the first match. It returns false for empty
     * input or when the maps are null or empty.
     */
    public boolean containsSensitive(String text) {
        if (text == null || text.length() <= 0) {
            return false;
        }
        HashMap<String, String> wordMap = AltWordFilter.getInstance().getWordMap();
        HashMap<String, Integer> lengthMap = AltWordFilter.getInstance().getLengthMap();
        if (wordMap == null || lengthMap == null || lengthMap.size() < 1 || wordMap.size() < 1) {
            return false;
        }

        char[] chars = text.toCharArray();
        StringBuffer sb = new StringBuffer();
        StringBuffer tmpStr = new StringBuffer();
        boolean isHead = true;
        int headIndex = 0;
        int wordMaxSize = 1;
        for (int i = 0; i < chars.length; i++) {
            if (isHead) {
                headIndex = i;
                isHead = false;
            }
            tmpStr.append(chars[i]);
            String s = tmpStr.toString();
            if (i == headIndex) {
                if (!lengthMap.containsKey(s.toLowerCase())) {
                    //如果是出口的话，直接加上，则跳出
                    sb.append(chars[headIndex]);
                    tmpStr.delete(0, tmpStr.length());
                    isHead = true;
                    continue;
                }
                wordMaxSize = lengthMap.get(s.toLowerCase());
            }
            if (wordMap.containsKey(s.toLowerCase())) {
                return true;
            } else {
                if (tmpStr.length() < wordMaxSize && i < chars.length - 1) {
                    continue;
                }
                sb.append(chars[headIndex]);
                tmpStr.delete(0, tmpStr.length());
                i = headIndex;
            }
            isHead = true;
        }

        return false;
    }
}
