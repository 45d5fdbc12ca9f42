// Stand-in for Xiaomi's game-center SDK: the listener that SDK.java implements.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
