/*
 * Static device helpers: an MD5 hex digest, model and OS version, conversion between strings and
 * PushMessage protobufs, and probes of system properties, local IPv4 address, mobile operator and
 * network type. getOsType reads vendor-specific properties through getSystemProperty and isEmpty
 * to choose an OsType. isEmpty is also the UID check in AppUidCallback. Several probes turn errors
 * into a null, empty or default value instead of throwing.
 */
package com.welvaren.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

import com.google.protobuf.ByteString;
import com.welvaren.push.proto.PushMessage;
import com.welvaren.push.proto.PushMessageBuilder;

public class DeviceInfo {
    /**
     * Returns the 32-character lowercase hex digest, or null if the runtime has no MD5 provider;
     * getBytes uses the platform default charset.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        StringBuffer hex = new StringBuffer("");
        for (int i = 0; i < hash.length; i++) {
            // The 0xFF mask maps signed bytes to 0..255, e.g. byte -1 becomes 255 and gives "ff".
            // toHexString drops leading zeros, so 0x0A gives "a", which is padded to "0a" to keep
            // two characters per byte.
            if ((0xFF & hash[i]) < 0x10) {
                hex.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hex.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hex.toString();
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    public static PushMessage buildMessage(String key, String value) {
        PushMessageBuilder builder = PushMessage.newBuilder();
        builder.setKey(ByteString.copyFromUtf8(key));
        builder.setValue(ByteString.copyFromUtf8(value));
        return builder.build();
    }

    /**
     * A key repeated in the list keeps its last value, since each put overwrites the earlier one.
     */
    public static Map<String, String> toMap(List<PushMessage> messages) {
        Map<String, String> result = new HashMap<String, String>(messages.size());
        for (PushMessage message : messages) {
            result.put(message.getKey().toStringUtf8(), message.getValue().toStringUtf8());
        }
        return result;
    }

    public static OsType getOsType() {
        OsType osType = OsType.OS_DEFAULT;
        // The Xiaomi properties are checked first, so a device reporting both sets is classed
        // OS_XIAOMI; one with neither stays OS_DEFAULT.
        if (!isEmpty(getSystemProperty("ro.miui.ui.version.code")) || !isEmpty(getSystemProperty("ro.miui.ui.version.name")) || !isEmpty(getSystemProperty("ro.miui.internal.storage"))) {
            osType = OsType.OS_XIAOMI;
        }else if(!isEmpty(getSystemProperty("ro.build.version.emui")) || !isEmpty(getSystemProperty("ro.config.hwtheme"))){
            osType = OsType.OS_HUAWEI;
        }

        return osType;
    }

    /**
     * Null, whitespace-only text and the word "null" in any case all count as empty, e.g. "  " and
     * "NULL" both return true.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0 ||"null".equalsIgnoreCase(str);
    }

    // true when the two differ, a null against a value included; false when equal or both null
    public static boolean isDifferent(String s1, String s2) {
        if (s1 != null && s2 != null) {
            if(s1.equals(s2)) {
                return false;
            } else {
                return true;
            }
        } else if(s1 == null && s2 == null) {
            return false;
        } else {
            return true;
        }
    }

    public static String getSystemProperty(String key) {
        String result;
        try {
            // Runs getprop and keeps only the first output line; readLine gives null if there is
            // no output at all.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + key);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            try {
                result = input.readLine();
            } finally {
                input.close();
                p.destroy();
            }
            PushLog.logDebug("Os key " + key+ " info : " + result);
        } catch (IOException ex) {
            PushLog.logWarn(key+"not exist");
            result = null;
        }
        return result;
    }

     /**
      * Returns the first non-loopback IPv4 address in enumeration order and skips IPv6 ones.
      * Returns "" when none exists or the interfaces cannot be listed.
      */
     public static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface iface = en.nextElement();
                for (Enumeration<java.net.InetAddress> enumIpAddr = iface.getInetAddresses();
                        enumIpAddr.hasMoreElements(); ) {
                    java.net.InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            PushLog.logWarn("获取本地ip地址失败");
            ex.printStackTrace();
        }
        return "";
    }

    public static String getOperatorName(Context context) {
        assert (context != null);
        // The assert only fires with assertions enabled; this check covers the normal case.
        if (context == null) return "unknown";

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        String opName = null;

        // Matches the IMSI against four fixed prefixes, the first two sharing one name. Any other
        // IMSI, or a null or empty one, returns null rather than "unknown".
        if (imsi != null && !imsi.equals("")) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                opName = "中国移动";
            } else if (imsi.startsWith("46001")) {
                opName = "中国联通";
            } else if (imsi.startsWith("46003")) {
                opName = "中国电信";
            } else if (imsi.startsWith("46020")) {
                opName = "中国铁通";
            }
        }

        return opName;
    }


    /**
     * Stays NET_NO when there is no active network or it is neither connected nor connecting.
     */
    public static NetType getNetworkType(Context c) {
        NetType netType = NetType.NET_NO;
        ConnectivityManager manager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info !=null && info.isConnectedOrConnecting()) {
            switch (info.getType()){
                case ConnectivityManager.TYPE_MOBILE:{
                    // Mobile subtypes are grouped into 2G, 3G and LTE as 4G, e.g. HSPA gives
                    // NET_3G; any subtype not listed becomes NET_UNKNOWN.
                    switch (info.getSubtype()){
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:{
                            netType = NetType.NET_2G;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:{
                            netType = NetType.NET_3G;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE:{
                            netType = NetType.NET_4G;
                            break;
                        }
                        default:{
                            netType = NetType.NET_UNKNOWN;
                        }
                    }
                    // Leaves the outer switch so the mobile case does not fall through into the
                    // Wi-Fi case.
                    break;
                }
                // Any transport other than mobile or Wi-Fi becomes NET_UNKNOWN.
                case ConnectivityManager.TYPE_WIFI:{
                    netType = NetType.NET_WIFI;
                    break;
                }
                default:{
                    netType = NetType.NET_UNKNOWN;
                }
            }
        }
        return netType;
    }

}
