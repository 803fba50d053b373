/*
 * Writes log4j events to a daily rolled file, passing each one through RepeatFilter, which may
 * hand back a counted summary of repeats to write first. A daemon thread started at construction
 * wakes each second. It writes a pending summary after a second of silence and logs a check point
 * when the log has been silent for a growing multiple of fifteen minutes. After each write,
 * subAppend checks whether unpackedCount days have passed since the last archival run; if so, the
 * oldest rolled files go into monthly zips and are deleted. A shutdown hook runs close, which
 * stops the thread and writes any summary still pending.
 */
package no.dravivio.common.msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import no.dravivio.common.util.Duration;

import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This rolling file appender archives older log files periodically to monthly compressed files.
 * It also supports the repeat filter class.
 */
public class RepeatFilteredRollingFileAppender extends DailyRollingFileAppender implements Runnable
{

    /**
     * Turns a rolled file's date into the yyyy-MM key that names its monthly archive.
     */
    private SimpleDateFormat mfmt = null;
    /**
     * Parses the date suffix of rolled file names.
     */
    private SimpleDateFormat patternFmt;
    /**
     * Time of the last write by append, where 0 means nothing was appended yet. Check points
     * measure the silence from it, also after the flush thread has written a repeated message.
     */
    private long lastMessageTime = 0;
    private PauseFlush flush;
    private Thread flushThread;
    /**
     * Time of the last archival run; starting at 0 makes the first subAppend archive at once.
     */
    private long archiveTimeStamp = 0L;
    /**
     * Serves both as the number of newest rolled files left uncompressed and as the number of days
     * between archival runs.
     */
    private int unpackedCount = 5;    // 5 siste dagene

    public RepeatFilteredRollingFileAppender()
    {
	// Starts the flush thread and registers the shutdown hook as soon as the appender is built,
	// before any configuration setter runs.
	init();
    }

    class PauseFlush implements Runnable
    {
	/**
	 * Set by close; the loop checks it once per pass, so the thread ends within about a second.
	 */
	public boolean stop = false;

	// Used to write a message in regular intervals if log is silent
	private int silentCount = 1;

	public PauseFlush()
	{}

	public void run()
	{
	    while (!stop)
	    {
		try
		{
		    // Interruptions are ignored; the loop ends only through stop.
		    Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{}
		boolean written = false;
		// Nothing happens before the first append; after that, a pending summary is written once
		// at least 1000 ms have passed since the last append.
		if (0 < lastMessageTime
		&& System.currentTimeMillis() - 1000 >= lastMessageTime)
		{
		    LoggingEvent ev = RepeatFilter.getRepeatedMessage(RepeatFilteredRollingFileAppender.this);
		    if (null != ev)
		    {
			// Writes through the base class directly, so the event skips the filtering in append
			// and leaves lastMessageTime unchanged.
			RepeatFilteredRollingFileAppender.super.append(ev);
			written = true;
			silentCount = 1;
		    }
		}
		// The threshold grows with silentCount: the first check point comes after more than 15
		// minutes of silence, the next after more than 30, then 45, until an append or a written
		// summary resets silentCount to 1.
		if (!written && 0 < lastMessageTime
			&& System.currentTimeMillis() - lastMessageTime > silentCount * 900000L)    // 15 minutes per check point
		{
		    String msg = "Check point - log silent for "
			    + Duration.asString(System.currentTimeMillis() - lastMessageTime);
		    LoggingEvent ev = new LoggingEvent(msg, Category.getInstance("sys"), System.currentTimeMillis(),
			    Priority.INFO, msg, null);
		    RepeatFilteredRollingFileAppender.super.append(ev);
		    silentCount++;
		}
	    }
	}

    }
    ;

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.log4j.DailyRollingFileAppender#setDatePattern(java.lang.String)
     */
    public void setDatePattern(String pattern)
    {
	super.setDatePattern(pattern);
	// The format made in init used the default pattern, so it is rebuilt whenever the pattern
	// changes.
	patternFmt = new SimpleDateFormat(getDatePattern());
    }

