// Stand-in playing Android Telecom's part for CallService, which Robolectric lacks; used by tests only.
package com.velvatia.studios.ndial.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.CallAudioState;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccountHandle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.velvatia.studios.ndial.R;
import com.velvatia.studios.ndial.handlingcalls.IncomingCall;
import com.velvatia.studios.ndial.handlingcalls.OngoingCall;
import com.velvatia.studios.ndial.handlingcalls.OutGoingCall;
import com.velvatia.studios.ndial.services.CallService;
import com.velvatia.studios.ndial.services.IncomingCallBanner;
import com.velvatia.studios.ndial.services.OngoingCallNotificationService;
import com.velvatia.studios.ndial.services.TestOutgoingCallCustomNotificationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Plays Telecom's part for CallService: binds it an in-call adapter, hands it calls as
 * ParcelableCalls, sends their state changes as Telecom's updateCall does (a call that turns
 * DISCONNECTED is removed, which onCallRemoved hears; ShadowInCallService.removeCall would not
 * tell it), and answers what the app asks of a call or of the audio (disconnect, hold, answer,
 * conference, route, mute) the way Telecom would, keeping a log of the requests. The overlay
 * services are bound to their real binders; the banner's and CallService's controllers are kept.
 */
public class Telecom {
    public static final PhoneAccountHandle SIM = new PhoneAccountHandle(
            new ComponentName("com.android.phone", "TelephonyConnectionService"), "1");
    private static final int MSG_SET_IN_CALL_ADAPTER = 1, MSG_UPDATE_CALL = 3, MSG_ON_CALL_AUDIO_STATE_CHANGED = 5;
    /**
     * The supported routes are fixed to earpiece, speaker and Bluetooth, while Telecom builds this
     * mask from the routes the device actually has at the time, adding wired headset when one is
     * plugged in.
     */
    private static final int ROUTES = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH;

    public final ServiceController<CallService> controller;
    public final CallService service;
    public final ServiceController<IncomingCallBanner> banner = Robolectric.buildService(IncomingCallBanner.class);
    public final List<String> requests = new ArrayList<>();
    private final Map<String, ParcelableCall> parcels = new HashMap<>();
    private int route = CallAudioState.ROUTE_EARPIECE;
    private boolean muted;

    public Telecom() {
        for (Class<?> c : new Class<?>[]{CallService.class, OngoingCall.class, OutGoingCall.class, IncomingCall.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        NDialStart.registerProviders();
        NDialStart.holdDialerRole();
        for (ServiceController<? extends Service> c : List.of(Robolectric.buildService(OngoingCallNotificationService.class),
                Robolectric.buildService(TestOutgoingCallCustomNotificationService.class), banner)) {
            Service overlay = c.create().get();
            Intent intent = new Intent(NDialStart.application(), overlay.getClass());
            shadowOf(NDialStart.application()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), overlay.onBind(intent));
        }
        controller = Robolectric.buildService(CallService.class).create();
        service = controller.get();
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    requests.add(method.getName() + (args == null ? "" : " " + args[0]) + (args != null && args.length > 1 ? " " + args[1] : ""));
                    reply(method.getName(), args);
                    return null;
                });
        send(MSG_SET_IN_CALL_ADAPTER, adapter);
        send(MSG_ON_CALL_AUDIO_STATE_CHANGED, new CallAudioState(muted, route, ROUTES));
        idle();
    }

    private void send(int what, Object obj) {
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /** Hands CallService a new call in the given state, as Telecom's addCall does; a null number is withheld. */
    public Call add(String number, int state) {
        String id = String.valueOf(parcels.size() + 1);
        ParcelableCall parcel = new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null)).setAccountHandle(SIM)
                .setDisconnectCause(new DisconnectCause(DisconnectCause.UNKNOWN))
                .setChildCallIds(Collections.emptyList()).setConferenceableCallIds(Collections.emptyList())
                .createParcelableCall();
        parcels.put(id, parcel);
        shadowOf(service).addCall(parcel);
        idle();
        return find(id);
    }

    /** Sends the call's new state as Telecom's updateCall does. */
    public void setState(Call call, int state) {
        String id = shadowOf(call).getId();
        // A call set to DISCONNECTED through this method always carries cause LOCAL, whereas
        // Telecom passes on the cause that the connection reported.
        setState(id, state, state == Call.STATE_DISCONNECTED ? DisconnectCause.LOCAL : DisconnectCause.UNKNOWN);
        idle();
    }

    /** Disconnects the call for the given DisconnectCause code, as Telecom's updateCall does. */
    public void disconnect(Call call, int cause) {
        setState(shadowOf(call).getId(), Call.STATE_DISCONNECTED, cause);
        idle();
    }

    private void setState(String id, int state, int cause) {
        ParcelableCall parcel = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(parcels.get(id))
                .setState(state).setDisconnectCause(new DisconnectCause(cause)).createParcelableCall();
        parcels.put(id, parcel);
        send(MSG_UPDATE_CALL, parcel);
    }

    private void reply(String request, Object[] args) {
        // Each request changes the call's state at once, in the same turn, while Telecom changes
        // it only after the connection service reports the change. Requests not listed here, such
        // as DTMF tones or splitting a conference, are only logged and change nothing, whereas
        // Telecom acts on them.
        switch (request) {
            case "disconnectCall": case "rejectCall":
                setState((String) args[0], Call.STATE_DISCONNECTED, DisconnectCause.LOCAL);
                break;
            case "holdCall":
                setState((String) args[0], Call.STATE_HOLDING, DisconnectCause.UNKNOWN);
                break;
            case "unholdCall": case "answerCall":
                setState((String) args[0], Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
                break;
            case "setAudioRoute":
                route = (Integer) args[0];
                send(MSG_ON_CALL_AUDIO_STATE_CHANGED, new CallAudioState(muted, route, ROUTES));
                break;
            case "mute":
                muted = (Boolean) args[0];
                send(MSG_ON_CALL_AUDIO_STATE_CHANGED, new CallAudioState(muted, route, ROUTES));
                break;
            case "conference":
                // Merging here only makes both calls active. On a phone, Telecom instead reports a
                // separate conference call that holds the two calls as its children.
                setState((String) args[0], Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
                setState((String) args[1], Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
                break;
        }
    }

    private Call find(String id) {
        for (Call call : service.getCalls()) {
            if (shadowOf(call).getId().equals(id)) {
                return call;
            }
        }
        return null;
    }

    /** Connects a Bluetooth headset, as the user pairing one would. */
    public static void connectHeadset(String name) {
        shadowOf(NDialStart.application()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Set.of(device));
        shadowOf(bluetooth).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(bluetooth).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** The overlay windows shown, such as the incoming call banner. */
    public static List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(NDialStart.application().getSystemService(WindowManager.class));
        return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the next started intent names, as the system would. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = shadowOf(NDialStart.application()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        NDialStart.idleUntil(() -> false, 300);
        return controller;
    }

    /** Dials the number and lets the call turn active: the ongoing screen, once its load is done. */
    public ActivityController<OngoingCall> ongoingCall(String number) {
        Call call = add(number, Call.STATE_DIALING);
        OutGoingCall outgoing = open(OutGoingCall.class).get();
        NDialStart.idleUntil(() -> shown(outgoing, R.id.outGoingCallerNameTextView).length() > 0, 3000);
        setState(call, Call.STATE_ACTIVE);
        ActivityController<OngoingCall> ongoing = open(OngoingCall.class);
        NDialStart.idleUntil(() -> shown(ongoing.get(), R.id.ongoingCallerNameTextView).length() > 0, 3000);
        return ongoing;
    }

    public static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
