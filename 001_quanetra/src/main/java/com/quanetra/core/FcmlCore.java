/*
 * Runs FCML requests addressed to the gateway core: the inherited executor routes gets, sets,
 * snapshots, config and custom methods into the overrides here, which answer through
 * addToResponse/addErrorToResponse or send directly on the ClientPipe. Each inner SystemObject
 * subclass renders one view of the host as a FluidObject, such as command output, a file, JVM
 * figures or properties. The constructor registers these objects by key in the inherited
 * systemObjects map and only then calls process. Custom methods deactivate, restart or reset the
 * core, stop another client's pipe and upload logs, while the gateway status is a static index
 * shared by every instance.
 */
package com.quanetra.core;

import com.quanetra.commons.BasePipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.GatewayNodeMonitor;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;
import com.quanetra.config.ConfigInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance handles one Message on behalf of one ClientPipe, and the constructor calls process
 * on it at once, so every field must already be set when that call is made.
 */
public class FcmlCore extends FcmlExecutor {
    private static final Logger logger = LoggerFactory.getLogger(FcmlCore.class);

    // command ids
    private static final String COMMAND_DEBUG_PRINT = "debug_print";
    private static final String COMMAND_LOGOUT = "logout";
    private static final String COMMAND_DEACTIVATE = "deactivate";
    private static final String COMMAND_RESTART = "restart";
    private static final String COMMAND_RESET = "reset";
    private static final String COMMAND_DISCONNECT = "disconnect";
    private static final String COMMAND_UPLOAD = "upload";

    // system object ids
    private static final String SYSTEM_OBJECT_PS = "_ps";
    private static final String SYSTEM_OBJECT_DF = "_df";
    private static final String SYSTEM_OBJECT_MEMINFO = "_meminfo";
    private static final String SYSTEM_OBJECT_UPTIME = "_uptime";
    private static final String SYSTEM_OBJECT_PRODUCT = "_product";
    private static final String SYSTEM_OBJECT_JVM = "_jvm";
    private static final String SYSTEM_OBJECT_IFCONFIG = "_ifconfig";
    private static final String SYSTEM_OBJECT_NETWORK = "_network";
    private static final String SYSTEM_OBJECT_ROUTE = "_route";
    private static final String SYSTEM_OBJECT_RESOLV_CONF = "_resolv_conf";
    private static final String SYSTEM_OBJECT_MESSAGES = "_messages";
    private static final String SYSTEM_OBJECT_RELEASE = "_release";
    private static final String SYSTEM_OBJECT_LAN = "_lan";
    public static final String SYSTEM_OBJECT_INSTALLED_PACKAGES = "_installed_packages";
    private static final String SYSTEM_OBJECT_LOGGING = "_logging";

    // attributes
    private static final String ATTRIBUTE_LINES = "lines";
    private static final String ATTRIBUTE_AUTH = "auth";

    /**
     * Read by getReleaseNode, which turns each NAME=value line of this file into a lowercased
     * attribute.
     */
    private static final String RELEASE_FILE = "/etc/release";

    // class members
    private ClientPipe pipe;
    /**
     * In this class it is read only by ProductSystemObject.getNode.
     */
    private IpAddressMonitor ipAddressMonitor;
    /**
     * Index into GatewayNodeMonitor.STATUS_STRING used by getGatewayNode; being static, every
     * FcmlCore and the static methods share one value, which stays 0 until a setGatewayStatus
     * call.
     */
    private static int gatewayStatus;

    // system objects
    private DfSystemObject dfSystemObject = new DfSystemObject();
    /**
     * One instance per system object kind; the constructor registers all of them in systemObjects
     * for get and set by key, while getSnapshot uses only a subset, leaving out uptime, release,
     * logging, lan and network.
     */
    private UptimeSystemObject uptimeSystemObject = new UptimeSystemObject();
    private MemInfoSystemObject memInfoSystemObject = new MemInfoSystemObject();
    private PsSystemObject psSystemObject = new PsSystemObject();
    private JvmSystemObject jvmSystemObject = new JvmSystemObject();
    private ProductSystemObject productSystemObject = new ProductSystemObject();
    private ResolvConfSystemObject resolvConfSystemObject = new ResolvConfSystemObject();
    private RouteSystemObject routeSystemObject = new RouteSystemObject();
    private MessageSystemObject messageSystemObject = new MessageSystemObject();
    private ReleaseSystemObject releaseSystemObject = new ReleaseSystemObject();
    private IfConfigSystemObject ifConfigSystemObject = new IfConfigSystemObject();
    private LoggingSystemObject loggingSystemObject = new LoggingSystemObject();
    private InstalledPackagesSystemObject installedPackagesSystemObject = new InstalledPackagesSystemObject();
    private LanSystemObject lanSystemObject = new LanSystemObject();

    /**
     * Registered in the constructor like the others but left out of getSnapshot, so it is reached
     * only by addressing its key.
     */
    private NetworkSystemObject networkSystemObject = new NetworkSystemObject();

