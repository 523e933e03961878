/*
 * Keeps the gateway's link to the portal. start runs doInitialize on the caller's thread: after a
 * pause and a serial-number request over the local pipe, it loops in activate when no
 * core.pgw.password property is set, or in doStandardPortalLogin otherwise, until linked, stopped
 * or the core is restarted. Progress reaches PortalClientPipeListener objects through the fire
 * methods. Messages given to sendToPortal before login are held in msgQueue and flushed by the
 * login loop; the connected flag set there decides between sending and queueing.
 */
package com.quanetra.pgw;

import com.quanetra.commons.ActivateMessage;
import com.quanetra.commons.AuthenticateMessage;
import com.quanetra.commons.ClientHttpPipe;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.FluidPermanentProperties;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * HTTP pipe to the portal. Activates the control point when it has no portal credentials yet,
 * otherwise logs in and authenticates, retrying until connected.
 */
public class PortalClientHttpPipe extends ClientHttpPipe {
  private final Logger logger = LoggerFactory.getLogger(PortalClientHttpPipe.class);

  public static interface PortalClientPipeListener {
    void notConnecting();

    void connecting();

    void notActivated();

    void connected();

    void stop();
  }

  /**
   * Listener access is synchronized on the set itself.
   */
  private final Set listeners = new HashSet();

  /**
   * Set false at each doInitialize and true only when the portal answers an init request with an
   * InitMessage.
   */
  private boolean connected;

  private FluidPermanentProperties fpp;

  private ClientPipe pipe;

  /**
   * Holds at most 100 messages awaiting a connection, oldest first.
   */
  private ArrayList msgQueue = new ArrayList();

  /**
   * Cleared once by stop; each retry loop tests it.
   */
  private boolean running = true;

  public Message receiveMessage() {
    return (Message) receiveQueue.dequeueMessageWait();
  }

  /**
   * The loop repeats only when sendMessage throws IllegalStateException: the link is marked
   * interrupted and the send retried while running. When not connected the message is queued; a
   * 101st queued message pushes out the first.
   */
  public void sendToPortal(Message msg) {
    while (running) {
      try {
        if (connected) {
          sendMessage(msg);
          break;
        }

        synchronized (msgQueue) {
          msgQueue.add(msg);

          // throw away oldest msg if top of queue hit
          if (msgQueue.size() > 100) {
            msgQueue.remove(0);
          }

          break;
        }
      } catch (IllegalStateException ise) {
        logger.warn(ise.getMessage());
        communicationInterrupted();
      }
    }
  }

  public void stop() {
    if (running) {
      // Listeners are told to stop only on the first call; later calls still reach super.stop.
      running = false;

      if (listeners != null) {
        synchronized (listeners) {
          Iterator iter = listeners.iterator();
          while (iter.hasNext()) {
            ((PortalClientPipeListener) iter.next()).stop();
          }
        }
      }
      listeners.clear();
    }

    super.stop();
  }

  public void addListener(PortalClientPipeListener l) {
    synchronized (listeners) {
      listeners.add(l);
    }
  }

  public void removeListener(PortalClientPipeListener l) {
    synchronized (listeners) {
      listeners.remove(l);
    }
  }

