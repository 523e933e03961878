/*
 * Keeps a set of trigger expressions and fires them as the attribute values they read change. run
 * first loads the vns nodes whose trigger attribute is non-empty and turns each into a
 * TriggerNode. Markup triggers are first compiled from their child nodes into an expression
 * string. run then loops, taking broadcast messages off the shared queue. Each broadcast may edit
 * a trigger definition, delete cached attributes along with the triggers that depend on them, or
 * update the cache and re-evaluate dependent triggers. Two maps are kept in step: trigger id to
 * TriggerNode, and attribute id to the ids of the triggers reading it.
 */
package com.quanetra.trigger;

import com.quanetra.commons.AttributeId;
import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientRunnable;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MessageQueue;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.NodeCache;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as listener on each TriggerNode it creates, so the attribute dependency map is
 * filled through the nodes' callbacks.
 */
public class TriggerEvaluator implements ClientRunnable, TriggerListener
{
    private final Logger logger = LoggerFactory.getLogger(TriggerEvaluator.class);

    /**
     * Client id of the nodes that hold trigger definitions. Only broadcasts whose sender has this
     * client id can add, change or delete triggers.
     */
    public static final String VNS_ID = "vns";

    private static final String ATTRIBUTE_TRIGGER = "trigger";
    /**
     * A trigger attribute equal to this value means the expression is built from the node's child
     * elements by generateTriggerString instead of being read literally.
     */
    private static final String MARKUP = "markup";

    /**
     * running is cleared by stop to end the loop in run. stopped starts true and is false only
     * while run is active, so stop can wait for the loop to exit.
     */
    private volatile boolean running = false;
    private volatile boolean stopped = true;

    /**
     * Trigger object id to its TriggerNode; this map also serves as the lock that guards it.
     */
    private Map triggerIdToTriggerNodeMap = new HashMap();
    // maps each attribute to the ids of the triggers that depend on it
    private Map attributeIdToTriggerIdsMap = new HashMap();

    private NodeCache triggerAttributeValueCache;
    private MessageQueue messageQueue;
    private Pipe pipe;

    /**
     * Trigger definitions are the nodes of the vns client in this pipe's domain with a non-empty
     * "trigger" attribute. Whole nodes are fetched: markup triggers need their children.
     */
    private Collection getListOfTriggerNodes() throws IOException
    {
        return triggerAttributeValueCache.queryNodes(new ClientId(pipe.getId().getDomain(), VNS_ID), "trigger!=''", null);
    }

    /**
     * Retries the query until it succeeds or stop is requested, sleeping between attempts for the
     * milliseconds given in the system property core.vns.query.interval. addTrigger handles a
     * failing definition itself, so one bad trigger does not cause the whole load to retry.
     */
    private void populateTriggerList()
    {
        boolean gotList = false;
        do
        {
            try
            {
                Collection list = getListOfTriggerNodes();
                // The lock is reentrant, so the synchronized block on this same map inside
                // addTrigger does not block here.
                synchronized (triggerIdToTriggerNodeMap)
                {
                    FluidObject fObjTrigger;
                    for (Iterator triggerIterator = list.iterator(); triggerIterator.hasNext(); )
                    {
                        fObjTrigger = (FluidObject)triggerIterator.next();
                        addTrigger(fObjTrigger.getId().getObjectId(), fObjTrigger);
                    }

                    gotList = true;
                }
            }
            catch (IOException e)
            {
                logger.debug("populateTriggerList: Catch IOException");
                // Sleeps only while still running, so a stop request is not delayed by a full
                // interval.
                if (running) ThreadUtils.sleep(Long.getLong("core.vns.query.interval").longValue());
            }
        }
        while (running && !gotList);
    }

