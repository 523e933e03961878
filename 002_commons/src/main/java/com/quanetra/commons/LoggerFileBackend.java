/*
 * Writes log messages to a file and rotates it after a set number of messages. The constructor
 * first gathers any earlier <name>.0, <name>.1 and <name> files into prev_<name>, in that order,
 * and deletes them. Writing then goes through one appending PrintWriter guarded by WRITER_LOCK.
 * When the message count reaches the maximum, directWrite renames the file and opens a fresh one.
 * pause only clears the open flag, so writes are dropped while the writer stays alive, and a later
 * open just sets the flag again.
 */
package com.quanetra.commons;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Store all osgi messages in a file
 *
 */
public class LoggerFileBackend extends LoggerBackend {

    private File file;

    private PrintWriter writer;

    /**
     * Guards the writer, the open flag changes and the rotation in open, close and directWrite;
     * isOpen() itself reads the flag without it.
     */
    private Object WRITER_LOCK = new Object();

    private boolean isOpen;

    /**
     * Stays true until the first rotation, which picks the .0 name; every later rotation uses .1.
     */
    private boolean firstlog = true;

    /**
     * Counts messages since the last rotation or construction, compared against getMaxMessages()
     * in directWrite.
     */
    private int msgCnt;

    private final String SNIP_MSG = "Log file being moved...";

    /**
     * a file based logger
     *
     * @param logLevel
     * @param maxMessages
     * @param file
     */
    public LoggerFileBackend(int logLevel, int maxMessages, File file) {
        super(logLevel);

        // Set the properties
        this.file = file;
        this.writer = null;
        this.isOpen = false;
        setMaxMessages(maxMessages);

        if (file.exists()) {
            File prevFile = new File(file.getParent(), "prev_" + file.getName());

            // prevFile is deleted and then opened with append false, so it holds only this run's
            // merge.
            if (prevFile.exists())
                prevFile.delete();

            try {
                System.out.println("Moving messages file to " + prevFile.getAbsolutePath());
                FileOutputStream os = new FileOutputStream(prevFile, false);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                PrintWriter pw = new PrintWriter(bos);

                // The order .0, .1, then the live file keeps the merged text roughly oldest first,
                // since .0 is the first rotation and .1 a later one.
                writeFileToWriterAndDelete(new File(file.getParent(), file.getName() + ".0"), pw);
                writeFileToWriterAndDelete(new File(file.getParent(), file.getName() + ".1"), pw);
                writeFileToWriterAndDelete(file, pw);

                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        msgCnt = 0;
    }


    /**
     * Each line is rewritten with "\n" endings; read errors are swallowed and the file is deleted
     * whether or not it was read completely.
     */
    private void writeFileToWriterAndDelete(File toRead, PrintWriter writer) {
        if (!toRead.exists())
            return;

        BufferedReader reader = null;

        // Read the file
        try {
            reader = new BufferedReader(new FileReader(toRead));

            String line;
            while ((line = reader.readLine()) != null)
                writer.write(line + "\n");

        } catch (IOException e) {
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        // Remove the file
        toRead.delete();
    }


    @Override
    public boolean isOpen() {
        return isOpen;
    }

    public boolean open() {
        // Returns false when already open, so true means this call opened it.
        if (isOpen()) // already open
            return false;

        synchronized (WRITER_LOCK) {
            unsynchronizedOpen();
        }

        return isOpen();
    }

    /**
     * start logging to file.  this requires the writer lock to be held
     */
    private void unsynchronizedOpen() {
        // A writer already exists, just mark as open
        if (writer != null) {
            // After pause the writer is still present, so reopening only restores the flag and
            // keeps appending to the same stream.
            isOpen = true;
            return;
        }

        // If we can't write to file, do nothing
        if (file.exists() && !file.canWrite()) {
            // A missing file passes this check; FileOutputStream then creates it, or throws
            // FileNotFoundException when it cannot.
            System.out.println("Unable to open log file for writing: " + file.getAbsolutePath());
            return;
        }

        try {
            FileOutputStream os = new FileOutputStream(file, true);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            writer = new PrintWriter(bos);

            isOpen = true;
        } catch (FileNotFoundException e) {
            System.out.println("Unable to find log file for writing: " + file.getAbsolutePath());
        }
    }

    public void pause() {
        isOpen = false;
    }

    @Override
    public void close() {
        synchronized (WRITER_LOCK) {
            unsynchronizedClose();
        }
    }

    /**
     * Close this writer, if there is one (none before open or after a failed open).
     */
    private void unsynchronizedClose() {
        if (writer != null)
            writer.close();
        isOpen = false;
        writer = null;
    }

    /**
     * write the output directly to the file
     */
    public void directWrite(String message, Throwable exception) {
        synchronized (WRITER_LOCK) {
            if (!isOpen()) {
                return;
            }

            writer.println(message);

            if (exception != null) {
                exception.printStackTrace(writer);
            }

            writer.flush();
            msgCnt++;
            // With maxMessages 4000, the 4000th message triggers rotation. SNIP_MSG goes into the
            // old file before it is closed and renamed. The first rotation keeps that file as .0,
            // and each later one replaces .1, so at most two old files exist. The count then
            // restarts at 0 on a new file.
            if (msgCnt >= getMaxMessages()) {
                writer.println(SNIP_MSG);
                writer.flush();
                unsynchronizedClose();
                if (firstlog) {
                    File prevFile = new File(file.getParent(), file.getName() + ".0");
                    System.out.println("Moving messages file to " + prevFile.getAbsolutePath());
                    file.renameTo(prevFile);
                    firstlog = false;
                } else {
                    File prevFile = new File(file.getParent(), file.getName() + ".1");
                    if (prevFile.exists())
                        prevFile.delete();
                    System.out.println("Moving messages file to " + prevFile.getAbsolutePath());
                    file.renameTo(prevFile);
                }
                msgCnt = 0;
                unsynchronizedOpen();
            }
        }
    }
}
