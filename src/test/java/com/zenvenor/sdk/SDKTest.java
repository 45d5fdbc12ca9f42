package com.zenvenor.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.calvario.mi.MainActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.zenvenor.library.AFSDK;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each job as the game calls it: by name through AFSDK, with MainActivity started and the server stand-in behind Client_Url. */
@RunWith(RobolectricTestRunner.class)
public class SDKTest {

    private static final MiAccountInfo ACCOUNT = MiCommplatform.account;
    private static final String UID = String.valueOf(ACCOUNT.getUid());

    private final AFSDK sdk = AFSDK.getInstance();
    private final List<Integer> heard = new ArrayList<>();
    private GameServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // SDK's static state outlives a test; Robolectric only resets the main looper.
        setStatic("canLogin", true);
        setStatic("mUid", null);
        setStatic("mSession", null);
        setStatic("progress", null);
        MiCommplatform.loginCode = 0;
        MiCommplatform.account = ACCOUNT;
        MiCommplatform.payCode = -18003;
        MiCommplatform.exitCode = 10001;

        server = new GameServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MiCommplatform.Init(activity, new MiAppInfo());
        sdk.setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(msg.what);
            }
        });
        sdk.setValue("Appid", "2882303761517000000");
        sdk.setValue("Appkey", "5651700000000");
        sdk.setValue("Orientation", "landscape");
        sdk.setValue("Client_Url", server.url());
        sdk.setValue("Game_Sdk_Uid", "");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startHandsTheActivityAndRegistersEachFunction() {
        assertSame(activity, sdk.getContext());
        MiCommplatform.exitCode = 0;
        sdk.setValue("Game_Charge_Money", "6");
        for (String name : new String[] {"Fun_Init", "Fun_Login", "Fun_CheckSession", "Fun_SwitchAccount",
                "Fun_QuitDialog", "Fun_EnterUserCenter", "Fun_Charge", "Fun_OnEnterGame"}) {
            sdk.callFunction(name);
        }
    }

    @Test
    public void initHandsXiaomiTheAppInfoThenLoginStarts() throws Exception {
        sdk.callFunction("Fun_Init");
        MiAppInfo info = MiCommplatform.getInstance().getAppInfo();
        assertEquals("2882303761517000000", info.getAppId());
        assertEquals("5651700000000", info.getAppKey());
        assertEquals(MiAppType.online, info.getAppType());
        assertEquals(ScreenOrientation.horizontal, info.getOrientation());
        awaitHeard(1002);

        sdk.setValue("Orientation", "Landscape");
        sdk.callFunction("Fun_Init");
        assertEquals(ScreenOrientation.vertical, MiCommplatform.getInstance().getAppInfo().getOrientation());
    }

    @Test
    public void loginIsVerifiedByTheServerAndTheDialogClosesASecondLater() throws Exception {
        sdk.callFunction("Fun_Login");
        shadowOf(getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        awaitHeard(1002);
        assertEquals(UID, sdk.getValue("Game_Sdk_Uid"));
        assertTrue(progress.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
    }

    @Test
    public void aRefusedOrUnreachableServerCheckFailsTheLoginAndLetsItStartAgain() throws Exception {
        sdk.callFunction("Fun_Login");
        MiCommplatform.account = new MiAccountInfo(ACCOUNT.getUid(), "another-session");
        awaitHeard(1003);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.stop();
        heard.clear();
        sdk.callFunction("Fun_Login");
        awaitHeard(1003);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server = new GameServer();
        heard.clear();
        sdk.setValue("Client_Url", server.url() + "/missing");
        sdk.callFunction("Fun_Login");
        awaitHeard(1003);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        sdk.setValue("Client_Url", server.url());
        MiCommplatform.account = ACCOUNT;
        sdk.callFunction("Fun_Login");
        awaitHeard(1002);
    }

    @Test
    public void aFailedXiaomiLoginStartsAgainButOneInProgressDoesNothing() throws Exception {
        for (int code : new int[] {-102, -12, -1}) {
            MiCommplatform.loginCode = code;
            sdk.callFunction("Fun_Login");
            MiCommplatform.loginCode = 0;
            awaitHeard(1002);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            heard.clear();
        }

        MiCommplatform.loginCode = -18006;
        sdk.callFunction("Fun_Login");
        assertTrue(shadowOf(getMainLooper()).isIdle());
        MiCommplatform.loginCode = 0;
        sdk.callFunction("Fun_Login");
        assertTrue(shadowOf(getMainLooper()).isIdle());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void checkSessionAnswersWhetherTheSessionIsTheAccounts() throws Exception {
        sdk.callFunction("Fun_CheckSession");
        awaitHeard(1007);

        login();
        sdk.callFunction("Fun_CheckSession");
        awaitHeard(1006);

        heard.clear();
        MiCommplatform.account = new MiAccountInfo(ACCOUNT.getUid(), "another-session");
        sdk.callFunction("Fun_CheckSession");
        awaitHeard(1007);

        heard.clear();
        sdk.setValue("Client_Url", server.url() + "/missing");
        sdk.callFunction("Fun_CheckSession");
        awaitHeard(1007);
    }

    @Test
    public void switchAccountEmptiesTheUidAndLogsInAgain() throws Exception {
        login();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        heard.clear();

        sdk.callFunction("Fun_SwitchAccount");
        assertEquals("", sdk.getValue("Game_Sdk_Uid"));
        awaitHeard(1002);
        assertEquals(UID, sdk.getValue("Game_Sdk_Uid"));
    }

    @Test
    public void quitDialogExitsOnlyOnXiaomisConfirmation() {
        MiCommplatform.exitCode = 10002;
        sdk.callFunction("Fun_QuitDialog");
        assertFalse(activity.isFinishing());

        MiCommplatform.exitCode = 10001;
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class, () -> sdk.callFunction("Fun_QuitDialog"));
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterUserCenterToastsThatItIsNotSupported() {
        sdk.callFunction("Fun_EnterUserCenter");
        shadowOf(getMainLooper()).idle();
        assertEquals("暂不支持个人中心", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeHandsXiaomiTheOrderAndToastsItsAnswer() throws Exception {
        login();
        sdk.setValue("Game_Charge_Cpid", "order-1");
        sdk.setValue("Game_Server_Id", "7");
        sdk.setValue("Game_Charge_Money", "6.5");
        assertThrows(NumberFormatException.class, () -> sdk.callFunction("Fun_Charge"));
        assertNull(MiCommplatform.getInstance().getBuyInfo());

        sdk.setValue("Game_Charge_Money", "6");
        String[] toasts = {"购买失败", "取消购买", "购买成功"};
        int[] codes = {-18003, -18004, 0};
        for (int i = 0; i < codes.length; i++) {
            MiCommplatform.payCode = codes[i];
            sdk.callFunction("Fun_Charge");
            shadowOf(getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        MiBuyInfo buy = MiCommplatform.getInstance().getBuyInfo();
        assertEquals("order-1", buy.getCpOrderId());
        assertEquals("7", buy.getCpUserInfo());
        assertEquals(6, buy.getAmount());
        assertEquals(UID, buy.getExtraInfo().getString("roleId"));
    }

    @Test
    public void enterGameGivesTheGameTheDeviceId() {
        sdk.callFunction("Fun_OnEnterGame");
        assertEquals("860000000000001", sdk.getValue("Imei"));
    }

    private void login() throws InterruptedException {
        sdk.callFunction("Fun_Init");
        awaitHeard(1002);
        heard.clear();
    }

    /** Runs the main looper, without moving its clock, until the game hears {@code what}. */
    private void awaitHeard(int what) throws InterruptedException {
        for (int i = 0; i < 600 && !heard.contains(what); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("heard " + what + " in " + heard, heard.contains(what));
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = SDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
