/*
 * Checks ImageData.Times. getCurrent returns the available entry at index current, or null when
 * that index is negative or past the end. getDate parses ISO-8601 UTC instants and returns null
 * for text it cannot parse.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import yo.lib.radar.foreca.model.ImageData;

public class ImageDataTest {
    @Test
    public void currentTimeAndDates() {
        ImageData.Times times = new ImageData.Times();
        times.available = Arrays.asList("2026-12-16T01:00:00Z", "2026-12-16T01:15:00Z", "later");
        times.current = 1;
        assertEquals("2026-12-16T01:15:00Z", times.getCurrent());
        assertEquals(1797382800000L, times.getDate(0).getTime());
        assertNull(times.getDate(2));
        times.current = -1;
        assertNull(times.getCurrent());
        times.current = 3;
        assertNull(times.getCurrent());
    }
}
