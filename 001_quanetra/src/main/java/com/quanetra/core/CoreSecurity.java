package com.quanetra.core;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.torvilor.portal.security.Authorizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.osgi.framework.BundleContext;

public class CoreSecurity {
	private final static Logger logger = LoggerFactory.getLogger(CoreSecurity.class);

	private static final String AUTHENTICATE_RESPONSE = "portal.security.is_all";
	private static final String AUTHENTICATE_RESULT = "authenticated";
	private static final String AUTHENTICATOR = "security@portal";
	private static final String ATTRIBUTE_PASSCODE = "passcode";
	private static final String DELIMITER = "@";
	
	private static final String ATTRIBUTE_BUNDLE = "bundle";
	private static final String ATTRIBUTE_SWITCH = "switch";

	private static final String COMMENT = "#";

	private static Boolean isAuthenticationRequired = false;
	
	private static Integer sendDebug = 0;
	private static Integer rcvDebug = 0; 
	private static Integer debug = 0;

	private static Integer DEUBG_MAX = 0;

	private static BundleContext bundleContext = null;
	protected static ClientPipe myPipe;

	private static final Integer STATE_INACTIVE = 0;
	private static final Integer STATE_ACTIVE = 1;
	
	// A class of a Node for storing application info 
	private static class Node {
		private String appId;
		private String appVersion;
		private String passcode;
		private Long bundleId;
		private Integer state;
	}

	// array that contains app that passed the authentication/authorization
	private static LinkedList<Node> authList = new LinkedList<Node>();
	// array that contains app that requested the debug print 
	private static LinkedList<Node> debugList = new LinkedList<Node>();
	
	// built in CP client array
	private static List<String> builtInCpClientArray = null;
	private final static String builtInCpClientFile = "cp.clients";
		
	/*
	 * Add a node to the list
	 */
	private static boolean addNode(LinkedList<Node> list, String appId, String appVersion, String passcode, Long bundleId, Integer state) {
		System.out.print("### CoreSecurity:addNode: ");

		// check if it is already in the list
		if (findNode(list, appId, appVersion, passcode) != null) {
			System.out.println("*** already in list " + appId);
			return false;
		}

		Node node = new Node();
		node.appId = appId;
		node.appVersion = appVersion;
		node.passcode = passcode;
		node.bundleId = bundleId;
		node.state = state;

		list.add(node);
		System.out.println(" Added " + appId + " bundleId=" + bundleId + " state=" + state);
		return true; // added
	}

	/*
	 * Remove the node with the given app id from the list
	 */
	public static boolean removeNode(LinkedList<Node> list, String appId, String appVersion) {
		System.out.print("### CoreSecurity:removeNode: ");
		Node node; 
		ListIterator<Node> li = list.listIterator();
		while (li.hasNext()) {
			node = li.next();
			String id = node.appId;
			System.out.print("Checking... " + id);
			if (appId.equals(id)) {
				li.remove();
				System.out.println(" - Removing " + appId + " bundleId=" + node.bundleId + " state=" + node.state);
				return true;
			}
		}
		System.out.println("Unable to remove - can't find " + appId);
		return false;
	}
	
	/*
	 * Find the node in the given list
	 * a null appVersion or passcode matches any value
	 */
	private static Node findNode(LinkedList<Node> list, String appId, String appVersion, String passcode) {
		System.out.print("### CoreSecurity:findNode: ");
		ListIterator<Node> li = list.listIterator();
		while (li.hasNext()) {
			Node node = li.next();
			String _appversion = null;
			String _passcode = null;
			String nodeAppId = node.appId;
			if (appVersion != null)	_appversion = node.appVersion;
			if (passcode != null)	_passcode = node.passcode;
			if (appId.equals(nodeAppId) && Objects.equals(appVersion, _appversion) && Objects.equals(passcode, _passcode)) {
				System.out.println(" Found: " + appId + " bundleId=" + node.bundleId + " state=" + node.state);
				return node;
			}
		}
		System.out.println("Not found: " + appId);
		return null;
	}

