/*
 * Reads Android system properties through the hidden android.os.SystemProperties.get(String,
 * String), looked up by reflection in the constructor. When the properties field is set, lookups
 * use it instead of the system. A failed lookup is logged once and leaves getMethod null, after
 * which every read returns the default value.
 */
package com.torleto.client.platform.device;

import android.text.TextUtils;

import com.torleto.platform.tools.AppLogs;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * OS SystemProp
 */
public class SystemProps {
    private Properties properties = null;
    private Class<?> systemPropertiesClass = null;
    private Method getMethod = null;

    private SystemProps() {
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            if (systemPropertiesClass != null)
                getMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
        } catch (Exception ex) {
            AppLogs.logException(ex);
        }
    }

    /**
     * Without properties, a key counts as present only if its value is non-empty, because
     * readSystemProperty maps an empty value to the null default.
     */
    public boolean hasKey(Object key) {
        if (properties != null)
            return properties.containsKey(key);
        String val = readSystemProperty(key.toString(), null);
        return val != null;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        if (properties != null)
            return properties.getProperty(key, defaultValue);
        else
            return readSystemProperty(key, defaultValue);
    }

    /**
     * Each call builds a new instance and repeats the reflection lookup.
     */
    public static SystemProps getInstance() {
        return new SystemProps();
    }

    /**
     * Returns defaultValue when the method is missing, the value is empty, or invoke throws.
     */
    private String readSystemProperty(String key, String defaultValue) {
        try {
            if (getMethod != null) {
                String value = (String) getMethod.invoke(systemPropertiesClass, key, defaultValue);
                if (!TextUtils.isEmpty(value))
                    return value;
            }
            return defaultValue;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

}
