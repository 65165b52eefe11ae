/*
 * Connection kinds from getNetworkType; NET_NO means no connection.
 */
package com.welvaren.push;

public enum NetType {
    NET_NO,
    NET_2G,
    NET_3G,
    NET_4G,
    NET_WIFI,
    NET_UNKNOWN
}
