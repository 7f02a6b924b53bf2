/*
 * Drives LanleBexPlugin through an OpenDoorExample.Host under Robolectric, with fake doors built
 * by OpenDoorExample.door. Each test gets a fresh Host that is already attached to engine and
 * activity and already listening on the event channel. The test then moves virtual time with idle
 * or runUntilEvent. It checks the event list, the method replies, the activities started and the
 * GATT clients Robolectric recorded. Several deadlines are checked one millisecond before and
 * exactly at the due time.
 */
package app.lanlebex;

import static app.lanlebex.OpenDoorExample.door;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lock.DoorLock;

@RunWith(RobolectricTestRunner.class)
public class LanleBexPluginTest {
    /** 25 bytes: 0 to 24. */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718";
    /**
     * JUnit makes a new instance for each test method, so every test starts from a newly attached
     * plugin with empty replies, events and listeners.
     */
    private final OpenDoorExample.Host host = new OpenDoorExample.Host();

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of virtual time; the BLE manager
        // posts its scan stop, connect timeout and packet pacing there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int connectAttempts(DoorLock door) {
        // Each connectGatt adds one recorded GATT client, closed ones included, so the count
        // equals the number of connect attempts made on this device.
        return shadowOf(door.device).getBluetoothGatts().size();
    }

    private static boolean scanning() {
        // True while the default adapter's LE scanner holds any active scan; stopping the scan
        // removes it.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void attachesToEngineAndActivityAndReleasesOnDetach() {
        // The engine binding's messenger files each handler under its channel name, so the plugin
        // itself must serve both the method and the event channel.
        assertSame(host.plugin, host.handlers.get("blue_open_door"));
        assertSame(host.plugin, host.handlers.get("blue_open_door_event"));
        assertEquals(List.of(host.plugin), host.listeners);
        door("GATE-01", DoorLock.Mode.WORKING);
        host.openDoor("GATE-01", KEY);
        assertTrue(scanning());
        // Detaching must put null under the method channel's name and stop the scan that openDoor
        // started just before.
        host.plugin.onDetachedFromEngine(host.engine);
        assertNull(host.handlers.get("blue_open_door"));
        assertFalse(scanning());
    }

    @Test
    public void newActivityAndBindingTakeOverAfterConfigChange() {
        host.plugin.onDetachedFromActivityForConfigChanges();
        // Clearing stands for the old binding going away; only a listener added through the new
        // binding can consume the result below.
        host.listeners.clear();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        host.plugin.onReattachedToActivityForConfigChanges(host.binding(next));
        host.call("openBluetooth", null);
        // The request must go to the activity from the new binding, not the one the constructor
        // attached.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(next).getNextStartedActivity().getAction());
        assertTrue(host.activityResult(LanleBexPlugin.REQUEST_ENABLE_CODE, Activity.RESULT_OK));
        assertEquals(List.of(true), host.replies);
    }

    @Test
    public void openDoorWritesKeyInPacketsThenReportsAndDisconnects() {
        DoorLock door = door("GATE-01", DoorLock.Mode.WORKING);
        host.openDoor("GATE-01", KEY);
        host.runUntilEvent(5000);
        // Success arrives as an event with result 1 and no msg; openDoor sends no method reply, as
        // the last assertion checks.
        assertEquals(List.of(Map.of("result", 1)), host.events);
        byte[] key = new byte[25];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) i;
        }
        assertArrayEquals(key, door.received());
        // The 25 key bytes go out as one full 20-byte packet, then the remaining 5.
        assertEquals(List.of(20, 5), door.packets.stream().map(packet -> packet.length).toList());
        // One more second lets the disconnect after the write happen; the only recorded GATT must
        // end disconnected and no reconnect may follow.
        idle(1000);
        assertFalse(shadowOf(shadowOf(door.device).getBluetoothGatts().get(0)).isConnected());
        assertEquals("no reconnect after the write succeeded", 1, connectAttempts(door));
        assertTrue(host.replies.isEmpty());
    }

    @Test
    public void openDoorReportsNotFoundAfterTwoRoundsAndRestartEachTime() {
        // GATE-010 merely starts with the searched name, so the test expects an exact name match
        // and no door to be found.
        door("GATE-010", DoorLock.Mode.WORKING);
        host.openDoor("GATE-01", KEY);
        // The first not-found event is due exactly 10800 ms after the call: none at 10799, one at
        // 10800.
        idle(10799);
        assertTrue(host.events.isEmpty());
        idle(1);
        assertEquals(List.of(Map.of("result", 0, "msg", "搜索不到蓝牙设备")), host.events);
        // Issued right after the first report, the second search takes 12000 ms before its own
        // not-found event.
        host.openDoor("GATE-01", KEY);
        idle(11999);
        assertEquals("the next attempt takes both rounds too", 1, host.events.size());
        idle(1);
        assertEquals(2, host.events.size());
    }

    @Test
    public void openDoorReportsRefusedWriteThenReconnects() {
        DoorLock door = door("GATE-01", DoorLock.Mode.REFUSES_WRITES);
        host.openDoor("GATE-01", KEY);
        host.runUntilEvent(5000);
        assertEquals(List.of(Map.of("result", 0, "msg", "写入失败")), host.events);
        // Half a second after the refused-write event, a second GATT has been opened; this is the
        // same delay that failedConnectAttemptReconnectsAfterHalfASecond checks.
        idle(500);
        assertEquals(2, connectAttempts(door));
    }

    @Test
    public void openDoorTimesOutAfterTenSecondsAndScansAgainNextTime() {
        door("GATE-01", DoorLock.Mode.NEVER_CONNECTS);
        host.openDoor("GATE-01", KEY);
        // By 800 ms the connect attempt has been made, and the timeout runs 10000 ms more, so no
        // event may exist at 10799 ms past that point.
        idle(800 + 9999);
        assertTrue(host.events.isEmpty());
        idle(1);
        assertEquals(List.of(Map.of("result", 0, "msg", "超时导致失败")), host.events);
        host.openDoor("GATE-01", KEY);
        // After a timeout the door is not reused from the cache, so the next call scans again.
        assertTrue(scanning());
    }

    @Test
    public void openDoorConnectsFromCacheUntilTenMinutesHavePassed() {
        DoorLock door = door("GATE-01", DoorLock.Mode.WORKING);
        host.openDoor("GATE-01", KEY);
        host.runUntilEvent(5000);
        // Nine minutes after the first success the door is still cached, so the next call connects
        // directly with no scan, as the second recorded GATT shows.
        idle(Duration.ofMinutes(9).toMillis());
        host.openDoor("GATE-01", KEY);
        assertFalse(scanning());
        assertEquals(2, connectAttempts(door));
        host.runUntilEvent(5000);
        // This makes ten minutes since the first scan; the cached connect at nine minutes did not
        // renew the entry, otherwise the next call would not scan.
        idle(Duration.ofMinutes(1).toMillis());
        host.openDoor("GATE-01", KEY);
        assertTrue(scanning());
    }

    @Test
    public void failedConnectAttemptReconnectsAfterHalfASecond() {
        DoorLock door = door("GATE-01", DoorLock.Mode.NEVER_CONNECTS);
        host.openDoor("GATE-01", KEY);
        idle(800);
        // Robolectric hands status 133 with a disconnected state to the pending GATT; the manager
        // closes it and reports a failed attempt, because it was never connected.
        shadowOf(door.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The reconnect is due exactly 500 ms after the failure: still one GATT at 499 ms, two at
        // 500 ms.
        idle(499);
        assertEquals(1, connectAttempts(door));
        idle(1);
        assertEquals(2, connectAttempts(door));
        // Connecting the second GATT lets service discovery and the key write run to the success
        // event.
        shadowOf(shadowOf(door.device).getBluetoothGatts().get(1)).notifyConnection(door.device.getAddress());
        host.runUntilEvent(5000);
        // Ten more seconds pass any 10-second timeout begun by this call; the single success event
        // shows that none fired after the write.
        idle(10000);
        assertEquals("no timeout after the key was written", List.of(Map.of("result", 1)), host.events);
    }

    @Test
    public void openBluetoothAsksToEnableAndAnswersTrueWhenAccepted() {
        host.call("openBluetooth", null);
        // The enable request is started for a result with request code 1, the code the plugin's
        // listener later matches.
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1, asked.requestCode);
        assertTrue(host.activityResult(asked.requestCode, Activity.RESULT_OK));
        assertEquals(List.of(true), host.replies);
    }

    @Test
    public void openBluetoothAnswersOnceWhenRefusedOtherRequestAdapterOnOrMissing() {
        host.call("openBluetooth", null);
        // A refusal is consumed and answered false; request code 2 belongs to no listener and is
        // never consumed.
        assertTrue(host.activityResult(LanleBexPlugin.REQUEST_ENABLE_CODE, Activity.RESULT_CANCELED));
        assertFalse(host.activityResult(2, Activity.RESULT_OK));
        assertEquals(List.of(false), host.replies);
        host.call("openBluetooth", null);
        host.call("closeDoor", null);
        assertFalse(host.activityResult(2, Activity.RESULT_OK));
        assertTrue(host.activityResult(LanleBexPlugin.REQUEST_ENABLE_CODE, Activity.RESULT_OK));
        assertEquals(List.of(false, "notImplemented", false), host.replies);
        shadowOf(host.activity).clearNextStartedActivities();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter already on, openBluetooth starts no activity and answers true at once.
        host.call("openBluetooth", null);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertFalse(host.activityResult(2, Activity.RESULT_OK));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported, the call answers false.
        host.call("openBluetooth", null);
        assertEquals(List.of(false, "notImplemented", false, true, false), host.replies);
    }

    @Test
    public void openLocationSettingStartsLocationSettings() {
        host.call("openLocationSetting", null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void otherMethodIsNotImplemented() {
        host.call("closeDoor", null);
        assertEquals(List.of("notImplemented"), host.replies);
    }

    @Test
    public void hexStringToBytesTakesTwoDigitsAByteAndIgnoresAnOddLastOne() {
        // Each pair of hex digits becomes one byte: 0a1f gives 0x0a then 0x1f; in abc the odd
        // trailing c is dropped, leaving 0xab.
        assertArrayEquals(new byte[] {0x0a, 0x1f}, host.plugin.hexStringToBytes("0a1f"));
        assertArrayEquals(new byte[] {(byte) 0xab}, host.plugin.hexStringToBytes("abc"));
    }
}
