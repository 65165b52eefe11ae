/*
 * OS flavours from getOsType; AppUidCallback picks a push channel from them.
 */
package com.welvaren.push;

public enum OsType {
    OS_XIAOMI,
    OS_HUAWEI,
    OS_DEFAULT,
}
