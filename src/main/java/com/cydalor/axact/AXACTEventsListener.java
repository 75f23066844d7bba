/*
 * Receives the native client's callbacks. The ...Cb methods answer device-status requests by
 * writing values into the client's settings through AXACT.configSet, and the diagnostic callbacks
 * pass results on to CydalorService's publish methods. runningTest and the last download and
 * upload speeds tie together the calls of one test: a ...Configured call names the test,
 * in-progress results store the latest speed, and diagnosticsResult at 100 percent publishes that
 * speed, rounded, as the final result. Location tracking starts in the constructor and stops in
 * clear.
 */
package com.cydalor.axact;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.util.List;

/**
 * The AXACTEvents object that the native client calls. Device status requests are answered by
 * writing the client's settings; diagnostic events are handed on to the service's publish methods.
 */
public class AXACTEventsListener extends CydalorBase implements AXACTEvents {

    /**
     * Values of runningTest, which records the test that the last ...Configured call started;
     * diagnosticsResult uses it to choose which result to publish.
     */
    private static final int NO_TEST = 0;
    private static final int DOWNLOAD_TEST = 1;
    private static final int UPLOAD_TEST = 2;
    private static final int UDP_ECHO_TEST = 3;

    private final CydalorService service;
    private final CydalorLocation location = new CydalorLocation();

    // Calls arrive on the client's dispatch thread, one at a time.
    private int runningTest = NO_TEST;
    /**
     * The latest in-progress speed, reset to 0 when a test is configured, so a test that reports
     * no progress ends with a result of 0.
     */
    private float lastDownloadSpeed = 0;
    private float lastUploadSpeed = 0;

    AXACTEventsListener(CydalorService service) {
        this.service = service;
        // Location updates start as soon as the listener exists, so mobileNetworkCb reads from a
        // tracker that is already running.
        location.startLocation(service);
    }

    public void clear() {
        location.stopLocation();
    }

    @Override
    public void operatingSystemCb() {
        AXACT.configSet("osversion", Build.VERSION.RELEASE);
        AXACT.configSet("sdkversion", version());
    }

    @Override
    public void mobileNetworkCb() {
        CydalorLocationData data = location.getLocation();
        AXACT.configSet("latitude", data.latitude);
        AXACT.configSet("longitude", data.longitude);
        AXACT.configSet("measuretype", data.measureType);
    }

    @Override
    public void powerDescriptorCb() {
        // A null receiver only reads the sticky broadcast; nothing stays registered.
        Intent battery = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Percent is level * 100 / scale in integer arithmetic: level 37 of scale 50 gives
            // 3700 / 50 = 74; if the level extra is missing, the default of 0 gives 0.
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            AXACT.configSet("batterylevel", String.valueOf(level * 100 / scale));
        }
    }

    @Override
    public void memoryStatusCb() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        getActivityManager().getMemoryInfo(memoryInfo);
        // Both are byte counts as ActivityManager reports them.
        AXACT.configSet("memtotal", String.valueOf(memoryInfo.totalMem));
        AXACT.configSet("memavailable", String.valueOf(memoryInfo.availMem));
    }

    @Override
    public void processStatusCb() {
        // getRunningAppProcesses returns null, not an empty list, when there are none.
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager().getRunningAppProcesses();
        AXACT.configSet("processcount", String.valueOf(processes == null ? 0 : processes.size()));
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void downloadConfigured() {
        // Set before the service is told, so a diagnosticsResult that follows already knows which
        // test is running.
        runningTest = DOWNLOAD_TEST;
        lastDownloadSpeed = 0;
        service.downloadDiagnostics();
    }

    @Override
    public void uploadConfigured() {
        runningTest = UPLOAD_TEST;
        lastUploadSpeed = 0;
        service.uploadDiagnostics();
    }

    @Override
    public void udpEchoConfigured() {
        // No speed to reset, because UDP echo results arrive through udpEchoDiagnosticsResultEx.
        runningTest = UDP_ECHO_TEST;
        service.udpEchoDiagnostics();
    }

    @Override
    public void inProgressDownloadResult(float speed) {
        lastDownloadSpeed = speed;
        service.publishInProgressDownloadResult(speed);
    }

    @Override
    public void inProgressUploadResult(float speed) {
        lastUploadSpeed = speed;
        service.publishInProgressUploadResult(speed);
    }

    @Override
    public void diagnosticsResult(int percentage) {
        // 0 begins a flow; 1 to 99, and negatives as well, count only for UDP echo, which
        // publishes them as progress; 100 publishes the stored download or upload speed before
        // END, so 812.6 goes out as 813. A value above 100 publishes nothing.
        if (percentage == 0) {
            service.publishDiagnosticFlow(DiagnosticFlowState.BEGINNING);
        } else if (percentage < 100) {
            if (runningTest == UDP_ECHO_TEST)
                service.publishInProgressUDPResult(percentage);
        } else if (percentage == 100) {
            if (runningTest == DOWNLOAD_TEST)
                service.publishDownloadDiagnosticsResult(Math.round(lastDownloadSpeed));
            else if (runningTest == UPLOAD_TEST)
                service.publishUploadDiagnosticsResult(Math.round(lastUploadSpeed));
            service.publishDiagnosticFlow(DiagnosticFlowState.END);
        }
    }

    @Override
    public void udpEchoDiagnosticsResultEx(float averageResponseTimeMilliseconds, float packetLossPercentage) {
        // Rounded to whole milliseconds: 12.4 becomes 12, 12.5 becomes 13.
        service.publishUdpDiagnosticsResult(Math.round(averageResponseTimeMilliseconds));
        // The client reports no jitter of its own, so the average response time stands in its place.
        service.publishUdpEchoDiagnosticsResultEx(packetLossPercentage, averageResponseTimeMilliseconds);
    }
}
