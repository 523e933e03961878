package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MessageQueue;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Subscribe;
import com.quanetra.commons.Subscriber;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MessageRouter implements Runnable
{
	private final Logger logger = LoggerFactory
			.getLogger(MessageRouter.class) ;

    public static final String ATTRIBUTE_MESSAGES = "messages" ;
    public static final String ATTRIBUTE_QUEUED = "queued" ;
    public static final String ATTRIBUTE_MAX_QUEUED = "max_queued" ;
    public static final String ATTRIBUTE_CONNECTION = "connection" ;
    public static final String ATTRIBUTE_IDLE = "idle" ;

    private static MessageRouter INSTANCE ;

    // Set here, before the routing thread starts, so a stop() right after start() is not undone.
    private volatile boolean running = true ;
    private volatile boolean stopped ;

    private MessageQueue routerQueue ;

    // pipes of tap clients, which receive every routed message
    private final Set tapclients = new HashSet() ;

	// maps a client id to ServerPipe
	private final Map idToPipeMap = new HashMap() ;

	private static final Object GATEWAY_LOCK = new Object() ;
	private static final Object TAP_LOCK = new Object() ;

	private ServerPipe gateway = null ;

	// snapshot of all pipes so they can be iterated without locking the map
	private ServerPipe[] allPipes = new ServerPipe[0] ;
	private final Object PIPE_ARRAY_LOCK = new Object() ;


	/**
	 *
	* (API) Get the single instance of this <code>MessageRouter</code>.
	*
	* <br><br>
	*
	* @return Single instance of this <code>MessageRouter</code> object.
	*/
	public static MessageRouter getInstance()
	{
		// Returns null until start() has run.
		if (INSTANCE == null){
			System.out.println ("MessageRouter.getInstance() called before start() (or after stop())") ;
        }

		return INSTANCE ;
	}


	/**
	 *
	* (API) Creates and runs the single instance of the router
	* as a thread in this VM.
	*/
	public static void start(){

        // Only a running instance is stopped. Either way the old instance is replaced.
        if (INSTANCE != null && INSTANCE.isRunning()){
            stop() ;
        }

		INSTANCE = new MessageRouter() ;
	}


	/**
	 *
	* (API) Stops the single instance of the router running in this VM
	* (if any). Queued messages are discarded and this call waits until
	* the routing thread has finished.
	*/
	public static void stop(){

        if (INSTANCE != null){
            // The queue is cleared before the flag drops, so pending messages are discarded rather
            // than routed.
            INSTANCE.clear() ;
            INSTANCE.running = false ;

            // The routing thread only sees the flag when a dequeue returns, so this poll can last
            // about as long as the queue timeout.
            while( !INSTANCE.stopped ){
                ThreadUtils.sleep( 100 ) ;
            }

        }
	}

    public void clear()
    {
        routerQueue.clear() ;
    }

	/**
	 *
	* (API) Returns boolean flag indicating
	* whether the router is currently running.
	*/
	public boolean isRunning(){
        return running ;
	}


    public void queueMessage( Message message, ServerPipe from )
    {
        routerQueue.queueMessage( new MessageHolder( message, from ) ) ;
    }


	/**
	 *
	* Implements <code>Runnable</code>.
	*/
    public void run()
    {
        while (running)
        {
            MessageHolder messageHolder =
                    (MessageHolder) routerQueue.dequeueMessageWait() ;
            // Nothing arrived before the timeout; go round and recheck running.
            if( messageHolder == null ){
                continue ;
            }
            if ( CoreSecurity.authorizedToSendMessage( messageHolder.message ) )
            {
                routeMessage( messageHolder ) ;
            }
            else
            {
                System.out.println("Discarding unauthorized message for send:" +
                        messageHolder.message.toString());
            }
        }

        stopped = true ;
	}


	private void routeMessage( MessageHolder messageHolder )
	{
        try
        {
            FcmlExecutor executor = new FcmlExecutor(messageHolder.message);

            ClientId from = executor.getFrom() ;

            logger.debug(messageHolder.message.toString());

            if( from != null ){
                ClientId[] toList = executor.getTo() ;

                if( toList == null ){
                    // A message without a TO list is broadcast. The identity check marks messages
                    // that arrived on the gateway pipe, so they are not sent back to it.
                    broadcastMessage( from, messageHolder.message,
                        gateway == messageHolder.from ) ;
                } else {
                    sendMessageToMultipleDestinations( from, toList,
                        messageHolder.message, gateway == messageHolder.from ) ;
                }
            } else {
                logger.warn("Message ignored because missing FROMSPEC: " + messageHolder) ;
            }

        } catch (IOException ioex){
            // FCML isn't correctly formed...
            logger.warn("Message missing FCML tag - " + messageHolder) ;
        }
	}


    private void sendMessageToMultipleDestinations( ClientId from,
            ClientId[] toList, Message message, boolean fromGateway )
    {
        boolean sendToGateway = false ;
        boolean sendToAllClients = false ;

        for( int i=0; i<toList.length; i++ ){
            ClientId to = toList[i] ;
            if( from.equals( to ) ){
                continue ;
            }

            String domain = to.getDomain() ;
            // A null domain or one equal to core.conf.domain is local; before activation the
            // clients write the unset domain as "null" ("router@" + null). Any other domain goes
            // only to the gateway, and only if the message did not come in through it, so it is
            // never echoed back.
            if( domain != null &&
                !domain.equals(String.valueOf(System.getProperty("core.conf.domain"))) ){
                if( domain != null && !fromGateway ){
                    sendToGateway = true ;
                }

                continue ;
            }

            String client = to.getClient() ;

            // no client means send to all
            if( client == null ){
                sendToAllClients = true ;
                continue ;
            }

            ServerPipe pipe = getPipeForClient( client ) ;
            if( pipe != null ){
                if (CoreSecurity.authorizedToReceiveMessage(message)) {
                    pipe.sendMessage(message);
                } else {
                System.out.println("Discarding unauthorized message for receive:" +
                    message.toString());
                }
            }

            // tap client doesn't need to be explicitly listed to receive messages
            sendToTapClients( message ) ;
        }

        // A destination with no client name makes the message go everywhere. The broadcast then
        // reaches the gateway too unless the message came from it, so the separate gateway send is
        // skipped.
        if( sendToAllClients ){
            broadcastMessage( from, message, fromGateway ) ;
        } else if( sendToGateway ){
            synchronized( GATEWAY_LOCK ){
                if( gateway != null ){
                    gateway.sendMessage( message ) ;
                    sendToTapClients( message ) ;
                }
            }
        }
    }


	private void broadcastMessage( ClientId from, Message message,
							boolean fromGateway )
	{
        synchronized (PIPE_ARRAY_LOCK)
        {
		    // The loop also stops at the first null. When the map shrinks, toArray reuses the
		    // larger array and nulls the slot after the last pipe, so three pipes minus one leaves
		    // [a, b, null].
		    for( int i=0; i<allPipes.length && allPipes[i] != null; i++ ){
			    if( from.equals( allPipes[i].getId() ) ){
				    continue ;
                }

			    if( fromGateway && gateway == allPipes[i] ){
				    continue ;
                }

			    allPipes[i].sendMessage( message ) ;
		    }

		    sendToTapClients( message ) ;
        }

        // Outside the pipe array lock: it takes the map's lock, which addPipe holds before that one.
        sendToSubscribers( message );
	}

    /**
     * Send a message to any clients that are subscribing to the specific
     * message type contained in the message.
     *
     * @param message
     */
    private void sendToSubscribers(Message message) {
        ArrayList subscribers = null;
        try {
            Fcml fcml = (Fcml) message;
            ArrayList<FluidObject> docs = (ArrayList<FluidObject>)message.getChildren();
            // Only the first child document whose type has a non-null subscriber list chooses the
            // subscribers. Later documents are not looked at.
            for (int i = 0; i < docs.size(); i++) {
                String className = docs.get(i).getAttributeValue("type");
                if (className != null && className.length() > 0) {
                    subscribers = Subscribe.getInstance().
                        listAllScubscribersOfType(className);
                    if (subscribers != null) {
                        break;
                    }
                }
            }

            if (subscribers != null){
                for (int q=0; q<subscribers.size(); q++) {
                    Subscriber subscriber = (Subscriber)subscribers.get(q);

                    ClientId id = new ClientId(subscriber.getFrom());
                    // Each subscriber gets its own copy addressed to it; the broadcast stays as it is.
                    fcml = new Fcml(message.toString());
                    fcml.setTo(id);
                    // Subscribers in the portal domain or a ui domain are reached through the
                    // gateway. Without a gateway they are skipped.
                    if ("portal".equals(id.getDomain()) || (id.getDomain() != null && id.getDomain().startsWith("ui"))){
                        if (gateway != null) {
                            gateway.sendMessage(fcml);
                        }
                        continue;
                    }
                    ServerPipe pipe = getPipeForClient(id.getClient());
                    if (pipe != null) {
                        if (CoreSecurity.authorizedToReceiveMessage(fcml)) {
                            pipe.sendMessage(fcml);
                        } else {
                            System.out.println(
                                "Discarding unauthorized subscriber message:" +
                                fcml.toString());
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            logger.error("Subscription error : " + e.getMessage());
        }
    }


	private void sendToTapClients( Message message )
	{
		synchronized( TAP_LOCK ){
			Iterator iter = tapclients.iterator() ;
			while( iter.hasNext() ){
				ServerPipe tapPipe = ( ServerPipe ) iter.next() ;
				tapPipe.sendMessage( message ) ;
			}
		}
	}


	/**
	 *
	* Used by ServerPipe to register its connection with the router.
	*/
	public void addPipe( ServerPipe pipe )
	{
		ClientId id = pipe.getId() ;

		if( "tap".equals( pipe.getType() ) ){
			synchronized( TAP_LOCK ){
				tapclients.add( pipe ) ;
            }
		} else {
            synchronized( idToPipeMap ){
                // Pipes are keyed by client name. A second pipe with the same name takes the
                // earlier one's place in the map.
                idToPipeMap.put( id.getClient(), pipe ) ;
                synchronized( PIPE_ARRAY_LOCK ){
                    // Passing the current array lets toArray reuse it when it is large enough.
                    // That is why broadcastMessage treats a null slot as the end of the list.
                    allPipes = ( ServerPipe[] )
                            idToPipeMap.values().toArray( allPipes ) ;
                }
            }

			if( "gateway".equals( pipe.getType() ) ){
				synchronized( GATEWAY_LOCK ){
					// The most recently added gateway-type pipe becomes the gateway.
					gateway = pipe ;
				}
			}

            broadcastNewNode( pipe ) ;
        }
	}


    private void broadcastNewNode( ServerPipe pipe )
    {
        broadcastStatusNode( "is_new", pipe ) ;
    }


    private void broadcastDeleteNode( ServerPipe pipe )
    {
        broadcastStatusNode( "is_deleted", pipe ) ;
    }


    private void broadcastStatusNode( String which, ServerPipe pipe )
    {
        // Status notices exist only while a pipe is registered under the client name "router".
        // They are sent from its id, so that pipe does not receive its own notice.
        ServerPipe routerPipe = getPipeForClient( "router" ) ;
        if( routerPipe == null ){
            return ;
        }

        Fcml fcml = new Fcml() ;
        fcml.setFrom( routerPipe.getId() ) ;
        FluidObject fo = new FluidObject(
			new MethodId( new ObjectId( routerPipe.getId(),
			pipe.getId().getClient() ), which ) ) ;
        fo.putAttribute( "type", pipe.getType() ) ;
        fo.putAttribute( ATTRIBUTE_CONNECTION, pipe.getConnectionType() ) ;
        fo.putAttribute( ATTRIBUTE_IDLE,
                Integer.toString( pipe.getIdleSeconds() ) ) ;
        fcml.addChild(fo);

        broadcastMessage( routerPipe.getId(), fcml, false ) ;
    }


	/**
	 *
	* Used by ServerPipe to de-register its connection with the router.
	*/
	public void removePipe( ServerPipe pipe )
	{
		if( "tap".equals( pipe.getType() ) ){
			synchronized( TAP_LOCK ){
				tapclients.remove( pipe ) ;
            }
		} else {
            synchronized( GATEWAY_LOCK ){
                // The gateway slot is cleared only if it still holds this pipe.
                if( gateway != null && gateway.equals( pipe ) ){
                    gateway = null ;
                }
            }

            synchronized( idToPipeMap ){
                String client = pipe.getId().getClient() ;
                // The snapshot is rebuilt and the deletion is broadcast only if this pipe was
                // registered; a newer pipe under the same client name stays.
                if( idToPipeMap.get( client ) == pipe ){
                    idToPipeMap.remove( client ) ;
                    synchronized( PIPE_ARRAY_LOCK ){
                        allPipes = ( ServerPipe[] )
                                idToPipeMap.values().toArray( allPipes ) ;
                    }

                    // need to broadcast this removal to all nodes
                    // so they have a chance to remove the pipe
                    broadcastDeleteNode( pipe ) ;
                }
            }
        }
	}


	/**
	 *
	* Return the ServerPipe for the clientId, if any.
	*/
    public ServerPipe getPipeForClient( String client )
    {
		synchronized( idToPipeMap ){
			return ( ServerPipe ) idToPipeMap.get( client ) ;
        }
    }


	/**
	 *
	* Return a list of all clientIds for the interconnected component services,
	* not including the tap clients, if any.
	*/
    public String[] getClients()
    {
		synchronized( idToPipeMap ){
			Set keys = idToPipeMap.keySet() ;
			// Includes the gateway and router pipes but never taps.
			return ( String[] ) keys.toArray( new String[ keys.size() ] ) ;
        }
	}


	/**
	 *
	* Private constructor to enforce singleton pattern.
	*/
	private MessageRouter()
	{
        routerQueue = new MessageQueue() ;
        // A dequeue gives up after 5000 ms. A null result is skipped, and the loop then rechecks
        // running, which lets stop() finish.
        routerQueue.setTimeout( 5000 ) ;
		ThreadUtils.run( this, "Message Router" ) ;
	}


    private class MessageHolder
    {
        protected Message message ;
        protected ServerPipe from ;

        protected MessageHolder( Message message, ServerPipe from ){
            this.message = message ;
            this.from = from ;
        }

        public String toString(){
            return message.toString() ;
        }
    }
}
