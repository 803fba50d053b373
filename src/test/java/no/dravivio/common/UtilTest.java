/*
 * Tests for small utilities: StringUtil helpers, a tokenizer that splits letters from digits,
 * ValParser, Statistics windows by count and by time, ContextStore routing, two status feedback
 * printers, Duration formatting, and ResourceRepository lookups and path folding. names turns File
 * arrays into sorted paths with forward slashes, so listings compare the same whatever the
 * platform or the order.
 */
package no.dravivio.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import no.dravivio.common.util.Duration;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void stringUtilTokenizerAndValParser()
    {
        assertEquals("Abc", StringUtil.capitalize("abc"));
        assertEquals("", StringUtil.decapitalize(""));
        assertNull(StringUtil.decapitalize(null));
        // Three dots in "a.b.c.d"; substring keeps the part before the second '.', so "a.b.c"
        // gives "a.b".
        assertEquals(3, StringUtil.count("a.b.c.d", '.'));
        assertEquals("a.b", StringUtil.substring("a.b.c", '.', 2));
        assertEquals("a,b", StringUtil.join(new String[] { "a", "b" }, ","));
        // Pads on the left to a length of 3.
        assertEquals("00x", StringUtil.lpad("x", 3, '0'));
        StringBuffer sb = new StringBuffer("hi NAME");
        Properties p = new Properties();
        p.setProperty("NAME", "you");
        // The key NAME in the buffer is replaced in place by its property value.
        StringUtil.stringSubstitude(p, sb);
        assertEquals("hi you", sb.toString());

        // Runs of letters come back as strings and runs of digits as Numbers: "ab", 12, "cd".
        StringIntegerTokenizer t = new StringIntegerTokenizer("ab12cd");
        assertEquals("ab", t.nextToken());
        assertEquals(12, ((Number) t.nextToken()).intValue());
        assertEquals("cd", t.nextToken());
        assertFalse(t.hasMoreTokens());

        // The target type may be given as a Class or as a class name.
        assertEquals(Integer.valueOf(42), ValParser.parse("42", Integer.class));
        assertEquals(Boolean.TRUE, ValParser.parse("true", "java.lang.Boolean"));
    }

    @Test
    public void statisticsWindows() throws Exception
    {
        // With a count of 2, only the last two values are kept: after 10, 20, 60, the mean of 20
        // and 60 is 40.
        Statistics count = new Statistics(Statistics.MODE_COUNT, 2);
        count.add(10);
        count.add(20);
        count.add(60);
        assertEquals(2, count.size());
        assertEquals(40, count.getMean());

        // 30 days: seconds * 1000 overflowed int and dropped every value at once
        Statistics time = new Statistics(Statistics.MODE_TIME, 30 * 24 * 3600);
        // 30 * 24 * 3600 = 2592000 seconds, which is 2592000000 ms, above Integer.MAX_VALUE of
        // 2147483647; both values stay in the window, so the mean is (5 + 7) / 2 = 6.
        time.add(5);
        time.add(7);
        assertEquals(2, time.size());
        assertEquals(6, time.getMean());
    }

    @Test
    public void contextStoreAndStatusFeedback()
    {
        ContextStore store = new ContextStore();
        // The provider for "attributes" gets the rest of the id after the first dot:
        // "attributes.a.b" gives "a.b". An unknown prefix gives null.
        store.addContext("attributes", new IContextProvider()
        {
            public String getContext(String id)
            {
                return "<" + id + ">";
            }
        });
        assertEquals("<a.b>", store.getContext("attributes.a.b"));
        assertNull(store.getContext("other.x"));

        final StringBuilder out = new StringBuilder();
        // Turns every printed byte into a char in out, so the printed text can be compared.
        java.io.PrintStream ps = new java.io.PrintStream(new java.io.OutputStream()
        {
            public void write(int b)
            {
                out.append((char) b);
            }
        });
        // Progress 50 prints "50%".
        new SegmentedStatusFeedback(new StatusDrain(ps), 40, 20).setStatusProgress(50);
        assertEquals("50%", out.toString().trim());
        out.setLength(0);
        // The sink prints its tag, the text and the mode's name.
        new StatusFeedbackSink(ps).setStatusText("s", IStatusFeedback.MODE_LOCKED);
        assertEquals("[fbSink] s: MODE_LOCKED", out.toString().trim());
    }

    @Test
    public void durationAsString()
    {
        // 90061001 ms = 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1001 (1.001 s); a
        // negative value gives "n/a".
        assertEquals("1d 1h 1m 1.001s", Duration.asString(90061001L));
        assertEquals("n/a", Duration.asString(-1));
    }

    @Test
    public void resourceRepositoryResolvesDiskAndClasspathEntries() throws Exception
    {
        ResourceRepository rep = ResourceRepository.getInstance();
        // An ordinary temporary file on disk counts as an existing file.
        File disk = File.createTempFile("disk", ".txt");
        assertTrue(rep.exists(disk) && rep.isFile(disk));

        File listed = new File("../res/rrtest/a.txt");
        // A path under ../res/rrtest resolves as a file, with a URL and a stream whose first byte
        // is 'h'.
        assertTrue(rep.exists(listed));
        assertTrue(rep.isFile(listed));
        assertTrue(rep.isDirectory(new File("../res/rrtest")));
        assertNotNull(rep.getURL(listed));
        InputStream in = rep.getResourceInputStream(listed);
        assertEquals('h', in.read());
        in.close();
        // Without recursion only the direct children are listed; with a null filter and true,
        // sub/b.txt is listed too. The paths come back as res/rrtest/..., with no leading "../".
        assertEquals(Arrays.asList("res/rrtest/a.txt", "res/rrtest/sub"), names(rep.listFiles(new File("../res/rrtest"))));
        assertEquals(Arrays.asList("res/rrtest/a.txt", "res/rrtest/sub", "res/rrtest/sub/b.txt"),
                names(rep.listFiles(new File("../res/rrtest"), null, true)));
    }

    private static java.util.List<String> names(File[] files)
    {
        java.util.List<String> l = new java.util.ArrayList<String>();
        for (File f : files)
        {
            // Backslashes are turned into slashes so that Windows paths compare equal, and sorting
            // removes any dependence on order.
            l.add(f.getPath().replace('\\', '/'));
        }
        java.util.Collections.sort(l);
        return l;
    }

    @Test
    public void convertRelativePathKeepsLeadingParents()
    {
        String s = File.separator;
        // Leading ".." parts are kept, while b/.. cancels out, so a/b/../c gives a/c.
        assertEquals(".." + s + ".." + s + "lib" + s + "x.jar", ResourceRepository.getInstance().convertRelativePath(".." + s + ".." + s + "lib" + s + "x.jar"));
        assertEquals("a" + s + "c", ResourceRepository.getInstance().convertRelativePath("a" + s + "b" + s + ".." + s + "c"));
        // more parents than parts before them
        assertEquals(".." + s + "res" + s + "x", ResourceRepository.getInstance().convertRelativePath("conf" + s + ".." + s + ".." + s + "res" + s + "x"));
        // A folded path to a missing file does not exist.
        assertFalse(ResourceRepository.getInstance().exists(new File("conf/../../res/none")));
    }
}
