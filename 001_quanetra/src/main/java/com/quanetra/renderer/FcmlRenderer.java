/*
 * Executes an incoming message for the renderer service. The constructor stores the service and
 * pipe, then calls process with the pipe's id. Given a node, handleCustom either asks the service
 * to fetch and render a node by its oid or renders the node's inline children. Any other method is
 * answered with an error code.
 */
package com.quanetra.renderer;

import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.Pipe;

import java.io.IOException;

public class FcmlRenderer extends FcmlExecutor {
    public static final String RENDER = "render";

    private RendererService renderer;
    private Pipe pipe;

    public boolean handleCustom(FluidObject message) {
    // renders the content of the given oid if specified, otherwise the children
        if (message.getId().getMethod().equals(RENDER)) {
            String oid = message.getAttributeValue("oid");
            if (oid != null) {
                renderer.getAndRenderNode(oid);
            } else {
                renderer.render(message.getChildren());
            }
        } else {
            // Error code 6 is used when the id names an object, and 7 when it does not.
            if (message.getId().getObject() != null) {
                addErrorToResponse(pipe.getId(), 6, message);
            } else {
                addErrorToResponse(pipe.getId(), 7, message);
            }
        }

        return false;
    }


    public FcmlRenderer(RendererService renderer, Pipe pipe, Message message) throws IOException {
        super(message);
        this.renderer = renderer;
        this.pipe = pipe;
        // Called only after renderer and pipe are assigned, since handleCustom depends on both.
        process(pipe.getId());
    }
}