    public synchronized void close()
    {
	// Asks the flush thread to stop, then writes any summary RepeatFilter still holds before the
	// file is closed.
	flush.stop = true;
	LoggingEvent ev = RepeatFilter.getRepeatedMessage(this);
	if (null != ev)
	{
	    super.append(ev);
	}
	super.close();
    }

    private void init()
    {
	patternFmt = new SimpleDateFormat(getDatePattern());

	flush = new PauseFlush();

	flushThread = new Thread(flush, "LogFlush");
	// As a daemon, the thread does not keep the JVM alive; the final close comes from the shutdown
	// hook.
	flushThread.setDaemon(true);
	flushThread.start();
	mfmt = new SimpleDateFormat("yyyy-MM");
	// The hook thread calls run, which calls close.
	Runtime.getRuntime().addShutdownHook(new Thread(this, "RepeatFilteredRollingFileAppender-shutdown"));
    }

    /**
     * Set count of uncompressed log days. By default - 5 days.
     * @param count
     */
    public void setUnpackedCount(int count)
    {
        unpackedCount = count;
    }

    protected void subAppend(LoggingEvent event)
    {
	// Writing and the archival check share the appender's lock with close, so rolling, zipping and
	// closing do not interleave.
	synchronized (this)
	{
	    super.subAppend(event); 
	    if (timeToArchive()){
		checkArchival();
	    }
	}
    }