    /**
     * Called when a vns broadcast carries a trigger attribute. A new node, or a changed node with
     * no TriggerNode yet, is built afresh. An existing node gets its expression replaced through
     * setTrigger, which clears its old dependencies and evaluates again only when the string
     * differs.
     */
    private void triggerChanged(boolean isNew, FluidObject fObjTrigger)
    {
        ObjectId triggerId = fObjTrigger.getId().getObjectId();
        if (isNew)
        {
            addTrigger(triggerId, fObjTrigger);
        }
        else
        {
            synchronized (triggerIdToTriggerNodeMap)
            {
                TriggerNode tn = (TriggerNode)triggerIdToTriggerNodeMap.get(triggerId);
                if (tn == null)
                {
                    addTrigger(triggerId, fObjTrigger);
                }
                else
                {
                    try
                    {

                        String triggerString = fObjTrigger.getAttributeValue(ATTRIBUTE_TRIGGER);
                        if ( MARKUP.equals( triggerString ) )
                            triggerString = generateTriggerString( fObjTrigger );
                        tn.setTrigger(triggerString);
                    }
                    catch (IOException ioe)
                    {
                        // An expression that cannot be evaluated removes the trigger and all its
                        // dependency entries.
                        invalidTrigger(tn);
                    }
                }
            }
        }
    }

    /**
     * Only children whose method is "trigger" count. Each one that parses to a non-empty string is
     * wrapped in parentheses and joined with "or", so two children yielding A and B give
     * "(A)or(B)". With no usable children the result is the empty string.
     */
    private String generateTriggerString( FluidObject trigger )
    {
        String triggerString = "";
        boolean usingOr = false;

        List triggerNodes = trigger.getChildren();

        for ( int i = 0; i < triggerNodes.size(); ++i )
        {
            if ( ATTRIBUTE_TRIGGER.equals( ((FluidObject)triggerNodes.get(i)).getId().getMethod() ) )
            {
                String thisTrigger = parseTriggerNode( (FluidObject)triggerNodes.get(i) );
                if ( thisTrigger != null && !thisTrigger.equals( "" ) )
                {
                    if ( usingOr )
                    {
                        triggerString += "or";
                    }

                    triggerString += "(";
                    triggerString += thisTrigger;
                    triggerString += ")";

                    usingOr = true;
                }
                else
                {
                    logger.warn( "Blank trigger being ignored." );
                }
            }
        }

        logger.debug( "Created trigger String for " + trigger.getId() + ":  " + triggerString );
        return triggerString;
    }

