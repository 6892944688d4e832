// Stand-in for the vendor's game SDK, which no registry serves; a real app uses the vendor's own.
// It signs in a guest account made on the spot and logs every call under the tag "BSGameSdk".
package com.bsgamesdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Initialize reports success only when merchantId, appId and appKey are all non-empty, and it
 * posts that result to the main looper. Login calls its listener synchronously, before it returns.
 * It passes a Bundle whose uid counts up from the epoch second when the class loaded, plus random
 * UUID tokens and an expiry 604800 seconds (seven days) ahead. Exit posts onExit, and the other
 * methods only log.
 */
public class BSGameSdk
{
    private static final String TAG = "BSGameSdk";

    private static final long TOKEN_LIFETIME_SECONDS = 7 * 24 * 3600;

    private static final AtomicLong s_lastUid = new AtomicLong(System.currentTimeMillis() / 1000);

    private static final Handler s_mainHandler = new Handler(Looper.getMainLooper());

    public static BSGameSdk initialize(boolean debug, Activity activity, String merchantId, String appId,
            String serverId, String appKey, final InitCallbackListener initListener, ExitCallbackListener exitListener)
    {
        Log.d(TAG, "initialize debug=" + debug + " merchantId=" + merchantId + " appId=" + appId
                + " serverId=" + serverId + " appKey=" + appKey);
        final boolean succeeded = !TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(appKey);
        // The answer comes later on the main thread, never from inside initialize.
        s_mainHandler.post(new Runnable() {
            public void run()
            {
                if (succeeded)
                {
                    initListener.onSuccess();
                }
                else
                {
                    initListener.onFailed();
                }
            }
        });
        return new BSGameSdk();
    }

    public void login(CallbackListener listener)
    {
        String uid = Long.toString(s_lastUid.incrementAndGet());
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("username", "guest_" + uid);
        bundle.putString("access_token", UUID.randomUUID().toString());
        bundle.putString("refresh_token", UUID.randomUUID().toString());
        bundle.putString("expire_times", Long.toString(System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS));
        Log.d(TAG, "login uid=" + uid);
        listener.onSuccess(bundle);
    }

    public void exit(final ExitCallbackListener listener)
    {
        // The vendor's SDK asks the player to confirm; the stand-in confirms at once.
        Log.d(TAG, "exit");
        s_mainHandler.post(new Runnable() {
            public void run()
            {
                listener.onExit();
            }
        });
    }

    public void start(Activity activity)
    {
        Log.d(TAG, "start " + activity);
    }

    public void stop(Activity activity)
    {
        Log.d(TAG, "stop " + activity);
    }

    public void notifyZone(String serverId, String serverName, String roleId, String roleName)
    {
        Log.d(TAG, "notifyZone serverId=" + serverId + " serverName=" + serverName + " roleId=" + roleId
                + " roleName=" + roleName);
    }

    public void createRole(String roleName, String roleId)
    {
        Log.d(TAG, "createRole roleName=" + roleName + " roleId=" + roleId);
    }

    public static void appOnline(Activity activity)
    {
        Log.d(TAG, "appOnline " + activity);
    }

    public static void appOffline(Activity activity)
    {
        Log.d(TAG, "appOffline " + activity);
    }

    public static void appDestroy(Activity activity)
    {
        Log.d(TAG, "appDestroy " + activity);
    }
}
