/*
 * Calls IMTimer.onTimer at a fixed interval for a set count, then onStop, all on the Looper thread
 * where MTimer was built. start posts START with the count in arg1 and the interval in arg2. START
 * schedules the first WORK one interval later. Each WORK calls onTimer and reposts a copy of
 * itself with a lower count; the copy that carries 1 sets stopped and calls onStop. A count of 0
 * repeats until stop. enabled is checked before and after onTimer, so a stop() inside the callback
 * ends the chain.
 */
package grem.asmarttool;

import android.os.Handler;
import android.os.Message;

/**
 * This class allowed generation of events that occur with a specified interval
 */
public class MTimer {
	//---------------------Timer--------------------

	private static final int	START=1;
	private static final int	STOP=2;
	private static final int	WORK=3;
	Message						timer_msg;
	Message						timer_start_msg;
	Message						timer_stop_msg;
	boolean						enabled=false;
	boolean						stopped=true;
    IMTimer mIMTimer;

	public final Handler timer_handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case START:  {timer_handler.removeMessages(WORK);

					// Example: start(3,500,false) leads to onTimer at about 500, 1000 and 1500 ms;
					// the third WORK carries 1 and then calls onStop.
					timer_msg=Message.obtain(timer_handler, WORK, msg.arg1, msg.arg2); //arg1-count, arg2-time
					timer_handler.sendMessageDelayed(timer_msg,msg.arg2);
					//------------------------

					enabled=true;
					break;}

				case STOP:
					timer_handler.removeMessages(WORK);
					break;

				case WORK:

					if(enabled)
					{
						mIMTimer.onTimer();
						if(enabled)
						{
							if(msg.arg1!=1)
							{
								if(msg.arg1>1)msg.arg1--;
								//infinitive: (msg.arg1==0)
								timer_msg=Message.obtain(msg);
								timer_handler.sendMessageDelayed(timer_msg, msg.arg2);
							}
							else {stopped=true;mIMTimer.onStop();}
						}
					}
					break;
				default: super.handleMessage(msg); break;
			}
		}
	};

    //-------------------------
	public MTimer(IMTimer parent)
	{
		mIMTimer=parent;
	}

    //-------------------------

    public void start(int in_mCount, int in_mInterval, final boolean anywayToWork)
	{
		// With anywayToWork true, a running timer restarts from its new count and interval.
		if(stopped||anywayToWork)
		{
			enabled=false;
            stopped=false;
            timer_handler.removeMessages(WORK);

            //-------------------------
            timer_start_msg=Message.obtain(timer_handler,START,in_mCount,in_mInterval);
            timer_handler.sendMessageDelayed(timer_start_msg,0);
		}
	}

    public void stop()
	{
		if(!stopped)
		{
			enabled=false;

			timer_handler.removeMessages(WORK);

			timer_stop_msg=Message.obtain(timer_handler,STOP);
			timer_handler.sendMessageDelayed(timer_stop_msg,0);
			stopped=true;
		}
	}

	public boolean isStarted()
	{
		return(stopped==false);
	}

    //===================================
	public interface IMTimer
    {
        public void onTimer();
        public void onStop();
    }
}
