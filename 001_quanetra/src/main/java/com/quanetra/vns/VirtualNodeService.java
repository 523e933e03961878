/*
 * Runs the store service. Once running, it builds its database over the pipe and starts receiving.
 * Each incoming message goes to the database first, and is otherwise parsed by an FcmlVns
 * executor. The executor's direct response and broadcast are sent, then the result sets of any
 * searches that changed.
 */
package com.quanetra.vns;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidSearchObject;
import com.quanetra.commons.Message;

import java.io.IOException;
import java.util.ArrayList;

public class VirtualNodeService extends CoreClient {

	public static final String SERVICE_NAME = "vns";
	public static final String SERVICE_TYPE = CoreService.Type.STORE.toString();
	public static final String ID_PREFIX = "o";
	
	private VnsDatabase db;
	
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public String getServiceType() {
		return SERVICE_TYPE;
	}

	public void handleMessage(Message message) throws IOException {
		// A true return means the database handled the message itself, so no executor is built for
		// it.
		if (db.receiveMessage(message)) return;
		
		// parse message to construct appropriate response
		FcmlVns executor = new FcmlVns(pipe.getId(), message, db, pipe);
		Fcml response = executor.getResponse();
		if (response != null) {
			pipe.sendMessage(response);
		}
		Fcml broadcast = executor.getBroadcastResponse();
		if (broadcast != null) {
			pipe.sendMessage(broadcast);
		}
		
		// send the result sets of searches that have changed
		ArrayList<FluidSearchObject> changedSearches = db.getChangedSearches();
		for (int i = 0; i < changedSearches.size(); i++) {
			changedSearches.get(i).sendResultSet(pipe);
		}
	}

	public void update() {
		db.update();
	}

	public void run() {
		if (isRunning()) {
			pipe.setReceiveTimeout(3000L);
			// The database is created only here, so handleMessage and update require run to have
			// executed while running.
			db = new VnsDatabase(pipe);
			startReceiving();
		}
	}
}
