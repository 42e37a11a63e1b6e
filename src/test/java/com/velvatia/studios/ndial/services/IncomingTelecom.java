package com.velvatia.studios.ndial.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccountHandle;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.velvatia.studios.ndial.stubs.NDialStart;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Does Telecom's part for the tests: binds CallService, hands it calls and their changes as
 * ParcelableCalls, and records what the app asks of the calls ("answerCall call1", ...).
 */
public class IncomingTelecom {
    public final List<String> requests = new ArrayList<>();
    public final ServiceController<CallService> controller = Robolectric.buildService(CallService.class);
    public final CallService service = controller.get();
    public final ServiceController<IncomingCallBanner> banner = bound(IncomingCallBanner.class);
    private final IInCallService inCallService;
    private int calls;

    public IncomingTelecom() throws Exception {
        bound(OngoingCallNotificationService.class);
        bound(TestOutgoingCallCustomNotificationService.class);
        controller.create();
        inCallService = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        inCallService.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    requests.add(method.getName() + " " + args[0]);
                    return null;
                }));
        NDialStart.idleUntil(() -> true, 0);
    }

    /** Builds the service and lets a bind to it get its binder, as the app's screens bind it. */
    private static <T extends Service> ServiceController<T> bound(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        Application app = NDialStart.application();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        return controller;
    }

    /** A new call from the number, in the given state, on SIM subscription 1. */
    public String add(String number, int state) throws Exception {
        String id = "call" + ++calls;
        inCallService.addCall(call(id, number, state, null));
        NDialStart.idleUntil(() -> true, 0);
        return id;
    }

    /** Telecom's update of the call: its new state and, once disconnected, why. */
    public void update(String id, String number, int state, DisconnectCause cause) throws Exception {
        inCallService.updateCall(call(id, number, state, cause));
        NDialStart.idleUntil(() -> true, 0);
    }

    private static ParcelableCall call(String id, String number, int state, DisconnectCause cause) {
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null))
                .setAccountHandle(new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "1"))
                .setDisconnectCause(cause).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).setCannedSmsResponses(Collections.emptyList())
                .createParcelableCall();
    }

    /** The overlay windows shown, such as the incoming call banner. */
    public static List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(NDialStart.application().getSystemService(WindowManager.class));
        return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }
}
