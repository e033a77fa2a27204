package com.wn.retail.jpos113.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wn.retail.jpos113.PrinterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TP07ExampleTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void examplePrintsImageAndText() throws Exception
	{
		PrinterStandIn printer = new PrinterStandIn(folder.getRoot());
		try
		{
			TP07Example.main(new String[] { printer.link.getPath(), "example/sample.bmp" });
			String paper = new String(printer.paper(), "ISO-8859-1");
			// 64 x 32 pixels in single density: three packages of 24 rows
			assertTrue(paper.startsWith("\u001da\u00ff\u001b* @\u0000"));
			assertTrue(paper.endsWith("\u001bJ\u0010Hello from the TP07 printer\n\u0010\u0004\u0001"));
			assertEquals(3 + 3 * (8 + 64 * 3) + 28 + 3, paper.length());
		}
		finally
		{
			printer.stop();
		}
	}
}
