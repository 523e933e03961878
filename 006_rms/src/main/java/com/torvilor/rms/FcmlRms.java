/*
 * Handles one incoming message for the service: the constructor calls the inherited process with
 * the pipe's id, and the overridden handlers below supply this service's answers. Gets reply with
 * the minimum log level and type taken from the shared LogfileAnalyzer, and sets change that
 * level. The is and is_all handlers update the shared connection flag or the analyzer's minimum
 * date. Responses and errors are gathered in the executor for the caller to send.
 */
package com.torvilor.rms;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;

import java.io.IOException;

public class FcmlRms extends FcmlExecutor {
	private final static Logger logger = LoggerFactory.getLogger(FcmlRms.class);

	static final String OBJECT_MIN_LEVEL = "minLevel";
	public static final String ATTRIB_LAST_RECORD_READ = "lastRecordRead";
	
	private ClientId 		myId 	= null;
	private ClientPipe	pipe	= null;

	@Override
	protected boolean handleGet(ClientId id, FluidObject object) {
		// Only requests the base class reports as unhandled fall through to this service's own
		// objects.
		if (super.handleGet(id, object) == false) {
			MethodId methodId = object.getId();
			String object_name = methodId == null ? null : methodId.getObject();
			if ((methodId == null) || (object_name == null)) {
				// If there's no object then handle something like
				// "CoreClient.get" without an attached object.
				handleGetAll(object);
			} else if (OBJECT_MIN_LEVEL.equals(methodId.getObject())) {
				// Respond with configuration settings
				FluidObject status = new FluidObject(new MethodId(pipe.getId().getDomain() + "."
						+ pipe.getId().getClient() + "." + OBJECT_MIN_LEVEL + "."
						+ "is"));
				// The level is sent as a decimal string, so level 2 goes out as "2", under a reply
				// id built as domain.client.minLevel.is.
				status.putAttribute(OBJECT_MIN_LEVEL, Integer.toString(LogfileAnalyzer.getSingleton().getMinLevel()));
				status.putAttribute("type", "rms");
				// This reply goes to the requester's id, while handleGetAll addresses myId.
				applySelectAndRespond(id, null, status, object);
			} else {
				logger.warn("Received unrecognized method: " + methodId.getObject());
				// Returning false marks the request as unhandled; every other path, including the
				// one the base class handled, returns true.
				return false;
			}
		}
		// handled
		return true;
	}
	
    protected void handleIs(FluidObject object) {
		MethodId methodId = object.getId();
		
		// Connect status
		if ("pgw".equals(methodId.getClient()) &&
				"_gateway".equals(methodId.getObject())) {

			// A missing status attribute leaves the flag unchanged; any value other than connected
			// clears it.
			String attr = object.getAttributeValue("status");
			if (attr != null) {
				if ("connected".equals(attr)) {
					ConnectionStatus.setConnected(true);
				} else {
					ConnectionStatus.setConnected(false);
				}
			}
		}
	}

    protected void handleIsAll(FluidObject object) {
		MethodId methodId = object.getId();
		
		// vns is_all
		if ("vns".equals(methodId.getClient()) &&
				"rms".equals(methodId.getObject())) {

			// Only an is_all from the vns client about rms restores the scan start point; text
			// that does not match the analyzer's date pattern prints the exception and leaves the
			// date unchanged.
			String attr = object.getAttributeValue(FcmlRms.ATTRIB_LAST_RECORD_READ);
			if (attr != null) {
				LogfileAnalyzer.setMinDateString(attr);
			}
		}
	}

	private void handleGetAll(FluidObject object) {
		// Respond with all settings
		FluidObject status = new FluidObject(new MethodId(pipe.getId().getDomain() + "."
				+ pipe.getId().getClient() + "." + "is_all"));
		status.putAttribute(OBJECT_MIN_LEVEL, Integer.toString(LogfileAnalyzer.getSingleton().getMinLevel()));
		status.putAttribute("type", "rms");
		// Unlike the minLevel reply, this one is addressed to the service's own id.
		applySelectAndRespond(myId, null, status, object);
	}
	
	protected void handleSet(FluidObject object) {
		MethodId methodId = object.getId();
		String object_name = methodId.getObject();
		if (object_name != null) {
			if (OBJECT_MIN_LEVEL.equals(object_name)) {
				// The attribute is parsed as an int, and setMinLevel ignores values outside 0 to
				// 4.
				int minLevel = Integer.parseInt(object.getAttributeValue(OBJECT_MIN_LEVEL));
				LogfileAnalyzer.getSingleton().setMinLevel(minLevel);
			} else {
				// An unknown object name gets error 6, and a set with no object gets error 7.
				addErrorToResponse(myId, 6, object);
			}
		} else
			addErrorToResponse(myId, 7, object);
	}
	
	public FcmlRms(Message message, ClientPipe pipe) throws IOException {
		super(message);
		
		// myId and pipe must be assigned before process runs, because the handlers it reaches read
		// both.
		myId = pipe.getId();
		this.pipe = pipe;

        process(myId);
	}
}
