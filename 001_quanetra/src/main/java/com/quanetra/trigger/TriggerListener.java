/*
 * Callbacks through which a TriggerNode reports, and later clears, the attributes its expression
 * reads.
 */
package com.quanetra.trigger;

import com.quanetra.commons.AttributeId;

public interface TriggerListener
{
    void dependantAttribute(TriggerNode tn, AttributeId attributeId);
    void clearDependantAttributes(TriggerNode tn);
}
