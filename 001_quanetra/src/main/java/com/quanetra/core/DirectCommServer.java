/*
 * Completes a direct client connection in-process: it builds a server-side pipe bound to the
 * client pipe, with an ID made of the configured domain and the client's requested ID, and answers
 * with an acknowledgement carrying that ID.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.InitMessage;
import com.quanetra.commons.Pipe;

import java.io.IOException;

/**
 * Mechanism for accepting direct client connections.
 */
public class DirectCommServer {

    public static InitMessage connect(DirectClientPipe clientPipe,
                                      InitMessage msg)
        throws IOException
    {
        Pipe serverPipe =
            new ServerDirectPipe(new ClientId(System.getProperty("core.conf.domain"), msg.getClientId()),
                                 msg.getType(),
                                 clientPipe);

        InitMessage ack = new InitMessage(msg.getType(), serverPipe.getId().getClient());
        ack.putAttribute("domain", serverPipe.getId().getDomain());
        return ack;
    }
}
