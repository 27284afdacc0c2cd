// Stand-in for the pjsua2 SIP and media library (native, not served by any registry): lets the app run.
package org.pjsip.pjsua2;

/** Receives the library's log lines. */
public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