  protected void fireNotConnecting() {
    if (listeners != null) {
      synchronized (listeners) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((PortalClientPipeListener) iter.next()).notConnecting();
        }
      }
    }
  }

  protected void fireConnecting() {
    if (listeners != null) {
      synchronized (listeners) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((PortalClientPipeListener) iter.next()).connecting();
        }
      }
    }
  }

  protected void fireConnected() {
    // setDoneConnecting runs before listeners hear of the connection.
    setDoneConnecting();
    if (listeners != null) {
      synchronized (listeners) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((PortalClientPipeListener) iter.next()).connected();
        }
      }
    }
  }

  protected void fireNotActivated() {
    if (listeners != null) {
      synchronized (listeners) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((PortalClientPipeListener) iter.next()).notActivated();
        }
      }
    }
  }

  public void doInitialize() {
    connected = false;

    // The serial-number request sits between fixed pauses of 1000 ms and 1500 ms, on top of the
    // 1200 ms wait inside getSerialNumber.
    ThreadUtils.sleep(1000);
    getSerialNumber(pipe);
    ThreadUtils.sleep(1500);

    if (hasPortalAccess()) {
      doStandardPortalLogin();
    } else {
      activate();
    }

    // Reached however the chosen loop returns.
    setDoneConnecting();
  }

  private boolean hasPortalAccess() {
    // Only presence is tested, so an empty password still selects the login path.
    return (System.getProperty("core.pgw.password") != null);
  }

  private void activate() {
    // Only logs; the loop below then does not run because running is false.
    if (!running) {
      logger.warn("Portal client already stopped before attempt to activate.");
    }

    int serialNumberTries = 0;
    while (!hasPortalAccess() && running) {
      logger.info("Activating with portal at " + baseUrl);
      // Sent on every attempt; PortalClient broadcasts only the first because it ignores unchanged
      // states.
      fireNotActivated();
      long attemptTime = System.currentTimeMillis();

      try {
        URL url = new URL(baseUrl + "/activate");

        // the serialnumber plug-in is given ten tries; without a serial number the MAC address below stands in for it
        if (getSerialNumber(pipe) == null && ++serialNumberTries < 10) {
          // getSerialNumber is still called on every pass, so each of the first nine misses costs
          // its 1200 ms wait plus this 1000 ms; from the tenth pass on the test falls through.
          ThreadUtils.sleep(1000);
          continue;
        }

        String sn = serialNumber;
        // Without a serial number or a MAC address the attempt is retried after one second.
        if (sn == null || sn.equals("")) {
          sn = IOUtils.getMacAddressString();
          if (sn == null) {
            ThreadUtils.sleep(1000);
            continue;
          }
        }

        ActivateMessage msg = new ActivateMessage();

        // The request carries serialNumber when one is known and mac otherwise, never both.
        if (serialNumber != null && !serialNumber.equals(""))
          msg.putAttribute("serialNumber", serialNumber);
        else
          msg.putAttribute("mac", sn);

        try {
          URLConnection con = sendMessage(url, msg);
          logger.info("Attempting to activate: " + msg.toString());
          String response = readMessage(con);
          // the issued password stays out of the log
          logger.info("Activate response: " + response.replaceAll("password=(\"[^\"]*\"|'[^']*')", "password=\"***\""));
          msg = new ActivateMessage(response);

          String newHostname = msg.getNewPortalHostname();
          String newSSL = msg.getNewPortalSSL();
          // A reply naming a new host or scheme is saved and the pipe reinitialised with it; the
          // loop then retries at once, without waiting.
          if (newHostname != null || newSSL != null) {
            if (newHostname != null && fpp != null) {
              fpp.setProperty("core.pgw.host", newHostname);
            }

            if (newSSL != null && fpp != null) {
              fpp.setProperty("core.pgw.ssl", newSSL);
            }

            logger.info("Restarting activate process with: " + System.getProperty("core.pgw.host"));
            init(newHostname);
          } else if (msg.isActivated()) {
            // Successful activation saves the domain and password, sends a high-urgency log node
            // to vns, then stops this pipe and restarts the core.
            fpp.setProperty("core.conf.domain", msg.getId());
            fpp.setProperty("core.pgw.password", msg.getPassword());
            logger.info("Activated successfully");

            Fcml fcml = new Fcml(pipe.getId());
            fcml.setTo("vns");
            FluidObject sendObj = new FluidObject(new MethodId("new"));
            sendObj.putAttribute("type", "log");
            sendObj.putAttribute("text", "Your Control Point has successfully activated");
            sendObj.putAttribute("urgency", "high");
            fcml.addChild(sendObj);
            pipe.sendMessage(fcml);

            // sleep so client has time to do stuff
            ThreadUtils.sleep(2000);
            stop();
            IOUtils.restartCore();
            ThreadUtils.sleep(3000);
            return;
          } else {
            dontFloodNetwork(10000, attemptTime);
          }
        } catch (IOException e) {
          dontFloodNetwork(10000, attemptTime);
        }
      } catch (MalformedURLException m) {
        // A malformed URL is only logged, and the loop retries with no pause.
        logger.warn("Unable to construct activate url: " + m.getMessage());
      }
    }
  }

  /**
   * Static, so one serial number is shared by all pipes in the process; it is only ever set to a
   * non-empty value.
   */
  private static String serialNumber = null;
  /**
   * Counts calls so the trace lines print for the first two calls, and afterwards only when no
   * serial number was found.
   */
  private static int debugCount = 0;

  private String getSerialNumber(ClientPipe pipe) {
    String sn = null;
    int waitMillis = 1200;
    debugCount++;
    if (debugCount <= 2)
      System.out.println("TRACE: PGW getSerialNumber");

    try {
      // A cached number answers at once; otherwise a _serial_number.get node goes to the
      // serialnumber client of the same domain, and after 1200 ms the serial_number system
      // property is read, not any reply on the pipe.
      if (serialNumber != null && !serialNumber.equals("")) {
        sn = serialNumber;
      } else {
        Fcml fcml =
            new Fcml(pipe.getId(), new ClientId(pipe.getId().getDomain(), "serialnumber").toString(),
                pipe.getId().toString());
        fcml.addChild(new FluidObject(new MethodId("_serial_number.get")));
        System.out.println("PGW -> SN: " + fcml.toString());
        pipe.sendMessage(fcml);
        ThreadUtils.sleep(waitMillis);

        sn = System.getProperty("serial_number");
        if (sn != null && !sn.equals("")) {
          serialNumber = sn;
        }
      }
      if (debugCount <= 2 || sn == null)
        System.out.println("TRACE: PGW SN='" + sn + "'");
      return sn;
    } catch (java.lang.Throwable t) {
      // Any Throwable returns whatever was found so far.
      return sn;
    }
  }

  private void doStandardPortalLogin() {
    if (isDisabled()) {
      return;
    }

    long lastSeekTime = 0;
    // Each pass sends an init request first. Any reply other than an InitMessage starts a two-step
    // authentication that leaves connected false, so the loop sends init again; only an
    // InitMessage reply, a stop, a disabled pipe or a deactivate ends it.
    do {
      fireConnecting();
      long attemptTime = System.currentTimeMillis();

      try {
        // check if already connected
        Message msg;
        InitMessage initMsg = new InitMessage("gateway", null);

        logger.info("Connecting to portal " + initUrl);
        logger.debug("PORTAL/I <- " + initMsg);
        String response = readMessage(sendMessage(initUrl, initMsg));
        logger.debug("PORTAL/I -> " + response);
        msg = Message.createMessage(response);

        if (msg instanceof InitMessage) {
          logger.info("Connected to portal");
          connected = true;

          // An id already held is kept; the portal's id is adopted only the first time.
          if (getId() == null)
            setId(((InitMessage) msg).getId());

          synchronized (msgQueue) {
            // Queued messages go out in arrival order, under the queue lock, before listeners are
            // told of the connection.
            while (msgQueue.size() > 0) {
              sendMessage((Message) msgQueue.remove(0));
            }
          }

          fireConnected();
        } else {
          // Spaces authentication rounds: if the previous one started under 10 s ago, wait 10 s.
          // The first round, with lastSeekTime 0, never waits.
          if (lastSeekTime > (System.currentTimeMillis() - 10000)) {
            ThreadUtils.sleep(10000);
          }
          lastSeekTime = System.currentTimeMillis();

          AuthenticateMessage authMsg = new AuthenticateMessage();
          // The first request only offers the basic type; its reply is logged and not otherwise
          // used.
          authMsg.putAttribute("types", "basic");

          logger.info("Authenticating with portal");
          logger.debug("PORTAL/A <- " + authMsg);
          response = readMessage(sendMessage(authUrl, authMsg));

          logger.debug("PORTAL/A -> " + response);

          // fall back to the MAC address when no serial number is known
          String sn = getSerialNumber(pipe);
          if (sn == null || sn.equals("")) {
            sn = IOUtils.getMacAddressString();
          }

          // Credentials come from the core.conf.domain and core.pgw.password system properties,
          // the same keys activate saves through fpp.
          authMsg =
              new AuthenticateMessage(System.getProperty("core.conf.domain"),
                  System.getProperty("core.pgw.password"), sn);
          logger.debug("PORTAL/A <- " + authMsg);
          response = readMessage(sendMessage(authUrl, authMsg));
          logger.debug("PORTAL/A -> " + response);
          AuthenticateMessage responseMsg = new AuthenticateMessage(response);
          // make sure server has not deactivated
          if ("deactivate".equals(responseMsg.getName())) {
            fpp.remove("core.conf.domain");
            fpp.remove("core.pgw.password");

            stop();
            IOUtils.restartCore();
            ThreadUtils.sleep(5000);
            return;
          }
          // A failed authentication waits through dontFloodNetwork; a successful one loops
          // straight back to the init request.
          if (!"true".equals(responseMsg.getAttributeValue("authenticated"))) {
            dontFloodNetwork(10000, attemptTime);
          }
        }
      } catch (java.net.UnknownHostException uhe) {
        // Unknown hosts and other I/O failures are handled alike.
        logger.warn("Connection to portal failed: " + uhe.getClass().getName() + uhe.getMessage());
        dontFloodNetwork(10000, attemptTime);
      } catch (IOException e) {
        logger.warn("Connection to portal failed: " + e.getClass().getName() + e.getMessage());
        dontFloodNetwork(10000, attemptTime);
      }
    } while (!connected && !isDisabled() && running);
  }

  public void start() {
    // Blocks until doInitialize returns; PortalMessageReceiver.run calls it before its receive
    // loop.
    doInitialize();
  }

  public PortalClientHttpPipe(PortalClientPipeListener l, ClientPipe pipe,
      FluidPermanentProperties fpp, boolean ssl) {
    // The host is read from core.pgw.host when the pipe is built; later changes go through init.
    super(System.getProperty("core.pgw.host"), "gateway", ssl);
    this.fpp = fpp;
    // The creating PortalClient is registered as the first listener.
    addListener(l);
    this.pipe = pipe;
  }
}
