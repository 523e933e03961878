package com.quanetra.commons;

import java.io.IOException;

/**
 * Implemented to receive messages indicators
 *
 */
public abstract class MessageIndicator {
    /**
     * May throw IOException when the indicator cannot be set.
     */
    public abstract void setMessageLed(String type) throws IOException;
}
