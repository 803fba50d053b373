/*
 * Checks the logging layer built on log4j: that Logger names itself after its caller, that
 * FilterAppender passes matching lines to its callbacks, and that
 * RepeatFilteredRollingFileAppender folds repeated messages, archives old dated files into monthly
 * zips and writes a check-point line after a silence. The tests set up log4j loggers by name,
 * through properties or by adding an appender directly, log lines and read back the files or the
 * callback's list.
 */
package no.dravivio.common.msg;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

public class LoggingTest
{
    @Test
    public void loggerIsNamedAfterTheCallingClass()
    {
        // Called with no argument, Logger takes the name of the class that calls it.
        assertEquals(LoggingTest.class.getName(), Logger.getLogger().getLog4jLogger().getName());
    }

    @Test
    public void filterAppenderHandsEachMatchingLineOnceToTheCallback()
    {
        final List<Object> lines = new ArrayList<Object>();
        FilterAppender app = new FilterAppender();
        app.setClasses(new String[] { "filtered", "filtered.sub" });
        app.addCallback(new ICallback()
        {
            public void call(Object o)
            {
                lines.add(o);
            }
        });
        // The appender is attached only to "filtered.sub", so the line on "other" never reaches it
        // and the callback runs once.
        org.apache.log4j.Logger.getLogger("filtered.sub").addAppender(app);
        org.apache.log4j.Logger.getLogger("filtered.sub").info("hello");
        org.apache.log4j.Logger.getLogger("other").info("not this");
        assertEquals(1, lines.size());
        // The callback gets the formatted line, which ends with the message after a "   -   "
        // separator.
        assertTrue(((String) lines.get(0)).endsWith("   -   hello"));
        // The appender also keeps the line, so getLogs returns one entry.
        assertEquals(1, app.getLogs().length);
    }

    @Test
    public void rollingAppenderFoldsRepeatsAndArchivesOldFiles() throws Exception
    {
        File dir = Files.createTempDirectory("log").toFile();
        for (int d = 1; d <= 7; d++)
        {
            // Seven dated files, days 1 to 7, sit beside the log file before the appender starts.
            new File(dir, "app.log.2026-01-0" + d).createNewFile();
        }
        // the month's archive holds day 1 already, so day 1 fails and that archive is kept
        ZipOutputStream old = new ZipOutputStream(new FileOutputStream(new File(dir, "app.log_2026-01.zip")));
        old.putNextEntry(new ZipEntry("app.log.2026-01-01"));
        old.close();
        Properties p = new Properties();
        p.setProperty("log4j.logger.rolling", "INFO, R");
        p.setProperty("log4j.additivity.rolling", "false");
        p.setProperty("log4j.appender.R", RepeatFilteredRollingFileAppender.class.getName());
        p.setProperty("log4j.appender.R.File", new File(dir, "app.log").getPath());
        // With five files left unpacked, the two oldest, days 1 and 2, are due for the month's
        // zip; day 1 is already in it, so only day 2 is moved, the zip ends with two entries and
        // days 1 and 3 stay on disk.
        p.setProperty("log4j.appender.R.UnpackedCount", "5");
        p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(p);
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("rolling");
        // first, again three times, last: the first "again" is written as is, and the other two
        // become one summary line, written when the differing "last" arrives.
        log.info("first");
        for (int i = 0; i < 3; i++)
        {
            log.info("again");
        }
        log.info("last");
        // Closing the appender flushes the file before it is read.
        LogManager.getLogger("rolling").getAppender("R").close();

        List<String> lines = Files.readAllLines(new File(dir, "app.log").toPath());
        assertEquals(List.of("first", "again", "Last message repeated 2 times: again", "last"), lines);
        ZipFile zip = new ZipFile(new File(dir, "app.log_2026-01.zip"));
        assertNotNull(zip.getEntry("app.log.2026-01-01"));
        assertNotNull(zip.getEntry("app.log.2026-01-02"));
        assertEquals(2, zip.size());
        zip.close();
        assertTrue(new File(dir, "app.log.2026-01-01").exists());
        assertFalse(new File(dir, "app.log.2026-01-02").exists());
        assertTrue(new File(dir, "app.log.2026-01-03").exists());
    }

    @Test
    public void checkPointsGoOnAfterARepeatIsWritten() throws Exception
    {
        File file = new File(Files.createTempDirectory("silent").toFile(), "app.log");
        RepeatFilteredRollingFileAppender app = new RepeatFilteredRollingFileAppender();
        app.setFile(file.getPath());
        app.setLayout(new PatternLayout("%m%n"));
        app.activateOptions();
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("silent");
        log.setAdditivity(false);
        log.addAppender(app);
        log.info("same");
        log.info("same");
        // The summary of one repeat appears while the test only waits, with no further message
        // logged.
        waitForLine(file, "Last message repeated 1 times: same");
        // a quarter of an hour of silence passes
        Field last = RepeatFilteredRollingFileAppender.class.getDeclaredField("lastMessageTime");
        last.setAccessible(true);
        // Moving lastMessageTime back by 900001 ms, one more than fifteen minutes, makes the
        // appender see a quarter hour of silence.
        last.setLong(app, last.getLong(app) - 900001L);
        waitForLine(file, "Check point - log silent for 15m");
        app.close();
    }

    static void waitForLine(File file, String start) throws Exception
    {
        // Polls the file up to 40 times at 100 ms, about 4 s; the final assertion prints the
        // file's lines if none starts with the text.
        for (int i = 0; i < 40 && Files.readAllLines(file.toPath()).stream().noneMatch(l -> l.startsWith(start)); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(Files.readAllLines(file.toPath()).toString(), Files.readAllLines(file.toPath()).stream().anyMatch(l -> l.startsWith(start)));
    }
}
