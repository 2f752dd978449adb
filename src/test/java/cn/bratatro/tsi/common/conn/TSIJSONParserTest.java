/*
 * Feeds TSIJSONParser sample answers and checks the Java types it produces: nested objects as
 * maps, arrays as lists, whole numbers as Integer or, above int range, Long. Fractions and even
 * 2.0 come out as Double, an explicit null stays a key with a null value, and empty, truncated or
 * non-object text gives null.
 */
package cn.bratatro.tsi.common.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The types the render code casts a parsed answer to, and the null that means "no data". */
@SuppressWarnings("unchecked")
public class TSIJSONParserTest {
	private final TSIJSONParser parser = new TSIJSONParser();

	@Test
	public void mapsJsonToTheTypesTheRenderCodeCasts() {
		Map<String, Object> parsed = parser.parse("{\"photos\":{\"page\":1,\"photo\":[{\"id\":\"7\",\"farm\":3}]},"
				+ "\"data\":{\"after\":null,\"ups\":-5},\"big\":4294967296,\"ratio\":1.5,\"whole\":2.0,"
				+ "\"success\":true,\"list\":[null,false,[]]}");
		Map<String, Object> photos = (Map<String, Object>) parsed.get("photos");
		assertEquals(Integer.valueOf(1), photos.get("page"));
		Map<String, Object> photo = (Map<String, Object>) ((List<Object>) photos.get("photo")).get(0);
		assertEquals("7", photo.get("id"));
		assertEquals(Integer.valueOf(3), photo.get("farm"));
		Map<String, Object> data = (Map<String, Object>) parsed.get("data");
		assertTrue(data.containsKey("after"));
		assertNull(data.get("after"));
		assertEquals(Integer.valueOf(-5), data.get("ups"));
		// 4294967296 is 2^32, past Integer.MAX_VALUE, so it must come back as a Long.
		assertEquals(Long.valueOf(4294967296L), parsed.get("big"));
		assertEquals(Double.valueOf(1.5), parsed.get("ratio"));
		// Written with a decimal point, so it stays a Double though its value is whole.
		assertEquals(Double.valueOf(2.0), parsed.get("whole"));
		assertEquals(Boolean.TRUE, parsed.get("success"));
		assertEquals(Arrays.asList(null, false, Arrays.asList()), parsed.get("list"));
	}

	@Test
	public void emptyOrUnparsableTextGivesNull() {
		assertNull(parser.parse(null));
		assertNull(parser.parse(""));
		assertNull(parser.parse("{\"data\":"));
		// Valid JSON, but a top-level array is not an object, so parse has no map to return.
		assertNull(parser.parse("[1,2]"));
	}
}
