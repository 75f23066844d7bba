package br.com.gartenex.axactwrapper.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cydalor.axact.CydalorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android system's part for CydalorService, which Robolectric does not start by itself: the
 * device has an ANDROID_ID, bindService hands on the service's binder, each start request reaches
 * onStartCommand, and a stop request destroys the service.
 */
public class ServiceHost {

    private final Application app;
    private final ServiceController<CydalorService> controller;
    private int startId = 0;

    public ServiceHost(Application app) {
        this.app = app;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent intent = new Intent(app, CydalorService.class);
        controller = Robolectric.buildService(CydalorService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
    }

    /** Delivers what the app asked of the system since the last call, then its connections. */
    public void deliver() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (startId == 0) controller.create();
            controller.withIntent(started).startCommand(0, ++startId);
        }
        if (shadowOf(app).getNextStoppedService() != null && startId > 0) {
            controller.destroy();
            startId = 0;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
