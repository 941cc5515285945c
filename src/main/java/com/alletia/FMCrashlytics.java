/*
 * Connects the native activity to Crashlytics: initialize registers the Crashlytics kit with
 * Fabric, and crash then records each reason as a logged, non-fatal exception.
 */
package com.alletia;

import android.app.NativeActivity;

import com.crashlytics.android.Crashlytics;
import com.obritra.FMCrashlyticsInterface;

import io.fabric.sdk.android.Fabric;

public class FMCrashlytics implements FMCrashlyticsInterface {
    @Override
    public void initialize(NativeActivity activity) {
        Fabric.with(activity, new Crashlytics());
    }

    // Reports a non-fatal exception with the given reason to Crashlytics.

    @Override
    public void crash(String reason) {
        Crashlytics.logException(new Exception(reason));
    }
}