	/*
	 * Find the node in the given list
	 */
	private static Node findNode(LinkedList<Node> list, String appId) {
		return findNode(list, appId, null, null);
	}

	/*
	 * Find the node in the given list
	 */
	private static Node findNode(LinkedList<Node> list, Long bundleId) {
		System.out.print("### CoreSecurity:findNode(bundleId): ");
		ListIterator<Node> li = list.listIterator();
		while (li.hasNext()) {
			Node node = li.next();
			if (Objects.equals(bundleId, node.bundleId)) {
				System.out.println(" Found: " + node.appId + " bundleId=" + bundleId + " state=" + node.state);
				return node;
			}
		}
		System.out.println("Bundle not found: " + bundleId);
		return null;
	}

	/*
	 * Find the "bundle" ID value
	 */
	private static Long findBundleId(String appId) {
		Long bundleId = -1L;
		Node node = findNode(authList, appId);
		if (node != null)	bundleId = node.bundleId;
		return bundleId;
	}
	
	/*
	 * Change node state
	 */
	private static boolean changeNodeState(LinkedList<Node> list, String appId, String appVersion, Integer state) {
		System.out.print("### CoreSecurity:changeNodeState: ");
		Node node = findNode(list, appId, appVersion, null);
		if (node != null) {
			System.out.print("### Changing node state from " + node.state + " to " + state);
			node.state = state;
			return true;
		}
		System.out.println("*** Can't change note state: node not found");
		return false;
	}

	/*
	 * Check if the sender is on the list
	 */
	private static boolean isOnAuthList(String address) {
		String appId = getAppId(address);
		Node node = findNode(authList, appId);
		if (node == null)	return false;
		if (node.state == STATE_ACTIVE)
			return true; // passed authentication before
		return false;
	}
	
	/*
	 * Check if the sender is on the AuthList
	 */
	private static boolean isSenderOnAuthList(Message msg) {
		return isOnAuthList(msg.getAttributeValue("from"));
	}
	
	/*
	 * Check if the receiver is in the list
	 */
	private static boolean isReceiverOnAuthList(Message msg) {
		return isOnAuthList(msg.getAttributeValue("to"));
	}
	
	/*
	 * Get app id from the address: the part before the first "@"
	 */
	private static String getAppId(String mesg) {
		int ii = mesg.indexOf(DELIMITER);
		if(ii>=0) {		
			if (sendDebug < DEUBG_MAX  && rcvDebug < DEUBG_MAX) System.out.print(" -> " + mesg.substring(0,ii));
			return mesg.substring(0,ii);
		} else {
			return mesg;
		}
	}
	
	/*
	 * get the method name
	 */
	private static String getMethod(Message msg) {		
		String str = null;
		System.out.print("CoreSecurity:getMethod: ");
		Collection<FluidObject> cs = msg.getChildren();
		if (cs.size() > 0) {
			Iterator<FluidObject> i = cs.iterator();
			if(i.hasNext()) {
				str = i.next().getId().getMethod();
				System.out.println("method=" + str);
				return str;
			} else {
				System.out.println("*** no next child");
				return null;
			}
		} else {
			System.out.println("*** children.szie=0");
			return null;
		}
	}

	/*
	 * Compare method name
	 */
	private static boolean compareMethod(Message msg, String str) {
		String s = getMethod(msg);
		return str.equals(s);
	}

	/*
	 * check if the request is "authenticate"
	 */
	private static boolean isAuthenticateRequest(Message msg) {
		System.out.println("### isAuthenticateRequest:");
		return compareMethod(msg, "authenticate");
	}

	/*
	 * check if the message is an authenticate response from the authenticator
	 */
	private static boolean isAuthenticateResponse(Message msg) {
		System.out.println("### isAuthenticateResponse:");
		if (!msg.getAttributeValue("from").equals(AUTHENTICATOR))	return false;
		if (msg.getAttributeValue("authenticated") == null)	return false;
		return true;
	}
	
