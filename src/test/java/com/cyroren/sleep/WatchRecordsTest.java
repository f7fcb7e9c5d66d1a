/*
 * Exercises the service's sport, sleep, heart-rate and GPS commands against FakeWatch. Each case
 * queues the watch's replies with watch.answer, calls the service and settles so the posted
 * replies are processed. It then checks the command frame that was sent and what the service
 * published under a ble.<cmd> key through data() or result(). The helpers build replies as {cmd,
 * len, payload}, and FakeWatch adds the leading 0 byte and the check code and cuts them into
 * 20-byte notifications. A list reply is a total record, then the records, then an end record
 * whose last byte is a status.
 */
package com.cyroren.sleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyroren.WatchTestCase;
import com.cyroren.bleinterface.AsSynResultListener;
import com.cyroren.datahead.GpsData;
import com.cyroren.datahead.HeartData;
import com.cyroren.datahead.SleepTotaldata;
import com.cyroren.datahead.SportData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import start.WatchStart;

/** The record lists: sport, sleep, heart rate and GPS. */
public class WatchRecordsTest extends WatchTestCase {

    @Before
    public void connectWatch() {
        connect();
    }

    /** {cmd, 5, 2, total (4)}: the record count that opens a list. */
    private static byte[] total(int cmd, int total) {
        return b(cmd, 5, 2, total, 0, 0, 0);
    }

    private static byte[] sport(int type, int steps, int cal, int time) {
        // Payload: subcode 1, sport type, steps low byte first, calories, timestamp low byte
        // first, then zeros; only the low 16 bits of steps and time are filled.
        return b(80, 15, 1, type, steps, steps >> 8, 0, cal, 0, 0, 0, time, time >> 8, 0, 0, 0, 0);
    }

    private static byte[] sleep(int type, int time) {
        // Subcode 1, stage type, then the timestamp low byte first; only its low 16 bits are set.
        return b(81, 8, 1, type, time, time >> 8, 0, 0, 0, 0, 0);
    }

    private static byte[] heart(int live, int time, int rate) {
        // The byte after len marks a history record (1) or a live reading (0); rate, 36 and 120
        // sit where the tests read heartrate, prv and bpressure.
        return b(82, 15, live, time, time >> 8, 0, 0, rate, 36, 0, 120, 0, 5, 0, 0, 0, 0, 0);
    }

