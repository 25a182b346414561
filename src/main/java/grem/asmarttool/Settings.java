/*
 * The tables CHK, VIB, SPN and ED each drive one loop in onCreate that attaches a listener per row
 * and one loop in onResumeOpt that fills the views from the prefs, so an option of one of these
 * kinds is added by adding a row. Every write of an int goes through put, which does nothing while
 * loading is set, so filling the views on resume never writes the values back. Spinners map
 * between stored values and positions through each row's value array, while the home-screen
 * spinner stores an activity class name instead. The device-admin checkbox shows
 * DevicePolicyManager's state, not a pref, and inst1 and inst15292 expose the live screen until it
 * is destroyed.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main screen (launcher). Shows the options MainService.loadSettings reads from the "data"
 * preferences and writes each change back under the same key and type, then asks MainService to
 * reload (only while autostart is 1, as the other screens do). The action bar switch sends
 * "start" or "stop"; MainService stores autostart 1 or 0 itself.
 */
public class Settings extends Activity {
	/**
	 * Both point to the screen created last and are cleared in onDestroy only while they still
	 * point to this one, so an older instance being destroyed does not clear a newer one.
	 */
	public static Settings inst1, inst15292;

	// {checkbox id, key}: checked writes 1, unchecked 0
	static final Object[][] CHK = {
		{R.id.chk12195, "offFaceDown"}, {R.id.chk12199, "homeScreenOff"}, {R.id.chk12225, "scrOffUpSideDown"},
		{R.id.chk12228, "scrOffUpSideDownFalseFix"}, {R.id.chk12283, "adjustAlarm"}, {R.id.chk12338, "brightnessAccel"},
		{R.id.chk12379, "menuAccel"}, {R.id.chk12407, "pocketProxiScrOff"}, {R.id.chk12420, "powerScrOff"},
		{R.id.chk12435, "altScrRotation"}, {R.id.chk12446, "offRestoreOrientation"}, {R.id.chk12472, "offUnneededBT"},
		{R.id.chk12510, "scrOffInRing"}, {R.id.chk12525, "inCallMaxBrightness"}, {R.id.chk12561, "ringAdjastProxi"},
		{R.id.chk12597, "ringAdjastHoriz"}, {R.id.chk12633, "alwaysRing"}, {R.id.chk12721, "ringAdjast"},
		{R.id.chk12803, "firstVibrate"}, {R.id.chk12905, "ringIncOnMove"}, {R.id.chk12918, "ringMute"},
		{R.id.chk12922, "initFaceDownRingSilence"}, {R.id.chk12935, "scrOffOnMute"}, {R.id.chk12962, "ringMin"},
		{R.id.chk12993, "ringMuteOnHSConnected"}, {R.id.chk13007, "HSAlwaysRing"}, {R.id.chk13044, "answerProxy"},
		{R.id.chk13112, "answerProxiHorizontal"}, {R.id.chk13116, "answerProxiHorizontal3"}, {R.id.chk13131, "SPAlways"},
		{R.id.chk12014, "answerAccel"}, {R.id.chk12018, "shakeNoAnsProxiClose"}, {R.id.chk13159, "answerVertRotate"},
		{R.id.chk13162, "answerVertRotateProxiChk"}, {R.id.chk13188, "answerVolume"}, {R.id.chk13202, "autoAnswerAlways"},
		{R.id.chk13208, "autoAnswerBt"}, {R.id.chk13263, "autoAnswerHS"}, {R.id.chk13293, "answerRouteBT"},
		{R.id.chk13307, "scrOffInCall"}, {R.id.chk12145, "SPIcon"}, {R.id.chk12158, "SPOnOneTime"},
		{R.id.chk13323, "SPKeepScrOn"}, {R.id.chk13336, "inCallVolumeControl"}, {R.id.chk13349, "offHookHSScrOff"},
		{R.id.chk13352, "offHookHSScrOffchkGPS"}, {R.id.chk12046, "endCallFaceDown"}, {R.id.chk12080, "facedownNoEndCalProxiClose"},
		{R.id.chk13402, "endCallUpSideDown"}, {R.id.chk12065, "endCallByShake"}, {R.id.chk12052, "dntEndCallHSConnested"},
		{R.id.chk13416, "screenOffAfterCall"}, {R.id.chk13450, "canAbortScrOff"}, {R.id.chk13367, "chkGPSscrOff"},
		{R.id.chk13488, "homeScreenAfterCall"}, {R.id.chk13491, "homeScreenAfterCall_immediate"},
		{R.id.chk13517, "homeScreenAfterCall_incoming"}, {R.id.chk13520, "homeScreenAfterCall_incoming_immediate"},
		{R.id.chk13880, "answerSU"}, {R.id.chk13915, "endCallSU"}, {R.id.chk13945, "HSplug_ans_end"},
		{R.id.chk14015, "partWL"}, {R.id.chk14028, "proxiWl"}, {R.id.chk14041, "ForceScrOff"},
		{R.id.chk14054, "muteIs0Vol"}, {R.id.chk14068, "holdRingVol"}, {R.id.chk14081, "restoreAllStreamVol"},
		{R.id.chk14094, "restrictShake"}, {R.id.chk14134, "scrOff_input"}, {R.id.chk14160, "dontAccessibilityHookKeys"}};
	// {checkbox id, key, hint, pulses}: a vibration on/off; its duration (key + "_time") is set in time_set
	static final Object[][] VIB = {
		{R.id.chk13602, "vibrAnswer", R.string.hintVibAns, 2}, {R.id.chk13647, "vibrEnd", R.string.hintVibEnd, 2},
		{R.id.chk13664, "vibrOutgoingStart", R.string.hintVibOutgoingStart, 1},
		{R.id.chk13680, "vibrOutgoingAnswered", R.string.hintVibOutgoingAnswered, 1},
		{R.id.chk13696, "vibrUnansEnd", R.string.hintVibUnans, 1}, {R.id.chk13712, "vibrOff", R.string.hintVibScrOff, 1},
		{R.id.chk13728, "vibrMute", R.string.hintVibRingMute, 1}, {R.id.chk13744, "vibrBrightness", R.string.hintVibBrShake, 1},
		{R.id.chk13760, "vibrMenu", R.string.hintVibMenuShake, 1}, {R.id.chk13776, "vibrStopScrOff", R.string.hintVibAbortScrOff, 1},
		{R.id.chk13792, "vibrRotation", R.string.hintVibScrRot, 1}, {R.id.chk13808, "vibrCharge", R.string.hintVibCharge, 1},
		{R.id.chk13824, "vibrTouch", R.string.hintVibTouch, 1}};
	// {spinner id, items, key, value of each position (null: the position is the value)}
	static final Object[][] SPN = {
		{R.id.spn13549, R.array.spn_items13549, "foreground", null},
		{R.id.spn13564, R.array.spn_items13564, "autoUpdateInterval", new int[] {0, 86400000, 604800000}},
		{R.id.spn12312, R.array.spn_items12312, "adjustAlarmMaxVolume", new int[] {1, 2, 3, 4, 5, 6, 7}},
		{R.id.spn12347, R.array.spn_items12347, "brightnessMode", null},
		{R.id.spn12570, R.array.spn_items12570, "ringAdjastProxiVol", null},
		{R.id.spn12606, R.array.spn_items12606, "horizRingVol", null},
		{R.id.spn12642, R.array.spn_items12642, "alwaysRingVol", null},
		{R.id.spn12656, R.array.spn_items12656, "ringMinVol", null},
		{R.id.spn12683, R.array.spn_items12683, "overrideRingVol", null},
		{R.id.spn12811, R.array.spn_items12811, "firstVibrateMode", null},
		{R.id.spn12977, R.array.spn_items12977, "ringMinMode", null},
		{R.id.spn13015, R.array.spn_items13015, "HSRingVol", null},
		{R.id.spn13052, R.array.spn_items13052, "proxiyFalseFilter", null},
		{R.id.spn13081, R.array.spn_items13081, "sensorAnswerDelay", new int[] {0, 100, 200, 300, 500, 700, 1000}},
		{R.id.spn13233, R.array.spn_items13233, "autoAnswerDelay", new int[] {0, 1, 2, 3, 5, 10, 15, 20, 30}},
		{R.id.spn12096, R.array.spn_items12096, "autoSpeaker", null},
		{R.id.spn12131, R.array.spn_items12131, "speakerOnDelay", new int[] {0, 1, 2, 3, 5, 10}},
		{R.id.spn13423, R.array.spn_items13423, "scrOffDelay", new int[] {0, 1, 2, 3, 5, 10, 15, 30}},
		{R.id.spn13476, R.array.spn_items13476, "screenOffAfterCallMode", null},
		{R.id.spn13853, R.array.spn_items13853, "answerMethod", null},
		{R.id.spn13895, R.array.spn_items13895, "endCallMethod", null},
		{R.id.spn13930, R.array.spn_items13930, "HSButtonEndCallPressMode", null},
		{R.id.spn13964, R.array.spn_items13964, "SPscreenControl", null},
		{R.id.spn14111, R.array.spn_items14111, "shakeXThreshold", new int[] {2, 1, 4}}};
	// {edit id, key, value shown when the key is absent}
	static final Object[][] ED = {
		{R.id.ed12291, "adjustAlarmTime", 0}, {R.id.ed13, "brightnessMid", 0}, {R.id.ed12479, "offUnneededBTTimeout", 0},
		{R.id.ed12533, "inCallMaxBrightnessValue", 100}, {R.id.ed12739, "ringIncSlowInterval", 0},
		{R.id.ed12760, "ringIncFastInterval", 0}, {R.id.ed12842, "firstVibrateDuration", 0}};
	// screen-off options; without device admin they ask for it, unless scrOff_input (root) is used
	static final List<String> SCR_OFF = Arrays.asList("offFaceDown", "scrOffUpSideDown", "pocketProxiScrOff", "powerScrOff", "screenOffAfterCall");
	/**
	 * Each header button folds the view placed right after it in the same parent, so the layout
	 * must keep that order.
	 */
	static final int[] SECTIONS = {R.id.btn14345, R.id.btn14341, R.id.btn14342, R.id.btn14343, R.id.btn14344, R.id.btn14336, R.id.btn14375};

