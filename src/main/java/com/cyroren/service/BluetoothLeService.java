package com.cyroren.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyroren.datahead.BleProtocol;
import com.cyroren.sleep.BleWatchManager;
import com.cyroren.util.BroadcastUtils;
import com.cyroren.util.ByteUtils;
import com.cyroren.util.FrameUtils;
import com.cyroren.util.LogUtils;
import com.cyroren.bleinterface.AsSynResultListener;
import com.cyroren.bleinterface.SynMapDataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bound service that talks to the watch over Bluetooth LE.
 * <p>
 * It manages:
 * <ul>
 *   <li>Connecting to the watch via BluetoothGatt and scheduling reconnects</li>
 *   <li>Enabling notifications on the watch and map characteristics</li>
 *   <li>Framing outbound commands with a check code and queueing them</li>
 *   <li>Reassembly and validation of inbound data packets</li>
 *   <li>Chunked transfer of map data</li>
 *   <li>Relaying state changes and received data as {@link android.content.Intent} broadcasts</li>
 * </ul>
 * The device commands themselves are built by {@link BleWatchManager}.
 *
 * @see BleWatchManager
 */
public class BluetoothLeService extends Service {

    /**
     * 0 when idle or connected, and 1 while a connect started by sendDataToWatch or
     * scheduleReconnect is outstanding. Scheduled reconnects run only when it is 0.
     */
    private static int connectionState = 0;
    public static boolean isConnected = false;
    public static boolean notificationsEnabled = false;
    /**
     * True from each write until the watch sends a notification or the timer declares a timeout.
     */
    public static boolean commandPending = false;
    public static long lastSeenTime = 0;
    public static long lastActivityTime = 0;
    private boolean autoReconnect = false;

    /** GATT service, characteristic and descriptor UUIDs */

