/*
 * Tests the SCP message layer. A message built from a URI and options must survive getBytes and
 * decoding, and short or cut input must raise SCPException at ERROR level. printString must name
 * every option, and query strings must split into pairs. Message ids and tokens must stay in
 * range.
 */
package lme.SCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCPTest {

	/**
	 * The URI supplies the host, port, path and the query pairs a and b, each checked as its own
	 * option after decoding.
	 */
	private static final String CRI = "coap://host:5683/SCP/scp/dom.4010.2330.2001/name?a=1&b=2";

	@Test
	public void encodedMessageDecodesToTheSameFields() throws Exception {
		SCP scp = new SCP();
		SCPMessage sent = scp.createMessage(SCP.MT_CON, SCP.REQ_PUT, CRI, SCP.CONTENT_TEXT,
				"on".getBytes());
		// A non-ASCII query value must come back unchanged after encoding and decoding.
		sent.putOption(SCP.OPT_URI_QUERY, "name=电视");
		sent.putOption(SCP.OPT_PROXY_SCHEME, "coap");
		byte[] bytes = sent.getBytes();

		SCPMessage got = scp.createMessage(bytes, bytes.length);
		assertEquals(SCP.MT_CON, got.getType());
		assertTrue(got.checkMethod(SCP.REQ_PUT));
		assertEquals(sent.getId(), got.getId());
		assertEquals(sent.getToken(), got.getToken());
		assertEquals("host", got.getOption(SCP.OPT_URI_HOST));
		assertEquals("5683", got.getOption(SCP.OPT_URI_PORT));
		assertEquals("/SCP/scp/dom.4010.2330.2001/name", got.getOption(SCP.OPT_URI_PATH));
		assertEquals("2", got.getQuery("b"));
		assertEquals("电视", got.getQuery("name"));
		assertEquals("coap", got.getOption(SCP.OPT_PROXY_SCHEME));
		assertArrayEquals("on".getBytes(), got.getContent());
	}

	@Test
	public void messageWithNoOptionsKeepsItsToken() throws Exception {
		SCPMessage ack = new SCPMessage(SCP.MT_ACK, SCP.RES_CONTENT);
		// A message with no options and no content still carries its id and token, and decodes
		// with null content.
		SCPMessage got = new SCPMessage(ack.getBytes());
		assertEquals(SCP.MT_ACK, got.getType());
		assertEquals(ack.getId(), got.getId());
		assertEquals(ack.getToken(), got.getToken());
		assertNull(got.getContent());
	}

	@Test
	public void shortOrTruncatedInputThrows() throws Exception {
		byte[] header = new SCPMessage(SCP.MT_NON, SCP.REQ_GET).getBytes();
		byte[] truncated = new byte[header.length + 2];
		System.arraycopy(header, 0, truncated, 0, header.length);
		truncated[header.length] = (byte) 0x35;	// URI_HOST with 5 bytes, of which 1 is there
		truncated[header.length + 1] = 'h';
		// Three bad inputs: three bytes, shorter than a header; a whole header passed with a size
		// one past its array; and an option whose length claims more bytes than follow.
		byte[][] inputs = { { 0x52, 0x01, 0x00 }, header, truncated };
		int[] sizes = { 3, header.length + 1, truncated.length };
		for (int k = 0; k < inputs.length; k++) {
			try {
				new SCPMessage(inputs[k], sizes[k]);
				fail("input " + k + " decoded");
			} catch (SCPException e) {
				assertEquals(SCPException.ERROR, e.getLevel());
			}
		}
	}

	@Test
	public void printStringNamesEveryOption() throws Exception {
		SCPMessage msg = new SCP().createMessage(SCP.MT_CON, SCP.REQ_GET, "SCP/scp", SCP.CONTENT_TEXT,
				"body".getBytes());
		int[] options = { SCP.OPT_IF_MATCH, SCP.OPT_URI_HOST, SCP.OPT_ETAG, SCP.OPT_IF_NONE_MATCH,
				SCP.OPT_URI_PORT, SCP.OPT_LOCATION_PATH, SCP.OPT_CONTENT_FORMAT, SCP.OPT_MAX_AGE,
				SCP.OPT_URI_QUERY, SCP.OPT_ACCEPT, SCP.OPT_LOCATION_QUERY, SCP.OPT_PROXY_URI,
				SCP.OPT_PROXY_SCHEME };
		for (int opt : options) {
			msg.putOption(opt, "v" + opt);
		}
		String text = msg.printString();
		// A confirmable GET prints as CON/0.1. Each option, the path and the content appear on a
		// line of their own, and no option number prints as null.
		assertTrue(text, text.startsWith("CON/0.1 ["));
		assertFalse(text, text.contains("null"));
		for (String name : new String[] { "IF_MATCH=v1", "ETAG=v4", "IF_NONE_MATCH=v5", "MAX_AGE=v14",
				"ACCEPT=v17", "LOCATION_QUERY=v20", "PROXY_SCHEME=v39", "URI_PATH=SCP/scp",
				"CONTENT[body]" }) {
			assertTrue(name, text.contains(name + "\n"));
		}
	}

	@Test
	public void parseQuerySplitsPairs() throws Exception {
		// Each & separates a pair. A key without = maps to an empty string, and only the first =
		// splits, so c=x=y gives x=y. A URI with no query gives null, not an empty map.
		Map<String, String> q = SCP.parseQuery("a=1&b&c=x=y");
		assertEquals(3, q.size());
		assertEquals("1", q.get("a"));
		assertEquals("", q.get("b"));
		assertEquals("x=y", q.get("c"));
		assertNull(SCP.parseQuery(new URI("coap://host/SCP")));
	}

	@Test
	public void idsWrapAndTokensStayInRange() {
		int id = SCP.genMessageId();
		// Ids count up by one modulo 0x10000, so the id after 0xFFFF is 0.
		assertEquals((id + 1) & 0xFFFF, SCP.genMessageId());
		while (SCP.genMessageId() != 0xFFFF) {
		}
		assertEquals(0, SCP.genMessageId());

		for (int k = 0; k < 200; k++) {
			// genToken(n) gives a value of n bytes: below 0x100 for one byte and below 0x10000 for
			// two.
			int one = SCP.genToken(1);
			int two = SCP.genToken(2);
			assertTrue(one >= 0 && one < 0x100);
			assertTrue(two >= 0 && two < 0x10000);
		}
	}
}