    private final int MS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Sjekk om noen loggfiler må komprimeres (hver unpackedCount dager).
     * @return
     */
    private boolean timeToArchive() {
        long elapsedTime = System.currentTimeMillis() - archiveTimeStamp;
        // The day length is widened to long before multiplying; with the default count of 5, the
        // interval is 432,000,000 ms.
        if (elapsedTime > (long) this.MS_IN_DAY * this.unpackedCount) {
            // The clock is reset as soon as this answers true, so the next run comes a full
            // interval later even if archival fails.
            this.archiveTimeStamp = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    private void checkArchival() {
        // Check the parent of the file
        File[] olderFiles = getOlderFiles();
        for (int i = 0; i < olderFiles.length; i++) {
            try {
                // A file is deleted only after it has been written to the archive; on IOException
                // it stays on disk and is tried again on the next run.
                archiveFile(olderFiles[i]);
                olderFiles[i].delete();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private void archiveFile(File file) throws IOException
    {
        File dir = file.getParentFile();
        Date fileDate = null;
        try
        {
            // Takes the date from the end of the name. With the default pattern '.'yyyy-MM-dd of
            // 13 characters, the last 11 characters are parsed: the dot plus the date, since the
            // two quote characters never appear in names.
            fileDate = patternFmt.parse(file.getName().substring(file.getName().length() - getDatePattern().length() + 2));
        }
        catch (ParseException e)
        {
            fileDate = new Date();    // Use current date as last resort
            System.err.println("Failed to archive file using extension date pattern(" + getDatePattern() + "): " + file);
            System.err.println("Will use " + patternFmt.format(fileDate));
            e.printStackTrace();
        }
        String month = mfmt.format(new Date(fileDate.getTime()));
        // All rolled files of one month share one archive named after the active log, so for
        // app.log a file from month M goes into app.log_M.zip in the same directory.
        String zipName = dir.getAbsolutePath() + File.separatorChar + new File(getFile()).getName() + "_" + month + ".zip";
        File zf = new File(zipName);

        File tmp = null;
        // A zip cannot be extended in place, so an existing archive is moved aside and its entries
        // are copied into a fresh one below.
        if (zf.exists())
        {
            tmp = new File(zf.getParentFile(), "TMN_tmp" + System.currentTimeMillis() + ".logtemp");
            if (!zf.renameTo(tmp))
            {
                // If the move fails, the new entry goes into a separate archive with a time stamp
                // suffix, and the existing archive is left as it was.
                zipName = zipName + "." + System.currentTimeMillis();
                System.out.println("Unable to create temp file - will archive to " + zipName);
            }
            tmp.deleteOnExit();
        }

        FileOutputStream fos = new FileOutputStream(zipName, true);
        ZipOutputStream zos = new ZipOutputStream(fos);
        FileInputStream is = null;
        try
        {
            // When the move failed, tmp names no file and its length is 0, so nothing is copied.
            if (null != tmp && tmp.length() > 0)
            {
                copyTmpZip(tmp, zos);
            }

            // If this name is already in the archive, putNextEntry throws ZipException, the old
            // archive is put back and the rolled file is kept.
            ZipEntry entry = new ZipEntry(file.getName());
            is = new FileInputStream(file);

            zos.putNextEntry(entry);

            // Copies the rolled file into the new entry in 2048-byte chunks.
            final int LENGTH = 2048;
            byte[] data = new byte[LENGTH];

            int count;
            while ((count = is.read(data, 0, LENGTH)) != -1)
            {
                zos.write(data, 0, count);
            }

            zos.flush();
            zos.close();
        }
        catch (IOException e)
        {
            // The unfinished archive is dropped and the old one, moved aside above, is put back.
            fos.close();
            new File(zipName).delete();
            if (null != tmp && tmp.exists())
            {
                tmp.renameTo(zf);
            }
            throw e;
        }
        finally
        {
            if (null != is)
            {
                is.close();
            }
        }

        // The moved-aside copy is removed only after the new archive is complete.
        if (null != tmp)
        {
            tmp.delete();
        }
        fos.flush();
        fos.close();
    }

    private void copyTmpZip(File tmp, ZipOutputStream zos) throws ZipException, IOException
    {
        // Copies each entry of the old archive, with its original entry metadata, into the new
        // stream before the new file is added.
        ZipFile zf = new ZipFile(tmp);
        Enumeration<? extends ZipEntry> en = zf.entries();
        while (en.hasMoreElements())
        {
            ZipEntry ze = en.nextElement();
            InputStream is = zf.getInputStream(ze);
            zos.putNextEntry(ze);

            final int LEN = 2048;
            byte[] data = new byte[LEN];
            int count;
            while ((count = is.read(data, 0, LEN)) != -1)
            {
                zos.write(data, 0, count);
            }
            is.close();
        }
        zf.close();
    }

    /**
     * Fetches the oldest rolled log files, leaving the newest unpackedCount files out.
     *
     * @return
     */
    private File[] getOlderFiles()
    {
        File[] olderFiles = new File[0];
        // Rolled files sit beside the active log and carry its name plus a date suffix.
        final File curr = new File(getFile()).getAbsoluteFile();
        File parent = curr.getParentFile();
        File[] matches = parent.listFiles(new FilenameFilter()
        {
            // Keeps names that contain the active log's name and do not end in .log or .zip, which
            // leaves out the active file and the archives, and that end in a suffix parsing as a
            // date.
            public boolean accept(File dir, String logFileName)
            {
                // Filter files 
                return -1 < logFileName.indexOf(curr.getName())
                        && !logFileName.toLowerCase().endsWith(".log")
                        && !logFileName.toLowerCase().endsWith(".zip")
                        && checkExtension(logFileName);
            }

        });

        // With unpackedCount files or fewer, or if the directory cannot be listed, the empty array
        // is returned.
        if (matches != null && this.unpackedCount < matches.length)
        {
            Arrays.sort(matches, new Comparator<Object>()
            {
                public int compare(Object o1, Object o2)
                {
                    int rc = 0;
                    if (o1 instanceof File && o2 instanceof File)
                    {
                        // Sort on the date in the file name
                        try
                        {
                            File f1 = (File) o1;
                            Date f1Date = RepeatFilteredRollingFileAppender.this.patternFmt.parse(
                                    f1.getName().substring(f1.getName().length() - RepeatFilteredRollingFileAppender.this.getDatePattern().length() + 2));
                            File f2 = (File) o2;
                            Date f2Date = RepeatFilteredRollingFileAppender.this.patternFmt.parse(f2.getName().substring(f2.getName().length() - 
                                    RepeatFilteredRollingFileAppender.this.getDatePattern().length() + 2));
                            // Orders files oldest first by the date in their names.
                            if (f1Date.getTime() < f2Date.getTime())
                            {
                                rc = -1;
                            }
                            else if (f1Date.getTime() > f2Date.getTime())
                            {
                                rc = 1;
                            }
                            return rc;
                        }
                        catch (ParseException e)
                        {
                            // If file has unknown extendedName just return
                            // file1 as older
                            return -1;
                        }
                    }
                    else
                    {
                        rc = 0;
                    }
                    return rc;
                }
            });
            // The first matches.length - unpackedCount files are the oldest; for example, 8 rolled
            // files with the default count of 5 give the 3 oldest.
            olderFiles = new File[matches.length - this.unpackedCount];
            System.arraycopy(matches, 0, olderFiles, 0, olderFiles.length);
        }
        return olderFiles;
    }


    /**
     * Verify that the datePattern follows the known format.
     *
     * @param ext
     * @return
     */
    protected boolean checkExtension(String ext)
    {
        // A name no longer than the pattern cannot carry the suffix, so it is rejected before
        // parsing.
        boolean rc = ext.length() > getDatePattern().length();
        if (rc)
        {
            try
            {
                // Does it follow the pattern???
                patternFmt.parse(ext.substring(ext.length() - getDatePattern().length() + 2));
                rc = true;
            }
            catch (ParseException e)
            {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Skriver hendelsen, sammen med evt. gjentatte meldinger fra RepeatFilter.
     * @param event
     */
    public void append(LoggingEvent event)
    {
	LoggingEvent ev = null;
	// Any append restarts the check point steps of the flush thread.
	flush.silentCount = 1;
	// RepeatFilter returns the event itself, null, or another event, which the branches below cast
	// to CountedLoggingEvent.
	ev = RepeatFilter.getRepeatedMessage(this, event);
	if (ev == event)
	{
	    // The event came back unchanged, so it is written as is.
	    reallyDoAppend(event);
	    lastMessageTime = System.currentTimeMillis();
	}
	else if ( null == ev && 0 == lastMessageTime)
	{
	    // Nothing has been written yet and ev is null, so the event is still written and the file
	    // starts with it.
	    reallyDoAppend(event);
	    lastMessageTime = System.currentTimeMillis();
	}
	else if ( null != ev && 0 < lastMessageTime && 1 < ((CountedLoggingEvent)ev).getCount() )
	{
	    // A summary counting more than one repeat is written before the new event.
	    reallyDoAppend(ev);
	    reallyDoAppend(event);
	    lastMessageTime = System.currentTimeMillis();
	}
	else
	{
	    // The other cases are these: a different ev with a count of at most one, or any ev before
	    // the first write, leads to writing just the event; a null ev after the first write leads
	    // to no write. lastMessageTime moves in each case.
	    if ( null != ev && ev != event )
	    {
		reallyDoAppend(event);
	    }
	    else if ( null != ev && 1 == ((CountedLoggingEvent)ev).getCount() )
	    {
		reallyDoAppend(event);
	    }
	    lastMessageTime = System.currentTimeMillis();
	}
    }

    private void reallyDoAppend(LoggingEvent event)
    {
	super.append(event);
	// Sets the active file's modification time to the event's time stamp.
	new File(getFile()).getAbsoluteFile().setLastModified(event.timeStamp);
    }

    /**
     * Flush unflushed events at system shutdown.
     */
    public void run()
    {
	// Entry point for the shutdown hook registered in init.
	close();
    }

    public int getUnpackedCount() {
        return unpackedCount;
    }

}
