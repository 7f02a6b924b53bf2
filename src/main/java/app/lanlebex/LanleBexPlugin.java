/*
 * Runs a Bluetooth LE door-open flow for a Flutter app and reports the outcome over an event
 * stream. openDoor stores the target name, UUID strings and hex key, then initBle either reuses a
 * cached device or scans for a name match. A match leads to connectToTarget; connectCallback
 * registers notifyCallback, whose GATT override writes the hex-decoded key. The write result, a
 * timeout or a final scan miss is sent through eventSink as a map with "result" 1, or 0 plus
 * "msg". The Dart side must listen on the event channel before calling openDoor, because eventSink
 * is set only in onListen. openBluetooth keeps its call in pendingResult until onActivityResult
 * answers it.
 */
package app.lanlebex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LanleBexPlugin
 */
public class LanleBexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
        ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Sent with the enable-Bluetooth intent and matched in onActivityResult to pick out that
     * prompt's answer.
     */
    public static final int REQUEST_ENABLE_CODE = 1;
    public Activity activity;
    /**
     * Holds the openBluetooth call from enableBluetooth until onActivityResult, and is nulled
     * after each answer.
     */
    public MethodChannel.Result pendingResult;
    public Context context;
    public EventChannel eventChannel;
    public BluetoothAdapter bluetoothAdapter;
    public MethodChannel methodChannel;
    /**
     * These strings are replaced on every openDoor. serviceUuid and writeUuid are parsed with
     * UUID.fromString only when a scan matches, so a malformed string throws there and not in
     * openDoor.
     */
    public String writeUuid;
    public String serviceUuid;
    public String notifyUuid;
    public String keyContent;
    public String deviceName;
    /**
     * Created in initBle on the first openDoor and reused afterwards. Every scan, connect, write
     * and disconnect goes through it.
     */
    public y5.a<y5.b> bleManager;
    public String connectedDeviceName;
    /**
     * The device used by connect, write and disconnect. initBle sets it from deviceCache, and the
     * scan match sets it when no cached device exists.
     */
    public y5.b connectedDevice;
    /**
     * Cleared by every connectToTarget and set true by a successful write. connectCallback retries
     * on code 2523 only while this is false, so a 2523 after a successful write starts no new
     * connect.
     */
    public boolean reconnecting;
    public boolean scanExhausted;
    public EventChannel.EventSink eventSink;
    /**
     * At most one timeout is pending: connectToTarget removes the old task before posting a new
     * one, and the write callbacks remove it so that no timeout report follows a write result.
     */
    public Runnable timeoutTask;
    /**
     * Set by a name match and cleared by resetScanState. scanCallback.c reads it to choose between
     * connecting and retrying.
     */
    public boolean deviceFound;
    /**
     * Handed to bleManager together with the device in connectCallback.b. The key write starts
     * only from its a(BluetoothGatt) override.
     */
    public a6.c_2<y5.b> notifyCallback = new a6.c_2<y5.b>() {

        @Override
        public void a(y5.b bleDevice, BluetoothGattCharacteristic characteristic) {
            Log.e("ContentValues", "onChanged==address:" + bleDevice.a());
            // BluetoothGattCharacteristic exists only from API 18 (JELLY_BEAN_MR2), so the value
            // is logged only on those levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.e("ContentValues", "onChanged==data:" + Arrays.toString(characteristic.getValue()));
            }
        }

        @Override
        public void a(BluetoothGatt gatt) {
            super.a(gatt);
            try {
                Log.d("Gate", "开始写数据");
                // Writes keyContent, not targetKeyContent. An IOException is only printed and
                // sends no event.
                sendData(LanleBexPlugin.this, LanleBexPlugin.this.keyContent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Zero means not yet set. initBle clears deviceCache when more than 600000 ms have passed: set
     * at 1000000, a call at 1700000 gives 700000 > 600000, so the cache is cleared and this
     * becomes 1700000.
     */
    public long scanStartTime = 0;

    public boolean doorOpened = false;
    /**
     * Maps deviceName to the matched device, so a later openDoor for the same name connects
     * without scanning. The timeout task and the ten-minute check in initBle clear it.
     */
    public HashMap<String, y5.b> deviceCache = new HashMap<>();
    public int retryCount = 0;

    public static void sendData(LanleBexPlugin lanleBexPlugin, String keyContent) throws IOException {
        lanleBexPlugin.writeEntityData(keyContent);
    }

    public a6.f_2<y5.b> scanCallback = new a6.f_2<y5.b>() {
        @Override
        public void c() {
            super.c();
            Log.d("Gate", "停止扫描");
            if (!deviceFound) {
                // A miss is retried only while retryCount is below 2. startScan already raised it
                // to 1, so each round is two scan passes. The first time both miss, a second round
                // starts. Once scanExhausted is set, the next two misses report failure. openDoor
                // clears retryCount and scanExhausted, so each attempt gets both rounds.
                if (LanleBexPlugin.this.retryCount < 2) {
                    // 重试次数未满
                    LanleBexPlugin.this.retryCount++;
                    LanleBexPlugin.this.resetScanState();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The rescan runs 1000 ms after the miss and passes the same
                            // scanCallback again, so this method decides again after that pass.
                            LanleBexPlugin.this.bleManager.p().c(2000);
                            LanleBexPlugin.this.bleManager.a(LanleBexPlugin.this.scanCallback);
                        }
                    }, 1000);
                } else {
                    // 重试次数已满
                    if (!LanleBexPlugin.this.scanExhausted) {
                        // 开始重试重启扫描
                        LanleBexPlugin.this.scanExhausted = true;
                        // 重试次数置零
                        LanleBexPlugin.this.retryCount = 0;
                        // Two seconds later initBle runs again. With no cached device it calls
                        // startScan, which raises retryCount from 0 to 1 and starts the second
                        // round.
                        LanleBexPlugin.this.bleManager.j();
                        // 重新启动蓝牙模块
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LanleBexPlugin.this.initBle();
                            }
                        }, 2000);

                    } else {
                        // Reached only after the second round also misses. The earlier timeout is
                        // removed so that it cannot send a second failure.
                        if (LanleBexPlugin.this.timeoutTask != null) {
                            LanleBexPlugin.this.handler.removeCallbacks(LanleBexPlugin.this.timeoutTask);
                        }
                        Map result = new HashMap<>();
                        result.put("result", 0);
                        result.put("msg", "搜索不到蓝牙设备");
                        LanleBexPlugin.this.eventSink.success(result);
                    }
                }
            } else {
                // The match already set connectedDevice and the target UUIDs, so connectToTarget
                // can run directly.
                connectDevice(LanleBexPlugin.this);
            }
        }

        @Override
        public void a(y5.b device, int rssi, byte[] scanRecord) {
            // Matching runs while holding the lock of the object returned by bleManager.g().
            synchronized (LanleBexPlugin.this.bleManager.g()) {
                Log.d("Gate", "扫到的设备:" + device.c() + " " + device.i());
                if (!device.i()) {
                    Log.d("Gate", "要点击的deviceName:" + deviceName);
                    if (device.c()
                            .equals(deviceName)) {
                        LanleBexPlugin.this.deviceFound = true;
                        // The name is added without a duplicate check, so repeated reports can
                        // list a name more than once until resetScanState clears the list.
                        foundDeviceNames.add(deviceName);
                        connectedDeviceName = deviceName;
                        deviceCache.put(deviceName, device);
                        device.b(rssi);
                        connectedDevice = device;
                        // These snapshots are the only values connectToTarget reads. A
                        // cached-device connect therefore uses the UUIDs from the last match, not
                        // the strings passed to the current openDoor.
                        targetKeyContent = keyContent;
                        targetServiceUuid = UUID.fromString(serviceUuid);
                        targetWriteUuid = UUID.fromString(writeUuid);
                        Log.d("Gate", "targetWriteContent:" + targetKeyContent);
                        Log.d("Gate", "targetUuidService:" + targetServiceUuid);
                        Log.d("Gate", "targetUuidWriteChataeritic:" + targetWriteUuid);
                        Log.d("Gate", "发现设备{name = " + device.c() + " , mac='" + device.a() + "', rssi="
                                + rssi + "}");
                    }
                }
            }
        }

        @Override
        public void a() {
            super.a();

        }
    };
    public CopyOnWriteArrayList<String> foundDeviceNames = new CopyOnWriteArrayList<>();
    public String targetKeyContent = "";
    public UUID targetServiceUuid = null;
    public UUID targetWriteUuid = null;
    /**
     * Created when the fields are initialised, so the no-argument Handler constructor binds it to
     * the looper of the thread that builds the plugin. Timeouts and reconnect delays are posted
     * here.
     */
    public MainHandler handler = new MainHandler();
    public final a6.a<y5.b> connectCallback = new a6.a<y5.b>() {
        @Override
        public void b(y5.b bleDevice) {
            Log.e("ContentValues", "onConnectionChanged: " + bleDevice.d());
            Log.e("ContentValues", "onConnectionChanged: current thread:" + Thread.currentThread()
                    .getName());
            // Only when h() holds is notifyCallback registered, which leads on to the write.
            if (bleDevice.h()) {
                Log.d("Gate", "链接成功！");
                LanleBexPlugin.this.bleManager.a(bleDevice, LanleBexPlugin.this.notifyCallback);
            }
            Log.e("ContentValues", "onConnectionChanged: " + bleDevice.h());
        }

        @Override
        public void a(y5.b bleDevice, int exception) {
            super.a(bleDevice, exception);
            Log.d("Gate", "连接异常，异常状态码:  " + exception);
            // Code 2521 always triggers a retry, and 2523 only while reconnecting is false. The
            // retry calls bleManager.c on the device, then connectToTarget 500 ms later, which
            // posts a new timeout, so the 10 s count restarts from each retry.
            if (exception == 2521 || (exception == 2523 && !LanleBexPlugin.this.reconnecting)) {
                LanleBexPlugin.this.bleManager.c(bleDevice);
                LanleBexPlugin.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(LanleBexPlugin.this);
                    }
                }, 500);
            }
        }

        @Override
        public void a(y5.b bleDevice) {
            super.a(bleDevice);
            Log.d("Gate", "连接超时:" + bleDevice.c());
        }
    };

    /**
     * These static helpers forward to instance fields and methods. The anonymous callbacks reach
     * plugin state through them.
     */
    public static void retryInit(LanleBexPlugin lanleBexPlugin) {
        lanleBexPlugin.initBle();
    }

    public static void connectDevice(LanleBexPlugin lanleBexPlugin) {
        lanleBexPlugin.connectToTarget();
    }

    public static a6.c_2 getNotifyCallback(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.notifyCallback;
    }

    public static EventChannel.EventSink getEventSink(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.eventSink;
    }

    public static Activity getActivity(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.activity;
    }

    public static void disconnectDevice(LanleBexPlugin lanleBexPlugin) {
        lanleBexPlugin.disconnectConnectedDevice();
    }

    public static y5.a getBleManager(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.bleManager;
    }

    public static CopyOnWriteArrayList getFoundDeviceNames(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.foundDeviceNames;
    }

    public static HashMap getDeviceCache(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.deviceCache;
    }

    public static void resetScan(LanleBexPlugin lanleBexPlugin) {
        lanleBexPlugin.resetScanState();
    }

    public static boolean isScanExhausted(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.scanExhausted;
    }

    public static boolean isReconnecting(LanleBexPlugin lanleBexPlugin) {
        return lanleBexPlugin.reconnecting;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setScanExhausted(LanleBexPlugin lanleBexPlugin, boolean z) {
        lanleBexPlugin.scanExhausted = z;
        return z;
    }

    /**
     * 连接到目标设备
     */
    private void connectToTarget() {
        reconnecting = false;
        try {
            // deviceCache is filled only at a scan match, where the target UUIDs are also set, so
            // on both paths they hold the values from the last match.
            bleManager.p().g(this.targetServiceUuid);
            bleManager.p().h(this.targetWriteUuid);
            Log.d("dev", "开始链接地址 = " + connectedDevice.a());
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    Log.d("dev", "超时导致失败");
                    HashMap hashMap = new HashMap();
                    hashMap.put("result", 0);
                    hashMap.put("msg", "超时导致失败");
                    getEventSink(LanleBexPlugin.this).success(hashMap);
                    disconnectDevice(LanleBexPlugin.this);
                    getDeviceCache(LanleBexPlugin.this).clear();
                }
            };
            // Failure is reported 10 s (10 000 ms) after the connect starts unless a write result
            // or the next connect attempt removes this task first. Firing also clears deviceCache,
            // so the next openDoor scans again.
            handler.postDelayed(timeoutTask, 1000 * 10);
            bleManager.a(connectedDevice,connectCallback);
        } catch (Exception e) {
            // Only UndeclaredThrowableException gets a retry: bleManager.b(), then initBle after
            // 500 ms. Any other exception ends the attempt here with no event.
            if (e instanceof UndeclaredThrowableException) {
                bleManager.b();
                Log.d("TAG", "开始链接异常 ：UndeclaredThrowableException,关闭重新连接..");
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryInit(LanleBexPlugin.this);
                    }
                }, 500);
            }
        }
    }

    private void writeEntityData(String content) throws IOException {
        byte[] sendBytes = hexStringToBytes(content);
        Log.e("ContentValues", "sendEntityData: " + sendBytes.length);
        // The callback overrides are a(double) for progress, b() for failure, c() for success and
        // a() for cancel, as their logs show.
        bleManager.a(connectedDevice, sendBytes, 20, 60, new a6.h_2<y5.b>() {
            @Override
            public void a(double progress) {
                Log.e("ContentValues", "当前发送进度: " + progress);
            }

            @Override
            public void b() {
                Log.e("ContentValues", "onWriteFailed");
                if (timeoutTask != null) {
                    LanleBexPlugin.this.handler.removeCallbacks(timeoutTask);
                }
                Map result = new HashMap();
                // The event is posted to the UI thread because Flutter channel calls must run on
                // the platform thread.
                getActivity(LanleBexPlugin.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.put("result", 0);
                        result.put("msg", "写入失败");
                        getEventSink(LanleBexPlugin.this).success(result);
                    }
                });
                LanleBexPlugin.this.handler.removeCallbacks(timeoutTask);
                disconnectDevice(LanleBexPlugin.this);
            }

            @Override
            public void c() {
                Log.d("Gate", "开门成功");
                if (timeoutTask != null) {
                    LanleBexPlugin.this.handler.removeCallbacks(timeoutTask);
                }
                // This is set before the disconnect below, so a 2523 raised by that disconnect
                // does not reconnect.
                setReconnecting(LanleBexPlugin.this, true);
                Map result = new HashMap();
                getActivity(LanleBexPlugin.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 开门成功
                        LanleBexPlugin.this.doorOpened = true;
                        result.put("result", 1);
                        getEventSink(LanleBexPlugin.this).success(result);
                    }
                });
                Log.e("ContentValues", "onWriteSuccess");
                try {
                    // This blocks the callback's thread for 100 ms before disconnecting. If the
                    // thread is interrupted, the disconnect is skipped.
                    Thread.sleep(100L);
                    disconnectDevice(LanleBexPlugin.this);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void a() {
                // A cancel only disconnects. No event is sent, so a pending timeout can still
                // report failure.
                disconnectDevice(LanleBexPlugin.this);
                Log.e("ContentValues", "onWriteCancel: ");
            }
        });
    }

    /**
     * Does nothing when no device was ever set. The callback passed in ignores the result.
     */
    private void disconnectConnectedDevice() {
        if (this.connectedDevice != null) {
            this.bleManager.b(this.connectedDevice, new a6.a<y5.b>() {
                @Override
                public void b(y5.b bleDevice) {
                }
            }
            );
        }
    }

    /**
     * Applies the ten-minute cache check, builds bleManager once, then picks connect or scan from
     * the cache.
     */
    private void initBle() {
        // 记录扫描开始时间
        if (scanStartTime == 0) {
            scanStartTime = System.currentTimeMillis();
        } else {
            // 10分钟（600000毫秒）检查一次
            long currentTime = System.currentTimeMillis();
            if (currentTime - scanStartTime > 600000) {
                deviceCache.clear();
                scanStartTime = currentTime;
            }
        }
        Log.d("Gate", "初始化Ble");
        if (bleManager == null) {
            bleManager = y5.a.q()
                    .b(false)
                    .c(true)
                    .a(false)
                    .a(2)
                    .b(3000)
                    .c(800)
                    .a(context);
        }
        // bleManager.c(context) runs on every call, including the restart that scanCallback
        // schedules.
        bleManager.c(context);
        connectedDevice = deviceCache.get(deviceName);
        if (connectedDevice == null) {
            Log.d("Gate", "没有设备开始扫描");
            startScan();
        } else {
            Log.d("Gate", "已存在设备开始链接");
            connectToTarget();
        }
    }

    private void resetScanState() {
        doorOpened = false;
        deviceFound = false;
        foundDeviceNames.clear();
    }

    private void startScan() {
        // Raising retryCount here makes each startScan the first pass of a round, which the retry
        // check in scanCallback counts.
        retryCount++;
        resetScanState();
        bleManager.a(scanCallback);
    }

    /**
     * pendingResult must already hold the call. When the prompt is shown, onActivityResult answers
     * it.
     */
    public void enableBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, nothing is started and the pending call is answered false.
        if (bluetoothAdapter == null) {
            // 该设备不支持蓝牙
            pendingResult.success(false);
            pendingResult = null;
            return;
        }
        // When Bluetooth is already on, no activity is started and the call is answered true.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_CODE);
        } else {
            pendingResult.success(true);
            pendingResult = null;
        }
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The application context outlives activity changes and is the one handed to bleManager.
        context = binding.getApplicationContext();
        // These channel names must match the ones the Dart side opens.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "blue_open_door");
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "blue_open_door_event");
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops new calls, then runs the j() and a(context) calls on bleManager when one exists.
        methodChannel.setMethodCallHandler(null);
        if (bleManager != null) {
            bleManager.j();
            bleManager.a(context);
        }
        context = null;
        Log.d("Gate", "onDetachedFromEngine");
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        // The call itself gets no reply here. The outcome arrives later through eventSink.
        if (call.method.equals("openDoor")) {
            writeUuid = call.argument("deviceWriteUuid");
            serviceUuid = call.argument("deviceServiceUuid");
            notifyUuid = call.argument("deviceNotifyUuid");
            keyContent = call.argument("deviceKeyContent");
            deviceName = call.argument("deviceName");
            // Resetting both counters gives every openDoor the full two scan rounds.
            retryCount = 0;
            scanExhausted = false;
            initBle();
        } else if (call.method.equals("openBluetooth")) {
            pendingResult = result;
            enableBluetooth();
        } else if (call.method.equals("openLocationSetting")) {
            openLocationSettings();
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Every later event goes through this sink. onCancel leaves it in place.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Needed by startActivityForResult and runOnUiThread. Registering the listener routes the
        // enable prompt's answer to onActivityResult.
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // A configuration change reuses the normal attach and detach steps.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // After this, write results that post to the UI thread through activity have no activity
        // to use.
        activity = null;
        Log.d("Gate", "onDetachedFromActivity");
    }

    /**
     * Two characters make each byte, and a trailing odd character is ignored. Example: "0a1f"
     * gives len 2, then '0','a' become 0x0A (10) and '1','f' become 0x1F (31). An empty string
     * gives an empty array.
     */
    public byte[] hexStringToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] data = new byte[len];

        char[] hexChars = hexString.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first digit fills the high four bits and the second the low four.
            data[i] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
        }

        return data;
    }

    /**
     * A digit's value is its index in the lowercase string. Any character not in that string,
     * uppercase letters included, gives indexOf -1, which becomes the byte -1.
     */
    private byte hexDigitValue(char c) {
        String hexDigits = "0123456789abcdef";
        return (byte) hexDigits.indexOf(c);
    }

    /**
     * An empty subclass, so it behaves as a plain Handler on the constructing thread's looper.
     */
    public static class MainHandler extends Handler {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Gate", "resultCode " + resultCode);
        // For the enable request, only RESULT_OK answers true and a refusal answers false; either
        // consumes the result. Other request codes answer false when a call is pending and are not
        // consumed. A call is answered once.
        if (requestCode == REQUEST_ENABLE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // 用户同意打开蓝牙
                if (pendingResult != null) {
                    pendingResult.success(true);
                }
            } else if (pendingResult != null) {
                pendingResult.success(false);
            }
            pendingResult = null;
            return true;
        }
        if (pendingResult != null) {
            pendingResult.success(false);
            pendingResult = null;
        }
        return false;
    }

    /**
     * Returns the value it stored. The write-success callback uses it to block 2523 reconnects.
     */
    public static boolean setReconnecting(LanleBexPlugin lanleBexPlugin, boolean z) {
        lanleBexPlugin.reconnecting = z;
        return z;
    }
}
