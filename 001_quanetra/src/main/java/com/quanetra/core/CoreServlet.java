/*
 * Carries messages over HTTP through four paths. /init builds a ServerHttpPipe for the client,
 * keeps it in the HTTP session and registers it with the MessageRouter. /send queues a posted
 * message on the router, /receive long-polls the session's pipe for one outgoing message, and
 * /authenticate always answers authenticated=true. Because the pipe lives in the session, /send
 * and /receive work only after /init on that same session; otherwise they reply with a 401
 * AuthenticateMessage body under HTTP status 200.
 */
package com.quanetra.core;

import com.quanetra.commons.AuthenticateMessage;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The Core servlet provides an http interface to the ER. The ER requires a
 * client identification parameter on the url, which the servlet uses to acquire
 * the connection used to send messages to the client. CoreServlet receives
 * messages from the client synchronously and send replies to the client via a
 * ready messages request. This create a virtual asynchronous process.
 */

public class CoreServlet extends HttpServlet
{
	private final Logger logger = LoggerFactory.getLogger(CoreServlet.class);
	private static final int SESSION_TIMEOUT_MINUTES = 3;

	/**
	 * A /receive request without this parameter falls through to the 401 reply even when its
	 * session and pipe are valid.
	 */
	private final static String PARAMETER_CLIENT_ID = "n";
	private static final String ATTRIBUTE_SERVER_HTTP_PIPE = "server_http_pipe";
	/**
	 * With the 20 ms sleep per empty poll, 5000 loops bound one /receive wait to roughly 5000 × 20
	 * ms = 100 seconds.
	 */
	private final static int MAX_LOOPS = 5000;

	/**
	 * Closing the stream in finally commits the response, so respond can be used once per request
	 * and any later setStatus has no effect; the IllegalStateException thrown when the output
	 * stream cannot be obtained or written is rethrown as IOException.
	 */
	protected void respond(HttpServletResponse servletResponse, Message message) throws IOException
	{
		ServletOutputStream stream = servletResponse.getOutputStream();
		try
		{
			stream.write(message.toString().getBytes());
			stream.flush();			
		} catch ( IllegalStateException e)
		{
			throw new IOException( e.getMessage());
		} finally {
			stream.close();
		}
	}
	
	protected String getMessage(HttpServletRequest servletRequest) throws IOException
	{
		return IOUtils.readUntilEOF(servletRequest.getInputStream());
	}
	
	public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException
	{
		servletResponse.setContentType("text/xml");
		
		String pathInfo = servletRequest.getPathInfo();
		if("/send".equals(pathInfo))
		{			
			receiveMessage(servletRequest, servletResponse);
		}
		else if("/receive".equals(pathInfo))
		{
			sendMessage(servletRequest, servletResponse);
		}		
		else if("/init".equals(pathInfo))
		{
			// An IOException from init is swallowed here, so the client gets whatever status and
			// body were already written.
			try
			{
				init(servletRequest, servletResponse);
			} catch ( IOException e)
			{
			}
		}		
		else if("/authenticate".equals(pathInfo))
		{
			authenticate(servletRequest, servletResponse);
		}
		else
		{
			servletResponse.setStatus(404);
		}
	}

