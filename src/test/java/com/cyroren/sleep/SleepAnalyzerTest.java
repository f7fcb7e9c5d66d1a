/*
 * Checks SleepAnalyzer's pure functions on hand-built record lists, with no watch or Bluetooth
 * involved. splitSleepStages turns records into named lists of stage segments, and the time
 * getters sum those segments. buildSleepTotals groups records into one SleepTotaldata per night,
 * each opened by a type-3 record and closed by a type-17 one. Null and too-short input are covered
 * for each.
 */
package com.cyroren.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyroren.datahead.SleepData;
import com.cyroren.datahead.SleepTotaldata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SleepAnalyzerTest {

    /** Records as pairs of type and timestamp. */
    private static List<SleepData> records(long... typeAndTime) {
        List<SleepData> list = new ArrayList<>();
        // Arguments must come in pairs of (sleep_type, sleep_timestamp), so records(3, 100) is one
        // record of type 3 at time 100.
        for (int i = 0; i < typeAndTime.length; i += 2) {
            SleepData data = new SleepData();
            data.sleep_type = (int) typeAndTime[i];
            data.sleep_timestamp = typeAndTime[i + 1];
            list.add(data);
        }
        return list;
    }

    @Test
    public void splitsANightIntoStagesAndTotals() {
        // Each record opens a span that runs to the next timestamp: 100–160, 160–400 and 400–700,
        // of lengths 60, 240 and 300, which the getters return as awake, light and deep time.
        Map<String, List<SleepSegment>> stages = SleepAnalyzer.splitSleepStages(records(3, 100, 1, 160, 0, 400, 17, 700));
        assertEquals(160, stages.get("SLEEP").get(0).endTime);
        assertEquals(300, SleepAnalyzer.getDeepSleepTime(stages));
        assertEquals(240, SleepAnalyzer.getLightSleepTime(stages));
        assertEquals(60, SleepAnalyzer.getAwakeTime(stages));
        // A null map gives 0 rather than failing.
        assertEquals(0, SleepAnalyzer.getDeepSleepTime(null));
    }

    @Test
    public void awakeSpansCountAsAwake2UnlessLastOrFollowedByAwake() {
        Map<String, List<SleepSegment>> stages = SleepAnalyzer.splitSleepStages(records(1, 0, 2, 100, 2, 200, 0, 300, 2, 400, 2, 500));
        // [100,200] is followed by type 0, [200,300] ends in type 0, [400,500] ends the records.
        assertEquals(3, stages.get("AWAKE").size());
        assertEquals(2, stages.get("AWAKE2").size());
        // Three awake spans of 100 each sum to 300.
        assertEquals(300, SleepAnalyzer.getAwakeTime(stages));
    }

    @Test
    public void tooFewRecordsOrSleepOnlyGiveNoStages() {
        assertNull(SleepAnalyzer.splitSleepStages(records(3, 100)));
        assertNull(SleepAnalyzer.splitSleepStages(null));
        // A start (3) and end (17) record with no stage between them also yields null.
        assertNull(SleepAnalyzer.splitSleepStages(records(3, 100, 17, 700)));
    }

    @Test
    public void buildsOneTotalPerNight() {
        List<SleepTotaldata> totals = SleepAnalyzer.buildSleepTotals(records(
                3, 0, 1, 600, 0, 1800, 17, 3000,
                3, 10000, 1, 10600, 17, 13600));
        assertEquals(2, totals.size());
        SleepTotaldata first = totals.get(0);
        assertEquals(0, first.time_stamp);
        assertEquals(3000, first.time_stamp_end);
        // Totals are in minutes: 600–1800 is 1200 s, so 20 light; 1800–3000 gives 20 deep; 0–600
        // gives 10 awake.
        assertEquals(20, first.lightsleep);
        assertEquals(20, first.deepsleep);
        assertEquals(10, first.awake);
        SleepTotaldata second = totals.get(1);
        assertEquals(10000, second.time_stamp);
        // 10600–13600 is 3000 s, so 50 light; with no type-0 record deep stays 0, and 10000–10600
        // gives 10 awake.
        assertEquals(50, second.lightsleep);
        assertEquals(0, second.deepsleep);
        assertEquals(10, second.awake);
        // A lone start record closes no night.
        assertTrue(SleepAnalyzer.buildSleepTotals(records(3, 0)).isEmpty());
        // Records that begin mid-sleep have no start for their end.
        assertTrue(SleepAnalyzer.buildSleepTotals(records(1, 0, 0, 600, 17, 1200)).isEmpty());
        // Null input gives an empty list, not null.
        assertTrue(SleepAnalyzer.buildSleepTotals(null).isEmpty());
    }
}
