package com.quanetra.jarrunner;

import com.quanetra.commons.Fcml;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.util.LinkedList;

public class JarWatcher
{
	private final Logger logger = LoggerFactory.getLogger(JarWatcher.class);
	private Pipe pipe;
	private LinkedList<Message> incomingJars = new LinkedList<Message>();
	private JarRunnerThread jarThread;
	private FcmlJar currentFcml;
	private boolean runningThread = false;
	private JarRunnerService jarSvc;
	
	public void addMessage(Message msg)
	{
		synchronized(incomingJars) {
			incomingJars.add(msg);
		}
	}
	
	private void respond(int code)
	{
		try {
			Fcml fcml = currentFcml.generateResponse(code);
			if (fcml != null) {pipe.sendMessage(fcml);}
		} catch (IOException e) {
			logger.warn(e.getMessage());			
		}
		
		
	}
	
	public void update()
	{				
		// once the jar thread has finished, report its result.
		if ((jarThread != null) && (jarThread.isRunning() == false))
		{
			if (runningThread) {
				respond(jarThread.getResult());
				runningThread = false;			
			}

		}
		
		// grab the next jar from the list
		Message message = null;
		synchronized(incomingJars)
		{
			if (!incomingJars.isEmpty()) message = incomingJars.removeFirst();
		}
		
		// if we have a message, run it unless a jar is already running.
		if (message != null)
		{
			try {
				// get the fcml object and the jarurl to load
				FcmlJar fcml = new FcmlJar(pipe.getId(), message, jarSvc);
				
				if (fcml.isValid())
				{
					String url = fcml.getJarURL();
					
					if (!runningThread)
					{
						currentFcml = fcml;
						jarThread = new JarRunnerThread(url, pipe, fcml);
						ThreadUtils.run(jarThread);
						runningThread = true;
					} else {
						pipe.sendMessage(fcml.generateResponse(JarRunnerThread.JAR_ALREADY_RUNNING));
					}
					
				} else {
					Fcml response = fcml.getResponse();
					if (response != null) { pipe.sendMessage(response); }
				}
			} catch (IOException e2) {
				 
			}
		}
	}
	
	/**
	 * Grab the current progress of the jar
	 * @return the progress code, or 0 if no jar is running
	 */
	public int getCurrentProgress()
	{
		if (runningThread)
		{
			if (jarThread != null)
				return jarThread.getCurrentProgress();
		}
		
		return 0;
	}

	/**
	 * @return the URL of the current jar, or null if there is none
	 */
	public String getCurrentUrl()
	{
		return (jarThread != null) ? jarThread.getUrl() : null;
	}

	/**
	 * Constructor
	 * @param p the pipe used to send responses
	 */
	public JarWatcher(Pipe p, JarRunnerService jarSvc)
	{
		pipe = p;
		this.jarSvc = jarSvc;
		jarThread = null;
	}
}
