/*
 * Turns a time-ordered list of SleepData samples into stage segments and per-session totals.
 * splitSleepStages closes a segment between each pair of neighbouring samples and files it under
 * AWAKE, LIGHT, DEEP, SLEEP or AWAKE2, based on the earlier sample's type and the later one's. The
 * three getters sum segment lengths from that map. buildSleepTotals finds sessions bounded by a
 * type-3 sample and a type-17 sample, and runs the split and the getters on each slice. All
 * methods are static and keep no state between calls.
 */
package com.cyroren.sleep;

import com.cyroren.datahead.SleepData;
import com.cyroren.datahead.SleepTotaldata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 睡眠数据分析
 */
public class SleepAnalyzer {

    /**
     * 给定分类后的睡眠阶段数据，计算深睡时长
     *
     * @param sleep_datas 分类后的睡眠阶段数据
     * @return 深睡时长
     */
    public static long getDeepSleepTime(Map<String, List<SleepSegment>> sleep_datas) {
        // Sums endTime - startTime over the DEEP list; a null map, a missing key or an empty list
        // gives 0.
        long time = 0;
        if (sleep_datas == null) {
            return time;
        }
        List<SleepSegment> deep_segs = sleep_datas.get("DEEP");
        if (deep_segs == null) {
            return time;
        }
        for (SleepSegment seg : deep_segs) {
            time += (seg.endTime - seg.startTime);
        }
        return time;
    }

    /**
     * 给定分类后的睡眠阶段数据，计算清醒时长
     *
     * @param sleep_datas 分类后的睡眠阶段数据
     * @return 清醒时长
     */
    public static long getAwakeTime(Map<String, List<SleepSegment>> sleep_datas) {
        // Same summation over AWAKE. splitSleepStages can add one shared segment object to AWAKE
        // and also to SLEEP or AWAKE2, so this total can overlap those lists.
        long time = 0;
        if (sleep_datas == null) {
            return time;
        }
        List<SleepSegment> awake_segs = sleep_datas.get("AWAKE");
        if (awake_segs == null) {
            return time;
        }
        for (SleepSegment seg : awake_segs) {
            time += (seg.endTime - seg.startTime);
        }
        return time;
    }

    /**
     * 给定分类后的睡眠阶段数据，计算浅睡时长
     *
     * @param sleep_datas 分类后的睡眠阶段数据
     * @return 浅睡时长
     */
    public static long getLightSleepTime(Map<String, List<SleepSegment>> sleep_datas) {
        long time = 0;
        if (sleep_datas == null) {
            return time;
        }
        List<SleepSegment> light_segs = sleep_datas.get("LIGHT");
        if (light_segs == null) {
            return time;
        }
        for (SleepSegment seg : light_segs) {
            time += (seg.endTime - seg.startTime);
        }
        return time;
    }


