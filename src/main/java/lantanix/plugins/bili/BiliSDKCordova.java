/*
 * Bridges JavaScript calls from a Cordova app to the BSGameSdk. initialize reads merchant, app,
 * server and key settings from the web view preferences and starts the SDK, and the SDK's init
 * callback later marks initialization complete. Until that callback fires, execute stores each
 * incoming action in a queue instead of running it; flushExecQueue then replays the stored actions
 * on the UI thread through execute. Once running, execute dispatches to init, Login, onCreateRole
 * and exit, while login results and errors reach JavaScript only as events on the callback saved
 * by setEventListener. The pause, resume and destroy hooks report the app's online state and
 * shutdown to the SDK.
 */
package lantanix.plugins.bili;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.bsgamesdk.android.BSGameSdk;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiliSDKCordova extends CordovaPlugin
{

    private static final String TAG = "BiliSDKCordova";

    /**
     * Sent as the sdkName field of the login event so the JS side can tell which SDK produced it.
     */
    private static final String SDK_NAME = "bili";

    // 事件回调
    private CallbackContext m_eventCallbackContext = null;
    //初始化回调
    private static CallbackContext s_InitCallbackContext = null;

    /**
     * Invoked guards against starting the SDK twice, Completed switches execute from queueing to
     * dispatching, and Succeeded gates the actions that need a working SDK. Being static, these
     * flags are shared by all plugin instances, while the queue below belongs to one instance.
     */
    private static boolean m_InitializeInvoked = false;
    private static boolean m_InitializeCompleted = false;
    private static boolean m_InitializeSucceeded = false;
    /**
     * Created lazily by the first execute call made before init completes; it stays null if every
     * call arrives afterwards, which flushExecQueue treats as nothing to replay.
     */
    private Queue<ExecQueueItem> m_execQueue;


    /**
     * Holds the three arguments of one deferred execute call so it can be replayed unchanged
     * later.
     */
    private static class ExecQueueItem
    {
        public String action;
        public JSONArray args;
        public CallbackContext callbackContext;
    }

    /**
     * 插件的初始化工作 都可在此函数中完成
     * 此函数只在插件最初始化时执行一次
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // An exception from SDK setup is swallowed here, so leaving queueing mode depends entirely
        // on the SDK init callback.
        try
        {
            initializeSdk(cordova, webView);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Set once by BSGameSdk.initialize and shared by all instances; used by login, role creation,
     * exit and the lifecycle hooks.
     */
    private static BSGameSdk sdkInstance;

    // BILI
    private static String sdk_server_id = "";
    /**
     * The server id is passed to initialize, and both id and name go into the zone notification
     * after login.
     */
    private static String sdk_server_name = "";

    /**
     * Runs the SDK setup only on the first call across all instances; later calls take the else
     * branch and just replay this instance's queue.
     */
    public void initializeSdk(final CordovaInterface cordova, CordovaWebView webView)
    {
        if (!m_InitializeInvoked)
        {
            m_InitializeInvoked = true;

            //BSGameSdk 接入所需要的资料
            String merchantId = webView.getPreferences().getString("MERCHANT_ID", "");
            // Missing preferences default to empty strings and are passed to the SDK as they are.
            String appId = webView.getPreferences().getString("APP_ID", "");
            sdk_server_id = webView.getPreferences().getString("SERVER_ID", "");
            sdk_server_name = webView.getPreferences().getString("SERVER_NAME", "");
            String appKey = webView.getPreferences().getString("APP_KEY", "");

            //BSGameSdk 初始化 应用可调试时启用调试模式
            sdkInstance = BSGameSdk.initialize((cordova.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                    cordova.getActivity(), merchantId, appId, sdk_server_id, appKey,
                    new InitCallbackListener()
                    {
                        // Both flags are set before flushing, so replayed calls pass the
                        // m_InitializeCompleted check in execute and dispatch instead of being
                        // queued again.
                        @Override
                        public void onSuccess ()
                        {
                            LOG.d(TAG, "onInitSuccess" );
                            //BSGameSdk 初始化成功
                            m_InitializeSucceeded = true;
                            m_InitializeCompleted = true;
                            flushExecQueue(true);
                        }

                        @Override
                        public void onFailed ()
                        {
                            // Only Completed is set, so replayed init and onCreateRole calls
                            // answer with an error, and login raises an onError event with code
                            // -401.
                            LOG.d(TAG, "onInitFailed" );
                            //BSGameSdk 初始化失败
                            m_InitializeCompleted = true;
                            flushExecQueue(false);
                        }
                    },
                    new ExitCallbackListener()
                    {
                        // Invoked when the SDK ends the game: the SDK is stopped, the activity
                        // closed, then the process ended.
                        @Override
                        public void onExit ()
                        {
                            //BSGameSdk 结束
                            sdkInstance.stop(cordova.getActivity());
                            cordova.getActivity().finish();
                            //游戏Activity 结束
                            System.exit(0);
                        }
                    }
            );
        }
        else
        {
            // The SDK was started by an earlier call, so only this instance's queue is replayed.
            flushExecQueue(true);
        }
    }

    @Override
    public void onResume(boolean multitasking)
     {
        // Each resume reports the app online to the SDK; onPause reports it offline, keeping the
        // two calls paired.
        super.onResume(multitasking);

         //BSGameSdk 上线
         BSGameSdk.appOnline(cordova.getActivity());
    }


    @Override
    public void onPause(boolean multitasking)
    {
        super.onPause(multitasking);

        //B站sdk下线
        BSGameSdk.appOffline(cordova.getActivity());
    }

    @Override
    public void onDestroy() {
        // The SDK session is stopped before the SDK is destroyed.
        super.onDestroy();

        //BSGameSdk 结束
        sdkInstance.stop(cordova.getActivity());

        //销毁
        BSGameSdk.appDestroy(cordova.getActivity());
    }

    /**
     * Posts one UI-thread task per queued call, and each task re-enters execute, which now
     * dispatches because initialization is complete.
     */
    private synchronized void flushExecQueue(boolean initResult)
    {
        if (m_execQueue == null)
        {
            return;
        }
        for (final ExecQueueItem item : m_execQueue)
        {
            // Cordova 主线程调用 注意一定要回到主线程执行操作
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        // execute is synchronized, so each replay waits until flushExecQueue has
                        // finished posting and released the lock.
                        execute(item.action, item.args, item.callbackContext);
                    }
                    catch (JSONException e)
                    {
                        // A JSON error, such as onCreateRole with no role name, is reported on
                        // that call's own callback; other exceptions are dropped.
                        item.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    /**
     * Before initialization completes, every call is accepted and returns true so Cordova reports
     * no unknown action; the real answer comes when the queued call is replayed. Only after that
     * do unknown actions return false.
     */
    @Override
    public synchronized boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if (!m_InitializeCompleted)
        {
            if (m_execQueue == null)
            {
                m_execQueue = new ArrayDeque<>();
            }
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            m_execQueue.add(item);
            return true;
        }

        // The callback is kept without being answered; later events are sent through it with
        // keepCallback set.
        if (action.equals("setEventListener"))
        {
            m_eventCallbackContext = callbackContext;
            return true;
        }

        if (action.equals("onCreateRole"))
        {
            onCreateRole(args, callbackContext);
            return true;
        }

        if (action.equals("exit"))
        {
            exit(args, callbackContext);
            return true;
        }

        if (action.equals("login"))
        {
            Login(args, callbackContext);
            return true;
        }

        if (action.equals("init"))
        {
            init(args, callbackContext);
            return true;
        }
        return false;
    }

    private void init(JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // The real SDK setup happens in initialize. Because execute queues calls until the SDK
        // callback, this answer only reaches JS after the SDK has reported back.
        if (!m_InitializeSucceeded)
        {
            callbackContext.error("SDK init failed");
            return;
        }
        callbackContext.success();
    }

    /**
     * Login never answers its own callback: success arrives as an onLogin event and failure as an
     * onError event with code -401, both through the event listener.
     */
    private void Login(JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        if (!m_InitializeSucceeded)
        {
            raiseJSError(-401, "SDK init failed");
            return;
        }
        // Cordova 主线程调用 注意一定要回到主线程执行操作
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                //调用登录接口
                sdkInstance.login(new CallbackListener() {
                    @Override
                    public void onSuccess (Bundle bundle)
                    {
                        //BSGameSdk 启动SDK
                        sdkInstance.start(cordova.getActivity());

                        //进区通知
                        sdkInstance.notifyZone(sdk_server_id, sdk_server_name, "1", "2");

                        /**
                         * 接入所需：
                         *     sdk登录成功后传给游戏自己后台所需账号信息
                         */
                        LOG.d(TAG, "onLoginSuccess" );

                        // All values go into the event as strings. The LANTANIX_* keys repeat uid
                        // and username under the names the game side reads.
                        String uid = bundle.getString("uid");
                        String username = bundle.getString("username");

                        Map<String, String> jsonObj = new HashMap<>(8);
                        jsonObj.put("sdkName", SDK_NAME);

                        jsonObj.put("uid", uid);
                        jsonObj.put("username", username);

                        jsonObj.put("access_token", bundle.getString("access_token"));
                        jsonObj.put("expire_times", bundle.getString("expire_times"));
                        jsonObj.put("refresh_token", bundle.getString("refresh_token"));

                        // lantanix
                        jsonObj.put("LANTANIX_USER_ID", uid);
                        jsonObj.put("LANTANIX_USER_NAME", username);

                        raiseJSEvent("onLogin", jsonObj);
                    }

                    @Override
                    public void onFailed (BSGameSdkError bsGameSdkError) {
                        String msg =  bsGameSdkError.getErrorMessage();
                        LOG.d(TAG, "onLoginFailed" + " code:" + bsGameSdkError.getErrorCode() + " messge:" + msg);

                        //登录失败
                        BiliSDKCordova.this.raiseJSError(-401, msg);
                    }

                    @Override
                    public void onError (BSGameSdkError bsGameSdkError)
                    {
                        String msg = bsGameSdkError.getErrorMessage();
                        LOG.d(TAG, "onLoginError" + " code:" + bsGameSdkError.getErrorCode() + " messge:" + msg);

                        //登录错误
                        BiliSDKCordova.this.raiseJSError(-401, msg);
                    }
                });
            }
        });
    }

    /**
     * Reads the role name before checking init, so a missing argument throws JSONException even
     * when the SDK failed. With args ["Knight"], createRole receives ("Knight", "Knight").
     */
    private void onCreateRole(JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        //创建角色
        // parms roleName
        String roleName = args.getString(0);
        if (!m_InitializeSucceeded)
        {
            callbackContext.error("SDK init failed");
            return;
        }

        sdkInstance.createRole(roleName, roleName);

        callbackContext.success();
    }

    /**
     * Unlike the other actions, exit checks no init flag and never answers its callback; the
     * process ends inside the SDK's exit callback.
     */
    private void exit(final JSONArray args, final CallbackContext callbackContext)
    {
        // Cordova 主线程调用 注意一定要回到主线程执行操作
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                sdkInstance.exit(new ExitCallbackListener() {
                    @Override
                    public void onExit() {
                        //游戏Activity结束
                        sdkInstance.stop(cordova.getActivity());
                        cordova.getActivity().finish();
                        System.exit(0);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult( requestCode,  resultCode,  intent);
    }

    @Override
    public void onReset()
    {
        // On a page reload the stored callbacks are dropped, so events raised before JS calls
        // setEventListener again are discarded by raiseJSEvent.
        super.onReset();
        if (m_eventCallbackContext != null)
        {
            m_eventCallbackContext = null;
        }
        if (s_InitCallbackContext != null)
        {
            s_InitCallbackContext = null;
        }
    }

    /**
     * Sends a multipart result: the event name, then the data as a JSON object when given, such as
     * "onError" followed by {errCode, errMessage}. keepCallback leaves the listener open for
     * further events.
     */
    private void raiseJSEvent(String eventName, Map<String, String> eventData)
    {
        // Without a registered listener the event is silently dropped.
        if(m_eventCallbackContext == null)
        {
            return;
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, eventName);

        List<PluginResult> parts = new ArrayList<>(2);
        parts.add(result);
        if (eventData != null)
        {
            result = new PluginResult(PluginResult.Status.OK, new JSONObject(eventData));
            parts.add(result);
        }
        result = new PluginResult(PluginResult.Status.OK, parts);
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    private void raiseJSError(int errCode, String errMessage)
    {
        Map<String, String> errorData = new HashMap<>(2);
        // The code goes out as a string, so -401 is sent as "-401".
        errorData.put("errCode", Integer.toString(errCode));
        errorData.put("errMessage", errMessage);
        raiseJSEvent("onError", errorData);
    }
}
