package com.quanetra.commons;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.osgi.service.log.LogService;

/** This mimics the slf4j api, but is much simpler.
 *
 * Log service is used when present; until then
 * messages are cached.
 *
 */
public class Logger {
    /** The class name, without the com.quanetra. prefix */
    private String name;
    private static LogService logService = null;
    /**
     * Null until a message arrives with no log service, and null again after a flush or
     * clearLogService.
     */
    private static ArrayList msgCache = null;

    /**
     * Messages beyond this count that arrive before the service registers are dropped.
     */
    private static final int MSG_CACHE_SIZE = 500;   // how many log msgs to cache before the logService registers

    public static int getLoggingLevel() {
        return LoggerFactory.getLogLevel();
    }

    public Logger( String name ) {
        this.name = name;
        String pfx = "com.quanetra.";
        // Example: "com.quanetra.commons.IdManager" becomes "commons.IdManager".
        if( this.name.startsWith( pfx )) {
            this.name = this.name.substring( pfx.length() );
        }
    }

    public static boolean hasLogService() {
        return logService != null;
    }

    /**
     * Set the log service.
     *
     * When the logService comes up, all messages cached
     * before the service was available are flushed to it.
     * @param svc the logService
     */
    public static synchronized void setLogService( LogService svc ) {
        // The service is set before the flush, so replayed messages go straight to it and are not
        // cached again.
        logService = svc;
        if( msgCache != null && msgCache.size() > 0 ) {
            synchronized( msgCache ) {
                osgilog( LogService.LOG_INFO,
                         "Log service has come online. Flushing "+msgCache.size()+" log messages now.",
                         null );
                for( int ii=0; ii<msgCache.size(); ii++ ) {
                    LogMsg m = (LogMsg)msgCache.get( ii );
                    osgilog( m.level, m.msg, m.exception );
                }
            }
            // After the flush, later messages go directly to the service.
            msgCache = null;
        } else {
            System.out.println( "TRACE: setLogService: null msgCache" );
            msgCache = null;
        }
    }

    /** Note the logService has been shutdown. */
    public static synchronized void clearLogService() {
        if( logService != null ) {
            logService = null;
            // After this, new messages start a fresh cache until the next setLogService.
            msgCache = null;
        }
    }

    /** Return my name. */
    public String getName() {
        return name;
    }

    /** Always false. This level is never explicitly used. */
    public boolean isTraceEnabled() {
        return false;
    }

    /** Ignored. */
    public void trace( String msg ) {
    }

    /** Ignored. */
    public void trace( String format, Object arg ) {
    }

    /** Ignored. */
    public void trace( String format, Object arg1, Object arg2 ) {
    }

    /** Ignored. */
    public void trace( String format, Object argArray[] ) {
    }

    /** Not used. */
    public void trace( String msg, Throwable t ) {
    }

    /** Return true if DEBUG logging is turned on. */
    public static boolean isDebugEnabled() {
        // OSGi levels run ERROR=1, WARNING=2, INFO=3, DEBUG=4, with higher values more verbose,
        // hence the >= test.
        return getLoggingLevel() >= LogService.LOG_DEBUG;
    }

    /** Emit a debug-level message */
    public void debug( String msg ) {
        log( LogService.LOG_DEBUG, msg, null );
    }

    /** Emit a debug-level message */
    public void debug( String format, Object arg ) {
        formatAndLog( LogService.LOG_DEBUG, format, arg, null );
    }

    /** Emit a debug-level message */
    public void debug( String format, Object arg1, Object arg2 ) {
        formatAndLog( LogService.LOG_DEBUG, format, arg1, arg2 );
    }

    /** Emit a debug-level message */
    public void debug( String format, Object argArray[] ) {
        formatAndLog( LogService.LOG_DEBUG, format, argArray );
    }

    /** Emit a debug-level message */
    public void debug( String msg, Throwable t ) {
        log( LogService.LOG_DEBUG, msg, t );
    }

    /**
     * There is no level check here; every message reaches the service or the cache, and filtering
     * is left to the receiver.
     */
    private void log( int level, String msg, Throwable e ) {
        // All messages are prefixed with the logger name
        osgilog( level, "("+name+") "+msg, e );
    }

