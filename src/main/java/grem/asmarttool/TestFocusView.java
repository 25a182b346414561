package grem.asmarttool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

public class TestFocusView extends ICBase {

	private static final int WAIT_TO_CLOSE_COUNT = 10;
	
	final Memory memArg = new Memory();
	private View transparentView;                	// прозрачный элемент
	private WindowManager mWm;               	 	// WindowManager
	private Context mCont;                       	// контекст для вызовов в MainService
	private Handler closeHandler;
	private int mCounter;
	
	@Override
	public void init() {
		mCont = getContext();
	}
	
	private boolean isFocus() {
		// Counts as focused only while the view is attached, shown and its window holds input
		// focus.
		return (transparentView!=null && transparentView.isShown() && transparentView.hasWindowFocus());
	}
	
	private void chkInit(){
		if (closeHandler==null){
			closeHandler = new Handler() {
				public void handleMessage(Message msg) {  
					// Polls every 100 ms; after eleven failed checks, about 1.2 s, the timeout is
					// reported instead of focus.
					if (mCounter>WAIT_TO_CLOSE_COUNT){
						doRemove();
						((MainService) mCont).onFocusTimeout_6090(memArg);
					} else if (isFocus()){
						doRemove();
						((MainService) mCont).onFocus_6090(memArg);
					} else {
						mCounter++;
						closeHandler.sendEmptyMessageDelayed(0, 100);
					}
				}
			};
		}
	}
	
	private void createView(){
		// A repeated show replaces the earlier overlay, so only one test window exists at a time.
		if (transparentView!=null) doRemove();
		chkInit();
		mWm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
		transparentView = new View(mCont);
		WindowManager.LayoutParams lParams = new 
			WindowManager.LayoutParams(0, 0, 0, 0, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS 
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);
		transparentView.setBackgroundColor(Color.TRANSPARENT);
		mWm.addView(transparentView, lParams);
		IntLog.add("[TestFocusView]: createView");
	}
	
	public void doShow(){
		try {
			createView();
			// Reset before the first poll so every show gets the full wait.
			mCounter = 0;
			closeHandler.sendEmptyMessageDelayed(0, 100);
		} catch (Exception e){
			IntLog.add("[TestFocusView]: !cant createView:\n"+IntLog.getFirstExceptionTrace(e));
			// A failed create is reported as a timeout, so the service still gets exactly one
			// result.
			doRemove();
			((MainService) mCont).onFocusTimeout_6090(memArg);
		}
	}
	
	public void doRemove(){
		if (transparentView!=null) {
			IntLog.add("[TestFocusView]: doRemove");
			// Pending polls are dropped first, so no result arrives for a view already removed.
			closeHandler.removeCallbacksAndMessages(null);
			try {
				mWm.removeView(transparentView);
			} catch (Exception e){
			}
			transparentView = null;
		}
	}
	
}
