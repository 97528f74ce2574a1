package io.github.calbevik.scda;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Makes Robolectric's device the stand-in phone, as an installer and a phone would: an arm64-v8a
 * ABI list and the stand-ins' native library folder (scda.nativeLibraryDir).
 */
final class StandInPhone {
    static final String NATIVE_DIR = System.getProperty("scda.nativeLibraryDir");

    static Application set() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"});
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        ShadowBuild.setSupported32BitAbis(new String[] {"armeabi-v7a", "armeabi"});
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = NATIVE_DIR;
        return app;
    }
}