    private static synchronized void osgilog( int level, String msg, Throwable e ) {
        if( logService != null ) {
            logService.log( level, msg, e );
        } else {
            // If there is no log service, we cache the log messages
            // for being flushed later
            if( msgCache == null )
                msgCache = new ArrayList();
            if( msgCache.size() < MSG_CACHE_SIZE )
                msgCache.add( new LogMsg( level, msg, e ));
        }
    }

    private void formatAndLog( int level, String format, Object arg1, Object arg2 ) {
        // The single-argument variants pass null as the second argument, so a {1} in the format
        // prints "null".
        formatAndLog( level, format, new Object[] { arg1, arg2 } );
    }

    private void formatAndLog( int level, String format, Object argArray[] ) {
        // Uses MessageFormat placeholders {0} and {1}, not "{}", and a single quote in the format
        // starts quoted text.
        String message = MessageFormat.format( format, argArray );
        log( level, message, null );
    }

    /** Return true if INFO logging is turned on. */
    public static boolean isInfoEnabled() {
        return getLoggingLevel() >= LogService.LOG_INFO;
    }

    /** Emit a info-level message */
    public void info( String msg ) {
        log( LogService.LOG_INFO, msg, null );
    }

    /** Emit a info-level message */
    public void info( String format, Object arg ) {
        formatAndLog( LogService.LOG_INFO, format, arg, null );
    }

    /** Emit a info-level message */
    public void info( String format, Object arg1, Object arg2 ) {
        formatAndLog( LogService.LOG_INFO, format, arg1, arg2 );
    }

    /** Emit a info-level message */
    public void info( String format, Object argArray[] ) {
        formatAndLog( LogService.LOG_INFO, format, argArray );
    }

    /** Emit a info-level message */
    public void info( String msg, Throwable t ) {
        log( LogService.LOG_INFO, msg, t );
    }

    /** Return true if WARN logging is turned on. */
    public static boolean isWarnEnabled() {
        return getLoggingLevel() >= LogService.LOG_WARNING;
    }

    /** Emit a warning-level message */
    public void warn( String msg ) {
        log( LogService.LOG_WARNING, msg, null );
    }

    /** Emit a warning-level message */
    public void warn( String format, Object arg ) {
        formatAndLog( LogService.LOG_WARNING, format, arg, null );
    }

    /** Emit a warning-level message */
    public void warn( String format, Object arg1, Object arg2 ) {
        formatAndLog( LogService.LOG_WARNING, format, arg1, arg2 );
    }

    /** Emit a warning-level message */
    public void warn( String format, Object argArray[] ) {
        formatAndLog( LogService.LOG_WARNING, format, argArray );
    }

    /** Emit a warning-level message */
    public void warn( String msg, Throwable t ) {
        log( LogService.LOG_WARNING, msg, t );
    }

    /** Return true if ERROR logging is turned on. */
    public static boolean isErrorEnabled() {
        return getLoggingLevel() >= LogService.LOG_ERROR;
    }

    /** Emit an error-level message */
    public void error( String msg ) {
        log( LogService.LOG_ERROR, msg, null );
    }

    /** Emit an error-level message */
    public void error( String format, Object arg ) {
        formatAndLog( LogService.LOG_ERROR, format, arg, null );
    }

    /** Emit an error-level message */
    public void error( String format, Object arg1, Object arg2 ) {
        formatAndLog( LogService.LOG_ERROR, format, arg1, arg2 );
    }

    /** Emit an error-level message */
    public void error( String format, Object argArray[] ) {
        formatAndLog( LogService.LOG_ERROR, format, argArray );
    }

    /** Emit an error-level message */
    public void error( String msg, Throwable t ) {
        log( LogService.LOG_ERROR, msg, t );
    }


    //
    // Inner class
    //
    /** A log message that's pending. */
    private static class LogMsg {
        public String msg;
        public int level;
        public Throwable exception;

        /** Constructor. */
        public LogMsg( int lvl, String m, Throwable e ) {
            level = lvl;
            msg = m;
            exception = e;
        }
    }

}
