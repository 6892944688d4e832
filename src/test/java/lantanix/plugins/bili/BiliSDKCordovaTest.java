/*
 * Drives the plug-in through Cordova's plugin manager after the SDK has answered its start. It
 * checks both the callbacks the plug-in answers and the lines the SDK logs under its tag. Each
 * test gets a fresh activity and web view from load, then idle runs the SDK's posted start answer,
 * so the actions below are no longer held waiting for it. Events arrive only through the callback
 * kept by setEventListener, as multipart results holding a name and JSON data.
 */
package lantanix.plugins.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The jobs once the SDK has started; the SDK starts once per JVM, in whichever test comes first. */
public class BiliSDKCordovaTest extends CordovaHost
{
    @Before
    public void start()
    {
        load("app1");
        // idle must follow load because the SDK answers its start only through a task posted to
        // the main looper, and until that task runs the plug-in answers nothing (see StartTest).
        idle();
    }

    @Test
    public void initAnswersSuccess() throws Exception
    {
        Results init = exec("init");
        // getStatus gives an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), init.results.get(0).getStatus());
    }

    @Test
    public void loginSendsOnLoginThroughTheKeptListener() throws Exception
    {
        Results events = exec("setEventListener");
        // setEventListener answers nothing at once; it keeps its callback for later events.
        assertTrue(events.results.isEmpty());
        exec("login");
        exec("login");

        assertEquals(2, events.results.size());
        PluginResult event = events.results.get(0);
        assertTrue(event.getKeepCallback());
        assertEquals("onLogin", eventName(event));
        JSONObject data = eventData(event);
        assertEquals("bili", data.getString("sdkName"));
        assertEquals(data.getString("uid"), data.getString("LANTANIX_USER_ID"));
        assertEquals(data.getString("username"), data.getString("LANTANIX_USER_NAME"));
        for (String key : Arrays.asList("uid", "username", "access_token", "expire_times", "refresh_token"))
        {
            assertFalse(key, data.getString(key).isEmpty());
        }
        // The SDK makes each login's uid by incrementing a shared counter, so two logins must give
        // different uids.
        assertNotEquals(data.getString("uid"), eventData(events.results.get(1)).getString("uid"));
        // Each login also calls the SDK's start, so two logins log start twice; the notifyZone
        // line carries the server id and name that load put into the preferences.
        assertEquals(2, sdkLog("start").size());
        assertEquals("notifyZone serverId=s1 serverName=Zone One roleId=1 roleName=2", sdkLog("notifyZone").get(0));
    }

    @Test
    public void createRoleNeedsRoleName() throws Exception
    {
        Results role = exec("onCreateRole", "hero");
        assertEquals(PluginResult.Status.OK.ordinal(), role.results.get(0).getStatus());
        assertEquals(Collections.singletonList("createRole roleName=hero roleId=hero"), sdkLog("createRole"));

        // With no argument, reading the role name throws out of execute, so exec lets the
        // JSONException through instead of returning an answer.
        assertThrows(JSONException.class, () -> exec("onCreateRole"));
    }

    @Test
    public void unknownActionAnswersFalse() throws Exception
    {
        // exec gives null when execute returns false, which is how Cordova reports an action the
        // plug-in doesn't handle.
        assertNull(exec("pay"));
    }

    @Test
    public void lifecycleReachesSdk()
    {
        webView.handleResume(true);
        webView.handlePause(true);
        webView.handleDestroy();
        // Resume maps to appOnline, pause to appOffline, and destroy to both stop and appDestroy,
        // each exactly once.
        assertEquals(1, sdkLog("appOnline").size());
        assertEquals(1, sdkLog("appOffline").size());
        assertEquals(1, sdkLog("stop").size());
        assertEquals(1, sdkLog("appDestroy").size());
    }

    @Test
    public void resetDropsEventsUntilListenerComesAgain() throws Exception
    {
        Results events = exec("setEventListener");
        // A reset drops the kept listener, so the next login's event goes nowhere rather than to
        // the old callback.
        webView.getPluginManager().onReset();
        exec("login");
        assertTrue(events.results.isEmpty());

        Results again = exec("setEventListener");
        exec("login");
        // Setting a new listener doesn't revive the old callback; only the new one gets the event.
        assertTrue(events.results.isEmpty());
        assertEquals("onLogin", eventName(again.results.get(0)));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitStopsFinishesAndEndsProcess() throws Exception
    {
        final int[] status = {-1};
        // checkPermission is emptied so that installing and later removing this manager, and every
        // other check, pass; only System.exit is trapped, recording its status and throwing
        // instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int code)
            {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }
        });
        try
        {
            exec("exit");
            // The SDK's exit answer is posted to the main looper, so the plug-in's exit runs
            // inside idle and the trapped exit's SecurityException comes out of it.
            assertThrows(SecurityException.class, CordovaHost::idle);
        }
        finally
        {
            // Removing the manager in finally keeps later tests, which share this JVM, from having
            // their exits trapped.
            System.setSecurityManager(null);
        }
        // status starts at -1, so 0 here proves System.exit was called with 0, after the activity
        // was finished and the SDK stopped.
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
        assertEquals(1, sdkLog("stop").size());
    }
}