	/*
	 * check if the auth is successful
	 */
	private static boolean isAuthenResultPassed(Message msg) {
		if (msg.getAttributeValue(AUTHENTICATE_RESULT).equals("true"))
			return true;
		return false;
	}
	
	/*
	 * Uninstall the bundle 
	 * 1. get the bundle id (passed with message attribute "bundle" or taken from the list)
	 * 2. send an uninstall message for the bundle
	 * 3. log it
	 */
	private static void uninstallBundle(Message msg, String appId) {

		Long bundleId = Long.valueOf(msg.getAttributeValue(ATTRIBUTE_BUNDLE));

		// if not passed, check it's on the app list
		if (bundleId == 0) {
			Node node = findNode(authList, appId);
			if (node != null)	bundleId = node.bundleId;
		}
		
		// stop the bundle
		if(bundleId != 0 && myPipe != null) {			
			System.out.println("Stopping bundle..."+bundleId);

			FluidObject fobj = new FluidObject(new MethodId("bundle"+bundleId.toString()+".uninstall"));
			Fcml fcml = new Fcml(myPipe.getId(), "oma@"+myPipe.getId().getDomain());
			fcml.addChild(fobj);
			myPipe.sendMessage(fcml);
			
			logger.info("stopping bundle " + bundleId);
			System.out.println("stopping bundle " + bundleId);
		} else {
			logger.error("cannot stop bundle: bundleId=" + bundleId + "; pipe" + (myPipe==null ? "=null":"!=null"));
			System.out.println("CoreSecurity: cannot stop bundle: bundleId=" + bundleId + "; pipe" + (myPipe==null ? "=null":"!=null"));
		}
	}
	
	/*
	 * check if the sender is authorized to send the message
	 * username is <appId>@<appVersion>
	 */
	private static boolean isAuthorizedToSendRecvMessage(Message msg,String appId) {
		boolean statusAllowed = false;
		
		String username;

		System.out.println("isAuthorizedToSendRecvMessage:appId="+appId);
		System.out.println("  msg='"+msg.toString()+"'");

		// get the app version if the app is in the list
		Node node = findNode(authList, appId);
		if (node == null) {
			System.out.print("isAuthorizeToSendRecvMessage:node=null");
			return false;
		}

		String appVersion = node.appVersion;
		username = appId + DELIMITER + appVersion;
		Long bundleId = node.bundleId;
		String methodName = getMethod(msg);
		
		boolean statusImplemented = Authorizer.authorize(username, methodName);
		if (statusImplemented == true) {
			debugPrintln(bundleId, "### Message authorized ###");
			statusAllowed = true;
		} else {
			System.out.println("isisAuthorizedToSendRecvMessage:return false");
			return false;
		}
		
		return statusAllowed;
	}

	/*
	 * check if the sender is authorized to send the message
	 * 1. if sender is a built-in CP client or no authentication is required, allow
	 * 2. if from is in the list, allow with additional check
	 * 3. if not in the list, check it's authentication request
	 * 4.    allow authentication request and add to the list
	 * 5. if everthing else, deny
	 */
	private static boolean isAuthorizedToSendMessage(Message msg) {

		boolean isCpClient;
		
		String from = msg.getAttributeValue("from");
		if( ++sendDebug < DEUBG_MAX )	System.out.print(" <<< "+from);
		String appId = getAppId(from);

		// client on the built-in array (cpclients) is always authorized
		isCpClient = isClientOnBuiltInArray(appId);
		if(isCpClient) {
    		if(sendDebug < DEUBG_MAX) System.out.print(" -> isClientOnBuiltInArray");
    		return true;

		// check if authentication is required
		} else if (!isAuthenticationRequired) {
    		return true;

		} else if (isSenderOnAuthList(msg)) {
			// check if username is in the list
    		System.out.println("isAuthorizedToSendMessage:isSenderOnAuthList");
			return isAuthorizedToSendRecvMessage(msg,appId);
			
		} else if(isAuthenticateRequest(msg)) {
    		System.out.println("isAuthorizedToSendMessage:isAuthenticateRequest");
			// check if it's authenticate request
    		saveAppCredentials(msg,appId,msg.getAttributeValue("version"),authList,msg.getAttributeValue(ATTRIBUTE_PASSCODE), STATE_INACTIVE);

			// allow authentication requests
			return true;	
		} else {
    		System.out.println("isAuthorizedToSendMessage:return false");
			// deny everything else
			return false;
		}
	}

