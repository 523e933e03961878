/*
 * Holds one trigger's expression and its last evaluated state. evaluate builds an ExpressionTree
 * from the expression, passing this node as the DependantAttributeListener, and walks it. A
 * FileNotFoundException during evaluation sets the state to unknowable instead of failing.
 * reEvaluate launches a TriggerExecutor only when the state moves from false to true. setTrigger
 * replaces the expression and tells listeners to drop the old dependencies before evaluating
 * again.
 */
package com.quanetra.trigger;

import com.quanetra.commons.AttributeId;
import com.quanetra.commons.DependantAttributeListener;
import com.quanetra.commons.ExpressionTree;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.Pipe;
import com.quanetra.commons.RemoteQueryService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class TriggerNode implements DependantAttributeListener
{
    private static final int TRIGGER_STATE_FALSE = 0;
    private static final int TRIGGER_STATE_TRUE = 1;
    private static final int TRIGGER_STATE_UNKNOWABLE = 2;

    private String trigger;

    private int state;

    private ObjectId id;

    private RemoteQueryService rqs;

    private final Set listeners = new HashSet();

    private Pipe pipe;

    public void addListener(TriggerListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(TriggerListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Runs while holding the listener lock, so a callback that adds or removes listeners on this
     * node would change the set mid-iteration.
     */
    public void fireDependantAttribute(AttributeId attributeId)
    {
        synchronized (listeners)
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
                ((TriggerListener)i.next()).dependantAttribute(this, attributeId);
        }
    }

    public void fireClearDependantAttributes()
    {
        synchronized (listeners)
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
                ((TriggerListener)i.next()).clearDependantAttributes(this);
        }
    }

    /**
     * The first evaluation goes through evaluate, not reEvaluate, so a trigger that is already
     * true when loaded does not fire.
     */
    public void evaluate() throws IOException
    {
        try
        {
            ExpressionTree expressionTree = new ExpressionTree(trigger, pipe.getId(), rqs, this);
            state = expressionTree.walk(null) ? TRIGGER_STATE_TRUE : TRIGGER_STATE_FALSE;
       }
        catch (FileNotFoundException fnfe)
        {
            state = TRIGGER_STATE_UNKNOWABLE;
        }
   }

    /**
     * Only a move from false to true fires. Unknowable to true, or true to true, runs nothing, so
     * a trigger must fall back to false before it can fire again.
     */
    public void reEvaluate() throws IOException
    {
        int oldState = state;
        evaluate();
        if ((oldState == TRIGGER_STATE_FALSE) && (state == TRIGGER_STATE_TRUE))
             new TriggerExecutor(rqs, pipe, id);
    }

    public void setTrigger(String trigger) throws IOException
    {
        // An unchanged expression skips both clearing and re-evaluation, so the current state is
        // kept.
        if ((this.trigger == null) || !(this.trigger.equals(trigger)))
        {
            this.trigger = trigger;

            fireClearDependantAttributes();
            evaluate();
        }
    }

    public ObjectId getId()
    {
        return id;
    }

    public String getTrigger()
    {
        return trigger;
    }

    public TriggerNode(ObjectId id, String trigger, Pipe pipe, RemoteQueryService rqs)
    {
        this.id = id;

        this.trigger = trigger;

        this.pipe = pipe;
        this.rqs = rqs;
    }
}
