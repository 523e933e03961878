package com.quanetra.commons;

/**
 * Utility methods to simplify standardized thread management.
 */
public class ThreadUtils {
    /**
     * Every thread started here joins this group. An uncaught exception in any of them prints the
     * stack and ends the whole JVM with status 1.
     */
    private static final ThreadGroup GROUP = new ThreadGroup("4HM") {
        public void uncaughtException(Thread t, Throwable e) {
            System.gc();
            StringBuffer buf = new StringBuffer();
            StackTraceElement stack[] = e.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                // Each stack frame is followed by a line break and a two-space indent.
                buf.append(stack[i].toString()).append(IOUtils.EOL).append("  ");
            }
            String error = "Uncaught Exception in thread "
                    + t.getName()
                    + ": " + e.getClass().getName() + " " + e.getMessage() + IOUtils.EOL
                    + buf.toString();
            System.out.println(error);
            System.exit(1);
        }
    };

    /** Alias for Thread.sleep(long) which swallows InterruptedException. */
    public static void sleep(final long millis) {
        try {
            // Thread.sleep clears the interrupt flag when it throws, and the flag is not restored,
            // so callers never see the interrupt.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Run a Runnable within a group thread and return a reference to the thread. */
    public static Thread run(final Runnable runnable) {
        Thread thread = new Thread(GROUP, runnable);
        thread.start();
        return thread;
    }

    /** Run a Runnable within a group thread and return a reference to the thread. */
    public static Thread run(final Runnable runnable, String name) {
        Thread thread = new Thread(GROUP, runnable, name);
        thread.start();
        return thread;
    }

    /** Run a Runnable within a group daemon thread and return a reference to the thread. */
    public static Thread runDaemon(final Runnable runnable, String name) {
        Thread thread = new Thread(GROUP, runnable, name);
        // As a daemon thread, it does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Return a string description of the threadgroup and its contents */
    public static String getThreadGroupDescription() {
        int count = GROUP.activeCount();

        StringBuffer buf = new StringBuffer("The " + GROUP.getName() + " thread group has " + count + " active threads:");
        // activeCount is only an estimate. Doubling leaves room for threads started in the
        // meantime. enumerate drops any that still don't fit, and unused slots stay null.
        Thread[] threadArray = new Thread[count * 2];
        GROUP.enumerate(threadArray, true);
        for (int i = 0; i < threadArray.length; i++) {
            Thread thread = threadArray[i];
            if (thread != null) {
                buf.append("\n " + thread.getName() + ", priority=" + thread.getPriority() + ", alive=" + thread.isAlive());
            }
        }
        return buf.toString();
    }

    /** Print a description of the threadgroup and its contents to System.out */
    public static void printThreadGroupDescription() {
        System.out.println("Current status of all Core threads:");
        // ThreadGroup.list prints to System.out.
        GROUP.list();
    }    
}
