package com.quanetra.commons;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * This is the factory to return loggers + backend. Loggers are cached by name,
 * so each class can use its own logger (there is a parameter in getLogger for that)
 * <p>
 * This class cares about the bridge to osgi log service. When that service is available,
 * logging output will go to that framework service. When that service is not available,
 * logging output will go to the configured backend (file or stdout)
 *
 */
public class LoggerFactory implements ServiceListener {

    /**
     * this one is only a singleton
     */
    private static LoggerFactory INSTANCE;

    /**
     * the log level we are using.
     */
    public static final int DEFAULT_LOG_LEVEL = 3;

    /**
     * the maximum number of messages before a reset occurs
     */
    public static final int DEFAULT_MAX_MESSAGES = 4000;

    /**
     * Lazily creates the single shared factory. Every static entry point goes through here, so an
     * instance exists before init and is reused after close with its fields cleared.
     */
    private static LoggerFactory getInstance() {
        if (INSTANCE == null)
            INSTANCE = new LoggerFactory();
        return INSTANCE;
    }

    /**
     * loggers cached by name
     */
    private Map loggerMap;

    /**
     * connection to the osgi log service. Do not send data through this service. This
     * service could be turned down by the framework itself.
     */
    private LogService logService;

    /**
     * connection to the osgi log reader service; the backend listens to it.
     */
    private LogReaderService logReaderService;

    /**
     * the backend used if osgi service is not here.
     */
    private LoggerBackend loggerBackend;

    /**
     * flag indicating the backend is active
     */
    private boolean logListenerActivated;

    /**
     * the bundle context used. we need that to retrieve osgi services and register
     */
    private BundleContext bundleContext;