    /**
     * 该方法传入原始睡眠数据进来，工作是将相邻的睡眠数据切割成睡眠阶段，并
     * 将切割的睡眠阶段分类，分类关键字为 AWAKE, LIGHT, DEEP, SLEEP, AWAKE2
     * 如果数据不足，或者没有清醒、浅睡、深睡阶段，则返回null
     *
     * @param sleep_items 原始睡眠数据
     * @return 分类后的睡眠阶段
     */
    public static Map<String, List<SleepSegment>> splitSleepStages(List<SleepData> sleep_items) {
        // Each segment spans two neighbouring samples, so fewer than two samples can yield
        // nothing.
        if (sleep_items == null || sleep_items.size() < 2) {
            return null;
        }
        //返回数据map
        Map<String, List<SleepSegment>> sleep_items_map = new HashMap<>();
        //睡眠状态
        final String AWAKE = "AWAKE";
        final String LIGHT = "LIGHT";
        final String DEEP = "DEEP";
        final String SLEEP = "SLEEP";
        final String AWAKE2 = "AWAKE2";

        List<SleepSegment> awake_segs = new ArrayList<>();
        List<SleepSegment> light_segs = new ArrayList<>();
        List<SleepSegment> deep_segs = new ArrayList<>();
        List<SleepSegment> sleep_segs = new ArrayList<>();
        List<SleepSegment> awake2_segs = new ArrayList<>();


        //缓存的睡眠状态和时间戳
        int pre_stage = sleep_items.get(0).sleep_type;
        long pre_timestamp = sleep_items.get(0).sleep_timestamp;
        // pre_stage and pre_timestamp hold the start of the open segment; each sample closes it at
        // its own timestamp and then becomes the new start. A sample of any type other than 0, 1,
        // 2, 3, 16 or 17 matches no case and changes nothing, so the open segment stretches across
        // it. Example: types 3,1,0,17 at 100,110,150,200 give SLEEP and AWAKE 100-110, LIGHT
        // 110-150 and DEEP 150-200.
        for (int i = 1; i < sleep_items.size(); i++) {
            // 按当前数据的睡眠类型，把上一个阶段切割成对应的睡眠段
            switch (sleep_items.get(i).sleep_type) {
                // Closing by type 0: an earlier 0 gives DEEP, 1 gives LIGHT, 2 gives one segment
                // shared by AWAKE and AWAKE2, and 3 gives SLEEP; an earlier 16 or 17 gives
                // nothing. pre_stage can be -1 only when the first sample has that type.
                case 0:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            SleepSegment awake2_seg = new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp);
                            awake_segs.add(awake2_seg);
                            awake2_segs.add(awake2_seg);
                        } else if (pre_stage == 3) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
                // Differs from type 0 only for an earlier 3 or 16: that span goes, as one object,
                // into both SLEEP and AWAKE.
                case 1:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            SleepSegment awake2_seg = new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp);
                            awake_segs.add(awake2_seg);
                            awake2_segs.add(awake2_seg);
                        } else if (pre_stage == 3 || pre_stage == 16) {
                            //同一个阶段同时算入SLEEP和AWAKE
                            SleepSegment sleepSegment = new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp);
                            sleep_segs.add(sleepSegment);
                            awake_segs.add(sleepSegment);
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
                // After an earlier 2, the span always goes to AWAKE. It also goes to AWAKE2 only
                // when a following sample exists whose type is not 4, 2 or 18, so the list's last
                // pair never reaches AWAKE2.
                case 2:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            SleepSegment awake2_seg = new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp);
                            awake_segs.add(awake2_seg);
                            //下一个数据存在且类型不是4、2、18时，才算入AWAKE2
                            if ((i < sleep_items.size() - 1) && sleep_items.get(i + 1).sleep_type != 4
                                    && sleep_items.get(i + 1).sleep_type != 2
                                    && sleep_items.get(i + 1).sleep_type != 18) {
                                awake2_segs.add(awake2_seg);
                            }
                        } else if (pre_stage == 3) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
                // Here an earlier 2 goes only to AWAKE, an earlier 16 or 17 goes to SLEEP, and an
                // earlier 3 gives nothing.
                case 3:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            awake_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 16) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 17) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
                // An earlier 3 or 17 goes to SLEEP and an earlier 2 only to AWAKE; an earlier 16
                // gives nothing.
                case 16:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            awake_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 3) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 17) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
                // Mirrors type 16: an earlier 3 or 16 goes to SLEEP, an earlier 2 only to AWAKE,
                // and an earlier 17 gives nothing.
                case 17:
                    //上一个阶段类型为-1时不做切割
                    if (pre_stage != -1) {
                        if (pre_stage == 0) {
                            deep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 1) {
                            light_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 2) {
                            awake_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 3) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        } else if (pre_stage == 16) {
                            sleep_segs.add(new SleepSegment(pre_timestamp, sleep_items.get(i).sleep_timestamp));
                        }
                    }
                    pre_stage = sleep_items.get(i).sleep_type;
                    pre_timestamp = sleep_items.get(i).sleep_timestamp;
                    break;
            }
        }
        // SLEEP and AWAKE2 are not checked, so a slice made only of SLEEP spans returns null.
        if (awake_segs.size() == 0 && light_segs.size() == 0 && deep_segs.size() == 0) {
            return null;
        }
        // A returned map always has all five keys, possibly with empty lists.
        sleep_items_map.put(AWAKE, awake_segs);
        sleep_items_map.put(LIGHT, light_segs);
        sleep_items_map.put(DEEP, deep_segs);
        sleep_items_map.put(SLEEP, sleep_segs);
        sleep_items_map.put(AWAKE2, awake2_segs);
        return sleep_items_map;
    }

    /**
     * 造入睡眠统计结构体
     *
     * @param sleep_items 原始睡眠数据
     * @return 每段睡眠的统计数据
     */
    public static List<SleepTotaldata> buildSleepTotals(List<SleepData> sleep_items) {
        // Null or short input returns an empty list rather than null.
        List<SleepTotaldata> data = new ArrayList<>();
        if (sleep_items == null || sleep_items.size() < 2) {
            return data;
        }

        //上一次已统计的睡眠起始下标
        int historyindex = -100;
        //睡眠起始下标
        int startIndex = -1;
        long time_stamp = 0;


        // A type-3 sample sets the session start; a later type-17 sample closes the session from
        // that start. startIndex is not cleared after use, so historyindex remembers the start
        // already reported and skips further type-17 samples that share it. Its initial -100 lets
        // the first start pass. Example: types 3,1,17,0,17 report only the slice 0..2.
        for (SleepData item : sleep_items) {
            //睡眠起点
            if (item.sleep_type == 3) {
                // indexOf returns the first element equal to item, so this position depends on
                // SleepData's equals.
                startIndex = sleep_items.indexOf(item);
                time_stamp = item.sleep_timestamp;
                //与前一个数据时间戳相同时，睡眠起始点用之前的下标
                if (startIndex != 0 && item.sleep_timestamp == sleep_items.get(startIndex - 1).sleep_timestamp) {
                    // Including the earlier sample with the same timestamp makes its type the
                    // first pre_stage in splitSleepStages.
                    startIndex = startIndex - 1;
                }
            }
            //睡眠终点
            if (item.sleep_type == 17) {
                int endIndex = sleep_items.indexOf(item);
                //与后一个数据时间戳相同时，睡眠结束点往后取一个
                if (sleep_items.size() > endIndex + 1 && item.sleep_timestamp == sleep_items.get(endIndex + 1).sleep_timestamp) {
                    // time_stamp_end still comes from the type-17 sample, which shares this
                    // timestamp.
                    endIndex = endIndex + 1;
                }
                //同一个起始点只统计一次
                if (startIndex > -1 && endIndex > startIndex && startIndex > historyindex) {

                    List<SleepData> sleepDataList = new ArrayList<>();
                    // subList is a view of the input, so the slice is copied; endIndex + 1 keeps
                    // the closing sample as the last element.
                    sleepDataList.addAll(sleep_items.subList(startIndex, endIndex + 1));

                    // 造入睡眠结构体
                    Map<String, List<SleepSegment>> map = splitSleepStages(sleepDataList);
                    // A null map drops the session, but historyindex is still updated, so this
                    // start is not retried.
                    if (null != map) {
                        long sleep_deep_time = getDeepSleepTime(map);
                        long sleep_shallow_time = getLightSleepTime(map);
                        long sleep_awake_time = getAwakeTime(map);
                        SleepTotaldata sleepTotaldata = new SleepTotaldata();
                        // The cast happens before the division, so each total is narrowed to int
                        // and then divided by 60 with truncation: 5430 becomes 90.
                        sleepTotaldata.lightsleep = (int) sleep_shallow_time / 60;
                        sleepTotaldata.deepsleep = (int) sleep_deep_time / 60;
                        sleepTotaldata.awake = (int) sleep_awake_time / 60;
                        sleepTotaldata.time_stamp = time_stamp;
                        sleepTotaldata.time_stamp_end = item.sleep_timestamp;
                        data.add(sleepTotaldata);
                    }
                    historyindex = startIndex;
                }
            }
        }

        return data;
    }

}
