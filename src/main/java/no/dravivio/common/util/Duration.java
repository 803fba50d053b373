package no.dravivio.common.util;

/**
 * Formats a length of time.
 */
public class Duration
{
    /**
     * @param millis milliseconds; a negative value (as JMX gives for times it does not measure)
     *            prints as "n/a"
     * @return the time as e.g. "2d 3h 4m 5.006s"
     */
    public static String asString(long millis)
    {
	if (millis < 0)
	{
	    return "n/a";
	}
	long s = millis / 1000;
	StringBuilder sb = new StringBuilder();
	if (s >= 86400)
	{
	    sb.append(s / 86400).append("d ");
	}
	if (s >= 3600)
	{
	    sb.append(s / 3600 % 24).append("h ");
	}
	if (s >= 60)
	{
	    sb.append(s / 60 % 60).append("m ");
	}
	return sb.append(s % 60).append('.').append(String.format("%03d", millis % 1000)).append('s').toString();
    }
}