	/*
	 * check if the receiver is authorized to receive the message
	 * 1. if receiver is a built-in CP client or no authentication is required, allow
	 * 2. if to is in the list, allow with additional check
	 * 3. if not in the list, check it's a passed authenticate response
	 * 4.    allow it and activate the app in the list, otherwise uninstall the bundle
	 * 5. if everthing else, deny
	 */
	private static boolean isAuthorizedToReceiveMessage(Message msg) {

		boolean isCpClient;
		String to = msg.getAttributeValue("to");
		if( ++rcvDebug < DEUBG_MAX )	System.out.print(">>> "+to);
		String appId = getAppId(to);

		// client on the built-in array (cpclients) is always authorized
		isCpClient = isClientOnBuiltInArray(appId); 
		if(isCpClient) {
    		if(rcvDebug < DEUBG_MAX) System.out.print(" -> isClientOnBuiltInArray");
    		return true;

		// check if authentication is required
		} else if (!isAuthenticationRequired) {
    		return true;

		} else if (isReceiverOnAuthList(msg)) {
			// check if username is in the list
    		System.out.println("isAuthorizedToReceiveMessage:isReceiverOnAuthList");
			return isAuthorizedToSendRecvMessage(msg,appId);

		} else if (isAuthenticateResponse(msg)) {
    		System.out.println("isAuthorizedToReceiveMessage:isAuthenticateResponse");
			
			if (isAuthenResultPassed(msg)) {
	    		System.out.println("isAuthorizedToReceiveMessage:isAuthenResultPassed");
	    		saveAppCredentials(msg,appId,null,authList,null,STATE_ACTIVE); 

	    		return true;	// passed authenticate response is allowed
	    		
			} else {
	    		System.out.println("isAuthorizedToReceiveMessage:* AuthenResult==Failed *");
    			// stop the application
    			uninstallBundle(msg,appId);
			}
		} 

		// deny everything else
		System.out.println("isAuthorizedToReceiveMessage:return false");
		return false;
	}
	
	/*
	 * Every message is allowed to be sent
	 */
	public static boolean authorizedToSendMessage(Message msg) {
		return true;
	}

	/*
	 * Every message is allowed to be received
	 */
	public static boolean authorizedToReceiveMessage(Message msg) {
		return true;
	}

	/*
	 * Get bundle id from the xml message
	 */
	private static Long getBundleId(FluidObject obj) {
	    return Long.valueOf(obj.getAttributeValue(ATTRIBUTE_BUNDLE));
	}
	
	/*
	 * Handle logout message from applicaton
	 * 1. find the node in the auth list by bundleId
	 * 2. turn off debug print
	 * 3. remove the node from the list
	 */
	public static boolean handleLogout(FluidObject obj) {

		System.out.print("### CoreSecurity:handleLogout:");

		Long bundleId = getBundleId(obj);
		Node node = findNode(authList, bundleId);
		if (node == null) {
			System.out.println("Can't find bundleId for logout: " + bundleId);
			return false;
		}

		String str = obj.getAttributeValue("uninstall");
		boolean isUninstall = "true".equals(str);

		debugPrintln(bundleId, "### CoreSecurity:handleLogout: bundleId=" + bundleId + "; uninstall=" + isUninstall);

		// turn off debug print
		doDebugPrintSwitch(bundleId, node.passcode, false);

		// remove from the list
		CoreSecurity.removeNode(authList, node.appId, node.appVersion);
		
		return true;
	}

