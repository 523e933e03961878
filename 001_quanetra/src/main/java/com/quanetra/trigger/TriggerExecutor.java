/*
 * Carries out a trigger that has just become true. The constructor starts it on its own thread
 * through ThreadUtils.run. The thread fetches the trigger's node by id from the remote query
 * service, then sends a render request for that node to the frs client in the pipe's domain. A
 * FileNotFoundException from the fetch is retried after sleeping for the core.vns.query.interval
 * property, with no limit on the number of attempts.
 */
package com.quanetra.trigger;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.RemoteQueryService;
import com.quanetra.commons.ThreadUtils;

import java.io.FileNotFoundException;

public class TriggerExecutor implements Runnable
{
    private final Logger logger = LoggerFactory.getLogger(TriggerExecutor.class);
    private RemoteQueryService rqs;
    private ObjectId id;
    private Pipe pipe;

    /**
     * The oid sent is the client and the object joined by a dot, so client "vns" with object
     * "scene1" gives "vns.scene1".
     */
    private void render(FluidObject object)
    {
        logger.info("TriggerExecutor: Object to render:" + object);
        Fcml fcml = new Fcml(pipe.getId(), new ClientId(pipe.getId().getDomain(), "frs").toString());
        FluidObject renderBody = new FluidObject(new MethodId("render"));
        renderBody.putAttribute("oid", object.getId().getClient() + "." + object.getId().getObject());
        fcml.addChild(renderBody);
        pipe.sendMessage(fcml);
    }

    public void run()
    {
        boolean responded = false;

        do
        {
            try
            {
                render(rqs.getNode(id, null));
                responded = true;
            }
            catch (FileNotFoundException fnfe)
            {
                ThreadUtils.sleep(Long.getLong("core.vns.query.interval").longValue());
            }
        }
        while (!responded);
    }

    public TriggerExecutor(RemoteQueryService rqs, Pipe pipe, ObjectId id)
    {
        this.rqs = rqs;
        this.pipe = pipe;
        this.id = id;

        // The thread starts inside the constructor, so callers only create the object and may drop
        // the reference, as TriggerNode does.
        ThreadUtils.run(this);
    }
}
