/*
 * Checks that FileLogger, once initialized on a folder, appends timestamped messages and exception
 * stack traces to java.log there.
 */
package cz.renvelin.pixelman.shared.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messagesAndStackTracesGoToJavaLog() throws Exception {
        File logs = tmp.newFolder("logs");
        File log = new File(logs, "java.log");
        // a log from an earlier run is appended to
        Files.write(log.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        // The earlier line must stay first, so the log is opened for appending.
        assertTrue(FileLogger.initialize(logs.getPath()));
        FileLogger.log("plugin loaded");
        FileLogger.logDebug("debug line");
        FileLogger.logException(new IllegalStateException("broken"));

        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // Each entry starts with three two-digit dot-separated fields, a time whose millisecond
        // field may have any length, and a space.
        String stamp = "\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d+ ";
        assertEquals("earlier run", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches(stamp + "plugin loaded"));
        assertTrue(lines.get(2), lines.get(2).matches(stamp + "debug line"));
        // An exception gives its class name and message, then its stack frames on the following
        // lines.
        assertTrue(lines.get(3), lines.get(3).matches(stamp + "java.lang.IllegalStateException: broken"));
        assertTrue(lines.get(4).contains("at " + FileLoggerTest.class.getName()));
    }
}
