/*
 * Drives the plugin end to end in one Robolectric run, printing each result it receives. Two
 * latches let the main thread wait, up to 30 seconds each, first for the END of the diagnostic
 * flow and then for SERVICE_STOPPED. Every execute that starts or stops the service is followed by
 * system.deliver, because Robolectric does not run the service on its own.
 */
package br.com.gartenex.axactwrapper.plugin;

import android.app.Activity;

import com.cydalor.axact.AXACT;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: a Cordova host around the plugin, on Robolectric. It starts the service, runs a
 * download test that the ACS asks for, reads a parameter and stops the service, printing every event.
 * Run: mvn -q test -Dtest=AxactWrapperExample
 */
@RunWith(RobolectricTestRunner.class)
public class AxactWrapperExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AxactWrapper plugin = new AxactWrapper();
        // Gives the plugin a Cordova interface around the activity, which cordova.getActivity()
        // reads; the web view and preferences are null.
        plugin.privateInitialize("AxactWrapper", new CordovaInterfaceImpl(activity), null, null);
        // Made before startService so the ANDROID_ID and the service binder are in place when the
        // plugin binds.
        ServiceHost system = new ServiceHost(activity.getApplication());
        final CountDownLatch end = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);

        try (LocalServers servers = new LocalServers()) {
            CallbackContext events = new CallbackContext("startService", null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    System.out.println("startService: " + result.getMessage());
                    // The markers are matched in the message text, so any event whose JSON
                    // contains them counts.
                    if (result.getMessage().contains("\"END\"")) end.countDown();
                    if (result.getMessage().contains("SERVICE_STOPPED")) stopped.countDown();
                }
            };
            plugin.execute("startService", new JSONArray("[\"integrator-key\", \"ca.pem\", \"off\"]"), events);
            // Starts the service and idles the main looper, so onServiceConnected runs and
            // SERVICE_STARTED is sent.
            system.deliver();

            servers.configureDataModel();
            AXACT.downloadDiagnostics();
            // The await result is not checked, so after 30 seconds the run goes on whether or not
            // END arrived.
            end.await(30, TimeUnit.SECONDS);

            plugin.execute("getParameterValue", new JSONArray("[\"Device.IP.Diagnostics.DownloadDiagnostics.\", \"DownloadURL\"]"), printing("getParameterValue"));
            // stopService answers its own callback at once; SERVICE_STOPPED comes later on the
            // events callback, after deliver destroys the service.
            plugin.execute("stopService", new JSONArray(), printing("stopService"));
            system.deliver();
            stopped.await(30, TimeUnit.SECONDS);
        }
    }

    private static CallbackContext printing(final String action) {
        return new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println(action + ": " + result.getMessage());
            }
        };
    }
}
