/*
 * Answers one message addressed to the gateway plugin; the constructor stores the shared
 * PortalClient and property store, runs the inherited process, and the caller then reads
 * getResponse. The handlers report the portal host and scheme and the gateway status taken from
 * PortalClient.getState. They also save a new host or scheme and reinitialise the portal pipe, and
 * pass connection-loss and subscription calls on to PortalClient.
 */
package com.quanetra.pgw;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidPermanentProperties;
import com.quanetra.commons.GatewayNodeMonitor;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.IOException;

class FcmlPGW extends FcmlExecutor {
  private static final Logger logger = LoggerFactory.getLogger(FcmlPGW.class);
  /**
   * handleConfig writes and handleSet reads these same two attribute names, so a _config node uses
   * one vocabulary in both directions.
   */
  static final String HOSTNAME_ATTRIBUTE = "hostname";
  static final String SCHEME_ATTRIBUTE = "scheme";

  private PortalClient pgw;
  private FluidPermanentProperties fpp;

  protected void handleConfig(ClientId id, FluidObject getNode) {
    FluidObject config = getConfigNode(id);
    config.putAttribute(HOSTNAME_ATTRIBUTE, System.getProperty("core.pgw.host"));
    // Only the exact string "true" gives "https"; an unset or any other value gives "http".
    config.putAttribute(SCHEME_ATTRIBUTE,
        "true".equals(System.getProperty("core.pgw.ssl")) ? "https" : "http");
    addToResponse(id, config);
  }

  protected boolean handleGet(ClientId from, FluidObject getNode) {
    // When the base class has already handled the node, this returns false without adding the
    // _gateway status.
    if (super.handleGet(from, getNode))
      return false;

    String method = getNode.getId().getObject();

    if (method == null)
      return false;

    if (method.equals("_gateway")) {
      MethodId methodId = new MethodId(new ObjectId(from, "_gateway"), "is_all");
      FluidObject state = new FluidObject(methodId);
      state.putAttribute("type", "system");
      // The state value indexes STATUS_STRING directly, so it has to be one of the
      // GatewayNodeMonitor state constants.
      state.putAttribute("status", GatewayNodeMonitor.STATUS_STRING[pgw.getState()]);
      addToResponse(from, state);
      return true;
    }

    return false;
  }

  protected void handleSet(FluidObject setNode) {
    String method = setNode.getId().getObject();

    if (!"_config".equals(method))
      return;

    String hostname = setNode.getAttributeValue(HOSTNAME_ATTRIBUTE);
    String scheme = setNode.getAttributeValue(SCHEME_ATTRIBUTE);
    boolean initNeeded = false;

    // Only "http" or "https" is accepted, stored as "false" or "true"; without a property store
    // nothing is saved and no reinit follows.
    if (scheme != null && ("http".equals(scheme) || "https".equals(scheme))
        && fpp != null) {
      fpp.setProperty("core.pgw.ssl", Boolean.toString("https".equals(scheme)));
      initNeeded = true;
    }
    if (hostname != null && fpp != null) {
      fpp.setProperty("core.pgw.host", hostname);
      initNeeded = true;
    }
    if (initNeeded) {
      // Runs once however many values changed; hostname is passed as received, so it is null when
      // only the scheme was sent.
      pgw.init(hostname);
    }
  }

  protected boolean handleCustom(FluidObject method) {
    String methodName = method.getId().getMethod();

    if ("lost_connection".equals(methodName)) {
      pgw.communicationInterrupted();
    } else if ("subscribe".equals(methodName)) {
      String from = fcmlNode.getFrom();
      String types = method.getAttributeValue("types");

      // A subscribe without a sender or a types list is reported as unhandled.
      if (from == null || types == null) {
        return false;
      }
      pgw.subscribe(from, types);
    } else if ("unsubscribe".equals(methodName)) {
      String from = fcmlNode.getFrom();

      if (from == null) {
        return false;
      }
      pgw.unsubscribe(from);
    } else {
      return false;
    }
    return true;
  }

  public FcmlPGW(ClientId from, Message msg, PortalClient pgw,
      FluidPermanentProperties fpp) throws IOException {
    super(msg);
    this.fpp = fpp;
    this.pgw = pgw;

    // pgw and fpp are assigned before process is called, since the handle methods dereference
    // them.
    process(from);
  }
}
