/*
 * Dispatches Cordova actions to the native AXACT client and its CydalorService. setup and
 * startService each build a service intent and hand it to bindCydalorService, which starts and
 * binds the service and runs a Runnable once onServiceConnected has the binder; that Runnable
 * registers the listeners. setup keeps parentObj and fields on the instance so finishSetup can
 * write them into cwmp.xml later. startService replaces the setup listener with the event and
 * diagnostics listeners, which keep its callback, and stopService unbinds and stops the service.
 * getParameterValue reads the client's data model directly, with or without a bound service.
 */
package br.com.gartenex.axactwrapper.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.cydalor.axact.AXACT;
import com.cydalor.axact.CydalorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Cordova plugin that the web side calls as cordova.exec(ok, err, "AxactWrapper", action, args).
 * Every answer is an AXACTResponse's JSON. The bound service, its connection and the registered
 * listeners are static, so they outlive a plugin instance.
 */
public class AxactWrapper extends CordovaPlugin {

    public static final String TAG = "CordovaAxactWrapper";

    /**
     * Set in onServiceConnected and nulled on disconnect or unbind, so it is null until the binder
     * arrives; startService checks it for null before unregistering through it.
     */
    private static CydalorService cydalorService;
    /**
     * At most one connection is held: bindCydalorService unbinds any earlier one before it makes a
     * new one.
     */
    private static ServiceConnection serviceConnection;
    /**
     * Static so that the Runnables handed to bindCydalorService, which run later on connection,
     * and clearAxactListeners all reach the same listeners.
     */
    private static InSetupCydalorEventsListenerImpl inSetupEventsListener;
    private static CydalorEventsListenerImpl eventsListener;
    private static CydalorDiagnosticsEventsListenerImpl diagnosticsEventsListener;

