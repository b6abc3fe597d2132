/*
 * Collects device identifiers for the app: phone-state values read through TelephonyManager when
 * READ_PHONE_STATE is granted, a system serial read by reflection, and text from /proc/cpuinfo.
 * getUniqueId combines these with ANDROID_ID, a MAC address and another class's device hash into
 * one MD5 hex string. That string is cached in a static field and stored in AppSettings under
 * "DeviceId", so later runs read it back instead of rebuilding it. Each reader swallows failures
 * and yields an empty string or 0 instead of throwing.
 */
package com.torleto.client.platform.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torleto.client.config.AppSettings;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * 获取设备信息
 */
public class DeviceInfo {
    /**
     * Cached per process; an empty value counts as not cached, so a failed or empty read is
     * retried on the next call.
     */
    static String  deviceId;//MEID/IMEI
    static String  simSerial;//SIM的唯一编码
    /**
     * Unlike the two fields above, any non-null value is returned as is, including an empty one.
     */
    static String uniqueId;

    public static String  getDeviceId2(){
        if(deviceId!=null&&!StringUtils.isEmptySafe(deviceId))
            return deviceId;
        try {
          // The check comes first because TelephonyManager getters need READ_PHONE_STATE;
          // withPhoneState adds only that one permission, so hasAllPermissions checks exactly it.
          PermissionManager manager=  PermissionManager.from(PlatformContext.getApplication());
          if(manager.withPhoneState().hasAllPermissions()){
              TelephonyManager telephonyManager = (TelephonyManager) PlatformContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
              if(telephonyManager!=null)
                 deviceId = telephonyManager.getDeviceId();
          }
        } catch (Exception e) {
        }
        // A null from the platform or a thrown exception ends as "", so callers never get null;
        // the empty value is not treated as cached.
        if (deviceId == null)
            deviceId = "";
        return deviceId;
    }

    /**
     * Same permission-gated, cached read as getDeviceId2, for the SIM serial number.
     */
    public static String  getSimSerial(){
        if(simSerial!=null&&!StringUtils.isEmptySafe(simSerial))
            return simSerial;
        try {
            PermissionManager manager=  PermissionManager.from(PlatformContext.getApplication());
            if(manager.withPhoneState().hasAllPermissions()){
                TelephonyManager telephonyManager = (TelephonyManager) PlatformContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                if(telephonyManager!=null)
                    simSerial = telephonyManager.getSimSerialNumber();
            }
        } catch (Exception e) {
        }
        if (simSerial == null)
            simSerial = "";
        return simSerial;
    }

        /**
         * Sources are appended in a fixed order: IMEI, ANDROID_ID, MAC, serial property, the other
         * DeviceInfo's hash, CPU text, and empty parts are skipped. For example, without phone
         * permission and without a MAC, only ANDROID_ID, serial, hash and CPU text are hashed.
         * Changing the order or the set of parts changes the id on any install that has no stored
         * value yet.
         */
        public static String getUniqueId() {



            if(uniqueId!=null)
                return uniqueId;
            // A stored non-empty value wins; only when it is missing or empty is the id rebuilt
            // from device data.
            uniqueId= AppSettings.getString("DeviceId", null);
            if (TextUtils.isEmpty(uniqueId)) {
                String androidID = Settings.Secure.getString(PlatformContext.getApplication().
                        getContentResolver(), Settings.Secure.ANDROID_ID);
                StringBuilder deviceId = new StringBuilder(getDeviceId2());//IMEI
                // ANDROID_ID is appended even when empty; only null is skipped.
                if (null != androidID) {
                    deviceId.append(androidID);
                }
                String mac = NetworkState.getMacAddress2();
                if (!StringUtils.isEmptySafe(mac))
                    deviceId.append(mac);
                String serial = getSerialProperty();
                if (!StringUtils.isEmptySafe(serial))
                    deviceId.append(serial);
                // A different class with the same simple name, referenced by its full package.
                String deviceInfo2 = com.torleto.client.DeviceInfo.getDeviceHash();
                if (!StringUtils.isEmptySafe(deviceInfo2))
                    deviceId.append(deviceInfo2);
                String cpu = getCpuInfo();
                if (!StringUtils.isEmptySafe(cpu))
                    deviceId.append(cpu);

                uniqueId = HashUtils.md5Hex(deviceId.toString());
                // An empty hash is not stored, so a later process builds the id again.
                if (!TextUtils.isEmpty(uniqueId))
                    AppSettings.putString("DeviceId", uniqueId);
            }

            return uniqueId;
        }

        /**
         * Calls the static android.os.SystemProperties.get(String) through reflection for
         * "ro.serialno"; the class object passed to invoke is ignored for a static method. Any
         * failure, including the method being unavailable, returns "".
         */
        public static String getSerialProperty(){
           try {
               Class<?> c = Class.forName("android.os.SystemProperties");
               Method get = c.getMethod("get", String.class);
               return (String) get.invoke(c, "ro.serialno");
           }catch (Exception ex){

           }
           return "";
        }

        /**
         * 获得CPU型号
         */
        public static String getCpuInfo() {
            try {
                FileReader fr = new FileReader("/proc/cpuinfo");
                BufferedReader br = new BufferedReader(fr, 8192);
                // Any exception in this block, such as a missing file, a null line or too few
                // pieces, returns "".
                String[] arrayOfString = br.readLine().split("");
                String otherInfo="";
                // Pieces of the first line from index 2 onward are joined, each followed by a
                // space; piece 2 of the second line is then appended.
                for (int i = 2; i < arrayOfString.length; ++i) {
                    otherInfo= otherInfo+arrayOfString[i] + " ";
                }

                otherInfo=otherInfo+br.readLine().split("")[2];
                br.close();
                return otherInfo;
            } catch (Exception e) {
                return "";
            }
        }


        /**
         * Returns the TelephonyManager SIM state when phone-state permission is granted; 0, the
         * value of TelephonyManager.SIM_STATE_UNKNOWN, when permission is missing, no service
         * exists or the call throws.
         */
        public static int getSimState2(){

            try {
                PermissionManager manager=  PermissionManager.from(PlatformContext.getApplication());
                if(manager.withPhoneState().hasAllPermissions()){
                    TelephonyManager telephonyManager = (TelephonyManager) PlatformContext.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager!=null)
                        return telephonyManager.getSimState();
                }
            } catch (Exception e) {
            }
            return  0;
        }
}
