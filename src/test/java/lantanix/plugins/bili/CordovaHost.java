/*
 * Builds a Robolectric activity and a Cordova web view around the plug-in, runs its actions, and
 * collects what it answers. load must come first in each test, since exec and the Results
 * callbacks use the plugin and webView fields it sets. idle then runs tasks posted to the main
 * looper, which is where the SDK delivers its answers. answered records callbacks in the order
 * they were first answered, and sdkLog reads the SDK's lines back from Robolectric's log capture.
 */
package lantanix.plugins.bili;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Loads the plug-in as a Cordova app does, from a feature entry with onload, and reads what it answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaHost
{
    protected AppCompatActivity activity;
    protected CordovaWebViewImpl webView;
    protected CordovaPlugin plugin;
    /** Every callback in the order its first result came. */
    protected final List<Results> answered = new ArrayList<>();

    protected void load(String appId)
    {
        // The activity is built without being taken through its lifecycle; the tests reach the
        // plug-in's lifecycle through the web view's handle calls instead.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        CordovaPreferences prefs = new CordovaPreferences();
        // These preferences reach the SDK's initialize, as StartTest's log line shows, and an
        // empty APP_ID makes the SDK's start fail.
        prefs.set("MERCHANT_ID", "m1");
        prefs.set("APP_ID", appId);
        prefs.set("SERVER_ID", "s1");
        prefs.set("SERVER_NAME", "Zone One");
        prefs.set("APP_KEY", "k1");
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        // The entry's onload flag makes the plugin manager create the plug-in during init, as a
        // feature with onload does in an app, so the SDK's initialize is logged before load
        // returns.
        webView.init(new CordovaInterfaceImpl(activity), Collections.singletonList(
                new PluginEntry("BiliSDKCordova", "lantanix.plugins.bili.BiliSDKCordova", true)), prefs);
        plugin = webView.getPluginManager().getPlugin("BiliSDKCordova");
    }

    protected static void idle()
    {
        // Runs every task already queued on the main looper, including callbacks the SDK posted;
        // an exception thrown by a task comes out of this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Results exec(String action, Object... args) throws JSONException
    {
        Results results = new Results();
        // The varargs become a JSON array, empty when none are given; false from execute marks an
        // unknown action and is reported as null.
        if (!plugin.execute(action, new JSONArray(args), results))
        {
            return null;
        }
        return results;
    }

    /** The SDK stand-in's log lines that start with the given call name. */
    protected static List<String> sdkLog(String call)
    {
        List<String> lines = new ArrayList<>();
        // Lines match by prefix, so a call name must not begin some other call's log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BSGameSdk"))
        {
            if (item.msg.startsWith(call))
            {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    protected static String eventName(PluginResult event)
    {
        // Events are multipart results: part 0 is the event name and part 1 is the JSON data as
        // text.
        return event.getMultipartMessage(0).getStrMessage();
    }

    protected static JSONObject eventData(PluginResult event) throws JSONException
    {
        return new JSONObject(event.getMultipartMessage(1).getMessage());
    }

    protected class Results extends CallbackContext
    {
        protected final List<PluginResult> results = new ArrayList<>();

        Results()
        {
            // Every Results shares one callback id, which does no harm because sendPluginResult is
            // overridden and nothing reaches the web view.
            super("callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result)
        {
            // Only the first result adds this callback to answered, so a kept event callback is
            // recorded once, at its first event.
            if (results.isEmpty())
            {
                answered.add(this);
            }
            // Every result is kept, including any that come after one without keepCallback.
            results.add(result);
        }
    }
}
