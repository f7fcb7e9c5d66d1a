package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyroren.datahead.Firbatteryinfo;
import com.cyroren.service.BluetoothLeService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import watch.FakeWatch;

/**
 * The start: runs the library in Robolectric, Android's host here, against the watch stand-in.
 * mvn -B -q test -Dtest=WatchStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {

    /** The host's part: creates the service as Android would and gives bindService its binder. */
    public static ServiceController<BluetoothLeService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ServiceController<BluetoothLeService> controller = Robolectric.buildService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), controller.get().onBind(null));
        controller.create();
        settle();
        return controller;
    }

    /** Lets the main looper run what is due within the next second. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void start() {
        ServiceController<BluetoothLeService> controller = startService();
        BluetoothLeService service = controller.get();
        FakeWatch watch = new FakeWatch("W-01", "C0:FF:EE:00:00:01");
        service.connect(watch.address);
        watch.connect();
        settle();
        System.out.println("connected: " + BluetoothLeService.BLEdata_GetConnetStatus());

        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Firbatteryinfo info = (Firbatteryinfo) intent.getSerializableExtra("data");
                System.out.println(intent.getAction() + ": battery " + info.battery_level
                        + "%, firmware " + info.firmware + ", product " + info.product);
            }
        }, new IntentFilter("ble.1"));
        watch.answer(1, new byte[]{1, 6, 0, 87, 2, 1, 3, 5});
        service.BLEdata_Get_BatteryInfo();
        settle();
        controller.destroy();
    }
}
