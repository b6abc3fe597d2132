package com.torleto.client.hosts;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.config.AppSettings;
import com.torleto.client.DeviceInfo;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.TagList;
import com.torleto.client.natives.WorkFactory;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.LinkedHashMap;

public class HostManager {

    protected static LinkedHashMap<String, Object> stringCache = new LinkedHashMap<String, Object>(10);
    protected static LinkedHashMap<Long, Object> longCache = new LinkedHashMap<Long, Object>(10);

    protected static TagList hostList;

    /**
     * cachedKey holds the decoded key without a scheme; all three values are filled lazily and
     * then reused.
     */
    private static String cachedKey, imageHost, backupHost;
    /**
     * Monitor taken by removeHost on top of the class lock that its synchronized modifier already
     * holds.
     */
    private static Object lock = new Object();

    private static HostManager instance = null;

    /**
     * Saves the key as given before decoding it into cachedKey. An empty or null key falls back to
     * the platform-code value, which is how removeHost resets the key once the list is empty.
     */
    public static synchronized void setKey(String key){
        AppSettings.putString("aybbc8_cf_mi", key);

        if(StringUtils.isEmptySafe(key))
            cachedKey = HashUtils.encodeClient(String.valueOf(DeviceInfo.getPlatformCode()));
        else
            cachedKey = HashUtils.decodeClient(key);
    }

    private static synchronized String buildKey(boolean isSSL){

        String enKey = null;

        try {
            if(StringUtils.isEmptySafe(cachedKey)){
                // Settings are read only while nothing is cached, for example on the first call
                // after the process starts.
                enKey = AppSettings.getString("aybbc8_cf_mi", enKey);
                // An empty stored value is kept as is rather than decoded, so the check below can
                // replace it with the platform-code fallback.
                cachedKey = StringUtils.isEmptySafe(enKey) ? enKey : HashUtils.decodeClient(enKey);
            }

            if(StringUtils.isEmptySafe(cachedKey)){
                cachedKey = HashUtils.encodeClient(String.valueOf(DeviceInfo.getPlatformCode()));
            }

            return getProtocol(isSSL) + cachedKey;
        } catch (Exception e){
        }

        // Reached only when buildKey throws; getKey retries once on this null.
        return null;
    }

    public static synchronized String getKey(boolean isSSL) {

        String key = buildKey(isSSL);

        // The second attempt covers a null from the exception path of buildKey.
        if(key == null) {
            key = buildKey(isSSL);
        }

        if(StringUtils.isEmptySafe(key)) {
            key = HashUtils.encodeClient(String.valueOf(DeviceInfo.getPlatformCode()));
        }

        return key;
    }

    /**
     * The backup host is fetched from the work factory once and reused on later calls.
     */
    public static String getBackupHost(boolean isSSL){
        if(StringUtils.isEmptySafe(backupHost))
            backupHost = WorkFactory.getInstance().ByGet(2);

        return getProtocol(isSSL) + backupHost;
    }

    public static void setHostList(TagList tagList) {
        hostList = tagList;
    }

    /**
     * Removes a failed host from the stored list and switches the key to the next one.
     */
    public synchronized static void removeHost(String host) {
        synchronized (lock) {
            if (hostList != null && hostList.count() > 0) {
                if (host.contains("https://")) {
                    host = host.replace("https://", "");
                } else if (host.contains("http://")) {
                    host = host.replace("http://", "");
                }

                String eHost = HashUtils.encodeClient(host);
                // A host that is not in the list is ignored, so removing the same host twice
                // changes nothing.
                if (hostList.getItems().contains(eHost)) {
                    try {
                        hostList.getItems().remove(eHost);
                        AppSettings.setUserDomainHosts(hostList.toString());
                        if (hostList.getItems().size() > 0) {
                            // The first remaining entry is still encoded; setKey decodes it into
                            // cachedKey.
                            setKey(hostList.getItems().get(0));
                        } else {
                            setKey((String) null);
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(200, e);
                    }
                }
            } else {
                // With no list held, the list is rebuilt from storage and the given host is not
                // removed.
                loadHostList();
            }
        }
    }

    public static void loadHostList() {
        // Runs only while no list is held; an empty stored string leaves everything as it is.
        if (hostList == null) {
            String hostStr = AppSettings.getUserDomainHosts();

            if (!StringUtils.isEmptySafe(hostStr)) {
                JSONObject hObject = new JSONObject();

                // The stored string is a JSON array, wrapped under hosts to form a host object. It
                // is passed with flag true, where ConfigService.loadSettings passes false for the
                // domain object.
                hObject.put("hosts", JsonUtils.parseJsonArray(hostStr));

                ResponseParser.parseHosts(hObject, true);
            }
        }
    }

    public static String getImageHost(){
        if(StringUtils.isEmptySafe(imageHost)){
            // A stored image host goes through encodeClientMode with mode 1 before use.
            String sImgH = AppSettings.getString("aybbc8_cf_img_ho_st", null);
            if(!StringUtils.isEmptySafe(sImgH))
                imageHost = HashUtils.encodeClientMode(sImgH, 1);
        }

        // Without a stored host, the fixed default is used; the result always uses https.
        if(StringUtils.isEmptySafe(imageHost))
            imageHost = "img1.example";

        return getProtocol(true) + imageHost;
    }

    protected static String getProtocol(boolean isSSL) {
        return isSSL ? "https://" : "http://";
    }

}
