/*
 * Drives an incoming phone call from code: answering or ending it, pressing the headset hook
 * button, and simulating a wired headset being plugged in or out. Each action tries one route
 * through reflection into platform classes and falls back to a second route when the first does
 * not report SUCCESS, logging each outcome through sendLog. Button presses go to the telecom media
 * session, else to an ordered ACTION_MEDIA_BUTTON broadcast; answer and end go to ITelephony, else
 * to ITelecomService. Getters return the single shared memRes object, and init must run before any
 * other call because every route uses mCont.
 */
package grem.asmarttool;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AnswerEndCall extends ICBase
{

private static final String PERM = "android.permission.CALL_PRIVILEGED";
private static final Object[] EMPTY_OBJ_ARR = new Object[0];
private static final Class[] EMPTY_CLASS_ARR = new Class[0];
/**
 * Result codes shared by sendHSToMediaSession, invokeITelecom and invokeITelephony; callers only
 * compare against SUCCESS to decide whether to fall back.
 */
private static final int SUCCESS = 0;
private static final int CLASS_NOT_FOUND = 1;
private static final int ERROR = 2;
private static final int SESSION_NOT_FOUND = 3;
private static final String HEADSET_NAME = "ASTfakeHeadset";
private static final String HEADSET_ADDRESS = "";
private Context mCont;
/**
 * One instance is returned by every getter, so each call overwrites the value a caller got
 * earlier; read it before calling another getter.
 */
private final Memory memRes = new Memory();
/**
 * Set true by plugReceiver on a state 1 broadcast, false on state 0, and cleared by plugHS and
 * unplugHS before each new attempt.
 */
private boolean plugBroadcastReceived;
public BroadcastReceiver plugReceiver;
private boolean needPlugBroadcast;
/**
 * Cached transaction numbers: 0 means not looked up yet; a failed lookup stores -1, which is not
 * 0, so it is not looked up again.
 */
private int tr_answerRingingCall = 0;
private int tr_endCall = 0;


@Override
public void init()
{
 mCont = getContext();
}

/**
 * A SecurityException is logged as one short line; any other exception is logged with a short
 * trace on the following lines.
 */
private void buildErrorLog(Throwable e, String logStr)
{
 if (IntLog.getFirstException(e) instanceof SecurityException) sendLog(logStr + ": " + IntLog.getFirstExceptionShortInfo(e));
 else sendLog(logStr + ":\n" + IntLog.getFirstExceptionShortTrace(e));
}

/**
 * Returns CLASS_NOT_FOUND when the session classes are absent, ERROR on any reflective failure,
 * SESSION_NOT_FOUND when no active controller belongs to the telecom package, and SUCCESS after
 * dispatching to the first one that does.
 */
private int sendHSToMediaSession(boolean down, boolean longPress)
{
KeyEvent hsKey;
Class clzMediaSessionManager = null;
Class clzMediaController = null;
int res = SESSION_NOT_FOUND;
try
 {
  clzMediaSessionManager = Class.forName("android.media.session.MediaSessionManager");
  clzMediaController = Class.forName("android.media.session.MediaController");
 }
catch (ClassNotFoundException e){ res = CLASS_NOT_FOUND;}
if (res == CLASS_NOT_FOUND) return CLASS_NOT_FOUND;
// The first try block can only set CLASS_NOT_FOUND, which returns early, so the default is
// restored here for the lookup below.
res = SESSION_NOT_FOUND;
try
 {
  Object mediaSessionManager = mCont.getApplicationContext().getSystemService("media_session");
  Method getActiveSessions = clzMediaSessionManager.getMethod("getActiveSessions", ComponentName.class);
  Method getPackageName = clzMediaController.getMethod("getPackageName", EMPTY_CLASS_ARR);
  Method dispatchMediaButtonEvent = clzMediaController.getMethod("dispatchMediaButtonEvent", KeyEvent.class);
  // Active sessions are requested for the NotificationReceiverService component; the platform
  // throws SecurityException unless that component is an enabled notification listener, and that
  // case ends in the catch as ERROR.
  Object mediaControllerList = getActiveSessions.invoke(mediaSessionManager, new ComponentName(mCont.getApplicationContext(), NotificationReceiverService.class));
  if (down) hsKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
  else hsKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
  // A long press keeps the same event time but sets repeat count 1 and FLAG_LONG_PRESS.
  if (longPress) hsKey = KeyEvent.changeTimeRepeat(hsKey, hsKey.getEventTime(), 1, hsKey.getFlags() | KeyEvent.FLAG_LONG_PRESS);
  for (Object m: (List<Object>)mediaControllerList)
   {
    if ("com.android.server.telecom".equals(getPackageName.invoke(m, EMPTY_OBJ_ARR)))
     {
      dispatchMediaButtonEvent.invoke(m, hsKey);
      res = SUCCESS;
      break;
     }
   }
 }
catch (Exception e)
 {
  buildErrorLog(e, "!cant sendHSToMediaSession");
  res = ERROR;
 }
if (res == SUCCESS) sendLog("successful sending KeyEvent to telecom MediaSession");
if (res == SESSION_NOT_FOUND) sendLog("telecom MediaSession not found");
return res;
}

/**
 * Sends the key as an ordered broadcast that only receivers holding perm get. For a long press,
 * down time is one second before event time: uptime 50000 gives down 49000 and event 50000, with
 * repeat 1 and FLAG_LONG_PRESS.
 */
private void sendButton(int keycode, int action, boolean long_down, String perm)
{
try
 {
  Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
  if (long_down)
   {
    long eventtime = SystemClock.uptimeMillis();
    KeyEvent l_event = new KeyEvent(eventtime - 1000, eventtime, action, keycode, 1);
    l_event = KeyEvent.changeTimeRepeat(l_event, l_event.getEventTime(), 1, l_event.getFlags() | KeyEvent.FLAG_LONG_PRESS);
    keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, l_event);
    mCont.sendOrderedBroadcast(keyIntent, perm);
   }
  else
   {
    KeyEvent s_event = new KeyEvent(action, keycode);
    keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, s_event);
    mCont.sendOrderedBroadcast(keyIntent, perm);
   }
  // Logged whenever sending did not throw; it does not show that any receiver handled the key.
  sendLog("successful sending broadcast KeyEvent");
 }
