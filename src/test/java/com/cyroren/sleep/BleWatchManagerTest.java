package com.cyroren.sleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroren.WatchTestCase;
import com.cyroren.datahead.BaseResultMessage;
import com.cyroren.datahead.BaseSettingMessage;
import com.cyroren.datahead.CalenEventData;
import com.cyroren.datahead.Firbatteryinfo;
import com.cyroren.datahead.GpsDataTest;
import com.cyroren.datahead.MessagePushData;
import com.cyroren.datahead.NotiMessageOnOff;
import com.cyroren.datahead.PersonMessage;
import com.cyroren.datahead.PreSleepSetting;
import com.cyroren.datahead.RemindData;
import com.cyroren.datahead.Sedentariness;
import com.cyroren.datahead.SportGoalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import start.WatchStart;

/** Settings and control commands, from the service's method to the decoded ble.N broadcast. */
public class BleWatchManagerTest extends WatchTestCase {

    @Before
    public void connectWatch() {
        connect();
    }

    @Test
    public void deviceInfoAndBattery() {
        service.BLEdata_Get_Info();
        assertArrayEquals(b(0, 1, 1), lastCommand());

        watch.answer(1, b(1, 6, 0, 87, 2, 1, 3, 5));
        service.BLEdata_Get_BatteryInfo();
        WatchStart.settle();
        assertArrayEquals(b(1, 1, 0), lastCommand());
        Firbatteryinfo info = data("ble.1");
        assertEquals(87, info.battery_level);
        assertEquals("1.2", info.firmware);
        assertEquals(35, info.product);

        // A reply too short for its command is only logged.
        received.clear();
        watch.answer(1, b(1, 1, 1));
        service.BLEdata_Get_BatteryInfo();
        WatchStart.settle();
        assertEquals(0, count("ble.1"));
    }

    @Test
    public void serialNumberGetAndWrite() {
        byte[] reply = new byte[15];
        reply[0] = 2;
        reply[1] = 13;
        System.arraycopy("SN-0000000042".getBytes(), 0, reply, 2, 13);
        watch.answer(2, reply);
        service.BLEdata_GetSN();
        WatchStart.settle();
        assertEquals("SN-0000000042", data("ble.2"));

        service.BLEdata_WriteSN("SN-0000000099");
        WatchStart.settle();
        assertEquals("SN-0000000099", new String(Arrays.copyOfRange(lastCommand(), 2, 15)));
        assertEquals(1, result("ble.7"));
        service.BLEdata_WriteSN("too short");
        WatchStart.settle();
        assertEquals(2, watch.frames.size());
    }

