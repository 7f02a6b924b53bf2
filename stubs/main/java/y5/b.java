/* Stand-in for the BLE library's device, which LanleBexPlugin calls y5.b: one per address. */
package y5;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public class b {
    final BluetoothDevice device;
    int state = BluetoothProfile.STATE_DISCONNECTED;
    private int rssi;

    b(BluetoothDevice device) {
        this.device = device;
    }

    public String a() {
        return device.getAddress();
    }

    public String c() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public void b(int rssi) {
        this.rssi = rssi;
    }

    public int d() {
        return state;
    }

    public boolean h() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean i() {
        return state == BluetoothProfile.STATE_CONNECTING;
    }
}