catch (Exception e) {buildErrorLog(e, "!cant broadcast KeyEvent");}
}

/**
 * The broadcast is used only when the media session route returns something other than SUCCESS:
 * missing classes, no telecom session, or an error.
 */
public void send_button_down()
{
 if (sendHSToMediaSession(true, false) != SUCCESS) sendButton(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, false, PERM);
}

public void send_button_long_down()
{
 if (sendHSToMediaSession(true, true) != SUCCESS) sendButton(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, true, PERM);
}

public void send_button_up()
{
 if (sendHSToMediaSession(false, false) != SUCCESS) sendButton(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP, false, PERM);
}

/**
 * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, such as
 * plugReceiver, and excludes manifest receivers; the state extra is 1 for plug and 0 for unplug.
 */
private void plugBroadcast(int plugState)
{
Intent headSetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
headSetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
headSetPlugIntent.putExtra("state", plugState);
headSetPlugIntent.putExtra("name", HEADSET_NAME);
headSetPlugIntent.putExtra("microphone", 1);
try
 {
  mCont.sendOrderedBroadcast(headSetPlugIntent, null);
  sendLog("successful (un)plug HS by broadcast");
 }
catch (Exception e) {buildErrorLog(e, "!cant (un)plug HS by broadcast");}
}


/**
 * Tries the three-argument setWiredDeviceConnectionState and then the four-argument form with an
 * address. It returns SUCCESS if either invoke works and ERROR only when both fail.
 */
private int plugAPI(int plugState)
{
Throwable firstTryError = null;
int res = SUCCESS;
AudioManager audioManager = (AudioManager)mCont.getSystemService("audio");
Method mPlug;
try
 {
  // getDeclaredMethod searches only the runtime class of the service object itself, not its
  // superclasses.
  Class<?> cAudioManager = Class.forName(audioManager.getClass().getName());
  mPlug = cAudioManager.getDeclaredMethod(
 "setWiredDeviceConnectionState", /*int type*/int.class, /*int state*/int.class, /*String name*/String.class);
  sendLog("found method <setWiredDeviceConnectionState(int,int,str)> in AudioManager");
  // Needed because the method may not be public; without it invoke throws IllegalAccessException.
  mPlug.setAccessible(true);
  mPlug.invoke(audioManager, /*device*/8, /*state*/plugState, /*name*/HEADSET_NAME);
  sendLog("successful (un)plug HS by API");
 }
catch (Exception e) {firstTryError = e;}
if (firstTryError != null)
 {
  try
   {
    Class<?> cAudioManager = Class.forName(audioManager.getClass().getName());
    mPlug = cAudioManager.getDeclaredMethod(
 "setWiredDeviceConnectionState", /*int type*/int.class, /*int state*/int.class, /*String address*/String.class, /*String name*/String.class);
    sendLog("found method <setWiredDeviceConnectionState(int,int,str,str)> in AudioManager");
    mPlug.setAccessible(true);
    mPlug.invoke(audioManager, /*device*/8, /*state*/plugState, /*address*/HEADSET_ADDRESS, /*name*/HEADSET_NAME);
    sendLog("successful (un)plug HS by API");
   }
  catch (Exception e)
   {
    res = ERROR;
    if (e instanceof NoSuchMethodException && firstTryError instanceof NoSuchMethodException) sendLog("!cant simulate HS (un)plug_api: NoSuchMethodException");
    else sendLog("!cant simulate HS (un)plug_api:\n!First try Exception: " + IntLog.getFirstExceptionShortInfo(firstTryError) + "\n!Second try Exception: " + IntLog.getFirstExceptionShortInfo(e));
    // When both tries failed only for lack of the method, every declared method whose signature
    // contains the name is logged to show the signature the device does have.
    if (e instanceof NoSuchMethodException && firstTryError instanceof NoSuchMethodException)
     {
      try
       {
        Class<?> cAudioManager = Class.forName(audioManager.getClass().getName());
        Method[] methods = cAudioManager.getDeclaredMethods();
        StringBuilder tmpBuilder = new StringBuilder();
        boolean flg = true;
        for (Method method: methods)
         {
          String mtd = method.toString();
          if (mtd.indexOf("setWiredDeviceConnectionState") >= 0)
           {
            if (flg)
             {
              tmpBuilder.append("found probable methods:");
              flg = false;
             }
            tmpBuilder.append("\n" + mtd);
           }
         }
        // flg is still true when nothing matched, so an empty list is never logged.
        if (!flg) sendLog(tmpBuilder.toString());
       }
      catch (Exception SCE) {}
     }
   }
 }
return res;
}

