package com.miralin.android;

import android.content.Context;
import android.provider.Settings;

public class MPUtils {

	// Utility to get the device id.
    public static
    String getDeviceId(Context pContext) {
        // Reads the ANDROID_ID secure setting through the given context's resolver.
        return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