    /**
     * Delegates the whole node to IOUtils.getNetworkNode and keeps the inherited setNode.
     */
    class NetworkSystemObject extends SystemObject {
        public NetworkSystemObject() {
            super(SYSTEM_OBJECT_NETWORK, "Network");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            return IOUtils.getNetworkNode(clientId);
        }
    }

    /**
     * Deactivates only when the request's auth attribute equals the lowercase hex MD5 digest of
     * the core.pgw.password system property; then it tells the portal, waits five seconds, removes
     * the domain and password from the persisted config and restarts the core. A mismatch, a
     * missing auth or an unset password answers error 17 on the pipe's id; a missing MD5 provider
     * is only logged and gets no reply.
     */
    private void handleDeactivate(FluidObject deactivateObject) {
		System.out.println("TRACE: FcmlCore handleDeactivate");	
        boolean deactivate = false;

        // The sender comes from the enclosing request's from attribute, not from this child; only
        // the part after the first '@' is kept, and it feeds only the trace output, e.g. "ui@lab"
        // gives "lab".
        String from = fcmlNode.getAttributeValue(ATTRIBUTE_FROM);
        String fromDomain = null;
        if (from != null) {
            int ix = from.indexOf("@");
            if (ix != -1) {
                fromDomain = from.substring(ix+1, from.length());
				System.out.println("TRACE: FcmlCore handleDeactivate, from domain="+fromDomain);	
            }
        }

        String auth = deactivateObject.getAttributeValue(ATTRIBUTE_AUTH);

        try {
            // Collects two hex digits per digest byte, 32 characters for MD5's 16 bytes.
            StringBuffer calc = new StringBuffer();

            // every sender needs the auth; an unactivated gateway has no password to match
            if (!deactivate && System.getProperty("core.pgw.password") != null) {
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.update(System.getProperty("core.pgw.password").getBytes());
                byte[] digest = algorithm.digest();
                for (int i = 0; i < digest.length; i++) {
                    // Bytes 0 to 15 would print as one hex digit, so a zero pads them, e.g. 0x0A
                    // becomes "0a"; negative bytes are masked with 0xFF and always give two
                    // digits, e.g. -1 becomes "ff", so they need no pad.
                    if (digest[i] < 16 && digest[i] >= 0) {
                        calc.append("0");
                    }
                    calc.append(java.lang.Integer.toHexString(0xFF & digest[i]));
                }

                // auth may be null; equals then returns false and the else branch answers error
                // 17.
                if (calc.toString().equals(auth)) {
                    deactivate = true;
                }


            }

            if (deactivate) {
                // tell the portal that this gateway is no longer activated
                Fcml fcml = new Fcml(pipe.getId(), "deactivate@portal");
                FluidObject deactivatedObject = new FluidObject(new MethodId("deactivate"));
                deactivatedObject.putAttribute("activated", "false");
                fcml.addChild(deactivatedObject);
                pipe.sendMessage(fcml);

				long t = System.currentTimeMillis();
				System.out.println("TRACE: FcmlCore handleDeactivate - deactivated. t="+t);
			
                // The five-second pause sits between the portal message and the config change and
                // restart; without it the restart would follow straight after sendMessage returns.
                ThreadUtils.sleep(5000);

                // clear the activation settings, then restart
                CorePersistentConfig.getInstance().remove("core.conf.domain");
                CorePersistentConfig.getInstance().remove("core.pgw.password");
                IOUtils.restartCore();

            } else {
                addErrorToResponse(pipe.getId(), 17, deactivateObject);

            }
        } catch (NoSuchAlgorithmException e1) {
            logger.warn("Error deactivating control point");
        }


    }

    /**
     * Restarts the core only when attributes a and b both equal the fixed pair below; any other
     * value, including a missing one, is ignored with no error reply. Calling equals on the
     * constant keeps a null attribute from throwing.
     */
    private void handleRestart(XmlNode node) {
        // only with the matching pair of codes

        String a = node.getAttributeValue("a");
        String b = node.getAttributeValue("b");

        if ("76913010".equals(a) &&
            "39912280".equals(b)) {
            // execute restart
            IOUtils.restartCore();
        }

    }

    /**
     * On the matching pair of a and b it announces the reset to router@portal, waits five seconds,
     * passes the same two values to IOUtils.reset and drops the cached persistent config. A
     * mismatch does nothing and sends no error.
     */
    private void handleReset(XmlNode node) {
        // only with the matching pair of codes

        String a = node.getAttributeValue("a");
        String b = node.getAttributeValue("b");

        if ("08914260".equals(a) &&
            "28912070".equals(b)) {
            // execute reset
            Fcml fcml = new Fcml(pipe.getId(),"router@portal");
            // The method id embeds the pipe's domain, e.g. a domain d gives
            // portal.router.d.resetting.
            FluidObject fluid = new FluidObject(new MethodId("portal.router."+pipe.getId().getDomain()+".resetting"));
            fcml.addChild(fluid);
            pipe.sendMessage(fcml);


            ThreadUtils.sleep(5000);
            // The attributes are read again here; they hold the values already matched above.
            IOUtils.reset(node.getAttributeValue("a"), node.getAttributeValue("b"));
            // the deleted file's settings go too; the restart waits for this thread, then reads them afresh
            CorePersistentConfig.forget();
        }

    }

