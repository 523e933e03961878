/*
 * Runs as the "frs" agent service. Messages addressed to this pipe either answer an earlier node
 * fetch or go to active renderers. getAndRenderNode sends a "get" tagged with a random tracer.
 * When a reply carries a tracer still in renderTracers, the children of its first node are
 * rendered by a new NodeRenderer. Other messages are offered to every active NodeRenderer, and
 * only when none consumes them does FcmlRenderer execute them and its response get sent. The
 * renders set is guarded by synchronizing on itself, and renderers remove themselves via
 * doneRendering.
 */
package com.quanetra.renderer;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class RendererService extends CoreClient {
    public static final String SERVICE_NAME = "frs";
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    private static final String RENDER_TRACER = "_renderget";

    /**
     * Tracers of fetches still awaiting a reply; each is removed on first match, so a repeated
     * reply is ignored.
     */
    private HashSet renderTracers = new HashSet();

    /**
     * Returns true when the message is addressed to this pipe's id; other messages are dropped by
     * handleMessage.
     */
    private boolean isNotBroadcast(Message message) throws IOException {
        return new FcmlExecutor(message).isToMe(pipe.getId());
    }

    public void handleMessage(Message message) throws IOException {
        if (!isNotBroadcast(message)) {
            return;
        }
        String rgid = message.getTracerValue(RENDER_TRACER);
        if (rgid != null) {
            if (renderTracers.remove(rgid)) {
                // response to a render request, render the children of the returned node
                Collection children = message.getChildren();

                FluidObject node = null;

                // Only the first child of the reply is used, and its children are what get
                // rendered, with that child as the parent.
                if (children != null && children.size() > 0) {
                    // get the first child
                    node = (FluidObject)children.iterator().next();
                    children = node.getChildren();
                }
                if (children != null && children.size() > 0) {
                    synchronized(renders) {
                        renders.add(new NodeRenderer(this, node, children, pipe));
                    }
                }
            }
        } else {
            // offer the message to each active renderer; if any of them
            // consumes it, do not process it in the usual manner
            boolean consumed = false;
            synchronized(renders) {
                for (Iterator iter = renders.iterator(); iter.hasNext();) {
                    NodeRenderer renderer = (NodeRenderer)iter.next();
                    // The loop does not stop at the first renderer that consumes, so every
                    // renderer sees the message.
                    consumed = renderer.receiveMessage(message) ? true : consumed;
                }
            }
            if (!consumed) {
                // normal message handling
                FcmlRenderer fr = new FcmlRenderer(this, pipe, message);
                Fcml response = fr.getResponse();
                if (response != null) {
                    pipe.sendMessage(response);
                }
            }
        }
    }


    private Random random = new Random();

    /**
     * Active NodeRenderers, added when created and removed in doneRendering.
     */
    private Set renders = new HashSet();

    public void render(Collection nodes) {
        synchronized(renders) {
            renders.add(new NodeRenderer(this, null, nodes, pipe));
        }
    }

    public void doneRendering(NodeRenderer renderer) {
        synchronized(renders) {
            renders.remove(renderer);
        }
    }



    /**
     * The oid is split on dots. "d.c.o" fetches object o of client c in domain d, and "c.o" uses
     * this pipe's domain. A single part is ignored. With four or more parts the first is the
     * client, the last is the object, and the domain comes from the pipe.
     */
    public void getAndRenderNode(String oid) {
        String[] po = IOUtils.splitString(oid, ".");
        if (po == null || po.length <= 1) {
            return;
        }

        String tracer = Integer.toString(random.nextInt());

        String client;
        String domain;
        if (po.length == 3) {
            client = po[1];
            domain = po[0];
        } else {
            client = po[0];
            domain = pipe.getId().getDomain();
        }

        // Recorded before sending, so that handleMessage can match the reply by its tracer.
        renderTracers.add(tracer);
        Fcml fcml = new Fcml();
        fcml.setFrom(pipe.getId());
        fcml.setTo(new ClientId(domain, client));
        fcml.putAttribute(RENDER_TRACER, tracer);
        fcml.addChild(new FluidObject(new MethodId(new ObjectId(new ClientId(domain, client), po[po.length-1]), "get")));
        pipe.sendMessage(fcml);
    }


    /**
     * Starts receiving only when the client reports it is running.
     */
    public void run() {
        if (isRunning()) {
            startReceiving();
        }
    }


    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    public RendererService() {

    }
}