	private void authenticate(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
	{
		try
		{
			servletResponse.setStatus(200);
			Message message = new AuthenticateMessage();
			message.putAttribute("authenticated", "true");
			respond(servletResponse, message);
		} catch(IOException e)
		{
			logger.error("Core servlet failed to authenticate: " + e.getMessage(), e);
		}
	}
	
	private void init(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException
	{
		String message = getMessage(servletRequest);
		String clientId = null;
		String type = null;

		// An empty body skips all pipe setup and returns an empty 200 response.
		if(!"".equals(message)) {
			// clientId is still null at this point, so this log line always starts with "null".
			if(logger.isDebugEnabled()) logger.debug(clientId+ "/I -> " + message);

			InitMessage init = new InitMessage(message);
			ClientId id = new ClientId(System.getProperty( "core.conf.domain"), init.getClientId());
			type = init.getType();
			
			HttpSession session = servletRequest.getSession(false);
			// A missing or invalid session gets a fresh one; an existing session has its previous
			// pipe stopped first, so each session keeps at most one live pipe.
			if(session == null || !servletRequest.isRequestedSessionIdValid())
			{
				session = servletRequest.getSession(true);

				if(logger.isDebugEnabled()) logger.info("Created new session "+session.getId()+" for "+id);
			} else
			{
				final HttpSession oldSession = session;
				ServerHttpPipe pipe = (ServerHttpPipe)oldSession.getAttribute(ATTRIBUTE_SERVER_HTTP_PIPE);
				if(pipe != null)
				{
					pipe.stop();
				}
			}			
			
			final ServerHttpPipe pipe = new ServerHttpPipe(id, type, session);
			if(logger.isDebugEnabled()) logger.info("Added pipe for " + id);
			session.setAttribute(ATTRIBUTE_SERVER_HTTP_PIPE, pipe);
			MessageRouter.getInstance().addPipe(pipe);
			
			// Setting this attribute again on a later /init unbinds the previous listener, which
			// removes the previous pipe from the router; session invalidation after the idle
			// timeout removes the current pipe the same way.
			session.setAttribute("expirationlistener", new HttpSessionBindingListener() {
				public void valueBound(HttpSessionBindingEvent event) {
				}
				
				public void valueUnbound(HttpSessionBindingEvent event) {
					MessageRouter.getInstance().removePipe(pipe);
				}
			});
			// 3 × 60 = 180 seconds of inactivity before the container invalidates the session.
			session.setMaxInactiveInterval(SESSION_TIMEOUT_MINUTES*60); // Session invalidates if idle for 3 minutes

			InitMessage initMessage = new InitMessage(type, id.getClient());
			initMessage.putAttribute("domain", id.getDomain());
			if(logger.isDebugEnabled()) logger.debug(id+ "/I <- " + initMessage);
			respond(servletResponse, initMessage);
		}
		servletResponse.setStatus(200);
	}
	
	private void sendMessage(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
	{
		HttpSession session = servletRequest.getSession(false);
		String clientId = servletRequest.getParameter(PARAMETER_CLIENT_ID);
		boolean sent = false;
		
		if(session != null && servletRequest.isRequestedSessionIdValid())
		{
			ServerHttpPipe pipe = (ServerHttpPipe)session.getAttribute(ATTRIBUTE_SERVER_HTTP_PIPE);
		
			// Sending is attempted only when the pipe exists, is still valid and a client ID
			// parameter is present.
			if(pipe != null && pipe.isValid() && clientId != null)
			{				
				sent = true;
				waitOnReceive(servletRequest, servletResponse, pipe, clientId);
			}
		} else
		{			
			logger.warn("rejecting "+ clientId + "/R - no session");
		}
		// Failures are reported in the body as result=401 while the HTTP status stays 200, so
		// clients must read the result attribute.
		if( ! sent ) {
			try
			{
				servletResponse.setStatus(200);
				respond(servletResponse, needAuthentication());
			}catch ( IOException e) {
				logger.error( "Core servlet failed to send response for authentication: " + e.getMessage());
			}
		}
	}
	
	private AuthenticateMessage needAuthentication()
	{
		AuthenticateMessage authenticateMessage = new AuthenticateMessage();
		authenticateMessage.putAttribute("result", "401");
		authenticateMessage.putAttribute("description", "Unauthorized");
		return authenticateMessage;
	}

	private void waitOnReceive(HttpServletRequest servletRequest, HttpServletResponse servletResponse, ServerHttpPipe pipe, String clientId)
	{
		// The loop ends when a message arrives, the pipe turns invalid, MAX_LOOPS passes, or the
		// pipe's receive number no longer equals the one returned here.
		int receiveNum = pipe.startReceive();
		Message message = null;
		int i = 0;
		
		do
		{
			message = pipe.getMessageToSend();

			if(message == null)
			{
				ThreadUtils.sleep(20);
			}
		} while(pipe.isValid() && message == null && pipe.getReceiveNum() == receiveNum && ++i < MAX_LOOPS);
		if(message != null)
		{
			try
			{
				respond(servletResponse, message);				
			} catch ( IOException e)
			{
				// If writing fails, the message is given back to the pipe's sendMessage instead of
				// being dropped.
				pipe.sendMessage(message);
			}
		}
		// When no message came, the client gets an empty 200 and is expected to poll again.
		servletResponse.setStatus(200);
	}	

	private void receiveMessage(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException
	{
		HttpSession session = servletRequest.getSession(false);
		String messageStr = getMessage(servletRequest);
		// a session whose pipe was stopped (disconnect) must init again
		ServerHttpPipe pipe = session != null ? (ServerHttpPipe)session.getAttribute(ATTRIBUTE_SERVER_HTTP_PIPE) : null;
		// A valid session without any pipe is still accepted; only a pipe that exists but is no
		// longer valid forces the 401 reply.
		if(session != null && servletRequest.isRequestedSessionIdValid() && (pipe == null || pipe.isValid())) {
		    logger.debug("/S -> "+messageStr);
			if(messageStr.length() > 0) {
				try
				{
					Message message = Message.createMessage(messageStr);
					// Parse errors are only logged, and the request still ends with status 200.
					MessageRouter.getInstance().queueMessage(message, null);
				}catch(IOException e) {
					logger.warn(e.getMessage());
				}
			}
			servletResponse.setStatus(200);
		}
		else {
			logger.warn("rejecting/S - no session: "+messageStr);
			try
			{
				servletResponse.setStatus(200);
				respond(servletResponse, needAuthentication());
			}catch ( IOException e) {
				logger.error( "Core servlet failed to send authentication required response: " + e.getMessage());
			}
		}						
	}	
}
