package com.wn.retail.jpos113;

import com.wn.retail.jpos113.dcal.USBCommDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jpos.config.simple.SimpleEntry;

/**
 * Runs the printer stand-in stubs/tp07printer.py for a test, in a folder of its own.
 */
public class PrinterStandIn
{
	public final File link;
	public final File paper;
	private final Process process;

	public PrinterStandIn(File folder) throws IOException, InterruptedException
	{
		link = new File(folder, "lp0");
		paper = new File(folder, "paper");
		process = new ProcessBuilder("python3", "stubs/tp07printer.py", link.getPath(), paper.getPath()).inheritIO().start();
		for (int i = 0; i < 100 && !link.exists(); i++)
			Thread.sleep(50);
	}

	/** @return a configuration with key name keyName whose device path is the stand-in */
	public OSServiceConfiguration configuration(String keyName)
	{
		SimpleEntry entry = new SimpleEntry(keyName, null);
		entry.addProperty(USBCommDevice.DEVICE_PATH, link.getPath());
		return new OSServiceConfiguration(entry);
	}

	public byte[] paper() throws IOException
	{
		return Files.readAllBytes(paper.toPath());
	}

	public void stop() throws InterruptedException
	{
		process.destroy();
		process.waitFor();
	}
}
