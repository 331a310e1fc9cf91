/*
 * Builds the launcher activity under Robolectric and checks the label and icon it shows. It then
 * reads the MIDlet class's static instance and game fields by reflection and polls until that
 * MIDlet's Display has a current screen, which must be the very GameScreen object held in game.
 */
package dorvimex.ecl_r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Android launcher starts the game's MIDlet with its game screen current. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34)
public class AppActivityTest {
    @Test
    public void launcherStartsTheGameMidlet() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // An activity without its own label uses the application's, so a labelRes of 0 falls back
        // to applicationInfo.labelRes.
        assertEquals(R.string.app_name, info.labelRes == 0 ? info.applicationInfo.labelRes : info.labelRes);
        assertEquals(R.drawable.icon, info.applicationInfo.icon);

        // the game runs in the application class loader, beside the MIDP classes
        Class<?> midletClass = ClassLoader.getSystemClassLoader().loadClass("IMARPG5");
        java.lang.reflect.Field instance = midletClass.getDeclaredField("instance");
        java.lang.reflect.Field game = midletClass.getDeclaredField("game");
        instance.setAccessible(true);
        game.setAccessible(true);
        // The MIDlet starts asynchronously, so this polls every 100 ms for up to 20 seconds and
        // stops only once both the instance and its current displayable are non-null.
        long end = System.currentTimeMillis() + 20000L;
        Object current = null;
        MIDlet midlet = null;
        while (System.currentTimeMillis() < end) {
            midlet = (MIDlet) instance.get(null);
            if (midlet != null && (current = Display.getDisplay(midlet).getCurrent()) != null) {
                break;
            }
            Thread.sleep(100L);
        }
        assertTrue("game screen current", current != null && current.getClass().getName().equals("GameScreen"));
        // This compares identity, not equality.
        assertTrue(current == game.get(null));
    }
}
