// Stand-in for Xiaomi's game-center SDK (sign-in and billing), which no registry serves. No screen:
// each call answers at once through its listener with the code kept in a public static field.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {

    /** What miLogin answers; 0 signs in {@link #account}. */
    public static int loginCode = 0;
    /** The account that miLogin signs in on 0. */
    public static MiAccountInfo account = new MiAccountInfo(20260001L, "test-session");
    /** What miUniPay answers: unpaid by default. */
    public static int payCode = -18003;
    /** What miAppExit answers; 10001 confirms the exit. */
    public static int exitCode = 10001;

    private static MiCommplatform instance;

    private final MiAppInfo appInfo;
    private MiBuyInfo buyInfo;

    private MiCommplatform(MiAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform(appInfo);
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public MiAppInfo getAppInfo() {
        return appInfo;
    }

    public MiBuyInfo getBuyInfo() {
        return buyInfo;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        int code = loginCode;
        listener.finishLoginProcess(code, code == 0 ? account : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        this.buyInfo = buyInfo;
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(exitCode);
    }
}