    @Test
    public void setTimeNowAndFromCalendar() {
        service.BLEdata_SetTime();
        WatchStart.settle();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (lastCommand()[2] & 0xFF) | lastCommand()[3] << 8);
        assertEquals(1, result("ble.4"));

        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 5, 7, 8, 9);
        service.BLEdata_SetTime(calendar);
        WatchStart.settle();
        assertArrayEquals(b(4, 7, 0xEA, 0x07, 3, 5, 7, 8, 9), lastCommand());
    }

    @Test
    public void restoreFirmwareUpdateFactoryAndFactoryTest() {
        watch.answer(5, b(5, 2, 1, 1));
        service.BLEdata_Restore();
        WatchStart.settle();
        assertEquals(1, this.<BaseResultMessage>data("ble.5").action);
        assertEquals(1, result("ble.5"));

        watch.answer(6, b(6, 2, 0, 1));
        service.BLEdata_firmupdata();
        WatchStart.settle();
        assertArrayEquals(b(6, 1, 0), lastCommand());
        assertEquals(1, result("ble.6"));

        service.nonBLEdata_factory((byte) 3);
        WatchStart.settle();
        assertArrayEquals(b(7, 10, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0), lastCommand());
        assertEquals(1, result("ble.7"));

        watch.answer(7, b(7, 6, 2, 'G', 'P', 'S', 'O', 'K'));
        service.nonBLEdata_FTmadatest((byte) 2);
        WatchStart.settle();
        assertEquals(2, lastCommand()[2]);
        assertEquals("GPSOK", this.<GpsDataTest>data("ble.7").gpstestlog);
    }

    @Test
    public void bindingPincodeAndConfirm() {
        watch.answer(8, b(8, 4, '1', '2', '3', '4'));
        service.nonBLEdata_Get_bindmessage();
        WatchStart.settle();
        assertArrayEquals(b(8, 0), lastCommand());
        assertEquals("1234", this.<BaseResultMessage>data("ble.8").pincode);

        service.nonBLEdata_Confirmbindmessage();
        WatchStart.settle();
        assertArrayEquals(b(8, 1, 0), lastCommand());
        assertEquals(1, result("ble.8"));
    }

    @Test
    public void personalInfoSetAndGet() {
        PersonMessage person = new PersonMessage();
        person.sex = 1;
        person.age = 30;
        person.height = 175;
        person.weight = 300;
        service.BLEdata_SetPersonMessage(person);
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(3, 13, 1, 30, 75, 0, 175, 0, 44, 1, 0, 0, 0, 0, 0), sent);
        assertEquals(1, result("ble.3"));

        watch.answer(3, sent);
        service.BLEdata_GetPersonMessage();
        WatchStart.settle();
        PersonMessage got = data("ble.3");
        assertEquals(1, got.sex);
        assertEquals(30, got.age);
        assertEquals(175, got.height);
        assertEquals(300, got.weight);
    }

    @Test
    public void sedentaryReminderSetAndGet() {
        service.BLEdata_Set_sedentariness(new Sedentariness(127, (byte) 60, 510, 1080, 500));
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(32, 10, 127, 60, 8, 30, 18, 0, 0xF4, 1, 0, 0), sent);
        assertEquals(1, result("ble.32"));

        watch.answer(32, sent);
        service.BLEdata_Get_sedentariness();
        WatchStart.settle();
        Sedentariness got = data("ble.32");
        assertEquals(127, got.week_set);
        assertEquals(60, got.time_cycle);
        assertEquals(510, got.start_time);
        assertEquals(1080, got.end_time);
        assertEquals(500, got.sensitivity);
    }

    @Test
    public void remindersListDeleteAllAddModifyDelete() {
        watch.answer(33, b(33, 7, 0, 0, 0x85, 2, 7, 45, 0), b(33, 7, 0, 1, 0x01, 0, 20, 0, 0), b(33, 3, 1, 0, 1));
        service.BLEdata_Get_allremind();
        WatchStart.settle();
        assertArrayEquals(b(33, 1, 0), lastCommand());
        List<RemindData> list = data("ble.33");
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).remind_setok);
        assertEquals(133, list.get(0).remind_repeat);
        assertEquals(3, list.get(0).remind_type);
        assertEquals(465, list.get(0).remind_time);
        assertEquals(1, list.get(1).remind_index);
        assertEquals(2, list.get(1).remind_setok);
        // A reminder read back keeps its enabled flag when saved, and loses it when disabled.
        service.BLEdata_modis_remind(list.get(0));
        WatchStart.settle();
        assertEquals((byte) 0x85, lastCommand()[4]);
        list.get(0).remind_setok = 2;
        service.BLEdata_modis_remind(list.get(0));
        WatchStart.settle();
        assertEquals(5, lastCommand()[4]);

        watch.answer(33, b(33, 3, 1, 1, 1));
        service.BLEdata_del_allremind();
        WatchStart.settle();
        assertArrayEquals(b(33, 1, 1), lastCommand());
        assertEquals(-2, this.<BaseResultMessage>data("ble.33").action);

        RemindData remind = new RemindData(4, 5, 2, 465, null);
        remind.remind_setok = 1;
        watch.answer(33, b(33, 3, 7, 1, 1));
        service.BLEdata_Add_remind(remind);
        WatchStart.settle();
        assertArrayEquals(b(33, 7, 0, 4, 0x85, 2, 7, 45, 0), lastCommand());
        assertEquals(1, this.<BaseResultMessage>data("ble.33").action);
        assertEquals(1, result("ble.33"));
        service.BLEdata_modis_remind(remind);
        WatchStart.settle();
        assertEquals(1, lastCommand()[2]);
        service.BLEdata_del_remind(remind);
        WatchStart.settle();
        assertEquals(2, lastCommand()[2]);

        received.clear();
        watch.answer(33, b(33, 3, 7, 1, 1));
        service.BLEdata_Add_remind(new RemindData(3, 1, 0xFF, 600, "Hello"));
        WatchStart.settle();
        assertArrayEquals(b(33, 12, 0, 3, 1, 0xFF, 10, 0, 'H', 'e', 'l', 'l', 'o', 0), lastCommand());
        assertEquals(1, this.<BaseResultMessage>data("ble.33").action);
    }

    @Test
    public void notificationSwitchesAndRealtimeHeartRate() {
        service.BLEdata_SetNotiOnOff(0x0105);
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(34, 4, 5, 1, 0, 0), sent);
        assertEquals(1, result("ble.34"));

        watch.answer(34, sent);
        service.BLEdata_GetNotiOnOff();
        WatchStart.settle();
        NotiMessageOnOff flags = data("ble.34");
        assertTrue(flags.incoming && flags.sms && flags.powersave);
        assertFalse(flags.miss_call || flags.email || flags.heart_auto_upload);

        service.BLEdata_SetHearRealtime(true);
        WatchStart.settle();
        assertArrayEquals(b(34, 4, 0, 4, 0, 0), lastCommand());
        service.BLEdata_SetHearRealtime(false);
        WatchStart.settle();
        assertArrayEquals(b(34, 4, 0, 0, 0, 0), lastCommand());
    }

    @Test
    public void callAlertMessageCountsAndPushedMessages() {
        service.BLEdata_Incoming("Alice");
        WatchStart.settle();
        assertArrayEquals(b(38, 6, 'A', 'l', 'i', 'c', 'e', 0), lastCommand());
        assertEquals(1, result("ble.38"));
        service.BLEdata_StopIncoming();
        WatchStart.settle();
        assertArrayEquals(b(36, 4, 2, 64, 0, 0), lastCommand());

        // Each count carries its message type.
        service.BLEdata_MissCallPushNum(1);
        service.BLEdata_SocPushNum(2);
        service.BLEdata_SmsPushNum(3);
        service.BLEdata_EmailPushNum(4);
        for (int i = 0; i < 4; i++) {
            WatchStart.settle();
        }
        int n = watch.frames.size();
        assertArrayEquals(b(0, 36, 4, 1, 2, 1, 0), Arrays.copyOf(watch.frames.get(n - 4), 7));
        assertArrayEquals(b(0, 36, 4, 1, 32, 2, 0), Arrays.copyOf(watch.frames.get(n - 3), 7));
        assertArrayEquals(b(0, 36, 4, 1, 8, 3, 0), Arrays.copyOf(watch.frames.get(n - 2), 7));
        assertArrayEquals(b(0, 36, 4, 1, 1, 4, 0), Arrays.copyOf(watch.frames.get(n - 1), 7));
        assertEquals(1, result("ble.36"));

        service.nonBLEdata_SmsPush(new MessagePushData("Bob", "Hi there", 1767225600L));
        for (int i = 0; i < 3; i++) {
            WatchStart.settle();
        }
        assertEquals(Arrays.asList(37, 37, 37), commands().subList(commands().size() - 3, commands().size()));
        byte[] title = Arrays.copyOfRange(watch.frames.get(n), 1, 9);
        assertArrayEquals(b(37, 6, 8, 1, 'B', 'o', 'b', 0), title);
        assertEquals(2, watch.frames.get(n + 1)[4]);
        assertEquals("Hi there", new String(watch.frames.get(n + 1), 5, 8));
        byte[] time = lastCommand();
        assertEquals(3, time[3]);
        assertEquals('T', time[12]);
        assertEquals(1, result("ble.37"));
    }

    @Test
    public void unitsLengthAndTimeFormat() {
        watch.answer(39, b(39, 2, 0, 1));
        service.nonBLEdata_SetLengthUint(1);
        WatchStart.settle();
        assertArrayEquals(b(39, 4, 0, 1, 0, 0), lastCommand());
        assertEquals(1, result("ble.39"));
        service.nonBLEdata_SetTimeformat(1);
        WatchStart.settle();
        assertArrayEquals(b(39, 4, 1, 1, 0, 0), lastCommand());

        watch.answer(39, b(39, 5, 0, 1, 0, 0, 0));
        service.nonBLEdata_GetLengthUint();
        WatchStart.settle();
        assertEquals(1, this.<BaseSettingMessage>data("ble.39").length_uint);
        watch.answer(39, b(39, 5, 1, 1, 0, 0, 0));
        service.nonBLEdata_GetTimeformat();
        WatchStart.settle();
        assertArrayEquals(b(39, 1, 1), lastCommand());
        assertEquals(1, this.<BaseSettingMessage>data("ble.39").time_format);
    }

    @Test
    public void screenGpsHeartRateAndDirectionSettings() {
        watch.answer(44, b(44, 2, 0, 1));
        service.nonBLEdata_SetScreenLightTime(300);
        WatchStart.settle();
        assertArrayEquals(b(44, 5, 0, 0x2C, 1, 0, 0), lastCommand());
        assertEquals(1, result("ble.44"));
        service.nonBLEdata_SetGpsSimple(5);
        WatchStart.settle();
        assertArrayEquals(b(44, 5, 1, 5, 0, 0, 0), lastCommand());
        service.BLEdata_SetHeartRate(10);
        WatchStart.settle();
        assertEquals(2, lastCommand()[2]);
        service.BLEdata_SetScreenDir(1);
        WatchStart.settle();
        assertEquals(3, lastCommand()[2]);

        watch.answer(44, b(44, 5, 0, 0x2C, 1, 0, 0));
        service.BLEdata_GetScreenLightTime();
        WatchStart.settle();
        assertEquals(300, this.<BaseSettingMessage>data("ble.44").light_time);
        watch.answer(44, b(44, 5, 1, 5, 0, 0, 0));
        service.nonBLEdata_GetGpsSimple();
        WatchStart.settle();
        assertEquals(5, this.<BaseSettingMessage>data("ble.44").gps_si);
        watch.answer(44, b(44, 5, 2, 10, 0, 0, 0));
        service.BLEdata_GetHeartRate();
        WatchStart.settle();
        assertEquals(10, this.<BaseSettingMessage>data("ble.44").hreart_si);
        watch.answer(44, b(44, 5, 3, 1, 0, 0, 0));
        service.BLEdata_GetScreenDir();
        WatchStart.settle();
        assertArrayEquals(b(44, 1, 3), lastCommand());
        assertEquals(1, this.<BaseSettingMessage>data("ble.44").screen_dir);
    }

    @Test
    public void calendarEventsGetAddModify() {
        watch.answer(45, b(45, 7, 1, 0xEA, 0x07, 3, 5, 7, 8), b(45, 7, 2, 0xEB, 0x07, 1, 2, 3, 4),
                b(45, 7, 3, 0xDF, 0x07, 1, 1, 0, 0), b(45, 3, 0, 0, 0));
        service.BLEdata_GetCalenEvent();
        WatchStart.settle();
        assertArrayEquals(b(45, 2, 0, 3), lastCommand());
        List<CalenEventData> events = data("ble.45");
        assertEquals(2, events.size());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 5, 7, 8, 0);
        assertEquals(calendar.getTimeInMillis() / 1000, events.get(0).calenevent_time);
        assertEquals(2, events.get(1).calenevent_index);

        long future = System.currentTimeMillis() / 1000 + 86400;
        List<CalenEventData> add = new ArrayList<>();
        add.add(new CalenEventData(1, future, "Dentist"));
        add.add(new CalenEventData(2, future - 2 * 86400, "Past"));
        watch.answer(45, b(45, 2, 1, 1));
        service.BLEdata_AddCalenEvent(add);
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(45, 16, 1, 1), Arrays.copyOf(sent, 4));
        assertEquals("Dentist", new String(sent, 10, 7));
        assertEquals(1, result("ble.45"));
        int frames = watch.frames.size();
        service.BLEdata_ModisCalenEvent(add);
        WatchStart.settle();
        assertEquals(frames + 1, watch.frames.size());
        assertEquals(2, lastCommand()[3]);
    }

    @Test
    public void watchAlerts() {
        watch.push(b(49, 1, 0));
        WatchStart.settle();
        assertEquals(1, count("ble.low.battery"));
        watch.push(b(49, 1, 1));
        WatchStart.settle();
        assertEquals(1, count("ble.memory.full"));
    }

    @Test
    public void sportGoalSetAndGet() {
        service.BLEdata_SetGoal(new SportGoalData(10000, 8000, 500));
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(96, 13, 0x10, 0x27, 0, 0, 0x40, 0x1F, 0, 0, 0xF4, 1, 0, 0, 0), sent);
        assertEquals(1, result("ble.96"));

        watch.answer(96, sent);
        service.BLEdata_GetGoal();
        WatchStart.settle();
        SportGoalData goal = data("ble.96");
        assertEquals(10000, goal.Goal_steps);
        assertEquals(8000, goal.Goal_dis);
        assertEquals(500, goal.Goal_cal);
    }

    @Test
    public void sleepPeriodSetGetEnterAndExit() {
        service.BLEdata_SetPreSleep(new PreSleepSetting(127, 1380, 420));
        WatchStart.settle();
        byte[] sent = lastCommand();
        assertArrayEquals(b(97, 10, 127, 23, 0, 7, 0, 0, 0, 0, 0, 0), sent);
        assertEquals(1, result("ble.97"));

        watch.answer(97, sent);
        service.BLEdata_GetPreSleep();
        WatchStart.settle();
        PreSleepSetting period = data("ble.97");
        assertEquals(127, period.week_set);
        assertEquals(1380, period.start_time);
        assertEquals(420, period.end_time);

        service.BLEdata_EntrySleep();
        WatchStart.settle();
        assertArrayEquals(b(97, 1, 1), lastCommand());
        service.BLEdata_ExitSleep();
        WatchStart.settle();
        assertArrayEquals(b(97, 1, 2), lastCommand());
    }
}
