/*
 * Runs as the jar runner agent: it passes incoming messages to a JarWatcher and, after an upgrade,
 * reports the result once the portal connection comes up. The constructor checks for a reflashed
 * marker file under core.data.dir. Only if the marker is there does it create a
 * GatewayNodeMonitor, whose listener calls setConnectionState. run sets a 2-second receive
 * timeout, creates the watcher and starts the monitor before receiving, so handleMessage finds the
 * watcher in place.
 */
package com.quanetra.jarrunner;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.GatewayNodeMonitor;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;

import java.io.File;
import java.io.IOException;

public class JarRunnerService extends CoreClient
{
    public final static String SERVICE_NAME = "jrs";
    public final static String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    private final Logger logger = LoggerFactory.getLogger(JarRunnerService.class);
    
    /**
     * Marker file name appended to core.data.dir; its presence means an upgrade finished, and its
     * content may hold the status code.
     */
    private final static String REFLASH_FILENAME = "/reflashed";

    private JarWatcher watcher = null;
    
    private GatewayNodeMonitor portalMonitor;
    private GatewayNodeMonitor.GatewayNodeListener gwnl;
    /**
     * Ensures the upgrade report is sent at most once per service instance.
     */
    private boolean reflashMessageSent;
    
    public String getServiceName()
    {
        return SERVICE_NAME;
    }
    
    public String getServiceType()
    {
        return SERVICE_TYPE;
    }

    public JarWatcher getWatcher()
    {
        return watcher;
    }

    public void update()
    {
        watcher.update();
    }

    public void handleMessage(Message msg)
    {
        // Messages that the portal monitor accepts are consumed by it; the rest are queued for the
        // watcher.
        if (portalMonitor == null || !portalMonitor.receiveMessage(msg))
        {
            watcher.addMessage(msg);
            // handled as they come too, so steady traffic does not hold the queue back
            watcher.update();
        }
    }

    public void setConnectionState(int connectionState)
    {
        // Only a change to connected triggers the report, and only until the report has been sent
        // once.
        if (GatewayNodeMonitor.STATE_CONNECTED == connectionState && !reflashMessageSent)
        {
            String dataPath = System.getProperty("core.data.dir");
            File reflashedFile = new File(dataPath+REFLASH_FILENAME);
            if (reflashedFile.exists())
            {
                // We have just upgraded, send a message to portal and delete the file
                int status = JarRunnerThread.JAR_EXECUTION_COMPLETE;
                try
                {
                    String txt = IOUtils.readFile(reflashedFile);
                    // The content is trimmed before parsing, so "12\n" yields 12. Content of one
                    // character or less, or text that is not a number, keeps the default
                    // JAR_EXECUTION_COMPLETE.
                    if (txt != null && txt.length() > 1)
                    {
                        status = Integer.parseInt(txt.trim());
                    }
                }
                catch (IOException ex)
                {
                    logger.error("Failed to read "+reflashedFile.getAbsolutePath()+": "+ex.getMessage());
                    ex.printStackTrace();
                }
                catch (NumberFormatException ex)
                {
                    // go with the default status
                }

                logger.info("Attempting to send JAR completion message, code = "+status);

                try
                {
                    // An empty <fcml/> message gives an FcmlJar with nothing to process, used only
                    // to build the broadcast for this client.
                    FcmlJar jarNode = new FcmlJar(pipe.getId(), new Fcml("<fcml/>"), this);
                    Fcml response = jarNode.generateResponse(status);
                    if (response != null)
                    {
                        pipe.sendMessage(response);
                    }
                    logger.info("JAR completion message sent.");
                }
                catch (IOException ex)
                {
                }

                // Deleting the marker means a restart no longer creates a monitor; the flag and
                // the dropped listener stop any repeat in this run.
                reflashedFile.delete();
                reflashMessageSent = true;
                gwnl = null;
            }
        }
    }
    
    public void run()
    {
        if (isRunning())
        {
            logger.debug("JAR Runner Service started");

            // Receive timeout in milliseconds.
            pipe.setReceiveTimeout(2000L);

            // Created before startReceiving because handleMessage calls the watcher directly.
            watcher = new JarWatcher(pipe, this);
            if (portalMonitor != null)
            {
                portalMonitor.start(pipe);
            }
            startReceiving();
        }
    }

    public JarRunnerService()
    {
        String dataPath = System.getProperty("core.data.dir");
        File reflashedFile = new File(dataPath+REFLASH_FILENAME);
        // Without the marker no monitor exists, so handleMessage sends every message to the
        // watcher.
        if (reflashedFile.exists())
        {
            // Watch the portal connection so the upgrade result can be reported once connected
            portalMonitor = new GatewayNodeMonitor();
            
            gwnl = new GatewayNodeMonitor.GatewayNodeListener()
            {
                public void statusChanged(int connectionState)
                {
                    setConnectionState(connectionState);
                }
            };
            portalMonitor.addListener(gwnl);
        }
    }

}