    /**
     * The object part of the request id names the client whose pipe is stopped; an unknown client
     * is ignored without a reply. The cast assumes the router holds this client's pipe as a
     * BasePipe.
     */
    private void handleDisconnect(FluidObject disconnect) {
        // get the specified pipe and disconnect it from the manager
        String to = disconnect.getId().getObject();
        BasePipe pipeToStop = (BasePipe)MessageRouter.getInstance().getPipeForClient(to);
        if (pipeToStop != null) {
            pipeToStop.stop();
        }
    }

    /**
     * Returns null on a non-Linux host and when the release file can't be read, so callers must
     * allow a null node.
     */
    public static FluidObject getReleaseNode(ClientId clientId) {
        if (!IOUtils.isLinux()) {
            return null;
        }

        // the root file system's release file: one attribute per line like VERSION="1.2.3"
        FluidObject node = new FluidObject(new ObjectId(clientId, SYSTEM_OBJECT_RELEASE));
        makeSystemNodeType(node);
        node.putAttribute(ATTRIBUTE_FRIENDLY_NAME, "Release");
        try {
            String lines[] = IOUtils.splitString(IOUtils.readFile(RELEASE_FILE), IOUtils.EOL);
            for (int i = 0; i < lines.length; i++) {
                int ix = lines[i].indexOf("=");
                // ix > 0 skips lines without '=' and lines starting with '='; keys are trimmed and
                // lowercased, values trimmed with every double quote removed, e.g. ` Name = "a b"
                // ` becomes name=a b.
                if (ix > 0) {
                    node.putAttribute(lines[i].substring(0, ix).trim().toLowerCase(), IOUtils.replaceString(lines[i].substring(ix+1).trim(), "\"", ""));
                }
            }
        } catch (IOException e) {
            logger.warn("Error reading " + RELEASE_FILE + ": " + e.getMessage());
            return null;
        }
        return node;
    }

    /**
     * For "is" messages the client part of the id is read as the sender: pgw with object _gateway
     * updates the shared gateway status from its status attribute, and router with type ui and
     * active false passes the object to handleUnsubscribe. Other senders and attribute values are
     * ignored.
     */
    protected void handleIs(FluidObject inNode) {
        String command = inNode.getId().getClient();
        String object = inNode.getId().getObject();

        if (command != null) {
            if (command.equals("pgw")) {
                if (object != null && object.equals("_gateway")) {
                    String status = inNode.getAttributeValue("status");
                    setGatewayStatus(status);
                }
            } else if (command.equals("router")) {
                String type = inNode.getAttributeValue("type");
                if (type != null && type.equals("ui")) {
                    String active = inNode.getAttributeValue("active");
                    if (active != null && active.equals("false")) {
                        // a UI has just closed
                        handleUnsubscribe(object);
                    }
                }
            }
        }
    }

