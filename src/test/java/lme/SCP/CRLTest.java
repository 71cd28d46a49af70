/*
 * Tests CRL, which splits a path at its last slash into path and name and builds names from four
 * hex ids. Also tests Util.hexStringToBytes on unreadable input.
 */
package lme.SCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melronia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CRLTest {

	@Test
	public void parsesPathAndReadsIdsBack() throws Exception {
		CRL crl = new CRL("a/b/c");
		assertEquals("a/b/", crl.path);
		assertEquals("c", crl.name);
		assertEquals("c", new CRL("c").name);

		CRL ids = new CRL("SCP/scp/", 0x0102, 0xA0B0, 0x33, 0xF1);
		// The ids are written as fixed-width lowercase hex of 4, 4, 2 and 2 digits, and are read
		// back in either case.
		assertEquals("SCP/scp/0102a0b033f1", ids.fullCRL());
		assertEquals(0x0102, CRL.getDomainId(ids.name));
		assertEquals(0xA0B0, CRL.getDevId(ids.name));
		assertEquals(0x33, CRL.getApeId(ids.name));
		assertEquals(0xF1, CRL.getCItemId("0102A0B033F1"));
	}

	@Test
	public void unreadableIdsGiveNullAndMinusOne() {
		assertNull(Util.hexStringToBytes("0102a"));
		assertNull(Util.hexStringToBytes("0102zz"));
		assertNull(Util.hexStringToBytes(""));
		assertNull(Util.hexStringToBytes(null));
		// Any unreadable name gives -1 from the getters rather than throwing.
		assertEquals(-1, CRL.getDomainId("0102a"));
		assertEquals(-1, CRL.getDevId("0102zz0304ff"));
		assertEquals(-1, CRL.getApeId(""));
		assertEquals(-1, CRL.getCItemId(null));
	}
}