    /**
     * Each child becomes one parenthesised term, and the terms are joined with "and". A motion
     * child on "s1" followed by a never child gives "((s1.output=='1'))and(('true'=='false'))".
     */
    private String parseTriggerNode( FluidObject triggerNode )
    {
        List children = triggerNode.getChildren();
        boolean usingAnd = false;

        String triggerStringTrigger = "";
        for ( int i = 0 ; i < children.size(); ++i )
        {
            FluidObject node = (FluidObject)children.get(i);
            String method = node.getId().getMethod();

            // a sensor child without sensors adds no term
            if ( "sensor".equals( method ) && node.getAttributeValue( "sensors" ) == null )
                continue;

            if ( usingAnd )
                triggerStringTrigger += "and";
            // The term opened here is closed after the branches below, whichever method matched.
            triggerStringTrigger += "(";

            if ( "time_period".equals( method ))
            {
                //Not implemented
            }
            else if ( "time".equals( method ) )
            {
                //We're checking the days plus either an event or a time
                String days = node.getAttributeValue( "days" );
                String event = node.getAttributeValue( "event" );
                String time = node.getAttributeValue( "time" );
                boolean usingOr = false;

                // Each digit 1 to 7 found anywhere in days adds a weekday test, 1 being Sunday,
                // and the tests are joined with "or". For example, days "25" gives
                // "(tss.time.day=='monday')or(tss.time.day=='thursday')".
                if ( days != null )
                {
                    if ( days.indexOf( "1" ) != -1 )
                    {
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='sunday')";
                    }

                    if ( days.indexOf( "2" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='monday')";
                    }

                    if ( days.indexOf( "3" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='tuesday')";
                    }

                    if ( days.indexOf( "4" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='wednesday')";
                    }

                    if ( days.indexOf( "5" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='thursday')";
                    }

                    if ( days.indexOf( "6" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='friday')";
                    }

                    if ( days.indexOf( "7" ) != -1 )
                    {
                        if ( usingOr )
                            triggerStringTrigger += "or";
                        usingOr = true;
                        triggerStringTrigger += "(tss.time.day=='saturday')";
                    }
                }

                // The leading ")" closes the day group that began with the term's opening
                // parenthesis, and the term's closing parenthesis then ends this comparison. For
                // example, days "1" with event "sunset" gives
                // "((tss.time.day=='sunday'))and(tss.time.event=='sunset')". The time attribute is
                // used only when event is absent.
                if ( event != null )
                    triggerStringTrigger += ")and(tss.time.event=='" + event + "'";
                else
                    triggerStringTrigger += ")and(tss.time.time=='" + time + "'";
            }
            else if ( "motion".equals( method ))
            {
                //We're checking sensor = 1
                String sensor = node.getAttributeValue( "oid" );

                // The oid value is used directly as the object name in the expression, so oid "s1"
                // tests s1.output.
                triggerStringTrigger += "(" + sensor + ".output=='1')";
            }
            else if ( "no_motion".equals( method ))
            {
                //We're checking sensor = 0
                String sensor = node.getAttributeValue( "oid" );

                triggerStringTrigger += "(" + sensor + ".output=='0')";
            }
            else if ( "sensor".equals( method ))
            {
                String invert = node.getAttributeValue( "invert" );
                String allSensors = node.getAttributeValue( "sensors" );
                // With sensors "a,b", this branch yields "(a.output=='0')and(b.output=='0')" when
                // inverted and "(a.output=='1')or(b.output=='1')" otherwise, all inside the one
                // term.
                String[] sensors = IOUtils.splitString(allSensors, ",");

                if ( "true".equals( invert ))
                {
                    for (int j = 0; j < sensors.length ; j++ )
                    {
                        //We're checking sensor = 0
                        triggerStringTrigger += "(" + sensors[j] + ".output=='0')";
                        if ( j+1 != sensors.length )
                            triggerStringTrigger += "and";    //When inverting, its's all sensors must be in 0 state.
                    }
                }
                else
                {
                    for (int j = 0; j < sensors.length ; j++ )
                    {
                        //We're checking sensor = 1
                        triggerStringTrigger += "(" + sensors[j] + ".output=='1')";
                        if ( j+1 != sensors.length )
                            triggerStringTrigger += "or";    //When non-inverting, only one in the 1 state is required
                    }
                }
            }
            else if ( "never".equals( method ))
            {
                //This one is pretty easy....Its the old false==true (both quoted: a bare word is an attribute)
                triggerStringTrigger += "('true'=='false')";
            }
            else if ( "home_state".equals( method ))
            {
                // For example, states "away,night" yield
                // "(vns.home.state=='away')or(vns.home.state=='night')".
                String[] homeStates = IOUtils.splitString(node.getAttributeValue( "states" ), ",");

                //We're checking for any of the listed home states
                for(int j = 0; j < homeStates.length; j++)
                {
                    triggerStringTrigger += "(vns.home.state=='" + homeStates[j] + "')";
                    if ( j+1 != homeStates.length )
                        triggerStringTrigger += "or";
                }
            }

            // Set after the first kept child, so "and" goes before every later term but never
            // before the first.
            usingAnd = true;
            triggerStringTrigger += ")";
        }

