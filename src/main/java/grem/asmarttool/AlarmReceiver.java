/*
 * Tracks whether an alarm clock app is currently ringing by listening for alarm broadcasts from a
 * fixed list of clock apps, and reports each change to MainService through onAlarm_4746.
 * CreateReciver must be called before any events arrive; it registers one receiver for alarm-start
 * actions and one for alarm-end actions. Both receivers share the alarmInWork flag, which is also
 * read by dismissAlarm, snoozeAlarm and getAlarmState. DestroyReciver unregisters both receivers.
 * Every state report reuses the single static memArg, holding 1 while ringing and 0 otherwise.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AlarmReceiver extends ICBase {
	public static final String STR_NULL = "null";
	/**
	 * Set by the start receiver and cleared by the end receiver, so an end report is only sent
	 * after a start has been seen.
	 */
	boolean alarmInWork;
	Context mCont;
	/**
	 * Suffixes appended to each STANDART_ALARMS_PACKAGES entry, e.g. "com.android.deskclock" + "."
	 * + ALARM_ALERT gives "com.android.deskclock.ALARM_ALERT".
	 */
	public static final String ALARM_ALERT = "ALARM_ALERT";
	public static final String ALARM_DONE = "ALARM_DONE";
	public static final String ALARM_DISMISS = "ALARM_DISMISS";
	public static final String ALARM_SNOOZE = "ALARM_SNOOZE";
	private boolean started;

	// Alarm clock packages whose actions are suffixed with "." + ALARM_*
	public static final String[] STANDART_ALARMS_PACKAGES = {
			"com.android.deskclock", "com.android.alarmclock",
			"com.samsung.sec.android.clockpackage.alarm","com.sec.android.app.clockpackage.alarm",
			"com.htc.android.worldclock", "com.htc.android", "com.sonyericsson.alarm",
			"com.sonyericsson.organizer", "com.asus.deskclock",
			"com.asus.alarmclock", "zte.com.cn.alarmclock",
			"com.motorola.blur.alarmclock", "com.motorola.alarmclock",
			"com.lge.alarm.alarmclocknew", "com.lge.clock",
			"com.google.android.deskclock", "com.google.android.alarmclock",
			"com.mobitobi.android.gentlealarm",
			"com.splunchy.android.alarmclock", "ch.bitspin.timely",
			"com.neddashfox.nightclockdonate" };

	/**
	 * Full action names for apps that do not follow the package + suffix scheme; they are added to
	 * the start filter unchanged.
	 */
	public static final String[] ALARMS_PACKAGES_START = {
			"com.urbandroid.sleep.alarmclock.ALARM_ALERT_START",
			"org.kaloersoftware.kaloerclock.intents.ALARM_STARTED"
	};

	public static final String[] ALARMS_PACKAGES_END = {
			"com.urbandroid.sleep.alarmclock.ALARM_SNOOZE",
			"com.urbandroid.sleep.alarmclock.ALARM_SNOOZE_CLICKED_ACTION",
			"com.urbandroid.sleep.alarmclock.ALARM_ALERT_DISMISS",
			"org.kaloersoftware.kaloerclock.intents.ALARM_DISMISSED",
			"org.kaloersoftware.kaloerclock.intents.ALARM_SNOOZED",
	};

	// Registered receivers
	static BroadcastReceiver mStartReceiver;
	/**
	 * Static, so DestroyReciver unregisters whichever receivers the last CreateReciver call
	 * stored, regardless of which instance calls it.
	 */
	static BroadcastReceiver mEndReceiver;

	/**
	 * One shared object for every report and for getAlarmState, so a caller holding it sees its
	 * value change on the next alarm event.
	 */
	private static final Memory memArg = new Memory();


	public class StartAlrmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context contents, Intent intent) {
			String s = intent.getAction();
			IntLog.add("[StartAlrmReceiver]: Action = " + ((s == null) ? STR_NULL : s));

			alarmInWork = true;
			((MainService) getContext()).onAlarm_4746(memArg.setValue(1));
		}

	}

	public class EndAlrmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context contents, Intent intent) {
			String s = intent.getAction();
			IntLog.add("[EndAlrmReceiver]: Action = " + ((s == null) ? STR_NULL : s));

			// Ignores end broadcasts when no start was seen, which also drops duplicates such as a
			// second done or snooze action for the same alarm.
			if (alarmInWork) {
				alarmInWork = false;
				((MainService) getContext()).onAlarm_4746(memArg.setValue(0));
			}
		}

	}

	public void CreateReciver() {
		if (!started) {
			// Creating start filter
			IntentFilter filterStart = new IntentFilter();
			for (String packName : STANDART_ALARMS_PACKAGES) {
				filterStart.addAction(packName + "." + ALARM_ALERT);
			}
			for (String action : ALARMS_PACKAGES_START) {
				filterStart.addAction(action);
			}
			// Priority only affects ordered broadcasts: the start receiver asks to run early (999)
			// and the end receiver asks to run late (-999).
			filterStart.setPriority(999);
			alarmInWork = false;
			mStartReceiver = new StartAlrmReceiver();
			getContext().getApplicationContext()
					.registerReceiver(mStartReceiver, filterStart);
			// Creating done filter
			IntentFilter filterEnd = new IntentFilter();
			for (String packName : STANDART_ALARMS_PACKAGES) {
				filterEnd.addAction(packName + "." + ALARM_DONE);
			}
			for (String action : ALARMS_PACKAGES_END) {
				filterEnd.addAction(action);
			}

			filterEnd.setPriority(-999);
			alarmInWork = false;
			mEndReceiver = new EndAlrmReceiver();
			getContext().getApplicationContext().registerReceiver(mEndReceiver,
					filterEnd);
			// The guard above makes started false here, so this sets it to true and stops a second
			// call from registering twice.
			started = !started;
		}
	}

	public void DestroyReciver() {
		// Destroy receivers
		if (started) {
			getContext().getApplicationContext().unregisterReceiver(
					mStartReceiver);
			getContext().getApplicationContext()
					.unregisterReceiver(mEndReceiver);
			started = !started;
		}
	}

	public void dismissAlarm() {
		if (alarmInWork) {
			IntLog.add("try to dismiss alarm");
			Context context = this.getContext();
			try {
				Intent mIntent = new Intent();
				// One Intent is reused and its action overwritten for each package. An exception
				// stops the loop, so the remaining packages are not sent to.
				for (String packName : STANDART_ALARMS_PACKAGES) {
					context.sendBroadcast(mIntent.setAction(packName
							+ "." + ALARM_DISMISS));
				}
			} catch (Exception e) {
				IntLog.getFirstExceptionShortTrace(e);
			}
		}
	}

	public void snoozeAlarm() {
		if (alarmInWork) {
			IntLog.add("try to snooze alarm");
			Context context = this.getContext();
			try {
				Intent mIntent = new Intent();
				for (String packName : STANDART_ALARMS_PACKAGES) {
					context.sendBroadcast(mIntent.setAction(packName
							+ "." + ALARM_SNOOZE));
				}
			} catch (Exception e) {
				IntLog.getFirstExceptionShortTrace(e);
			}
		}
	}

	/**
	 * Refreshes the shared memArg from alarmInWork and returns that same object, not a copy.
	 */
	public Memory getAlarmState() {
		if (alarmInWork) {
			memArg.setValue(1);
		} else {
			memArg.setValue(0);
		}
		return memArg;
	}

}
