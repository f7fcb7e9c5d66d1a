/*
 * Checks the map channel end to end against FakeWatch, after each case connects through the base
 * class's connect(). A listener registered with BLEdata_Initsenfile collects the third callback
 * argument. Files of 5 and 700 bytes must arrive intact in watch.mapFile, and done, erase and
 * erase-all must each add a status. A second case cancels a transfer before it is delivered and
 * expects no status, no stored file and a dropped connection.
 */
package com.cyroren.sleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyroren.WatchTestCase;
import com.cyroren.bleinterface.SynMapDataResult;
import com.cyroren.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import start.WatchStart;

public class MapTransferTest extends WatchTestCase {

    /**
     * Filled in arrival order; the cancel case clears it after setup so that only later statuses
     * count.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final SynMapDataResult listener = new SynMapDataResult() {
        @Override
        public void BleSynResult(int syn_state, int synBandType, int synBandState) {
            statuses.add(synBandState);
        }
    };

    @Before
    public void connectWatch() {
        connect();
    }

    @Test
    public void sendsFilesAndControlsTheMap() {
        service.BLEdata_Initsenfile(listener);
        // Settle must run before each assertion, because FakeWatch posts its notifications to the
        // main looper instead of raising them inside the write.
        WatchStart.settle();
        service.BLEdata_Senfile(1, new byte[]{1, 2, 3, 4, 5});
        WatchStart.settle();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, watch.mapFile);

        byte[] file = new byte[700];
        // The pattern i*7 wraps past 255 and repeats only rarely, so a lost or reordered chunk
        // would change the stored bytes.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        service.BLEdata_Senfile(2, file);
        WatchStart.settle();
        assertArrayEquals(file, watch.mapFile);

        service.BLEdata_MapUpdataDone();
        service.BLEdata_Maperasure();
        service.BLEdata_Maperasureall();
        WatchStart.settle();
        // Six callbacks for six steps in call order: the init, the two files, then done, erase and
        // erase all.
        assertEquals(Arrays.asList(0, 0, 0, 1, 3, 4), statuses);
    }

    @Test
    public void aCancelStopsTheTransferMidway() {
        service.BLEdata_Initsenfile(listener);
        WatchStart.settle();
        statuses.clear();
        // Cancelled before any settle, so the watch never completes this file.
        service.BLEdata_Senfile(3, new byte[300]);
        service.BLEdata_MapUpdataCancel();
        WatchStart.settle();
        assertEquals(0, statuses.size());
        assertNull(watch.mapFile);
        // The cancel also ends the connection, so the static status reads false and exactly one
        // GATT-disconnected action is counted.
        assertFalse(BluetoothLeService.BLEdata_GetConnetStatus());
        assertEquals(1, count("com.watch.service.ACTION_GATT_DISCONNECTED"));
    }
}