    /**
     * Posts the core's log files as text/plain to the url attribute, only when its host matches,
     * ignoring case, the host of the core.pgw.host property; another host answers error 17 and a
     * missing url returns silently. I/O failures are logged with no error reply, and both streams
     * are closed in finally with close errors ignored.
     */
    private void handleSyslogUpload(FluidObject uploadObject) {
        String url = uploadObject.getAttributeValue("url");

        if (url == null) {
            return;
        }

        OutputStream os = null;
        InputStream is = null;

        try {
            URL uploadUrl = new URL(url);
            // the logs go only to the portal's host
            if (!uploadUrl.getHost().equalsIgnoreCase(new URL("http://" + System.getProperty("core.pgw.host")).getHost())) {
                addErrorToResponse(pipe.getId(), 17, uploadObject);
                return;
            }
            // Output and input are both enabled because the body is written first and the reply is
            // read afterwards.
            URLConnection uc = uploadUrl.openConnection();
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setUseCaches(false) ;
            uc.setRequestProperty ( "Content-Type", "text/plain" );

            os = uc.getOutputStream();

            // upload prev_messages, messages.0, messages.1 and messages
            String out = IOUtils.getCommandOutput("cat ./prev_messages");
            out += IOUtils.getCommandOutput("cat ./messages.0");
            out += IOUtils.getCommandOutput("cat ./messages.1");
            out += IOUtils.getCommandOutput("cat ./messages");

            // getBytes here uses the platform default charset.
            byte[] outBytes = out.getBytes();
            os.write(outBytes, 0, outBytes.length);
            os.flush();

            // read response and throw it away
            byte data[] = new byte[1024];
            int bytesRead;
            is = uc.getInputStream();

            do {
                bytesRead = is.read(data);
                if (bytesRead > 0) {
                    System.out.println(data);
                }
            } while (bytesRead > 0);

        } catch (IOException ioe) {
            logger.error(ioe.getMessage(),ioe);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {

            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Adds one node per system object in this fixed order of ten. On a non-Linux host several
     * getNode calls return null, and that null is passed to addToResponse as is.
     */
    protected void getSnapshot(ClientId clientId) {
        SystemObject so[] = {installedPackagesSystemObject, productSystemObject, psSystemObject, jvmSystemObject, memInfoSystemObject, dfSystemObject, ifConfigSystemObject, routeSystemObject, resolvConfSystemObject, messageSystemObject };

        for (int i = 0; i < so.length; i++) {
            // send it out the pipe
            addToResponse(clientId, so[i].getNode(clientId));
        }
    }

    /**
     * Looks the target up by object id in systemObjects; when setNode reports a change, the new
     * node goes out by broadcast on the pipe rather than as a reply. A missing object id answers
     * error 7 and an unregistered one error 6, both addressed to the pipe's own id.
     */
    protected void handleSet(FluidObject inNode) {
        // handle any additional tags
        String targetObject = inNode.getId().getObject();
        SystemObject systemObject = (SystemObject) systemObjects.get(targetObject);
        if (systemObject != null) {
            if (systemObject.setNode(inNode)) {
                // need to broadcast the change out
                pipe.broadcast(systemObject.getNode(pipe.getId()));
            }

        } else if (targetObject == null) {
            // unknown system object
            addErrorToResponse(pipe.getId(), 7, inNode);

        } else {
            // unknown
            addErrorToResponse(pipe.getId(), 6, inNode);

        }
    }

    /**
     * Lets the base class try first; otherwise _gateway yields the status node, the name of a
     * connected router client yields that client's pipe statistics, and no object id runs the
     * where query over every client's node and answers each match through select. It returns true
     * in every path, so no get reaching this point is reported as unhandled.
     */
    @Override
    protected boolean handleGet(ClientId clientId, FluidObject inNode) {

        if (super.handleGet(clientId, inNode)) return true;

        String targetObject = inNode.getId().getObject();
        if (targetObject != null) {
            // fetch the object
            
            if (targetObject.equals("_gateway")) {
                addToResponse(clientId, FcmlCore.getGatewayNode(clientId));
            } else {
                // not the gateway, maybe a backend client?
                String clients[] = MessageRouter.getInstance().getClients();
                boolean found = false;
                for (int i = 0; i < clients.length; i++) {
                    if (clients[i].equals(targetObject)) {
                        FluidObject xmlNode = getNodeForClient(clientId, clients[i]);

                        // The pipe can vanish between getClients and getNodeForClient; the client
                        // then still counts as found, so neither a node nor error 12 is sent.
                        if (xmlNode != null) {
                            addToResponse(clientId, xmlNode);
                        }
                        found = true;
                        break;
                    }
                }

                // A name matching no client answers error 12 with the request node.
                if (!found) {
                    addErrorToResponse(clientId, 12, inNode);
                }
            }

        } else {
            // xpath query over all backend clients
            try {
                String where = inNode.getAttributeValue("where");
                String select = inNode.getAttributeValue("select");
                // Query input is built fresh from each pipe at this moment; a failing query
                // answers error 8.
                Set nodes = query(where, clientId, getClientNodes(clientId, MessageRouter.getInstance().getClients()));
                for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                    FluidObject node =  (FluidObject)iterator.next();
                    applySelectAndRespond(clientId, select, node, inNode);
                }
            } catch (IOException e) {
                addErrorToResponse(clientId, 8, inNode);
            }
        }

        return true;
    }

    /**
     * Status and about nodes come from the base executor and precede the system objects, so a null
     * node from a non-Linux host still reaches the response after them.
     */
    protected void handleSnapshot(ClientId clientId, FluidObject inNode) {
        // status, about and the snapshot system objects
        addToResponse(clientId, getStatusNode(clientId));
        addToResponse(clientId, getAboutNode(clientId));        
        getSnapshot(clientId);
    }

    /**
     * Static, so it needs no instance; the status attribute is the STATUS_STRING entry at the
     * shared index, e.g. after setGatewayStatus("connected") it holds the entry at
     * GatewayNodeMonitor.STATE_CONNECTED.
     */
    public static FluidObject getGatewayNode(ClientId clientId) {
        MethodId methodId = new MethodId(new ObjectId(clientId, "_gateway"), "is");
        FluidObject gateway = new FluidObject(methodId);
        gateway.putAttribute("status", GatewayNodeMonitor.STATUS_STRING[gatewayStatus]);
        return gateway;
    }

    /**
     * Returns null when the router has no pipe for the client; otherwise an "is" node addressed to
     * the caller with the pipe's type, message counters, connection type and idle seconds, numbers
     * as decimal strings.
     */
    private FluidObject getNodeForClient(ClientId clientId, String client) {
        FluidObject xmlNode;
        Pipe p = (MessageRouter.getInstance().getPipeForClient(client));
        if (p != null) {
            xmlNode = new FluidObject(new MethodId(new ObjectId(clientId, client), "is"));

            xmlNode.putAttribute("type", p.getType());
            xmlNode.putAttribute("messages", Long.toString(p.getMessages()));
            xmlNode.putAttribute("queued", Integer.toString(p.getMessagesQueued()));
            xmlNode.putAttribute("max_queued", Integer.toString(p.getMaxMessagesQueued()));
            xmlNode.putAttribute("connection", p.getConnectionType());
            xmlNode.putAttribute("idle", Integer.toString(p.getIdleSeconds()));
        } else {
            xmlNode = null;
        }
        return xmlNode;
    }

    /**
     * Skips clients whose pipe is gone, so the list can be shorter than the names given; an empty
     * array gives an empty list.
     */
    private ArrayList getClientNodes(ClientId clientId, String[] clients) {
        ArrayList<FluidObject> nodes = new ArrayList<FluidObject>();

        for (int i = 0; i < clients.length; i++) {
            FluidObject node = getNodeForClient(clientId, clients[i]);
            if (node != null) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * Dispatches on the method name; the built-in commands are tried first and only then is the
     * object id checked. An upload is acted on only for the _messages object and ignored
     * elsewhere. It returns false in every path.
     */
    protected boolean handleCustom(FluidObject inNode) {
        // inNode must be executed on a system object
        if (inNode.getId().getMethod().equals(COMMAND_DEBUG_PRINT)) {
            CoreSecurity.handleDebugPrintSwitch(inNode);

        } else if (inNode.getId().getMethod().equals(COMMAND_LOGOUT)) {
            CoreSecurity.handleLogout(inNode);
        } else if (inNode.getId().getMethod().equals(COMMAND_DEACTIVATE)) {
            handleDeactivate(inNode);
        } else if (inNode.getId().getMethod().equals(COMMAND_RESTART)) {
            handleRestart(inNode);
        } else if (inNode.getId().getMethod().equals(COMMAND_RESET)) {
            handleReset(inNode);
        } else if (inNode.getId().getMethod().equals(COMMAND_DISCONNECT)) {
            handleDisconnect(inNode);
        } else if (inNode.getId().getMethod().equals(COMMAND_UPLOAD)) {
            String object = inNode.getId().getObject();
            if (SYSTEM_OBJECT_MESSAGES.equals(object)) {
                handleSyslogUpload(inNode);
            }
        } else {
            String targetObject = inNode.getId().getObject();
            String method = inNode.getId().getMethod();

            // With no object id, "is" is dropped silently and any other method answers error 7;
            // with an object id, "is" goes to handleIs and anything else answers error 6.
            if (targetObject == null) {
                if (!method.equals("is")) {
                    // unknown system object
                    addErrorToResponse(pipe.getId(), 7, inNode);
                }

            } else {
                // call to system object on core
                if (method.equals("is")) {
                    handleIs(inNode);

                } else {
                    // unknown
                    addErrorToResponse(pipe.getId(), 6, inNode);

                }

            }

        }

        return false;
    }


    /**
     * Each attribute comes from a system property read at call time, so an unset property is
     * passed as null.
     */
    protected void handleConfig(ClientId clientId, FluidObject inNode) {
        FluidObject gatewayConfig = getConfigNode(clientId);

        gatewayConfig.putAttribute("domain", System.getProperty("core.conf.domain"));

        gatewayConfig.putAttribute("http_port", System.getProperty("core.http.port"));
        gatewayConfig.putAttribute("https_enabled", System.getProperty("core.http.ssl.enable"));
        gatewayConfig.putAttribute("https_port", System.getProperty("core.http.ssl.port"));

        addToResponse(clientId, gatewayConfig);
    }

    /**
     * Maps the four known words to GatewayNodeMonitor states; null or any other word is logged and
     * the status stays as it was.
     */
    public static void setGatewayStatus(String s) {
        if ("waiting".equals(s)) {
            setGatewayStatus(GatewayNodeMonitor.STATE_NOT_CONNECTING);
        } else if ("connecting".equals(s)) {
            setGatewayStatus(GatewayNodeMonitor.STATE_CONNECTING);
        } else if ("connected".equals(s)) {
            setGatewayStatus(GatewayNodeMonitor.STATE_CONNECTED);
        } else if ("unactivated".equals(s)) {
            setGatewayStatus(GatewayNodeMonitor.STATE_NOT_ACTIVATED);
        } else {
            logger.error("No such gateway status: " + s);
        }
    }

    /**
     * No range check is made: the value must be a valid index into STATUS_STRING, or
     * getGatewayNode throws ArrayIndexOutOfBoundsException.
     */
    public static void setGatewayStatus(int gatewayStatus) {
        FcmlCore.gatewayStatus = gatewayStatus;
    }

    /**
     * Fields are set and all fifteen system objects registered before process runs, because
     * handling the message uses the pipe and looks objects up by key; each key comes from the
     * instance's getKey.
     */
    public FcmlCore(ClientPipe pipe, Message message, IpAddressMonitor ipAddressMonitor) throws IOException {
        super(message);

        this.pipe = pipe;
        this.ipAddressMonitor = ipAddressMonitor;

        // register system objects
        systemObjects.put(psSystemObject.getKey(), psSystemObject);
        systemObjects.put(dfSystemObject.getKey(), dfSystemObject);
        systemObjects.put(memInfoSystemObject.getKey(), memInfoSystemObject);
        systemObjects.put(uptimeSystemObject.getKey(), uptimeSystemObject);
        systemObjects.put(productSystemObject.getKey(), productSystemObject);
        systemObjects.put(jvmSystemObject.getKey(), jvmSystemObject);
        systemObjects.put(ifConfigSystemObject.getKey(), ifConfigSystemObject);
        systemObjects.put(networkSystemObject.getKey(), networkSystemObject);
        systemObjects.put(routeSystemObject.getKey(), routeSystemObject);
        systemObjects.put(resolvConfSystemObject.getKey(), resolvConfSystemObject);
        systemObjects.put(messageSystemObject.getKey(), messageSystemObject);
        systemObjects.put(releaseSystemObject.getKey(), releaseSystemObject);
        systemObjects.put(installedPackagesSystemObject.getKey(), installedPackagesSystemObject);
        systemObjects.put(loggingSystemObject.getKey(), loggingSystemObject);
        systemObjects.put(lanSystemObject.getKey(), lanSystemObject);

        process(pipe.getId());
    }

    /**
     * Returns null on non-Linux. If spawnObject succeeds and the command then throws, the node is
     * still returned, only without the df output; the same holds for every command- or file-backed
     * object below.
     */
    class DfSystemObject extends SystemObject {
        public DfSystemObject() {
            super(SYSTEM_OBJECT_DF, "Storage space free");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;
            // run df
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("df"));
            } catch (IOException e) {
                logger.warn("Error running df: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Registered for direct gets by key only; getSnapshot does not include it.
     */
    class UptimeSystemObject extends SystemObject {
        public UptimeSystemObject() {
            super(SYSTEM_OBJECT_UPTIME, "Server uptime");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;
            // run uptime
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("uptime"));
            } catch (IOException e) {
                logger.warn("Error running uptime: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Copies /proc/meminfo verbatim into the node's cdata.
     */
    class MemInfoSystemObject extends SystemObject {
        public MemInfoSystemObject() {
            super(SYSTEM_OBJECT_MEMINFO, "Memory Info");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;

            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.readFile("/proc/meminfo"));
            } catch (IOException e) {
                logger.warn("Error getting meminfo: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Runs ps with no options, so the content is whatever the host's default ps prints.
     */
    class PsSystemObject extends SystemObject {
        public PsSystemObject() {
            super(SYSTEM_OBJECT_PS, "Running Processes");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;
            // run ps
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("ps"));
            } catch (IOException e) {
                logger.warn("Error running ps: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Works on any OS; the three memory figures are byte counts from Runtime, read at the moment
     * of the call.
     */
    class JvmSystemObject extends SystemObject {
        public JvmSystemObject() {
            super(SYSTEM_OBJECT_JVM, "JVM Details");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            FluidObject node = spawnObject(clientId);

            node.putAttribute("name", System.getProperty("java.vm.name"));
            node.putAttribute("version", System.getProperty("java.vm.version"));

            node.putAttribute("free_memory", Long.toString(Runtime.getRuntime().freeMemory()));
            node.putAttribute("total_memory", Long.toString(Runtime.getRuntime().totalMemory()));
            node.putAttribute("max_memory", Long.toString(Runtime.getRuntime().maxMemory()));

            return node;
        }
    }

    /**
     * Built from core.* system properties plus the MAC string from IOUtils; there is no OS check,
     * and an unset property is passed as null.
     */
    class ProductSystemObject extends SystemObject {

        public ProductSystemObject() {
            super(SYSTEM_OBJECT_PRODUCT, "Product");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            FluidObject node = spawnObject(clientId);
            node.putAttribute("manufacturer_name", System.getProperty("core.manufacturer.name"));
            node.putAttribute("manufacturer_url", System.getProperty("core.manufacturer.url"));
            node.putAttribute("model_description", System.getProperty("core.model.description"));
            node.putAttribute("model_name", System.getProperty("core.model.name"));
            node.putAttribute("model_number", System.getProperty("core.model.number"));

            ipAddressMonitor.getAddressToUse().getHostAddress();

            String macString = IOUtils.getMacAddressString();
            node.putAttribute("mac", macString);

            return node;
        }
    }

    /**
     * Copies /etc/resolv.conf verbatim into the node's cdata.
     */
    class ResolvConfSystemObject extends SystemObject {
        public ResolvConfSystemObject() {
            super(SYSTEM_OBJECT_RESOLV_CONF, "DNS Resolution");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;

            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.readFile("/etc/resolv.conf"));
            } catch (IOException e) {
                logger.warn("Error getting resolv.conf: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * route -n prints numeric addresses, so the command makes no name lookups.
     */
    class RouteSystemObject extends SystemObject {
        public RouteSystemObject() {
            super(SYSTEM_OBJECT_ROUTE, "Routing");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;
            // run route
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("route -n"));
            } catch (IOException e) {
                logger.warn("Error running route: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Returns the tail of the file named by core.logging.output. The line count defaults to
     * LoggerFactory.getMaxMessages and is replaced by each child of the current request, fcmlNode,
     * that carries a lines attribute, so the last valid one wins: lines="50" then lines="x" keeps
     * 50, with the bad value logged.
     */
    class MessageSystemObject extends SystemObject {
        public MessageSystemObject() {
            super(SYSTEM_OBJECT_MESSAGES, "Message Log");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            // the last lines of the core's log: as many as a get asks for with "lines", else the current file
            int lines = LoggerFactory.getMaxMessages();
            for (Iterator iterator = fcmlNode.getChildren().iterator(); iterator.hasNext();) {
                String asked = ((FluidObject) iterator.next()).getAttributeValue(ATTRIBUTE_LINES);
                try {
                    lines = asked != null ? Integer.parseInt(asked) : lines;
                } catch (NumberFormatException nfe) {
                    logger.warn("Error reading the lines asked for: " + nfe.getMessage());
                }
            }

            FluidObject xmlNode = null;
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("tail -n " + lines + " " + System.getProperty("core.logging.output")));
            } catch (IOException e) {
                logger.warn("Error reading the log: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * Shares getReleaseNode with the static caller, so both paths give the same node and the same
     * null cases.
     */
    class ReleaseSystemObject extends SystemObject {

        public ReleaseSystemObject() {
            super(SYSTEM_OBJECT_RELEASE, "Release");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            return getReleaseNode(clientId);
        }
    }

    /**
     * ifconfig output goes into cdata unparsed.
     */
    class IfConfigSystemObject extends SystemObject {
        public IfConfigSystemObject() {
            super(SYSTEM_OBJECT_IFCONFIG, "Ethernet configuration");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            if (!IOUtils.isLinux()) {
                return null;
            }

            FluidObject xmlNode = null;
            // run ifconfig
            try {
                xmlNode = spawnObject(clientId);
                xmlNode.setCdata(IOUtils.getCommandOutput("ifconfig"));
            } catch (IOException e) {
                logger.warn("Error running ifconfig: " + e.getMessage());
            }

            return xmlNode;
        }
    }

    /**
     * The level is sent as the decimal string of LoggerFactory's int level.
     */
    class LoggingSystemObject extends SystemObject {

        public LoggingSystemObject() {
            super(SYSTEM_OBJECT_LOGGING, "Logging");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            FluidObject node = spawnObject(clientId);
            node.putAttribute("level", Integer.toString(LoggerFactory.getLogLevel()));
            return node;
        }

        /**
         * Returns true only when level parses as an int and has been applied, which makes
         * handleSet broadcast the new node; a missing or non-numeric level returns false and
         * nothing is broadcast.
         */
        public boolean setNode(FluidObject inNode) {
            boolean dispatchNewState = false;

            String level = inNode.getAttributeValue("level");
            if (level != null) {
                try {
                    LoggerFactory.setLogLevel(Integer.parseInt(level));
                    dispatchNewState = true;
                } catch (NumberFormatException nfe) {
                    logger.warn("Error setting core log level: " + nfe.getMessage());
                }
            }

            return dispatchNewState;
        }

    }

    /**
     * A new InstalledPackagesFetcher is made on the core's pipe for every call, so nothing is
     * cached here.
     */
    class InstalledPackagesSystemObject extends SystemObject {

        public InstalledPackagesSystemObject() {
            super(SYSTEM_OBJECT_INSTALLED_PACKAGES, "Installed Packages");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            return new InstalledPackagesFetcher(pipe).getPackagesNode();
        }

    }

    /**
     * Reads a new ConfigInfo on each call; the DHCP flag becomes "dhcp" or "static".
     */
    class LanSystemObject extends SystemObject {

        public LanSystemObject() {
            super(SYSTEM_OBJECT_LAN, "LAN Settings");
        }

        @Override
        public FluidObject getNode(ClientId clientId) {
            FluidObject node = spawnObject(clientId);
            ConfigInfo config = new ConfigInfo();
            node.putAttribute("configuration", config.DHCPEnabled ? "dhcp" : "static");
            node.putAttribute("ip_address", config.IPAddress);
            node.putAttribute("subnet_mask", config.SubnetMask);
            node.putAttribute("default_gateway", config.Gateway);
            node.putAttribute("dns_1", config.DNS1);
            node.putAttribute("dns_2", config.DNS2);

            return node;
        }

        /**
         * Rebuilds the whole /etc/staticip.conf: every key takes the requested value if given and
         * valid, else the current one from ConfigInfo. It returns true only when something was
         * requested and the file was written and closed; an invalid address returns false before
         * anything is written. A non-numeric part makes parseInt throw NumberFormatException,
         * which is not caught in this method.
         */
        public boolean setNode(FluidObject inNode) {

            boolean changed = false; // Is anything to write?
            ConfigInfo current = new ConfigInfo();
            StringBuffer toWrite = new StringBuffer();

            String dhcpEnabled = inNode.getAttributeValue("configuration");
            if (dhcpEnabled != null) {
                changed = true;
                // Any value other than exactly "dhcp" writes DISABLED, e.g. "static".
                toWrite.append("DHCP=").append("dhcp".equals(dhcpEnabled) ? "ENABLED" : "DISABLED");

            } else {
                toWrite.append("DHCP=").append(current.DHCPEnabled ? "ENABLED" : "DISABLED");

            }
            toWrite.append('\n');

            // Validate the IP address
            String ipAddress = inNode.getAttributeValue("ip_address");
            if (ipAddress != null) {
                changed = true;
                String parts[] = IOUtils.splitString(ipAddress, ".");
                if (parts.length != 4) {
                    return false;
                }
                for (int n = 0; n < 4; n++) {
                    int i= java.lang.Integer.parseInt(parts[n]);
                    if (i < 0 || i > 255) {
                        return false;
                    }
                }
                toWrite.append("IP=" + ipAddress + "\n");

            } else {
                toWrite.append("IP=").append(current.IPAddress).append('\n');

            }

            // Validate the SubnetMask
            String subnetMask = inNode.getAttributeValue("subnet_mask");
            // Same four-part, 0 to 255 check as the IP address; the bit pattern of the mask is not
            // checked.
            if (subnetMask != null) {
                changed = true;
                String parts[] = IOUtils.splitString(subnetMask, ".");
                if (parts.length != 4) {
                    return false;
                }
                for (int n = 0; n < 4; n++) {
                    int i= java.lang.Integer.parseInt(parts[n]);
                    if (i < 0 || i > 255) {
                        return false;
                    }
                }
                toWrite.append("SUBNETMASK=" + subnetMask + "\n");

            } else {
                toWrite.append("SUBNETMASK=").append(current.SubnetMask).append('\n');

            }

            // Validate the DefaultGateway
            String defaultGateway = inNode.getAttributeValue("default_gateway");
            // Same four-part, 0 to 255 check again, for the gateway.
            if (defaultGateway != null) {
                changed = true;
                String parts[] = IOUtils.splitString(defaultGateway, ".");
                if (parts.length != 4) {
                    return false;
                }
                for (int n = 0; n < 4; n++) {
                    int i= java.lang.Integer.parseInt(parts[n]);
                    if (i < 0 || i > 255) {
                        return false;
                    }
                }
                toWrite.append("GATEWAY=" + defaultGateway + "\n");

            } else {
                toWrite.append("GATEWAY=").append(current.Gateway).append('\n');

            }

            // Validate the DNS1
            String dns1 = inNode.getAttributeValue("dns_1");
            // Unlike the keys above, changed is set only when the split yields parts; a split with
            // no parts writes no DNS1 line at all, neither the new nor the current value.
            if (dns1 != null) {
                String parts[] = IOUtils.splitString(dns1, ".");
                if (parts.length > 0) {
                    changed = true;
                    if (parts.length != 4) {
                        return false;
                    }
                    for (int n = 0; n < 4; n++) {
                        int i= java.lang.Integer.parseInt(parts[n]);
                        if (i < 0 || i > 255) {
                            return false;
                        }
                    }
                    toWrite.append("DNS1=" + dns1 + "\n");
                }

            } else {
                toWrite.append("DNS1=").append(current.DNS1).append('\n');

            }

            // Validate the DNS2
            String dns2 = inNode.getAttributeValue("dns_2");
            // Same handling as DNS1, including the case where no DNS2 line is written.
            if (dns2 != null) {
                String parts[] = IOUtils.splitString(dns2, ".");
                if (parts.length > 0) {
                    changed = true;
                    if (parts.length != 4) {
                        return false;
                    }
                    for (int n = 0; n < 4; n++) {
                        int i= java.lang.Integer.parseInt(parts[n]);
                        if (i < 0 || i > 255) {
                            return false;
                        }
                    }
                    toWrite.append("DNS2=" + dns2 + "\n");
                }

            } else {
                toWrite.append("DNS2=").append(current.DNS2).append('\n');

            }

            // FileWriter truncates the file, so the built content replaces it in full; a failed
            // write returns false, and a failed close also turns a written file into false.
            if (changed) {
                // Write out toWrite
                BufferedWriter bw = null;
                boolean success = false;
                try {
                    bw = new BufferedWriter(new FileWriter("/etc/staticip.conf"));
                    bw.write(toWrite.toString());
                    success = true;

                } catch (IOException ioe) {
                    ;
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();

                        } catch (IOException ioe) {
                            success = false;
                        }
                    }
                }

                return success;

            } else {
                // Nothing was requested, so nothing is written and false keeps handleSet from
                // broadcasting.
                return changed; // False
            }

        }

    }

}
