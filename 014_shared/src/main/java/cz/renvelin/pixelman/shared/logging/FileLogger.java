/*
 * Writes timestamped lines to a java.log file in a directory given at start-up, through one shared
 * static handler. initialize must succeed before any log call, because log, logDebug and
 * logException all publish to the handler it opens. On IOException it prints the error and returns
 * false.
 */
package cz.renvelin.pixelman.shared.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger
{

    private final static String	MAIN_LOG_FILE = "java.log";
    static MyFileHandler main;
    static MyFileHandler debug;

    public static boolean initialize(String logsDir)
    {
        try
        {
            main = new MyFileHandler(logsDir + "/" + MAIN_LOG_FILE, 0, 1, true);
            return true;
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static void log(String text)
    {
        main.publish(formatMessage(text));
    }

    public static void logDebug(String text)
    {
        main.publish(formatMessage(text));
    }

    public static void logException(Throwable t)
    {
        // The stack trace is rendered into a string so it goes out as one timestamped message.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        main.publish(formatMessage(sw.toString()));
    }
    
    private static String formatMessage(String msg)
    {
        // The prefix is the day, month and two-digit year, then the time with milliseconds, and
        // each message ends with a newline.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss:S");
        return dateFormat.format(new Date()) + " " + msg + "\n";
    }

    public static String getHead()
    {
        return "###################### Log started: " + new Date() + " #####################\n";
    }
}
