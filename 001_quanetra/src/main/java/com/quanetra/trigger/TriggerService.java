/*
 * Agent service "trig" that hosts the trigger evaluator. run creates a NodeCache over the pipe,
 * starts a TriggerEvaluator as its own runnable, and then begins receiving messages. handleMessage
 * offers messages addressed to this pipe to the cache first; if the cache does not take one, it is
 * executed as an FCML request and any response is sent. All other messages are queued for the
 * evaluator as broadcasts. stopClient waits for the evaluator loop to end before the base client
 * stops.
 */
package com.quanetra.trigger;

import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.Message;
import com.quanetra.commons.MessageQueue;
import com.quanetra.commons.NodeCache;

import java.io.IOException;

public class TriggerService extends CoreClient {
    public static final String SERVICE_NAME = "trig";
    public static final String SERVICE_TYPE = CoreService.Type.AGENT.toString();

    private final MessageQueue messageQueue = new MessageQueue();

    private NodeCache nodeCache;
    private TriggerEvaluator evaluator = null;


    public String getServiceName() {
        return SERVICE_NAME;
    }

    public String getServiceType() {
        return SERVICE_TYPE;
    }

    public void handleMessage(Message message) throws IOException {
        FcmlExecutor fcmlExecutor = new FcmlExecutor(message);
        if (fcmlExecutor.isToMe(pipe.getId())) {
            if (!nodeCache.receiveMessage(message)) {
                fcmlExecutor.process(pipe.getId());

                Fcml replyMessage = fcmlExecutor.getResponse();
                if (replyMessage != null)
                    pipe.sendMessage(replyMessage);
            }
        } else
            messageQueue.queueMessage(message);
    }

    public void stopClient() {
        if (evaluator != null)
            evaluator.stop();

        super.stopClient();
    }

    public void run() {
        if (isRunning()) {
            nodeCache = new NodeCache(pipe, null);
            evaluator = new TriggerEvaluator(nodeCache, messageQueue, pipe);
            runRunnable(evaluator, "TriggerEvaluator");

            // Receiving starts last, so handleMessage never runs before nodeCache is set.
            startReceiving();
        }
    }
}