	public SharedPreferences dataPrefs;
	/**
	 * One editor is reused for every write, and each write commits at once.
	 */
	public SharedPreferences.Editor dataEditor;
	/**
	 * One intent is reused for every command to MainService; its action is overwritten right
	 * before each startService.
	 */
	public Intent serviceIntent;
	public DevicePolicyManager policyManager;
	public ComponentName adminComponent;
	public CheckBox adminCheck, cancelAlarmCheck;
	public RadioGroup cancelAlarmGroup;
	public Spinner homeSpinner;
	public List<String> homeNames;
	/**
	 * Null until the options menu is created, which can happen after the first onResume.
	 */
	public Switch serviceSwitch;
	// set while onResumeOpt fills the views, so their listeners write nothing
	public boolean loading;

	/**
	 * Called right after startActivity so the transition applies to the screen just opened.
	 */
	private void doInAnim() {
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * With autostart other than 1 no command is sent and the change is only stored.
	 */
	private void chkReload() {
		if (dataPrefs.getInt("autostart", 0) == 1) {
			serviceIntent.setAction("reload");
			getApplicationContext().startService(serviceIntent);
		}
	}

	/**
	 * Commit rather than apply, so the prefs file is written before MainService is told to reload.
	 */
	private void put(String key, int value) {
		if (loading) return;
		dataEditor.putInt(key, value).commit();
		chkReload();
	}

	/**
	 * Opens time_set for one VIB row with the checkbox text as subtitle, key + "_time" as the
	 * pref, the row's hint and its pulse count; for vibrAnswer it edits vibrAnswer_time with 2
	 * pulses.
	 */
	private void startTimeSet(Object[] row) {
		Intent intent = new Intent("", null, getApplicationContext(), time_set.class);
		intent.putExtra("subtitle", ((CheckBox) findViewById((Integer) row[0])).getText().toString());
		intent.putExtra("pref_name", row[1] + "_time");
		intent.putExtra("pref_hint", getResources().getString((Integer) row[2]));
		intent.putExtra("pref_count", (Integer) row[3]);
		startActivity(intent);
		doInAnim();
	}

	// The spinner's tag holds the position last shown or chosen, so the selection event that
	// follows setSelection writes nothing.
	private void setupSpinner(Spinner spinner, ArrayAdapter<CharSequence> adapter, final String key, final int[] values) {
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selection event caused by setSelection arrives on a later layout pass, after
				// onResumeOpt has cleared loading, so the flag alone would not stop it; the tag
				// check does.
				if (loading || Integer.valueOf(position).equals(parent.getTag())) return;
				parent.setTag(position);
				if (key.equals("homeScrName")) {
					// homeScrName is stored as a String, so it bypasses put; position 0 stores ""
					// for the default home screen.
					dataEditor.putString(key, homeNames.get(position)).commit();
					chkReload();
				} else {
					// For example, autoAnswerDelay at position 4 stores values[4] = 5; rows
					// without a value array store the position itself.
					put(key, values == null ? position : values[position]);
				}
				// AutoUpdateReceiver keeps the update alarm, set as from hidden_settings
				if (key.equals("autoUpdateInterval")) {
					// The receiver component is enabled before the broadcast is sent, so the
					// broadcast reaches it even when it was disabled.
					getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), AutoUpdateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					// values[position] is the interval in ms (0, one day or one week), cast to
					// long because the receiver reads a long extra; 0 cancels the alarm.
					getApplicationContext().sendBroadcast(new Intent("SET_UPDATE_PAR", null, getApplicationContext(), AutoUpdateReceiver.class).putExtra("interval", (long) values[position]));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void showPosition(Spinner spinner, int position) {
		// An out-of-range position, such as -1 for a stored value missing from the row's array or
		// for a home screen no longer installed, falls back to the first item.
		if (position < 0 || position >= spinner.getCount()) position = 0;
		spinner.setTag(position);
		spinner.setSelection(position);
	}

	private void onResumeOpt() {
		loading = true;
		// reopened so values written by other processes are seen
		dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		// A missing key reads 0, so a new option starts unchecked; setChecked fires the listeners,
		// and put ignores them while loading is set.
		for (Object[] row : CHK) ((CheckBox) findViewById((Integer) row[0])).setChecked(dataPrefs.getInt((String) row[1], 0) != 0);
		for (Object[] row : VIB) ((CheckBox) findViewById((Integer) row[0])).setChecked(dataPrefs.getInt((String) row[1], 0) != 0);
		for (Object[] row : SPN) {
			// Without a value array the stored int is used directly as the position.
			int value = dataPrefs.getInt((String) row[2], 0), position = value;
			if (row[3] != null) {
				position = -1;
				// Linear search in which the last matching index wins; with no match position
				// stays -1 and item 0 is shown. For example, autoAnswerDelay 10 finds index 5.
				for (int i = 0; i < ((int[]) row[3]).length; i++) if (((int[]) row[3])[i] == value) position = i;
			}
			showPosition((Spinner) findViewById((Integer) row[0]), position);
		}
		// Shows the stored int, or the row's default when the key is missing (100 for
		// inCallMaxBrightnessValue); setText triggers afterTextChanged, and put ignores it while
		// loading is set.
		for (Object[] row : ED) ((EditText) findViewById((Integer) row[0])).setText(String.valueOf(dataPrefs.getInt((String) row[1], (Integer) row[2])));
		// cancelAlarm: 0 off, 1 snooze, 2 dismiss
		cancelAlarmCheck.setChecked(dataPrefs.getInt("cancelAlarm", 0) != 0);
		// Any stored value other than 2, 0 included, selects snooze, so the group always has a
		// checked button for the checkbox listener to read.
		cancelAlarmGroup.check(dataPrefs.getInt("cancelAlarm", 0) == 2 ? R.id.rbtn12274 : R.id.rbtn12259);
		showPosition(homeSpinner, homeNames.indexOf(dataPrefs.getString("homeScrName", "")));
		// Read from the system on every resume, since admin can be granted or revoked outside this
		// screen.
		adminCheck.setChecked(policyManager.isAdminActive(adminComponent));
		// Before the menu exists the switch is skipped; onCreateOptionsMenu then sets it from the
		// prefs itself.
		if (serviceSwitch != null) serviceSwitch.setChecked(dataPrefs.getInt("autostart", 0) == 1);
		loading = false;
	}

	/** Result of activityforresult1: 1 when device admin was granted. */
	public void onadminrequest1(int granted) {
		// The checkbox is set under loading so its listener neither opens the request again nor
		// removes the admin.
		loading = true;
		adminCheck.setChecked(granted == 1);
		loading = false;
	}

	/**
	 * Result of activityforresult15292, asked for by a screen-off option. When refused, offers the
	 * alternative screen off (scrOff_input).
	 */
	public void onadminrequest15292(int granted) {
		onadminrequest1(granted);
		if (granted == 1) return;
		AlertDialog dialog;
		try {
			// The light device-default theme is tried first, with the plain builder used if that
			// throws.
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} catch (Exception ex) {
			dialog = new AlertDialog.Builder(this).create();
		}
		dialog.setTitle(getResources().getString(R.string.dlgAltScrOff_title));
		dialog.setMessage(getResources().getString(R.string.dlgAltScrOff_message));
		// Checking the scrOff_input box also stores 1 through its CHK listener, since loading is
		// false here.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAltScrOff_positive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				((CheckBox) findViewById(R.id.chk14134)).setChecked(true);
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		inst1 = this;
		inst15292 = this;
		Funcs.setBarsColors(this, getResources().getColor(R.color.ab_color));
		dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		dataEditor = dataPrefs.edit();
		// The empty action is always replaced before the intent is sent.
		serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
		policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, DeviceAdminLock.class);
		// Listeners are attached before onResume first fills the views, so it is the loading flag,
		// not the order of these steps, that keeps those fills from writing.
		for (Object[] row : CHK) {
			final String key = (String) row[1];
			((CheckBox) findViewById((Integer) row[0])).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					put(key, isChecked ? 1 : 0);
					// Only a user check of a screen-off option, with scrOff_input 0 and no active
					// admin, opens the admin request; unchecking and loading never do. put runs
					// first, so the option stays stored even if admin is then refused.
					if (!loading && isChecked && SCR_OFF.contains(key) && dataPrefs.getInt("scrOff_input", 0) == 0 && !policyManager.isAdminActive(adminComponent))
						startActivity(new Intent("", null, getApplicationContext(), activityforresult15292.class));
				}
			});
		}
		for (final Object[] row : VIB) {
			CheckBox check = (CheckBox) findViewById((Integer) row[0]);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					put((String) row[1], isChecked ? 1 : 0);
					// Checking a vibration opens its duration screen at once, while a long click
					// opens it whatever the checkbox state.
					if (!loading && isChecked) startTimeSet(row);
				}
			});
			check.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					startTimeSet(row);
					return true;
				}
			});
		}
		// The row's int[], or null, becomes the position-to-value mapping that setupSpinner uses.
		for (Object[] row : SPN)
			setupSpinner((Spinner) findViewById((Integer) row[0]), ArrayAdapter.createFromResource(this, (Integer) row[1], android.R.layout.simple_spinner_item), (String) row[2], (int[]) row[3]);
		// Each edit that leaves a valid integer is stored and sends a reload, so typing 123 writes
		// 1, then 12, then 123; clearing the field or typing a lone "-" writes nothing.
		for (Object[] row : ED) {
			final String key = (String) row[1];
			((EditText) findViewById((Integer) row[0])).addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// text that is not a number is not saved
					try {put(key, Integer.parseInt(s.toString()));} catch (NumberFormatException ex) {}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		cancelAlarmCheck = (CheckBox) findViewById(R.id.chk12255);
		cancelAlarmGroup = (RadioGroup) findViewById(R.id.rgrp12260);
		cancelAlarmCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores 2 when dismiss is selected, 1 for snooze and 0 when unchecked; the group
				// keeps its radio choice even while the box is off.
				put("cancelAlarm", isChecked ? (cancelAlarmGroup.getCheckedRadioButtonId() == R.id.rbtn12274 ? 2 : 1) : 0);
			}
		});
		cancelAlarmGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// While the box is unchecked a radio change writes nothing; the choice takes
				// effect when the box is next checked.
				if (cancelAlarmCheck.isChecked()) put("cancelAlarm", checkedId == R.id.rbtn12274 ? 2 : 1);
			}
		});
		// home screens for homeScrName; the first item ("") is the default one
		homeSpinner = (Spinner) findViewById(R.id.spn13995);
		homeNames = new ArrayList<String>();
		homeNames.add("");
		ArrayAdapter<CharSequence> homeAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		homeAdapter.add(getResources().getString(R.string.spnHomeScrDefItem));
		// Each installed home activity adds its class name to homeNames and its label to the
		// adapter in the same order, so a spinner position indexes straight into homeNames.
		for (ResolveInfo info : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
			homeNames.add(info.activityInfo.name);
			homeAdapter.add(info.loadLabel(getPackageManager()));
		}
		setupSpinner(homeSpinner, homeAdapter, "homeScrName", null);
		adminCheck = (CheckBox) findViewById(R.id.chk3);
		adminCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (loading) return;
				// Checking stores nothing itself; it opens activityforresult1, and the box
				// reflects the outcome through onadminrequest1 or the next onResumeOpt.
				if (isChecked) {
					startActivity(new Intent("", null, getApplicationContext(), activityforresult1.class));
				} else {
					// A failed removal is ignored here; the next onResumeOpt shows the real admin
					// state again.
					try {policyManager.removeActiveAdmin(adminComponent);} catch (Exception ex) {}
				}
			}
		});
		// each section button shows or hides the options that follow it
		for (int id : SECTIONS) findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup parent = (ViewGroup) v.getParent();
				// The folded view is the child at the button's index + 1 in the same parent.
				View section = parent.getChildAt(parent.indexOfChild(v) + 1);
				section.setVisibility(section.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn15097:
				case R.id.btn14175:
					startActivity(new Intent("", null, getApplicationContext(), problems.class));
					doInAnim();
					break;
				case R.id.btn13598:
					// A manual update check goes straight to UpdateService, apart from the alarm
					// kept by AutoUpdateReceiver.
					getApplicationContext().startService(new Intent("CHK_UPDATE_MANUAL", null, getApplicationContext(), UpdateService.class));
					break;
				case R.id.btn13981:
					// serviceIntent keeps this action until the next send overwrites it.
					serviceIntent.setAction("START_SETTINGS_MASTER");
					getApplicationContext().startService(serviceIntent);
					break;
				case R.id.btn12859:
					Intent intent = new Intent("", null, getApplicationContext(), vib_pattern_set.class);
					intent.putExtra("pref_name", "vibPattern");
					intent.putExtra("pref_hint", getResources().getString(R.string.strVibPtrn));
					intent.putExtra("pref_repeat", -1);
					startActivity(intent);
					doInAnim();
					break;
				}
			}
		};
		for (int id : new int[] {R.id.btn15097, R.id.btn14175, R.id.btn13598, R.id.btn13981, R.id.btn12859})
			findViewById(id).setOnClickListener(buttonListener);
		// MainService opens this screen with "logSource" during the settings master; its log
		// screen is shown over this one.
		if (savedInstanceState == null && getIntent().getStringExtra("logSource") != null) {
			Intent intent = new Intent("", null, getApplicationContext(), log_activity.class);
			intent.putExtra("logSource", getIntent().getStringExtra("logSource"));
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ab_menu, menu);
		serviceSwitch = (Switch) menu.findItem(R.id.switchId).getActionView().findViewById(R.id.switchAB);
		// The switch is set before its listener is attached, so this initial state sends no
		// command.
		serviceSwitch.setChecked(dataPrefs.getInt("autostart", 0) == 1);
		serviceSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switch only sends start or stop; the stored autostart that MainService
				// writes is shown again on the next onResume.
				if (loading) return;
				serviceIntent.setAction(isChecked ? "start" : "stop");
				getApplicationContext().startService(serviceIntent);
			}
		});
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to the screen, so values changed by time_set, the admin request or
		// other processes are shown.
		onResumeOpt();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (inst1 == this) inst1 = null;
		if (inst15292 == this) inst15292 = null;
	}
}
