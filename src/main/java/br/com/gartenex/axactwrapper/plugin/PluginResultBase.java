package br.com.gartenex.axactwrapper.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class PluginResultBase {
    private CallbackContext callback;

    PluginResultBase(CallbackContext callbackContext) {
        this.callback = callbackContext;
    }

    /**
     * Send ok plugin result to web context
     * @param result response to send
     */
    void sendPluginResultOK(AXACTResponse result) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result.toJSONObject());
        // Keeps the JavaScript callback registered so that later events reach it as well, not just
        // this first result.
        pluginResult.setKeepCallback(true);
        this.callback.sendPluginResult(pluginResult);
    }
}
