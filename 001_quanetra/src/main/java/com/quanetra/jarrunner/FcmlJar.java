/*
 * Answers queries about the jar runner and reports on it over the messaging layer. Each instance
 * processes one message for the given client id. get on _log returns the contents of jrs.log, get
 * on jar returns the watcher's current URL and progress, and a run request records a jar URL and
 * marks the instance valid. JarRunnerService also uses it to build a broadcast of a status code.
 * getJarURL resolves relative jar URLs against a host read once, for all instances, from a system
 * property.
 */
package com.quanetra.jarrunner;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FcmlJar extends FcmlExecutor
{
    /**
     * Attribute that carries the jar location, next to the object name under which the log is
     * served.
     */
    private final static String JAR_URL = "url";
    private final static String JAR_LOG = "_log";
    
    public final static String METHOD_RUN = "run";
    
    // Prefix for relative jar URLs, built from the system property "core.pgw.host"
    private static String portalUrl = null;
    
    private String url;
    /**
     * Set only by a run request; callers read it through isValid to learn whether url came from
     * such a request.
     */
    private boolean valid = false;
    private ClientId myId = null;
    private JarRunnerService jarSvc;
    
    public boolean isValid()
    {
        return valid;
    }
        
    @Override
    protected boolean handleGet(ClientId from, FluidObject fo)
    {
        // Requests the base executor already handles are left to it; every other get is marked
        // processed here.
        boolean processed = super.handleGet(from, fo);
        if (!processed)
        {
            processed = true;
            
            if (JAR_LOG.equals(fo.getId().getObject()))
            {
                // The log reply is addressed to the requester's client under the _log object, with
                // the file text as character data.
                FluidObject logger = new FluidObject(new ObjectId(from,JAR_LOG));
                logger.putAttribute("type", "log");

                logger.setCdata(getLog());

                addToResponse(from, logger);
            }
            else if ("jar".equals(fo.getId().getObject()))
            {
                // url is refreshed from the watcher so that getJarNode reports the jar currently
                // being handled.
                url = jarSvc.getWatcher().getCurrentUrl();
                FluidObject jar = getJarNode(jarSvc.getWatcher().getCurrentProgress());
                // A progress of 0 gives no node, so nothing is returned for the jar in that case.
                if (jar != null)
                {
                    addToResponse(from, jar);
                }
            }
            else
            {
                // A named object that is not known gets error 6; a get with no object falls
                // through with nothing added.
                if (fo.getId().getObject() != null)
                {
                    addErrorToResponse(from, 6, fo);
                }
            }
        }
        
        return processed;
    }

    private String getLog()
    {
        String ret = "";
        // The log is read from jrs.log in the working directory. A missing file gives an empty
        // string, and a read failure returns what was read so far.
        File logFile = new File("jrs.log");
        if (logFile.exists())
        {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[1024];

            FileReader fr = null;
            try
            {
                fr = new FileReader("jrs.log");

                int c;
                // read returns the number of chars it filled, so only that part of the buffer is
                // appended.
                while ((c = fr.read(buf)) != -1)
                {
                    sb.append(buf, 0, c);
                }
            }
            catch (IOException e)
            {
            }
            finally
            {
                try
                {
                    // Closed in finally so the reader is released even after a read error.
                    if (fr != null) fr.close();
                }
                catch (IOException e)
                {
                }
            }
            ret = sb.toString();
        }

        return ret;
    }

    
    public String getJarURL()
    {
        if (url.startsWith("http") || url.startsWith("file://"))
        {
            return url;
        }
        else
        {
            if (portalUrl == null)
            {
                return url;
            }
            else
            {
                return portalUrl + url;
            }
        }
    }

    private FluidObject getJarNode(int status)
    {
        // Status 0 means there is nothing to report, so callers get null.
        if (status == 0)
        {
            return null;
        }
        
        // The node is an is reply on the jar object of this client's own domain and client.
        FluidObject response = new FluidObject(new MethodId(new ObjectId(new ClientId(myId.getDomain(),myId.getClient()), "jar"), "is"));
        
        if (url == null)
        {
            // A URL that is not known is sent as an empty attribute.
            url = "";
        }
        
        response.putAttribute(JAR_URL, url);
        response.putAttribute("status", Integer.toString(status));
        
        String statusText = null;
        // Status codes from JarRunnerThread map to readable text; a code not listed here is sent
        // with its number only and no text attribute.
        switch (status)
        {
            case JarRunnerThread.JAR_DOWNLOADING:
                statusText = "Downloading";
                break;
            
            case JarRunnerThread.URL_RECEIVED_AND_VERIFYING:
                statusText = "Verifying";
                break;
                
            case JarRunnerThread.JAR_VERIFIED_BEGINNING_TO_RUN:
                statusText = "Running";
                break;
                
            case JarRunnerThread.JAR_EXECUTION_COMPLETE:
                statusText = "Succeeded";
                break;
                
            case JarRunnerThread.JAR_ALREADY_RUNNING:
                statusText = "Jar already running";
                break;

            case JarRunnerThread.COULD_NOT_DOWNLOAD_JAR:
                statusText = "Error Downloading";
                break;
                
            case JarRunnerThread.JAR_SIGNATURE_COULD_NOT_BE_VERIFIED:
                statusText = "Error verifying jar signature";
                break;
                
            case JarRunnerThread.MALFORMED_JAR_URL:
                statusText = "Malformed URL";
                break;
                
            case JarRunnerThread.JAR_MANIFEST_MISSING_MAIN_CLASS:
                statusText = "No Main-Class specified";
                break;

            case JarRunnerThread.UNABLE_TO_LOAD_MAIN_CLASS:
                statusText = "Error loading run or main method";
                break;
                
            case JarRunnerThread.UNABLE_TO_INVOKE_MAIN_CLASS_MAIN_METHOD:
                statusText = "Error invoking run or main method";
                break;
                
            case JarRunnerThread.ERROR_RETURNED_BY_RUN_METHOD:            
                statusText = "Error returned by run method";
                break;
                
            case JarRunnerThread.FAILED_TO_DOWNLOAD_FIRMWARE:
                statusText = "Failed to download firmware for upgrade";
                break;
                
            case JarRunnerThread.FAILED_TO_DETERMINE_HOST:
                statusText = "The CP failed to determine its server host";
                break;
                
            case JarRunnerThread.FAILED_TO_DOWNLOAD_PIVOT:    
                statusText = "Failed to download pivot file";
                break;
                
            case JarRunnerThread.FAILED_TO_SAVE_CONFIG:   
                statusText = "Failed to save control point configuration";
                break;
        }
        if (statusText != null)
        {
            response.putAttribute("text", statusText);
        }
        
        return response;
    }
    
    public Fcml generateResponse(int status) throws IOException
    {
        // Broadcast the jar status
        FluidObject jarStatus = getJarNode(status);
        
        // The status node is wrapped in a broadcast node built for this client, rather than in a
        // reply to one sender.
        Fcml broadcast = getBroadcastNode(myId);
        broadcast.addChild(jarStatus);
        
        return broadcast;
    }
    
    protected boolean handleCustom(FluidObject fo)
    {
        // run takes the jar URL from its url attribute; nothing is started here, only url and
        // valid are set.
        if (fo.getId().getMethod().equals(METHOD_RUN))
        {
            url = fo.getAttributeValue(JAR_URL);
            valid = true;
            
            return true;
        }
        else
        {
            // Other custom methods get error 6 when they name an object and error 7 when they do
            // not.
            if (fo.getId().getObject() != null)
            {
                addErrorToResponse(myId, 6, fo);
            }
            else
            {
                addErrorToResponse(myId, 7, fo);
                return false;
            }
        }
        
        return false;
    }
    
    public FcmlJar(ClientId myId, Message msg, JarRunnerService jarSvc) throws IOException
    {
        super(msg);
        
        this.myId = myId;
        this.jarSvc = jarSvc;

        process(myId);
        
        // portalUrl is static and filled on the first construction, so later instances keep the
        // host read at that time.
        if (portalUrl == null)
        {
            portalUrl = "http://"+System.getProperty("core.pgw.host");
        }
    }
}
