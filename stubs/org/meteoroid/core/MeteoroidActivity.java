/*
 * Stand-in for Meteoroid's org.meteoroid.core.MeteoroidActivity, the J2ME host for Android that no
 * package registry serves. It does only what the game needs of it: it reads the MIDlet that the app
 * names (the activity's "MIDlet-1" meta-data, in the J2ME "name, icon, class" form) and starts it on a
 * served MIDP, MicroEmulator's headless runtime, with the game's 640x360 device. MicroEmulator and the
 * MIDlet run in the JVM's application class loader, the one that holds the MIDP classes
 * (javax.microedition), so that the runtime and the API share one state.
 */
package org.meteoroid.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MeteoroidActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String midlet;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String entry = info.metaData.getString("MIDlet-1");
            midlet = entry.substring(entry.lastIndexOf(',') + 1).trim();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            Class<?> runtime = ClassLoader.getSystemClassLoader().loadClass("org.microemu.app.Headless");
            runtime.getMethod("main", String[].class).invoke(null, (Object) new String[] {
                "--usesystemclassloader", "--device", "device/imarpg5.xml", midlet
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
