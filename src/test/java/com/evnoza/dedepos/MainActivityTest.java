/*
 * Starts the app as a launcher would, under Robolectric, and checks that the activity it opens is
 * MainActivity and not finishing; StartApp extends this class to reuse launch.
 */
package com.evnoza.dedepos;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Opens the activity that the app's launcher intent names, as a launcher would. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.evnoza.dedepos");
        // The class comes from the launch intent's component, so the test follows the manifest; a
        // package with no launcher entry makes intent null and this line throw.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void launcherIntentOpensMainActivity() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(!activity.isFinishing());
    }
}