    /**
     * convenience method to get the current log level
     *
     * @return
     */
    public static int getLogLevel() {
        // Without a backend (before init or after close) the default level 3 is reported, so the
        // isXxxEnabled checks still answer.
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            return factory.loggerBackend.getLogLevel();
        } else {
            return DEFAULT_LOG_LEVEL;
        }
    }

    /**
     * get the number of log messages before file rollover (if using file backend)
     *
     * @return
     */
    public static int getMaxMessages() {
        // Without a backend the default of 4000 messages is reported.
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            return factory.loggerBackend.getMaxMessages();
        } else {
            return DEFAULT_MAX_MESSAGES;
        }
    }

    /**
     * convenience method to set the current log level
     *
     * @param logLevel
     */
    public static synchronized void setLogLevel(int logLevel) {
        // The call is dropped while no backend exists. The level is written to permanent storage
        // only if that service marks the key permanent.
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            factory.loggerBackend.setLogLevel(logLevel);

            // If permanent log level requested, write to permanent properties
            if (isLoglevelPermanent())
                saveLogLevel();
        }

    }

    /**
     * convenience method to set the number of messages before rollover
     *
     * @param maxMessages
     */
    public static synchronized void setMaxMessages(int maxMessages) {
        // The call is dropped while no backend exists. The value is persisted only when the key is
        // marked permanent.
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            factory.loggerBackend.setMaxMessages(maxMessages);

            // If permanent max messages requested, write to permanent properties
            if (isMaxMessagesPermanent())
                saveMaxMessages();
        }

    }

    /**
     * return true, if the loglevel has been set to permanent.
     *
     * @return
     */
    public static boolean isLoglevelPermanent() {
        LoggerFactory factory = getInstance();
        // This is the same key init reads from the system properties.
        return factory.isPropertyPermanent("core.logging.level");
    }

    /**
     * return true, if the max messages properties has been set to permanent.
     *
     * @return
     */
    public static boolean isMaxMessagesPermanent() {
        LoggerFactory factory = getInstance();
        return factory.isPropertyPermanent("core.logging.max.size");
    }

    /**
     * query the corresponding OSGi service on if a property is to be considered permanent
     *
     * @param key The key of the property to query
     * @return
     */
    private boolean isPropertyPermanent(String key) {
        // The service is looked up on every call, so the answer follows it as it comes and goes. A
        // missing reference or service means "not permanent". This requires init to have set the
        // bundle context.
        ServiceReference reference = bundleContext.getServiceReference(FluidPermanentProperties.class.getName());
        if (reference == null) {
            return false;
        }

        FluidPermanentProperties props = (FluidPermanentProperties) bundleContext.getService(reference);
        if (props == null) {
            return false;
        }

        return props.isPermanentProperty(key);
    }

    /**
     * Save log level
     */
    public static void saveLogLevel() {
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            // Saves the backend's current value as decimal text, e.g. level 4 is stored as "4".
            factory.saveProperty("core.logging.level",
                    Integer.toString(factory.loggerBackend.getLogLevel()));
        }

    }

    /**
     * Save max messages
     */
    public static void saveMaxMessages() {
        LoggerFactory factory = getInstance();

        if (factory.loggerBackend != null) {
            factory.saveProperty("core.logging.max.size",
                    Integer.toString(factory.loggerBackend.getMaxMessages()));
        }

    }

    /**
     * save a property to permanent memory
     *
     * @param key     property key
     * @param content property value
     */
    private void saveProperty(String key, String content) {
        // Does nothing when the permanent properties service is not registered.
        ServiceReference reference = bundleContext.getServiceReference(FluidPermanentProperties.class.getName());

        // Get the FluidPermanentProperties service
        if (reference == null) {
            return;
        }
        FluidPermanentProperties props = (FluidPermanentProperties) bundleContext.getService(reference);
        if (props == null) {
            return;
        }

        props.setProperty(key, content);
    }

    /**
     * Remove the permanent loglevel
     */
    public static void unsaveLogLevel() {
        LoggerFactory factory = getInstance();
        // The key is removed even when no backend exists.
        factory.unsaveProperty("core.logging.level");

    }

    /**
     * Remove the permanent rollover size
     */
    public static void unsaveMaxMessages() {
        LoggerFactory factory = getInstance();
        factory.unsaveProperty("core.logging.max.size");
    }

    /**
     * delete a permanent property from memory
     *
     * @param key property key
     */
    private void unsaveProperty(String key) {
        // Does nothing when the permanent properties service is not registered.
        ServiceReference reference = bundleContext.getServiceReference(FluidPermanentProperties.class.getName());

        // Get the FluidPermanentProperties service
        if (reference == null) {
            return;
        }
        FluidPermanentProperties props = (FluidPermanentProperties) bundleContext.getService(reference);
        if (props == null) {
            return;
        }

        props.remove(key);
    }

    /**
     * return true, if logging is less EQUAL DEBUG
     *
     * @return
     */
    public static boolean isDebugEnabled() {
        // Levels rise with verbosity: 1 error, 2 warn, 3 info, 4 debug. At the default level 3,
        // info, warn and error are enabled and debug is not.
        return getLogLevel() >= LogService.LOG_DEBUG;
    }

    /**
     * return true, if logging is less EQUAL INFO
     *
     * @return
     */
    public static boolean isInfoEnabled() {
        return getLogLevel() >= LogService.LOG_INFO;
    }

    /**
     * return true, if logging is less EQUAL WARN
     *
     * @return
     */
    public static boolean isWarnEnabled() {
        return getLogLevel() >= LogService.LOG_WARNING;
    }

    /**
     * return true, if logging is less EQUAL ERROR
     *
     * @return
     */
    public static boolean isErrorEnabled() {
        return getLogLevel() >= LogService.LOG_ERROR;
    }

    /**
     * True only once both the log service and the reader service are held. Either one alone does
     * not count.
     */
    public static boolean loggingIsActive() {
        LoggerFactory factory = getInstance();
        return factory.logService != null && factory.logReaderService != null;
    }

    /**
     * Invalid numbers in the system properties fall back to the defaults. The error is reported
     * through a logger obtained before any backend exists.
     */
    public static void init(BundleContext context) {
        // Get a logger for this class
        Logger logger = getLogger(LoggerFactory.class);

        // Get the system log level
        int level = DEFAULT_LOG_LEVEL;
        String value = System.getProperty("core.logging.level");
        if (value != null) {
            try {
                level = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.error("Invalid log level in config: " + e.getMessage());
                level = DEFAULT_LOG_LEVEL;
            }
        }

        // Get the output
        String output = System.getProperty("core.logging.output");

        // Get the number of messages before the log file rolls over
        int maxMessages = DEFAULT_MAX_MESSAGES;
        value = System.getProperty("core.logging.max.size");
        if (value != null) {
            try {
                maxMessages = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.error("Invalid max messages value in config: " + e.getMessage());
                maxMessages = DEFAULT_MAX_MESSAGES;
            }
        }

        System.out.println("Initializing FLUID Core logging with log level=" + level + " to " + output);

        LoggerFactory instance = getInstance();
        synchronized (instance) {
            // Only the first init after construction or close does the setup. Later calls skip it
            // but still run the messages below.
            if (instance.bundleContext == null) {
                instance.bundleContext = context;

                // Setup the backend logger: stdout (also when no output is set), syslog (unsupported,
                // so stdout takes over) or a file
                if (output == null || "stdout".equalsIgnoreCase(output))
                    instance.loggerBackend = new LoggerStdoutBackend(level);
                else if ("syslog".equalsIgnoreCase(output) || "/jffs/fluid/log/messages".equals(output)) {
                    // TODO: Setup to go to syslog
                    System.out.println("TODO: syslog messaging not supported, yet");
                    instance.loggerBackend = new LoggerStdoutBackend(level);
                } else {
                    // Setup to go to a file
                    File fileToLog = new File(output);

                    instance.loggerBackend = new LoggerFileBackend(level, maxMessages, fileToLog);

                    // If we could not start the file logging
                    if (!instance.loggerBackend.open()) {
                        // open() returns false when the file cannot be written or created, so
                        // stdout takes over at the same level.
                        System.out.println("Failed to start logging to file.  Using stdout logging instead.");
                        instance.loggerBackend = new LoggerStdoutBackend(level);
                    }
                }

                // If equinox has no log services yet, get notified when they come online
                try {
                    // The filter matches either service class, so serviceChanged sees events for
                    // both. It is registered before the lookups below so a service that appears in
                    // between still produces an event.
                    context.addServiceListener(instance, "(|" + "(objectClass=" + LogService.class.getName() + ")"
                            + "(objectClass=" + LogReaderService.class.getName() + "))");
                } catch (InvalidSyntaxException e) {
                    System.out
                            .println("ERROR: Adding LogService listener failed.  Will be unable to provide logging!");
                }

                // Retrieve both available implementations
                instance.setLogService(instance.retrieveLogService());
                // The reader is set last. setLogService alone does not start loggers while the
                // reader is null; this call then starts the listener and the loggers together.
                instance.setLogReaderService(instance.retrieveLogReaderService());
            }
        }

        // Show received message while in limbo
        if (!loggingIsActive()) {
            System.out.println("FLUID Core logging ready to start when OSGi log service comes online");
            // While the OSGi services are missing, the waiting note goes straight to the backend.
            instance.loggerBackend.directWrite("Waiting for OSGi log service to come online...", null);
        }

        logger.info("Initialized logging with log level=" + level + " to " + output);
    }

    /**
     * Order matters: loggers are detached, then the listener is removed and the backend paused,
     * then the backend is closed. The service listener goes last, and clearing bundleContext lets
     * init run again.
     */
    public static void close() {
        LoggerFactory instance = getInstance();

        synchronized (instance) {
            // Remove ourself as logger
            instance.stopLoggers();

            // Remove ourself as a log listener
            instance.stopLogReaders(instance.logReaderService);

            if (instance.loggerBackend != null) {
                instance.loggerBackend.close();
                instance.loggerBackend = null;
            }

            instance.logService = null;
            instance.logReaderService = null;

            // Guarded because close may run without a prior init.
            if (instance.bundleContext != null) {
                instance.bundleContext.removeServiceListener(instance);
                instance.bundleContext = null;
            }

            System.out.println("FLUID Core Logging stopped.");
        }
    }

    /**
     * Retrieve the log service, if it becomes available
     */
    private LogService retrieveLogService() {
        // Returns null before init or when no service is registered.
        if (bundleContext != null) {
            ServiceReference ref = bundleContext.getServiceReference(LogService.class.getName());
            if (ref != null)
                return (LogService) bundleContext.getService(ref);
        }

        return null;
    }

    /**
     * Retrieve the log reader service, if it becomes available
     */
    private LogReaderService retrieveLogReaderService() {
        // Returns null before init or when no service is registered.
        if (bundleContext != null) {
            ServiceReference ref = bundleContext.getServiceReference(LogReaderService.class.getName());
            if (ref != null)
                return (LogReaderService) bundleContext.getService(ref);
        }

        return null;
    }

    // These methods handle the hand off from the backend to "external" equinox implementations and visa versa

    private void setLogService(LogService logService) {
        // Only start logging if we have both services

        if (logService != null && logReaderService != null)
            startLoggers(logService);
        else
            stopLoggers();

        this.logService = logService;
    }

    /**
     * A non-null reader attaches the backend and, if the log service is already held, starts the
     * loggers. Null detaches from the reader held so far, which is why the field is replaced only
     * afterwards.
     */
    private void setLogReaderService(LogReaderService logReaderService) {
        if (logReaderService != null) {
            startLogReaders(logReaderService);

            if (logService != null)
                startLoggers(logService);
        } else
            stopLogReaders(this.logReaderService);

        this.logReaderService = logReaderService;
    }

    /**
     * Start capturing events
     *
     * @param service
     */
    private void startLogReaders(LogReaderService service) {
        // The flag keeps the backend from being added to a reader twice. A paused backend is
        // reopened before it listens again.
        if (!logListenerActivated) {
            if (loggerBackend.isOpen() == false)
                loggerBackend.open();

            service.addLogListener(loggerBackend);
            logListenerActivated = true;
        }
    }

    /**
     * Stop capturing events
     *
     * @param logReaderService
     */
    private void stopLogReaders(LogReaderService logReaderService) {
        // The backend is paused rather than closed, so a later startLogReaders can reopen it.
        if (logListenerActivated) {
            System.out.println("FLUID Core Logging stopping");

            // The backend is only paused here, not closed

            if (loggerBackend.isOpen())
                loggerBackend.pause();

            if (logReaderService != null)
                logReaderService.removeLogListener(loggerBackend);

            logListenerActivated = false;
        }
    }

    /**
     * Listen for anyone who is receiving logging messages
     *
     * @param service
     */
    private void startLoggers(LogService service) {
        System.out.println("FLUID Core logging starting");
        // The service is set on Logger statically, so all cached loggers share it.
        Logger.setLogService(service);
    }

    /**
     * Stop listening for anyone who is receiving logging messages
     */
    private void stopLoggers() {
        Logger.clearLogService();
    }

    @Override
    public void serviceChanged(ServiceEvent event) {
        // MODIFIED is handled as removal followed by re-adding the same instance, which restarts
        // the backend listener and the loggers.
        ServiceReference ref = event.getServiceReference();

        // Inform all appropriate handlers of availability of the log service
        Object service = bundleContext.getService(ref);
        // The service object's class decides which setter handles the event.
        if (service instanceof LogService) {
            LogService ls = (LogService) service;

            if (event.getType() == ServiceEvent.REGISTERED)
                setLogService(ls);

            if (event.getType() == ServiceEvent.UNREGISTERING)
                setLogService(null);

            if (event.getType() == ServiceEvent.MODIFIED) {
                // Reset the service

                setLogService(null);
                setLogService(ls);
            }
        } else if (service instanceof LogReaderService) {
            LogReaderService ls = (LogReaderService) service;

            if (event.getType() == ServiceEvent.REGISTERED)
                setLogReaderService(ls);

            if (event.getType() == ServiceEvent.UNREGISTERING)
                setLogReaderService(null);

            if (event.getType() == ServiceEvent.MODIFIED) {
                // Reset the service

                setLogReaderService(null);
                setLogReaderService(ls);
            }
        }
    }

    /**
     * May be called before init. The cached logger receives the log service once one is held.
     */
    public static Logger getLogger(Class clazz) {
        return getInstance().getLoggerForName(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return getInstance().getLoggerForName(name);
    }

    /**
     * One Logger per name; repeated calls return the same cached instance.
     */
    private Logger getLoggerForName(String name) {
        // Create a new logger map if we have none yet
        if (loggerMap == null)
            loggerMap = new HashMap();

        // Initialize the logger
        Logger logger = null;
        synchronized (loggerMap) {
            // If we have this logger cached then use it
            logger = (Logger) loggerMap.get(name);
            if (logger == null) {
                // Otherwise no logger is available, create one
                logger = new Logger(name);

                // Cache the logger
                loggerMap.put(name, logger);
            }
        }

        // If the logger will not automatically get the logging service set, then we have to do it here.
        // We do this manually here because otherwise the first logger referenced will have to wait for
        // the logging service to become available on the OSGi bundle context.

        if (!Logger.hasLogService() && logService != null)
            Logger.setLogService(logService);


        return logger;
    }

}
