package com.cydalor.axact;

/**
 * Native entry points from the axact_shared library, which CydalorService loads in its static
 * initializer. Calling any of these before that load succeeds throws UnsatisfiedLinkError.
 */
@SuppressWarnings({"JniMissingFunction", "WeakerAccess", "unused"})
public class AXACTJNI {

    // The class, package and method names must match the native library's exported symbols.
    // Renaming any of them breaks the link.
    public static final native void registerEventsListener(com.cydalor.axact.AXACTEvents cb);
    public static final native void unregisterReceiver(com.cydalor.axact.AXACTEvents cb);

    public static final native void cwmpclientInit();
    public static final native int cwmpclientDispatch();
    public static final native void cwmpclientStop();


    public static final native String configGet(String key);
    public static final native void configSet(String key,String value);
    public static final native void verify(String enc,String cert);

    public static final native String getObjectParameterValue(String objectName,String parameterName);
    public static final native int setObjectParameterValue(String objectName,String parameterName,String value);


    public static final native  int downloadDiagnostics();
    public static final native  int uploadDiagnostics();
    public static final native  int udpEchoDiagnostics();

    public static final native int getNetworkIndex();
}
