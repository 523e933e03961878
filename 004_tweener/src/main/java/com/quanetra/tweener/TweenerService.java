package com.quanetra.tweener;

import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.PluginCoreClient;

import java.io.IOException;

/**
 * The TweenerService class is a FCML server that runs as an agent.
 * 
 * It is responsible for implementing the tweener service, creating the tween evaluator 
 * and giving new tween messages to the core to process. 
 */
public class TweenerService  extends PluginCoreClient {

	public static final String SERVICE_NAME = "tweener";
	public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();
	
	private final Logger logger = LoggerFactory.getLogger(TweenerService.class);
	
	public static final String ID_PREFIX = "t";
	
	public static long GROUP_SEQUENCE_NUMBER = 0;
	public static long MAX_GROUP_SEQUENCE_NUMBER = 9999;

	private TweenerExecutor evaluator;

	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	public String getServiceType() {
		return SERVICE_TYPE;
	}
	
    public void handleMessage(Message message) throws IOException {
		FcmlTweener tweener = new FcmlTweener(message, pipe, evaluator);
		Fcml fcml = tweener.getResponse();
		if(fcml != null) {
			pipe.sendMessage(fcml);
		}
		fcml = tweener.getBroadcastResponse();
        if(fcml != null) {				
			pipe.sendMessage(fcml);
			logger.info("TweenerService: broadcast is_new: " + fcml);
		}
	}
  
	public void run() {		
		if(isRunning()) {
		   evaluator = new TweenerExecutor(pipe);
		      // Start receiving (and executing!) messages...
		   startReceiving();
		}
	}
	
	@Override
	public void stopClient() {
		super.stopClient();
		if(evaluator != null){
			evaluator.stop();
		}		
	}
}
