package grem.asmarttool;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class TouchHook extends ICBase{
	
	private boolean LayoutShowed;           // показан ли элемент? 
    private LinearLayout lLayout;           // компоновшик для элемента
    private WindowManager wm;               // WindowManager
    private WindowManager.LayoutParams lParams; // LayoutParams
    private Context mCont;                  // контекст для вызовов в MainService

	@Override
	public void init() {
		mCont = getContext();
	}

	private void prepView(){
        // Layout, window manager and params are built once and reused across show and remove
        // cycles.
        if (lLayout==null){
            lLayout = new LinearLayout(mCont);
            wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
            // Zero-size window that is not focusable; FLAG_WATCH_OUTSIDE_TOUCH delivers
            // ACTION_OUTSIDE for touches anywhere else on screen.
            lParams = new WindowManager.LayoutParams(0, 0,
                          WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                          | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSPARENT);
            lLayout.setOnTouchListener(touchListener);
       }   
    }
	
    // отобразить
	public void doShow(){
        if (! LayoutShowed) {
        	IntLog.add("start TouchHook");
        	prepView();
            try {
                wm.addView(lLayout, lParams);
            } catch (SecurityException e) {
            	IntLog.add(IntLog.getFirstExceptionShortInfo(e));
            } catch (Exception e) {
            	IntLog.add(IntLog.getFirstExceptionShortTrace(e));
            }
             // Marked shown even when adding failed, so another show is ignored until doRemove
             // clears the flag.
             LayoutShowed = true;
        }
	}
	
    // Убрать
	public void doRemove(){
        if (lLayout==null || !LayoutShowed) return;
        IntLog.add("stop TouchHook");
        try {
            wm.removeView(lLayout);
        } catch (Exception e){
        }
        LayoutShowed = false;
	}
	
   
	 // Слушатель касаний
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               // A touch outside the window and a press inside it both count as one user touch.
               if (event.getAction()==MotionEvent.ACTION_OUTSIDE || event.getAction()==MotionEvent.ACTION_DOWN){
            	   ((MainService)mCont).onTouchHook();
               }
               // Returning false leaves the event unconsumed.
               return false;
            }
    };
	
}
