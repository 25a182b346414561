/*
 * Holds four independent PowerManager wake locks, each with a start, stop and success method.
 * Start creates and acquires a lock only while its field is null, setting the success flag to 1
 * first and back to 0 if the attempt throws. Stop releases the lock, clears the field and zeroes
 * the flag. Every success getter writes into one shared static Memory and returns it, so the next
 * getter call overwrites any value obtained earlier.
 */
package grem.asmarttool;

import android.content.Context;
import android.os.PowerManager;

public class WakeLocks extends ICBase {

	/**
	 * Level passed straight to newWakeLock in place of a named PowerManager constant.
	 */
	private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;

	private PowerManager.WakeLock fullWL, proxiWL, partWL, partAftCallWL;
	private int _fullWLsuccess, _proxiWLsuccess, _partWLsuccess,
		_partAftCallWLsuccess;

	final private static Memory memRes = new Memory();

	public void startFullWakeLock() {
		if (fullWL == null) {
			_fullWLsuccess = 1;
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			try
				{
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; ON_AFTER_RELEASE keeps
				// it on briefly after release.
				fullWL = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ASmartTool supporting WL");
				// Not reference counted, so one release frees the lock however many times it was
				// acquired.
				fullWL.setReferenceCounted(false);
				fullWL.acquire();
				}
			catch (Exception e)
				{
				_fullWLsuccess = 0;
				IntLog.add("!cant set FULL_WAKE_LOCK:\n" + IntLog.getFirstExceptionTrace(e));
				fullWL = null;
				}
			}
		}

	public void stopFullWakeLock() {
		if (fullWL != null) {
			fullWL.release();
			fullWL = null;
			_fullWLsuccess = 0;
		}
	}
	
	public Memory fullWLsuccess() {
		memRes.setValue(_fullWLsuccess);
		return memRes;
	}
	
	public void startProxiWakeLock() {
		if (proxiWL == null) {
			_proxiWLsuccess = 1;
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			try
				{
				proxiWL = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ASmartTool in Call Screen Auto Off");
				proxiWL.setReferenceCounted(false);
				proxiWL.acquire();
				}
			catch (Exception e)
				{
				_proxiWLsuccess = 0;
				IntLog.add("!cant set PROXIMITY_SCREEN_OFF_WAKE_LOCK:\n" + IntLog.getFirstExceptionTrace(e));
				proxiWL = null;
				}
			}
		}

	public void stopProxiWakeLock() {
		if (proxiWL != null) {
			proxiWL.release();
			proxiWL = null;
			_proxiWLsuccess = 0;
		}
	}
	
	public Memory proxiWLsuccess() {
		memRes.setValue(_proxiWLsuccess);
		return memRes;
	}

	public void startPartWakeLock() {
		if (partWL == null) {
			_partWLsuccess = 1;
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			try
				{
				partWL = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ASmartTool supporting WL");
				partWL.setReferenceCounted(false);
				partWL.acquire();
				}
			catch (Exception e)
				{
				_partWLsuccess = 0;
				IntLog.add("!cant set PARTIAL_WAKE_LOCK:\n" + IntLog.getFirstExceptionTrace(e));
				partWL = null;
				}
			}
		}

	public void stopPartWakeLock() {
		if (partWL != null) {
			partWL.release();
			partWL = null;
			_partWLsuccess = 0;
		}
	}
	
	public Memory partWLsuccess() {
		memRes.setValue(_partWLsuccess);
		return memRes;
	}

	public void startAftCallPartWakeLock() {
		if (partAftCallWL == null) {
			_partAftCallWLsuccess = 1;
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			try
				{
				partAftCallWL = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ASmartTool After Call supporting WL");
				partAftCallWL.setReferenceCounted(false);
				// The lock frees itself after the timeout, but the field stays non-null, so start
				// does nothing again until stop clears it.
				partAftCallWL.acquire(30000L); // 30 sec
				}
			catch (Exception e)
				{
				_partAftCallWLsuccess = 0;
				IntLog.add("!cant set PARTIAL_WAKE_LOCK:\n" + IntLog.getFirstExceptionTrace(e));
				partAftCallWL = null;
				}
			}
		}

	public void stopAftCallPartWakeLock() {
		if (partAftCallWL != null) {
			partAftCallWL.release();
			partAftCallWL = null;
			_partAftCallWLsuccess = 0;
		}
	}
	
	public Memory partAftCallWLsuccess() {
		memRes.setValue(_partAftCallWLsuccess);
		return memRes;
	}
	
}
