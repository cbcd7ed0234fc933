/*
 * The device's part that Robolectric leaves out for services: startService and bindService reach
 * the app's own services (declared in the manifest) as on a device. Each service is created once;
 * each started intent is delivered to its onStartCommand, and a bind connects to its onBind binder,
 * both posted to the main thread. Other intents (the billing bind among them) go to Robolectric.
 */
package com.tornedex.lucidpod.standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Set<ServiceConnection> connections = new HashSet<>();
    private static int startId = 0;

    @RealObject
    private Context context;

    /** A new process: no service is running and no client is bound. */
    static void newProcess() {
        services.clear();
        connections.clear();
    }

    /** The running instance of one of the app's services, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> serviceClass) {
        return (T) services.get(serviceClass.getName());
    }

    private boolean isAppService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(context.getPackageName())) {
            return false;
        }
        try {
            context.getPackageManager().getServiceInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Runs on the main thread, where the device creates services. */
    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            ServiceController<? extends Service> controller;
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Known before onCreate: creating runs the main thread's queue, which may start it again.
            service = controller.get();
            services.put(name, service);
            controller.create();
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        if (!isAppService(intent)) {
            return super.startService(intent);
        }
        final Intent command = new Intent(intent);
        // Flags are always 0 and the returned start mode is ignored, while a device acts on it.
        // startId counts across all services and newProcess leaves it, where a device numbers each
        // service's starts separately.
        post(() -> service(command).onStartCommand(command, 0, ++startId));
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        if (!isAppService(intent)) {
            return super.bindService(intent, connection, flags);
        }
        connections.add(connection);
        post(() -> {
            if (connections.contains(connection)) {
                // onBind runs on every bind and flags such as BIND_AUTO_CREATE are ignored, while
                // a device calls onBind once per intent and reuses the binder. Unbinding here
                // never calls onUnbind or destroys the service.
                IBinder binder = service(intent).onBind(intent);
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!connections.remove(connection)) {
            super.unbindService(connection);
        }
    }
}
