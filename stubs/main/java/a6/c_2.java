/* Stand-in for the BLE library's notify callback, which LanleBexPlugin calls a6.c_2. */
package a6;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class c_2<T> {
    /** A notifying characteristic changed. */
    public abstract void a(T device, BluetoothGattCharacteristic characteristic);

    /** Services discovered and notifications enabled. */
    public void a(BluetoothGatt gatt) {
    }
}
