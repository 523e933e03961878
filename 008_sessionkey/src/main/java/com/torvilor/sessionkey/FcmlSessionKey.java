package com.torvilor.sessionkey;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * FCML executor that serves and regenerates the session key object.
 *
 */

public class FcmlSessionKey extends FcmlExecutor {

	private final Logger logger = LoggerFactory.getLogger(FcmlSessionKey.class);

	//  A special, virtual, attribute that represents a session Key.
	public static final String SYSTEM_OBJECT_SESSION_KEY = "_session_key";
	public static final String FCML_ATTRIB_SESSION_KEY = "sessionKey";
	
	public static final String TYPE_SESSION_KEY = "sessionKey";

	private ClientId myId;
	
	/**
	 * Static, so one key is shared by every executor instance and every client; a SET anywhere
	 * replaces it for all.
	 */
	static String sessionKey = null;

	public FcmlSessionKey(Message m, ClientPipe pipe) throws IOException {
		super(m);
		
		// Generate a new session key, only once
		if (sessionKey == null)
			sessionKey = generateSessionKey();
		
		// Responses from handleSet go to this pipe id, not to an id taken from the request.
		myId = pipe.getId();
		process(myId);
	}

	/**
	 * Override FcmlExecutor's GET handler to add the session key object.
	 * Returns false when the base handler has already handled the request.
	 */
	@Override
	protected boolean handleGet(ClientId client, FluidObject requestedGetObject) {

		if (!super.handleGet(client, requestedGetObject)) {

			MethodId mid = requestedGetObject.getId();
			String object = null;
			if (mid != null) {
				object = mid.getObject();
			}
			// A GET that names no object is reported as handled, though handleGetAll adds nothing.
			if ((mid == null) || (object == null)) {
				handleGetAll(requestedGetObject);
				return true;
			} else {
				FluidObject self = null;
				
				if (SYSTEM_OBJECT_SESSION_KEY.equals(object)) {
					self = getSessionKey(client, object);
					if (self != null)
						self.putAttribute("type", TYPE_SESSION_KEY);
				}
				
				if (self != null) {
					addToResponse(client, self);
					return true;
				} else {
					// Any object other than the session key is left unhandled here.
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Handles a GET without an object; nothing is added to the response.
	 */
	private void handleGetAll(FluidObject requestedGetObject) {

	}

	/**
	 * setting session key on the pipe will invalidate the old one
	 */
	protected void handleSet(FluidObject requestedSetObject) {
		// Generate new key every SET
		sessionKey = generateSessionKey();
		
		// The key is already replaced by now, even when the SET names no object or some other
		// object.
		MethodId mid = requestedSetObject.getId();
		String object = null;
		if (mid != null) {
			object = mid.getObject();
		}
		if ((mid == null) || (object == null)) {
			return;
		} else {
			FluidObject self = null;
			
			if (SYSTEM_OBJECT_SESSION_KEY.equals(object)) {
				self = getSessionKey(myId, object);
				if (self != null)
					self.putAttribute("type", TYPE_SESSION_KEY);
			}
			
			if (self != null) {
				addToResponse(myId, self);
			}
		}
	}
	
	// Returns the session key object
	protected FluidObject getSessionKey(ClientId c, String object) {
		
		FluidObject session = null;
		
		// A fresh object is built on each call, so it always carries the current key.
		MethodId r = new MethodId(new ObjectId(c, object), "is_all");
		session = new FluidObject(r);
		if (session != null) {
			session.putAttribute(FCML_ATTRIB_SESSION_KEY, sessionKey);
		}
		return session;
	}

	// Generate a random 96 bit value as 24 hex digits.
	  private String generateSessionKey() {
	    SecureRandom rand = new SecureRandom();
	    String result = new String();
	    // Three 32-bit draws, each written as 8 hex digits and joined, give 24 hex digits.
	    for (int i = 0; i < 3; i++) {
	      int r = rand.nextInt();
	      // Pad the high order 0's.
	      String prefix = new String();
	      // At most 7: a draw of 0 is written as "0", the eighth digit.
	      for (int j = 0; j < 7; j++) {
	        if ((0xF0000000 >>> 4 * j & r) == 0) {
	          prefix = prefix + '0';
	        } else {
	          break;
	        }
	      }
	      result = result + prefix + Integer.toHexString(r);
	    }
	    return result;
	  }
}
