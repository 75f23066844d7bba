/*
 * Hosts the native CWMP client in an Android service and relays its events to app listeners. The
 * static block loads the native library. Only if that load worked, onCreate records permission
 * grants, writes device identity and settings into native config, starts a background
 * HandlerThread and registers an AXACTEventsListener. A start request while not running applies
 * the key, certificate and wake-lock extras and posts one message, whose handler blocks in
 * cwmpclientDispatch; when that returns the service stops itself and tells diagnostics listeners.
 * Two synchronized listener lists receive results on the caller's thread. onDestroy detaches
 * native callbacks, stops the client, quits the looper and releases any wake lock.
 */
package com.cydalor.axact;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"CanBeFinal", "WeakerAccess", "unused"})
public class CydalorService extends Service  {
    private static final String TAG = "com.cydalor.axact";

    // Set once by the static initializer; when false, onCreate, onStartCommand and stopService
    // skip every native call.
    private static boolean hasLibrary = false;
    // Static, so every instance in the process shares it. It is set once a dispatch message is
    // posted and cleared in stopService, and while set it stops another start request from posting
    // a second one.
    private static boolean isRunning = false;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private final IBinder mBinder = new LocalBinder();

    // Both start empty and are filled from the "key" and "cert" Intent extras; integratorCert also
    // names the asset copied into the cwmp folder.
    private  String integratorKey = "";
    private  String integratorCert = "";
    private PowerManager.WakeLock wakeLock = null;
    // Becomes true only from an "enableWakeLock" extra equal to "on" in any case, and nothing sets
    // it back to false; startServiceInternals passes it to native config as "On" or "Off".
    @SuppressWarnings("FieldCanBeLocal")
    private boolean enableWakeLock = false;
    // True only after onCreate finished all native setup; onStartCommand reruns
    // startServiceInternals only in that case.
    private boolean serviceCreated = false;

    // Grants are read once in onCreate, so a permission granted later is seen only when the
    // service is created again.
    private boolean permPhoneState= false;
    private boolean permLocation = false;
    private boolean permStorage = false;

