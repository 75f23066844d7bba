/*
 * Forwards each static call unchanged to the same-named native method in AXACTJNI and returns its
 * result, adding no checks or state of its own. CydalorService uses it in order: cwmpclientInit
 * and configSet while starting, registerEventsListener, then cwmpclientDispatch on a background
 * thread, and finally unregisterReceiver and cwmpclientStop when the service is destroyed.
 */
package com.cydalor.axact;

@SuppressWarnings({"JniMissingFunction", "WeakerAccess", "unused"})
public class AXACT {

    public static void registerEventsListener(AXACTEvents cb)
    {
        AXACTJNI.registerEventsListener(cb);
    }

    // Detaches a listener given to registerEventsListener; CydalorService passes the same
    // AXACTEventsListener instance it registered.
    public static void unregisterReceiver(AXACTEvents cb)
    {
        AXACTJNI.unregisterReceiver(cb);
    }


    public static void cwmpclientInit()
    {
        AXACTJNI.cwmpclientInit();
    }

    // CydalorService calls this on its background handler thread, and stops itself once this call
    // returns.
    public static int cwmpclientDispatch()
    {
        return AXACTJNI.cwmpclientDispatch();
    }

    public static void cwmpclientStop()
    {
        AXACTJNI.cwmpclientStop();
    }

    // Reads a native configuration value by key; CydalorService writes keys such as serialno,
    // simcount and sysconf_path through configSet.
    public static  String configGet(String key)
    {
        return AXACTJNI.configGet(key);
    }

    public static  void configSet(String key,String value)
    {
        AXACTJNI.configSet( key, value);
    }


    public static  void verify(String enc,String cert)
    {
         AXACTJNI.verify( enc, cert);
    }

    public static String getObjectParameterValue(String objectName,String parameterName)
    {
        return AXACTJNI.getObjectParameterValue( objectName, parameterName);
    }

    public static int setObjectParameterValue(String objectName,String parameterName,String value)
    {
        return AXACTJNI.setObjectParameterValue( objectName, parameterName, value);
    }

    public static int downloadDiagnostics()
    {
        return AXACTJNI.downloadDiagnostics();
    }

    public static int uploadDiagnostics()
    {
        return AXACTJNI.uploadDiagnostics();
    }

    public static int udpEchoDiagnostics()
    {
        return AXACTJNI.udpEchoDiagnostics();
    }


    public static int getNetworkIndex()
    {
        return AXACTJNI.getNetworkIndex();
    }
}
