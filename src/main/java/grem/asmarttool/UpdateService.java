/*
 * A started Android service that checks a remote version file, compares its version code with the
 * installed one, and can download a newer APK and pass it to the system installer. Each start
 * intent's action is stored in action, and commandListener, fired by commandTimer, dispatches on
 * it to a check, a download or a shutdown. Checks and downloads run on their own threads:
 * chkUpdateAvailable fills remoteVersion and downloadUrl, which startDownload later reads. The UI
 * goes through update_activity via activityIntent actions and via broadcasts of commandIntent.
 * Most paths end with stopSelf plus exitTimer, whose listener releases the wake lock and ends the
 * process.
 */
package grem.asmarttool;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends Service{
	/**
	 * Set in onStartCommand; startWL reads it for getSystemService, so startWL only works once
	 * onStartCommand has stored this instance.
	 */
	public static UpdateService service;
	
	/**
	 * Static and not reference counted, so one release frees it however many times acquire was
	 * called.
	 */
	private static PowerManager.WakeLock partWL=null;
	
	  /**
	   * Creates the lock lazily on first use and acquires it only when it is not already held.
	   */
	  private void startWL() {
	    if (partWL==null || !partWL.isHeld()) {
	   	 if (partWL == null) {
	   		 PowerManager pm=(PowerManager)service.getSystemService(Context.POWER_SERVICE);
	   		 partWL = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "http connection");
	   		 partWL.setReferenceCounted(false);
	   	 }
	   	 partWL.acquire();	
	     }
	  }
	  private void stopWL() {
	    if (partWL!=null && partWL.isHeld()) partWL.release();
	  }

	  

	/**
	 * Builds an ongoing notification whose tap starts this service with UPD_NOTIFI_CLICK, which
	 * commandListener turns into chkUpdate(2). The only caller shown passes priority 0, so the
	 * reflection branch is skipped there.
	 */
	public void _startForeground(String txt,int priority) {
		
		Context context=getApplicationContext();

		 Intent intent=new Intent(context, UpdateService.class);
		 intent.setAction("UPD_NOTIFI_CLICK");
		 try {
			 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 }
		 catch(Exception  e){
		 }
		 // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
		 // and update it rather than add another.
		 PendingIntent pendIntent=PendingIntent.getService(UpdateService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		Notification.Builder builderNotification = new Notification.Builder(this);
		builderNotification.setContentTitle("ASmartTool");
		builderNotification.setContentText(txt);
		builderNotification.setSmallIcon(R.drawable.notify);
		builderNotification.setAutoCancel(false);
		builderNotification.setOngoing(true);
		builderNotification.setContentIntent(pendIntent);
	    if (priority == 3) { 
	    	// setPriority is looked up by reflection, as older platforms lack it
	    	try{
		 	 Class<?>nClass=Class.forName(builderNotification.getClass().getName());
		 	 java.lang.reflect.Method methodSetPriority = nClass.getMethod("setPriority",new Class[]{int.class});
		  	 methodSetPriority.invoke(builderNotification,-2);
		    }
		    catch(Exception  e){
		    }
	    }
		Notification notification=builderNotification.getNotification();  
		// Id 1000 is reused on every call, so a second call replaces the notification instead of
		// adding one.
		UpdateService.this.startForeground(1000, notification);
	}

	public void _stopForeground() {
	UpdateService.this.stopForeground(true);    	
	} 

	
	/**
	 * Returning null means the service cannot be bound; it is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
	return null;
	}

	// переменные 
	public Intent activityIntent;
	public Intent commandIntent;
	// служебные
	public Thread checkThread;
	public Thread downloadThread;
	public MTimer progressTimer;
	public MTimer commandTimer;
	public MTimer exitTimer;
	public HttpURLConnection downloadConnection;
	public InputStream downloadStream;
	public DataOutputStream dataOut,dataOutUnused;
	public String versionText;
	public String errorMessage;
	public String downloadUrl,versionUrl;
	public String apkName;
	/**
	 * Byte counts of the two transfers; onePercent and progress are recomputed by progressListener
	 * from downloadCount.
	 */
	public int versionCount,downloadCount,onePercent,progress;
	public File pendingFile,apkFile;
	public int remoteVersion,localVersion;
	/**
	 * checkMode holds the showErrors value of the last chkUpdate: 0 automatic, 1 manual, 2 from
	 * the notification. updateNotified becomes 1 once the update notification is shown.
	 */
	public int checkMode,updateNotified;
	public byte[] versionBytes,downloadBytes;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public FileOutputStream apkStream;
	public boolean versionReachable,downloadReachable;
	public InputStream versionStream;	
	public HttpURLConnection versionConnection;

	
	public Memory memory;	
	
	@Override
	public void onCreate() {
	 super.onCreate();
	 // One intent is reused for every UI request; only its action changes, so extras such as "mes"
	 // stay on it for later launches.
	 activityIntent=new Intent("",null,getApplicationContext(),update_activity.class);
	 activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	 activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY) ;
	 activityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) ;
	 activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) ;
	 // Broadcast to the activity with a "command" extra and, for progress, a "progress" extra.
	 commandIntent=new Intent("grem.asmarttool.update_activity_command");
	 progressTimer=new MTimer(progressListener);
	 downloadUrl="";
	 remoteVersion=0;
	 apkName="ast_tmp.apk";
	 versionUrl="https://downloads.example/ast/last_ver.txt";
	 exitTimer = new MTimer(exitListener);
	 prefsEditor=getApplicationContext().getSharedPreferences("autoupdate",Context.MODE_MULTI_PROCESS).edit();
	 commandTimer=new MTimer(commandListener);
		  

	}	
	
	@Override
    public int onStartCommand (Intent i, int flags, int startId) {
	// Must come before startWL, which reads the static service field.
	service=this;
	serv_st_intent=i;
	// A null intent is treated as an empty action, which falls to the final else in
	// commandListener and shuts the service down.
	if (i==null) serv_st_intent=new Intent();
	serv_st_intent_action=serv_st_intent.getAction();
	if (serv_st_intent_action == null) {
	  serv_st_intent_action="";
	  serv_st_intent.setAction(serv_st_intent_action);	
	}
	action=serv_st_intent_action;
	
	// The action is handled by commandListener when commandTimer fires, not inside onStartCommand
	// itself.
	commandTimer.start(1, 20, true);
	  
    startWL();	  
	return START_NOT_STICKY;

	}
	

	/**
	 * Percent = downloadCount / (content length / 100). Example: length 250000 gives onePercent
	 * 2500; after 100000 bytes progress is 40. A length below 100 or unknown (-1) gives onePercent
	 * 0; the division then throws, the catch swallows it and no broadcast is sent.
	 */
	public MTimer.IMTimer progressListener = new MTimer.IMTimer() {
	 public void onTimer() {
		 
		 
		 try{ 
		 onePercent=downloadConnection.getContentLength()/100;
		 progress=downloadCount/onePercent;
		 commandIntent.putExtra("progress",progress);
	     commandIntent.putExtra("command","UPDATE_PROGRESS");
	     getApplicationContext().sendBroadcast(commandIntent,null);
	     }
		 catch(Exception  e){
			 }

		 } 
	 
	 
	 
	 public void  onStop() {
			
		}	
	 };
	

	public void onData(Memory data){
	}
	
	/**
	 * Ends the whole process, not only this service.
	 */
	public void doExit() {
		Runtime.getRuntime().exit(0);
	}
	public MTimer.IMTimer exitListener = new MTimer.IMTimer() {
		public void onTimer() {
			stopWL();
			doExit();
		}
		public void  onStop() {
			
		}	
	 };
	
	 
	 public String serv_st_intent_action,action;
	 public Intent serv_st_intent;
	 
		/**
		 * Dispatches on the stored action; any action not matched stops the service and schedules
		 * the exit.
		 */
		public MTimer.IMTimer commandListener = new MTimer.IMTimer() {
			 public void onTimer() {
				 
					// An automatic check runs only while checkMode is still 0, so it is skipped
					// once a manual or notification check has run in this instance.
					if (action.compareTo("CHK_UPDATE_AUTO")==0) {
						if (checkMode==0) chkUpdate(0);				
					}
					else
					if (action.compareTo("CHK_UPDATE_MANUAL")==0) {
						chkUpdate(1);				
					}
					else
					if (action.compareTo("START_DOWNLOAD")==0) {
						// checkMode above 0 means a check with showErrors set has already filled
						// downloadUrl; otherwise a manual check runs first, and since action is
						// still START_DOWNLOAD it goes straight on to startDownload.
						if (checkMode>0) startDownload();
						else chkUpdate(1);				
					}
					else
						if (action.compareTo("DOWNLOAD_LATER")==0) {
							// While the update notification is showing, the service stays alive so
							// the notification remains.
							if (updateNotified==0) {
								UpdateService.this.stopSelf();
								exitTimer.start(1, 200, true);
							}
						}
					
					else
				    if (action.compareTo("STOP_DOWNLOAD")==0) {
						UpdateService.this.stopSelf();
						exitTimer.start(1, 200, true);
					
				    }
				    else
				    if (action.compareTo("UPD_NOTIFI_CLICK")==0) {
						    chkUpdate(2);
					}
					 
				    else 	{
			
				    	UpdateService.this.stopSelf();
					    exitTimer.start(1, 200, true);
				    }

				
			 }
			 public void  onStop() {}	
			 };	
			 
	private void startUpdateActivity(String action){
		activityIntent.setAction(action);
		getApplicationContext().startActivity(activityIntent);
	}
	/**
	 * The message rides on the shared activityIntent under "mes" and is shown through the
	 * SHOW_MESSAGE action.
	 */
	private void showUpdateError(String mes) {
		activityIntent.putExtra("mes",mes);
		startUpdateActivity("SHOW_MESSAGE");

	}
	/**
	 * Any exception, including the SecurityException below, is reported through showUpdateError
	 * with its message.
	 */
	private void installUpdate(String apkName) {
		try{
        File apk=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),apkName);
        // Only this app's own package, signed as this app, is handed to the installer.
        PackageManager manager=getPackageManager();
        PackageInfo apkInfo=manager.getPackageArchiveInfo(apk.getPath(),PackageManager.GET_SIGNATURES);
        // Arrays.equals compares the signature arrays element by element and in order, so both the
        // signer set and its order must match the installed package.
        if (apkInfo==null || apkInfo.signatures==null || !getPackageName().equals(apkInfo.packageName)
        		|| !Arrays.equals(apkInfo.signatures,manager.getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES).signatures))
        	throw new SecurityException("The downloaded package is not signed as this app");
        Intent intent;
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		}
		catch(Exception  e){
			showUpdateError(e.getMessage());
			}
		}
	
	/**
	 * Runs on a new thread: the whole body is buffered in memory, written to apkName in the public
	 * Downloads directory, then passed to installUpdate.
	 */
	private void startDownload() {
		startUpdateActivity("SHOW_PROGRESS");
		downloadThread=new Thread (new Runnable() {
			public void run() {
			try{	
			try{	
				// Resets progress state from any earlier download before the timer starts reading
				// it.
				onePercent=100;
				progress=0;
			
		        progressTimer.start(0, 300, true);
			
			downloadConnection=(HttpURLConnection)(new URL(downloadUrl)).openConnection();	
			downloadStream=downloadConnection.getInputStream();
			ByteArrayOutputStream byte_stream=new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			downloadCount=0;
			// read returns -1 at end of stream, which ends the loop; each chunk's size is added to
			// downloadCount after it is written.
			for (int i = 0; (i = downloadStream.read(buffer)) >= 0;downloadCount+=i) byte_stream.write(buffer,0,i);
			downloadStream.close();

            downloadBytes=byte_stream.toByteArray();
            try {
            	apkFile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),apkName);

            }
            catch(Exception  e){
            	showUpdateError(e.getMessage());
            	UpdateService.this.stopSelf();
    			exitTimer.start(1, 200, true);

            	}
     
            // Any old file of the same name is removed first so createNewFile starts from an empty
            // file.
            if (apkFile.exists()) apkFile.delete();

            try {
            	apkFile.createNewFile();
            	
            	try{
            		apkStream=new FileOutputStream(apkFile,false);
            	}
            	catch(FileNotFoundException  e){
            		showUpdateError(e.getMessage());
            		UpdateService.this.stopSelf();
    				exitTimer.start(1, 200, true);
    				stopDownloadProgress();
    				return;}

                dataOut=new DataOutputStream(apkStream);

            	try {
       				dataOut.write(downloadBytes);  
        	    }  
        	    catch (Exception e) {  
        	     	showUpdateError(e.getMessage());
                	UpdateService.this.stopSelf();
        			exitTimer.start(1, 200, true);
        			stopDownloadProgress();
        			return;
        	    } 
                try {  
                	dataOut.flush();  
                }  
        	    catch (Exception e) {  
                }
                try {
                	dataOut.close();
                }  
        	    catch (Exception e) {  
                }

            // installUpdate reads the file back from the same Downloads path under apkName.
            installUpdate(apkName);
            UpdateService.this.stopSelf();
            exitTimer.start(1, 200, true);
            }
            catch(Exception  e){
            		showUpdateError(e.getMessage());
	                UpdateService.this.stopSelf();
            	    exitTimer.start(1, 200, true);
            }

			}
			catch(MalformedURLException e) {
				showUpdateError("MalformedURLException");
				UpdateService.this.stopSelf();
		        exitTimer.start(1, 200, true);
			}
			catch(IOException e) {

		     // On an I/O failure, a separate thread calls Methods.isUrlReachable to choose between
		     // an address-unavailable message and a plain "IOException".
		     new Thread(new Runnable() {
		         public void run() {
					downloadReachable=Methods.isUrlReachable(downloadUrl,30000);
					if (!downloadReachable) {
					showUpdateError(getResources().getString(R.string.strWebAddressNotAvailable));
					}
					else {
					showUpdateError("IOException");
							}
					UpdateService.this.stopSelf();
			        exitTimer.start(1, 200, true);
		         }
		     }).start();
			}
			// Reached after success and after the handled URL and I/O failures; it stops progress
			// updates and broadcasts an empty command.
			stopDownloadProgress();
		    commandIntent.putExtra("command","");
		    getApplicationContext().sendBroadcast(commandIntent,null);
			}
			catch(Exception  e){
				stopDownloadProgress();		
				showUpdateError(e.getMessage());
				UpdateService.this.stopSelf();
		        exitTimer.start(1, 200, true);
			}
			}
		});
		downloadThread.start();	
	 
	}

	private void stopDownloadProgress() {
		progressTimer.stop();
	}
	/**
	 * showErrors 0 is the silent automatic mode: failures and up-to-date results only stop the
	 * service without showing anything.
	 */
	private void chkUpdateAvailable (int showErrors){
		try{
		versionConnection=(HttpURLConnection)(new URL(versionUrl)).openConnection();	
		versionStream=versionConnection.getInputStream();
		ByteArrayOutputStream byte_stream=new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		versionCount=0;
		for (int i = 0; (i = versionStream.read(buffer)) >= 0;versionCount+=i) byte_stream.write(buffer,0,i);
		versionStream.close();
		versionConnection.disconnect();
        versionBytes=byte_stream.toByteArray();
        try {
                versionText=new String(versionBytes,"UTF-8");
        		}
        catch(Exception  e){
       	  	errorMessage=e.getMessage();
       	 	if (showErrors>0) {
      		   	showUpdateError(errorMessage);	  
       	 	}
          	UpdateService.this.stopSelf();
	    	exitTimer.start(1, 200, true);
            	}
		// Cleared before parsing so a failed parse cannot leave values from an earlier check.
		downloadUrl="";
		remoteVersion=0;
		// version file holds "<version code>-<download url>"
		String [] parts=Methods.splitStr(versionText,"-",2);
	    // Example: text "57-<url>" gives remoteVersion 57 and downloadUrl "<url>". If the first
	    // part is not a number, parseInt throws NumberFormatException, handled below.
	    remoteVersion=Integer.parseInt(parts.length < 1 ? "" : parts[0]);
		downloadUrl=parts.length < 2 ? "" : parts[1];
		// A version of 0 or below counts as no update and ends the service.
		if (remoteVersion>0){
             prefs=getApplicationContext().getSharedPreferences("autoupdate",Context.MODE_MULTI_PROCESS);
   		     // With noChkVersion set to 1, the local version counts as 0, so any positive remote
   		     // version is offered.
   		     if (prefs.getInt("noChkVersion",0) == 1)  localVersion=0;
		     else  localVersion=getVersion();
             if (localVersion<remoteVersion) {
				// In silent mode the notification is shown once, the wake lock is released and the
				// service stays running until a later command.
				if (showErrors == 0){
					if (updateNotified==0) {
			    	    updateNotified = 1;
			    		_startForeground(getResources().getString(R.string.strUpdateAvailable),0);
					}
		             stopWL();
	         }  
				  else {
					  if (action.compareTo("START_DOWNLOAD")==0)
						  startDownload();
					   else 	   {
						startUpdateActivity("SHOW_DOWNLOAD_REQUEST");
						stopWL();   
					   } 
				  }
             }
             else 
             if (showErrors>0) {
             // Remote older than local and remote equal to local get different messages.
             if (localVersion>remoteVersion) 
        	 showUpdateError(getResources().getString(R.string.strThisNewestVersion)); 
             else 
        	   showUpdateError(getResources().getString(R.string.strThisLastVersion));
         
             UpdateService.this.stopSelf();
		     exitTimer.start(1, 200, true);
             }
             else    		{
             UpdateService.this.stopSelf();
		     exitTimer.start(1, 200, true);
             }
		}
		else {
		     UpdateService.this.stopSelf();
		     exitTimer.start(1, 200, true);
        }

		}
		catch(MalformedURLException | NumberFormatException e) {
			if (showErrors>0){  
			showUpdateError(e.getClass().getSimpleName());
              UpdateService.this.stopSelf();
		     exitTimer.start(1, 200, true);
			}
			else    		{
             UpdateService.this.stopSelf();
		     exitTimer.start(1, 200, true);
             }

		}
		catch(IOException e) {
         if (showErrors>0){
		     new Thread(new Runnable() {
		         public void run() {
					versionReachable=Methods.isUrlReachable(versionUrl,30000);
					if (!versionReachable) {
						showUpdateError(getResources().getString(R.string.strWebAddressNotAvailable));
					}
					else  {
						showUpdateError("IOException");
					} 
				 UpdateService.this.stopSelf();
			     exitTimer.start(1, 200, true);
		         }
		     }).start();
		}
      else 
    	 {
              UpdateService.this.stopSelf();
 		     exitTimer.start(1, 200, true);
    	 
    	 }
    
    	
    	}
	}

	/**
	 * checkMode is a shared field read by the new thread, so a later chkUpdate call can overwrite
	 * it before an earlier thread reads it.
	 */
	private void chkUpdate(int showErrors) {
		if (showErrors>0) startUpdateActivity("SHOW_SPINNER");
		checkMode=showErrors;
	    checkThread=new Thread(new Runnable() {
			
			public void run() {
				chkUpdateAvailable(checkMode);
			
			}});
	    checkThread.start();	
	}
	
	
	   /**
	    * Returns 0 when the package lookup fails, which makes any positive remote version look
	    * newer.
	    */
	   private int getVersion() {
	       PackageManager manager=this.getPackageManager();
	       int version;
	       try {
	           PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
	           version=info.versionCode;
	       } catch (Exception e) {
	           return 0;
	       }
	       return version;
	   }

}
