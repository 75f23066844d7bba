/*
 * Tests each plugin action the way Cordova calls it, through execute under Robolectric. setUp
 * builds a fresh activity, plugin, ServiceHost and LocalServers for every test, and tearDown stops
 * the service and closes the servers. Each execute that starts or stops the service is followed by
 * system.deliver. The Callback helper records results and waits for one that contains a given
 * text. The tests cover setup writing fields into cwmp.xml, startService relaying the client's
 * events, stopService ending in SERVICE_STOPPED, getParameterValue, and an unknown action.
 */
package br.com.gartenex.axactwrapper.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydalor.axact.AXACT;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each action as Cordova calls it, with the Android system's part played by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class AxactWrapperTest {

    private static final String DOWNLOAD = "Device.IP.Diagnostics.DownloadDiagnostics.";

    private Activity activity;
    private AxactWrapper plugin;
    private ServiceHost system;
    private LocalServers servers;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new AxactWrapper();
        plugin.privateInitialize("AxactWrapper", new CordovaInterfaceImpl(activity), null, null);
        system = new ServiceHost(activity.getApplication());
        servers = new LocalServers();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test never started the service, since unbinding does nothing without a
        // connection.
        plugin.execute("stopService", new JSONArray(), new Callback());
        system.deliver();
        servers.close();
    }

    @Test
    public void setupWritesTheFieldsOnceTheClientHasItsDataModel() throws Exception {
        Callback setup = new Callback();
        assertTrue(plugin.execute("setup", new JSONArray()
                .put("integrator-key").put("ca.pem").put(DOWNLOAD)
                .put(new JSONObject().put("DownloadURL", "http://127.0.0.1:1/file").put("SampleCount", "3")), setup));
        // Starts and binds the service; once configureDataModel sees the data model, an upload
        // test is started before the wait for SETUP_OK.
        system.deliver();
        servers.configureDataModel();
        AXACT.uploadDiagnostics();

        // A success message is the AXACTResponse JSON, here with a null value.
        assertEquals("OK {\"event\":\"SETUP_OK\",\"value\":null}", setup.until("SETUP_OK"));
        String model = new String(Files.readAllBytes(AxactUtil.getCwmpFile(activity).toPath()));
        // The field is written as a par element with 0 in its o and a parts, the same shape the
        // AxactUtil test expects.
        assertTrue(model, model.contains("<par><n>DownloadURL</n><v>http://127.0.0.1:1/file</v><o>0</o><a>0</a></par>"));
        // The client is expected to report the SampleCount that setup wrote into cwmp.xml.
        assertEquals("3", AXACT.getObjectParameterValue(DOWNLOAD, "SampleCount"));

        Callback noFields = new Callback();
        // Only three arguments, so getJSONObject(3) throws and setup answers SETUP_ERROR without
        // binding.
        plugin.execute("setup", new JSONArray().put("integrator-key").put("ca.pem").put(DOWNLOAD), noFields);
        assertTrue(noFields.until("SETUP_ERROR").startsWith("ERROR "));
    }

    @Test
    public void startServiceRelaysTheClientsEvents() throws Exception {
        Callback setup = new Callback();
        // An empty fields object still binds and registers the setup listener, which startService
        // must then unregister.
        plugin.execute("setup", new JSONArray("[\"integrator-key\", \"ca.pem\", \"" + DOWNLOAD + "\", {}]"), setup);
        system.deliver();
        Callback events = new Callback();
        plugin.execute("startService", new JSONArray("[\"integrator-key\", \"ca.pem\", \"off\"]"), events);
        system.deliver();
        // startService stores the signal strength before binding; on this Robolectric phone it
        // reads 0.
        assertEquals("0", AXACT.configGet("signalstrength"));
        events.until("SERVICE_STARTED");

        servers.configureDataModel();
        AXACT.downloadDiagnostics();
        List<String> relayed = new ArrayList<>();
        // Collects every event up to and including the one with END, so END is the last entry and
        // the download result sits just before it.
        for (String event = ""; !event.contains("\"END\""); relayed.add(event)) event = events.until("\"event\"");
        // DOWNLOAD_CONFIGURED comes first, then BEGINNING from diagnosticsResult(0), then
        // in-progress speeds.
        assertTrue(relayed.get(0).contains("DOWNLOAD_CONFIGURED"));
        assertTrue(relayed.get(1).contains("BEGINNING"));
        assertTrue(relayed.get(2).contains("IN_PROGRESS_DOWNLOAD_RESULT"));
        assertTrue(relayed.get(relayed.size() - 2).contains("DOWNLOAD_DIAGNOSTICS_RESULT"));
        // The listener that setup left was unregistered before the service was bound again.
        assertTrue(setup.results.isEmpty());

        Callback badArguments = new Callback();
        // No arguments: the first getString throws before anything is bound, so the running
        // service stays as it was.
        plugin.execute("startService", new JSONArray(), badArguments);
        assertTrue(badArguments.until("SERVICE_ERROR").startsWith("ERROR "));
    }

    @Test
    public void stopServiceEndsInServiceStopped() throws Exception {
        Callback events = new Callback();
        plugin.execute("startService", new JSONArray("[\"integrator-key\", \"ca.pem\", \"on\"]"), events);
        system.deliver();
        events.until("SERVICE_STARTED");

        Callback stop = new Callback();
        assertTrue(plugin.execute("stopService", new JSONArray(), stop));
        system.deliver();
        // success() with no argument gives an OK status whose message is "OK".
        assertEquals("OK \"OK\"", stop.until("OK"));
        events.until("SERVICE_STOPPED");
        // Once the service stopped, clearAxactListeners must have run, so both static listeners
        // read null.
        assertNull(ReflectionHelpers.getStaticField(AxactWrapper.class, "eventsListener"));
        assertNull(ReflectionHelpers.getStaticField(AxactWrapper.class, "diagnosticsEventsListener"));
    }

    @Test
    public void getParameterValueAnswersFromTheDataModel() throws Exception {
        plugin.execute("startService", new JSONArray("[\"integrator-key\", \"ca.pem\", \"off\"]"), new Callback());
        system.deliver();
        servers.configureDataModel();
        // Set after configureDataModel, which writes its own DownloadURL and would otherwise
        // overwrite this one.
        AXACT.setObjectParameterValue(DOWNLOAD, "DownloadURL", "http://127.0.0.1:8/file");

        Callback answer = new Callback();
        assertTrue(plugin.execute("getParameterValue", new JSONArray().put(DOWNLOAD).put("DownloadURL"), answer));
        // substring(3) drops the "OK " prefix that Callback adds, leaving the response JSON.
        JSONObject json = new JSONObject(answer.until("GET_PARAMETER_VALUE").substring(3));
        assertEquals(DOWNLOAD, json.getString("objectName"));
        assertEquals("DownloadURL", json.getString("paramName"));
        assertEquals("http://127.0.0.1:8/file", json.getString("value"));
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // Cordova takes false as an unknown action; nothing is sent on the callback.
        assertFalse(plugin.execute("reboot", new JSONArray(), new Callback()));
    }

    /** Records each result as "STATUS message". */
    static class Callback extends CallbackContext {
        /**
         * A blocking queue lets until wait for results that arrive on other threads.
         */
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        Callback() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // The status int becomes its enum name by position in Status.values(), so successes
            // read "OK ..." and errors "ERROR ...".
            results.add(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }

        String until(String text) throws InterruptedException {
            // Results without the text are taken off the queue and dropped, so a later until
            // cannot see them; the wait fails once 20 seconds pass with no new result.
            for (String result; (result = results.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (result.contains(text)) return result;
            }
            throw new AssertionError("no result with " + text);
        }
    }
}
