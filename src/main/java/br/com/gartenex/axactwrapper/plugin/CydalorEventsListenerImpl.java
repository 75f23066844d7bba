/*
 * Relays the service's configuration notices and final diagnostics results to the web side. Each
 * callback logs and sends a keep-alive OK result tagged with the matching event. The three result
 * callbacks pass the measured value; the configured ones pass none.
 */
package br.com.gartenex.axactwrapper.plugin;

import com.cydalor.axact.CydalorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

public class CydalorEventsListenerImpl extends PluginResultBase implements CydalorService.CydalorEventsListener {

    public static final String TAG = "CordovaAxactWrapper:CydalorEventListener";

    CydalorEventsListenerImpl(CallbackContext callback) {
        super(callback);
    }

    @Override
    public void downloadConfigured() {
        LOG.d(TAG, "downloadConfigured");
        // No value is given, so the response carries only the event name.
        sendPluginResultOK(new AXACTResponse(ResponseEvent.DOWNLOAD_CONFIGURED));
    }

    @Override
    public void uploadConfigured() {
        LOG.d(TAG, "uploadConfigured");
        sendPluginResultOK(new AXACTResponse(ResponseEvent.UPLOAD_CONFIGURED));
    }

    @Override
    public void udpEchoConfigured() {
        LOG.d(TAG, "udpEchoConfigured");
        sendPluginResultOK(new AXACTResponse(ResponseEvent.UDP_ECHO_CONFIGURED));
    }

    @Override
    public void downloadDiagnosticsResult(long value) {
        LOG.d(TAG, "downloadDiagnosticsResult:" + value);
        // The long result goes into the JSON payload under "value" as a number.
        sendPluginResultOK(new AXACTResponse(ResponseEvent.DOWNLOAD_DIAGNOSTICS_RESULT, value));
    }

    @Override
    public void uploadDiagnosticsResult(long value) {
        LOG.d(TAG, "uploadDiagnosticsResult:" + value);
        sendPluginResultOK(new AXACTResponse(ResponseEvent.UPLOAD_DIAGNOSTICS_RESULT, value));
    }

    @Override
    public void udpEchoDiagnosticsResult(long value) {
        LOG.d(TAG, "udpEchoDiagnosticsResult:" + value);
        sendPluginResultOK(new AXACTResponse(ResponseEvent.UDP_ECHO_DIAGNOSTICS_RESULT, value));
    }
}
