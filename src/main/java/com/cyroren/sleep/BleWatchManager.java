/*
 * Connects the app to a BLE watch through BluetoothLeService, decodes the watch's notification
 * packets and builds the frames sent back to it. Each incoming packet is dispatched on its command
 * byte, and the decoded result is rebroadcast as an Intent whose action is
 * BleProtocol.ReceMessageHead plus the command number or an event name. The public request and set
 * methods go through sendCommand, which builds fixed short frames, or sendCommandWithData, which
 * builds frames from a model object; both hand the bytes to the service for verified sending.
 * Multi-packet syncs of sport, sleep, heart, GPS, reminder and calendar data collect records in
 * instance fields between a total packet and an end packet. A separate map channel frames a
 * payload with a checksum and reports progress to a SynMapDataResult. The constructor binds and
 * registers at once, and release undoes both.
 */
package com.cyroren.sleep;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyroren.util.BroadcastUtils;
import com.cyroren.util.ByteUtils;
import com.cyroren.util.FrameUtils;
import com.cyroren.util.LogUtils;
import com.cyroren.bleinterface.AsSynResultListener;
import com.cyroren.bleinterface.SynMapDataResult;
import com.cyroren.datahead.BaseResultMessage;
import com.cyroren.datahead.BaseSettingMessage;
import com.cyroren.datahead.BleProtocol;
import com.cyroren.datahead.CalenEventData;
import com.cyroren.datahead.Firbatteryinfo;
import com.cyroren.datahead.GpsData;
import com.cyroren.datahead.GpsDataTest;
import com.cyroren.datahead.HeartData;
import com.cyroren.datahead.MessagePushData;
import com.cyroren.datahead.NotiMessageOnOff;
import com.cyroren.datahead.PersonMessage;
import com.cyroren.datahead.PreSleepSetting;
import com.cyroren.datahead.RemindData;
import com.cyroren.datahead.Sedentariness;
import com.cyroren.datahead.SleepData;
import com.cyroren.datahead.SleepTotaldata;
import com.cyroren.datahead.SportData;
import com.cyroren.datahead.SportGoalData;
import com.cyroren.service.BluetoothLeService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Incoming packets carry one leading byte before the command, so the command is byte 1, the
 * payload length byte 2 and the payload starts at byte 3. Outgoing frames start with the command
 * at byte 0 and the length at byte 1. A field the decoder reads at incoming index n is therefore
 * written at index n-1 by the matching builder.
 */
public class BleWatchManager {
	
    /**
     * Used to bind the service, register the receiver, send broadcasts and look up the stride
     * length used in sport distances.
     */
    private Context context;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
	 * binding completes and after the service goes away.
	 */
	private BluetoothLeService bleService;
	
	/**
	 * Receives the GPS sync result. Only startGpsSync with type 0 sets it, and it is cleared after
	 * one success callback, so each listener is called at most once.
	 */
	private AsSynResultListener synListener;
	
	/**
	 * Set by startMapSync and cleared by clearMapListener. sendMapData does nothing while it is
	 * null.
	 */
	private SynMapDataResult mapListener;
	
	/**
	 * When true, the next hardware-info reply is swallowed and the flag is reset, so it suppresses
	 * exactly one battery broadcast. A disconnect also resets it.
	 */
	private boolean skipBatteryReport = false;
	
	/**
	 * Binding is asynchronous, so bleService is still null when the constructor returns and
	 * commands sent straight away are dropped by the null checks in sendCommand and
	 * sendCommandWithData.
	 */
	public BleWatchManager(Context context){
		this.context = context;
		bindAndRegister();
	}
	