    private static byte[] gps(int time, float lat, float lon) {
        // Coordinates travel as their raw IEEE-754 bits, low byte first.
        int la = Float.floatToIntBits(lat);
        int lo = Float.floatToIntBits(lon);
        return b(83, 21, 0x52, time, time >> 8, 0, 0, la, la >> 8, la >> 16, la >> 24,
                lo, lo >> 8, lo >> 16, lo >> 24, 40, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void sportCurrentHistoryAndDelete() {
        // The bytes 0xE8, 3 are 1000 steps low byte first, and 50 is the calories; the reply holds
        // only zeros after that, so the expected distance of 707.2 is computed by the service.
        watch.answer(80, b(80, 13, 0, 0xE8, 3, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0));
        service.BLEdata_GetCurrSport();
        WatchStart.settle();
        // The current-sport request is subcode 0.
        assertArrayEquals(b(80, 1, 0), lastCommand());
        SportData current = data("ble.80");
        assertEquals(1000, current.steps);
        assertEquals(50, current.cal);
        assertEquals(707.2f, current.dis, 0.01f);

        // A total of 2, two records, then the end record with status 0.
        watch.answer(80, total(80, 2), sport(1, 300, 20, 600), sport(2, 500, 30, 1200), b(80, 2, 3, 0));
        service.BLEdata_GetHistrySport();
        WatchStart.settle();
        List<SportData> history = data("ble.80");
        assertEquals(2, history.size());
        assertEquals(2, history.get(1).sport_type);
        assertEquals(500, history.get(1).steps);
        assertEquals(1200, history.get(1).sport_timestamp);

        // A count that does not match, then a watch error.
        watch.answer(80, total(80, 3), sport(1, 300, 20, 600), b(80, 2, 3, 0));
        service.BLEdata_GetHistrySport();
        WatchStart.settle();
        // The total promised 3 but only one record came, and the result is 0.
        assertEquals(0, result("ble.80"));
        watch.answer(80, total(80, 0), b(80, 2, 3, 1));
        service.BLEdata_GetHistrySport();
        WatchStart.settle();
        // A trailing status of 1 gives result 1 instead.
        assertEquals(1, result("ble.80"));

        service.BLEdata_DelHistrySport();
        WatchStart.settle();
        // Delete is subcode 3.
        assertArrayEquals(b(80, 1, 3), lastCommand());
        assertEquals(0, result("ble.80"));
    }

    @Test
    public void sleepThroughTheAnalyzerAndDelete() {
        // A record with no total before it is dropped.
        watch.push(sleep(1, 300));
        WatchStart.settle();
        // These are the same four records as the first night in SleepAnalyzerTest, and the same
        // totals of 20, 20 and 10 minutes are expected.
        watch.answer(81, total(81, 4), sleep(3, 0), sleep(1, 600), sleep(0, 1800), sleep(17, 3000), b(81, 2, 1, 0));
        service.BLEdata_GetSleep();
        WatchStart.settle();
        assertArrayEquals(b(81, 1, 0), lastCommand());
        List<SleepTotaldata> nights = data("ble.81");
        assertEquals(1, nights.size());
        assertEquals(20, nights.get(0).lightsleep);
        assertEquals(20, nights.get(0).deepsleep);
        assertEquals(10, nights.get(0).awake);
        assertEquals(3000, nights.get(0).time_stamp_end);

        watch.answer(81, total(81, 0), b(81, 2, 1, 0));
        service.BLEdata_GetSleep();
        WatchStart.settle();
        // An empty list (total 0) gives result 0.
        assertEquals(0, result("ble.81"));

        service.BLEdata_DelSleep();
        WatchStart.settle();
        assertArrayEquals(b(81, 1, 1), lastCommand());
        // After a delete the service reports a text, not a list.
        assertEquals("no sleep data", data("ble.81"));
    }

    @Test
    public void heartHistoryDeleteAndLiveReading() {
        // Pushed before the request, so the history asserted below holds only the two answered
        // records.
        watch.push(heart(1, 300, 60));
        WatchStart.settle();
        watch.answer(82, total(82, 2), heart(1, 600, 72), heart(1, 1200, 80), b(82, 2, 3, 0));
        service.BLEdata_GetHeart();
        WatchStart.settle();
        assertArrayEquals(b(82, 1, 0), lastCommand());
        List<HeartData> history = data("ble.82");
        assertEquals(2, history.size());
        assertEquals(80, history.get(1).heartrate);
        assertEquals(1200, history.get(1).heart_timestamp);
        assertEquals(120f, history.get(1).bpressure, 0f);

        watch.answer(82, total(82, 3), heart(1, 600, 72), b(82, 2, 3, 0));
        service.BLEdata_GetHeart();
        WatchStart.settle();
        // The count mismatches again: 3 were promised and one was sent.
        assertEquals(0, result("ble.82"));

        service.BLEdata_DelHeart();
        WatchStart.settle();
        assertArrayEquals(b(82, 1, 3), lastCommand());
        assertEquals(0, result("ble.82"));

        watch.push(heart(0, 1800, 95));
        WatchStart.settle();
        // A live flag of 0 routes the reading to its own key instead of the history list.
        HeartData live = data("ble.com.ble.HR.prv");
        assertEquals(95, live.heartrate);
        assertEquals(36, live.prv);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gpsSyncEmptySyncAndDelete() {
        // A one-element array lets the anonymous listener store the list it is handed.
        final Object[] got = new Object[1];
        AsSynResultListener listener = new AsSynResultListener() {
            @Override
            public void As_BleSynSucess(List<?> sres) {
                got[0] = sres;
            }

            @Override
            public void As_BleSynFail(int synBandType) {
            }
        };
        // Two answers are queued for cmd 83: the first goes to the initial request, the second to
        // the follow-up request the service sends after reading the total.
        watch.answer(83, total(83, 2), b(83, 1, 0));
        watch.answer(83, gps(600, 22.5f, 113.25f), gps(660, 0f, 0f), gps(720, 22.75f, 113.5f), b(83, 2, 0, 0));
        service.BLEdata_getgpsdata(listener);
        // Each settle runs one round of posted replies and the request they trigger.
        for (int i = 0; i < 3; i++) {
            WatchStart.settle();
        }
        // The second frame the watch accepted is that follow-up: cmd 83 with subcode 1.
        assertEquals(83, watch.frames.get(1)[1]);
        assertEquals(1, watch.frames.get(1)[3]);
        List<GpsData> points = (List<GpsData>) got[0];
        // Three points were sent, but the one at 0, 0 is not kept.
        assertEquals(2, points.size());
        // 22.75 and 113.5 are exact in binary floating point, so a zero tolerance holds.
        assertEquals(22.75f, points.get(1).gps_lat, 0f);
        assertEquals(113.5f, points.get(1).gps_lon, 0f);
        assertEquals(720, points.get(1).gps_time_stamp);
        assertEquals(5, points.get(1).gps_type);
        assertEquals(2, points.get(1).gps_status);

        // Cleared so that the empty-list check cannot pass on the previous result.
        got[0] = null;
        watch.answer(83, total(83, 0), b(83, 1, 0));
        service.BLEdata_getgpsdata(listener);
        WatchStart.settle();
        // A total of 0 still reports success, with an empty list.
        assertTrue(((List<?>) got[0]).isEmpty());

        service.BLEdata_delgpsdata();
        WatchStart.settle();
        assertArrayEquals(b(83, 1, 1), lastCommand());
    }
}
