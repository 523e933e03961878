/*
 * Runs as a plugin client that answers incoming messages through FcmlRms and, every five minutes
 * while the gateway is reported connected, forwards new log entries to the portal. On start it
 * asks the vns client for the stored last-read date, which FcmlRms.handleIsAll applies to the
 * analyzer. After each forwarded batch it stores the advanced date back with an rms.set. The timer
 * is the only state owned here, and it is cancelled on stop.
 */
package com.torvilor.rms;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.PluginCoreClient;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RmsService extends PluginCoreClient {

	private final Logger logger = LoggerFactory.getLogger(RmsService.class);

    /**
     * The service name
     */
	public static final String SERVICE_NAME = "rms";
	
	/**
	 * The service type we are advertised as
	 */
	public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

	private Timer timer = null;

	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public void handleMessage(Message message) throws IOException {
		ClientPipe pipe = getClientPipe();
		// A new FcmlRms is built per message, and its constructor does all the processing, so the
		// direct response and the broadcast are ready as soon as it returns.
		FcmlRms fcml = new FcmlRms(message, pipe);

		// return any responses
		Fcml response = fcml.getResponse();
		if (response != null) {
			pipe.sendMessage(response);
		}
		
		// and also broadcast any responses
		Fcml broadcast = fcml.getBroadcastResponse();
		if (broadcast != null) {
			pipe.sendMessage(broadcast);
		}
	}
	
	/**
	 * Run the service
	 */
	public void run() {
		// Receiving starts only if the base client reports it is running.
		if (isRunning()) {
			startReceiving();
		}
	}

	@Override
	public void startClient() {
		super.startClient();
		// The last-read request goes out before the timer is armed, and the first scan waits a
		// full interval, which gives the vns reply that long to set minDate.
		retrieveLastRecordRead();
		addTimerTask();
	}

	@Override
	public void stopClient() {
		// The timer is cancelled before the base client stops, so no scan runs against a stopped
		// pipe.
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		super.stopClient();
	}
	
	@Override
	protected void finalize() {
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
	}
	
	/**
	 * 1000 * 60 * 5 gives 300000 ms.
	 */
	private static final long intervalMs = 1000 * 60 * 5; // every 5 mins

	private void addTimerTask() {
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				
				// If the internet connection isn't currently up then
				// don't bother checking for new log entries
				if (!ConnectionStatus.isConnected()) {
					return;
				}

				// scanDirectory advances the shared minimum date as a side effect, so lines
				// already sent are not picked up again.
				List<LogfileAnalyzer.LogfileEntry> entries =
					LogfileAnalyzer.getSingleton().scanDirectory("/var/log/frontview");
				
				if (entries != null) {
					// One message carries every entry of this scan as a child object.
					Fcml message = new Fcml(pipe.getId(), "rms@portal");
					for (int n = 0; n < entries.size(); n++) {
						LogfileAnalyzer.LogfileEntry entry = entries.get(n);
						try {
							// An IOException while building one entry drops only that entry; the
							// rest are still sent.
							FluidObject object = new FluidObject("<new/>");
							object.putAttribute("type", "logEntry");
							object.putAttribute("level", entry.level);
							object.putAttribute("date", entry.date);
							object.putAttribute("user", entry.user);
							object.putAttribute("info", entry.info);
							message.addChild(object);
						} catch (IOException ioe) {
							logger.error("Failed to rms message to portal: " + ioe.getMessage());
						}
					}
					pipe.sendMessage(message);
					// Stores the date scanDirectory just advanced, so a restart resumes after the
					// last line sent; this runs only when entries were found.
					storeLastRecordRead(LogfileAnalyzer.getMinDateString());
				}
			}
		};
		// Cancels any earlier timer, so a repeated start does not leave two scans scheduled.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// A daemon timer does not keep the JVM alive; the task first runs after intervalMs and
		// then every intervalMs.
		timer = new Timer(true);
		if (timer != null)
			timer.schedule(timerTask,intervalMs,intervalMs);
	}

	/**
	 *	Store the last record read time to the portal/vns system so it can be restored after restart
	 * @param lastRecordRead 
	 */
	private void storeLastRecordRead(String lastRecordRead) {
		ClientPipe pipe = getClientPipe();
		// The settings go to the vns client in this pipe's own domain.
		Fcml message = new Fcml(pipe.getId(),
				new ClientId(pipe.getId().getDomain(), "vns").toString());
		FluidObject settings = new FluidObject(new MethodId("rms.set"));
		settings.putAttribute(FcmlRms.ATTRIB_LAST_RECORD_READ, lastRecordRead);
		settings.putAttribute("type", "rms");
		message.addChild(settings);
		pipe.sendMessage(message);
	}

	/**
	 *	Retrieve from the portal/vns the last record read so the log file processing can carry on from there 
	 */
	private void retrieveLastRecordRead() {
		try {
			ClientPipe pipe = getClientPipe();
			Fcml message = new Fcml(pipe.getId(),
					new ClientId(pipe.getId().getDomain(), "vns").toString());
			FluidObject get_all = new FluidObject("<get/>");
			// The where clause limits the request to settings of type rms.
			get_all.putAttribute("where", "type=='rms'");
			message.addChild(get_all);
			pipe.sendMessage(message);
		} catch (IOException ioe) { }
	}
}
