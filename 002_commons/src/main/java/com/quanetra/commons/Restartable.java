package com.quanetra.commons;

/**
 * Something that can be asked to restart itself.
 */
public interface Restartable {
    /**
     * Perform reconnection event
     */
    void restart();
}
