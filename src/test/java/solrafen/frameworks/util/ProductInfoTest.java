/*
 * Writes a small product.xml to a temporary folder and checks that ProductInfo.load takes the name
 * and version from the root's direct children. The surrounding spaces of the name are trimmed, and
 * the name nested inside part is ignored. The short name and the name-and-version string are
 * derived from these two values.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsNameAndVersionFromTheRootsChildren() throws Exception {
		File xml = tmp.newFile("product.xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><product><name> Solrafen Widget </name>"
				+ "<version>2.1</version><part><name>inner</name></part></product>").getBytes("UTF-8"));
		ProductInfo info = new ProductInfo();
		info.load(xml.getPath());
		assertEquals("Solrafen Widget", info.getName());
		assertEquals("Widget", info.getShortName());
		assertEquals("Solrafen Widget 2.1", info.getNameAndVersion());
	}
}
