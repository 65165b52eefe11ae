package com.huawei.android.pushagent;

/**
 * Stand-in for the Huawei push agent's exception. The stand-in agent never throws it.
 */
public class PushException extends Exception {
}