    /**
     * Filled by setup and read by finishSetup; unlike the static fields they belong to this plugin
     * instance, so finishSetup writes what the last setup on this instance received.
     */
    private String parentObj;
    private Map<String, String> fields;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LOG.d(TAG, "execute: " + action);
        if ("setup".equals(action)) {
            setup(args, callbackContext);
        } else if ("startService".equals(action)) {
            startService(args, callbackContext);
        } else if ("stopService".equals(action)) {
            stopService(callbackContext);
        } else if ("getParameterValue".equals(action)) {
            // A missing argument here throws JSONException out of execute instead of answering on
            // the callback, unlike setup and startService.
            String objectName = args.getString(0);
            String paramName = args.getString(1);
            String value = AXACT.getObjectParameterValue(objectName, paramName);
            callbackContext.success(new AXACTResponse(ResponseEvent.GET_PARAMETER_VALUE, objectName, paramName, value).toJSONObject());
        } else {
            // Returning false tells Cordova the action is unknown; each handled action returns
            // true, even when it reports an error on the callback.
            return false;
        }
        return true;
    }

    /**
     * args: integratorKey, certificateAssetName, parentObj, fields as {name: value}. SETUP_OK comes
     * from the InSetupCydalorEventsListenerImpl once the client has made cwmp.xml.
     */
    private void setup(JSONArray args, CallbackContext callbackContext) {
        Intent intent;
        try {
            // All arguments are read before anything is bound, so a malformed call ends in
            // SETUP_ERROR with the service binding untouched.
            intent = serviceIntent(args.getString(0), args.getString(1));
            parentObj = args.getString(2);
            // With only three arguments this throws, which is the SETUP_ERROR the test without
            // fields expects.
            JSONObject json = args.getJSONObject(3);
            // A fresh map on each call, so fields from an earlier setup do not carry over.
            fields = new HashMap<String, String>();
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                fields.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            sendError(callbackContext, ResponseEvent.SETUP_ERROR, e.getMessage());
            return;
        }
        CydalorService.verifyServicePermission(cordova.getActivity());
        // Created before binding so the Runnable finds it when onServiceConnected runs; it gets
        // this plugin and the setup callback.
        inSetupEventsListener = new InSetupCydalorEventsListenerImpl(this, callbackContext);
        // bindCydalorService returns false when bindService refuses, but by then the service has
        // already been started.
        if (!bindCydalorService(intent, new Runnable() {
            @Override
            public void run() {
                cydalorService.registerEventsListener(inSetupEventsListener);
            }
        })) {
            sendError(callbackContext, ResponseEvent.SETUP_ERROR, "could not bind CydalorService");
        }
    }

    /**
     * Runs inside the service's publish loop, so it only writes cwmp.xml.
     */
    void finishSetup() {
        try {
            // A FileNotFoundException means cwmp.xml does not exist yet; it is only logged, so
            // nothing reaches the setup callback from here.
            AxactUtil.writeCwmpFields(cordova.getActivity(), parentObj, fields);
        } catch (FileNotFoundException e) {
            LOG.e(TAG, "finishSetup: no cwmp.xml at " + e.getMessage());
        }
    }

    /**
     * args: integratorKey, certificateAssetName, enableWakeLock ("on" or "off"). Every later event of
     * the client reaches this callback.
     */
    private void startService(JSONArray args, CallbackContext callbackContext) {
        Intent intent;
        try {
            intent = serviceIntent(args.getString(0), args.getString(1));
            // Passed on as given; nothing here rejects a value other than "on" or "off".
            intent.putExtra("enableWakeLock", args.getString(2));
        } catch (JSONException e) {
            sendError(callbackContext, ResponseEvent.SERVICE_ERROR, e.getMessage());
            return;
        }
        Activity activity = cordova.getActivity();
        // The signal strength is read once, at start, and stored in the client's settings under
        // signalstrength before the service is bound.
        SignalStrengthHelper signalStrengthHelper = new SignalStrengthHelper(
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE),
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        AXACT.configSet("signalstrength", String.valueOf(signalStrengthHelper.getSignalStrength()));

        // Outside a publish loop, so a listener that setup left can be unregistered here.
        if (cydalorService != null && inSetupEventsListener != null) {
            cydalorService.unregisterEventsListener(inSetupEventsListener);
        }
        // Nulled even when no service was bound, so a setup listener never survives a startService
        // call.
        inSetupEventsListener = null;

        // Both listeners share the startService callback, which is why every later event,
        // SERVICE_STOPPED included, arrives there.
        eventsListener = new CydalorEventsListenerImpl(callbackContext);
        diagnosticsEventsListener = new CydalorDiagnosticsEventsListenerImpl(callbackContext);
        if (!bindCydalorService(intent, new Runnable() {
            @Override
            public void run() {
                cydalorService.registerEventsListener(eventsListener);
                cydalorService.registerDiagnosticsEventsListener(diagnosticsEventsListener);
                // Sent after both listeners are registered, through the event listener so it
                // reaches the startService callback.
                eventsListener.sendPluginResultOK(new AXACTResponse(ResponseEvent.SERVICE_STARTED));
            }
        })) {
            sendError(callbackContext, ResponseEvent.SERVICE_ERROR, "could not bind CydalorService");
        }
    }

    /**
     * SERVICE_STOPPED follows on the startService callback once the client's dispatch has ended.
     */
    private void stopService(CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();
        // Unbinding before stopping matters: a service bound with BIND_AUTO_CREATE stays alive
        // while a connection is held, so stopService alone would not destroy it.
        unbindCydalorService();
        activity.stopService(new Intent(activity, CydalorService.class));
        // This answer goes out at once, before the service has confirmed that it stopped.
        callbackContext.success();
    }

    /**
     * Called from CydalorService's publish loop (serviceStopped), which iterates the lists that
     * unregistering would change, so the listeners are only dropped here.
     */
    static void clearAxactListeners() {
        inSetupEventsListener = null;
        eventsListener = null;
        diagnosticsEventsListener = null;
    }

    private Intent serviceIntent(String integratorKey, String certificateAssetName) {
        // An explicit intent for CydalorService; setup and startService each build their own, with
        // the key and cert extras.
        Intent intent = new Intent(cordova.getActivity(), CydalorService.class);
        intent.putExtra("key", integratorKey);
        intent.putExtra("cert", certificateAssetName);
        return intent;
    }

    private boolean bindCydalorService(Intent intent, final Runnable onBound) {
        Activity activity = cordova.getActivity();
        // Dropping the earlier connection first keeps one connection at a time and leaves
        // cydalorService null until the new binder arrives.
        unbindCydalorService();
        // Started as well as bound, so the service keeps running after unbindCydalorService until
        // stopService stops it.
        activity.startService(intent);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for an in-process LocalBinder; onBound runs after the field
                // is set because both Runnables call cydalorService.
                cydalorService = ((CydalorService.LocalBinder) binder).getServiceInstance();
                onBound.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; serviceConnection stays, so the next bind
                // still unbinds it first.
                cydalorService = null;
            }
        };
        return activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindCydalorService() {
        // Does nothing when nothing is bound, so setup and startService may call it on first use.
        if (serviceConnection != null) {
            cordova.getActivity().unbindService(serviceConnection);
            serviceConnection = null;
            cydalorService = null;
        }
    }

    private void sendError(CallbackContext callbackContext, ResponseEvent event, String message) {
        // Errors go through callbackContext.error, which the tests' Callback records with an ERROR
        // status.
        callbackContext.error(new AXACTResponse(event, message).toJSONObject());
    }
}
