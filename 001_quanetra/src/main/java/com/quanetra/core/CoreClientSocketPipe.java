/*
 * Keeps a text-message link to a local server over TCP, on the port named by system property
 * core.xsp.port, sending and reading each message as characters ended by a zero byte. The
 * constructor starts a daemon SocketReceiver thread and then blocks in doInitialize, which
 * reconnects until an InitMessage handshake returns the id this pipe takes. The receiver calls
 * waitUntilConnected before each read and feeds parsed messages into receiveQueue, which
 * receiveMessage drains. Both threads share the socket field under SOCKET_LOCK, and a null socket
 * means no open connection.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CoreClientSocketPipe extends ClientPipe {
    private final Logger logger = LoggerFactory.getLogger(CoreClientSocketPipe.class);

    private Socket socket;
    private final Object SOCKET_LOCK = new Object();
    private String demandedId = null;
    private SocketReceiver socketReceiver;

    /**
     * Clearing the flag ends the receiver loop after its current message. Closing the socket makes
     * a read blocked on it throw, so the receiver leaves through communicationInterrupted. Unlike
     * SocketReceiver.stop, this leaves the field non-null.
     */
    public void stop() {
        socketReceiver.running = false;
        synchronized (SOCKET_LOCK) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean isRunning() {
        return socketReceiver.running;
    }

    /**
     * The stream is fetched under the lock but written outside it, so a close from another thread
     * shows up here as a logged IOException. With no socket, the message is dropped without
     * notice.
     */
    public void sendMessage(Message msg) {
        OutputStream os = null;
        try {
            synchronized (SOCKET_LOCK) {
                if (socket != null) {
                    os = socket.getOutputStream();
                }
            }
            if (os != null) {
                // Writes the toString bytes in the platform default charset, then a 0 byte that
                // the reader treats as the end of the message.
                os.write(msg.toString().getBytes());
                os.write('\0');
                os.flush();
            }
        } catch (IOException e) {
            logger.error("Client socket had exception sending message: "
                    + e.getMessage());
        }
    }

    public Message receiveMessage() {
        return (Message) receiveQueue.dequeueMessageWait();
    }

    private String readFromSocket() throws IOException {
        return IOUtils
                .readUntilEOFOrZero(socket.getInputStream());
    }

    /**
     * Retries without limit until a reply parses. If core.xsp.port is unset or not a number,
     * Integer.getInteger returns null and intValue throws NullPointerException, which this loop
     * does not catch.
     */
    public void doInitialize() {
        boolean connected = false;
        InitMessage msgInit = new InitMessage(type, demandedId);
        do {
            long startTime = System.currentTimeMillis();
            try {
                socket = new Socket("localhost", Integer
                        .getInteger("core.xsp.port").intValue());

                sendMessage(msgInit);

                // The handshake reply is read straight from the stream, not through receiveQueue.
                String response = readFromSocket();
                InitMessage msgResponse = new InitMessage(response);

                this.setId(msgResponse.getId());

                connected = true;
            } catch (IOException e) {
                // close this attempt's socket before the next one replaces it
                socketReceiver.stop();
                dontFloodNetwork(5000, startTime);
            }
        } while (!connected);

        this.setDoneConnecting();
    }

    public String getConnectionType() {
        return "socket";
    }

    /**
     * socketReceiver is created first because a failed connection attempt in doInitialize calls
     * socketReceiver.stop.
     */
    public CoreClientSocketPipe(String type, String demandedId) {
        this.type = type;
        this.demandedId = demandedId;

        socketReceiver = new SocketReceiver();

        doInitialize();
    }

    private class SocketReceiver implements Runnable {
        private static final String MESSAGE_RECEIVER = " Socket Message Receiver";
        private String id;
        public boolean running;

        public void run() {
            // running becomes true only once the thread starts, so isRunning can report false just
            // after construction.
            running = true;
            int ch = 0;
            try {
                do {
                    waitUntilConnected();
                    InputStream is = null;
                    synchronized (SOCKET_LOCK) {
                        if (socket != null) {
                            is = socket.getInputStream();
                        }
                    }
                    if (is != null) {
                        // read one zero-terminated message
                        StringBuffer message = new StringBuffer(256);
                        do {
                            // Each byte is cast to a char on its own, so only single-byte
                            // characters come through as sent.
                            ch = is.read();
                            if (ch != -1 && ch != 0) {
                                message.append((char) ch);
                            }
                        } while (ch != -1 && ch != 0);
                        String rawMessage = message.toString();
                        // Empty messages, such as two zero bytes in a row, are skipped.
                        if (rawMessage.length() > 0) {
                            try {
                                receiveQueue.queueMessage(Message
                                        .createMessage(rawMessage));
                            } catch (IOException e) {
                                logger
                                        .warn("Failed to queue message at socket: "
                                                + e.getMessage());
                            }
                        }
                    }
                } while (running && ch != -1);
            } catch (IOException e) {
                communicationInterrupted();
            } finally {
                // Closing and nulling the socket here makes later sendMessage calls drop their
                // messages.
                stop();
            }
        }

        public SocketReceiver() {
            ThreadUtils.runDaemon(this, MESSAGE_RECEIVER);
        }

        public void stop() {
            synchronized (SOCKET_LOCK) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                    socket = null;
                }
            }
        }
    }
}
