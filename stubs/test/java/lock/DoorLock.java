/*
 * Stand-in for the door lock, a BLE device, on Robolectric's Bluetooth shadows: it advertises its name,
 * offers a GATT service with a write and a notifying characteristic, accepts connections and writes,
 * and keeps the packets that it received.
 */
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DoorLock {
    public enum Mode { WORKING, REFUSES_WRITES, NEVER_CONNECTS }

    public final BluetoothDevice device;
    public final List<byte[]> packets = new ArrayList<>();
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID notifyUuid;
    private final Mode mode;

    /** Starts advertising; the adapter must be on. */
    public DoorLock(String name, String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid, Mode mode) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
        this.mode = mode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        if (mode == Mode.REFUSES_WRITES) {
            shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        }
        BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(shadow.getLatestWrittenBytes());
                client.onCharacteristicWrite(g, c, status);
            }
        });
        if (mode != Mode.NEVER_CONNECTS) {
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
        }
    }

    public byte[] received() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            out.write(packet, 0, packet.length);
        }
        return out.toByteArray();
    }
}
