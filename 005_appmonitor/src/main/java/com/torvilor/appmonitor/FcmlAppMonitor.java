/*
 * Handles one incoming bus message: the constructor stores the pipe and id, then calls process, so
 * the response is ready when construction returns. Get requests are answered from the three
 * singleton caches. Replies from the portal arrive as custom messages and fill the caches in a
 * chain: authorizations ask for the services named by their serviceId, and services ask for the
 * models named in compat_devices. Each stage sends get queries over the pipe. Logo attributes of
 * services and models are downloaded into the bundle data directory and rewritten to a local URL
 * under the alias that AppMonitorService registers.
 */
package com.torvilor.appmonitor;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.XmlNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FcmlAppMonitor extends FcmlExecutor {
  private static final Logger logger =
      LoggerFactory.getLogger(FcmlAppMonitor.class);
  private final ClientId myId;
  private final ClientPipe pipe;
  
  static final String SERVICE_AUTHORIZATION = "service_authorization";
  static final String SERVICE = "service";
  static final String MODEL = "controlpointmodel";
    
  static String origServiceAuthorization = null;
  static String localServiceAuthorization = null;
  
  /**
   * Prefix for rewritten resource URLs; it ends with the alias AppMonitorService registers, so a
   * rewritten logo resolves through that alias.
   */
  static final String LOCAL_URL = "http://localhost:5050" + AppMonitorService.APPMONITOR_URL_BASE + "/";

  /**
   * Adds every stored object to the response; an empty collection gives one error object, code
   * 110, that wraps the method id as an element, and a parse failure there adds nothing.
   */
  private void postAllToResponse(FluidObjectCollection map, MethodId id) {
	  System.out.println ("--------> methodId = "+id.toString());
      if (!map.isEmpty()) {
          	for (FluidObject n : map.get()) {
        		System.out.println("--------> ret = " + n.toString());
        		this.addToResponse(null, n);
          	}
      } else {
	      String value="<error description=\"No such object.\" code=\"110\"><"+id.toString()+"/></error>"; 
	      try {
			FluidObject obj = new FluidObject(value);
    		System.out.println("--------> ret = " + obj.toString());
			this.addToResponse(null, obj);
	      } catch (IOException e) {}
      }
  }

  /**
   * Looks up a single object by its full object name and answers with the same error object when
   * it is absent.
   */
  private void postObjectToResponse(FluidObjectCollection map, String objectName, MethodId id) {
	  FluidObject obj = map.get(objectName);
      if (obj != null) {
        this.addToResponse(null, obj);
      } else {
	      String value="<error description=\"No such object.\" code=\"110\"><"+id.toString()+"/></error>"; 
	      try {
			obj = new FluidObject(value);
    		System.out.println("--------> ret = " + obj.toString());
			this.addToResponse(null, obj);
	      } catch (IOException e) {}
      }
  }

  @Override
  protected boolean handleGet(ClientId id, FluidObject n) {
	  // The base class gets the first chance; routing here runs only when it declines.
	  if (!super.handleGet(id, n)) {
	      MethodId methodId = n.getId();
	      String objectName = methodId.getObject();

System.out.println ("<<>><<>><<      handleGet: node =  "+n.toString());
	      
	      if (methodId == null || objectName == null) {
	    	  handleGetAll(n);
	      }
	      else if (SERVICE_AUTHORIZATION.equals(objectName)) {
	    	  postAllToResponse(ServiceAuthorizations.getInstance(), methodId);
	      }
	      else if (objectName.startsWith(SERVICE_AUTHORIZATION)) {
	    	  postObjectToResponse(ServiceAuthorizations.getInstance(), objectName, methodId);
	      }
	      else if (SERVICE.equals(objectName)) {
	    	  postAllToResponse(Services.getInstance(), methodId);
	      }
	      else if (objectName.startsWith(SERVICE)) {
	    	  postObjectToResponse(Services.getInstance(), objectName, methodId);
	      }
	      else if (MODEL.equals(objectName)) {
	    	  postAllToResponse(Models.getInstance(), methodId);
	      }
	      else if (objectName.startsWith(MODEL)) {
	    	  postObjectToResponse(Models.getInstance(), objectName, methodId);
	      }
	      else {
	        logger.warn("Received unrecognized method: " + objectName);
	        // Only unrecognized names return false; every other path, including one the base class
	        // handled, returns true.
	        return false;
	      }
	  }

	  return true;
  }

  /**
   * Builds a "<domain>.<client>.is_all" action from this pipe's id, typed with the service name,
   * and hands it to the base class's select-and-respond.
   */
  private void handleGetAll(FluidObject n) {
    FluidObject action = new FluidObject(new MethodId(
    		pipe.getId().getDomain()
            + "." + pipe.getId().getClient()
            + ".is_all"));
    
    action.putAttribute("type", "ntgr_appmonitor");
    applySelectAndRespond(myId, null, action, n);
  }

  protected void handleIs(FluidObject n) {
    MethodId methodId = n.getId();

	// A "_gateway" object from client "pgw" triggers a new authorization query without purge.
	if ("pgw".equals(methodId.getClient()) &&
		"_gateway".equals(methodId.getObject())) {
System.out.println ("<<>><<>><<      gateway node reset!!! _gateway");
    	queryServiceAuthorizations(pipe, false);
	}
	else {
	    String objectName = methodId.getObject();

	    if (objectName != null && objectName.startsWith(SERVICE_AUTHORIZATION)) {
System.out.println ("<<>><<>><<      onIs: state =  "+n.getAttributeValue("state"));
	    	// Only the ready state is recorded; the cached object is changed in place, so the
	    	// image is written explicitly because put would not be called.
	    	if ("ready".equals(n.getAttributeValue("state"))) {
		    	FluidObject authorization = ServiceAuthorizations.getInstance().get(objectName);
		    	if (authorization != null) {
System.out.println ("<<>><<>><<      onIs: updatingState");
		    		authorization.putAttribute("state", "ready");
	    			ServiceAuthorizations.getInstance().writeCacheImage();
		    	}
	    	}
	    }
	}
  }

  protected void handleIsAll(FluidObject n) {
  }

  protected void handleSet(FluidObject n) {
    String nodeName = n.getId().getObject();
    if (nodeName != null) {
    }
    // Every set is answered with error code 7.
    addErrorToResponse(myId, 7, n);
  }

  protected boolean handleCustom(FluidObject n) {
    MethodId methodId = n.getId();
    String objectName = methodId.getObject();
    if (objectName != null) {
      if (objectName.startsWith(SERVICE_AUTHORIZATION)) {
		// An authorization is accepted only if its domain attribute equals this client's domain
		// and its state is ready or installing; it is stored with state ready.
		if ("is_all".equals(methodId.getMethod()) &&
			myId.getDomain().equals(n.getAttributeValue("domain")) &&
		    ("ready".equals(n.getAttributeValue("state")) ||
				"installing".equals(n.getAttributeValue("state")))
			) {
			n.putAttribute("state", "ready");
	    	// put is true only when the stored instance changes, and then the serviceId of every
	    	// cached authorization is queried, not just this one: ids s1, s2, s1 give one message
	    	// with gets for s1 and s2.
	    	if (ServiceAuthorizations.getInstance().put(objectName, n)) {
	        	Collection<FluidObject> map = ServiceAuthorizations.getInstance().get();
		    	if (map != null && !map.isEmpty()) {
		    		Collection<String> services = new ArrayList<String>();
		        	for (FluidObject m : map) {
		        		String id = m.getAttributeValue("serviceId");
		        		if (id != null && !services.contains(id)) {
		        			services.add(id);
		        		}
					}
		        	if (!services.isEmpty()) {
			    		queryObjects("services@portal", services);
		        	} 
		    	}
	    	}
		}
		else if ("is".equals(methodId.getMethod()) &&
				"ready".equals(n.getAttributeValue("state"))) {
	    	FluidObject authorization = ServiceAuthorizations.getInstance().get(objectName);
	    	if (authorization != null) {
System.out.println ("<<>><<>><<      onIs: updatingState");
	    		authorization.putAttribute("state", "ready");
    			ServiceAuthorizations.getInstance().writeCacheImage();
	    	}
		}
	  }
      else if (objectName.startsWith(SERVICE)) {
    	if ("is_all".equals(methodId.getMethod())) {
    		// Resources are cached before put, so both the stored object and the written image
    		// carry the local logo URL.
    		cacheResources(n, new String[]{"logo"});
    		if (Services.getInstance().put(objectName, n)) {
	        	Collection<FluidObject> map = Services.getInstance().get();
		    	if (map != null && !map.isEmpty()) {
		    		Collection<String> models = new ArrayList<String>();
		        	for (FluidObject m : map) {
						// compat_devices is comma-separated; ids are trimmed and deduplicated, so
						// "a, b,a" queries [a, b].
						// A service without compat_devices asks for no model.
						String devices = m.getAttributeValue("compat_devices");
						String[] ids = devices == null ? null : devices.split(",");
						if (ids != null && ids.length>0) {
			        		for (String id : ids) {
								if (id != null && !models.contains(id.trim())) {
				        			models.add(id.trim());
				        		}
			        		}
	        			}
					}
		        	if (!models.isEmpty()) {
			    		queryObjects("controlpointmodel@portal", models);
		        	} 
		    	}
	    	}
    	}
      }
      else if (objectName.startsWith(MODEL)) {
    	// Models end the chain: they are cached with their logo and trigger no further query.
    	if ("is_all".equals(methodId.getMethod())) {
    		cacheResources(n, new String[]{"logo"});
    		Models.getInstance().put(objectName, n);
	    }
      }
    }

    // Returns false on every path, including the handled ones.
    return false;
  }

  public FcmlAppMonitor(Message message, ClientPipe pipe)
      throws IOException {
    super(message);
    // Both fields are set before process, because the handlers read them.
    myId = pipe.getId();
    this.pipe = pipe;
    process(myId);
  }

/*
 * Block to handle getting and caching of ServiceAuthorizations, Services and Models
 */
	public static void queryServiceAuthorizations(ClientPipe p, boolean purge) {
		// Purging empties the entire bundle data directory, including cache files and downloaded
		// resources.
		if (purge) {
			// The whole data directory is emptied first, then the in-memory collections are
			// cleared.
			purgeCache();
  			Models.getInstance().purge();
  			Services.getInstance().purge();
  			ServiceAuthorizations.getInstance().purge();
		}
		// Sends one get for the authorization object to the portal services domain.
		Fcml f = new Fcml(p.getId(), "services@portal");
	    try {
			f.addChild(new FluidObject("<"+SERVICE_AUTHORIZATION+".get/>"));
		} catch (IOException e) {
System.out.println ("><>><><>>< queryServiceAuthorizations io exception: " + e);
		}
System.out.println ("><>><><>>< queryServiceAuthorizations (purgeCache="+(purge?"true":"false")+") = " + f.toString());
		p.sendMessage(f);
  	}
	
	/**
	 * Sends one message holding a get child per id; null or empty ids send nothing.
	 */
	public void queryObjects(String domain, Collection<String> ids) {
		if (ids != null && !ids.isEmpty()) {
			Fcml f = new Fcml(pipe.getId(), domain);
	        for (String id : ids) {
			    try {
					f.addChild(new FluidObject("<"+id+".get/>"));
				} catch (IOException e) {
	System.out.println ("><>><><>>< queryObjects ("+id+") io exception: " + e);
				}
	        }
System.out.println ("><>><><>>< queryObjects = " + f.toString());
		
			pipe.sendMessage(f);
		}
	}

	private static void purgeCache() {
		// The directory is recreated empty, so later cache writes and resource downloads have
		// somewhere to go.
		IoHelper.deleteDirectory(new File(AppMonitorService.getBundlePath()));
		new File(AppMonitorService.getBundlePath()).mkdirs();
	}

	/**
	 * Each node gets a resources subfolder named after it; a name that resolves outside the
	 * resources folder, such as one with "../", is logged and skipped with its attributes left
	 * unchanged.
	 */
	private void cacheResources(XmlNode node, String[] attrNames) {
		if (attrNames != null && attrNames.length>0) {
			String name = node.getName();
			String urlPrefix = LOCAL_URL + name + "/";
			String filePrefix = AppMonitorService.getBundlePath()+ "/resources/" + name;
			
			File f = new File(filePrefix);
			if (!isInside(new File(AppMonitorService.getBundlePath() + "/resources"), f)) {
				logger.warn("Ignoring resources for node name: " + name);
				return;
			}
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			for (String attrName : attrNames) {
				cacheResource(node, attrName, filePrefix, urlPrefix);
			}
		}
	}
	
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Canonical paths with a trailing separator: the base itself and a sibling like
			// "resources2" count as outside, and an IOException counts as outside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void cacheResource(XmlNode node, String attrName, String filePrefix, String urlPrefix) {
		String attrValue = node.getAttributeValue(attrName);
		if (attrValue != null && !attrValue.isEmpty()) {
			// The file name is the text after the last slash: "a/b/logo.png" gives "logo.png".
			String filename = IoHelper.getFilenameFromUrl(attrValue);
			if (filename != null && isInside(new File(filePrefix), new File(filePrefix + "/" + filename))) {
				IoHelper.downloadUrl(attrValue, filePrefix + "/" + filename);
			}
			// The attribute points to LOCAL_URL plus the node name and file name, the path the
			// registered alias serves from the folder.
			node.putAttribute(attrName, urlPrefix + filename);
		}
	}
}
