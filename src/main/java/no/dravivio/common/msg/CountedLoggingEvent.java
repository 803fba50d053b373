package no.dravivio.common.msg;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A logging event that stands for a message and the number of times it was logged in a row.
 */
public class CountedLoggingEvent extends LoggingEvent
{
    static final long serialVersionUID = 1L;

    private int count;

    public CountedLoggingEvent(LoggingEvent e, int count)
    {
	super(e.fqnOfCategoryClass, e.getLogger(), System.currentTimeMillis(), e.getLevel(),
		count > 1 ? "Last message repeated " + (count - 1) + " times: " + e.getRenderedMessage()
			: e.getRenderedMessage(), null);
	this.count = count;
    }

    /**
     * @return how many times the message was logged in a row, the first time included
     */
    public int getCount()
    {
	return count;
    }
}
