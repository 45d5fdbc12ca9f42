package com.zenvenor.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the game reaches the channel plug-in through: the values they share, the plug-in's functions
 * by the names it registers, and the messages the plug-in sends to the game.
 */
public class AFSDK {

    // 登录请求: starts login through the function registered as "Fun_Login"
    private final static int LOGIN = 1000;

    private final static String SDK_CLASS = "com.zenvenor.sdk.SDK";

    private static final AFSDK instance = new AFSDK();

    public static AFSDK getInstance() {
        return instance;
    }

    private final Map<String, String> functions = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private Handler gameHandler;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The game's handler, which hears every message but LOGIN. */
    public void setHandler(Handler handler) {
        gameHandler = handler;
    }

    /** @param method the name of a static no-argument method of com.zenvenor.sdk.SDK */
    public void registerFunction(String name, String method) {
        functions.put(name, method);
    }

    public void callFunction(String name) {
        String method = functions.get(name);
        if (method == null) {
            throw new IllegalArgumentException("no function registered as " + name);
        }
        try {
            Class.forName(SDK_CLASS).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " -> " + method, e);
        }
    }

    /** @return the value, or null for a key never set */
    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public void sendEmptyMessage(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (what == LOGIN) {
                    callFunction("Fun_Login");
                } else if (gameHandler != null) {
                    gameHandler.sendEmptyMessage(what);
                }
            }
        });
    }

    public void ToastMessage(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Stores the device id under "Imei", where the game reads it. */
    public void sendImei() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        setValue("Imei", tm.getDeviceId());
    }
}
