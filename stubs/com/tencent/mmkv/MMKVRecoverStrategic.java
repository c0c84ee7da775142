/* Stand-in for MMKV's answers to a damaged file (com.tencent:mmkv); see MMKV.java. */
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard, OnErrorRecover
}
