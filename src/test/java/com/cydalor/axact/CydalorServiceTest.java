/*
 * Drives CydalorService under Robolectric. Each test starts from a service given a key, a
 * certificate name and a wake-lock flag, with location, battery, memory and process data preset
 * through shadows, and with one Recorder registered as both kinds of listener. Tests trigger work
 * through AXACT's static calls or the service controller. They then read results from
 * AXACT.configGet or from the ordered event strings the Recorder collects. Setup order matters:
 * listeners are registered before startCommand, and LocalServers is configured after it.
 */
package com.cydalor.axact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import br.com.gartenex.axactwrapper.plugin.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CydalorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Recorder serves every listener registration, so all of a test's events land in one queue
     * in arrival order.
     */
    private final Recorder recorder = new Recorder();
    private LocalServers servers;
    /**
     * Set to null once a test has destroyed the service itself, which tells stopService not to
     * destroy it a second time.
     */
    private ServiceController<CydalorService> controller;

    @Before
    public void startService() throws Exception {
        // Location permissions are granted first: sessionFillsTheDeviceStatusSettings expects the
        // GPS location below in the settings, and stopEndsTheSession expects a location update
        // listener to be registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.25);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Level 3 on scale 4 is what sessionFillsTheDeviceStatusSettings checks as batterylevel 75
        // (3 * 100 / 4).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // These memory values and the two process entries below are checked later as memtotal
        // 4096, memavailable 1024 and processcount 2.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096;
        memory.availMem = 1024;
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memory);
        shadowOf(activityManager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(), new ActivityManager.RunningAppProcessInfo()));
        servers = new LocalServers();
        // The first test relies on these extras: a certificate named ca.pem is expected under
        // filesDir/cwmp, and "on" for enableWakeLock is expected to leave a wake lock held.
        Intent intent = new Intent(app, CydalorService.class)
                .putExtra("key", "integrator-key").putExtra("cert", "ca.pem").putExtra("enableWakeLock", "on");
        controller = Robolectric.buildService(CydalorService.class, intent).create();
        // onBind is called directly to reach the instance through its LocalBinder, so the
        // listeners are in place before the start command runs.
        CydalorService service = ((CydalorService.LocalBinder) controller.get().onBind(intent)).getServiceInstance();
        // Registering twice must not double the events.
        for (int i = 0; i < 2; i++) {
            service.registerEventsListener(recorder);
            service.registerDiagnosticsEventsListener(recorder);
        }
        // Start id 1; aSessionThatEndsStopsTheServiceDespiteALaterStart later sends id 2 on top of
        // it.
        controller.startCommand(0, 1);
        servers.configureDataModel();
    }

    @After
    public void stopService() {
        // Skipped when a test has already destroyed the controller and set it to null.
        if (controller != null) controller.destroy();
        servers.close();
    }

    @Test
    public void startPushesSettingsCopiesTheCertificateAndHoldsTheWakeLock() throws Exception {
        // sysconf_path must be the app's files directory, and serialno must be the ANDROID_ID set
        // in startService.
        assertEquals(app.getFilesDir().getAbsolutePath(), AXACT.configGet("sysconf_path"));
        assertEquals("0123456789abcdef", AXACT.configGet("serialno"));
        assertEquals("integrator test certificate\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "cwmp/ca.pem").toPath())));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sessionFillsTheDeviceStatusSettings() throws Exception {
        // The device status settings are filled asynchronously, so the test waits for processcount
        // for up to 500 * 10 ms = 5 s. If it never appears, the assertions below fail on null
        // values.
        for (int i = 0; i < 500 && AXACT.configGet("processcount") == null; i++) Thread.sleep(10);
        assertEquals(Build.VERSION.RELEASE, AXACT.configGet("osversion"));
        assertEquals("18", AXACT.configGet("sdkversion"));
        assertEquals("-23.5", AXACT.configGet("latitude"));
        assertEquals("-46.25", AXACT.configGet("longitude"));
        assertEquals("gps", AXACT.configGet("measuretype"));
        assertEquals("75", AXACT.configGet("batterylevel"));
        assertEquals("4096", AXACT.configGet("memtotal"));
        assertEquals("1024", AXACT.configGet("memavailable"));
        assertEquals("2", AXACT.configGet("processcount"));
    }

    @Test
    public void downloadAndUploadTestsReachTheListeners() throws Exception {
        // Download and upload run one after the other. The download events are consumed through
        // END before the upload starts, so the two sequences never mix.
        AXACT.downloadDiagnostics();
        assertSpeedTest("download");
        AXACT.uploadDiagnostics();
        assertSpeedTest("upload");
    }

    /**
     * Expects kind Configured, then BEGINNING, then any number of InProgress lines, then Result,
     * then END. The last InProgress line is third from the end, and Result must equal its speed
     * rounded.
     */
    private void assertSpeedTest(String kind) throws Exception {
        List<String> events = recorder.until("END");
        assertEquals(kind + "Configured", events.get(0));
        assertEquals("BEGINNING", events.get(1));
        String lastSpeed = events.get(events.size() - 3);
        assertTrue(lastSpeed, lastSpeed.startsWith(kind + "InProgress "));
        // For example, "downloadInProgress 812.6" requires "downloadResult 813", and a rounded
        // speed of 0 fails.
        long expected = Math.round(Float.parseFloat(lastSpeed.split(" ")[1]));
        assertTrue(expected > 0);
        assertEquals(kind + "Result " + expected, events.get(events.size() - 2));
    }

    @Test
    public void udpEchoTestGivesProgressAverageAndLoss() throws Exception {
        AXACT.udpEchoDiagnostics();
        List<String> events = recorder.until("END");
        // Exactly three progress steps, 25, 50 and 75, are expected, with no 100 among them.
        assertEquals("[udpEchoConfigured, BEGINNING, udpInProgress 25, udpInProgress 50, udpInProgress 75]",
                events.subList(0, 5).toString());
        // udpResult carries the average as a whole number. udpResultEx must then show 0 as its
        // first value and a second value that rounds to that same average.
        long average = Long.parseLong(events.get(5).split(" ")[1]);
        assertEquals("udpResult " + average, events.get(5));
        String[] ex = events.get(6).split(" ");
        assertEquals("udpResultEx", ex[0]);
        assertEquals(0f, Float.parseFloat(ex[1]), 0f);
        assertEquals(average, Math.round(Float.parseFloat(ex[2])));
        // Eight events: the seven checked above plus END.
        assertEquals(8, events.size());
    }

    @Test
    public void stopEndsTheSessionAndReleasesWhatStartTook() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A location listener must exist before the stop, so that the check after destroy shows
        // the stop removed it.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        controller = null;
        List<String> events = recorder.until("serviceStopped");
        // serviceStopped must be the only event between destroy and the end.
        assertEquals(1, events.size());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aStopBeforeDispatchBeginsStillEndsTheSession() throws Exception {
        controller.destroy();
        recorder.until("serviceStopped");
        // A fresh service is built without extras, and only the diagnostics listener is registered
        // on it.
        controller = Robolectric.buildService(CydalorService.class, new Intent(app, CydalorService.class)).create();
        controller.get().registerDiagnosticsEventsListener(recorder);
        // Keeps the handler thread busy, so the dispatch message is still queued at the stop.
        CountDownLatch busy = new CountDownLatch(1);
        // Reaches the service's private handler by the field name mServiceHandler, so renaming
        // that field breaks this test.
        ReflectionHelpers.<Handler>getField(controller.get(), "mServiceHandler").post(() -> {
            try { busy.await(); } catch (InterruptedException e) { }
        });
        controller.startCommand(0, 1);
        controller.destroy();
        controller = null;
        // The latch is released only after destroy, so the queued dispatch runs after the stop.
        // serviceStopped must still arrive within the Recorder's 20 second wait.
        busy.countDown();
        recorder.until("serviceStopped");
    }

    @Test
    public void aSessionThatEndsStopsTheServiceDespiteALaterStart() throws Exception {
        // A second start with id 2 arrives while the session from start 1 is still running.
        controller.startCommand(0, 2);
        // Ends the client session from outside the service.
        AXACT.cwmpclientStop();
        recorder.until("serviceStopped");
        // stopSelf(1) would leave the service running, as start 2 came after it.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).getStopSelfId() != 1);
    }

    @Test
    public void verifyServicePermissionRequestsOnlyWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With only the two location permissions granted, three are requested and the call returns
        // true. Once storage and phone state are granted as well, nothing is missing and it
        // returns false.
        assertTrue(CydalorService.verifyServicePermission(activity));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        assertFalse(CydalorService.verifyServicePermission(activity));
    }

    /** Records what the service tells its listeners, as "name value". */
    static class Recorder implements CydalorService.CydalorEventsListener, CydalorService.CydalorDiagnosticsEventsListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * Collects events up to and including the first one equal to last, waiting at most 20
         * seconds for each. A longer gap fails with the events seen so far. Events after last stay
         * queued for the next call.
         */
        List<String> until(String last) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            String event;
            do {
                event = events.poll(20, TimeUnit.SECONDS);
                assertTrue("no " + last + " after " + seen, event != null);
                seen.add(event);
            } while (!event.equals(last));
            return seen;
        }

        @Override public void downloadDiagnosticsResult(long speed) { events.add("downloadResult " + speed); }
        @Override public void uploadDiagnosticsResult(long speed) { events.add("uploadResult " + speed); }
        @Override public void udpEchoDiagnosticsResult(long avgRTT) { events.add("udpResult " + avgRTT); }
        @Override public void downloadConfigured() { events.add("downloadConfigured"); }
        @Override public void udpEchoConfigured() { events.add("udpEchoConfigured"); }
        @Override public void uploadConfigured() { events.add("uploadConfigured"); }
        @Override public void inProgressDownloadResult(float mbps) { events.add("downloadInProgress " + mbps); }
        @Override public void inProgressUploadResult(float mbps) { events.add("uploadInProgress " + mbps); }
        @Override public void udpEchoDiagnosticsResultEx(float packetloss, float jitter) { events.add("udpResultEx " + packetloss + " " + jitter); }
        @Override public void inProgressUDPResult(int last) { events.add("udpInProgress " + last); }
        @Override public void serviceStopped() { events.add("serviceStopped"); }
        /**
         * Flow states are recorded by their enum name, which gives the BEGINNING and END entries
         * in the sequences above.
         */
        @Override public void diagnosticFlow(DiagnosticFlowState state) { events.add(state.name()); }
    }
}
