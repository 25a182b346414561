/*
 * Runs shell processes and feeds their output back through overridable callbacks. openShell or run
 * starts a long-lived process, writeString sends lines to its standard input, and two
 * StreamGobbler threads read its output and error streams into onOutput. exec starts a one-off
 * process the same way but without input. One Watchdog thread per process waits for exit or a
 * deadline, kills the process on timeout and reports through onClose. The started flag, refreshed
 * by checkShellState before each public operation, decides whether a new shell is opened or the
 * running one reused.
 */
package grem.asmarttool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class Sh
{
	Process process = null;
	DataOutputStream STDIN = null;
	Watchdog watchdog = null;
	Context mCont = null;
	String mPid = "";
	/**
	 * Process id read by reflection, 0 when it could not be read; mPid holds it as text or stays
	 * empty.
	 */
	int mPID = 0;
	/**
	 * started means a shell from openShell is taken to be running; multiLine is read by each
	 * gobbler for every line, so a change applies to streams already open.
	 */
	boolean started = false, killFlg = false,  multiLine = true;
	
	public Sh(Context ctx)
	{
		mCont = ctx;
	}
	
	public void setContext(Context ctx)
	{
		mCont = ctx;
	}
	
	public void setMultiLine(boolean val)
	{
		multiLine = val;
	}
	
	public void sendLog(String logStr)
	{
		IntLog.add(logStr);
	}
	
	/**
	 * Empty hooks for a subclass to override; onClose and onTimeout run on the watchdog thread and
	 * onOutput on a gobbler thread, not on the caller's.
	 */
	public void onShellOpen(int pid){};
	public void onShellOpenError(){};
	public void onExecProcessCreated(int pid){};
	public void onExecError(){};
	public void onClose(int exitReason, int ExitValue){};
	public void onOutput(String line){};
	public void onTimeout(){};
	
	/**
	 * Holds the process, its streams and both gobbler threads so it can close input on timeout and
	 * wait for all output before onClose.
	 */
	public class Watchdog extends Thread
	{
		Process process = null;
		OutputStream outputStream = null;
		InputStream inputStream = null, errorStream = null;
		DataOutputStream STDIN = null;
		/**
		 * Absolute deadline in epoch milliseconds, or -1 for none; volatile because setTimeout
		 * runs on other threads while run reads it.
		 */
		volatile long timeout;
		String command, pid;
		StreamGobbler STDOUT, STDERR;
		int exitReason;
		int exitValue;
		int pId;
		/**
		 * False while the constructor runs, so its own setTimeout call does not interrupt a thread
		 * that has not started.
		 */
		volatile boolean created;
		
	    public Watchdog(Process process, OutputStream outputStream, DataOutputStream STDIN, long timeout, String command, String pid, InputStream inputStream, StreamGobbler STDOUT, InputStream errorStream, StreamGobbler STDERR)
	    {
	    	this.process = process;
	    	this.outputStream = outputStream;
	    	this.inputStream = inputStream;
	    	this.errorStream = errorStream;
	    	this.STDIN = STDIN;
	    	this.command = command;
	    	this.pid = pid;
	    	// An empty pid (it could not be read) gives 0, which no kill reaches.
	    	pId = pid.length() == 0 ? 0 : Integer.parseInt(pid);
	    	this.STDOUT = STDOUT;
	    	this.STDERR = STDERR;
	    	exitReason = 0;
	    	exitValue = 0;
	    	this.setTimeout(timeout);
	    	created = true;
	    }

	    public void setTimeout(long timeout)
	    {
	    	long oldTimeout = this.timeout;
	    	// A relative timeout becomes a deadline: 5000 at time 1000 stores 6000, and 0 stores
	    	// now, which the run loop treats as already expired.
	    	if (timeout == -1)
	    		this.timeout = timeout;
	    	else
	    		this.timeout = System.currentTimeMillis() + timeout;
	    	// Any change interrupts the thread so a blocked waitFor or sleep wakes and re-reads
	    	// the value; setting -1 when it is already -1 does not.
	    	if (created && this.timeout != oldTimeout)
	    		interrupt();
	    }
	    
	    public long getTimeout()
	    {
	    	return timeout;
	    }

	    @Override
	    public void run()
	    {
	        boolean flgEnd = false;
	        do
	        {
	            // With no deadline it blocks in waitFor, and an interrupt from setTimeout only
	            // sends it round the loop to re-read the timeout.
	            if (timeout == -1)
	            {
		            try
		            {
	                	process.waitFor();
		                flgEnd = true;
		            }
		            catch (InterruptedException e)
		            {}
	            }
	            else
	            {
		            try
		            {
	                	// exitValue throws IllegalThreadStateException while the process runs, so
	                	// a return means it has ended.
	                	process.exitValue();
		                flgEnd = true;
		            }
		            catch (IllegalThreadStateException e)
		            {}
		            if (!flgEnd)
		            {
		                long sleepAmount = timeout - System.currentTimeMillis();
		                if (sleepAmount <= 0)
		                {
		                	exitReason = 1;
		                    flgEnd = true;
		                }
		                else
		                {
		                    try
		                    {
		                        // Sleeps at most 100 ms so exits and new deadlines are noticed
		                        // promptly: 250 ms left gives sleeps of 100, 100 and 50.
		                        Thread.sleep(Math.min(sleepAmount, 100));
		                    }
		                    catch (InterruptedException e)
		                    {}
		                }
		            }
	            }
	        }
	        while (!flgEnd);

	        // On timeout the kill runs on its own thread, and after 100 ms the process is probed
	        // again only to log whether it died.
	        if (exitReason == 1)
	        {
	        	sendLog("[Sh]("+pid+"): <"+command+"> timeout");
	        	onTimeout();
	        	sendLog("[Sh]: attempt to kill process " + pid);
	    	    
	    	    new Thread(new Runnable()
	    	    {
	    			@Override
	    			public void run()
	    			{
	    				try
	    				{
		    	    		android.os.Process.killProcess(pId);
		    	    	} 
		    			catch (Exception e)
		    			{
		    				sendLog("[Sh]: !cant kill process " + pid + ": " + IntLog.getFirstExceptionShortInfo(e));
		    			}
	    			}
	    	    }).start();
	    	    
	        	try { Thread.sleep(100);} catch (InterruptedException e) {} 
	        	
	        	boolean stopFlg = false;
	        	try
	            {
	        		process.exitValue();
	        		stopFlg = true;
	            }
	            catch (IllegalThreadStateException e)
	            {}
	        	
	        	sendLog("[Sh]: process " + pid + (stopFlg ? " killed" : " not killed!"));
	        	
	            // Closing input ends the shell's standard input; this path does not join the
	            // gobblers, so onClose may come before the last output.
	            try {STDIN.close();} catch (Exception e) {}
	            STDIN = null; outputStream = null;
	            inputStream = null; errorStream = null;
	        }
	        
	        if (exitReason == 0)
	        {
		        // Both readers are joined first so every onOutput call has finished before
		        // onClose.
		        try {STDOUT.join();}catch(InterruptedException e) {}
		        try {STDERR.join();}catch(InterruptedException e) {}
		        
		        exitValue = process.exitValue();
				sendLog("[Sh]("+pid+"): <"+command+"> ExitValue=" + String.valueOf(exitValue));
				
	        }
	        
	        process = null;
	        // After a timeout onClose gets exit value 0, since the exit code is read only on the
	        // normal path.
	        onClose(exitReason, exitValue);
	    }
	}
	
	/**
	 * Reads one stream of a process line by line on its own thread until end of stream or an
	 * error, passing the text to onOutput.
	 */
	public class StreamGobbler extends Thread
	{
        private BufferedReader reader = null;
    	private String command, pid;
    	    	
	    public StreamGobbler(InputStream inputStream, String command, String pid)
	    {
	        reader = new BufferedReader(new InputStreamReader(inputStream));
	    	this.command = command;
	    	this.pid = pid;
	    }

	    @Override
	    public void run()
	    {
			String line;
			boolean flg = false;
			StringBuilder tmpBuilder = new StringBuilder();
            
	    	try
	    	{
	            while (true)
				{
                    line = reader.readLine();
	            	if (line == null)
	            		break;
	            	
	            	// Lines that arrive together are joined with newlines: the 1 ms pause lets
	            	// more data land, and once the reader has nothing ready the batch is sent, so
	            	// lines "a" and "b" read in one burst give a single onOutput call.
	            	if (multiLine)
					{
						if (flg)
		            		tmpBuilder.append("\n");
						flg = true;
		            	tmpBuilder.append(line);
	            		try{Thread.sleep(1);}catch(InterruptedException e){} 
		            	if (!reader.ready())
		            	{
		            		if (tmpBuilder.length() > 0)
		            		{
                                sendLog("[Sh]("+pid+"): <"+command+"> output: " + tmpBuilder.toString());
		            			onOutput(tmpBuilder.toString());
		            		}
		            		flg = false;
		            		tmpBuilder.setLength(0);
		            	}
					}
	            	else
	            	{
                        sendLog("[Sh]("+pid+"): <"+command+"> output: " + line);
	            		onOutput(line);
	            	}
				}
	    	}
	    	catch (Exception e)
			{}
	    	try
	    	{
	    		reader.close();
	    	}
	    	catch (Exception e)
			{}
	    	reader = null;
	    }
	}

	private void buildErrorLog(Throwable e, String logStr)
	{
		sendLog(logStr + ": " + IntLog.getFirstExceptionShortTrace(e));
	}
	
	/**
	 * Reads the process's id field by reflection, trying pid and then id; any failure, such as a
	 * missing field, gives 0.
	 */
	private int getProcPid(Process process)
	{
		int pid = 0;
		try
		{
		    Class<?> procClass = process.getClass();
		    Field pidField;
		    try
		    {
		    	pidField = procClass.getDeclaredField("pid");
		    }
		    catch (NoSuchFieldException e)
		    {
		    	pidField = procClass.getDeclaredField("id");
		    }
		    pidField.setAccessible(true);
		    pid = (Integer)pidField.get(process);
		}
		catch (Exception e)
		{}
		return pid;
	}
	
	/**
	 * While started, probing exitValue shows whether the shell has since ended; any other
	 * exception, such as one from a null process, also clears started.
	 */
	private void checkShellState()
	{
		if (started)
		try
        {
        	process.exitValue();
        	started = false;
        }
        catch (IllegalThreadStateException e)
        {}
		catch (Exception e)
        {
		    started = false;
		}
	}
	
	public void openShell(String shell, long timeout)
	{
		killFlg = false;
		checkShellState();
			
		if (started)
		{
			// For a running shell only the deadline changes: a finite timeout always restarts it
			// from now, while -1 is applied only when a deadline is set.
			if (timeout != -1)
			{
				sendLog("[Sh]: set process " + mPid + " running timout " + timeout + "ms");
     			watchdog.setTimeout(timeout);
			}
			else if (watchdog.getTimeout() != timeout)
			{
				sendLog("[Sh]: set process " + mPid + " running timout to infinity");
     			watchdog.setTimeout(timeout);
			}
		}
		else
		{
			// A shell that exited on its own leaves its process here; it is dropped so a failed
			// exec below leaves none.
			mPid = ""; mPID = 0; process = null;
			StreamGobbler STDOUT = null;
			StreamGobbler STDERR = null;
			OutputStream outputStream = null;
			InputStream inputStream = null, errorStream = null;
				
			try
			{
                sendLog("[Sh]: openShell(Shell=" + shell + ", Timeout=" + String.valueOf(timeout) + ")");
					
                // Runtime.exec splits the shell string into words on whitespace; it is not parsed
                // by a shell.
                process = Runtime.getRuntime().exec(shell);
                    
                if ((mPID = getProcPid(process)) > 0)
                	mPid = String.valueOf(mPID);
                
                sendLog("[Sh]: process " + mPid + " created");
                
                outputStream = process.getOutputStream();
                STDIN = new DataOutputStream(outputStream);
					
                if (STDIN == null)
                	sendLog("[Sh]:("+ mPid + "): STDIN=null");
					
                inputStream = process.getInputStream();
                errorStream = process.getErrorStream();
					
                STDOUT = new StreamGobbler(inputStream, shell, mPid);
                STDERR = new StreamGobbler(errorStream, shell, mPid);
                    
                STDOUT.start();
                STDERR.start();
			}
			catch (Exception e)
			{
                buildErrorLog(e, "[Sh]: !cant exec(" + shell + ")");
                onShellOpenError();
            }
				
				
			// The watchdog and started are set only once a process exists, and onShellOpen then
			// receives the pid, 0 if unknown.
			if (process != null)
			{
                if (timeout == -1)
                	sendLog("[Sh]: set process " + mPid + " running timout to infinity");	
                else
                	sendLog("[Sh]: set process " + mPid + " running timout " + timeout + "ms");
                    
                watchdog = new Watchdog(
                		process, 
                		outputStream, 
                		STDIN, 
                		timeout, 
                		shell, 
                		mPid, 
                		inputStream,
                		STDOUT,
                		errorStream,
                		STDERR);
                	
                // Low priority because the watchdog mostly sleeps or waits.
                watchdog.setPriority(Thread.MIN_PRIORITY);
                    
                watchdog.start();
                started = true;
                onShellOpen(mPID);
            }
		}
	}
	
	public void closeShell()
	{
		checkShellState();
		if (started)
		{
			sendLog("[Sh]:("+mPid+"): close shell (set timeout = now)");
			// A deadline of now sends the watchdog down its timeout path, which kills the process,
			// closes input and calls onClose with reason 1; the interrupt also wakes a shell with
			// no deadline. The fields are cleared at once so the next run opens a new shell.
			watchdog.setTimeout(0);
			started = false; watchdog = null;
			process = null; STDIN = null;
		}
	}
	
	public void killProcess()
	{
		killFlg = true;
		checkShellState();
		if (started)
		{
			sendLog("[Sh]: attempt to kill process " + mPid);
    	    
    	    // The kill runs off the calling thread with mPID, 0 if the pid was unknown; if the
    	    // process dies, the still-running watchdog reports it through onClose with reason 0.
    	    new Thread(new Runnable()
    	    {
    			@Override
    			public void run()
    			{
    				try
    				{
    	    	    	android.os.Process.killProcess(mPID);
    	    	    }
    	    		catch (Exception e)
    	    		{
    	    			sendLog("[Sh]: !cant kill process " + mPid + ": " + IntLog.getFirstExceptionShortInfo(e));
    	    		}
    			}
    	    }).start();
    	    
            started = false; watchdog = null;
            process = null; STDIN = null;
		}
	}
	
	public void run(String shell, String command, long timeout)
	{
		run(shell, new String[]{command}, timeout);
	}
	
	public void run(String shell, String[] commands, long timeout)
	{
		checkShellState();
		
		// Opens a shell when none runs; otherwise updates the deadline under the same rules as
		// openShell.
		if (!started)
			openShell(shell, timeout);
		else if (timeout != -1)
		{
			sendLog("[Sh]: set process " + mPid + " running timout " + timeout + "ms");
 			watchdog.setTimeout(timeout);
		}
		else if (watchdog.getTimeout() != timeout)
		{
			sendLog("[Sh]: set process " + mPid + " running timout to infinity");
	  		watchdog.setTimeout(timeout);
		}
		
		// Commands are written in order and stop at the first failed write; nothing is written if
		// the shell could not be opened.
		if (started)
			for (String write : commands)
				if (!writeString(write))
					break;
	}
	
	public boolean writeString(String command)
	{
		boolean res = false;
		checkShellState();
		
		if (started)
			try
			{
			    sendLog("[Sh]("+mPid+"): STDIN.write("+command+")");
			    // Each command gets a newline so the shell runs it, and the flush sends it at
			    // once.
			    STDIN.write((command+"\n").getBytes("UTF-8"));
			    STDIN.flush();
			    res = true;
			}
			catch (IOException e)
			{
			    buildErrorLog(e, "[Sh]("+mPid+"): !cant write to DataOutputStream");
			}
	    return res;
	}
	
	/**
	 * Runs one command as its own process with no STDIN and its own watchdog. It leaves the shell's
	 * started, process and watchdog alone.
	 */
	public void exec(String command, long timeout)
	{
		Process process = null;
		String pid = "";
		int PID = 0;
		try
		{
			sendLog("[Sh]: exec(" + command + ")");
			killFlg = false;
            process = Runtime.getRuntime().exec(command);
            
            if ((PID = getProcPid(process)) > 0)
            	pid = String.valueOf(PID);
            
            sendLog("[Sh]: process " + pid + " created");
            
            InputStream inputStream = process.getInputStream();
            InputStream errorStream = process.getErrorStream();
            
            StreamGobbler STDOUT = new StreamGobbler(inputStream, command, pid);
            StreamGobbler STDERR = new StreamGobbler(errorStream, command, pid);
            
            STDOUT.start();
            STDERR.start();
            
            if (timeout == -1)
            	sendLog("[Sh]: set process " + pid + " running timout to infinity");
            else
            	sendLog("[Sh]: set process " + pid + " running timout " + timeout + "ms");
            
            // The watchdog gets no input streams, since this process's standard input is never
            // used.
            Watchdog watchdog = new Watchdog(
            		process, 
            		null, 
            		null, 
            		timeout, 
            		command, 
            		pid, 
            		inputStream, 
            		STDOUT, 
            		errorStream, 
            		STDERR);
            
            watchdog.setPriority(Thread.MIN_PRIORITY);
            
            watchdog.start();
        }
		catch (Exception e)
		{
            buildErrorLog(e, "[Sh]: !cant exec(" + command + ")");
            onExecError();
        }
		
		// Fires whenever a process was started, with pid 0 if unknown, even when a later step
		// failed and onExecError already ran.
		if (process != null)
			onExecProcessCreated(PID);
	}
}
