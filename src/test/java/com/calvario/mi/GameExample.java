package com.calvario.mi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenvenor.library.AFSDK;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Not a test: the game's part, played once under Robolectric (the host). Start it with
 * {@code mvn test -Dtest=GameExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        GameServer server = new GameServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
            Robolectric.buildActivity(MainActivity.class).setup();

            AFSDK sdk = AFSDK.getInstance();
            sdk.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    System.out.println("game hears " + msg.what);
                }
            });
            sdk.setValue("Appid", "2882303761517000000");
            sdk.setValue("Appkey", "5651700000000");
            sdk.setValue("Orientation", "landscape");
            sdk.setValue("Client_Url", server.url());
            sdk.setValue("Game_Charge_Cpid", "order-1");
            sdk.setValue("Game_Server_Id", "1");
            sdk.setValue("Game_Server_Name", "S1");
            sdk.setValue("Game_Charge_Money", "6");
            sdk.setValue("Game_Role_Name", "hero");
            sdk.setValue("Game_Role_Level", "10");
            sdk.setValue("Game_Role_Vip_Level", "1");
            sdk.setValue("Game_Role_Money_NUM", "100");
            sdk.setValue("Game_Role_Guild_Name", "guild");
            MiCommplatform.exitCode = 0;

            for (String name : new String[] {"Fun_Init", "Fun_CheckSession", "Fun_OnEnterGame",
                    "Fun_EnterUserCenter", "Fun_Charge", "Fun_SwitchAccount", "Fun_QuitDialog"}) {
                System.out.println("> " + name);
                ShadowToast.reset();
                sdk.callFunction(name);
                run();
                System.out.println("  Game_Sdk_Uid=" + sdk.getValue("Game_Sdk_Uid") + " Imei=" + sdk.getValue("Imei")
                        + " toast=" + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the server's answers have come and 1 s has passed. */
    private static void run() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
