/*
 * Bridges the game's AFSDK layer to the Xiaomi game center SDK. globalInit registers each channel
 * function name, SDK_Init sets up MiCommplatform and asks AFSDK to log in, and SDK_Login starts
 * the Xiaomi login. A successful login stores the uid and session, and the main-thread handler
 * shows a progress dialog and verifies them against the game server in doTryEnterGame before the
 * uid is handed to AFSDK. The static canLogin flag, mUid, mSession and progress are shared by
 * these steps and the handler. androidOnCreate must run first, since every Xiaomi call uses
 * mContext, cast to Activity where a screen is needed.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 渠道相关的信息和回调，具体请不要改动
 */

public class SDK {

    /**
     * Context taken from AFSDK in androidOnCreate and null until then; login, exit and payment
     * cast it to Activity, so it must be one.
     */
    private static Context mContext = null;

    public static void runBaiduFlashScreen(Context ctx) {

    }

    public static void androidOnCreate() {
        Log.d("Cocos2dx", "!!! androidOnCreate");
        mContext = AFSDK.getInstance().getContext();
    }

    /**
     * 注册渠道接口
     */
    public static void globalInit() {

        Log.d("Cocos2dx", "!!! globalInit");

        // Each pair links an AFSDK function key to the name of one of this class's SDK_ methods,
        // and the names must match those methods exactly; for example, Fun_Charge maps to
        // SDK_ChargeCoin.
        AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
        AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
        AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
        AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
        AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
        AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
        AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
        AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_EnterGame");

    }

    /**
     * Xiaomi uid and session id from the last successful login; both the check_uid request and
     * SDK_CheckSession send them, and they stay unset until finishLoginProcess reports code 0.
     */
    private static String mUid;
    private static String mSession;
    /**
     * Dialog shown by the ENTER_GAME handler case; it is dismissed when the server check ends,
     * either by the local ISRELOGIN message one second after success or directly on failure.
     */
    private static ProgressDialog progress;

    /**
     * 初始化SDK，完成后请求登录
     */
    public static void SDK_Init() {

        String appid = AFSDK.getInstance().getValue("Appid");
        String appkey = AFSDK.getInstance().getValue("Appkey");
        String orientationStr = AFSDK.getInstance().getValue("Orientation");

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appid);//向小米官方获取
        appInfo.setAppKey(appkey);//同上
        appInfo.setAppType(MiAppType.online);

        // The match is exact and case-sensitive: only "landscape" gives horizontal, so "Landscape"
        // or any other value gives vertical.
        if (orientationStr.equals("landscape")) {
            appInfo.setOrientation(ScreenOrientation.horizontal);
        } else {
            appInfo.setOrientation(ScreenOrientation.vertical);
        }

        MiCommplatform.Init(mContext, appInfo);