        return triggerStringTrigger;
    }

    /**
     * Builds and evaluates a TriggerNode before putting it in the map. The evaluator is registered
     * as listener before evaluate runs, so dependantAttribute callbacks fired during that first
     * evaluation reach it. If evaluation throws, invalidTrigger drops any dependency entries
     * already recorded, and the node never appears in the map.
     */
    private void addTrigger(ObjectId triggerId, FluidObject fObjTrigger)
    {
        String triggerString = fObjTrigger.getAttributeValue(ATTRIBUTE_TRIGGER);
        if ( triggerString.equals( MARKUP ) )
            triggerString = generateTriggerString( fObjTrigger );
        TriggerNode tn = null;
        try
        {
            tn = new TriggerNode(triggerId, triggerString, pipe, triggerAttributeValueCache);
            tn.addListener(this);
            tn.evaluate();

            synchronized (triggerIdToTriggerNodeMap)
            {
                triggerIdToTriggerNodeMap.put(triggerId, tn);
            }
        }
        catch (IOException ioe)
        {
            if (tn != null)
                invalidTrigger(tn);
        }
    }

    /**
     * Removes the trigger from the node map and then strips its id from every dependency set. The
     * two locks are taken one after the other, not nested.
     */
    public void invalidTrigger(TriggerNode tn)
    {
        synchronized (triggerIdToTriggerNodeMap)
        {
            logger.info("Removed invalid trigger: " + tn.getTrigger());
            triggerIdToTriggerNodeMap.remove(tn.getId());
        }

        clearDependantAttributes(tn);
    }

    /**
     * Records that trigger tn reads attributeId. The set for each attribute is created on first
     * use, and repeating the same pair leaves a single entry.
     */
    public void dependantAttribute(TriggerNode tn, AttributeId attributeId)
    {
        synchronized (attributeIdToTriggerIdsMap)
        {
            Set s = (Set)attributeIdToTriggerIdsMap.get(attributeId);
            if (s == null)
            {
                s = new HashSet(2);
                attributeIdToTriggerIdsMap.put(attributeId, s);
            }

            s.add(tn.getId());
        }
    }

    /**
     * Scans the whole map and removes the trigger's id from each attribute's set. Attributes left
     * with no triggers are collected first and removed after the scan, because removing map keys
     * while iterating the entry set would throw ConcurrentModificationException.
     */
    public void clearDependantAttributes(TriggerNode tn)
    {
        ObjectId triggerId = tn.getId();
        synchronized (attributeIdToTriggerIdsMap)
        {
            Map.Entry me;
            List cleanList = new ArrayList();
            for (Iterator i = attributeIdToTriggerIdsMap.entrySet().iterator(); i.hasNext(); )
            {
                me = (Map.Entry)i.next();
                Set s = (Set)me.getValue();
                s.remove(triggerId);
                if (s.isEmpty())
                    cleanList.add(me.getKey());
            }

            Object key;
            for (Iterator i = cleanList.iterator(); i.hasNext(); )
            {
                key = i.next();
                attributeIdToTriggerIdsMap.remove(key);
            }
        }
    }

    /**
     * Handles each child change of a broadcast in order. Removal of a whole vns node is checked
     * before its attributes are walked. For each named attribute, is_deleted drops the cached
     * value and its dependent triggers, a vns trigger attribute changes the trigger definition,
     * and anything else updates the cache and re-evaluates dependents. An IOException stops
     * handling of the rest of the message, and nothing is logged.
     */
    private void handleBroadcast(Message message)
    {
        try
        {
            // This flag is required for any change to trigger definitions; other senders only
            // supply attribute values.
            boolean isFromVns = VNS_ID.equals(new FcmlExecutor(message).getFrom().getClient());

            FluidObject fObjChange;
            for (Iterator changeIterator = message.getChildren().iterator(); changeIterator.hasNext(); )
            {
                fObjChange = (FluidObject)changeIterator.next();
                MethodId methodId = fObjChange.getId();
                ObjectId changeId = methodId.getObjectId();

                // a vns node deleted whole (not just some attributes or elements) takes its trigger with it
                if (isFromVns && "is_deleted".equals(methodId.getMethod())
                        && fObjChange.getAttributeValue("attributes") == null && fObjChange.getAttributeValue("elements") == null)
                {
                    TriggerNode tn;
                    synchronized (triggerIdToTriggerNodeMap)
                    {
                        tn = (TriggerNode)triggerIdToTriggerNodeMap.get(changeId);
                    }
                    if (tn != null)
                        invalidTrigger(tn);
                }

                String[] attNames = fObjChange.getAttributeNames();
                String attName;
                for (int j = 0; j < attNames.length; j++)
                {
                    attName = attNames[j];
                    AttributeId attributeId = new AttributeId(changeId, attName);
                    if ("is_deleted".equals(methodId.getMethod()))
                    {
                        triggerAttributeValueCache.delete(attributeId);
                        updateTriggersBecauseNodeDeleted(attributeId);
                    }
                    else
                    {
                        String attValue = fObjChange.getAttributeValue(attName);
                        // The trigger attribute of a vns node is a definition, not a watched
                        // value, so it is never written to the cache.
                        if (isFromVns && ATTRIBUTE_TRIGGER.equals(attName))
                            triggerChanged("is_new".equals(methodId.getMethod()), fObjChange);
                        else
                        {
                            triggerAttributeValueCache.update(attributeId, attValue);
                            reEvaluateTriggersBecauseAttributeChanged(attributeId);
                        }
                    }
                }
            }
        }
        catch (IOException ioe)
        {
        }
    }

    private void updateTriggersBecauseNodeDeleted(AttributeId attributeId)
    {
        synchronized (attributeIdToTriggerIdsMap)
        {
            // our trigger depends on an attribute that was deleted, so it's no good anymore...
            Set s = (Set)attributeIdToTriggerIdsMap.get(attributeId);
            if (s != null)
            {
                // The ids are copied out first because invalidTrigger calls
                // clearDependantAttributes, which removes each id from this same set and would
                // break a live iterator.
                ObjectId[] triggerIds = (ObjectId[])s.toArray(new ObjectId[s.size()]);
                for (int i = 0; i < triggerIds.length; i++)
                {
                    TriggerNode tn = (TriggerNode)triggerIdToTriggerNodeMap.remove(triggerIds[i]);
                    if (tn != null)
                        invalidTrigger(tn);
                }
            }
            // The attribute entry is dropped even when no trigger listed it.
            attributeIdToTriggerIdsMap.remove(attributeId);

        }
    }

    private void reEvaluateTriggersBecauseAttributeChanged(AttributeId attributeId)
    {
        synchronized (attributeIdToTriggerIdsMap)
        {
            Set s = null;
            try
            {
                // If the lookup throws, the error is logged and s stays null, so no trigger is
                // re-evaluated for this attribute.
                s = (Set) attributeIdToTriggerIdsMap.get(attributeId);
            }
            catch (IllegalArgumentException iae)
            {
                logger.error("Cannot evaluate attribute " + attributeId + " (non-fully qualified object in broadcast message?)");
            }

            // Failed triggers are invalidated only after the loop, because invalidTrigger removes
            // their ids from s while the iterator is still walking it.
            List errorTriggerNodes = new ArrayList();
            if (s != null)
            {
                Iterator i = s.iterator();
                ObjectId triggerId;
                while (i.hasNext())
                {
                    triggerId = (ObjectId)i.next();
                    TriggerNode tn = (TriggerNode)triggerIdToTriggerNodeMap.get(triggerId);
                    if (tn != null)
                    {
                        try
                        {
                            // May start a TriggerExecutor when the trigger moves from false to
                            // true.
                            tn.reEvaluate();
                        }
                        catch(IOException ioe)
                        {
                            // a trigger that fails to re-evaluate is removed as invalid
                            errorTriggerNodes.add(tn);
                        }
                    }
                }
            }

            Iterator i = errorTriggerNodes.iterator();
            while (i.hasNext())
                invalidTrigger((TriggerNode)i.next());
        }
    }

    /**
     * Returns at once if run is not looping. Otherwise it blocks, polling every 100 ms, until run
     * sets stopped.
     */
    public void stop()
    {
        if (!running)
            return;

        running = false;
        while (!stopped)
            ThreadUtils.sleep(100);
    }

    /**
     * Loads the triggers before handling any broadcast, so messages queued during loading wait in
     * the queue and are handled against the loaded trigger set.
     */
    public void run()
    {
        running = true;
        stopped = false;

        populateTriggerList();

        Message message;
        while (running)
        {
            message = (Message)messageQueue.dequeueMessageWait();
            // A message taken after stop was requested is dropped unhandled, so the loop exits at
            // once.
            if (!running)
                continue;

            if (message != null)
                handleBroadcast(message);
            else
                ThreadUtils.sleep(100);
        }

        stopped = true;
    }

    /**
     * Sets a 3000 timeout on the shared queue that run reads with dequeueMessageWait. A null
     * result there only leads to a 100 ms pause and another check of running.
     */
    public TriggerEvaluator(NodeCache triggerAttributeValueCache, MessageQueue messageQueue, Pipe pipe)
    {
        this.triggerAttributeValueCache = triggerAttributeValueCache;
        this.messageQueue = messageQueue;
        this.pipe = pipe;

        this.messageQueue.setTimeout(3000);
    }
}
