/*
 * Checks that loading the plug-in starts the SDK at once with the preferences, that actions sent
 * before the SDK answers are held and then answered in the order sent, and that a second load
 * doesn't start the SDK again.
 */
package lantanix.plugins.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends CordovaHost
{
    @Test
    public void startsSdkOnceAndRepliesQueuedActionsInOrder() throws Exception
    {
        // The debuggable flag is set before load so that the initialize line can show debug=true.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        load("app1");
        assertEquals(Collections.singletonList("initialize debug=true merchantId=m1 appId=app1 serverId=s1 appKey=k1"),
                sdkLog("initialize"));

        Results role = exec("onCreateRole", "hero");
        Results init = exec("init");
        assertTrue("nothing is answered before the SDK answers", answered.isEmpty());

        idle();
        // The role was sent before init, so it is answered first.
        assertEquals(Arrays.asList(role, init), answered);
        assertEquals(PluginResult.Status.OK.ordinal(), init.results.get(0).getStatus());

        load("app1");
        idle();
        assertEquals(1, sdkLog("initialize").size());
    }
}
