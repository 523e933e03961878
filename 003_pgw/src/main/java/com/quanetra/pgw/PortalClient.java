/*
 * Bridges the local core pipe and the remote portal. run builds a PortalClientHttpPipe, starts a
 * PortalMessageReceiver thread and then begins local receiving; the pipe reports progress through
 * the listener callbacks, which update state and broadcast a _gateway node. handleMessage routes
 * local traffic: nodes for pgw are run through FcmlPGW and answered locally, other messages reach
 * the portal only while connected, and broadcasts of subscribable types are readdressed to their
 * subscribers. The receiver thread routes portal traffic the other way.
 */
package com.quanetra.pgw;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlValues;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidPermanentProperties;
import com.quanetra.commons.GatewayNodeMonitor;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.PluginCoreClient;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PortalClient extends PluginCoreClient
    implements com.quanetra.pgw.PortalClientHttpPipe.PortalClientPipeListener {

  /**
   * Constants identifying the plugin
   */
  public static final String SERVICE_NAME = "pgw";
  public static final String SERVICE_TYPE = CoreService.Type.GATEWAY.toString();
  private final Logger logger = LoggerFactory.getLogger(PortalClient.class);

  private PortalClientHttpPipe portalPipe;

  private PortalMessageReceiver pmr;

  public String getServiceName() {
    return SERVICE_NAME;
  }

  public String getServiceType() {
    return SERVICE_TYPE;
  }

  /**
   * Changed only through fireStateChanged; sendMessageIfConnectedToPortal forwards nothing unless
   * it equals STATE_CONNECTED.
   */
  private int state = GatewayNodeMonitor.STATE_NOT_CONNECTING;

  public int getState() {
    return state;
  }

  private FluidPermanentProperties fpp;

  /**
   * Set in run to "@" plus the local domain; with domain "home", "x@home" counts as local while
   * "x@other" needs the portal.
   */
  private String domainString;

  private FluidObject getGatewayNode(ClientId from, int newState) {
    MethodId methodId = new MethodId(new ObjectId(from, "_gateway"), "is");
    FluidObject msg = new FluidObject(methodId);
    msg.putAttribute("type", "pgw");
    msg.putAttribute("status", GatewayNodeMonitor.STATUS_STRING[newState]);
    return msg;
  }

  private void fireStateChanged(int state) {
    // Broadcasts only on a real change, so the login loop's repeated connecting callbacks produce
    // one broadcast.
    if (state != this.state) {
      this.state = state;
      pipe.broadcast(getGatewayNode(pipe.getId(), state));
    }
  }

  @Override
  public void notActivated() {
    fireStateChanged(GatewayNodeMonitor.STATE_NOT_ACTIVATED);
  }

  @Override
  public void connecting() {
    fireStateChanged(GatewayNodeMonitor.STATE_CONNECTING);
  }

  @Override
  public void connected() {
    fireStateChanged(GatewayNodeMonitor.STATE_CONNECTED);
  }

  @Override
  public void notConnecting() {
    fireStateChanged(GatewayNodeMonitor.STATE_NOT_CONNECTING);
  }

  public void stop() {
    // portalPipe.stop notifies its listeners, which include this object, so this method is
    // re-entered; the pipe's running flag makes that nested call skip its listener loop.
    if (pmr != null) {
      pmr.stop();
      pmr = null;
    }

    if (portalPipe != null) {
      portalPipe.stop();
      portalPipe = null;
    }
  }

  public void communicationInterrupted() {
    logger.info("Portal Gateway trying to re-establish connection to portal.");
    portalPipe.communicationInterrupted();
  }

  public void handleMessage(Message msg) {
    if (isForPgw(msg)) {
      try {
        // The reply to a pgw node goes back on the local pipe, not to the portal.
        FcmlPGW processMsg = new FcmlPGW(pipe.getId(), msg, this, fpp);
        Fcml response = processMsg.getResponse();
        if (response != null) {
          pipe.sendMessage(response);
        }
      } catch (IOException e) {
        logger.error("Failed to handle message for pgw: " + e.getMessage(), e);
      }
      return;
    }

    // Untyped and directed messages are forwarded unchanged. A LOG or CONFIG broadcast keeps its
    // recipients; any other broadcast is readdressed to its subscribers, e.g. subscribers a and b
    // give "a,b", and is dropped when there are none.
    String type = msg.getType();
    if (type == null) {
      sendMessageIfConnectedToPortal(msg);
      return;
    }

    if (!msg.isBroadcast()) {
      sendMessageIfConnectedToPortal(msg);
      return;
    }

    if (!FcmlValues.Type.LOG.equals(type) && !FcmlValues.Type.CONFIG.equals(type)) {
      String to = getSubscribedClients(type);
      if (to == null)
        return;
      ((Fcml) msg).setTo(to);
    }

    sendMessageIfConnectedToPortal(msg);
  }

  private boolean isForPgw(Message msg) {
    String to = msg.getTo();
    if (to == null)
      return false;

    // Matches a prefix of any recipient, so "vns,pgw" counts as addressed to the gateway.
    String[] portalClientAddresses = IOUtils.splitString(to, ",");
    for (int i = 0; i < portalClientAddresses.length; i++) {
      if (portalClientAddresses[i].startsWith("pgw")) {
        return true;
      }
    }

    return false;
  }

  private void sendMessageIfConnectedToPortal(Message msg) {
    // Only forwarded when connected and at least one recipient lies outside the local domain

    if (state != GatewayNodeMonitor.STATE_CONNECTED || portalPipe == null)
      return;

    // A message with no recipient list skips the domain test and is forwarded whenever connected.
    String to = msg.getTo();
    if (to != null) {
      boolean needsPortal = false;
      String[] portalClientAddresses = IOUtils.splitString(to, ",");
      for (int i = 0; i < portalClientAddresses.length; i++) {
        String address = portalClientAddresses[i];
        if (!address.endsWith(domainString)) {
          needsPortal = true;
          break;
        }
      }

      if (!needsPortal)
        return;
    }

    portalPipe.sendToPortal(msg);
  }

  /**
   * Maps a message type to its list of subscriber addresses; each list holds an address at most
   * once.
   */
  private Map subscriptions = new HashMap();

  public void subscribe(String from, String types) {
    String[] typeList = IOUtils.splitString(types, ",");
    for (int i = 0; i < typeList.length; i++) {
      // A type seen for the first time gets a new list; an address already subscribed to that type
      // is not added again.
      ArrayList subscribers = (ArrayList) subscriptions.remove(typeList[i]);
      if (subscribers == null)
        subscribers = new ArrayList();
      if (!subscribers.contains(from)) {
        subscribers.add(from);
      }
      subscriptions.put(typeList[i], subscribers);
    }
  }

  public void unsubscribe(String from) {
    // Removes the address from every type's list but keeps emptied lists, which
    // getSubscribedClients treats as having no subscribers.
    Iterator iter = subscriptions.values().iterator();
    while (iter.hasNext()) {
      ArrayList subscribers = (ArrayList) iter.next();
      subscribers.remove(from);
    }
  }

  private String getSubscribedClients(String type) {
    ArrayList subscribers = (ArrayList) subscriptions.get(type);
    if (subscribers == null || subscribers.size() == 0)
      return null;

    // Joins the addresses with commas in subscription order.
    String to = (String) subscribers.get(0);
    for (int i = 1; i < subscribers.size(); i++) {
      to += "," + subscribers.get(i);
    }
    return to;
  }

  /**
   * Runs in its own thread, pulling messages from the portal pipe and dispatching them either to
   * the pgw itself or to the local pipe.
   */

  public class PortalMessageReceiver implements Runnable {
    public boolean running;
    public PortalClient pgw;

    /**
     * portalPipe.start runs the whole activation or login sequence on this thread, so the receive
     * loop begins only after it returns.
     */
    public void run() {
      running = true;
      portalPipe.start();
      while (running) {
        // A null from the pipe is skipped, and polling continues until stop clears running.
        Message msg = portalPipe.receiveMessage();
        if (msg != null) {
          receiveMessage(msg);
        }
      }
    }

    public void receiveMessage(Message msg) {
      // Replies to pgw nodes from the portal go back to the portal; everything else is delivered
      // on the local pipe.
      if (isForPgw(msg)) {
        try {
          FcmlPGW processMsg = new FcmlPGW(pipe.getId(), msg, pgw, fpp);
          Fcml response = processMsg.getResponse();

          if (response != null) {
            portalPipe.sendMessage(response);
          }
        } catch (IOException e) {
          logger.error("Failed to receive message for pgw: " + e.getMessage(), e);
        }
      } else {
        pipe.sendMessage(msg);
      }
    }

    public void stop() {
      running = false;
    }

    public PortalMessageReceiver(PortalClient pgw) {
      this.pgw = pgw;
    }
  }

  void init(String newHostname) {
    // The scheme comes from the core.pgw.ssl system property at call time.
    portalPipe.init(newHostname, "true".equals(System.getProperty("core.pgw.ssl")));
  }

  public void run() {
    if (!isRunning())
      return;
    // fpp and domainString are assigned before the pipe and receiver are created and before
    // startReceiving, since the pipe and handleMessage both use them.
    fpp = getFPP();

    domainString = "@" + pipe.getId().getDomain();

    boolean ssl = "true".equals(System.getProperty("core.pgw.ssl"));
    portalPipe = new PortalClientHttpPipe(this, pipe, fpp, ssl);

    pmr = new PortalMessageReceiver(this);
    ThreadUtils.run(pmr, "PortalMessageReceiver");

    startReceiving();
  }

  public void stopClient() {
    // Stops the receiver and portal pipe before the base client.
    stop();
    super.stopClient();
  }
}
