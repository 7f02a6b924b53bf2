/*
 * Stand-in for the BLE library's manager, which LanleBexPlugin calls y5.a, with its options builder.
 * Only the members that the plugin calls, working through android.bluetooth; callbacks run on the
 * main looper.
 */
package y5;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import a6.c_2;
import a6.f_2;
import a6.h_2;

@SuppressWarnings("unchecked")
public class a<T extends b> {
    private final Options options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final Map<String, T> devices = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable scanStop;

    private a(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public static Options q() {
        return new Options();
    }

    public Options p() {
        return options;
    }

    /** (Re)starts the manager on this context. */
    public void c(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Lets go of the context and adapter. */
    public void a(Context context) {
        this.context = null;
        adapter = null;
    }

    public Object g() {
        return lock;
    }

    /** Releases all: the running scan and every connection. */
    public void j() {
        stopScan();
        b();
    }

    /** Disconnects and closes every connection. */
    public void b() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    /** Scans for the options' scan period, then stops and calls the callback's c(). */
    public void a(final f_2<T> callback) {
        stopScan();
        callback.a();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                T device = devices.computeIfAbsent(result.getDevice().getAddress(), k -> (T) new b(result.getDevice()));
                ScanRecord record = result.getScanRecord();
                callback.a(device, result.getRssi(), record == null ? null : record.getBytes());
            }
        };
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
        scanStop = () -> {
            stopScan();
            callback.c();
        };
        handler.postDelayed(scanStop, options.scanPeriod);
    }

    private void stopScan() {
        handler.removeCallbacks(scanStop);
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void a(T device, a6.a<T> callback) {
        Connection connection = new Connection(device, callback);
        connections.put(device.a(), connection);
        device.state = BluetoothProfile.STATE_CONNECTING;
        connection.gatt = device.device.connectGatt(context, options.autoConnect, connection,
                BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
        handler.postDelayed(connection, options.connectTimeout);
    }

    /** Discovers the services, enables notifications of the options' service, then calls a(gatt). */
    public void a(T device, c_2<T> callback) {
        Connection connection = connections.get(device.a());
        if (connection != null && device.h()) {
            connection.notify = callback;
            connection.gatt.discoverServices();
        }
    }

    /** Writes to the options' write characteristic in packets of at most size bytes, interval ms apart. */
    public void a(T device, byte[] data, int size, long interval, h_2<T> callback) {
        Connection connection = connections.get(device.a());
        if (connection == null) {
            callback.b();
            return;
        }
        connection.write = new Write(connection, data, size, interval, callback);
        connection.write.run();
    }

    public void b(T device, a6.a<T> callback) {
        Connection connection = connections.get(device.a());
        if (connection != null && device.h()) {
            connection.disconnect = callback;
            connection.gatt.disconnect();
        } else {
            c(device);
            callback.b(device);
        }
    }

    /** Closes the device's GATT. */
    public void c(T device) {
        Connection connection = connections.get(device.a());
        if (connection != null) {
            connection.close();
        }
    }

    /** One connection; run() is its connect timeout. */
    private final class Connection extends BluetoothGattCallback implements Runnable {
        final T device;
        final a6.a<T> callback;
        BluetoothGatt gatt;
        c_2<T> notify;
        a6.a<T> disconnect;
        Write write;

        Connection(T device, a6.a<T> callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (device.i()) {
                close();
                callback.a(device);
            }
        }

        void close() {
            handler.removeCallbacks(this);
            connections.remove(device.a(), this);
            device.state = BluetoothProfile.STATE_DISCONNECTED;
            BluetoothGatt closing = gatt;
            gatt = null;
            write = null;
            if (closing != null) {
                closing.disconnect();
                closing.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(this);
                device.state = BluetoothProfile.STATE_CONNECTED;
                callback.b(device);
                return;
            }
            boolean established = device.h();
            Write cancelled = write;
            close();
            if (!established) {
                callback.a(device, 2521);
                return;
            }
            if (cancelled != null) {
                cancelled.callback.a();
            }
            callback.b(device);
            callback.a(device, 2523);
            if (disconnect != null) {
                disconnect.b(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = g.getService(options.serviceUuid);
            if (service != null) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(characteristic, true);
                    }
                }
            }
            notify.a(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (g == gatt && notify != null) {
                notify.a(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g == gatt && write != null) {
                write.written(status);
            }
        }
    }

    /** One write; run() sends the next packet. */
    private final class Write implements Runnable {
        final Connection connection;
        final byte[] data;
        final int size;
        final long interval;
        final h_2<T> callback;
        int sent;
        int packet;

        Write(Connection connection, byte[] data, int size, long interval, h_2<T> callback) {
            this.connection = connection;
            this.data = data;
            this.size = size;
            this.interval = interval;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (connection.write != this) {
                return;
            }
            BluetoothGattService service = connection.device.h() ? connection.gatt.getService(options.serviceUuid) : null;
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(options.writeUuid);
            packet = Math.min(size, data.length - sent);
            if (characteristic == null || !characteristic.setValue(Arrays.copyOfRange(data, sent, sent + packet))
                    || !connection.gatt.writeCharacteristic(characteristic)) {
                failed();
            }
        }

        void written(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failed();
                return;
            }
            sent += packet;
            callback.a((double) sent / data.length);
            if (sent < data.length) {
                handler.postDelayed(this, interval);
            } else {
                connection.write = null;
                callback.c();
            }
        }

        private void failed() {
            connection.write = null;
            callback.b();
        }
    }

    public static final class Options {
        private boolean multipleDevices;
        private boolean reconnect;
        private boolean autoConnect;
        private int retries;
        private long connectTimeout;
        private long scanPeriod;
        private UUID serviceUuid;
        private UUID writeUuid;

        public Options b(boolean multipleDevices) {
            this.multipleDevices = multipleDevices;
            return this;
        }

        public Options c(boolean reconnect) {
            this.reconnect = reconnect;
            return this;
        }

        /** connectGatt's autoConnect. */
        public Options a(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Options a(int retries) {
            this.retries = retries;
            return this;
        }

        public Options b(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Options c(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options g(UUID serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Options h(UUID writeUuid) {
            this.writeUuid = writeUuid;
            return this;
        }

        public <T extends b> a<T> a(Context context) {
            return new a<>(this, context);
        }
    }
}
