/*
 * Interprets a collection of message nodes on its own thread, which the constructor starts at
 * once. run picks either the children of script nodes or all nodes, and dorender dispatches each
 * node to a handler. The handlers cover nested render requests, if and if_else branches, sleeps,
 * sends, and commands to local, remote or parent objects. Attribute values are expanded through
 * replaceAttributeValues, which reads from the local object, the parent node or the NodeCache.
 * After each batch the service is told via doneRendering so it can drop this renderer.
 */
package com.quanetra.renderer;

import com.quanetra.commons.AttributeId;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.ExpressionTree;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.NodeCache;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class NodeRenderer implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(NodeRenderer.class);

    private static final String COMMAND_IF = "if";
    private static final String COMMAND_IF_ELSE = "if_else";
    private static final String COMMAND_ELSE = "else";
    private static final String COMMAND_SLEEP = "sleep";
    private static final String COMMAND_RENDER = "render";
    private static final String COMMAND_SEND = "send";
    private static final String COMMAND_DELAY = "delay";
    private static final String COMMAND_SCRIPT = "script";
    private static final String COMMAND_FCML = "fcml";

    private static final String ATTRIBUTE_DURATION = "duration";
    private static final String ATTRIBUTE_CONDITION = "condition";

    /**
     * Top-level nodes handed over at construction; run reads them once.
     */
    private Collection nodes;
    /**
     * Node whose children are being rendered; it is null for renderers started from
     * RendererService.render. It answers attribute lookups with no object or object "this", and
     * receives commands aimed at those.
     */
    private FluidObject parent;
    /**
     * Created on the first local "set" command and read back by "local" attribute lookups; it is
     * null until then.
     */
    private FluidObject local;
    private Pipe pipe;

    private RendererService renderer;
    private NodeCache cache;

    /**
     * Delegates to this renderer's own cache; RendererService treats true as meaning the message
     * was consumed.
     */
    public boolean receiveMessage(Message message) throws IOException {
        return cache.receiveMessage(message);
    }


    /**
     * Every call reports completion. When run renders several script nodes, doneRendering is
     * therefore called once per script.
     */
    private void render(Collection nodes) {
        dorender(nodes);
        renderer.doneRendering(this);
    }

    /**
     * Nodes are handled in order on this thread, so a sleep or delay blocks every node after it.
     * Unknown methods fall through to handleCommand.
     */
    private void dorender(Collection nodes) {
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            FluidObject message = (FluidObject) iter.next();
            String command = message.getId().getMethod();
            if (COMMAND_RENDER.equals(command)) {
                String oid = message.getAttributeValue("oid");
                if (oid != null) {
                    // fetch the oid and render its children once it arrives
                    renderer.getAndRenderNode(oid);
                } else {
                    renderer.render(message.getChildren());
                }
            } else if (COMMAND_IF.equals(command)) {
                handleIf(message);
            } else if (COMMAND_IF_ELSE.equals(command)) {
                handleIfElse(message.getChildren());
            } else if (COMMAND_SLEEP.equals(command) || COMMAND_DELAY.equals(command)) {
                handleSleep(message);
            } else if (COMMAND_SEND.equals(command) || COMMAND_FCML.equals(command)) {
                handleSend(message);
            } else {
                handleCommand(message);
            }
        }
    }

    /**
     * Only the first if child whose condition holds is rendered. An else child is rendered only if
     * reached before such a match, and children of any other method are ignored.
     */
    private void handleIfElse(Collection children) {
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            FluidObject message = (FluidObject) iter.next();
            String command = message.getId().getMethod();
            if (COMMAND_IF.equals(command)) {
                if (handleIf(message))
                    break;
            } else if (COMMAND_ELSE.equals(command)) {
                handleElse(message);
                break;
            }
        }
    }

    private void handleElse(FluidObject message) {
        dorender(message.getChildren());
    }

    /**
     * Resolves one placeholder. A "local" object with no client or this pipe's client reads the
     * local object. Both object and client set queries the cache, and adds the pipe's domain when
     * the id has none. No client with no object or "this" reads the parent. Every other case, and
     * a missing cache file or node, yields an empty string.
     */
    private String getNodeAttributeValue(AttributeId aid) {
        String object = aid.getObject();
        String client = aid.getClient();

        if ("local".equals(object) && (client == null || client.equals(pipe.getId().getClient()))) {
            if (local != null) {
                return local.getAttributeValue(aid.getAttribute());
            }
        } else if (object != null && client != null) {
            // we're looking for the attribute value of a node...
            FluidObject node = null;
            try {
                // set the aid domain if appropriate
                if (aid.getDomain() == null) {
                    aid.setClientId(new ClientId(pipe.getId().getDomain(), client));
                }
                node = cache.queryNode(aid);
            } catch (FileNotFoundException e) {
                logger.warn("File not found exception: " + e.getMessage());
                return "";
            }
            if (node == null) {
                return "";
            }
            return node.getAttributeValue(aid.getAttribute());
        } else if (parent != null && client == null && (object == null || "this".equals(object))) {
            return parent.getAttributeValue(aid.getAttribute());
        }
        return "";
    }

    /**
     * Builds one Fcml addressed by the node's to and reply_to attributes. Placeholders are
     * expanded in every attribute of every descendant before the children are attached and sent.
     */
    private void handleSend(FluidObject message) {
        Fcml fcml = new Fcml(pipe.getId(), message.getAttributeValue("to"), message.getAttributeValue("reply_to"));
        Collection children = message.getChildren();
        if (children != null) {
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                FluidObject child = (FluidObject) iter.next();
                String[] al = child.getAttributeNames();
                for (int i = 0; i < al.length; i++) {
                    child.putAttribute(al[i], replaceAttributeValues(child.getAttributeValue(al[i])));
                }
                if (child.getNumChildren() > 0) {
                    correctNodes(child, child.getChildren());
                }

                fcml.addChild(child);
            }
        }
        pipe.sendMessage(fcml);
    }

    /**
     * Recursive step for handleSend: expands placeholders in all attributes at every depth below
     * the first level of children.
     */
    private void correctNodes(FluidObject node, Collection children) {
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            FluidObject child = (FluidObject) iter.next();
            String[] al = child.getAttributeNames();
            for (int i = 0; i < al.length; i++) {
                child.putAttribute(al[i], replaceAttributeValues(child.getAttributeValue(al[i])));
            }
            if (child.getNumChildren() > 0) {
                correctNodes(child, child.getChildren());
            }
        }
    }

    /**
     * A local target only updates the local object. A named client gets the node forwarded with
     * its attributes expanded. With no client and a parent present, a copy is renamed to
     * "client.object.method" of the parent and sent to the parent's client. Otherwise nothing is
     * sent.
     */
    private void handleCommand(FluidObject message) {
        String client = message.getId().getClient();
        String object = message.getId().getObject();

        if ("local".equals(object) && (client == null || client.equals(pipe.getId().getClient()))) {
            setLocalValues(message);
        } else if (client != null) {
            Fcml fcml = new Fcml();
            fcml.setTo(message.getId().getClientId());
            fcml.setFrom(pipe.getId());
            String[] al = message.getAttributeNames();
            for (int i = 0; i < al.length; i++) {
                message.putAttribute(al[i], replaceAttributeValues(message.getAttributeValue(al[i])));
            }
            fcml.addChild(message);
            pipe.sendMessage(fcml);
        } else if (parent != null && client == null && (object == null || "this".equals(object))) {
            FluidObject om = message.clone(null);
            om.setId(new MethodId(parent.getId().getClient() + "." + parent.getId().getObject() + "." + message.getId().getMethod()));

            Fcml fcml = new Fcml();
            fcml.setTo(parent.getId().getClientId());
            fcml.setFrom(pipe.getId());
            fcml.addChild(om);
            pipe.sendMessage(fcml);
        }
    }

    /*
     * sleep for a given duration
     * <sleep duration="1234"/>
     */

    private void handleSleep(FluidObject message) {
        // A missing duration means no sleep, and a non-numeric one is silently skipped.
        String duration = message.getAttributeValue(ATTRIBUTE_DURATION);
        if (duration != null) {
            try {
                ThreadUtils.sleep(Long.parseLong(duration));
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Expands placeholders in all attributes, including the condition itself, before it is
     * evaluated. Returns true only when the condition holds, which lets handleIfElse stop; an
     * IOException is logged and counts as false.
     */
    private boolean handleIf(FluidObject message) {
        String condition = message.getAttributeValue(ATTRIBUTE_CONDITION);
        if (condition != null) {
            try {
                String[] al = message.getAttributeNames();
                for (int i = 0; i < al.length; i++) {
                    // Rewrites the message's own attributes in place, so the node keeps the
                    // expanded values afterwards.
                    message.putAttribute(al[i], replaceAttributeValues(message.getAttributeValue(al[i])));
                }
                ExpressionTree root = new ExpressionTree(message.getAttributeValue(ATTRIBUTE_CONDITION), pipe.getId(), cache, null);
                if (root.walk(null)) {
                    dorender(message.getChildren());
                    return true;
                }
            } catch (IOException e) {
                logger.error("Renderer error processing if: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Only the "set" method has an effect. Each attribute of the node, after expansion, is copied
     * onto the local object.
     */
    private void setLocalValues(FluidObject object) {
        String method = object.getId().getMethod();

        if ("set".equals(method)) {
            if (local == null) {
                try {
                    local = new FluidObject("<frs.local.is/>");
                } catch (IOException e) {
                }
            }

            String[] al = object.getAttributeNames();
            for (int i = 0; i < al.length; i++) {
                String attName = al[i];
                String attValue = replaceAttributeValues(object.getAttributeValue(attName));
                local.putAttribute(attName, attValue);
            }
        }
    }

    /**
     * Expands the leftmost "${...}" and then rescans the whole result. For "a${X}b" where X
     * resolves to "1", this gives "a1b". A resolved value that itself contains "${" is expanded on
     * the next pass. Null input gives "".
     */
    private String replaceAttributeValues(String string) {
        if (string == null) {
            return "";
        }
        int p1 = string.indexOf("${");
        if (p1 == -1) {
            return string;
        }
        int p2 = string.indexOf("}", p1);
        if (p2 == -1) {
            // unterminated placeholder, leave as is
            return string;
        }
        // Text between "${" and the next "}" is parsed as an attribute id.
        String aval = string.substring(p1 + 2, p2);
        AttributeId aid = new AttributeId(aval);
        String value = getNodeAttributeValue(aid);
        StringBuffer buffer = new StringBuffer();
        buffer.append(string.substring(0, p1));
        buffer.append(value);
        buffer.append(string.substring(p2+1, string.length()));

        return replaceAttributeValues(buffer.toString());
    }

    /**
     * When any top-level node is a script, only script children are rendered and the other
     * top-level nodes are skipped.
     */
    public void run() {
        boolean foundScript = false;

        // determine if there is a script to run
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            FluidObject message = (FluidObject) iter.next();
            if (COMMAND_SCRIPT.equals(message.getId().getMethod())) {
                foundScript = true;
                render(message.getChildren());
            }
        }

        if (!foundScript) {
            render(nodes);
        }
    }

    /**
     * The thread starts inside the constructor, so every field must be assigned before the last
     * line.
     */
    public NodeRenderer(RendererService renderer, FluidObject parent, Collection nodes, Pipe pipe) {
        this.nodes = nodes;
        this.parent = parent;
        this.pipe = pipe;
        this.renderer = renderer;
        cache = new NodeCache(pipe, null);

        ThreadUtils.run(this, "NodeRenderer");
    }

}