/**
 * The flag is cleared first so that isNeedPlugBroadcast reflects only a broadcast arriving after
 * this attempt; the broadcast is sent whatever plugAPI returns.
 */
public void plugHS()
{
 plugBroadcastReceived = false;
 plugAPI(1);
 plugBroadcast(1);
}

public void unplugHS()
{
 plugBroadcastReceived = false;
 plugAPI(0);
 plugBroadcast(0);
}

/**
 * Gets the telecom service object and calls the no-argument method. If none exists, it retries the
 * one-String form, passing this package name. Returns CLASS_NOT_FOUND, ERROR or SUCCESS.
 */
private int invokeITelecom(String mtdName)
{
Class clzITelecom = null;
int res = SUCCESS;
try {clzITelecom = Class.forName("com.android.internal.telecom.ITelecomService");}
catch (ClassNotFoundException e) {res = CLASS_NOT_FOUND;}
if (res == CLASS_NOT_FOUND) return CLASS_NOT_FOUND;
Object o = null;
try {o = Funcs.getSysService(clzITelecom, "telecom");}
catch (Exception e)
 {
  buildErrorLog(e, "!cant ITelecomService." + mtdName);
  res = ERROR;
 }
// Stops here so the method is never invoked on a null service object.
if (res == ERROR) return res;
try {clzITelecom.getMethod(mtdName, EMPTY_CLASS_ARR).invoke(o, EMPTY_OBJ_ARR);}
catch (NoSuchMethodException e)
 {
  try {clzITelecom.getMethod(mtdName, String.class).invoke(o, "grem.asmarttool");}
  catch (NoSuchMethodException e1)
   {
    res = ERROR;
    sendLog("!cant ITelecomService." + mtdName + ": NoSuchMethodException");
   }
  catch (Exception e1)
   {
    res = ERROR;
    buildErrorLog(e1, "!cant ITelecomService." + mtdName);
   }
 }
catch (Exception e)
 {
  res = ERROR;
  buildErrorLog(e, "!cant ITelecomService." + mtdName);
 }
return res;
}

/**
 * Only the no-argument form is tried; any failure, including a missing method, gives ERROR.
 */
private int invokeITelephony(String mtdName)
{
Class clzITelephony = null;
int res = SUCCESS;
try {clzITelephony = Class.forName("com.android.internal.telephony.ITelephony");}
catch (ClassNotFoundException e) {res = CLASS_NOT_FOUND;}
if (res == CLASS_NOT_FOUND) return CLASS_NOT_FOUND;
try
 {
  Object srv = Funcs.getSysService(clzITelephony, "phone");
  clzITelephony.getMethod(mtdName, EMPTY_CLASS_ARR).invoke(srv, EMPTY_OBJ_ARR);
 }
catch (Exception e) {buildErrorLog(e, "!cant ITelephony." + mtdName);res = ERROR;}
return res;
}

/**
 * Returns true if either service call succeeds; ITelecomService is tried only after ITelephony
 * fails. For answering, ITelephony.answerRingingCall is tried first, then
 * ITelecomService.acceptRingingCall.
 */
