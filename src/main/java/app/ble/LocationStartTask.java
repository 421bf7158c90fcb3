package app.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.location.LastLocationListener;
import app.location.LocationHelper;
import app.location.LocationPlaceholder;
import app.location.LocationUpdateCallback;

import c.f.a.c.d.i.i.e0;
import c.f.a.c.d.i.i.f0;
import c.f.a.c.d.i.i.f_2;
import c.f.a.c.d.i.i.h0;
import c.f.a.c.d.i.i.i0;
import c.f.a.c.d.i.i.i_2;
import c.f.a.c.d.i.i.k0;
import c.f.a.c.d.i.i.m;
import c.f.a.c.d.i.i.p;
import c.f.a.c.d.i.i.u0;
import c.f.a.c.i.y;
import c.f.a.c.m.d0;
import c.f.a.c.m.g_2;
import c.f.a.c.m.h_2;

import com.tallevex.tippy.ble.AppForegroundService;
import com.google.android.gms.internal.location.zzba;
import com.google.android.gms.location.LocationRequest;

import java.util.Objects;
import java.util.TimerTask;

/**
 * Scheduled repeatedly by the alarm; only the first run does any work.
 */
public class LocationStartTask extends TimerTask {
    public final AppForegroundService service;

    @Override
    public void run() {
        // The flag is set and never cleared here, so later timer ticks return at once.
        if (!this.service.locationRequested) {
            this.service.locationRequested = true;

            // callback for get last location request
            final LocationHelper.Callback getLastFixDelegate = new LocationHelper.Callback() {
                // Only 102 starts continuous updates; 100 and 101, sent below for the failure
                // cases, do nothing here.
                public void onResult(int resultCode) {
                    if (resultCode == 102) {
                        LocationHelper instance = LocationHelper.instance;
                        AppForegroundService appService = LocationStartTask.this.service;
                        Context serviceContext = appService.serviceContext;
                        c.f.a.c.i.a locationClient = appService.createLocationClient();
                        Objects.requireNonNull(instance);
                        // Permission and the e_2.I check are repeated because they may have
                        // changed before this result arrived.
                        if (LocationHelper.hasLocationPermission(serviceContext)) {
                            if (!d.i.b.e_2.I(serviceContext)) {
                                // When the check fails a LocationPlaceholder event is posted
                                // instead of requesting updates.
                                j.a.a.c_2.b().f(new LocationPlaceholder());
                            } else {
                                LocationHelper.isGpsEnabled(serviceContext);

                                c.f.a.c.i.b previousCallback = instance.locationCallback;
                                if (previousCallback != null) {
                                    locationClient.d(previousCallback);
                                }

                                instance.locationCallback = null;
                                // instance keeps a single current callback; the previous one is
                                // handed to locationClient before being replaced.
                                instance.locationCallback = new LocationUpdateCallback(instance);
                                LocationRequest request = new LocationRequest();
                                request.c_6 = true;
                                LocationRequest.A(1000L);
                                request.a_4 = 1000L;
                                if (!request.b_4) {
                                    // Only when b_4 is false: (long)(1000 / 6.0) truncates 166.67
                                    // to 166; b is set to 1000 below in every case.
                                    request.b = (long) (1000L / 6.0);
                                }

                                LocationRequest.A(1000L);
                                request.b_4 = true;
                                request.b = 1000L;
                                request.c_4 = 100;
                                c.f.a.c.i.b listener = instance.locationCallback;
                                zzba locationRequest = new zzba(request, zzba.a_4, null, false, false, false, null, false, false,
                                        null, Long.MAX_VALUE);

                                // Throws unless the calling thread has a Looper; the listener
                                // holder is bound to that looper.
                                c.f.a.c.c.a.n(Looper.myLooper() != null, "Can't create handler inside thread that has not called Looper.prepare()");
                                Looper looper = Looper.myLooper();
                                String listenerType = c.f.a.c.i.b.class.getSimpleName();
                                c.f.a.c.c.a.l(listener, "Listener must not be null");
                                c.f.a.c.c.a.l(looper, "Looper must not be null");
                                c.f.a.c.c.a.l(listenerType, "Listener type must not be null");
                                i_2 listenerHolder = new i_2<>(looper, listener, listenerType);
                                c.f.a.c.i.e_2 unregisterTaskMethod = new c.f.a.c.i.e_2(locationClient, listenerHolder);
                                final c.f.a.c.i.d_2 registerTaskMethod = new c.f.a.c.i.d_2(locationClient, unregisterTaskMethod, listener, null, locationRequest, listenerHolder);
                                m registration = new m<>(null);

                                registration.a_6 = registerTaskMethod;
                                registration.b = unregisterTaskMethod;
                                registration.a_5 = listenerHolder;

                                // The same 2436 is passed on as requestCode to i0 and to c below.
                                registration.a = 2436;
                                c.f.a.c.c.a.e(true, "Must set register function");
                                c.f.a.c.c.a.e(registration.b != null, "Must set unregister function");
                                c.f.a.c.c.a.e(registration.a_5 != null, "Must set holder");
                                i_2.a location = registration.a_5.a_6;
                                c.f.a.c.c.a.l(location, "Key must not be null");
                                i_2 key = registration.a_5;
                                int requestCode = registration.a;
                                i0 registerCallbackHandler = new i0(registration, key, null, true, requestCode);
                                k0 unregisterCallbackHandler = new k0(registration, location);
                                Runnable methodCaller = h0.a;
                                c.f.a.c.c.a.l(key.a_6, "Listener has already been released.");
                                c.f.a.c.c.a.l(location, "Listener has already been released.");
                                f_2 setAlarmArch = locationClient.a_11;
                                Objects.requireNonNull(setAlarmArch);
                                h_2<Void> completionSource = new h_2<>();
                                setAlarmArch.c(completionSource, requestCode, locationClient);
                                f0 registrationMethods = new f0(registerCallbackHandler, unregisterCallbackHandler, methodCaller);
                                u0 registerListenerTask = new u0(registrationMethods, completionSource);
                                Handler handler = setAlarmArch.a_16;
                                Message message = handler.obtainMessage(8, new e0(registerListenerTask, setAlarmArch.b_4.get(), locationClient));
                                // Registration is posted to the handler, so it completes after
                                // this method returns.
                                handler.sendMessage(message);
                            }
                        }
                    }
                }
            };

            LocationHelper instance = LocationHelper.instance;

            c.f.a.c.i.a locationClient = this.service.createLocationClient();
            Objects.requireNonNull(instance);
            // Order matters: no permission gives 101; a failed e_2.I check posts a placeholder and
            // gives 100; otherwise the last-location task runs.
            if (!LocationHelper.hasLocationPermission(this.service)) {
                getLastFixDelegate.onResult(101);
            } else if (!d.i.b.e_2.I(this.service)) {
                j.a.a.c_2.b().f(new LocationPlaceholder());
                getLastFixDelegate.onResult(100);
            } else {
                LocationHelper.isGpsEnabled(this.service);
                p.a getTaskMethod = new p.a<>(null);
                getTaskMethod.a_4 = new y(locationClient);
                getTaskMethod.a_7 = 2414;
                g_2 locationTask = locationClient.b(0, getTaskMethod.a());
                // The delegate is wrapped here and attached to the task, so its onResult runs when
                // that task completes.
                LastLocationListener listener = new LastLocationListener(getLastFixDelegate);
                d0 task = (d0) locationTask;
                Objects.requireNonNull(task);
                task.e(c.f.a.c.m.i_2.a, listener);
            }
        }
    }

    public LocationStartTask(AppForegroundService service) {
        super();
        this.service = service;
    }
}