	/*
	 * Turn on/off debug print
	 */
	public static boolean handleDebugPrintSwitch(FluidObject obj) {

		System.out.println("### CoreSecurity:handleDebugPrintSwitch: enter");
		
		// true: turn on debug print. 
		// false: turn off debug print

		boolean isOn = obj.getAttributeValue(ATTRIBUTE_SWITCH).equals(FcmlExecutor.FCML_TRUE);

		boolean rc = doDebugPrintSwitch(getBundleId(obj), obj.getAttributeValue(ATTRIBUTE_PASSCODE), isOn);

		logger.info("handleDebugPrintSwitch:exit " + rc);
		System.out.println("### CoreSecurity:handleDebugPrintSwitch: exit " + rc);

		return rc;
	}
	
	/*
	 * Turn on/off debug print
	 * 1. find the node in auth list with the bundleId
	 * 2. if isOn is false find it on the debug list and remove it
	 * 3. if isOn is true, add it to the debug list 
	 */
	private static boolean doDebugPrintSwitch(Long bundleId, String passcode, boolean isOn) {
		boolean rc = false;
		
		Node node = findNode(authList, bundleId);
		if (node == null || !node.passcode.equals(passcode)) return rc;
		
		if (!isOn) {
			boolean isRemoved = removeNode(debugList, node.appId, node.appVersion);
			if (isRemoved) {
				System.out.println("Removed from debugList for bundle " + bundleId);
				rc = true;
			}
		} else {
			boolean isAdded = addNode(debugList, node.appId, node.appVersion, passcode, bundleId, STATE_ACTIVE);
			if (isAdded) {
				System.out.println("Added to debugList for bundle " + bundleId);
				rc = true;
			}
		}
		return rc;
	}

	/*
	 * save application info in the applist list
	 * 1. if passode is non-null add the node (until the client logs out)
	 * 2. if passcode is null, find the node and update its state
	 */
	private static boolean saveAppCredentials(Message msg,String appId,String appVersion,LinkedList<Node> list, String passcode, Integer state) {
    	Long bundleId = Long.valueOf(msg.getAttributeValue("bundle"));
    	boolean rc =true;
		if (passcode != null) {
			rc = addNode(list,appId,appVersion,passcode, bundleId, state);
		} else {
			rc = changeNodeState(list, appId, appVersion, state);
		}
		System.out.print("### CoreSecurity:saveAppCredentials: result=" + rc);
		return rc;
	}

	// Debug printing is not always on...
	private static boolean debugPrint(Long bundleId, String mesg) {
		boolean found = false;
		Node node = findNode(debugList, bundleId);
		if (node != null) {
			found = true;
			System.out.print(mesg);
			logger.debug(mesg);
		}
		return found;
	}

	private static boolean debugPrintln(Long bundleId, String mesg) {
		boolean found = debugPrint(bundleId, mesg);
		if (found) System.out.println();
		return found;
	}

	// -- built in CP client --//
	
	private static boolean isClientOnBuiltInArray(String appId) {
		return builtInCpClientArray.contains(appId);
	}

	/**
	 * Read the CP client file
	 */
	private static void readCpClientFile()
	{
		if(builtInCpClientArray != null) {
			return;
		}
		
		builtInCpClientArray = new ArrayList<String>();

		String str = null;
		Integer index = 0;

		try {			
            FileReader fr = new FileReader(builtInCpClientFile);
            BufferedReader br = new BufferedReader(fr);

            while ((str = br.readLine()) != null) {
            	str = str.trim();
            	if (!str.startsWith(COMMENT))
            		builtInCpClientArray.add(str);
            }
            br.close();

        } catch (IOException e) {
			logger.warn("Error reading CP client file - " + e.getMessage());
		}

		Collections.sort(builtInCpClientArray);
		while (index < builtInCpClientArray.size()){
			index++;
		}
	}

	
	public CoreSecurity(BundleContext bContext, ClientPipe pipe) {
		bundleContext = bContext;
		myPipe = pipe;
        
		// read bundle.authentication value 
		String str = System.getProperty("bundle.authentication");
		if (str != null) {
			isAuthenticationRequired = str.equals("true");
		}
		System.out.println("*** CoreSecurity: bundle.authentication=" + isAuthenticationRequired);

		readCpClientFile();
	}
}