private boolean callTelephonyAPI(String mtdName, String mtdName1)
{
int res = invokeITelephony(mtdName);
if (res == SUCCESS) sendLog("successful call of ITelephony." + mtdName);
else
 {
  if (res == CLASS_NOT_FOUND) sendLog("ITelephony not found. Switch to ITelecomService.");
  if (res == ERROR) sendLog("ITelephony error. Switch to ITelecomService.");
  res = invokeITelecom(mtdName1);
  if (res == SUCCESS) sendLog("successful call of ITelecomService." + mtdName1);
  else
   {
    if (res == CLASS_NOT_FOUND) sendLog("ITelecomService not found.");
    return false;
   }
 }
return true;
}

public void answer_API()
{
 if (!callTelephonyAPI("answerRingingCall", "acceptRingingCall")) sendLog("!cant Answer by API");
}

public void end_call_API()
{
 if (!callTelephonyAPI("endCall", "endCall")) sendLog("!cant End Call by API");
}

/**
 * Reads an int constant from the first public nested class of ITelephony. It looks for the exact
 * name first, then for the first field whose name starts with that name plus "_". It returns -1
 * when nothing is found or anything throws.
 */
private int getPhoneTransaction(String transaction)
{
int fieldValue = -1;
Field field = null;
try
 {
  Class<?> cITelephony = Class.forName("com.android.internal.telephony.ITelephony");
  // If ITelephony has no public nested class, this throws, the outer catch logs it, and -1 is
  // returned.
  Class cStubITelephony = cITelephony.getClasses()[0];
  StringBuilder tmpBuilder = null;
  try{field = cStubITelephony.getDeclaredField(transaction);}
  catch (NoSuchFieldException e)
   {
    tmpBuilder = new StringBuilder();
    tmpBuilder.append("fields:");
    Field[] arFields = cStubITelephony.getDeclaredFields();
    String newTransaction = transaction + "_";
    for (Field fld: arFields)
     {
      if (fld.getName().startsWith(newTransaction))
       {
        field = fld;
        break;
       }
      // Only names before a match are collected, so the list is complete exactly when nothing
      // matched and the list is logged below.
      tmpBuilder.append("\n").append(fld.getName());
     }
   }
  catch (Exception e) {logGetTransactionExeption(transaction, e);}
  if (field == null)
   {
    sendLog("!cant find Field <" + transaction + "> in " + cStubITelephony.getName());
    if (tmpBuilder != null) sendLog(tmpBuilder.toString());
   }
  else
   {
    sendLog("found Field <" + field.getName() + ">");
    field.setAccessible(true);
    // For a static field, getInt ignores the object argument.
    fieldValue = field.getInt(cStubITelephony);
   }
 }
catch (Exception e) {logGetTransactionExeption(transaction, e);}
return fieldValue;
}

private void logGetTransactionExeption(String transaction, Exception e)
{
 sendLog("!cant get number of transaction <" + transaction + ">:\n" + IntLog.getFirstExceptionShortTrace(e));
}

public Memory getITelephonyAnswerTransaction()
{
 if (tr_answerRingingCall == 0) tr_answerRingingCall = getPhoneTransaction("TRANSACTION_answerRingingCall");
 memRes.setValue(tr_answerRingingCall);
 return memRes;
}

public Memory getITelephonyEndCallTransaction()
{
 if (tr_endCall == 0) tr_endCall = getPhoneTransaction("TRANSACTION_endCall");
 memRes.setValue(tr_endCall);
 return memRes;
}

/**
 * Sets 0 when a state 1 plug broadcast has arrived since the last plugHS or unplugHS, and 1
 * otherwise.
 */
public Memory isNeedPlugBroadcast()
{
 if (plugBroadcastReceived) memRes.setValue(0);
 else memRes.setValue(1);
 return memRes;
}

public void sendLog(String logStr)
{
 IntLog.add(logStr);
}

/**
 * Registers only once, so repeated calls do nothing until unregHSReceiver clears the field;
 * priority -999 puts this receiver late in the ordered delivery.
 */
public void regHSReceiver()
{
if (plugReceiver == null)
 {
  plugReceiver = new BroadcastReceiver()
   {
    @Override
    public void onReceive(Context context, Intent intnt)
     {
      // A broadcast without the state extra yields -1 and leaves the flag unchanged.
      switch (intnt.getIntExtra("state", -1))
       {
        case 0: sendLog("HS unplug broadcast received");plugBroadcastReceived = false;
        break;
        case 1: sendLog("HS plug broadcast received");plugBroadcastReceived = true;
       }
     }
   };
  IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
  filter.setPriority(-999);
  mCont.registerReceiver(plugReceiver, filter);
 }
}

/**
 * Nulling the field lets a later regHSReceiver register a fresh receiver.
 */
public void unregHSReceiver()
{
if (plugReceiver != null)
 {
  mCont.unregisterReceiver(plugReceiver);
  plugReceiver = null;
 }
}

}
