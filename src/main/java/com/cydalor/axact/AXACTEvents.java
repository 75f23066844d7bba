package com.cydalor.axact;

/**
 * Callbacks raised from native code. CydalorService registers an AXACTEventsListener, which
 * implements this interface.
 */
public interface AXACTEvents {
    void operatingSystemCb();
    void mobileNetworkCb();

    void powerDescriptorCb();
    void memoryStatusCb();
    void processStatusCb();
    void downloadConfigured();
    void diagnosticsResult(int percentage);
    void inProgressDownloadResult(float speed);
    void inProgressUploadResult(float speed);
    void uploadConfigured();
    void udpEchoConfigured();
    void udpEchoDiagnosticsResultEx(float averageResponseTimeMilliseconds,float packetLossPercentage);
}
