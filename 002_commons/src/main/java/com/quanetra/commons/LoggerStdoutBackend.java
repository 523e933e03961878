package com.quanetra.commons;

/**
 * a stdout backend that does nothing but use System.out to print
 *
 */
public class LoggerStdoutBackend extends LoggerBackend {
    /**
     * Starts open, so messages print without an open() call.
     */
    private boolean isOpen = true;

    /**
     * construct new stdout backend
     */
    public LoggerStdoutBackend(int logLevel) {
        super(logLevel);
    }

    public void directWrite(String message, Throwable exception) {
        // Log the message to stdout
        System.out.println(message);

        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public boolean open() {
        if (!isOpen) {
            isOpen = true;
            return true;
        }

        return false;
    }

    @Override
    public void pause() {
        // pause and close only clear the flag; directWrite prints regardless of it.
        isOpen = false;
    }

    @Override
    public void close() {
        isOpen = false;
    }
}