    // The wrapped lists lock each single call, but every method that iterates or does
    // contains-then-add also locks the list itself. Iterating a synchronized list needs its
    // monitor, and the same lock makes the check and the change one step.
    private List<CydalorEventsListener> listeners = Collections.synchronizedList(new ArrayList<CydalorEventsListener>());
    private List<CydalorDiagnosticsEventsListener> dListeners = Collections.synchronizedList(new ArrayList<CydalorDiagnosticsEventsListener>());
    // Created in onCreate and passed to native code; stopService clears and unregisters this same
    // instance.
    public  AXACTEventsListener axactListener;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the background thread and holds it for as long as cwmpclientDispatch runs.
         * Start requests that arrive meanwhile are skipped, so none of them keeps the service alive.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "CydalorService handle message.");
            AXACT.cwmpclientDispatch();
            Log.d(TAG,"AXACT stopped.");
            // With no clients still bound, stopSelf leads to onDestroy and stopService;
            // publishServiceStopped then runs on this background thread.
            stopSelf();
            publishServiceStopped();
        }
    }

    static {
        // Android maps the name to libaxact_shared.so. On failure hasLibrary stays false, and the
        // service makes no native calls.
        try {
            System.loadLibrary("axact_shared");
            hasLibrary = true;
        }
        catch(UnsatisfiedLinkError ex) {
        Log.e(TAG,"could not load native library");
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        if (hasLibrary)
        {
            // A flag is true only when every permission listed for it is granted; for example,
            // storage needs both read and write external storage.
            permPhoneState =  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
            permStorage =  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                           (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            permLocation = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  &&
                           (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ;
            // Used only for the log below; a missing network or wake-lock permission does not stop
            // native startup.
            boolean permNetwork = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) &&
                                  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) &&
                                  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) &&
                                  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) &&
                                  (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);
            if (!permNetwork ||
                !permPhoneState ||
                !permStorage ||
                !permLocation)
            {
                Log.d(TAG,"CydalorService will run without privilege");
            }
            Log.d(TAG,String.format("PhoneState:%b Storage:%b Location:%b",permPhoneState,permStorage,permLocation));
            Log.d(TAG,"CydalorService created.");
            // Runs before the HandlerThread and listener exist, so it only writes native config
            // from telephony and file paths.
            startServiceInternals();
            // Start up the thread running the service.  Note that we create a
            // separate thread because the service normally runs in the process's
            // main thread, which we don't want to block.  We also make it
            // background priority so CPU-intensive work will not disrupt our UI.
            HandlerThread thread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = thread.getLooper();
            // getLooper waits until the new thread has prepared its looper, so this handler is
            // ready before onStartCommand posts to it.
            mServiceHandler = new ServiceHandler(mServiceLooper);

            axactListener = new AXACTEventsListener(this);
            AXACT.cwmpclientInit();

            // Registered after cwmpclientInit; the instance is kept in axactListener so
            // stopService can clear and unregister it.
            AXACT.registerEventsListener(axactListener);
            Log.d(TAG,"AXACT has initialized.");
            serviceCreated = true;
            return;
        }

        // Without the library, no handler, looper or listener is created, and onStartCommand posts
        // nothing.
        Log.e(TAG,"CydalorService could not be created, native code is not supported");
    }

    // These report the grants read in onCreate; all are false if the library failed to load.
    public boolean hasReadPhonePermission()
    {
        return permPhoneState;
    }

    public boolean hasStoragePermission()
    {
        return permStorage;
    }

    public boolean hasLocationPermission()
    {
        return permLocation;
    }
    // A failure while clearing or unregistering the listener is logged and still lets
    // cwmpclientStop, the looper quit and the wake-lock release run.
    private void stopService()
    {
        Log.d(TAG,"stopService");
        if (hasLibrary)
        {
            try {
                axactListener.clear();
                AXACT.unregisterReceiver(axactListener);
            }
            catch(Exception e) {
            Log.e(TAG,e.getMessage());
            }
            AXACT.cwmpclientStop();
            // A dispatch message already queued still runs, so listeners hear serviceStopped.
            mServiceLooper.quitSafely();
            if (wakeLock!=null)
                wakeLock.release();
            // Cleared so a later start request, for example after a START_STICKY restart, posts a
            // new dispatch message.
            isRunning = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        stopService();
    }

    // Creates files/cwmp if it is absent and copies the certificate asset into it; a failure is
    // only logged, which leaves no certificate file.
    private void createCWMP()
    {
        try {
            File cwmpFolder = new File(getFilesDir(), "cwmp");
            if(!cwmpFolder.exists()){
                cwmpFolder.mkdir();
            }

            // copyCrt puts the asset named by integratorCert inside the cwmp folder.
            copyCrt(integratorCert,cwmpFolder);
        }
        catch(Exception ex)
        {
            Log.e(TAG,ex.getMessage());
        }

    }


    // Finds predictedMethodName(int) by reflection on the runtime TelephonyManager class and calls
    // it with slotID. It returns "" when the call fails or yields null. Without READ_PHONE_STATE
    // it returns ANDROID_ID instead, which is the same for every slot.
    private String  getFromTelephonyManagerBySlot(Context context, String predictedMethodName, int slotID) {

        //get imei from slot
        String imei = "";
        if (!hasReadPhonePermission()) {
            imei =  Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            return imei;

        }

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass;


        try {
            // forName on the object's own class name gives the runtime class, so getMethod also
            // finds public methods that the concrete class declares.
            telephonyClass = Class.forName(telephony.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephony, obParameter);

            if (ob_phone != null) {
                imei = ob_phone.toString();
            }

        } catch (Exception e) {
            // Any failure here, such as a missing method or an exception thrown inside it, leaves
            // imei as "".
            e.printStackTrace();
        }

        return imei;
    }

    // Counts 2 when slot 0 and slot 1 give different ids, else 1. Example: ids "A" and "B" give 2.
    // Two failed lookups both give "", so 1. Without phone permission both slots return the same
    // ANDROID_ID, so 1.
    private int simCount()
    {
        int count = 1;
        try {
            //check for dual sim
            String imeiSIM1 = getFromTelephonyManagerBySlot(this, "getDeviceId", 0);
            String imeiSIM2 = getFromTelephonyManagerBySlot(this, "getDeviceId", 1);
            if (!imeiSIM1.equals(imeiSIM2)) {
                count = 2;
            }
        }
        catch(Exception e) {
        e.printStackTrace();
        }
        return count;
    }


    private void startServiceInternals()
    {
        String IMEI = getFromTelephonyManagerBySlot(this, "getDeviceId", 0);
        Log.d(TAG,String.format("Detected device IMEI:%s",IMEI));

        AXACT.cwmpclientInit();
        // serialno is slot 0's id, ANDROID_ID without phone permission, or "" if reflection
        // failed.
        AXACT.configSet("serialno",IMEI);

        //check for dual sim
        AXACT.configSet("simcount",String.valueOf(simCount()));
        // simCount runs both lookups again here; when it returns 2, slot 1's id is stored as
        // imei2.
        if (simCount() > 1)
        {
            String IMEI2 = getFromTelephonyManagerBySlot(this, "getDeviceId", 1);
            AXACT.configSet("imei2",IMEI2);
        }

        String version="3.2.6abreaq013r9";
        // The app's private files directory, which is also the root of the cwmp certificate
        // folder.
        String PATH = getFilesDir().getAbsolutePath();
        AXACT.configSet("sysconf_path",PATH);

        AXACT.configSet("swversion",version);
        AXACT.configSet("integratorkey",integratorKey);
        AXACT.configSet("integratorCert",integratorCert);
        AXACT.configSet("enableWakeLock",enableWakeLock?"On":"Off");

        Log.d(TAG,"Started AXACT service internals:" + version);
    }

    // Copies the asset named filename into cwmpFolder and overwrites any existing file.
    // try-with-resources closes both streams. Errors are only logged and can leave a partial file.
    private void copyCrt(String filename,File cwmpFolder)
    {
        AssetManager assetManager  = getAssets();

        File destFile = new File(cwmpFolder.getAbsolutePath(),filename);
        Log.d(TAG,"CA Certs: " + destFile.getAbsolutePath());
        try (InputStream in = assetManager.open(filename);
             OutputStream out = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and only the bytes read are written; for example,
            // a 2500-byte asset is written as 1024, 1024 and 452.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,ex.getMessage());
        }
    }


    // The hasLibrary and !isRunning checks below nest, so work happens only when the library is
    // loaded and no dispatch is posted yet. Other requests only log and return START_STICKY.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"onStartCommand received");
        if (isRunning)
            Log.e(TAG,"Service is already running");

            if (hasLibrary)
            if (!isRunning)
            {
                if (serviceCreated)
                    startServiceInternals();

                if (intent!=null) {
                    if (intent.hasExtra("key")) {
                        // cert is read only inside the key branch; without a key, cert is ignored
                        // and neither the certificate copy nor verify runs.
                        integratorKey =  intent.getExtras().getString("key");
                        if (intent.hasExtra("cert")) {
                            integratorCert =  intent.getExtras().getString("cert");
                        }

                        // Runs before verify, so the certificate is already in files/cwmp when
                        // verify gets its name. Exceptions from verify are swallowed and startup
                        // continues.
                        createCWMP();
                        //noinspection EmptyCatchBlock
                        try {
                            AXACT.verify(integratorKey,integratorCert);
                        }
                        catch(Exception e)
                        {
                        //ignore
                        }
                    }
                    if (intent.hasExtra("enableWakeLock")) {
                        // Any value other than "on", ignoring case, leaves the flag as it was
                        // instead of clearing it.
                        if (intent.getExtras().getString("enableWakeLock").equalsIgnoreCase("on"))
                            enableWakeLock = true;
                        Log.d(TAG,"IntentEnableWakeLock: " + intent.getExtras().getString("enableWakeLock"));
                    }

                }

                if (enableWakeLock) {
                    Log.d(TAG,"AXACT WakeLock enabled");
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off; it is
                    // acquired with no timeout and released in stopService.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"CydalorServiceWakelockTag");
                    wakeLock.acquire();

                }
                else
                {
                    Log.d(TAG,"AXACT WakeLock disabled");
                }
                // For the first start request, send a message to start a job, with its start ID
                Message msg = mServiceHandler.obtainMessage();
                // The start id travels in arg1, but handleMessage never reads it and calls
                // stopSelf with no id.
                msg.arg1 = startId;
                mServiceHandler.sendMessage(msg);

                // Because the flag is static, it also blocks starts on a later instance until
                // stopService clears it.
                isRunning = true;
            }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    // Lets a client in the same process that binds through onBind reach this instance directly, to
    // register listeners or read permission flags.
    public class LocalBinder extends Binder {
        public CydalorService getServiceInstance() {
            return CydalorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        return mBinder;
    }

    // Receives final diagnostic results and configured notices. Callbacks run while the list is
    // locked, on whatever thread called the publishing method.
    public interface CydalorEventsListener
    {
        void downloadDiagnosticsResult(long speed);
        void uploadDiagnosticsResult(long speed);
        void udpEchoDiagnosticsResult(long avgRTT);

        void downloadConfigured();
        void udpEchoConfigured();
        void uploadConfigured();
    }

    // Receives progress values, extended UDP results, flow phases and the stop notice;
    // serviceStopped comes from the handler thread after dispatch returns.
    public interface CydalorDiagnosticsEventsListener
    {
        void inProgressDownloadResult(float mbps);
        void inProgressUploadResult(float mbps);
        void udpEchoDiagnosticsResultEx(float packetloss,float jitter);
        void inProgressUDPResult(int last);
        void serviceStopped();
        void diagnosticFlow(DiagnosticFlowState state);

    }

    // Ignores a listener that is already registered, judged by equals; holding the list lock makes
    // the check and the add one step.
    public void registerEventsListener(CydalorEventsListener listener)
    {
        synchronized(listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    // Registration blocks duplicates, so removing the first equal entry removes the only one.
    public void unregisterEventsListener(CydalorEventsListener listener)
    {
        synchronized(listeners) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    public void registerDiagnosticsEventsListener(CydalorDiagnosticsEventsListener listener)
    {
        synchronized(dListeners) {
            if (!dListeners.contains(listener))
                dListeners.add(listener);
        }
    }

    public void unregisterDiagnosticsEventsListener(CydalorDiagnosticsEventsListener listener)
    {
        synchronized(dListeners) {
            if (dListeners.contains(listener))
                dListeners.remove(listener);
        }
    }

    // Returns true when PermissionUtils issued a permission request, and false when nothing was
    // left to ask.
    public static boolean verifyServicePermission(Activity context)
    {
        return PermissionUtils.validate(context);
	}


    // Delivers on the caller's thread in registration order while holding the list lock, so
    // registrations from other threads wait until every listener has returned.
    public void publishUdpDiagnosticsResult(long avgRTT)
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.udpEchoDiagnosticsResult(avgRTT);
            }
        }
    }

    public void publishDownloadDiagnosticsResult(long speed)
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.downloadDiagnosticsResult(speed);
            }
        }
    }

    public void publishUploadDiagnosticsResult(long speed)
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.uploadDiagnosticsResult(speed);
            }
        }
    }

    // Only calls each listener's downloadConfigured and always returns 0; it makes no native call.
    public int downloadDiagnostics()
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.downloadConfigured();
            }
        }
        return 0;
    }

    // Only notifies each listener's uploadConfigured and always returns 0.
    public int uploadDiagnostics()
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.uploadConfigured();
            }
        }
        return 0;
    }

    // Only notifies each listener's udpEchoConfigured and always returns 0.
    public int udpEchoDiagnostics()
    {
        synchronized(listeners) {
            for (CydalorEventsListener listener : listeners) {
                listener.udpEchoConfigured();
            }
        }
        return 0;
    }

    // Passes each value unchanged to every diagnostics listener under the dListeners lock, as the
    // other diagnostics publishers below do.
    public void publishInProgressDownloadResult(float speed)
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.inProgressDownloadResult(speed);
            }
        }
    }

    public void publishInProgressUploadResult(float speed)
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.inProgressUploadResult(speed);
            }
        }
    }

    public void publishInProgressUDPResult(int last)
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.inProgressUDPResult(last);
            }
        }
    }

    // Passes both values through in the same order they arrive.
    public void publishUdpEchoDiagnosticsResultEx(float packetloss,float jitter)
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.udpEchoDiagnosticsResultEx(packetloss,jitter);
            }
        }
    }

    // Private; it fires only from handleMessage after cwmpclientDispatch returns.
    private void publishServiceStopped()
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.serviceStopped();
            }
        }
    }

    // Passes a flow phase such as BEGINNING or END to every diagnostics listener in registration
    // order.
    public void publishDiagnosticFlow(DiagnosticFlowState state)
    {
        synchronized(dListeners) {
            for (CydalorDiagnosticsEventsListener listener : dListeners) {
                listener.diagnosticFlow(state);
            }
        }
    }




}
