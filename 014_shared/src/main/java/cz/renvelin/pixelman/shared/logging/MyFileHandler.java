package cz.renvelin.pixelman.shared.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * File handler that writes the text FileLogger gives it to the log file as it is.
 */
public class MyFileHandler extends FileHandler {

    public MyFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        super(pattern, limit, count, append);
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // Only the message is written, with no time, level or line break added, so the
                // caller supplies them.
                return record.getMessage();
            }
        });
    }

    public void publish(String text) {
        publish(new LogRecord(Level.INFO, text));
        // The file is flushed after each text so it stays current even if the program stops
        // abruptly.
        flush();
    }
}
