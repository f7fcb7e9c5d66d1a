package com.cyroren.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.cyroren.WatchTestCase;
import com.cyroren.util.FrameUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import start.WatchStart;

public class BluetoothLeServiceTest extends WatchTestCase {

    private static final String READY = "com.watch.service.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String DATA = "com.watch.service.ACTION_DATA_AVAILABLE";

    private List<BluetoothGatt> gatts() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(watch.address)).getBluetoothGatts();
    }

    /** Hands the service one notification on FFF2 as the stack would, whatever its bytes. */
    private void notifyRaw(byte[] value) {
        BluetoothGatt gatt = gatts().get(gatts().size() - 1);
        BluetoothGattCharacteristic fff2 = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        fff2.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsByAddressAndEnablesNotifications() {
        service.connect(watch.address);
        watch.connect();
        WatchStart.settle();
        assertTrue(BluetoothLeService.BLEdata_GetConnetStatus());
        assertTrue(BluetoothLeService.notificationsEnabled);
        assertTrue(count(READY) > 0);
    }

    @Test
    public void aSendWithNoAddressScansForTheName() {
        BluetoothLeService.deviceName = watch.name;
        service.BLEdata_Get_BatteryInfo();
        assertTrue(gatts().isEmpty());
        watch.advertise();
        WatchStart.settle();
        assertEquals(watch.address, BluetoothLeService.deviceAddress);
        watch.connect();
        WatchStart.settle();
        assertTrue(BluetoothLeService.BLEdata_GetConnetStatus());
        assertTrue(BluetoothLeService.notificationsEnabled);
    }

    @Test
    public void reconnectsAfterADropButNotInOtaMode() {
        connect();
        watch.disconnect();
        assertFalse(BluetoothLeService.BLEdata_GetConnetStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, gatts().size());
        watch.connect();
        WatchStart.settle();
        assertTrue(BluetoothLeService.BLEdata_GetConnetStatus());

        service.BLEdata_SetOTAMode(true);
        watch.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, gatts().size());
        assertFalse(BluetoothLeService.BLEdata_GetConnetStatus());
    }

    @Test
    public void unansweredCommandsTimeOutAndTwoTearTheConnectionDown() throws InterruptedException {
        connect();
        BluetoothLeService.useTimeoutAction = true;
        watch.answer(1);
        service.BLEdata_Get_BatteryInfo();
        assertTrue(await("com.watch.service.ACTION_GATT_TIMEOUT", 9000));
        assertTrue(BluetoothLeService.BLEdata_GetConnetStatus());

        // The send timer drops the unanswered frame from the queue after 10 s.
        Thread.sleep(5000);
        BluetoothLeService.useTimeoutAction = false;
        watch.answer(2);
        service.BLEdata_GetSN();
        assertEquals(Arrays.asList(1, 2), commands());
        assertTrue(await("com.watch.service.ACTION_GATT_DISCONNECTED", 9000));
        assertFalse(BluetoothLeService.BLEdata_GetConnetStatus());
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void framesCommandsAndSendsOneAtATime() {
        connect();
        service.BLEdata_GetSN();
        service.BLEdata_Get_BatteryInfo();
        assertEquals(Arrays.asList(2), commands());
        byte[] frame = watch.frames.get(0);
        byte[] code = FrameUtils.toBytes(FrameUtils.checksum(new byte[]{0, 2, 0}), 2);
        assertArrayEquals(new byte[]{0, 2, 0, code[0], code[1]}, frame);

        // The acknowledgement of the first lets the second go.
        WatchStart.settle();
        assertEquals(Arrays.asList(2, 1), commands());
        WatchStart.settle();
        assertTrue(BluetoothLeService.sendQueue.isEmpty());
    }

    @Test
    public void whileSyncingOnlyDataCommandsGo() {
        connect();
        BluetoothLeService.isSyncing = true;
        service.BLEdata_Get_BatteryInfo();
        service.BLEdata_GetSleep();
        assertEquals(Arrays.asList(81), commands());
        assertEquals(1, BluetoothLeService.syncQueue.size());
    }

    @Test
    public void aLongReplyEndsItsSendTimer() throws InterruptedException {
        connect();
        byte[] reply = new byte[22];
        reply[0] = 1;
        reply[1] = 20;
        watch.answer(1, reply);
        service.BLEdata_Get_BatteryInfo();
        BluetoothLeService.isSyncing = true;
        service.BLEdata_GetSN();
        WatchStart.settle();
        assertTrue(BluetoothLeService.sendQueue.isEmpty());
        // The battery command's 10 s send timer must not clear the command held back behind it.
        Thread.sleep(10500);
        assertEquals(1, BluetoothLeService.syncQueue.size());
    }

    @Test
    public void reassemblesLongRepliesAndChecksTheirCode() {
        connect();
        byte[] reply = new byte[22];
        reply[0] = 7;
        reply[1] = 20;
        watch.push(reply);
        WatchStart.settle();
        byte[] whole = received.get(0).getByteArrayExtra("com.watch.service.EXTRA_DATA");
        assertEquals(25, whole.length);
        assertArrayEquals(reply, Arrays.copyOfRange(whole, 1, 23));

        // A long frame with a bad code is dropped; a short one still goes out, but leaves the
        // command it would answer at the head of the queue, so the command is sent again.
        received.clear();
        watch.answer(1);
        service.BLEdata_Get_BatteryInfo();
        notifyRaw(Arrays.copyOf(whole, 20));
        notifyRaw(new byte[]{0, 0, 0, 0, 9});
        assertEquals(0, count(DATA));
        notifyRaw(new byte[]{0, 1, 1, 1, 0x55, 0x55});
        assertEquals(2, count(DATA));
        assertEquals(Arrays.asList(1, 1), commands());
    }
}
