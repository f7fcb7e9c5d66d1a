package com.cyroren;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyroren.datahead.BaseResultMessage;
import com.cyroren.service.BluetoothLeService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import start.WatchStart;
import watch.FakeWatch;

/** Starts the service in its host with a watch beside it and records every broadcast. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTestCase {

    protected ServiceController<BluetoothLeService> controller;
    protected BluetoothLeService service;
    protected FakeWatch watch;
    protected final List<Intent> received = new ArrayList<>();

    @Before
    public void startHost() {
        // The service keeps its state in statics, which outlive a test.
        BluetoothLeService.sendQueue.clear();
        BluetoothLeService.syncQueue.clear();
        BluetoothLeService.isSyncing = false;
        BluetoothLeService.isInOtaMode = false;
        BluetoothLeService.commandPending = false;
        BluetoothLeService.deviceAddress = "";
        BluetoothLeService.deviceName = "";
        controller = WatchStart.startService();
        service = controller.get();
        watch = new FakeWatch("W-01", "C0:FF:EE:00:00:01");
        IntentFilter filter = BluetoothLeService.getGattIntentFilter();
        for (int command = 0; command < 128; command++) {
            filter.addAction("ble." + command);
        }
        filter.addAction("ble.low.battery");
        filter.addAction("ble.memory.full");
        filter.addAction("ble.com.ble.HR.prv");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopHost() {
        controller.destroy();
    }

    protected void connect() {
        service.connect(watch.address);
        watch.connect();
        WatchStart.settle();
        received.clear();
    }

    /** Runs the main looper until a broadcast with this action comes, for at most the given time. */
    protected boolean await(String action, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (count(action) > 0) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
    }

    protected int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The data extra of the last broadcast with this action. */
    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T data(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return (T) received.get(i).getSerializableExtra("data");
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The result of the last BaseResultMessage broadcast with this action. */
    protected int result(String action) {
        return this.<BaseResultMessage>data(action).result;
    }

    /** Bytes written as ints, for frames and replies. */
    protected static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** The command frames the watch received, as their command bytes. */
    protected List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : watch.frames) {
            commands.add(frame[1] & 0xFF);
        }
        return commands;
    }

    /** The last frame the watch received, without its header and check code. */
    protected byte[] lastCommand() {
        byte[] frame = watch.frames.get(watch.frames.size() - 1);
        return Arrays.copyOfRange(frame, 1, frame.length - 2);
    }
}
