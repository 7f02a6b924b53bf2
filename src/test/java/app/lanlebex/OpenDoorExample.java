/*
 * Runs LanleBexPlugin as a Flutter app would, with a Host that stands in for the engine and the
 * Dart side. The engine's messenger files channel handlers in a map, an activity binding collects
 * result listeners, and lists collect method replies and stream events. LanleBexPluginTest reuses
 * Host and door; door builds fake locks whose GATT uses the same service and characteristic UUIDs
 * that openDoor sends. The run test reads its input from system properties, creates the doors,
 * sets the adapter and calls one method. It answers an enable request if one was started, advances
 * virtual time until an event or 60 s, and prints replies, events and what each door received.
 */
package app.lanlebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import lock.DoorLock;

/**
 * The start: plays the Flutter host for LanleBexPlugin, as an app does, with the input given as -D
 * properties (see README), and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorExample {
    /**
     * Each UUID can be overridden by a -D property of the same name; the fake door's GATT and
     * openDoor's arguments both read these constants, so the two always agree.
     */
    static final String SERVICE = System.getProperty("deviceServiceUuid", "0000fff0-0000-1000-8000-00805f9b34fb");
    static final String WRITE = System.getProperty("deviceWriteUuid", "0000fff2-0000-1000-8000-00805f9b34fb");
    static final String NOTIFY = System.getProperty("deviceNotifyUuid", "0000fff1-0000-1000-8000-00805f9b34fb");

    /** The host's part: the engine with its messenger, the activity with its binding, the Dart side. */
    static class Host {
        /**
         * Filled through the messenger handlers::put, so each handler is found by channel name;
         * clearing a handler leaves the key with a null value.
         */
        final Map<String, Object> handlers = new HashMap<>();
        /**
         * Every binding this Host makes adds to this one list, so listeners from earlier bindings
         * stay until a caller clears it.
         */
        final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        /**
         * Replies are recorded in the order they arrive, which differs from the order of calls
         * when a reply waits for an activity result.
         */
        final List<Object> replies = new ArrayList<>();
        /**
         * Filled only once the constructor's onListen has handed events::add to the plugin as the
         * sink.
         */
        final List<Object> events = new ArrayList<>();
        final LanleBexPlugin plugin = new LanleBexPlugin();
        final FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), handlers::put);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        /**
         * Engine first, since onAttachedToEngine is what puts the stream handler into handlers for
         * the line below to fetch.
         */
        Host() {
            plugin.onAttachedToEngine(engine);
            plugin.onAttachedToActivity(binding(activity));
            ((EventChannel.StreamHandler) handlers.get("blue_open_door_event")).onListen(null, events::add);
        }

        ActivityPluginBinding binding(Activity bound) {
            return new ActivityPluginBinding() {
                @Override
                public Activity getActivity() {
                    return bound;
                }

                @Override
                public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                    listeners.add(listener);
                }
            };
        }

        void call(String method, Map<String, Object> arguments) {
            // If no handler is registered, for example after onDetachedFromEngine, the next line
            // throws a NullPointerException.
            MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get("blue_open_door");
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                // Each call gets its own Result, so a second reply to one call throws, while
                // replies to different calls are all recorded.
                boolean replied;

                @Override
                public void success(Object result) {
                    reply(result);
                }

                @Override
                public void notImplemented() {
                    reply("notImplemented");
                }

                /** As the engine does, a call takes one reply. */
                private void reply(Object reply) {
                    if (replied) {
                        throw new IllegalStateException("Reply already submitted");
                    }
                    replied = true;
                    replies.add(reply);
                }
            });
        }

        void openDoor(String name, String key) {
            // Packs the device name and key with the three UUIDs into the map that the openDoor
            // call carries.
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("deviceName", name);
            arguments.put("deviceServiceUuid", SERVICE);
            arguments.put("deviceWriteUuid", WRITE);
            arguments.put("deviceNotifyUuid", NOTIFY);
            arguments.put("deviceKeyContent", key);
            call("openDoor", arguments);
        }

        /** The activity's result, handed to the listeners as the engine does; true when one consumed it. */
        boolean activityResult(int requestCode, int resultCode) {
            boolean consumed = false;
            for (PluginRegistry.ActivityResultListener listener : listeners) {
                // The |= operator is used instead of || so that every listener sees the result
                // even after an earlier one consumed it; the intent passed is always null.
                consumed |= listener.onActivityResult(requestCode, resultCode, null);
            }
            return consumed;
        }

        /** Advances the main looper until the next event or the bound of virtual time. */
        void runUntilEvent(long boundMs) {
            int before = events.size();
            // The bound is checked before each 100 ms step, so a 5000 ms bound allows at most 50
            // steps. Time can run up to 100 ms past the event before the loop notices. If no event
            // comes, the method simply returns.
            for (long ms = 0; events.size() == before && ms < boundMs; ms += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }

    static DoorLock door(String name, DoorLock.Mode mode) {
        // Turns the adapter on so the plugin can scan; run() later sets the adapter again from
        // bluetoothOn.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The last address byte is the low byte of the name's hashCode, so a name always gets the
        // same address, and names with equal low bytes share one.
        String address = String.format("00:11:22:33:44:%02X", name.hashCode() & 0xff);
        return new DoorLock(name, address, UUID.fromString(SERVICE), UUID.fromString(WRITE), UUID.fromString(NOTIFY), mode);
    }

    @Test
    public void run() {
        List<DoorLock> doors = new ArrayList<>();
        // Entries are name or name:mode, separated by commas, e.g. GATE-01,GATE-02:refuses_writes.
        // Empty entries, such as the single one from the empty default, are skipped, and an
        // unknown mode makes valueOf throw.
        for (String door : System.getProperty("doors", "").split(",")) {
            if (!door.isEmpty()) {
                String[] nameAndMode = door.split(":");
                doors.add(door(nameAndMode[0], nameAndMode.length > 1
                        ? DoorLock.Mode.valueOf(nameAndMode[1].toUpperCase()) : DoorLock.Mode.WORKING));
            }
        }
        // This must come after the doors, because door() always turns the adapter on.
        // Boolean.getBoolean is true only when the property text is true, in any letter case.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(Boolean.getBoolean("bluetoothOn"));
        Host host = new Host();
        String method = System.getProperty("method", "openDoor");
        if (method.equals("openDoor")) {
            // Without -DdeviceName the name is null; the key defaults to an empty string.
            host.openDoor(System.getProperty("deviceName"), System.getProperty("deviceKeyContent", ""));
        } else {
            host.call(method, null);
        }
        // Only the first started activity is examined; an enable request gets the answer from
        // -DuserAccepts, sent under the plugin's request code.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("activity started: " + started.getAction());
            if (started.getAction().equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
                boolean accept = Boolean.getBoolean("userAccepts");
                System.out.println("user " + (accept ? "accepts" : "refuses") + ", result consumed: "
                        + host.activityResult(LanleBexPlugin.REQUEST_ENABLE_CODE, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
            }
        }
        host.runUntilEvent(60000);
        System.out.println("replies: " + host.replies);
        System.out.println("events: " + host.events);
        for (DoorLock door : doors) {
            StringBuilder hex = new StringBuilder();
            for (byte b : door.received()) {
                // Each received byte is printed as two lowercase hex digits.
                hex.append(String.format("%02x", b));
            }
            System.out.println("door " + door.device.getName() + " received: " + hex + " in " + door.packets.size() + " packets");
        }
    }
}
