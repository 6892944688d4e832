/*
 * Checks what happens when the SDK's start fails, here because APP_ID is empty. Actions sent while
 * waiting are answered with the failure, in the order they were sent, once that failure arrives,
 * and none of them reach the SDK.
 */
package lantanix.plugins.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class FailedStartTest extends CordovaHost
{
    @Test
    public void failedStartAnswersQueuedCallsWithTheFailure() throws Exception
    {
        load("");
        Results init = exec("init");
        Results events = exec("setEventListener");
        exec("login");
        Results role = exec("onCreateRole", "hero");
        // Before idle the SDK's failure answer is still queued, so nothing has been answered.
        assertTrue(answered.isEmpty());

        idle();
        // login has no callback of its own, so only init, the event listener and onCreateRole are
        // answered.
        assertEquals(Arrays.asList(init, events, role), answered);
        assertEquals(PluginResult.Status.ERROR.ordinal(), init.results.get(0).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), role.results.get(0).getStatus());
        assertTrue("nothing but start reaches the failed SDK", sdkLog("login").isEmpty() && sdkLog("createRole").isEmpty());
        PluginResult event = events.results.get(0);
        assertEquals("onError", eventName(event));
        JSONObject data = eventData(event);
        assertEquals("-401", data.getString("errCode"));
        assertTrue(data.getString("errMessage").contains("init failed"));
    }
}