    /**
     * Must be called before the context goes away so that the service connection and the receiver
     * registered in the constructor are released.
     */
    public void release() {
    	unbindAndUnregister();
    }
    
    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The receiver uses the service's
     * own GATT filter, so only actions in that filter reach onReceive.
     */
    private void bindAndRegister() {
        Intent bindIntent = new Intent(context, BluetoothLeService.class);
        
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        
        IntentFilter filter = BluetoothLeService.getGattIntentFilter();
        context.registerReceiver(bleReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException for unbinding or unregistering twice, so this and
     * release together must run only once per instance.
     */
    public void unbindAndUnregister() {
    	context.unbindService(serviceConnection);
        context.unregisterReceiver(bleReceiver);
    }

    /**
     * The binder is cast to BluetoothLeService.LocalBinder, which works only for a service in the
     * same process.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	bleService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	bleService = null;
        }
    };

    /**
     * Runs on the main thread for each GATT broadcast. Actions are compared as full strings, and
     * actions that match no branch are ignored.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            final String action = intent.getAction();
            LogUtils.debug("bleData","BroadcastReceiver.action="+action);
            
            if ("com.watch.service.ACTION_GATT_CONNECTED".equals(action)) {
            	
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	// Notifications are enabled when services are discovered, so watch packets start
            	// arriving only after this action.
            	bleService.enableNotifications();
            } else if ("com.watch.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            	// Resets the one-shot battery suppression so a new connection starts with battery
            	// reports on.
            	skipBatteryReport = false;
            } else if ("com.watch.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.watch.service.ACTION_DATA_AVAILABLE".equals(action)) {
                final byte[] data = intent.getByteArrayExtra("com.watch.service.EXTRA_DATA");
                // handlePacket reads up to byte 3 for most commands, so shorter packets are
                // dropped here before decoding.
                if (data == null || data.length < 4) return;

				// The packet is decoded first; only then do its command and byte 3 decide whether
				// queued frames are released.
				handlePacket(data);

				flushPendingQueue(data);
                
            }else if("com.watch.service.MAP.ACTION_DATA_AVAILABLE".equals(action)){
            	// The map channel passes only the first payload byte to the listener, as the third
            	// argument, with 0 for the first two.
            	byte[] data = intent.getByteArrayExtra("com.watch.service.EXTRA_DATA");
            	if(mapListener != null && data != null && data.length > 0){
            		mapListener.BleSynResult(0, 0, data[0]);
            	}
            }
        }
    };

	/**
	 * Collects reminder records across packets. A record with bytes 3 and 4 both 0 starts a new
	 * list, and the list-end reply broadcasts the whole list.
	 */
	private List<RemindData> remindList;

	/**
	 * Releases queued frames after a reply, unless the reply is a time-set reply, nothing is
	 * queued, or the service reports a sync in progress. Frames waiting in syncQueue are appended
	 * after those in sendQueue, so ordinary frames go out first; with 2 queued and 3 waiting,
	 * sendQueue holds 5 and syncQueue 0 before sendQueuedData runs.
	 */
	private void flushPendingQueue(byte[] data) {
		if (data[1] != BleProtocol.BleCMD_timeset
				&& (BluetoothLeService.sendQueue.size() > 0 || BluetoothLeService.syncQueue.size() > 0)
				&& !BluetoothLeService.isSyncing) {

			// A heart packet with byte 3 equal to 0 is a live reading that arrives unprompted, so
			// it does not count as a reply and does not release the queue.
			if (!(data[1] == BleProtocol.BleCMD_heart && data[3] == 0)) {

                if(BluetoothLeService.syncQueue.size()>0 ){
                	
                	BluetoothLeService.sendQueue.addAll(BluetoothLeService.syncQueue);
                	
                	BluetoothLeService.syncQueue.clear();
                }

                bleService.sendQueuedData();
			}
        }

	}
    
    /**
     * The action is the protocol prefix plus a suffix such as a command number. Null data sends a
     * bare action, and data that is neither Serializable nor a String is sent without an extra.
     * Lists go out as Serializable under the same key.
     */
    private void broadcastData(String action, Object data) {
        final Intent intent = new Intent(BleProtocol.ReceMessageHead + action);
        if (data != null) {
        	if(data instanceof Serializable){
        		intent.putExtra(BleProtocol.ReceMessage, (Serializable) data);
        	}else if(data instanceof String){
        		 intent.putExtra(BleProtocol.ReceMessage, (String) data);
        	} 
        }
        // Delivery is delegated to BroadcastUtils, which receives the context the manager was
        // built with.
        BroadcastUtils.sendBroadcastSafely(context,intent);
    }
    
    
    /**
     * Wraps a single status byte in a BaseResultMessage and broadcasts it under the command
     * number.
     */
    private void sendBaseResult(int command, byte result) {
        BaseResultMessage msg = new BaseResultMessage();
        msg.result = result;
        broadcastData("" + command, msg);
    }
	
	/**
	 * The command is read as an unsigned byte, and within each case the payload length in byte 2
	 * selects the reply variant. Reads past the end of a short packet throw
	 * ArrayIndexOutOfBoundsException, which is caught and logged, so such a packet broadcasts
	 * nothing beyond what ran before the throw.
	 */
	public void handlePacket(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int command = data[1] & 0xFF;
        try {
        switch (command) {
            case BleProtocol.BleCMD_getHareMessage: {
                Firbatteryinfo result = new Firbatteryinfo();
                result.battery_level = data[4];
                // Product and firmware come from signed bytes. Bytes 7 and 8 of 1 and 2 give
                // product 12, and bytes 6 and 5 of 3 and 7 give firmware "3.7".
                result.product = data[7] * 10 + data[8];
                result.firmware = data[6] + "." + data[5];

                // The result is built before this check, so a suppressed reply costs nothing but
                // still consumes the flag.
                if (skipBatteryReport) {
                    skipBatteryReport = false;
                    return;
                }

                broadcastData("" + command, result);
            }
            break;
            case BleProtocol.BleCMD_getsn: {
                // Only a 13-byte payload is decoded. Any other length broadcasts nothing.
                if (data[2] == 13) {
                    String serialNumber = "";
                    try {
                        // Bytes 3 to 15 are the 13-byte serial number. Trailing zero bytes stay in
                        // the string as NUL characters.
                        serialNumber = new String(Arrays.copyOfRange(data, 3, 16), "US-ASCII");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The string stays empty only when decoding throws, so a failed decode
                    // broadcasts nothing.
                    if (serialNumber.length() > 0) {
                        broadcastData("" + command, serialNumber);
                    }
                }
            }
            break;
            case BleProtocol.BleCMD_getPersonMessage: {
                // A 1-byte payload acknowledges a profile write, and a 13-byte payload is the
                // profile. Height sits in bytes 7 and 8, low byte first, so 0xAF 0x00 gives 175;
                // bytes 5 and 6 are skipped.
                if (data[2] == 1) {
                    sendBaseResult(command, data[3]);

                } else if (data[2] == 13) {
                    PersonMessage result = new PersonMessage();
                    result.sex = data[3];
                    result.age = data[4];
                    result.height = ByteUtils.bytesToIntLittleEndian(new byte[]{data[7],data[8]});
                    result.weight = ByteUtils.bytesToIntLittleEndian(new byte[]{data[9],data[10]});
                    broadcastData("" + command, result);
                }
            }
            break;
            case BleProtocol.BleCMD_timeset: {
                BaseResultMessage result = new BaseResultMessage();
                // Only a 1-byte payload carries a status. Other lengths broadcast a result left at
                // its default.
                if (data[2] == 1) {
                    result.result = data[3];
                }
                
                broadcastData("" + command, result);
            }
            break;
            case BleProtocol.BleCMD_restore:
            {
                BaseResultMessage result = new BaseResultMessage();
                // Byte 3 is always copied into action. The status in byte 4 is read only when the
                // payload length is 2.
                if (data[2] == 2) {
                    result.result = data[4];
                }
                result.action = data[3];
                broadcastData("" + command, result);
            }
            break;
            
            case BleProtocol.BleCMD_firmupdata: {
                BaseResultMessage result = new BaseResultMessage();
                // Only a 2-byte payload carries the status in byte 4. Other lengths broadcast the
                // default result.
                if (data[2] == 2) {
                    result.result = data[4];
                }

                broadcastData("" + command, result);
            }
            break;

            case BleProtocol.BleCMD_factory: {
                BaseResultMessage result = new BaseResultMessage();
                // Payload length selects the form: 1 gives status in byte 3, 2 gives status in
                // byte 4, 6 gives a GPS test log. Other lengths broadcast the default result.
                if (data[2] == 1) {
                    result.result = data[3];
                } else if (data[2] == 2) {
                    result.result = data[4];
                } else if (data[2] == 6) {
                    // GPS test log text follows the 4 header bytes, minus 2 trailing bytes
                    if (data.length < 4 + 2) {
                        return;
                    }
                    // A 20-byte packet gives a 14-byte log taken from offset 4. The text is
                    // decoded with the platform default charset.
                    byte[] logBytes = new byte[data.length - 4 - 2];
                    System.arraycopy(data, 4, logBytes, 0, logBytes.length);
                    String log = new String(logBytes);
                    GpsDataTest test = new GpsDataTest();
                    test.gpstestlog = log;
                    broadcastData("" + command, test);
                    // The log case returns so the status result below is not broadcast as well.
                    return;
                }
                broadcastData("" + command, result);
            }
            break;

            case BleProtocol.BleCMD_bindmessage: {
                // A 4-byte payload carries the four PIN characters in bytes 3 to 6, decoded with
                // the default charset, with status 0. A 1-byte payload is a status only.
                if (data[2] == 4) {
                    BaseResultMessage result = new BaseResultMessage();
                    result.result = 0;
                    result.pincode = new String(new byte[]{data[3], data[4], data[5], data[6]});
                    broadcastData("" + command, result);
                } else if (data[2] == 1) {
                    BaseResultMessage result = new BaseResultMessage();
                    result.result = data[3];
                    broadcastData("" + command, result);
                }
            }
            break;

            case BleProtocol.BleCMD_sedentariness: {
                if (data[2] == 1) {
                    BaseResultMessage result = new BaseResultMessage();
                    result.result = data[3];
                    broadcastData("" + command, result);
                } else if (data[2] == 10) {
                    Sedentariness sedentariness = new Sedentariness();
                    // Both values are masked to 0–255. The times are built from signed hour and
                    // minute bytes, so start bytes 8 and 30 give 510 minutes.
                    sedentariness.week_set = data[3] & 0xFF;
                    sedentariness.time_cycle = data[4] & 0xFF;
                    sedentariness.start_time = data[5] * 60 + data[6];
                    sedentariness.end_time = data[7] * 60 + data[8];
                    sedentariness.sensitivity = ByteUtils.bytesToIntLittleEndian(new byte[]{data[9],data[10],data[11],data[12]});

                    // Sensitivity comes from four little-endian bytes, and values above 1000 are
                    // reported as 0.
                    if(sedentariness.sensitivity > 1000) {
                    	sedentariness.sensitivity = 0;
                    }
                    
                    broadcastData("" + command, sedentariness);

                }
            }
            break;
            
            case BleProtocol.BleCMD_remind: {
                // A 3-byte payload is a reply: bytes 3 and 4 of 1 and 0 end a list read, and the
                // collected remindList is broadcast instead of a status. 1 and 1 set action -2, 7
                // and 1 set action 1, and the status is in byte 5.
                if (data[2] == 3) {
                    BaseResultMessage result = new BaseResultMessage();
                    if (data[3] == 1 && data[4] == 0) {
                        result.action = -1;

                        broadcastData("" + command, remindList);
                        return;
                    } else if (data[3] == 1 && data[4] == 1) {
                        result.action = -2;
                    } else if (data[3] == 7 && data[4] == 1) {
                        result.action = data[4];
                    }
                    result.result = data[5];
                    broadcastData("" + command, result);
                } else if (data[2] == 7) {
                    // A record with bytes 3 and 4 both 0 starts a new list, and a missing list is
                    // also created, so records arriving without that start are still kept.
                    if ((data[3] == 0 && data[4] == 0) || remindList == null) {
                        remindList = new ArrayList<RemindData>();
                    }
                    RemindData remindData = new RemindData();
                    remindData.remind_index = data[4];
                    // A set high bit in byte 5 means enabled (1) and a clear bit disabled (2).
                    // remind_repeat keeps the whole byte, flag included.
                    if ((data[5] & 0x80) == 0) {
                        remindData.remind_setok = 2;
                    } else {
                        remindData.remind_setok = 1;
                    }
                    remindData.remind_repeat = data[5] & 0xff;
                    // The hour byte is masked and the minute byte is not, so bytes 7 and 45 give
                    // 465 minutes.
                    remindData.remind_time = (data[7] & 0xff) * 60 + data[8];
                    // The wire type is shifted up by one, so wire value 0 becomes type 1.
                    remindData.remind_type = data[6] + 1;

                    remindList.add(remindData);
                }
            }
            break;

            case BleProtocol.BleCMD_noti: {
                if (data[2] == 1) {
                    BaseResultMessage result = new BaseResultMessage();
                    result.result = data[3];
                    broadcastData("" + command, result);
                } else if (data[2] == 4) {
                    NotiMessageOnOff msg = new NotiMessageOnOff();
                    // Three little-endian bytes form a bit mask decoded by applyNotifyFlags, so
                    // bit 0 is the lowest bit of byte 3.
                    applyNotifyFlags(msg, ByteUtils.bytesToIntLittleEndian(new byte[]{data[3], data[4], data[5]}));
                    broadcastData("" + command, msg);
                }
            }
            break;

            // These three commands share handling. Only a 1-byte acknowledgement is broadcast;
            // other lengths are ignored.
            case BleProtocol.BleCMD_no_messagepush:
            case BleProtocol.BleCMD_incomingpush:
            case BleProtocol.BleCMD_tem_comtrl: {
                if (data[2] == 1) {
                    sendBaseResult(command, data[3]);
                }

            }
            break;
            case BleProtocol.BleCMD_messagepush: {
                if (data[2] == 0x01) {
                    sendBaseResult(command, data[3]);
                }
            }
            break;
            case BleProtocol.BleCMD_uint_set: {
                // A 2-byte payload acknowledges with status in byte 4. In a 5-byte payload, byte 3
                // picks which unit field receives byte 4, and the other fields stay at their
                // defaults.
                if (data[2] == 2) {
                    sendBaseResult(command, data[4]);
                } else if (data[2] == 5) {
                    BaseSettingMessage dataMsg = new BaseSettingMessage();

                    byte value = data[4];

                    if (data[3] == 0) {
                        dataMsg.length_uint = value;
                    } else if (data[3] == 1) {
                        dataMsg.time_format = value;
                    } else if (data[3] == 2) {
                        dataMsg.tem_uint = value;
                    }

                    broadcastData("" + command, dataMsg);
                }
            }
            break;
            
            case BleProtocol.BleCMD_basesetting: {
                // In a 5-byte payload, byte 3 picks the field and bytes 4 to 7 hold its
                // little-endian value. Selectors above 3 broadcast an empty message.
                if (data[2] == 2) {
                    sendBaseResult(command, data[4]);
                } else if (data[2] == 5) {
                    BaseSettingMessage dataMsg = new BaseSettingMessage();

                    int valueInt = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});

                    if (data[3] == 0) {
                        dataMsg.light_time = valueInt;
                    } else if (data[3] == 1) {
                        dataMsg.gps_si = valueInt;
                    } else if (data[3] == 2) {
                        dataMsg.hreart_si = valueInt;
                    } else if (data[3] == 3) {
                        dataMsg.screen_dir = valueInt;
                    }

                    broadcastData("" + command, dataMsg);
                }
            }
            break;

            case BleProtocol.BleCMD_calenevent: {
            	handleCalendarData(data);
            }
            break;

            case BleProtocol.BleCMD_device_alert: {
                // Byte 3 selects the alert. Other values are ignored, and both alerts are sent
                // with no extra.
                if (data[3] == 0x00) {
                	broadcastData(BleProtocol.Ble_Low_battery, null);
                } else if (data[3] == 0x01) {
                	broadcastData(BleProtocol.Ble_memory_full, null);
                }
            }
            break;

            case BleProtocol.BleCMD_sport: {
            	handleSportData(data);
            }
            break;

            case BleProtocol.BleCMD_sleep: {
            	handleSleepData(data);
            }
            break;

            case BleProtocol.BleCMD_heart: {
            	handleHeartData(data);
            }
            break;

            case BleProtocol.BleCMD_gps: {
            	handleGpsData(data);
            }
            break;

            case BleProtocol.BleCMD_sportgoal: {
            	// A 13-byte payload holds three little-endian goals. Any other length is treated
            	// as an acknowledgement whose status is byte 3.
            	if(data[2] == 13){
            		int goal_steps = ByteUtils.bytesToIntLittleEndian(new byte[]{data[3],data[4],data[5],data[6]});
            		int goal_distance = ByteUtils.bytesToIntLittleEndian(new byte[]{data[7],data[8],data[9],data[10]});
            		int goal_calories = ByteUtils.bytesToIntLittleEndian(new byte[]{data[11],data[12],data[13],data[14]});
            		
            		SportGoalData goalData = new SportGoalData(goal_steps, goal_distance, goal_calories);
            		
            		broadcastData("" + command, goalData);
            	}else{
                    sendBaseResult(command, data[3]);
            	}
            }
            break;

            case BleProtocol.BleCMD_sleepgoal: {
            	if (data[2] == 1) {
            		sendBaseResult(command, data[3]);
            	}else if(data[2] == 10){
            		// week_set is a single byte. Times are hour times 60 plus minute, so 22 and 30
            		// give 1350.
            		int week_set = ByteUtils.bytesToIntLittleEndian(new byte[]{data[3]});
            		int start_time = data[4]*60 + data[5];
            		int end_time =  data[6]*60 + data[7];
            		
            		PreSleepSetting preSleepSetting = new PreSleepSetting(week_set, start_time, end_time);
            		broadcastData("" + command, preSleepSetting);
            	}
            }
            break;
            // Commands not listed are ignored without a broadcast.
            default:
                break;
        }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.debug("bleData", "packet too short for command " + command + ", length=" + data.length);
        }

	}
    
	/**
	 * Frames are command, payload length, then payload; cmdData is cut to one byte where used.
	 * Unknown commands build no frame, and nothing is sent while the service is unbound, so a call
	 * made then is dropped with no error.
	 */
	private void sendCommand(int watchcommand, int cmdData) {
		byte[] bytes = null;
		switch(watchcommand){
		case BleProtocol.BleCMD_test:
			bytes = new byte[]{(byte)watchcommand,0x01,0x01};
			break;
		case BleProtocol.BleCMD_getHareMessage:
			bytes = new byte[]{(byte)watchcommand,0x01,0x00};
			break;
		case BleProtocol.BleCMD_getsn:
			bytes = new byte[]{(byte)watchcommand,0x00};
			break;
		case BleProtocol.BleCMD_getPersonMessage:
			bytes = new byte[]{(byte)watchcommand,0x00};
			break;
		case BleProtocol.BleCMD_timeset:
			// The time frame is built from the current clock and ignores cmdData.
			bytes = buildCurrentTimePacket();
			break;
		case BleProtocol.BleCMD_restore:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_firmupdata:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_factory:
			// Length 10 covers cmdData and nine zero bytes, giving a 12-byte frame.
			bytes = new byte[]{(byte)watchcommand,0x0a,(byte)cmdData,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,};
			break;
		case BleProtocol.BleCMD_bindmessage:
			// cmdData 1 sends an empty payload, as enablePincode does. Any other value is sent as
			// a one-byte payload, so disablePincode sends 0.
			if(cmdData == 1){
				bytes = new byte[]{(byte)watchcommand,0x00};
			}else{
				bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			}
			break;
		case BleProtocol.BleCMD_sedentariness:
			bytes = new byte[]{(byte)watchcommand,0x00};
			break;
		case BleProtocol.BleCMD_remind:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_noti:
			bytes = new byte[]{(byte)watchcommand,0x00};
			break;
		case BleProtocol.BleCMD_no_messagepush:
			// Byte 2 is 0x02 here, while sendCommandWithData writes 0x01 in the same slot when it
			// sends a count.
			bytes = new byte[]{(byte)watchcommand,0x04,0x02,(byte)cmdData,0x00,0x00};
			break;
		case BleProtocol.BleCMD_uint_set:
		case BleProtocol.BleCMD_sleepgoal:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_basesetting:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_calenevent:
			// The calendar query carries 0 then cmdData as a 2-byte payload.
			bytes = new byte[]{(byte)watchcommand,0x02,0x00,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_sport:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_sleep:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_heart:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_gps:
			bytes = new byte[]{(byte)watchcommand,0x01,(byte)cmdData};
			break;
		case BleProtocol.BleCMD_sportgoal:
			bytes = new byte[]{(byte)watchcommand,0x00};
			break;
		default:
			break;
		}
		
		if(bytes!=null && bleService!=null)
			bleService.Ct_SendCmdWithVerify(bytes);
	}


	/**
	 * value must be a PersonMessage, Calendar, String, Sedentariness, RemindData, MessagePushData,
	 * List, SportGoalData, PreSleepSetting or Integer according to the command. The Calendar,
	 * String and Integer casts throw on other types; the builders return null instead. Builders
	 * for push and calendar send their frames themselves and return null, so nothing more is sent
	 * here.
	 */
	private void sendCommandWithData(int watchcommand, int cmdData, Object value) {
		
		byte[] bytes = null;
		switch(watchcommand){
		case BleProtocol.BleCMD_getPersonMessage:
			bytes = buildPersonPacket(watchcommand, value);
			break;
		case BleProtocol.BleCMD_timeset:
			bytes = buildTimePacket((Calendar)value);
			break;
		case BleProtocol.BleCMD_factory:
			bytes = buildSerialNumberPacket(watchcommand, (String)value);
			break;
		case BleProtocol.BleCMD_sedentariness:
			bytes = buildSedentarinessPacket(watchcommand, value);
			break;
		case BleProtocol.BleCMD_remind:
			bytes = buildRemindPacket(watchcommand,cmdData,value);
			break;
		case BleProtocol.BleCMD_noti:
			int flags = (Integer)value;
			// Only the low 16 bits of the flags are sent, low byte first, followed by two zero
			// bytes. Flags 0x0105 become 0x05, 0x01.
			bytes = new byte[]{(byte)watchcommand,0x04,(byte)(flags&0xFF),(byte)((flags>>8)&0xFF),0x00,0x00};
			break; 
		case BleProtocol.BleCMD_no_messagepush:
			if (value instanceof Integer){
				int count = (Integer) value;
				// The message type goes in byte 3 and the count beside it, cut to one byte, so
				// values above 255 wrap.
				bytes = new byte[]{(byte)watchcommand,0x04,0x01,(byte)cmdData,(byte)count,0x00};
			}
			break;
		case BleProtocol.BleCMD_messagepush:
			bytes = buildSendPushPacket(watchcommand, cmdData, value);
			break;
		case BleProtocol.BleCMD_incomingpush:
			bytes = buildTextPacket(watchcommand, value);
			break;
		case BleProtocol.BleCMD_uint_set:
			int unit = (Integer)value;
			// cmdData picks the unit kind and the value is cut to one byte.
			bytes = new byte[]{(byte)watchcommand,0x04,(byte)cmdData,(byte)unit,0x00,0x00};
			break;
		case BleProtocol.BleCMD_basesetting:
			int setting = (Integer)value;
			byte[] settingBytes = ByteUtils.intToBytesBigEndian(setting);
			// The big-endian bytes are written in reverse, giving little-endian order, so 300
			// becomes 2C 01 00 00 after the selector.
			bytes = new byte[]{(byte)watchcommand,0x05,(byte)cmdData,settingBytes[3],settingBytes[2],settingBytes[1],settingBytes[0],};
			break;
		case BleProtocol.BleCMD_calenevent:
			bytes = buildCalendarEvents(watchcommand, cmdData, value);
			break;
		case BleProtocol.BleCMD_sportgoal:
			bytes = buildSportGoalPacket(watchcommand, value);
			break;
		case BleProtocol.BleCMD_sleepgoal:
			bytes = buildPreSleepPacket(watchcommand, value);
			break;
		default:
			break;
		}
		
		if(bytes!=null && bleService!=null)
			bleService.Ct_SendCmdWithVerify(bytes);
		
	}

	/**
	 * Fields are written from index 2, replacing the template bytes: sex, age, a fixed 75 and 0,
	 * height low byte first, then the low two bytes of weight low byte first. Height 175 is
	 * written as 0xAF 0x00 at bytes 6 and 7, where the decoder reads bytes 7 and 8 of the incoming
	 * packet. Any other value type returns null, so nothing is sent.
	 */
	private byte[] buildPersonPacket(int command, Object value) {
		if(value instanceof PersonMessage){
			PersonMessage data = (PersonMessage)value;
			byte[] bs = new byte[]{(byte)command,13,0,28,75,0,0,0,0,0,0,0,0,0,0};
			
			int index = 2;
			
			bs[index++] = (byte)data.sex;
			bs[index++] = (byte)data.age;
			bs[index++] = 75;
			bs[index++] = 0;
			
			bs[index++] = (byte)(data.height);
			bs[index++] = (byte)(data.height>>8);
			
			bs[index++] = ByteUtils.intToBytesBigEndian(data.weight)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.weight)[2];
			
		
			return bs;
		}
		return null;
	}

	private byte[] buildSerialNumberPacket(int command, String serialNumber) {
		
        // Only serial numbers of exactly 13 characters are sent. They must also encode to 13 bytes in the
        // default charset, because a longer encoding overruns the 13-byte slot and arraycopy
        // throws.
        if (serialNumber.length() == 13) {
        	// Two header bytes plus the 13-byte serial give 15.
        	byte[] bytes = new byte[15];
            
            int index = 0;
            bytes[index++] =(byte)command;
            bytes[index++] =13;

            byte[] serialBytes = serialNumber.getBytes();
            System.arraycopy(serialBytes, 0, bytes, index, serialBytes.length);
            return bytes;
        }
		return null;
	}

	/**
	 * The frame is command, length, cmdData, index, the repeat byte with the enable flag, type,
	 * hour, minute, then either the text or one zero byte. With text the header takes 8 bytes and
	 * the buffer 9 plus the text length, so the last byte stays zero. Any other value type returns
	 * null.
	 */
	private byte[] buildRemindPacket(int command, int cmdData, Object value) {
		if(value instanceof RemindData){
			RemindData data = (RemindData)value;
			
			// This is the frame without text: a 9-byte buffer with length byte 7. A custom type
			// (0xFF) with text adds up to 20 UTF-8 bytes. For example, 5 bytes of text give length
			// byte 12 and a 14-byte buffer. Truncating at 20 can split a multi-byte character.
			int length = 9;
			int payloadLength = 7;

			byte[] datas = null;
			
			int i =0;
			if (data.remind_type == 0xFF) {
				if (data.remind_context != null && !data.remind_context.equals("")) {
					try {
						datas = data.remind_context.getBytes("UTF-8");

						if (datas.length > 20) {
							i = 20;
						} else {
							i = datas.length;
						}
						length = 9 + i;
						payloadLength = 7 + i;

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

			byte[] bs = new byte[length];
			
			int index = 0;

			bs[index++] = (byte)command;
			bs[index++] = (byte)payloadLength;
			bs[index++] = (byte)cmdData;
			bs[index++] = (byte)data.remind_index;

			if (data.remind_setok == 1) {
				// Enabled reminders carry the flag in the high bit of the repeat byte, mirroring
				// the decoder, whose remind_repeat may already hold it.
				bs[index++] = (byte)(0x80 | data.remind_repeat);
			} else {
				// Disabled reminders clear bit 7 so that a stored repeat byte carrying the flag is
				// not sent as enabled.
				bs[index++] = (byte)(data.remind_repeat & 0x7F);
			}

			bs[index++] = (byte)data.remind_type;
			
			// Taking index 3 of the big-endian array keeps the low byte, so 465 minutes gives hour
			// 7 and minute 45.
			bs[index++] = ByteUtils.intToBytesBigEndian(data.remind_time/60)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.remind_time%60)[3];

			if (data.remind_type == 0xFF) {
				if (datas != null && datas.length !=0) {
					System.arraycopy(datas, 0, bs, index, i);
				}else{
					bs[index++] = 0;
				}
			}else{
				bs[index++] = 0;
			}
		
			return bs;
			
		}
		return null;
	}

	/**
	 * Each goal is written as four little-endian bytes by reading the big-endian array backwards,
	 * so 10000 steps become 10 27 00 00. The decoder reads the same fields at the next index up in
	 * incoming packets.
	 */
	private byte[] buildSportGoalPacket(int command, Object value) {
		if(value instanceof SportGoalData){
			SportGoalData data = (SportGoalData) value;
			byte[] bs = new byte[15];
			
			int index = 0;

			bs[index++] = (byte)command;
			bs[index++] = 13;
			
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_steps)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_steps)[2];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_steps)[1];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_steps)[0];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_dis)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_dis)[2];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_dis)[1];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_dis)[0];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_cal)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_cal)[2];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_cal)[1];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.Goal_cal)[0];
			
			return bs;
		}
		return null;
	}

	/**
	 * Up to three frames are sent directly: title as subtype 1 capped at 24 bytes, body as subtype
	 * 2 capped at 59, time as subtype 3. Each length byte counts cmdData, the subtype and the text
	 * plus one trailing zero byte, so the buffer is the text length plus 5. A missing part is
	 * simply not sent, and null is returned in every case.
	 */
	private byte[] buildSendPushPacket(int command, int cmdData, Object value) {
		if(value instanceof MessagePushData){
			MessagePushData data = (MessagePushData)value;

			if (data.push_title != null && !"".equals(data.push_title)) {
				try {
					byte[] datasTitle = data.push_title.getBytes("UTF-8");
					int lentitle;
					if (datasTitle.length > 24) {
						lentitle = 24;
					} else {
						lentitle = datasTitle.length;
					}
					byte[] bst = new byte[lentitle + 5];
					int indext = 0;
					bst[indext++] = (byte)command;
					bst[indext++] = (byte)(lentitle + 3);
					bst[indext++] = (byte)cmdData;
					bst[indext++] = 1;
					System.arraycopy(datasTitle, 0, bst, indext, lentitle);
					// The title goes through the verified send, while the body and time frames
					// below use sendDataToWatch.
					bleService.Ct_SendCmdWithVerify(bst);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			if (data.push_message != null && !data.push_message.equals("")) {
				byte[] datasBody = null;
				
				try {
					datasBody = data.push_message.getBytes("UTF-8");
					int lenbody;
					if (datasBody.length > 59) {
						lenbody = 59;
					} else {
						lenbody = datasBody.length;
					}
					byte[] bsb = new byte[lenbody + 5];
					bsb[0] = (byte)command;
					bsb[1] = (byte)(lenbody + 3);
					bsb[2] = (byte)cmdData;
					bsb[3] = 2;
					System.arraycopy(datasBody, 0, bsb, 4, lenbody);
					bleService.sendDataToWatch(bsb);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			if (data.push_time > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
				// push_time is in seconds and is formatted in the default time zone as 15
				// characters. Byte 8 holds the space between date and time, and it is replaced
				// with 0x54.
				String datastr = sdf.format(data.push_time*1000L);
				byte[] dataBody = null;

				try {
					dataBody = datastr.getBytes("UTF-8");
					dataBody[8] = 0x54;
					int lenbody = 0;
					if (dataBody.length > 39) {
						lenbody = 39;
					} else {
						lenbody = dataBody.length;
					}
					byte[] bsb = new byte[lenbody + 5];
					bsb[0] = (byte)command;
					bsb[1] = (byte)(lenbody + 3);
					bsb[2] = (byte)cmdData;
					bsb[3] = 3;
					System.arraycopy(dataBody, 0, bsb, 4, lenbody);
					bleService.sendDataToWatch(bsb);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Each qualifying event becomes its own frame: command, length, index, cmdData, year low byte
	 * then high byte, 1-based month, day, hour, minute, text capped at 39 bytes, then one zero
	 * byte. The buffer is text length plus 11. Frames are sent directly and null is returned, so a
	 * list of five future events sends five frames.
	 */
	private byte[] buildCalendarEvents(int command, int cmdData, Object value) {
		// Only cmdData 1 (add) or 2 (modify) with a list sends anything. Events at or before the
		// current time in seconds are skipped.
		if((cmdData == 1 || cmdData == 2) && (value instanceof List) ){
			List<CalenEventData> list = (List)value;

			long nowTime = System.currentTimeMillis()/1000L;
			for (CalenEventData calenEventData : list) {
				if (calenEventData.calenevent_time > nowTime) {
					byte[] datas = null;

					int i = 0;
					
					try {
						datas = calenEventData.calenevent_context.getBytes("UTF-8");

						if (datas.length > 39) {
							i = 39;
						} else {
							i = datas.length;
						}

						byte[] bs = new byte[i + 11];

						int index = 0;
						bs[index++] = (byte)command;
						bs[index++] = (byte)(i + 9);

						bs[index++] = (byte)calenEventData.calenevent_index;


						bs[index++] = (byte)cmdData;
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(calenEventData.calenevent_time*1000L);
						bs[index++] = (byte)calendar.get(Calendar.YEAR);
						bs[index++] = (byte)(calendar.get(Calendar.YEAR)>>8);
						// Calendar months start at 0, so 1 is added to send January as 1.
						bs[index++] = (byte)(calendar.get(Calendar.MONTH)+1);
						bs[index++] = (byte)(calendar.get(Calendar.DATE));

						bs[index++] = (byte)(calendar.get(Calendar.HOUR_OF_DAY));
						bs[index++] = (byte)(calendar.get(Calendar.MINUTE));

						System.arraycopy(datas, 0, bs, index, i);
						bleService.sendDataToWatch(bs);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Frame is command, length, text capped at 59 UTF-8 bytes, then one zero byte; the length byte
	 * counts the text and that zero. A String that is empty is replaced with the literal shown
	 * before encoding; a non-String value returns null.
	 */
	private byte[] buildTextPacket(int command, Object value) {
		if(value instanceof String){
			String text = (String)value;

			byte[] bytes = null;
			if (text == null || text.length() == 0) {
				text = "unkown";
			} 

			try {
				bytes = text.getBytes("UTF-8");
				int i = 0;
				if (bytes.length > 59) {
					i = 59;
				} else {
					i = bytes.length;
				}
				byte[] bs = new byte[i + 3];

				bs[0] = (byte)command;
				bs[1] = (byte)(i + 1);
				System.arraycopy(bytes, 0, bs, 2, i);
				return bs;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Writes week_set, then start and end as hour and minute bytes, so 1350 minutes become 22 and
	 * 30. Bytes 7 to 11 stay zero under the length byte 10.
	 */
	private byte[] buildPreSleepPacket(int command, Object value) {
		if(value instanceof PreSleepSetting){
			PreSleepSetting data = (PreSleepSetting) value;
			
			byte[] bs = new byte[12];
			int index = 0 ;
			bs[index++] = (byte)command;
			bs[index++] = 10;
			bs[index++] = (byte)data.week_set;
			bs[index++] = (byte)(data.start_time/60);
			bs[index++] = (byte)(data.start_time%60);
			bs[index++] = (byte)(data.end_time/60);
			bs[index++] = (byte)(data.end_time%60);
			
			return bs;
		}
		return null;
	}

	/**
	 * Every template byte from index 2 to 11 is overwritten: week set, cycle, start hour and
	 * minute, end hour and minute, then sensitivity as four little-endian bytes.
	 */
	private byte[] buildSedentarinessPacket(int command, Object value) {
		if(value instanceof Sedentariness){
			Sedentariness data = (Sedentariness)value;
			
			byte[] bs = new byte[]{(byte)command,10,0,23,0, 8,0,0,0,0,0,0,};
			int index = 2;
			
			bs[index++] = (byte)data.week_set;
			bs[index++] = (byte)data.time_cycle;
			
			bs[index++] = (byte)(data.start_time/60);
			bs[index++] = (byte)(data.start_time%60);

			bs[index++] = (byte)(data.end_time/60);
			bs[index++] = (byte)(data.end_time%60);

			bs[index++] = ByteUtils.intToBytesBigEndian(data.sensitivity)[3];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.sensitivity)[2];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.sensitivity)[1];
			bs[index++] = ByteUtils.intToBytesBigEndian(data.sensitivity)[0];
			
			return bs;
		}

		return null;
	}


	/**
	 * The year goes low byte first, the month is shifted to 1–12, and seconds are included, making
	 * a 7-byte payload. This uses the device's current time in the default time zone.
	 */
	private byte[] buildCurrentTimePacket() {
		
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		byte[] bs = new byte[9];
		
		int index = 0; 

		bs[index++] = BleProtocol.BleCMD_timeset;
		bs[index++] = 7;

		bs[index++] = (byte) year;
		bs[index++] = (byte) (year >> 8);

		bs[index++] = (byte) (calendar.get(Calendar.MONTH) + 1);
		bs[index++] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));

		bs[index++] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
		bs[index++] = (byte) (calendar.get(Calendar.MINUTE));
		bs[index++] = (byte) (calendar.get(Calendar.SECOND));
		
		return bs;
		
	}
	
	/**
	 * Same layout as buildCurrentTimePacket but from the given Calendar, so the caller controls
	 * the time and its zone.
	 */
	private byte[] buildTimePacket(Calendar calendar) {
		
		int year = calendar.get(Calendar.YEAR);
		byte[] bs = new byte[9];
		
		int index = 0;

		bs[index++] = BleProtocol.BleCMD_timeset;
		bs[index++] = 7;

		bs[index++] = (byte) year;
		bs[index++] = (byte) (year >> 8);

		bs[index++] = (byte) (calendar.get(Calendar.MONTH) + 1);
		bs[index++] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));

		bs[index++] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
		bs[index++] = (byte) (calendar.get(Calendar.MINUTE));
		bs[index++] = (byte) (calendar.get(Calendar.SECOND));
		
		return bs;
		
	}

	/**
	 * Bits 0 to 11 map to one field each, and higher bits are ignored. Fields are only ever set to
	 * true, so a fresh object is needed; 0x05 sets incoming and sms.
	 */
	private void applyNotifyFlags(NotiMessageOnOff notification, int value) {

        if ((value & 0b1) > 0) {
        	notification.incoming = true;
        }
        if ((value & 0b10) > 0) {
        	notification.miss_call = true;
        }
        if ((value & 0b100) > 0) {
        	notification.sms = true;
        }
        if ((value & 0b1000) > 0) {
        	notification.email = true;
        }
        if ((value & 0b10000) > 0) {
        	notification.soc = true;
        }
        if ((value & 0b100000) > 0) {
        	notification.calen = true;
        }
        if ((value & 0b1000000) > 0) {
        	notification.anti_lost = true;
        }
        if ((value & 0b10000000) > 0) {
        	notification.auto_clear_sport = true;
        }
        if ((value & 0b100000000) > 0) {
        	notification.powersave = true;
        }
        if ((value & 0b1000000000) > 0) {
        	notification.heart_range_alert = true;
        }
        if ((value & 0b10000000000) > 0) {
        	notification.heart_auto_upload = true;
        }
        if ((value & 0b100000000000) > 0) {
        	notification.sport_auto_upload = true;
        }

    
	}

	/**
	 * Number of stored GPS points the watch reports; it decides whether the end-of-count reply
	 * starts a download.
	 */
	private int gpsTotal = 0;
	private GpsData lastGps;
	private List<GpsData> gpsList;
	/**
	 * A 21-byte record holds a timestamp, latitude and longitude as little-endian floats, and
	 * packed status and type. The second branch tests byte 3 for any other length and stores the
	 * total. A 1-byte reply either starts a download with type 1 or reports an empty result, and a
	 * 2-byte reply hands the collected list to the listener and discards it.
	 */
	private void handleGpsData(byte[] data) {
        if (data[2] == 21) {
        	
            long timestamp = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            
            float  latitude = ByteUtils.readFloatLittleEndian(new byte[]{data[8],data[9],data[10],data[11]}, 0);
            
            float  longitude = ByteUtils.readFloatLittleEndian(new byte[]{data[12],data[13],data[14],data[15]}, 0);
            
            // Byte 3 packs two values: bits 0–1 become the status and bits 4–7 the type. For
            // example, 0x52 gives status 2 and type 5.
            int  status = data[3] & 0x03;
            int  type = (data[3] & 0xf0) >> 4;
            
            int  height = ByteUtils.bytesToIntLittleEndian(new byte[]{data[16],data[17]});
            
            if(gpsList == null){
            	gpsList = new ArrayList<GpsData>();
            }
            
            // Points with latitude exactly 0 are dropped, so they never reach the list.
            if(latitude != 0){
            	
				GpsData gpsData = new GpsData(timestamp, latitude, longitude, type, status);
				lastGps = gpsData;
				gpsList.add(gpsData);
			}
            
        } else if (data[3] == 2) {
            gpsTotal = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
        } else if (data[2] == 1) {
            if (gpsTotal > 0) {
                // Type 1 leaves synListener in place, so the listener set by the first type 0
                // request gets the downloaded list.
                startGpsSync(1, null);
            } else if (synListener != null){
            	synListener.As_BleSynSucess(new ArrayList<GpsData>());
            	synListener = null;
        	} else {
        		// Without a listener, an empty result is broadcast under "83" with status 0.
        		BaseResultMessage result = new BaseResultMessage();
        		result.result = 0;
        		broadcastData("83", result);
            }
            // The total is cleared after each count reply, so a later reply without a new total
            // reports empty.
            gpsTotal = 0;
        } else if (data[2] == 2) {
        	
        	if(gpsList != null && synListener != null){
        		synListener.As_BleSynSucess(gpsList);
        		synListener = null;
        	}
        	// The list is dropped even when no listener took it, so the next sync starts from an
        	// empty list.
        	gpsList = null;
        }
	}

	private int heartTotal =0;
	private List<HeartData> heartList;
	private void handleHeartData(byte[] data) {
        // A length-5 header with byte 3 equal to 2 announces the record total and starts a fresh
        // list. Records that arrive before it have no list to join and are dropped.
        if (data[3] == 2 && data[2] == 5) {
            heartTotal = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            heartList = new ArrayList<HeartData>();
        } else if (data[3] == 1 && data[2] == 15) {
            HeartData result = new HeartData();
            result.heart_timestamp = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            result.heartrate = ByteUtils.bytesToIntLittleEndian(new byte[]{data[8]});
            result.btemperature = ByteUtils.bytesToIntLittleEndian(new byte[]{data[9],data[10]});
            result.bpressure = ByteUtils.bytesToIntLittleEndian(new byte[]{data[11],data[12]});
            result.bsugar = ByteUtils.bytesToIntLittleEndian(new byte[]{data[13],data[14]});
            
            if(heartList != null) heartList.add(result);
        } else if (data[3] == 0 && data[2] == 15) {
            HeartData result = new HeartData();
            result.heart_timestamp = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            result.heartrate = ByteUtils.bytesToIntLittleEndian(new byte[]{data[8]});
            result.btemperature = ByteUtils.bytesToIntLittleEndian(new byte[]{data[9],data[10]});
            result.prv = ByteUtils.bytesToIntLittleEndian(new byte[]{data[9],data[10]});
            result.bpressure = ByteUtils.bytesToIntLittleEndian(new byte[]{data[11],data[12]});
            result.bsugar = ByteUtils.bytesToIntLittleEndian(new byte[]{data[13],data[14]});
            
            broadcastData(BleProtocol.Ble_HR_PRV, result);
            
        } else if (data[3] == 0 && data[2] == 1) {
            // A 1-byte reply with byte 3 equal to 0 asks for the stored heart records with request
            // type 3.
            requestHeartData(3);
        } else if (data[3] == 3) {
            BaseResultMessage result = new BaseResultMessage();

            if (data[4] == 0) {
                if (heartList != null && heartList.size() == heartTotal) {
                 
                	broadcastData(""+(data[1] & 0xFF), heartList);
                	return;
                } 

                result.result = 0;

            } else {
                result.result = 1;
            }

            broadcastData("82", result);

        } else if (data[3] == 1 && data[2] == 1) {
            // A 1-byte reply with byte 3 equal to 1 is reported as status 0 for the heart command.
            sendBaseResult(BleProtocol.BleCMD_heart, (byte) 0);
        }
    }

	private int sportTotal = 0;
	private List<SportData> sportList;
	
	/**
	 * A 13-byte packet with byte 3 equal to 0 is the live total; distance is stride length times
	 * steps. Byte 3 equal to 2 sets the total and starts a new list at any length. 15-byte records
	 * carry type, three-byte steps, calories and timestamp, and a 2-byte end reply broadcasts the
	 * list or a status under "80".
	 */
	private void handleSportData(byte[] data) {
        if (data[2] == 13 && data[3] == 0) {
            SportData sportCurrent = new SportData();
            sportCurrent.steps = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            sportCurrent.cal = ByteUtils.bytesToIntLittleEndian(new byte[]{data[8],data[9],data[10],data[11]});
            sportCurrent.dis = BroadcastUtils.getStrideLength(context) * sportCurrent.steps;
            broadcastData("" + (data[1] & 0xFF), sportCurrent);

        } else if (data[3] == 2) {
            sportTotal  = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            sportList = new ArrayList<SportData>();
        } else if (data[2] == 15 && data[3] == 1) {
            SportData result = new SportData();
            result.sport_timestamp = ByteUtils.bytesToIntLittleEndian(new byte[]{data[12],data[13],data[14],data[15]});
            result.steps = ByteUtils.bytesToIntLittleEndian(new byte[]{data[5],data[6],data[7]});
            result.cal = ByteUtils.bytesToIntLittleEndian(new byte[]{data[8],data[9],data[10],data[11]});
            result.dis = BroadcastUtils.getStrideLength(context) * result.steps;
            
            result.sport_type = data[4];
            
            if(sportList!=null) sportList.add(result);
        } else if (data[3] == 3 && data[2] == 2) {
            BaseResultMessage result = new BaseResultMessage();

            if (data[4] == 0) {
                // The list is broadcast only if it holds exactly sportTotal records; a short or
                // missing list reports status 0 under "80".
                if ( sportList!=null && sportList.size() == sportTotal) {
                	
                	broadcastData(""+(data[1]& 0xFF), sportList);
                	return;
                	
                } 

                result.result = 0;

            } else {
                result.result = 1;
            }

            broadcastData("80", result);

        } else if (data[2] == 1 && data[3] == 0) {
            // A 1-byte reply with byte 3 equal to 0 requests the stored sport records with type 3.
            sendCommand(BleProtocol.BleCMD_sport, 3);
            
        }else if(data[2] == 1 && data[3] == 1){
            BaseResultMessage result = new BaseResultMessage();
            result.result = 0;
            // A 1-byte reply with byte 3 equal to 1 reports status 0 under "80".
            broadcastData("80", result);
           
        }

    }

	private int sleepTotal = 0;
	private List<SleepData> sleepList;
	
	/**
	 * Holds the type and timestamp of the last kept sleep record; it starts with SleepData
	 * defaults and is updated in place.
	 */
	private SleepData lastSleep = new SleepData();

	/**
	 * A 5-byte packet with byte 3 equal to 2 sets the total and starts a new list, 8-byte records
	 * carry type and timestamp, and a 2-byte packet with byte 3 equal to 1 ends the transfer.
	 * Unlike sport and heart, the end check does not compare the count with sleepTotal.
	 */
	private void handleSleepData(byte[] data) {
        if (data[3] == 2 && data[2] == 5) {
            sleepTotal  = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4],data[5],data[6],data[7]});
            sleepList = new ArrayList<SleepData>();
        } else if (data[3] == 1 && data[2] == 8) {

            SleepData result = new SleepData();
            result.sleep_type = ByteUtils.bytesToIntLittleEndian(new byte[]{data[4]});
            result.sleep_timestamp = ByteUtils.bytesToIntLittleEndian(new byte[]{data[5],data[6],data[7],data[8]});

            // Consecutive records with the same type and timestamp are kept once. lastSleep
            // outlives a sync, so a first record equal to the previous sync's last record is also
            // skipped. A record before any total has no list and is dropped.
            if(sleepList != null && (result.sleep_type != lastSleep.sleep_type || result.sleep_timestamp != lastSleep.sleep_timestamp)){
            	sleepList.add(result);
            	lastSleep.sleep_type = result.sleep_type;
            	lastSleep.sleep_timestamp = result.sleep_timestamp;
            }
            
        } else if (data[3] == 0 && data[2] == 1) {
        	// A 1-byte reply with byte 3 equal to 0 requests the stored sleep records with type 1.
        	requestSleepData(1);
        } else if (data[3] == 1 && data[2] == 2) {
            BaseResultMessage result = new BaseResultMessage();
            result.result = 1;
            if (data[4] == 0) {
                if (sleepList != null && sleepList.size() > 0) {
                	// The raw records are turned into totals before broadcast. If SleepAnalyzer
                	// returns null nothing is broadcast, and the method still returns, so no
                	// status follows.
                	List<SleepTotaldata> sleepTotals = SleepAnalyzer.buildSleepTotals(sleepList);
                	if(sleepTotals != null){
                		broadcastData("81", sleepTotals);
                	}
                	return;
                } 
                // Status 0 with an empty or missing list is broadcast as status 0; a non-zero byte
                // 4 keeps status 1.
                result.result = 0;
            } 

            broadcastData("81", result);

        } else if (data[2] == 1 && data[3] == 1) {
            // A 1-byte reply with byte 3 equal to 1 broadcasts a plain String under "81".
            broadcastData("81", "no sleep data");
        }
    }
	
	/**
	 * Cleared by requestCalendarEvents before each query and filled by 7-byte records until the
	 * end reply broadcasts it under "45".
	 */
	private List<CalenEventData> calendarEvents = new ArrayList<CalenEventData>();
	
	private void handleCalendarData(byte[] data) {
        if (data[2] == 7) {
        	CalenEventData entity = new CalenEventData();
        	entity.calenevent_index = data[3];

            // The year is two unsigned bytes, low byte first, so 0xE0 0x07 gives 2016. Events with
            // earlier years are dropped.
            int year = ((data[5]&0xff) << 8) + (data[4]&0xff);

            byte month = data[6];
            byte day = data[7];
            byte hour =data[8];
            byte min = data[9];

            if(year>=2016){
            	String datestr = String.format("%04d-%02d-%02d %02d:%02d:00", year,month,day, hour,min);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar= Calendar.getInstance();

                try {
                    // Parsing uses the default time zone. If parsing fails the Calendar keeps the
                    // current time, and the event gets that timestamp.
                    calendar.setTime(sdf.parse(datestr));
                } catch (ParseException e) {
                	
                }

                entity.calenevent_time = calendar.getTimeInMillis()/1000L;
                
                calendarEvents.add(entity);
            }
            
		} else if (data[2] == 3 && data[5] == 0) {
			if(calendarEvents != null){
				broadcastData("45", calendarEvents);
			}
		} else if (data[2] == 2) {

            // A 2-byte payload acknowledges a calendar write with the status in byte 4.
            sendBaseResult(BleProtocol.BleCMD_calenevent, data[4]);
            
        }
    }
	
	public void sendInitCommand(){
		sendCommand(BleProtocol.BleCMD_test, 0);
	}

	public void requestBattery(){
		sendCommand(BleProtocol.BleCMD_getHareMessage, 0);
	}
	
	public void requestDeviceName(){
		sendCommand(BleProtocol.BleCMD_getsn, 0);
	}
	
	public void setPersonMessage(Object personMessage){
		sendCommandWithData(BleProtocol.BleCMD_getPersonMessage, 0, personMessage);
	}
	
	public void requestPersonInfo(){
		sendCommand(BleProtocol.BleCMD_getPersonMessage, 0);
	}
	public void syncTime(){
		sendCommand(BleProtocol.BleCMD_timeset, 0);
	} 
	public void setTime(Object time){
		sendCommandWithData(BleProtocol.BleCMD_timeset, 0, time);
	} 
	public void enableAction(){
		// Sends the restore command with payload 1; the reply's byte 3 comes back as the result's
		// action.
		sendCommand(BleProtocol.BleCMD_restore, 1);
	}
	
	public void requestStatus(){
		sendCommand(BleProtocol.BleCMD_firmupdata, 0);
	}
	/**
	 * Shares the factory command with requestLog; the mode byte becomes the first of the ten
	 * payload bytes.
	 */
	public void setLogMode(int mode){
		sendCommand(BleProtocol.BleCMD_factory, mode);
	}
	
	public void enablePincode(){
		sendCommand(BleProtocol.BleCMD_bindmessage, 1);
	}
	
	public void disablePincode(){
		sendCommand(BleProtocol.BleCMD_bindmessage, 0);
	}
	
	public void requestSedentariness(){
		sendCommand(BleProtocol.BleCMD_sedentariness, 0);
	}
	
	public void setSedentariness(Object sedentariness){
		sendCommandWithData(BleProtocol.BleCMD_sedentariness, 0, sedentariness);
	}
	public void requestRemind(int type){
		// type is sent as the single payload byte; a full list read ends with the collected
		// remindList broadcast.
		sendCommand(BleProtocol.BleCMD_remind, type);
	}
	
	public void setRemind(Object remind,int modify){
		// modify becomes the third frame byte, ahead of the reminder index.
		sendCommandWithData(BleProtocol.BleCMD_remind, modify, remind);
	}
	
	public void setNotifyFlags(Object notify){
		// notify must be an Integer bit mask laid out as applyNotifyFlags reads it.
		sendCommandWithData(BleProtocol.BleCMD_noti, 0, notify);
	}
	
	public void requestNotifyFlags(){
		sendCommand(BleProtocol.BleCMD_noti, 0);
	}
	
	public void requestSportData(int msg_cmd){
		sendCommand(BleProtocol.BleCMD_sport, msg_cmd);
	}
	
	public void requestSleepData(int msg_cmd){
		sendCommand(BleProtocol.BleCMD_sleep, msg_cmd);
	}
	
	public void requestSportGoal(){
		sendCommand(BleProtocol.BleCMD_sportgoal, 0);
	}
	
	public void setSportGoal(Object goal){
		sendCommandWithData(BleProtocol.BleCMD_sportgoal, 0, goal);
	}
	
	public void requestHeartData(int msg_cmd){
		sendCommand(BleProtocol.BleCMD_heart, msg_cmd);
	}
	
	public void setScreenOption(int cmd){
		sendCommand(BleProtocol.BleCMD_basesetting, cmd);
	}
	
	public void setScreenSettings(int cmd, Object data){
		sendCommandWithData(BleProtocol.BleCMD_basesetting, cmd, data);
	}
	
	public void setUnitOption(int cmd){
		sendCommand(BleProtocol.BleCMD_uint_set, cmd);
	}
	
	public void setUnitSettings(int cmd, Object data){
		sendCommandWithData(BleProtocol.BleCMD_uint_set, cmd, data);
	}
	
	public void setPreSleep(int cmd){
		sendCommand(BleProtocol.BleCMD_sleepgoal, cmd);
	}
	
	public void setPreSleepSettings(Object data){
		sendCommandWithData(BleProtocol.BleCMD_sleepgoal, 0, data);
	}
	
	public void requestCalendarEvents(int cmd){
		// The list is cleared before sending so records from this query are not mixed with those
		// from an earlier one.
		if(calendarEvents != null)
			calendarEvents.clear();
		sendCommand(BleProtocol.BleCMD_calenevent, cmd);
	}
	
	public void sendCalendarEvent(Object data,int cmd){
		sendCommandWithData(BleProtocol.BleCMD_calenevent, cmd, data);
	}
	
	public void sendText(Object data,int cmd){
		sendCommandWithData(BleProtocol.BleCMD_incomingpush, cmd, data);
	}
	
	public void setMeasureOption(int cmd){
		sendCommand(BleProtocol.BleCMD_no_messagepush, cmd);
	}
	
	public void sendPushMessage(Object data,int cmd){
		sendCommandWithData(BleProtocol.BleCMD_messagepush, cmd, data);
	}
	
	public void setMeasure(Object data,int cmd){
		sendCommandWithData(BleProtocol.BleCMD_no_messagepush, cmd, data);
	}
	
	public void requestLog(int cmd){
		sendCommand(BleProtocol.BleCMD_factory, cmd);
	}
	
	public void sendDeviceName(Object data){
		// data must be a 13-character String; other lengths build no frame.
		sendCommandWithData(BleProtocol.BleCMD_factory, 0, data);
	}
	
	/**
	 * Type 0 starts a sync and replaces the listener, even with null; any other type keeps the
	 * current listener. The watch's count reply then triggers type 1 when points exist, and the
	 * end reply delivers the list.
	 */
	public void startGpsSync(int type,AsSynResultListener listener) {
		if(type == 0){
			synListener = listener;
		}
		sendCommand(BleProtocol.BleCMD_gps, type);

	}

	public void clearMapListener() {
		mapListener = null;
	}
	
	/**
	 * The listener is stored first so it can receive the failure. Without a service, status 2 is
	 * reported; otherwise a single 0 byte is sent and any returned status other than 16 is
	 * reported at once.
	 */
	public void startMapSync(SynMapDataResult listener){
		mapListener = listener;
		
		if(bleService==null){
			mapListener.BleSynResult(0, 0, 2);
			return;
		}
	
		byte[] datas = {0};
		int status = bleService.sendMapData(datas);

		if(status != 16){
			mapListener.BleSynResult(0,0, status);
		}
		
		
	}
	
	/**
	 * Only 0x01, 0x03 and 0x04 are forwarded to the service. Any other byte reports 19 to the
	 * listener, as does any service status other than 16.
	 */
	public void handleMapResult(byte data){
		
		int status = 19;
		
		if(data == 0x03 || data == 0x04 || data == 0x01){
			byte[] datas = {data};
			status = bleService.sendMapData(datas);
		}
		
		if(status != 16  && mapListener != null){
			mapListener.BleSynResult(0,0, status);
		}
		
	}
	
	/**
	 * The frame is the marker 2, a 2-byte checksum, then 4-byte little-endian command, 4-byte
	 * little-endian data length and the data. The checksum covers only command, length and data.
	 * Five data bytes give a 13-byte checksummed part and a 16-byte frame.
	 */
	public void sendMapData(int cmd, byte[] data){
		if(mapListener == null) return;
		
		// frame: 0x02, 2-byte checksum, command, data length, data
		byte[] bs = new byte[data.length + 4 + 4 + 1 + 2];
		
		byte[] cmd_bs = ByteUtils.intToBytesLittleEndian(cmd);
		byte[] data_len_bs = ByteUtils.intToBytesLittleEndian(data.length);
		
		byte[] data_bs = new byte[data.length + 4 + 4]; 
		
		System.arraycopy(cmd_bs, 0, data_bs, 0, cmd_bs.length);
		System.arraycopy(data_len_bs, 0, data_bs, cmd_bs.length, data_len_bs.length);
		System.arraycopy(data, 0, data_bs, 8, data.length);
		
		byte[] crc = FrameUtils.toBytes(FrameUtils.checksum(data_bs), 2);
		System.arraycopy(crc, 0, bs, 1, crc.length);
		System.arraycopy(data_bs, 0, bs, 1 + crc.length, data_bs.length);
		bs[0] = 2;
		
		// Only the first 20 bytes at most are logged, so long frames appear truncated in the log.
		byte[] by = new byte[Math.min(20, bs.length)];
		System.arraycopy(bs, 0, by, 0, by.length);
		LogUtils.info("bleData","发送:"+ByteUtils.bytesToHexWithSpaces(by));
		
		// The full frame goes to the service's map update path rather than the verified command
		// send.
		bleService.startMapUpdate(bs);
	}

}
