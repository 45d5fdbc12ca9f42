package com.calvario.mi;

import android.app.Activity;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.sdk.SDK;

/** The start: hands the Activity to AFSDK, then lets the plug-in read it and register its functions. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AFSDK.getInstance().setContext(this);
        SDK.androidOnCreate();
        SDK.globalInit();
    }
}