        // Login is not started here; AFSDK is sent the LOGIN code, 1000, and Init returns at once.
        AFSDK.getInstance().sendEmptyMessage(LOGIN);
    }

    /**
     * Keeps login requests from overlapping: it is false from the moment a login starts until the
     * login fails, the server check fails, or the delayed ISRELOGIN message arrives, and SDK_Login
     * does nothing while it is false.
     */
    private static boolean canLogin = true;

    /**
     * 登录接口
     */
    public static void SDK_Login() {

        if (canLogin) {
            canLogin = false;
            // Failure, cancel and unrecognised codes re-enable login and queue LOGIN on the local
            // handler, which calls SDK_Login again, so the login prompt repeats until the user
            // succeeds.
            MiCommplatform.getInstance().miLogin((Activity) mContext, new OnLoginProcessListener() {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo account) {
                    switch (code) {
                        case -102:
                            //登录失败处理，游戏继续处理登录，或者取消
                            canLogin = true;
                            System.err.println("!!!MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL");
                            handler.sendEmptyMessage(LOGIN);
                            break;
                        case -12:
                            //取消登录，重新发起登录
                            canLogin = true;
                            System.err.println("!!!MI_XIAOMI_GAMECENTER_ERROR_CANCEL");
                            handler.sendEmptyMessage(LOGIN);
                            break;
                        // Login is still in progress. canLogin stays false so no second request
                        // starts, and nothing is resent.
                        case -18006:
                            System.out.println("!!!登录操作正在进行中");
                            break;
                        case 0:
                            //Uid和sessionid是游戏服务器检验用户登录信息合法性所需要的信息
                            mUid = String.valueOf(account.getUid());
                            mSession = account.getSessionId();

                            handler.sendEmptyMessage(ENTER_GAME);
                            break;
                        default:
                            canLogin = true;
                            handler.sendEmptyMessage(LOGIN);
                            System.err.println("!!!登录失败");
                            //登录失败处理，游戏继续处理登录，或者取消
                            break;
                    }
                }
            });
        }

    }

    /**
     * Sends uid and session to Client_Url plus /check_uid and treats only a JSON status of 1 as
     * success; a missing status field, a non-JSON reply or any HTTP error counts as failure.
     */
    private static void doTryEnterGame() {

        String url = AFSDK.getInstance().getValue("Client_Url") + "/check_uid";
        RequestParams params = new RequestParams();
        params.put("uid", mUid);
        params.put("session", mSession);

        HttpUtil.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                boolean isOK = false;

                try {
                    int status = response.getInt("status");
                    if (status == 1) {

                        Log.d("Cocos2dx", "!!! mUid = " + mUid);
                        isOK = true;
                        AFSDK.getInstance().setValue("Game_Sdk_Uid", mUid);
                        // AFSDK gets ISRELOGIN at once, while the local handler gets it one second
                        // later; that delayed copy closes the progress dialog and re-enables
                        // login.
                        AFSDK.getInstance().sendEmptyMessage(ISRELOGIN);

                        handler.sendEmptyMessageDelayed(ISRELOGIN, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isOK) {
                    canLogin = true;
                    // On any failed check, login is re-enabled, the progress dialog is dismissed
                    // and AFSDK is sent 1003.
                    progress.dismiss();
                    AFSDK.getInstance().sendEmptyMessage(1003);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                canLogin = true;
                progress.dismiss();
                AFSDK.getInstance().sendEmptyMessage(1003);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed text reply is routed to the JSON overload with a null body, so both
                // failure paths share one handling.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * 检查session是否跟当前用户匹配
     */
    public static void SDK_CheckSession() {
        // Unlike doTryEnterGame, this request goes to Client_Url itself and names the check with
        // the operation parameter.
        String url = AFSDK.getInstance().getValue("Client_Url");
        RequestParams params = new RequestParams();
        params.put("operation", "CHECK_UID");
        params.put("uid", mUid);
        params.put("session", mSession);

        HttpUtil.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d("Cocos2dx", "!!! onSuccess response = " + response);

                boolean isOK = false;

                try {
                    int status = response.getInt("status");
                    if (status == 1) {
                        isOK = true;
                        // Status 1 sends AFSDK 1006; any other status, a parse error or an HTTP
                        // failure sends 1007 instead, so each callback sends exactly one of the
                        // two.
                        AFSDK.getInstance().sendEmptyMessage(1006);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isOK) {
                    AFSDK.getInstance().sendEmptyMessage(1007);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AFSDK.getInstance().sendEmptyMessage(1007);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * 切换账号
     */
    public static void SDK_SwitchAccount() {

        // The uid is cleared before logging in; if canLogin is false because a login or server
        // check is still running, SDK_Login returns without action and only the cleared uid
        // remains.
        AFSDK.getInstance().setValue("Game_Sdk_Uid", "");

        SDK_Login();
    }

    /**
     * 退出游戏的框
     */
    public static void SDK_QuitDialog() {
        System.out.println("!!!! SDK_QuitDialog");
        // Only code 10001 ends the app, by finishing the Activity and then ending the process; any
        // other code leaves the game running.
        MiCommplatform.getInstance().miAppExit((Activity) mContext, new OnExitListner() {
            @Override
            public void onExit(int code) {
                // 10001：确认退出
                if (code == 10001) {
                    ((Activity) mContext).finish();
                    System.exit(0);
                }
            }
        });

    }

    /**
     * 进入游戏时调用
     */
    public static void SDK_EnterGame() {

        AFSDK.getInstance().sendImei();

    }

    /**
     * 进入到个人中心
     */
    public static void SDK_EnterUserCenter() {
        AFSDK.getInstance().ToastMessage("暂不支持个人中心");
    }

    public static void setChargeCoinParams(RequestParams params) {

    }

    /**
     * 获取充值的参数，由CP进行填充
     */
    public static void getChargeCoinParams(JSONObject jsonObject) {

    }

    public static void SDK_ChargeCoin() {
        String cpid = AFSDK.getInstance().getValue("Game_Charge_Cpid");
        String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
        String charge_money_str = AFSDK.getInstance().getValue("Game_Charge_Money");
        // parseInt needs a plain integer string: "6" gives an amount of 6, while an empty, null or
        // decimal value such as "6.0" throws before any pay request is built.
        int charge_money = Integer.parseInt(charge_money_str);

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpid);
        miBuyInfo.setCpUserInfo(zoneId);
        miBuyInfo.setAmount(charge_money);

        Bundle mBundle = new Bundle();
        mBundle.putString("balance", AFSDK.getInstance().getValue("Game_Role_Money_NUM"));
        mBundle.putString("vip", AFSDK.getInstance().getValue("Game_Role_Vip_Level"));
        mBundle.putString("lv", AFSDK.getInstance().getValue("Game_Role_Level"));
        mBundle.putString("partyName", AFSDK.getInstance().getValue("Game_Role_Guild_Name"));
        mBundle.putString("roleName", AFSDK.getInstance().getValue("Game_Role_Name"));
        // roleId is filled from Game_Sdk_Uid, which doTryEnterGame sets to the Xiaomi uid after a
        // passed server check.
        mBundle.putString("roleId", AFSDK.getInstance().getValue("Game_Sdk_Uid"));
        mBundle.putString("serverName", AFSDK.getInstance().getValue("Game_Server_Name"));

        miBuyInfo.setExtraInfo(mBundle); //设置用户帐号扩展字段
        MiCommplatform.getInstance().miUniPay((Activity) mContext, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // Only code 0 is reported as success; -18004 shows the cancel text, while -18003
                // and every unrecognised code show the same failure text. No result is sent back
                // to AFSDK.
                switch (code) {
                    case 0:
                        AFSDK.getInstance().ToastMessage("购买成功");
                        break;
                    case -18004:
                        AFSDK.getInstance().ToastMessage("取消购买");
                        break;
                    case -18003:
                        AFSDK.getInstance().ToastMessage("购买失败");
                        break;
                    default:
                        AFSDK.getInstance().ToastMessage("购买失败");
                        break;
                }
            }
        });

    }

    // 登录请求
    private final static int LOGIN = 1000;
    // 重登录
    private final static int ISRELOGIN = 1002;
    // 进入游戏
    private final static int ENTER_GAME = 1001;

    public static boolean isRunFlashScreen = true;


    /**
     * Bound to the main looper, so login retries, the progress dialog and its dismissal all run on
     * the UI thread, whichever thread sent the message. Only codes 1000 to 1002 are acted on; any
     * other code is ignored.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    // 登录操作
                    SDK_Login();
                    break;
                case ENTER_GAME:
                    // 登录成功，向服务器校验
                    progress = ProgressDialog.show(mContext, "", "请稍后...", true, true);
                    doTryEnterGame();
                    break;
                case ISRELOGIN:
                    // 成功收到服务器返回的状态
                    canLogin = true;
                    // Reached only through the delayed message from a passed check_uid request,
                    // which also reopens login for a later account switch.
                    progress.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

}
