/*
 * Loads licences from Base64 text and from a file and reads back their fields. The tests show the
 * defaults of absent fields, that a licence lacking an id is not valid, and that loadFile reads
 * nothing until reload.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheFieldsOfALicenceWithoutIdAndDoesNotAcceptIt() throws Exception {
		String xml = "<LICENSES version=\"3\"><ELEM state=\"default\"><CUSTOMER_ID>c-9</CUSTOMER_ID>"
				+ "<EXPIRATION_DATE>2030-01-01</EXPIRATION_DATE><ACCOUNTS>12</ACCOUNTS><MAXIMUM_BANDWIDTH>45000</MAXIMUM_BANDWIDTH>"
				+ "<DESKTOP_GUI_ENABLED>yes</DESKTOP_GUI_ENABLED><CONNECT_ENABLED>no</CONNECT_ENABLED></ELEM>"
				+ "<ELEM state=\"lan\"><MAXIMUM_BANDWIDTH>90000</MAXIMUM_BANDWIDTH></ELEM></LICENSES>" + License.LICENSE_SIGNATURE + "sig";
		License license = new License();
		license.loadString(Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")));
		assertEquals("3", license.getVersion());
		assertEquals("c-9", license.getCustomerId());
		assertEquals("2030-01-01", license.getExpirationDate());
		assertEquals(12, license.getAccounts());
		assertEquals(45000, license.getMaxBwKbps());
		assertEquals(90000, license.getMaxLanBwKbps());
		// The greatest limit is the larger of the default and lan bandwidths: 90000 over 45000.
		assertEquals(90000, license.getGreatestBwLimitKbps());
		assertTrue(license.isGui());
		assertFalse(license.isConnect());
		// An absent count reads as Integer.MAX_VALUE, as accounts does below.
		assertEquals(Integer.MAX_VALUE, license.getConcClients());
		assertEquals("", license.getLicenseId());
		// With no id element the licence is not valid, even though its other fields were read.
		assertFalse(license.isValid());

		File file = tmp.newFile("license");
		Files.write(file.toPath(), Base64.getEncoder().encode("<LICENSE><CUSTOMER_ID>c-1</CUSTOMER_ID></LICENSE>".getBytes()));
		license.loadFile(file.getPath());
		// loadFile alone leaves the fields as they were; reload reads the file and replaces them
		// all, so the absent accounts count falls back to its default.
		assertEquals(12, license.getAccounts());
		license.reload();
		assertEquals("c-1", license.getCustomerId());
		assertEquals(Integer.MAX_VALUE, license.getAccounts());
		assertFalse(license.isValid());
	}
}