    private final static UUID UUID_MAP_WRITE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_MAP_NOTIFY = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_MAP_SERVICE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_WRITE_FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_NOTIFY_FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_SERVICE_FF00 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_WRITE_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_NOTIFY_FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_WATCH_SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Binder handed out to clients in {@link #onBind}.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Local binding to the {@link BluetoothLeService}.
     * Returned from {@link #onBind} so that the bound client
     * can get a direct reference to the service instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Sends a broadcast Intent with the given action, optionally carrying raw bytes.
     * This is how every state change and incoming data packet
     * is delivered to receivers.
     *
     * @param action  intent action string
     * @param byteArray optional raw byte payload to attach, or {@code null}
     */
    private void broadcastAction(final String action, final byte[] byteArray) {
        final Intent intent = new Intent(action);
        // Without a payload the intent carries no extra at all.
        if (null != byteArray)
            intent.putExtra("com.watch.service.EXTRA_DATA", byteArray);
        BroadcastUtils.sendBroadcastSafely(getApplicationContext(), intent);
    }

    private BluetoothAdapter bluetoothAdapter = null;
    private Timer timeoutTimer = null;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothManager bluetoothManager = null;

    /**
     * Static. An empty value counts as no stored device, both for the scan stop and for
     * scheduleReconnect.
     */
    public static String deviceAddress = "";
    public static String deviceName = "";
    private String lastAddress = "";

    /**
     * The tick threshold for the command timeout; see the timer in onCreate.
     */
    private final int TIMEOUT_LIMIT = 12;
    /**
     * Counts 500 ms timer ticks while commandPending is true. Each write resets it to 0, and the
     * connection steps set it negative to allow extra ticks; −10 gives 5 s more than a plain
     * command gets.
     */
    private int timeoutCount = 0;
    /**
     * Timeouts since the last multi-byte notification from the watch. It is static, so every
     * service instance shares it.
     */
    private static int consecutiveTimeouts = 0;
    public static boolean useTimeoutAction = false;
    /**
     * True from KitKat on. It selects autoConnect false and the shorter grace counts.
     */
    public static boolean isModernAndroid = false;
    public static boolean isReadBackEnabled = false;
    public static boolean unusedFlag = false;

    /**
     * The buffer for a frame spread over several notifications, or null when none is in progress.
     * partialOffset is the number of bytes already filled.
     */
    private byte[] partialPacket = null;
    private int partialOffset = 0;

    private boolean receiverRegistered = false;
    public int connectTimes = 0;
    public int reconnectTimes = 0;
    private int reconnectDelay = 3000;
    public static BluetoothDevice remoteDevice = null;
    public static BluetoothDevice lastRemoteDevice = null;

    private Timer sendTimeoutTimer = null;

    /**
     * Builds an {@link IntentFilter} for every broadcast action the service emits.
     *
     * @return an IntentFilter listing every broadcast action the service emits
     */
    public static IntentFilter getGattIntentFilter() {
        // Lists every action that broadcastAction is called with, except com.rffid.receive.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.watch.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.watch.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.watch.service.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.watch.service.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.watch.service.MAP.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.watch.service.ACTION_GATT_TIMEOUT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    private static int deviceType = 0;
    private boolean isFirstRun = true;

    /**
     * Writes a binary packet to the watch's write characteristic.
     * Chooses the service/write characteristic based on the current {@code deviceType}.
     * When {@link #isReadBackEnabled} is true, the characteristic is read back one second later.
     *
     * @param byteArray the raw data bytes to send (at most 20 bytes per call)
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void writeToWatch(byte[] byteArray) {
        if (null == byteArray) return;

        lastActivityTime = System.currentTimeMillis();
        if (bluetoothGatt != null) {
            // Every chunk written marks a command as pending and restarts the tick count, so the
            // timeout runs from the last chunk of a frame, not the first.
            commandPending = true;
            timeoutCount = 0;
            BluetoothGattCharacteristic writeCharacteristic = null;
            try {
                // deviceType 1 uses the FF00 service and every other value uses FFF0. The same
                // split also decides the notification subscription and the check-code form.
                if (deviceType == 1) {
                    BluetoothGattService service = bluetoothGatt.getService(UUID_WATCH_SERVICE_FF00);
                    writeCharacteristic = service.getCharacteristic(UUID_WATCH_WRITE_FF01);
                } else {
                    BluetoothGattService service = bluetoothGatt.getService(UUID_WATCH_SERVICE_FFF0);
                    writeCharacteristic = service.getCharacteristic(UUID_WATCH_WRITE_FFF1);
                }
                writeCharacteristic.setValue(byteArray);
            } catch (Exception e) {
                LogUtils.debug("BluetoothLeService", "bluetoothgattcharacteristic====" + e);
            }
            try {
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
                // With read-back enabled, the same write characteristic is read one second later
                // on mainHandler. The timer allows two extra ticks for this.
                if (isReadBackEnabled) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != bluetoothGatt) {
                                BluetoothGattCharacteristic readCharacteristic = null;
                                if (deviceType == 1) {
                                    readCharacteristic = bluetoothGatt.getService(UUID_WATCH_SERVICE_FF00).getCharacteristic(UUID_WATCH_WRITE_FF01);
                                } else {
                                    readCharacteristic = bluetoothGatt.getService(UUID_WATCH_SERVICE_FFF0).getCharacteristic(UUID_WATCH_WRITE_FFF1);
                                }
                                bluetoothGatt.readCharacteristic(readCharacteristic);
                            }
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                LogUtils.debug("BluetoothLeService", "writeCharacteristic====" + e);
            }
        }
    }

    public void releaseResources() {
    }

    /**
     * Immediately tears down the GATT connection, cancels the timeout timer,
     * resets the state flags, and broadcasts the disconnected action.
     * Called from {@link #onDestroy} and on map transfer cancellation.
     */
    public void real_close() {
        LogUtils.debug("BluetoothLeService", "real_close  !!!!!!!!!!!! ");
        isConnected = false;
        connectionState = 0;
        notificationsEnabled = false;
        // The timeout timer is created only in onCreate, so commands go untimed after this until
        // the service is created again. Both queues are kept.
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // The disconnected broadcast is sent only when a GATT object existed.
        if (bluetoothGatt != null) {
            try {
                // After using a given BLE device, the app must call this method to ensure resources are
                // released properly.
                bluetoothGatt.close();
                bluetoothGatt = null;
                broadcastAction("com.watch.service.ACTION_GATT_DISCONNECTED", null);
            } catch (Exception ignored) {
            }
        }
    }

    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            LogUtils.verbose("BluetoothLeService", "BroadcastReceiver" + ".action=" + action);

        }

    };

    /**
     * Initiates a BLE connection to the watch at the given MAC address.
     * Acquires a {@link BluetoothDevice} from the {@link BluetoothAdapter} and calls
     * {@link BluetoothDevice#connectGatt} with {@code autoConnect = !isModernAndroid}.
     * <p>
     * On calls to the same address when already connected, this short-circuits:
     * it broadcasts the services-discovered action and flushes the send queue.
     *
     * @param address MAC address of the watch, or null/empty to skip
     * @return true if a connect attempt was initiated (or skipped because already connected), false on failure
     */
    @SuppressLint("NewApi")
    public boolean connect(String address) {

        boolean flag = true;
        // A null or empty address returns false without changing any state.
        if (null == address || "".equals(address)) {
            LogUtils.info("BluetoothLeService", "connect: no address");
            return false;
        }

        connectTimes = 1;
        // This check runs before deviceAddress is overwritten. A repeat call for the connected
        // device announces the services again and resends the head of sendQueue instead of
        // reconnecting.
        if (isConnected && address.equals(BluetoothLeService.deviceAddress)) {
            broadcastAction("com.watch.service.ACTION_GATT_SERVICES_DISCOVERED", null);
            sendQueuedData();
            return true;
        }
        deviceAddress = address;

        LogUtils.verbose("BluetoothLeService",
                "connect(final String address)" + "=" + address);

        if (bluetoothAdapter == null || address == null) {
            flag = false;
        } else {
            // Drop any previous connection before connecting again.
            if (bluetoothGatt != null) {
                try {
                    bluetoothGatt.close();
                    bluetoothGatt.disconnect();
                } catch (Exception ignored) {
                }
                // mainHandler is bound to the looper of the thread that created the service, and
                // connect is posted there from sendDataToWatch, scheduleReconnect and the scan
                // callback. This sleep blocks that thread for 500 ms.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                bluetoothGatt = null;
            }
            // The device is looked up at most three times, 500 ms apart, so the waiting adds up to
            // at most 1 s.
            int i = 2;
            remoteDevice = null;
            while (true) {
                remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                if (--i < 0 || null != remoteDevice) {
                    break;
                }
                LogUtils.info("BluetoothLeService", "not find a  bluetooth device .................");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (null == remoteDevice) {
                flag = false;
            } else {
                // Before KitKat autoConnect is true and the grace is 8 ticks (4 s); from KitKat on
                // it is 5 ticks (2.5 s). The grace counts only while a command is pending.
                if (!isModernAndroid) {
                    timeoutCount = -8;
                } else {
                    timeoutCount = -5;
                }
                bluetoothGatt = remoteDevice.connectGatt(this, !isModernAndroid,
                        gattCallback);
            }

        }
        LogUtils.info("BluetoothLeService", "flag=" + flag);
        return flag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Service lifecycle callback — initializes the {@link BluetoothManager}, obtains the
     * {@link BluetoothAdapter}, creates the command manager, starts a repeating timeout timer
     * (every 500ms) when a command is pending, and registers a {@link BroadcastReceiver}
     * for bond and ACL changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("bluetoothservice", "service create");
        // Initializes a Bluetooth adapter. For API level 18 and above, get a
        // reference to
        // BluetoothAdapter through
        // BluetoothManager.

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        lastActivityTime = System.currentTimeMillis() + 20000;
        commandHelper = new BleWatchManager(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isModernAndroid = true;
        } else {
            isModernAndroid = false;
        }

        timeoutCount = 0;

        // The timer ticks every 500 ms from the start; its task skips the ticks while no command is
        // pending.
        if (null == timeoutTimer) {
            {
                timeoutTimer = new Timer();
                // The task runs on the Timer's own thread and changes fields that the GATT
                // callbacks and mainHandler also use.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LogUtils.debug("BluetoothLeService", "timeoutTimer RUN timeoutCount=" + timeoutCount
                                + " commandPending=" + commandPending);
                        if (commandPending == false) {
                            timeoutCount = 0;
                            return;
                        }
                        timeoutCount++;
                        // Ticks are 500 ms apart. Without read-back a timeout needs 13 ticks (6.5
                        // s), with read-back it needs 15 ticks (7.5 s), and with useTimeoutAction
                        // it needs 12 ticks (6 s). Negative starting values add grace ticks:
                        // starting from −5 it takes 18 ticks, or 9 s.
                        if ((false == isReadBackEnabled && (timeoutCount > TIMEOUT_LIMIT))
                                || (true == isReadBackEnabled && (timeoutCount > TIMEOUT_LIMIT + 2))
                                || (true == useTimeoutAction && (timeoutCount > TIMEOUT_LIMIT - 1))) {
                            commandPending = false;
                            consecutiveTimeouts++;
                            LogUtils.info("BluetoothLeService",
                                    "...................TIMEOUT....................., consecutiveTimeouts:"
                                            + consecutiveTimeouts);
                            if (useTimeoutAction) {
                                timeoutCount = -2;
                                broadcastAction("com.watch.service.ACTION_GATT_TIMEOUT", null);
                            } else {
                                timeoutCount = -2;
                                broadcastAction(
                                        "com.watch.service.ACTION_GATT_DISCONNECTED",
                                        null);
                            }
                            // Two timeouts with no multi-byte notification in between tear the
                            // connection down. The count is reset here and in
                            // onCharacteristicChanged.
                            if (consecutiveTimeouts > 1) {
                                consecutiveTimeouts = 0;
                                LogUtils.error("BluetoothLeService",
                                        ">>>>>>>>>>>>>>>>>>>>>>>>>consecutiveTimeouts over threshold "
                                                + consecutiveTimeouts);
                                isConnected = false;
                                connectionState = 0;
                                notificationsEnabled = false;
                                if (bluetoothGatt != null) {
                                    try {
                                        bluetoothGatt.close();
                                        bluetoothGatt.disconnect();
                                        bluetoothGatt = null;
                                    } catch (Exception e) {

                                    }
                                }

                            }
                        }
                    }
                }, 0, 500);
            }
        }
        isReadBackEnabled = false;

        // Listen for bond and ACL changes; the receiver only logs them.
        IntentFilter i = new IntentFilter();
        i.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        i.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        i.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        i.setPriority(999);
        registerReceiver(bondStateReceiver, i);
        receiverRegistered = true;

    }

    /**
     * Service teardown — unregisters the BroadcastReceiver, releases the command manager,
     * cancels the timeout and send timers, the posted tasks and any scan, and closes the
     * BluetoothGatt connection.
     */
    @Override
    public void onDestroy() {
        LogUtils.info("BluetoothLeService", "service" + " destroy");

        // Unregister the receiver when the service is destroyed
        if (receiverRegistered) {
            unregisterReceiver(bondStateReceiver);
        }

        commandHelper.release();
        receiverRegistered = false;

        if (null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // Nothing posted or timed may run after the service is gone, and so no scan may go on.
        cancelSendTimer();
        mainHandler.removeCallbacksAndMessages(null);
        try {
            scanForDevice(false);
        } catch (Exception ignored) {
        }

        if (bluetoothGatt != null) {
            LogUtils.info("BluetoothLeService", "Close Bluetooth");
            real_close();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        releaseResources();
        return super.onUnbind(intent);
    }

    /**
     * Prepends a header byte (0x00) to the data and appends the check code.
     */
    private byte[] frameWithHeader(byte[] byteArray) {
        // For example, {0x10, 0x02} becomes {0x00, 0x10, 0x02} before the check code is appended:
        // one byte for type 1, two bytes otherwise.
        byte[] result = new byte[byteArray.length + 1];
        result[0] = 0x00;
        System.arraycopy(byteArray, 0, result, 1, byteArray.length);
        return encodeFrame(result);
    }

    /**
     * Computes an 8-bit byte-sum checksum over the given byte array and appends
     * it as the last byte. Used for devices with {@code deviceType == 1}.
     *
     * @param byteArray data bytes to compute the checksum on (without existing checksum)
     * @return byte array with the checksum byte appended at the end
     */
    private byte[] appendChecksum(byte[] byteArray) {
        byte[] result = new byte[byteArray.length + 1];
        int sum = 0;
        for (int i = 0; i < byteArray.length; i++) {
            sum += byteArray[i] & 0xFF;
        }
        // Keeps the low 8 bits of the unsigned sum: 0xFF + 0x02 = 0x101 gives 0x01.
        byte checksum = (byte) (sum & 0xFF);
        System.arraycopy(byteArray, 0, result, 0, byteArray.length);
        result[result.length - 1] = checksum;
        return result;
    }

    /**
     * Verifies the check code of an inbound BLE packet.
     * Two algorithms:
     * <ul>
     *   <li>{@code deviceType == 1}: sums the payload bytes and compares with the last byte</li>
     *   <li>Otherwise: computes the {@link FrameUtils} check code over all but the last two bytes,
     *   compares it with those two bytes and requires a 0x00 header</li>
     * </ul>
     *
     * @param byteArray raw inbound BLE packet bytes
     * @return true if the check code is valid, false otherwise
     */
    private boolean verifyChecksum(byte[] byteArray) {
        byte[] copy = null;
        if (deviceType == 1) {
            if (byteArray.length < 1) {
                return false;
            }
            // The copy leaves its last slot at 0, so the sum covers only the bytes before the
            // received check byte. For {0x10, 0x20, 0x30} it computes 0x30 and compares it with
            // the last byte. A one-byte packet passes only if that byte is 0x00.
            copy = new byte[byteArray.length];
            System.arraycopy(byteArray, 0, copy, 0, byteArray.length - 1);
            byte[] result = appendChecksum(copy);
            byte a = byteArray[byteArray.length - 1];
            byte b = result[result.length - 1];
            if (a == b) return true;
            else return false;
        } else {
            if (byteArray.length < 2) {
                return false;
            }
            // The check code covers all but the last two bytes and is compared with them position
            // by position, so the byte order from toBytes must match what the watch sends. Unlike
            // the type 1 branch, this one also requires the 0x00 header.
            copy = FrameUtils.toBytes(FrameUtils.checksum(byteArray, byteArray.length - 2), 2);
            if ((byteArray[0] == 0x00)
                    && (copy[copy.length - 2] == byteArray[byteArray.length - 2])
                    && (copy[copy.length - 1] == byteArray[byteArray.length - 1])) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Top-level frame encoder that delegates to the device-specific check code.
     * {@code deviceType == 1} uses {@link #appendChecksum}; other devices append
     * the two-byte {@link FrameUtils} check code.
     *
     * @param byteArray raw data bytes to encode
     * @return fully encoded frame bytes ready for BLE write
     */
    private byte[] encodeFrame(byte[] byteArray) {
        if (deviceType == 1) {
            return appendChecksum(byteArray);
        } else {
            return FrameUtils.concat(byteArray, FrameUtils.toBytes(FrameUtils.checksum(byteArray), 2));
        }
    }

    /**
     * Validates a received BLE packet using its embedded check code.
     * Delegates to {@link #verifyChecksum}.
     *
     * @param byteArray raw inbound BLE packet bytes
     * @return true if the check code verifies, false otherwise
     */
    private boolean isValidFrame(byte[] byteArray) {
        return verifyChecksum(byteArray);
    }

    /**
     * Queues a command byte array for transmission to the watch.
     * Wraps the data with a header byte and check code, then routes it based on connection state:
     * <ul>
     *   <li>If connected: sends immediately when it is the only queued command, else starts the send timeout timer</li>
     *   <li>If not connected: scans for the device (if no address is known) or initiates a connection</li>
     * </ul>
     * While {@link #isSyncing} is true, commands other than 0x50-0x53 are
     * buffered in {@link #syncQueue} instead.
     *
     * @param byteArray command bytes to send
     * @return 0 for queued, 1000 when buffered for later, 1001 when scanning, 1002 for null data
     */
    public int sendDataToWatch(byte[] byteArray) {
        LogUtils.debug("BluetoothLeService", "sendDataToWatch size=" + sendQueue.size() + " abyte0[]=" + ByteUtils.bytesToHex(byteArray));
        if (byteArray != null) {
            // The frame is a 0x00 header, then the caller's bytes, then the device check code.
            byte[] data = frameWithHeader(byteArray);
            // byteArray here is the caller's unframed input, so index 0 is the command (byte 1 of
            // the framed entry).
            if (isSyncing && byteArray[0] != BleProtocol.BleCMD_sport && byteArray[0] != BleProtocol.BleCMD_sleep
                    && byteArray[0] != BleProtocol.BleCMD_heart && byteArray[0] != BleProtocol.BleCMD_gps) {
                LogUtils.debug("BluetoothLeService", "正在同步数据");
                syncQueue.add(data);
                return 1000;
            }
            sendQueue.add(data);
            if (isConnected) {
                // A size of 1 means nothing else is in flight, so the new frame goes out at once.
                // Otherwise it waits behind the head, and only the send timer is started if none
                // is running.
                if (sendQueue.size() == 1) {
                    sendQueuedData();
                } else {
                    startSendTimeout();
                }
            } else {
                // A MAC string in the usual six-pair colon form is 17 characters. Anything shorter
                // starts a scan by name instead of a connect, and the frame stays queued.
                if (deviceAddress == null || deviceAddress.length() < 17) {
                    scanForDevice(true);
                    return 1001;
                }
                startSendTimeout();
                // Marks a connect as in progress so that a scheduled reconnect does not start a
                // second one.
                connectionState = 1;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(deviceAddress);
                    }
                });
            }
            return 0;
        } else {
            LogUtils.warn("BluetoothLeService", "sendDataToWatch 发送的数据为空!!!!!");
            return 1002;
        }
    }

    /**
     * Sends the first command of {@link #sendQueue}, split into
     * 20-byte chunks written with a 100ms inter-chunk delay.
     * Also starts a safety timer (10s normally, 20s for commands 0x50-0x53) that clears
     * the queues when it fires.
     *
     * @return 0 on success, 1002 if the queue is empty
     */
    public int sendQueuedData() {
        LogUtils.debug("BluetoothLeService", "sendQueuedData size=" + sendQueue.size());
        if (sendQueue.size() == 0) {
            LogUtils.warn("BluetoothLeService", "sendQueuedData 发送的数据为空!!!!!");
            return 1002;
        }
        // Each send replaces the running send timer, so the window is measured from the latest
        // send.
        if (sendTimeoutTimer != null) {
            sendTimeoutTimer.cancel();
            sendTimeoutTimer = null;
        }
        // The head stays in the queue. It is removed by the matching reply in
        // onCharacteristicChanged, not here.
        byte[] byteArray = sendQueue.get(0);
        LogUtils.warn("BluetoothLeService", "发送的len=" + byteArray.length + " 数据=" + ByteUtils.bytesToHex(byteArray));
        int timeoutMs = 10000;
        // Byte 1 of the framed entry is the first byte the caller passed, after the 0x00 header.
        // Commands 0x50 to 0x53 get 20 s before the queues are cleared instead of 10 s.
        if (byteArray[1] == BleProtocol.BleCMD_sport || byteArray[1] == BleProtocol.BleCMD_sleep
                || byteArray[1] == BleProtocol.BleCMD_heart || byteArray[1] == BleProtocol.BleCMD_gps) {
            timeoutMs = 20000;
        }
        sendTimeoutTimer = new Timer();
        sendTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (sendQueue.size() > 0) {
                    sendQueue.clear();
                }
                if (syncQueue.size() > 0) {
                    LogUtils.debug("BluetoothLeService", "发送超时 syncQueue.clear()");
                    syncQueue.clear();
                }
                cancelSendTimer();

            }
        }, timeoutMs);
        // A 45-byte frame is written as 20, 20 and 5 bytes with a 100 ms sleep after each, which
        // blocks the caller for about 300 ms.
        if (byteArray.length > 20) {
            byte[] data = null;
            for (int i = 0; i < byteArray.length; i = i + data.length) {
                if (byteArray.length - i > 20) {
                    data = new byte[20];
                } else {
                    data = new byte[byteArray.length - i];
                }
                System.arraycopy(byteArray, i, data, 0, data.length);
                writeToWatch(data);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            writeToWatch(byteArray);
        }

        return 0;
    }

    /**
     * Subscribes to BLE notifications on the map service and the FFF0 watch service.
     * For each of them, writes {@link BluetoothGattDescriptor#ENABLE_NOTIFICATION_VALUE}
     * to the {@link #UUID_CLIENT_CONFIG} descriptor of the notify characteristic.
     */
    public void enableNotifications() {
        // Runs on mainHandler and sleeps there for 200 ms after each descriptor write, because
        // BluetoothGatt handles one operation at a time and rejects a write issued while another
        // is outstanding. Only the map service and the FFF0 service are subscribed here; FF00 is
        // handled only by enableWatchNotification.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<BluetoothGattService> services = bluetoothGatt.getServices();
                for (BluetoothGattService bluetoothGattService : services) {
                    final String uuidString = bluetoothGattService.getUuid().toString();
                    LogUtils.debug("test", "enableNotifications" + " uuid:" + uuidString);

                    if (UUID_MAP_SERVICE.toString().equals(uuidString)) {
                        LogUtils.debug("test", "enableNotifications" + " UUID_MAP_SERVICE:" + UUID_MAP_SERVICE.toString());
                        final BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID_MAP_NOTIFY);

                        bluetoothGatt.setCharacteristicNotification(characteristic, true);
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else if (UUID_WATCH_SERVICE_FFF0.toString().equals(uuidString)) {
                        final BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID_WATCH_NOTIFY_FFF2);
                        bluetoothGatt.setCharacteristicNotification(characteristic, true);
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        });

    }

    /**
     * The central {@link BluetoothGattCallback} that handles all BLE stack events:
     * connection state changes, service discovery, descriptor writes/reads,
     * and inbound data handling.
     * <p>
     * Inbound data handling includes:
     * <ul>
     *   <li>Relaying frames with prefix 0x52 0x58 as "com.rffid.receive"</li>
     *   <li>Reassembling multi-chunk packets (length field > 15) using {@link #partialPacket}</li>
     *   <li>Verifying check codes, cancelling the send timeout, and broadcasting the data</li>
     * </ul>
     * Outbound write completion on the map characteristic advances the map chunk sequence via
     * {@link #sendMapChunk(int)}.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        public void enableNotificationForMap() {
            if (bluetoothGatt == null) {
                return;
            }
            // A missing service or characteristic throws inside the try and is only logged, so
            // notifications stay off without any broadcast.
            try {

                BluetoothGattService service = bluetoothGatt.getService(UUID_MAP_SERVICE);
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_MAP_NOTIFY);
                bluetoothGatt.setCharacteristicNotification(characteristic, true);
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            } catch (Exception e1) {
                LogUtils.info("BluetoothLeService", "noti :" + e1);
            }

        }

        public void enableWatchNotification() {

            LogUtils.info("BluetoothLeService", "enableWatchNotification" + " " + bluetoothGatt);
            if (bluetoothGatt == null) {
                return;
            }
            // As in enableNotificationForMap, a lookup failure is only logged.
            try {
                if (deviceType == 1) {

                    BluetoothGattService service = bluetoothGatt.getService(UUID_WATCH_SERVICE_FF00);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_WATCH_NOTIFY_FF02);
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                } else {

                    BluetoothGattService service = bluetoothGatt.getService(UUID_WATCH_SERVICE_FFF0);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_WATCH_NOTIFY_FFF2);
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            } catch (Exception e1) {
                LogUtils.info("BluetoothLeService", "noti :" + e1);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Once real_close or a timeout teardown has nulled the GATT field, late notifications
            // are ignored.
            if (bluetoothGatt == null) {
                return;
            }
            byte byteChars[] = characteristic.getValue();
            if (byteChars == null) return;

            LogUtils.warn("BluetoothLeService", "收到的数据：" + ByteUtils.bytesToHexWithSpaces(byteChars));
            // Any notification on either watch characteristic counts as a response. It clears
            // commandPending and the tick count, so the 500 ms timeout cannot fire for the
            // command. Only notifications longer than one byte reset the consecutive-timeout
            // count.
            if (UUID_WATCH_NOTIFY_FFF2.equals(characteristic.getUuid()) || UUID_WATCH_NOTIFY_FF02.equals(characteristic.getUuid())) {
                if(byteChars != null && byteChars.length > 1){
                    consecutiveTimeouts = 0;
                }
                timeoutCount = 0;
                commandPending = false;
                // Frames that begin 0x52 0x58 skip check-code validation, reassembly and the send
                // queue, and go out under their own action. getGattIntentFilter does not list that
                // action.
                if (byteChars.length > 1 && byteChars[0] == 0x52 && byteChars[1] == 0x58) {
                    broadcastAction("com.rffid.receive", byteChars);
                    return;
                }
                // Continuation notifications are copied in without any header check, and the
                // Math.min drops bytes beyond the expected length. A completed frame that fails
                // the check is discarded without a broadcast, unlike a frame that arrives in a
                // single notification. A valid completed frame removes the head of sendQueue
                // without comparing command bytes and stops sendTimeoutTimer.
                if (partialPacket != null) {
                    int copyLength = Math.min(byteChars.length, partialPacket.length - partialOffset);
                    System.arraycopy(byteChars, 0, partialPacket, partialOffset, copyLength);
                    partialOffset += copyLength;
                    if (partialPacket.length > partialOffset) {
                        return;
                    } else {
                        byteChars = new byte[partialPacket.length];
                        System.arraycopy(partialPacket, 0, byteChars, 0, partialPacket.length);
                        if (isValidFrame(byteChars)) {
                            if (sendQueue.size() > 0) {
                                sendQueue.remove(0);
                            }
                            cancelSendTimer();
                            broadcastAction("com.watch.service.ACTION_DATA_AVAILABLE", byteChars);
                        }
                        partialPacket = null;
                        return;
                    }

                } else {
                    // A frame that starts with the 0x00 header and has a length byte above 15
                    // cannot fit in one 20-byte notification, so reassembly starts here. The
                    // buffer holds byteChars[2] + 5 bytes: the three leading bytes, the counted
                    // bytes and the two trailing check bytes. A length byte of 30 gives a 35-byte
                    // buffer, filled by one 20-byte and one 15-byte notification. The length byte
                    // is signed, so values of 0x80 and up are negative and never start reassembly.
                    if (byteChars.length > 2 && byteChars[0] == 0x00 && byteChars[2] > (20 - 5)) {
                        partialOffset = Math.min(20, byteChars.length);
                        partialPacket = new byte[byteChars[2] + 5];
                        System.arraycopy(byteChars, 0, partialPacket, 0, partialOffset);
                        return;
                    }
                    partialPacket = null;
                    // A single-notification frame that fails the check is still broadcast as data.
                    // It does not advance sendQueue or stop the send timer.
                    if (!isValidFrame(byteChars)) {
                        broadcastAction("com.watch.service.ACTION_DATA_AVAILABLE", byteChars);
                        return;
                    }
                    // The head of sendQueue is removed only when the reply's byte 1 equals byte 1
                    // of the queued frame, which is the first byte the caller passed before the
                    // 0x00 header was added. Replies to other commands are broadcast but leave the
                    // queue and timer untouched.
                    if (sendTimeoutTimer != null) {
                        if (sendQueue.size() > 0) {
                            LogUtils.debug("BluetoothLeService", "sendTimeoutTimer STOP");
                            if (byteChars.length > 1 && byteChars[1] == sendQueue.get(0)[1]) {
                                sendTimeoutTimer.cancel();
                                sendTimeoutTimer = null;
                                sendQueue.remove(0);
                            }
                        }
                    }
                    broadcastAction("com.watch.service.ACTION_DATA_AVAILABLE", byteChars);
                }

            }
            // Map notifications are broadcast as they arrive, with no check code and no
            // reassembly.
            if (UUID_MAP_NOTIFY.equals(characteristic.getUuid())) {
                broadcastAction("com.watch.service.MAP.ACTION_DATA_AVAILABLE", byteChars);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.debug("ble_sdk", "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // The map transfer is paced by write completions: each completed write on the map
            // characteristic sends the next chunk. A one-byte value from 0 to 4 does not advance
            // it. The comparison is on signed bytes, so a single byte of 0x80 or above does
            // advance.
            if (characteristic.getUuid().equals(UUID_MAP_WRITE)) {
                if (characteristic.getValue().length != 1 || characteristic.getValue()[0] < 0 || characteristic.getValue()[0] > 4) {
                    sendMapChunk(0);
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            LogUtils.info("BluetoothLeService", "onConnectionStateChange" + " pre status:" + status + "now "
                    + "status:" + newState);

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                connectionState = 0;
                notificationsEnabled = false;
                useTimeoutAction = false;
                // On disconnection the count is set to −2, so a still-pending command gets two
                // extra ticks. The send timer is cancelled and a partly received frame dropped, but
                // both queues are kept for after the reconnect.
                timeoutCount = -2;
                cancelSendTimer();
                partialPacket = null;
                broadcastAction("com.watch.service.ACTION_GATT_DISCONNECTED", null);
                LogUtils.warn("BluetoothLeService", "断开" + " Disconnected from GATT serverreconnectTimes=" + reconnectTimes);
                scheduleReconnect();

            } else if (newState == BluetoothProfile.STATE_CONNECTED
                    && status == BluetoothGatt.GATT_SUCCESS) {

                useTimeoutAction = false;
                isConnected = true;
                connectionState = 0;
                reconnectTimes = 0;
                connectTimes = 0;
                notificationsEnabled = false;
                // The connected path allows 10 or 8 grace ticks to cover the sleep below, service
                // discovery and descriptor setup.
                if (!isModernAndroid) {
                    timeoutCount = -10;
                } else {
                    timeoutCount = -8;
                }
                try {
                    // Waits one second on the GATT callback thread before announcing the
                    // connection and starting discovery.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                broadcastAction("com.watch.service.ACTION_GATT_CONNECTED", null);
                bluetoothGatt.discoverServices();
            } else if (status == 133 && newState == 2) {
                LogUtils.info("BluetoothLeService", "status=133" + " connectTimes=" + connectTimes);
                isConnected = false;
                connectionState = 0;
                scheduleReconnect();
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {

            // Any read of a 0x2902 descriptor sets notificationsEnabled, whatever its status or
            // value. The ready broadcast follows 300 ms later, once for each descriptor that is
            // read back.
            if (UUID_CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notificationsEnabled = true;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        broadcastAction(
                                "com.watch.service.ACTION_GATT_SERVICES_DISCOVERED",
                                null);
                    }
                }, 300);
            }


        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            // Every descriptor write, successful or not, is followed by a read, and the read's
            // callback is what marks notifications as enabled.
            gatt.readDescriptor(descriptor);

        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.info("BluetoothLeService",
                    "BluetoothGatt.GATT_SUCCES" + "=" + gatt.getServices() + ";i=" + status);
            // Only a successful discovery is announced. After a failure nothing is broadcast and
            // no retry is made here. The values below allow 6 or 4 grace ticks.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!isModernAndroid) {
                    timeoutCount = -6;
                } else {
                    timeoutCount = -4;
                }
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This is the com.example action. The com.watch services-discovered action is sent
                // only after a notification descriptor has been read back.
                broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
            }
        }

    };

    /**
     * Handler used to post connects, read-backs, scan stops and broadcasts.
     */
    private Handler mainHandler = new Handler() {
    };

    /**
     * Starts or stops a BLE device scan. A started scan is stopped after 10 seconds.
     * When the scan finds the target device name, it stops scanning and connects via {@link #connect(String)}.
     * Uses the legacy {@link BluetoothAdapter.LeScanCallback} API.
     *
     * @param enable true to start scanning, false to stop
     */
    private void scanForDevice(final boolean enable) {
        if (enable) {
            // The stop is posted for 10 s later. If nothing has matched by then and deviceAddress
            // is still empty, every queued command is dropped; a non-empty address shorter than 17
            // characters keeps them.
            mainHandler.postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    if (deviceAddress.equals("")) {
                        sendQueue.clear();
                        syncQueue.clear();
                    }
                }
            }, 10000);

            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Legacy BLE scan callback — fires for every discovered BLE device nearby.
     * When the device name matches {@link #deviceName}, it stops scanning and
     * initiates a GATT connection.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                // getName() returns null for devices whose name is unknown, and the resulting
                // exception is caught, so those devices are skipped. The scan is stopped before
                // the connect, which is posted 1 s later.
                if (null != device && device.getName().equals(deviceName)) {
                    scanForDevice(false);
                    deviceAddress = device.getAddress();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(deviceAddress);
                        }
                    }, 1000);
                }
            } catch (Exception e) {

            }


        }
    };

    /**
     * Cancels the send safety timer if it is currently running.
     * Called when the connection is lost, a long reply completes, the timer fires, or the service
     * is destroyed.
     */
    private void cancelSendTimer() {
        if (sendTimeoutTimer != null) {
            sendTimeoutTimer.cancel();
            sendTimeoutTimer = null;
        }
    }

    /**
     * Starts a 10-second safety timer if none is running. When it fires,
     * both {@link #sendQueue} and {@link #syncQueue} are cleared
     * to prevent stale commands from blocking future sends.
     */
    private void startSendTimeout() {
        // Does nothing while a timer is running, so queuing more commands does not extend the
        // window.
        if (sendTimeoutTimer == null) {
            sendTimeoutTimer = new Timer();
            sendTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.debug("BluetoothLeService", "sendTimeoutTimer RUNNING");
                    if (sendQueue.size() > 0) {
                        sendQueue.clear();
                    }
                    if (syncQueue.size() > 0) {
                        syncQueue.clear();
                    }
                    sendTimeoutTimer.cancel();
                    sendTimeoutTimer = null;
                }
            }, 10000);
        }
    }

    /**
     * Schedules a reconnect attempt after {@link #reconnectDelay} milliseconds.
     * Skips reconnection in OTA mode, or if no address is known
     * and we are not in bind mode. The next interval depends on the retry count:
     * <ul>
     *   <li>{@code <= 10 retries}: 3 seconds</li>
     *   <li>{@code 11-20 retries}: 5 minutes</li>
     *   <li>{@code > 20 retries}: 60 seconds</li>
     * </ul>
     */
    private void scheduleReconnect() {
        LogUtils.debug("devlog", "isInOtaMode=" + isInOtaMode + " isInBindMode:" + isInBindMode);
        if (!isInOtaMode && reconnectTimes < 30) {
            // Without a stored address, reconnects are skipped unless bind mode is set.
            if (!isInBindMode && deviceAddress.equals("")) {
                LogUtils.warn("BluetoothLeService", "未绑定设备");
                return;
            }
            // reconnectDelay is read when the task is posted. The delay chosen inside the runnable
            // applies to the attempt after this one, and its tiers are picked by the count before
            // the increment.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped while a connect is outstanding or after 30 attempts. The count goes
                    // back to 0 on a successful connection.
                    if (connectionState == 0 && reconnectTimes < 30) {
                        if (reconnectTimes > 20) {
                            reconnectDelay = 60000;
                        } else if (reconnectTimes > 10) {
                            reconnectDelay = 60000 * 5;
                        } else {
                            reconnectDelay = 3000;
                        }
                        connectionState = 1;
                        reconnectTimes++;
                        connect(deviceAddress);

                    }
                }
            }, reconnectDelay);
        }
    }

    public static final String[] SUPPORTED_MODELS = {"GT-I9300",
            "GT-I9305", "SGH-T999", "SGH-I747", "SCH-R530", "SCH-I535",
            "SHW-M440", "SPH-L710", "SHV-E210", "SGH-T999", "SGH-N064",
            "SGH-N035", "SCH-J021", "SCH-R530", "SCH-S960", "SCH-S968",
            "GT-I9308", "SCH-I939", "GT-N7100", "GT-N7105", "SCH-I605",
            "SCH-R950", "SGH-I317", "SGH-T899", "SPH-L900", "GT-N7102",
            "GT-N7108", "SGH-T889", "SCH-N719", "SGH-N025", "SHV-E250"
    };
    public static boolean isInOtaMode = false;
    public static boolean isInBindMode = false;

    public static boolean isSyncing = false;
    /**
     * Framed commands waiting for a reply; index 0 is the one in flight. An entry leaves only
     * through a matching reply, a send timer expiry or a scan that finds nothing.
     */
    public static List<byte[]> sendQueue = new ArrayList<>();
    /**
     * Framed commands held back while isSyncing is true. The shown code only adds to this list and
     * clears it.
     */
    public static List<byte[]> syncQueue = new ArrayList<>();
    private BleWatchManager commandHelper;
    private boolean isFirstRunFlag = false;

    /**
     * Scan callback that forwards each found device to {@link #mainHandler}
     * as a message with {@code what = 1000}.
     */
    private BluetoothAdapter.LeScanCallback handlerScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Message message = new Message();
            message.what = 1000;
            message.obj = device;
            message.arg1 = rssi;
            mainHandler.sendMessage(message);
        }
    };

    /**
     * No-op stub — data sending is handled by
     * {@link #sendDataToWatch(byte[])}.
     */
    public void Ct_SendCmd(String szCmd) {
    }

    public void Ct_SendCmdWithVerify(byte[] cmdBuf) {
        sendDataToWatch(cmdBuf);
    }

    /**
     * Checks whether the Bluetooth connection to the watch is currently active.
     *
     * @return true if the BLE connection is established, false otherwise
     */
    public static boolean BLEdata_GetConnetStatus() {
        return isConnected;
    }

    /**
     * Requests device information from the watch.
     */
    public void BLEdata_Get_Info() {
        commandHelper.sendInitCommand();

    }

    /**
     * Requests the watch's battery information.
     */
    public void BLEdata_Get_BatteryInfo() {
        commandHelper.requestBattery();

    }

    /**
     * Requests the watch's serial number.
     */
    public void BLEdata_GetSN() {
        commandHelper.requestDeviceName();

    }

    /**
     * Writes a serial number to the watch.
     *
     * @param obj the value to write
     */
    public void BLEdata_WriteSN(Object obj) {
        commandHelper.sendDeviceName(obj);

    }

    /**
     * Sets the watch's clock.
     */
    public void BLEdata_SetTime() {
        commandHelper.syncTime();

    }

    /**
     * Sets the watch's time from the given value.
     *
     * @param obj the time value
     */
    public void BLEdata_SetTime(Object obj) {
        commandHelper.setTime(obj);

    }

    /**
     * Sends the restore command to the watch.
     */
    public void BLEdata_Restore() {
        commandHelper.enableAction();

    }

    /**
     * Sends the firmware update command to the watch.
     */
    public void BLEdata_firmupdata() {
        commandHelper.requestStatus();

    }

    /**
     * Starts a GPS data sync from the watch, reporting to the given listener.
     *
     * @param listener callback for the sync results
     */
    public void BLEdata_getgpsdata(AsSynResultListener listener) {
        commandHelper.startGpsSync(0, listener);

    }

    /**
     * Deletes the GPS data stored on the watch.
     */
    public void BLEdata_delgpsdata() {
        commandHelper.startGpsSync(1, null);

    }

    /**
     * Requests the sedentary reminder settings from the watch.
     */
    public void BLEdata_Get_sedentariness() {
        commandHelper.requestSedentariness();

    }

    /**
     * Writes sedentary reminder settings to the watch.
     *
     * @param obj the sedentary reminder settings
     */
    public void BLEdata_Set_sedentariness(Object obj) {
        commandHelper.setSedentariness(obj);

    }

    /**
     * Requests all stored reminders from the watch.
     */
    public void BLEdata_Get_allremind() {
        commandHelper.requestRemind(0);

    }

    /**
     * Deletes all reminders on the watch.
     */
    public void BLEdata_del_allremind() {
        commandHelper.requestRemind(1);

    }

    /**
     * Adds a reminder on the watch.
     *
     * @param obj the reminder entry to add
     */
    public void BLEdata_Add_remind(Object obj) {
        commandHelper.setRemind(obj, 0);

    }

    /**
     * Modifies a reminder on the watch.
     *
     * @param obj the reminder entry to modify
     */
    public void BLEdata_modis_remind(Object obj) {
        commandHelper.setRemind(obj, 1);

    }

    /**
     * Deletes a reminder on the watch.
     *
     * @param obj the reminder entry to delete
     */
    public void BLEdata_del_remind(Object obj) {
        commandHelper.setRemind(obj, 2);

    }

    /**
     * Sets the notification on/off flags on the watch.
     *
     * @param obj the notification flags
     */
    public void BLEdata_SetNotiOnOff(Object obj) {
        commandHelper.setNotifyFlags(obj);

    }

    /**
     * Turns real-time heart-rate on or off by setting the notification flags to 1024 or 0.
     *
     * @param isStart true to turn real-time heart-rate on, false to turn it off
     */
    public void BLEdata_SetHearRealtime(boolean isStart) {
        int mode = 0;

        if (isStart == true) {
            mode = 1024;
        }
        commandHelper.setNotifyFlags(mode);


    }

    /**
     * Requests the notification on/off flags from the watch.
     */
    public void BLEdata_GetNotiOnOff() {
        commandHelper.requestNotifyFlags();

    }

    /**
     * Requests the current sport data from the watch.
     */
    public void BLEdata_GetCurrSport() {
        commandHelper.requestSportData(0);

    }

    /**
     * Requests the historical sport data from the watch.
     */
    public void BLEdata_GetHistrySport() {
        commandHelper.requestSportData(1);

    }

    /**
     * Deletes the historical sport data on the watch.
     */
    public void BLEdata_DelHistrySport() {
        commandHelper.requestSportData(3);

    }

    /**
     * Requests the sleep data from the watch.
     */
    public void BLEdata_GetSleep() {
        commandHelper.requestSleepData(0);

    }

    /**
     * Deletes the sleep data on the watch.
     */
    public void BLEdata_DelSleep() {
        commandHelper.requestSleepData(1);

    }

    /**
     * Requests the sport goal from the watch.
     */
    public void BLEdata_GetGoal() {
        commandHelper.requestSportGoal();

    }

    /**
     * Sets the sport goal on the watch.
     *
     * @param obj the sport goal
     */
    public void BLEdata_SetGoal(Object obj) {
        commandHelper.setSportGoal(obj);

    }

    /**
     * Requests the pre-sleep settings from the watch.
     */
    public void BLEdata_GetPreSleep() {
        commandHelper.setPreSleep(0);

    }

    /**
     * Sets the pre-sleep settings on the watch.
     *
     * @param obj the pre-sleep settings
     */
    public void BLEdata_SetPreSleep(Object obj) {
        commandHelper.setPreSleepSettings(obj);

    }

    /**
     * Sends the "enter sleep" command to the watch.
     */
    public void BLEdata_EntrySleep() {
        commandHelper.setPreSleep(1);

    }

    /**
     * Sends the "exit sleep" command to the watch.
     */
    public void BLEdata_ExitSleep() {
        commandHelper.setPreSleep(2);

    }

    /**
     * Requests the stored calendar events from the watch.
     */
    public void BLEdata_GetCalenEvent() {
        commandHelper.requestCalendarEvents(3);

    }

    /**
     * Does nothing.
     */
    public void BLEdata_DelallcalenEvent() {
        return;

    }

    /**
     * Adds a calendar event on the watch.
     *
     * @param obj the calendar event data
     */
    public void BLEdata_AddCalenEvent(Object obj) {
        commandHelper.sendCalendarEvent(obj, 1);

    }

    /**
     * Modifies a calendar event on the watch.
     *
     * @param obj the calendar event data
     */
    public void BLEdata_ModisCalenEvent(Object obj) {
        commandHelper.sendCalendarEvent(obj, 2);

    }

    /**
     * Sends an incoming call alert to the watch.
     *
     * @param obj the call alert content
     */
    public void BLEdata_Incoming(Object obj) {
        commandHelper.sendText(obj, 0);

    }

    /**
     * Stops an incoming call alert that was sent
     * with {@link #BLEdata_Incoming(Object)}.
     */
    public void BLEdata_StopIncoming() {
        commandHelper.setMeasureOption(64);

    }

    /**
     * Sends the number of missed calls to the watch.
     *
     * @param obj the number of missed calls
     */
    public void BLEdata_MissCallPushNum(Object obj) {
        commandHelper.setMeasure(obj, 2);

    }

    /**
     * Sends the number of social network notifications to the watch.
     *
     * @param obj the number of notifications
     */
    public void BLEdata_SocPushNum(Object obj) {
        commandHelper.setMeasure(obj, 32);

    }

    /**
     * Sends the number of SMS messages to the watch.
     *
     * @param obj the number of SMS messages
     */
    public void BLEdata_SmsPushNum(Object obj) {
        commandHelper.setMeasure(obj, 8);

    }

    /**
     * Sends the number of emails to the watch.
     *
     * @param obj the number of emails
     */
    public void BLEdata_EmailPushNum(Object obj) {
        commandHelper.setMeasure(obj, 1);

    }

    /**
     * Sets the OTA mode flag, which suppresses automatic reconnects while set.
     *
     * @param mode true to enter OTA mode, false to exit it
     */
    public void BLEdata_SetOTAMode(boolean mode) {
        isInOtaMode = mode;
    }

    /**
     * Requests the heart-rate data from the watch.
     */
    public void BLEdata_GetHeart() {
        commandHelper.requestHeartData(0);

    }

    /**
     * Deletes the heart-rate data on the watch.
     */
    public void BLEdata_DelHeart() {
        commandHelper.requestHeartData(3);

    }

    /**
     * Requests the heart-rate setting from the watch.
     */
    public void BLEdata_GetHeartRate() {
        commandHelper.setScreenOption(2);

    }

    /**
     * Sets the heart-rate setting on the watch.
     *
     * @param obj the heart-rate setting
     */
    public void BLEdata_SetHeartRate(Object obj) {
        commandHelper.setScreenSettings(2, obj);

    }

    /**
     * Requests the screen light time from the watch.
     */
    public void BLEdata_GetScreenLightTime() {
        commandHelper.setScreenOption(0);

    }

    /**
     * Sets the screen light time on the watch.
     *
     * @param obj the screen light time setting
     */
    public void nonBLEdata_SetScreenLightTime(Object obj) {
        commandHelper.setScreenSettings(0, obj);

    }

    /**
     * Requests the screen direction setting from the watch.
     */
    public void BLEdata_GetScreenDir() {
        commandHelper.setScreenOption(3);

    }

    /**
     * Sets the screen direction on the watch.
     *
     * @param obj the screen direction setting
     */
    public void BLEdata_SetScreenDir(Object obj) {
        commandHelper.setScreenSettings(3, obj);

    }

    /**
     * Requests the GPS sampling setting from the watch.
     */
    public void nonBLEdata_GetGpsSimple() {
        commandHelper.setScreenOption(1);

    }

    /**
     * Sets the GPS sampling setting on the watch.
     *
     * @param obj the GPS sampling setting
     */
    public void nonBLEdata_SetGpsSimple(Object obj) {
        commandHelper.setScreenSettings(1, obj);

    }

    /**
     * Requests the length unit setting from the watch.
     */
    public void nonBLEdata_GetLengthUint() {
        commandHelper.setUnitOption(0);

    }

    /**
     * Sets the length unit on the watch.
     *
     * @param obj the length unit setting
     */
    public void nonBLEdata_SetLengthUint(Object obj) {
        commandHelper.setUnitSettings(0, obj);

    }

    /**
     * Requests the time format setting from the watch.
     */
    public void nonBLEdata_GetTimeformat() {
        commandHelper.setUnitOption(1);

    }

    /**
     * Sets the time format on the watch.
     *
     * @param obj the time format setting
     */
    public void nonBLEdata_SetTimeformat(Object obj) {
        commandHelper.setUnitSettings(1, obj);

    }

    /**
     * Pushes a missed call notification to the watch.
     *
     * @param obj the notification content
     */
    public void nonBLEdata_MissCallPush(Object obj) {
        commandHelper.sendPushMessage(obj, 2);

    }

    /**
     * Pushes a social network notification to the watch.
     *
     * @param obj the notification content
     */
    public void nonBLEdata_SocPush(Object obj) {
        commandHelper.sendPushMessage(obj, 32);

    }

    /**
     * Pushes an SMS notification to the watch.
     *
     * @param obj the notification content
     */
    public void nonBLEdata_SmsPush(Object obj) {
        commandHelper.sendPushMessage(obj, 8);

    }

    /**
     * Pushes an email notification to the watch.
     *
     * @param obj the notification content
     */
    public void nonBLEdata_EmailPush(Object obj) {
        commandHelper.sendPushMessage(obj, 1);

    }

    /**
     * Sets the user's personal information on the watch.
     *
     * @param obj the personal information
     */
    public void BLEdata_SetPersonMessage(Object obj) {
        commandHelper.setPersonMessage(obj);


    }

    /**
     * Requests the user's personal information from the watch.
     */
    public void BLEdata_GetPersonMessage() {
        commandHelper.requestPersonInfo();

    }

    /**
     * Sends a factory command with the given value.
     *
     * @param mode the factory command value
     */
    public void nonBLEdata_factory(byte mode) {
        commandHelper.setLogMode(mode);

    }

    /**
     * Requests the bind information from the watch.
     */
    public void nonBLEdata_Get_bindmessage() {
        commandHelper.enablePincode();

    }

    /**
     * Confirms the binding with the watch.
     */
    public void nonBLEdata_Confirmbindmessage() {
        commandHelper.disablePincode();

    }

    /**
     * Sends a factory test command with the given type.
     *
     * @param type the factory test type
     */
    public void nonBLEdata_FTmadatest(byte type) {
        commandHelper.requestLog(type);

    }


    /**
     * Does nothing.
     *
     * @param Protocol_GT the protocol value (ignored)
     */
    public static void BLEdata_bleprotocol(int Protocol_GT) {
    }

    /**
     * Starts a map file transfer, reporting through the given result callback.
     *
     * @param value callback for the transfer results
     */
    public void BLEdata_Initsenfile(SynMapDataResult value) {
        commandHelper.startMapSync(value);

    }

    public void BLEdata_Senfile(int index, byte[] bytes) {
        commandHelper.sendMapData(index, bytes);

    }

    /**
     * Signals the watch that the map file transfer is done.
     */
    public void BLEdata_MapUpdataDone() {
        commandHelper.handleMapResult((byte) 1);

    }

    /**
     * Cancels an ongoing map file transfer.
     * Clears the map listener, then closes the GATT connection while the cancel flag is set.
     * The flag is reset right after the close.
     */
    public void BLEdata_MapUpdataCancel() {
        commandHelper.clearMapListener();
        mapCancelled = true;
        real_close();
        mapCancelled = false;


    }

    /**
     * Sends the map erase command to the watch.
     */
    public void BLEdata_Maperasure() {
        commandHelper.handleMapResult((byte) 3);

    }

    /**
     * Sends the erase-all-maps command to the watch.
     */
    public void BLEdata_Maperasureall() {
        commandHelper.handleMapResult((byte) 4);

    }

    /**
     * Chunk size for outbound map data (20 bytes).
     */
    private int mapChunkSize = 20;
    /**
     * Binary map data buffer for the current transfer.
     */
    private byte[] mapData;
    /**
     * Current offset within {@link #mapData} during chunk transmission.
     */
    private int mapOffset = 0;
    /**
     * Flag passed with the last chunk sent.
     */
    private int mapRetryMode = 0;

    private boolean mapCancelled = false;

    /**
     * Sends the next chunk of map data based on {@link #mapOffset}.
     * Slices up to {@link #mapChunkSize} bytes from {@link #mapData} and writes it.
     * Once the offset is past the end of the data, sets {@link #mapData} to null.
     * With a non-zero flag, the offset is first snapped back to the chunk boundary
     * unless the previous chunk was also sent with a non-zero flag.
     *
     * @param flag 0 to continue normally, non-zero to resend from the chunk boundary
     */
    private void sendMapChunk(int flag) {
        // Null means no transfer is running or the last one has finished, so late write callbacks
        // stop here.
        if (mapData == null) {
            LogUtils.debug("blesdk", "mapData" + ":null");
            return;
        }
        LogUtils.debug("blesdk", "mapCancelled" + ":" + mapCancelled);
        // mapCancelled is true only between the two assignments in BLEdata_MapUpdataCancel. This
        // branch is therefore taken only when a write callback reaches this point on another
        // thread while real_close runs.
        if (mapCancelled) {
            mapCancelled = false;
            mapData = null;
            return;
        }

        byte[] data;
        if (flag != 0 && mapOffset > 0 && mapRetryMode == 0) {
            // Reset offset to the nearest chunk boundary
            this.mapOffset = this.mapOffset - this.mapOffset % mapChunkSize;
        }

        // A 45-byte file is sent as chunks at offsets 0 and 20 (20 bytes each) and 40 (5 bytes);
        // offset 60 then ends the transfer. When the length is an exact multiple of 20, an offset
        // equal to the length still takes the second branch, so an empty chunk is written before
        // the end is detected on the next call.
        if (this.mapOffset + mapChunkSize <= mapData.length) {
            data = new byte[mapChunkSize];
            System.arraycopy(mapData, this.mapOffset, data, 0, data.length);
        } else if (this.mapOffset <= mapData.length) {
            data = new byte[mapData.length - this.mapOffset];
            System.arraycopy(mapData, this.mapOffset, data, 0, data.length);
        } else {
            // Past the end: all data has been sent
            mapData = null;
            return;
        }

        this.mapRetryMode = flag;
        // The offset advances by the full chunk size even after a short last chunk, and that is
        // what moves it past the end.
        this.mapOffset += mapChunkSize;
        LogUtils.warn("BluetoothLeService", "发送长度:" + data.length + " 内容:" + ByteUtils.bytesToHexWithSpaces(data));
        sendMapData(data);
    }

    /**
     * Initiates a map file transmission by storing the file bytes
     * and starting the chunked send sequence from offset 0.
     *
     * @param value file binary content to transmit
     * @return 16
     */
    public int startMapUpdate(byte[] value) {
        // This replaces any transfer in progress and restarts at offset 0. Only the first chunk is
        // sent from here; the later ones are sent from onCharacteristicWrite.
        mapData = value;
        mapOffset = 0;
        sendMapChunk(0);
        return 16;
    }

    /**
     * Sends the given data to the watch's map characteristic.
     * Splits the data into {@link #mapChunkSize}-byte chunks and sleeps 20ms
     * after every 4 chunks.
     *
     * @param byteArray map data bytes to transmit
     * @return 16
     */
    public synchronized int sendMapData(byte[] byteArray) {
        if (null == byteArray)
            return 16;
        byte[] data = null;
        // Chunks from sendMapChunk are never longer than 20 bytes, so they take the single-write
        // branch. Longer input is split into 20-byte writes with a 20 ms pause after every fourth
        // one: 100 bytes give five writes and one pause. None of these writes waits for its
        // completion callback.
        if (byteArray.length > mapChunkSize) {
            int copied = 0;
            int written = 0;

            for (int i = 0; i < byteArray.length; i += data.length) {
                if (byteArray.length - i > mapChunkSize) {
                    data = new byte[mapChunkSize];
                    copied = mapChunkSize;
                } else {
                    copied = byteArray.length - i;
                    data = new byte[copied];
                }

                System.arraycopy(byteArray, i, data, 0, copied);
                writeMapCharacteristic(data);

                if (++written > 3) {
                    written = 0;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            writeMapCharacteristic(byteArray);
        }
        LogUtils.debug("test", "map data len" + ":" + byteArray.length);
        return 16;
    }

    /**
     * Writes one chunk to the map write characteristic.
     *
     * @param byteArray the chunk to write
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void writeMapCharacteristic(byte[] byteArray) {
        if (null == byteArray) return;
        // Unlike writeToWatch, map writes do not set commandPending, so the 500 ms command timeout
        // never covers them.
        if (bluetoothGatt != null) {
            BluetoothGattCharacteristic writeCharacteristic = null;
            try {
                BluetoothGattService btService = bluetoothGatt.getService(UUID_MAP_SERVICE);
                writeCharacteristic = btService.getCharacteristic(UUID_MAP_WRITE);
                writeCharacteristic.setValue(byteArray);
            } catch (Exception e) {
                LogUtils.debug("BluetoothLeService", "writeMapCharacteristic====" + e);
            }
            try {
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            } catch (Exception e) {
                LogUtils.debug("BluetoothLeService", "writeMapCharacteristic====" + e);
            }

        }

    }

}
