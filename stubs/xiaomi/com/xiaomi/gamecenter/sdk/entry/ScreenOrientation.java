// Stand-in for Xiaomi's game-center SDK.
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal, vertical
}
