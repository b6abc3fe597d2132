/*
 * Wraps fastjson parsing, field lookup and serialization so callers get null or a caller-given
 * fallback instead of an exception. Parse helpers log failures through AppLogs, while the typed
 * getters and toJsonString drop them silently. A typical path is parseJsonObject or
 * parseDecodedJsonObject to get a JSONObject, then the getters to read fields; every getter
 * accepts a null object and returns its fallback.
 */
package com.torleto.platform.libs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    /**
     * Returns null for null or empty text, and for text fastjson rejects; the rejection is logged.
     */
    public static JSONObject parseJsonObject(String jsonText) {
        JSONObject object = null;
        try {
            if (!StringUtils.isEmptySafe(jsonText)) {
                object = JSON.parseObject(jsonText);
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return object;
    }

    /**
     * Unlike parseJsonObject there is no empty check; unparseable text gives null, with the
     * exception logged.
     */
    public static JSONArray parseJsonArray(String jsonText) {
        JSONArray array = null;
        try {
            array = JSON.parseArray(jsonText);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return array;
    }

    /**
     * 解码后json解析
     */
    public static JSONObject parseDecodedJsonObject(String encodejsonText) {
        // The argument goes to MediaManager.readTextFile and the text it returns is parsed by
        // parseJsonObject; an exception from either step is logged and yields null.
        JSONObject object = null;
        try {
            String jsonText = MediaManager.readTextFile(encodejsonText);
            object = parseJsonObject(jsonText);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return object;
    }

    /**
     * Returns or when object is null, the key is absent or holds JSON null, or fastjson cannot
     * convert the value; exceptions are not logged. For {"a":null}, getDoubleOr(o, "a", 1.5)
     * returns 1.5.
     */
    public static Double getDoubleOr(JSONObject object, String key, double or) {
        Double result = or;
        try {
            if (object != null) {
                Double d = object.getDouble(key);
                if (d != null) {
                    result = d;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getDoubleOr, converting through getFloat.
     */
    public static Float getFloatOr(JSONObject object, String key, float or) {
        Float result = or;
        try {
            if (object != null) {
                Float f = object.getFloat(key);
                if (f != null) {
                    result = f;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getDoubleOr; for {"n":7}, getIntegerOr(o, "n", -1) returns 7 and
     * getIntegerOr(o, "m", -1) returns -1.
     */
    public static Integer getIntegerOr(JSONObject object, String key, int or) {
        Integer result = or;
        try {
            if (object != null) {
                Integer i = object.getInteger(key);
                if (i != null) {
                    result = i;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getDoubleOr, converting through getBoolean.
     */
    public static Boolean getBooleanOr(JSONObject object, String key, boolean or) {
        Boolean result = or;
        try {
            if (object != null) {
                Boolean i = object.getBoolean(key);
                if (i != null) {
                    result = i;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same fallback rules as getDoubleOr, converting through getLong.
     */
    public static Long getLongOr(JSONObject object, String key, long or) {
        Long result = or;
        try {
            if (object != null) {
                Long l = object.getLong(key);
                if (l != null) {
                    result = l;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null is the fallback, so a missing key and a JSON null both give null.
     */
    public static String getString(JSONObject object, String key) {
        return getStringOr(object, key, null);
    }

    public static String getStringOr(JSONObject object, String key, String or) {
        String result = or;
        try {
            if (object != null) {
                String d = object.getString(key);
                if (d != null) {
                    result = d;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Each element becomes text through toString; a missing key gives null. A null element makes
     * toString throw, and the dropped exception leaves the whole result null rather than a partial
     * list.
     */
    public static List<String> getStringList(JSONObject object, String key) {
        List<String> result = null;
        try {
            if (object != null) {
                JSONArray arrayValue = object.getJSONArray(key);
                if (arrayValue != null) {
                    List<String> list = new ArrayList<>(arrayValue.size());
                    for (int i = 0; i < arrayValue.size(); i++) {
                        Object value = arrayValue.get(i);
                        list.add(value.toString());
                    }
                    result = list;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null when the object or key is missing or the value cannot be read as an array.
     */
    public static JSONArray getJsonArray(JSONObject object, String key) {
        JSONArray result = null;
        try {
            if (object != null) {
                JSONArray arrayValue = object.getJSONArray(key);
                if (arrayValue != null) {
                    result = arrayValue;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null when the object or key is missing or the value cannot be read as an object.
     */
    public static JSONObject getJsonObject(JSONObject object, String key) {
        JSONObject result = null;
        try {
            if (object != null) {
                JSONObject arrayValue = object.getJSONObject(key);
                if (arrayValue != null) {
                    result = arrayValue;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * An index outside the array throws inside getJSONObject and yields null, so callers can probe
     * past the end.
     */
    public static JSONObject getJsonObjectAt(JSONArray arrays, int index) {
        JSONObject result = null;
        try {
            if (arrays != null) {
                JSONObject arrayObj = arrays.getJSONObject(index);
                if (arrayObj != null) {
                    result = arrayObj;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 返回java对象转化为json后的字符串
     */
    public static String toJsonString(Object bean) {
        // Any serialization exception is dropped without logging and null is returned.
        String s = null;
        try {
            s = JSON.toJSONString(bean);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * 返回json字符串转化成的java对象
     */
    public static <T> T parseObject(String json, Class<T> cls) {
        // A null class, null json or zero-length json returns null before parsing; parse failures
        // are logged and also return null.
        T t = null;
        try {
            if (cls == null || json == null || json.length() == 0)
                return null;
            t = JSON.parseObject(json, cls);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return t;
    }

    /**
     * 返回json字符串转化成的java对象列表
     */
    public static <T> List<T> parseList(String json, Class<T> cls) {
        // Same guards as parseObject, reading a JSON array into a list of cls.
        List<T> t = null;
        try {
            if (cls == null || json == null || json.length() == 0)
                return null;
            t = JSON.parseArray(json, cls);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return t;
    }

    /**
     * Returns false without touching jo when any argument is null, so a null value is never
     * stored; true means put completed.
     */
    public static boolean putJsonValue(JSONObject jo, String name, Object value) {
        try {
            if (value == null || name == null || jo == null)
                return false;
            jo.put(name, value);
            return true;
        } catch (Exception ex) {
            AppLogs.logException(ex);
        }
        return false;
    }
}
