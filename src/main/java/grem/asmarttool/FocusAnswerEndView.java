package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class FocusAnswerEndView extends ICBase
{
	public View.OnKeyListener keyListener;
	final Memory memArg = new Memory();
	private Handler closeHandler;
	private Context mCont;
	private WindowManager mWm;
	private int mCounter;
	private boolean mAnswer; // True to answer the call, false to end it.
	private boolean mHasFocus, mScrOn;
	private static final int WAIT_TO_SEND_COUNT= 70; // 7 seconds.
	private static final int WAIT_TO_CLOSE_COUNT= 100; // 10 seconds.

	static View transparentView; // Shared, so only one view is shown at a time.

	@Override public void init()
	{
		mCont= getContext();
	}

	private void sendKey()
	{
		if (mAnswer)
		{
			// Do a short press for call answer.
			EventInjector.sendKeyPress(KeyEvent.KEYCODE_HEADSETHOOK);
		}
		else
		{
			// Do a long press for call reject.
			EventInjector.sendKeyLongPress(KeyEvent.KEYCODE_HEADSETHOOK);
		}
	}

	private boolean isScrOn()
	{
		return ((MainService) mCont).hi_isScrOn();
	}

	private boolean isFocus()
	{
		return (transparentView != null) &&  transparentView.isShown() && transparentView.hasWindowFocus(); 
	}

	private void chkInit()
	{
		if (closeHandler == null)
		{
			closeHandler= new Handler()
			{
				@Override public void handleMessage (Message msg)
				{
					switch (msg.what)
					{
					case 0:
						doRemove();
						break;

					// This message repeats every 100 ms. Ticks 1 to 69 wait for focus and screen
					// on, tick 70 sends the key anyway, ticks 71 to 99 only track focus, and tick
					// 100 closes.
					case 3:
						mCounter++;
						if (mCounter < WAIT_TO_SEND_COUNT)
						{
							// Wait for focus to transparentView and display on.
							if (!mHasFocus && isFocus())
							{
								IntLog.add("[FocusAnswerEndView]: has focus");
								mHasFocus= true;
							}
							else if (mHasFocus && !isFocus())
							{
								IntLog.add("[FocusAnswerEndView]: lost focus");
								mHasFocus= false;
							}
								
							if (!mScrOn && isScrOn())
							{
								IntLog.add("[FocusAnswerEndView]: screen is on");
								mScrOn= true;
							}
							else if (!isScrOn() && mScrOn)
							{
								IntLog.add("[FocusAnswerEndView]: screen is off");
								mScrOn= false;
							}
								
							// When both conditions hold, mCounter is set to WAIT_TO_SEND_COUNT, so
							// the next tick makes it 71 and skips the timeout branch. The key is
							// therefore sent only once.
							if (mHasFocus && mScrOn)
							{
								// Both conditions are met, send now the key press. 
								mCounter= WAIT_TO_SEND_COUNT;
								sendKey();
							}
							closeHandler.sendEmptyMessageDelayed(3, 100);
						}
						else if (mCounter == WAIT_TO_SEND_COUNT)
						{
							// The waiting has timed out. Send key press anyway.
							IntLog.add("[FocusAnswerEndView]: focus or screen on waiting timout. Try to inject key events anyway.");
							sendKey();
							closeHandler.sendEmptyMessageDelayed(3, 100);
						}
						else if (mCounter == WAIT_TO_CLOSE_COUNT)
						{
							// The waiting for key event has timed out.
							IntLog.add("[FocusAnswerEndView]: timeout");
							// This branch must be tested before the > WAIT_TO_SEND_COUNT branch.
							// Otherwise tick 100 would reschedule itself forever and the view
							// would never close.
							doRemove();
						}
						else if (mCounter > WAIT_TO_SEND_COUNT)
						{
							// The key event has not been seen yet. Keep tracking the focus state until timeout.
							if (isFocus())
							{
								if (!mHasFocus)
								{
									IntLog.add("[FocusAnswerEndView]: has focus");
									mHasFocus= true;
								}
							}
							else if (mHasFocus)
							{
								IntLog.add("[FocusAnswerEndView]: lost focus");
								mHasFocus= false;
							}
							closeHandler.sendEmptyMessageDelayed(3, 100);
						}
						break;
					}
				}
			};
		}
		if (keyListener == null)
		{
			// Close the view once the headset hook key is released.
			keyListener= new View.OnKeyListener()
			{
				@Override public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					int action= event.getAction();
					String s= "[FocusAnswerEndView]: onKey{keyCode=" + String.valueOf(keyCode) + (action == KeyEvent.ACTION_DOWN ? ", ACTION_DOWN" : ", ACTION_UP");
					if (event.isLongPress())
						s= s + ", FLAG_LONG_PRESS";
					int rep= event.getRepeatCount();
					if (rep > 0)
						s= s + ", RepeatCount=" + rep;
					IntLog.add(s + "}");

					if (action == KeyEvent.ACTION_UP &&
						keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
					{
							// Drop pending ticks so the timeout loop cannot send or close again
							// after the key is released.
							closeHandler.removeCallbacksAndMessages(null);
							// Remove the window through the handler, not from within the key callback.
							closeHandler.sendEmptyMessageDelayed(0, 0);
					}
					// Returning false leaves the event unconsumed, so it still reaches other
					// handlers.
					return false;
				}
			};
		}
	}
	
	private void createView()
	{
		if (transparentView != null)
			doRemove();
		IntLog.add("[FocusAnswerEndView]: createView()");
		chkInit();
		mWm= (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
		
		int size= Funcs.getDisplaySize(mWm);

		transparentView= new View(mCont);
		// The window is a square of the value from getDisplaySize, centered. It ignores touches
		// but is not marked unfocusable, so it can take key focus.
		WindowManager.LayoutParams lParams= new WindowManager.LayoutParams(size, size,
																		   0,
																		   0,
																		   WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
																		   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
																		   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
																		   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
																		   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
																		   PixelFormat.TRANSPARENT);
		lParams.gravity= Gravity.CENTER;
		transparentView.setBackgroundColor(Color.TRANSPARENT);
		mWm.addView(transparentView, lParams);
	}

	public void doShow_keyHook()
	{
		// If injection cannot be initialised, no view is shown and no removal callback follows.
		if (EventInjector.chkInit())
		{
			mHasFocus= false;
			mScrOn= false;
			createView();
			transparentView.setOnKeyListener(keyListener);

			mCounter= 0;
			closeHandler.sendEmptyMessageDelayed(3, 100);
		}
	}
	
	public void doRemove()
	{
		if (transparentView != null)
		{
			// Clearing all messages here also stops the tick loop.
			closeHandler.removeCallbacksAndMessages(null);
			IntLog.add("[FocusAnswerEndView]: doRemove()");
			try
			{
				// Removal errors are ignored, so the view reference is still cleared and
				// MainService is still notified.
				mWm.removeView(transparentView);
			}
			catch (Exception ex)
			{
			}	
			transparentView= null;
			((MainService) getContext()).onFocusAnswerEndViewRemove_2713(memArg);
		}
	}

	/**
	 * Returns the shared memArg, which every call overwrites, as 1 when focused and 0 otherwise.
	 */
	public Memory hasFocus()
	{
		memArg.setValue(0);
		try
		{
			if ((transparentView != null) && transparentView.isShown() && transparentView.hasWindowFocus())
				memArg.setValue(1);
		}
		catch (Exception ex)
		{
		}
		
		return memArg;
	}

	public void answer()
	{
		mAnswer= true;
		doShow_keyHook();
	}

	public void endCall()
	{
		mAnswer= false;
		doShow_keyHook();
	}
}
