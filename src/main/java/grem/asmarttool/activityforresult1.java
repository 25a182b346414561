/*
 * Opens the system screen that asks the user to make DeviceAdminLock a device administrator, shows
 * an explanation from a string resource, then reports 1 if granted and 0 otherwise to
 * Settings.inst1 before finishing.
 */
package grem.asmarttool;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

public class activityforresult1 extends Activity {

	public ComponentName device_admin_component;  

	@Override
	protected void onResume() {
		super.onResume();
    	device_admin_component = new ComponentName (this, DeviceAdminLock.class);
    	Intent intent = new Intent (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    	intent.putExtra (DevicePolicyManager.EXTRA_DEVICE_ADMIN, device_admin_component);
    	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.strAdminSysDialog_request));
		intent.putExtra("force-locked", 3);
    	startActivityForResult(intent, 1); 
	}
		
	@Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	// Any exception from the Settings callback, a null inst1 included, is swallowed so finish
    	// always runs; requestCode is ignored.
    	try{Settings.inst1.onadminrequest1(resultCode == RESULT_OK ? 1 : 0);} catch(Exception ex){}
    	finish(); 
    }  
}
