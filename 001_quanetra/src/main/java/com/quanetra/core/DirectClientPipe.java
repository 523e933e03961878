package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;

import java.io.IOException;

/**
 * Communications pipe to the message server/router.
 */
public class DirectClientPipe extends ClientPipe {

    // - Members ---------------------------------------------------------------------------------

    private final Logger logger = LoggerFactory.getLogger(DirectClientPipe.class);

    /**
     * ID demanded by the client.
     */
    private String demandedId = null;

    /**
     * Server side pipe that messages are sent through.
     */
    private ServerPipe serverPipe;

    /**
     * Guards id, which doInitialize writes from the connect reply and getId reads.
     */
    private final Object ID_LOCK = new Object();

    // - Public instance methods -----------------------------------------------------------------

    @Override
    public void stop() {
        receiveQueue.stop();
        serverPipe.stop();
    }

    public boolean isRunning() {
        return receiveQueue.isRunning();
    }

    /**
     * Receive a queued message sent from the server pipe.
     */
    @Override
    public Message receiveMessage() {
        return (Message) receiveQueue.dequeueMessageWait();
    }

    public Message receiveMessageInstant() {
        return (Message) receiveQueue.dequeueMessageInstant();
    }

    /**
     * Add the given message to the receive queue.
     */
    public void addMessageToQueue(Message msg) {
        receiveQueue.queueMessage(msg);
    }

    /**
     * Send a message to the router through the server pipe.
     */
    @Override
    public void sendMessage(Message msg) {
        serverPipe.sendToRouter(msg);
    }

    /**
     * Actually do the work of initializing the processor.
     */
    public void doInitialize() {
        // Build the init message for the router.
        InitMessage	initMsg = new InitMessage(type, demandedId);

        // Loop until we connect.
        boolean		connected = false;
        // Retries at once and without limit: an IOException is logged and connect is tried again,
        // so the constructor returns only after a connect succeeds.
        do {
            try {
                // Attempt to connect to the router directly.
                InitMessage	ackMsg = DirectCommServer.connect(this, initMsg);
                synchronized(ID_LOCK) {
                    setId(ackMsg.getId());
                    connected = true;
                }
            }
            catch (IOException ioe) {
                logger.error("Failed to initialize direct client pipe: " + ioe.getMessage(), ioe);
            }
        } while (!connected);

        // Called only after the ID from the reply has been stored, so the pipe has its final ID
        // when connecting is marked done.
        setDoneConnecting();
    }

    // - Accessor/Mutator methods ----------------------------------------------------------------

    /**
     * Return the ID of this pipe.
     */
    @Override
    public ClientId getId() {
        synchronized(ID_LOCK) {
            return id;
        }
    }

    /**
     * stop and sendMessage both dereference serverPipe, so it must be set before either is called.
     */
    public void setServerPipe(ServerPipe serverPipe) {
        this.serverPipe = serverPipe;
    }

    @Override
    public String getConnectionType() {
        return "direct";
    }

    // - Constructors ----------------------------------------------------------------------------

    public DirectClientPipe(String processorType,
                            String demandedId) {
        // type and demandedId must be assigned before doInitialize, because the init message is
        // built from them.
        super();

        this.type = processorType;
        this.demandedId = demandedId;

        // Initialize the processor.
        doInitialize();
    }

}
