package com.quanetra.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

/**
 * Backend for the logger -- this puts messages somewhere.
 *
 * This implementation is closely tied to the Logger class
 * (hence, it usually should be defined in the same bundle).
 */

public abstract class LoggerBackend implements LogListener {
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat( "HH:mm:ss.SSS" );
    private static final String SPACE = " ";
    /**
     * Indexed by OSGi level: 0 is unknown, then 1 ERROR through 4 DEBUG. An entry level outside 0
     * to 4 throws in formatLog.
     */
    private static final String[] LOG_PREFIXES = { "UNKNOWN_LOG_LEVEL: ", "ERROR: ", "WARN : ", "INFO : ", "DEBUG: " };

    private int logLevel;
    private int maxMessages;
    private Date lastLogDate = null;

    /** Create a logger with the specified logging level.
     *<p>Log levels are defined in {@link org.osgi.service.log.LogService}.
    */
    public LoggerBackend( int logLevel ) {
        this.logLevel = logLevel;
    }


    public int getLogLevel() {
        return logLevel;
    }
    public void setLogLevel( int level ) {
        this.logLevel = level;
    }

    public int getMaxMessages() {
        return maxMessages;
    }
    public void setMaxMessages( int m ) {
        maxMessages = m;
    }

    protected boolean logQualifies( LogEntry entry ) {
        // Higher level numbers are more verbose, so entries above logLevel are dropped. Entries
        // with null messages are dropped too, because formatLog reads the message.
        return (entry.getLevel() <= logLevel && entry.getMessage() != null);
    }


    /** True if the two dates fall on different days of the year. */
    private boolean isNewDay( Date date, Date oldDate ) {
        Calendar now = Calendar.getInstance();
        now.setTime( date );
        Calendar old = Calendar.getInstance();
        old.setTime( oldDate );
        // Only the day of the year is compared, in the default time zone.
        return now.get( Calendar.DAY_OF_YEAR ) != old.get( Calendar.DAY_OF_YEAR );
    }

    protected String newDateMessage( LogEntry entry ) {
        Date date = new Date( entry.getTime() );
        // The first written entry, and the first on a new day, is preceded by a header line giving
        // month/day/year.
        if( (lastLogDate == null) || isNewDay( date, lastLogDate )) {
            lastLogDate = date;
            StringBuffer buf = new StringBuffer( DATE_FORMATTER.format( date ));
            buf.append( SPACE );
            buf.append( LOG_PREFIXES[ LogService.LOG_INFO ] );
            Calendar cal = Calendar.getInstance();
            cal.setTime( date );
            buf.append( "Beginning new log date: " );
            buf.append( cal.get( Calendar.MONTH ) + 1 );		// months are 0-based
            buf.append( "/" );
            buf.append( cal.get( Calendar.DAY_OF_MONTH ) );
            buf.append( "/" );
            buf.append( cal.get( Calendar.YEAR) );
            return buf.toString();
        } else {
            return null;
        }
    }

    protected String formatLog( LogEntry entry ) {
        StringBuffer buf = new StringBuffer( DATE_FORMATTER.format( new Date( entry.getTime() )));
        buf.append( SPACE );
        buf.append( LOG_PREFIXES[ entry.getLevel() ] );
        if( logLevel >= LogService.LOG_DEBUG ) {
            buf.append( entry.getMessage() );
        } else {
            // drop the "(name) " prefix added by Logger
            String msg = entry.getMessage();
            // Example: "(commons.IdManager) started" becomes "started". Text is stripped only when
            // it starts with "(" and contains ") ".
            int ii = msg.indexOf( ") " );
            if( ii >= 0 && msg.startsWith( "(" ))
                buf.append( msg.substring( ii+2 ));
            else
                buf.append( msg );
        }
        return buf.toString();
    }


    /** Send the message, when appropriate. */
    public void logged( LogEntry entry ) {
        if( logQualifies( entry )) {
            // Entries arriving while closed are discarded and lastLogDate is left unchanged, so
            // the date header still precedes the next written entry.
            if( isOpen() ) {
                String str = newDateMessage( entry );
                if( str != null )
                    directWrite( str, null );
                directWrite( formatLog( entry ), entry.getException() );
            }
        }
    }

    /** Write the entry or supplied string. */
    public abstract void directWrite( String str, Throwable e );


    public abstract boolean isOpen();
    public abstract boolean open();
    public abstract void pause();
    public abstract void close();

}
