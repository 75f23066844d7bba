/*
 * Forwards progress, flow and UDP echo results from the diagnostics service to the JavaScript
 * side. Each callback logs its value and sends one keep-alive OK result wrapped in a response
 * event.
 */
package br.com.gartenex.axactwrapper.plugin;

import com.cydalor.axact.CydalorService;
import com.cydalor.axact.DiagnosticFlowState;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

public class CydalorDiagnosticsEventsListenerImpl extends PluginResultBase implements CydalorService.CydalorDiagnosticsEventsListener {

    public static final String TAG = "CordovaAxactWrapper:CydalorDiagnosticsEventListener";

    CydalorDiagnosticsEventsListenerImpl(CallbackContext callback) {
        super(callback);
    }

    @Override
    public void inProgressDownloadResult(float value) {
        LOG.d(TAG, "inProgressDownloadResult:" + value);
        sendPluginResultOK(new AXACTResponse(ResponseEvent.IN_PROGRESS_DOWNLOAD_RESULT, value));
    }

    @Override
    public void inProgressUploadResult(float value) {
        LOG.d(TAG, "inProgressUploadResult:" + value);
        sendPluginResultOK(new AXACTResponse(ResponseEvent.IN_PROGRESS_UPLOAD_RESULT, value));
    }

    @Override
    public void inProgressUDPResult(int value) {
        LOG.d(TAG, "inProgressUDPResult:" + value);
        // UDP progress arrives as an int, unlike the float download and upload progress.
        sendPluginResultOK(new AXACTResponse(ResponseEvent.IN_PROGRESS_UDP_RESULT, value));
    }

    @Override
    public void diagnosticFlow(DiagnosticFlowState state) {
        LOG.d(TAG, "diagnosticFlow: " + state);
        // Any state other than END, including BEGINNING and any unlisted state, is reported as
        // BEGINNING.
        ResponseEvent ret = ResponseEvent.BEGINNING;
        if (DiagnosticFlowState.BEGINNING.equals(state)) {
            ret = ResponseEvent.BEGINNING;
        } else if (DiagnosticFlowState.END.equals(state)) {
            ret = ResponseEvent.END;
        }
        sendPluginResultOK(new AXACTResponse(ret));
    }

    @Override
    public void udpEchoDiagnosticsResultEx(float packetLoss, float jitter) {
        LOG.d(TAG, "udpEchoDiagnosticsResultEx:" + packetLoss + ":" + jitter);
        // Sent as a two-element float array: packet loss unchanged and jitter rounded to the
        // nearest integer, e.g. jitter 3.6 becomes 4.0.
        sendPluginResultOK(new AXACTResponse(ResponseEvent.UDP_ECHO_DIAGNOSTICS_RESULT_EX, new float[] { packetLoss, Math.round(jitter) }));
    }

    @Override
    public void serviceStopped() {
        LOG.d(TAG, "serviceStopped()");
        // Listeners are cleared before the SERVICE_STOPPED event is sent to the web side.
        AxactWrapper.clearAxactListeners();
        sendPluginResultOK(new AXACTResponse(ResponseEvent.SERVICE_STOPPED));
    }
}
