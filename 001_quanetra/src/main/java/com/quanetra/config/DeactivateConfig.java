/*
 * Sends a deactivation trigger to the portal when a multipart form post reaches this page. Its
 * state lives in static fields shared by every instance. Once a triggering post has run, the
 * stored client makes the page ask for a two-second refresh. The page itself prints no content.
 */
package com.quanetra.config;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.MethodId;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class DeactivateConfig implements ConfigPage {
    
    private static String deactivateStatus;
    private static MessageSender deactivateClient = null;
    private static String filePath = null;
    
    public DeactivateConfig() 
    {
    }
    
    public String getMenuName() { 
        System.out.println("TRACE: DeactivateConfig getMenuName");
        return "Deactivate"; 
    }
    
    public String getPageName() { 
        System.out.println("TRACE: DeactivateConfig getPageName");
        return "deactivate"; 
    }
    
    public String getRefreshRate() { 
         System.out.println("TRACE: DeactivateConfig getRefreshRate");
         // The client is non-null only after handleCPDeactivate has run with start true, and
         // nothing here resets it.
         return (deactivateClient != null) ? "2" : null;
    }
    
    public void printPage(PrintWriter out) {    
    }

    public boolean isActive(String routerResponse) { 
         System.out.println("TRACE: DeactivateConfig isActive");
        return true;
    }
    
    private boolean isCPDeactivateRequest(HttpServletRequest request) {
        String val = request.getContentType();

        System.out.println("TRACE: DeactivateConfig isCPDeactivateRequest");
        // Only a multipart/form-data content type counts as a deactivation request; any other post
        // is just reprinted.
        return val != null && val.indexOf("multipart/form-data") > -1;
    }

    public int handleClick(HttpServletRequest request) throws IOException, ServletException {
        System.out.println("TRACE: DeactivateConfig handleClick");
        if (isCPDeactivateRequest(request)) {
            handleCPDeactivate(request, true);
        }
        
        return ConfigPage.HANDLED_NOW_PRINT;
    }

public void handleCPDeactivate(HttpServletRequest request, boolean start) throws IOException {      
     // each request has its own client; the field keeps only the one a page keeps open
     MessageSender client = new MessageSender("deactivateTrig");
     // With start true the client is stored and left running; with start false it is stopped after
     // sending.
     if (start) deactivateClient = client;

     System.out.println("TRACE: DeactivateConfig handleCPDeactivate");
     runDeactivate(client); 
         
    // The status is set right after sending, without waiting for any reply from the portal.
    deactivateStatus = "CP deactivated";
    
    if (!start) {
       client.stop();
    }
}

private void runDeactivate(MessageSender sender) {
    System.out.println("TRACE: DeactivateConfig runDeactivate");
    
    ClientId id = sender.getId();
    // The message is addressed to deactivateTrig at portal rather than to a service in the
    // sender's domain, and it carries no tracer.
    Fcml deactivMsg = new Fcml(id, "deactivateTrig@portal");
    FluidObject fo = new FluidObject(new MethodId("deactivateTrig"));
    // this gateway's own password, which the portal issued to it
    fo.putAttribute("auth", System.getProperty("core.pgw.password"));
      
    deactivMsg.addChild(fo);  
    sender.doSendMessage(deactivMsg);          
}
    
   public void refresh() {
       System.out.println("TRACE: DeactivateConfig refresh");        
   }
}
