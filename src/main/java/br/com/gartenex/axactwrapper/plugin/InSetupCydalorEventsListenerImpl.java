/*
 * Used during setup: every service event, whatever its kind or value, is treated as a signal to
 * finish setup. configureSetup does nothing until the cwmp file exists. Once it does,
 * configureSetup asks the wrapper to finish setup and then reports SETUP_OK through the callback.
 */
package br.com.gartenex.axactwrapper.plugin;

import android.util.Log;

import com.cydalor.axact.CydalorService;

import org.apache.cordova.CallbackContext;

import java.io.File;

public class InSetupCydalorEventsListenerImpl extends PluginResultBase implements CydalorService.CydalorEventsListener {

    public static final String TAG = "CordovaAxactWrapper:InSetupCydalorEventListener";
    private AxactWrapper axactWrapper;

    InSetupCydalorEventsListenerImpl(AxactWrapper axactWrapper, CallbackContext callback) {
        super(callback);
        this.axactWrapper = axactWrapper;
    }

    private void configureSetup() {
        // The wrapper's activity serves as the Context that locates the file.
        File cwmpFile = AxactUtil.getCwmpFile(axactWrapper.cordova.getActivity());
        // A missing file is not an error: the event is ignored and no result is sent.
        if (! cwmpFile.exists()) {
            return;
        }
        axactWrapper.finishSetup();

        // Each qualifying event repeats both steps, so several events mean several SETUP_OK
        // results.
        sendPluginResultOK(new AXACTResponse(ResponseEvent.SETUP_OK));
    }

    @Override
    public void downloadConfigured() {
        Log.d(TAG, "downloadConfigured");
        configureSetup();
    }

    @Override
    public void downloadDiagnosticsResult(long value) {
        Log.d(TAG, "downloadDiagnosticsResult");
        configureSetup();
    }

    @Override
    public void udpEchoConfigured() {
        Log.d(TAG, "udpEchoConfigured");
        configureSetup();
    }

    @Override
    public void udpEchoDiagnosticsResult(long value) {
        Log.d(TAG, "udpEchoDiagnosticsResult");
        configureSetup();
    }

    @Override
    public void uploadConfigured() {
        Log.d(TAG, "uploadConfigured");
        configureSetup();
    }

    @Override
    public void uploadDiagnosticsResult(long value) {
        Log.d(TAG, "uploadDiagnosticsResult");
        configureSetup();
    }
}
