package watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.cyroren.util.ByteUtils;
import com.cyroren.util.FrameUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the watch, a device that is not rebuilt here. It sits on Robolectric's Bluetooth
 * shadows: it shows itself to LE scans, offers the command service FFF0 (write FFF1, notify FFF2)
 * and the map service FFF3 (write FFF4, notify FFF5), checks each frame written to it and answers
 * with the replies a test queued, or with a plain acknowledgement.
 */
public class FakeWatch {

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static final UUID WRITE = uuid("fff1");
    private static final UUID NOTIFY = uuid("fff2");
    private static final UUID MAP_WRITE = uuid("fff4");
    private static final UUID MAP_NOTIFY = uuid("fff5");

    public final String name;
    public final String address;
    /** Every command frame that arrived with a valid check code, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    /** Data of the last map file the watch accepted. */
    public byte[] mapFile;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Queue<byte[][]>> answers = new HashMap<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream map = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCharacteristic mapNotify;

    public FakeWatch(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Shows the watch to every LE scan running on the default adapter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Accepts the newest connection made to the watch's address and reports it connected. */
    public void connect() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mapNotify = characteristic(MAP_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service("fff0", WRITE, notify));
        shadow.addDiscoverableService(service("fff3", MAP_WRITE, mapNotify));
        host = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic changed) {
                host.onCharacteristicChanged(g, changed);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                host.onDescriptorWrite(g, descriptor, status);
                // Robolectric's readDescriptor never calls back; the stack would.
                host.onDescriptorRead(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] value = written.getValue();
                if (WRITE.equals(written.getUuid())) {
                    receiveCommand(value);
                } else if (MAP_WRITE.equals(written.getUuid())) {
                    receiveMap(value);
                }
                // The stack reports a write done later, not from inside the write.
                handler.post(() -> host.onCharacteristicWrite(g, written, status));
            }
        });
        command.reset();
        map.reset();
        shadow.notifyConnection(address);
    }

    /** Drops the connection, as a watch that goes out of range. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /**
     * Queues the replies to the next frame of this command; each reply is {cmd, len, payload}.
     * Queued with none, the watch stays silent to that frame.
     */
    public void answer(int cmd, byte[]... replies) {
        answers.computeIfAbsent(cmd, c -> new ArrayDeque<>()).add(replies);
    }

    /** Sends one reply unasked, as an alert or a live reading. */
    public void push(byte[] reply) {
        byte[] frame = FrameUtils.concat(new byte[]{0x00}, reply);
        frame = FrameUtils.concat(frame, FrameUtils.toBytes(FrameUtils.checksum(frame), 2));
        for (int i = 0; i < frame.length; i += 20) {
            notifyHost(notify, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    private void receiveCommand(byte[] value) {
        command.write(value, 0, value.length);
        byte[] got = command.toByteArray();
        if (got.length < 3 || got.length < (got[2] & 0xFF) + 5) {
            return;
        }
        // A frame is complete at len + 5 bytes; the next one starts with a new write.
        command.reset();
        byte[] frame = Arrays.copyOf(got, (got[2] & 0xFF) + 5);
        byte[] code = FrameUtils.toBytes(FrameUtils.checksum(frame, frame.length - 2), 2);
        if (code[0] != frame[frame.length - 2] || code[1] != frame[frame.length - 1]) {
            return;
        }
        frames.add(frame);
        int cmd = frame[1] & 0xFF;
        Queue<byte[][]> queued = answers.get(cmd);
        byte[][] replies = queued == null || queued.isEmpty()
                ? new byte[][]{{(byte) cmd, 1, 1}} : queued.remove();
        for (byte[] reply : replies) {
            handler.post(() -> push(reply));
        }
    }

    private void receiveMap(byte[] value) {
        if (map.size() == 0 && value.length == 1 && value[0] >= 0 && value[0] <= 4) {
            // A control byte (start, done, erase, erase all) is echoed.
            answerMap(value[0]);
            return;
        }
        map.write(value, 0, value.length);
        byte[] got = map.toByteArray();
        if (got.length < 11) {
            return;
        }
        int length = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(got, 7, 11));
        if (got.length < length + 11) {
            return;
        }
        map.reset();
        byte[] body = Arrays.copyOfRange(got, 3, length + 11);
        byte[] code = FrameUtils.toBytes(FrameUtils.checksum(body), 2);
        boolean valid = code[0] == got[1] && code[1] == got[2];
        if (valid) {
            mapFile = Arrays.copyOfRange(body, 8, body.length);
        }
        answerMap(valid ? 0 : 1);
    }

    private void answerMap(int status) {
        handler.post(() -> notifyHost(mapNotify, new byte[]{(byte) status}));
    }

    private void notifyHost(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        host.onCharacteristicChanged(gatt, characteristic);
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, property, 0);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        }
        return characteristic;
    }

    private static BluetoothGattService service(String id, UUID write, BluetoothGattCharacteristic notify) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(notify);
        return service;
    }
}
