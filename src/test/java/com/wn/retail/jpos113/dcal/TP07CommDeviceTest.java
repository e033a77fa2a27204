package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.PrinterStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Open, claim, enable, write, read, flush and ASB filtering of TP07CommDevice, through
 * SharedCommDevice and USBCommDevice, against the printer stand-in.
 */
public class TP07CommDeviceTest
{
	static final byte[] ASB = { 0x10, 0, 0, 0, 0, 0 };
	static final byte[] DLE_EOT_1 = { 0x10, 0x04, 1 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	PrinterStandIn printer;
	OSServiceConfiguration config;
	/** events received by the listener, ASB messages as byte arrays and errors as their codes */
	BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	DCALEventListener listener = new DCALEventListener()
	{
		public void inputAvailable(byte[] data, int len)
		{
			events.add(java.util.Arrays.copyOf(data, len));
		}

		public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
		{
			events.add(errorCode);
		}

		public void statusUpdateOccurred(int status)
		{
		}
	};

	@Before
	public void startPrinter() throws Exception
	{
		printer = new PrinterStandIn(folder.getRoot());
		config = printer.configuration("TP07-" + folder.getRoot().getName());
	}

	@After
	public void stopPrinter() throws Exception
	{
		printer.stop();
	}

	TP07CommDevice openEnabled() throws JposException
	{
		TP07CommDevice device = new TP07CommDevice("USB", config);
		device.addEventListener(listener);
		device.claim(1000);
		device.enable();
		return device;
	}

	static int codeOf(ThrowingCall call)
	{
		try
		{
			call.run();
		}
		catch (JposException e)
		{
			return e.getErrorCode();
		}
		fail("no JposException");
		return 0;
	}

	interface ThrowingCall
	{
		void run() throws JposException;
	}

	@Test
	public void openClaimEnableDisableReleaseClose() throws Exception
	{
		assertEquals(104, codeOf(() -> new TP07CommDevice("USB,COM", config)));
		assertNull(SharedCommDevice.portExists(config.getKeyName()));
		final TP07CommDevice device = new TP07CommDevice("", config);
		assertEquals(103, codeOf(() -> device.release()));
		device.addEventListener(listener);
		device.claim(1000);
		device.enable();
		assertArrayEquals(ASB, (byte[]) events.poll(5, TimeUnit.SECONDS));
		device.disable();
		device.release();
		device.close();
		assertEquals(101, codeOf(() -> device.close()));
	}

	@Test
	public void writeReachesPaperAndEscEscAIsKeptBack() throws Exception
	{
		TP07CommDevice device = openEnabled();
		device.write("Hello\n".getBytes(), 0, 6, 1000);
		device.write(new byte[] { TP07CommDevice.ESC, TP07CommDevice.ESC, 'a', 0 }, 0, 4, 1000);
		byte[] answer = new byte[6];
		// with filtering switched off, the answer to GS 'a' 1 is read
		assertEquals(6, device.writeRead(new byte[] { TP07CommDevice.GS, 'a', 1 }, 0, 3, answer, 0, 6, 2000));
		assertArrayEquals(ASB, answer);
		assertEquals("\u001da\u00ffHello\n\u001da\u0001", new String(printer.paper(), "ISO-8859-1"));
		device.close();
	}

	@Test
	public void readAndWriteRead() throws Exception
	{
		TP07CommDevice device = openEnabled();
		byte[] answer = new byte[4];
		assertEquals(1, device.writeRead(DLE_EOT_1, 0, 3, answer, 0, 1, 2000));
		assertEquals(0x12, answer[0]);
		long start = System.currentTimeMillis();
		assertEquals(0, device.read(answer, 0, 4, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);

		// a byte that arrives after the reader found the input empty, but before it waits, is read
		final int[] got = new int[1];
		Thread reader = new Thread(() ->
		{
			try
			{
				got[0] = device.read(answer, 0, 1, 0);
			}
			catch (JposException e)
			{
			}
		});
		reader.setDaemon(true);
		java.lang.reflect.Field waitLock = TP07CommDevice.class.getDeclaredField("RWSyncObject");
		waitLock.setAccessible(true);
		synchronized (waitLock.get(device))
		{
			reader.start();
			while (reader.getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
			device.inputAvailable(new byte[] { 0x12 }, 1);
		}
		reader.join(2000);
		assertEquals(1, got[0]);
		device.close();
	}

	@Test
	public void asbMessagesGoToTheListenerAndErrorsClearTheInput() throws Exception
	{
		TP07CommDevice device = openEnabled();
		assertEquals(104, codeOf(() -> device.addEventListener(listener)));
		assertArrayEquals(ASB, (byte[]) events.poll(5, TimeUnit.SECONDS));
		byte[] answer = new byte[7];
		// status byte and ASB message arrive together: only the status byte is read
		assertEquals(1, device.writeRead(new byte[] { 0x10, 0x04, 1, TP07CommDevice.GS, 'a', 1 }, 0, 6, answer, 0, 7, 1000));
		assertEquals(0x12, answer[0]);
		assertArrayEquals(ASB, (byte[]) events.poll(5, TimeUnit.SECONDS));

		device.write(DLE_EOT_1, 0, 3, 1000);
		Thread.sleep(500);
		printer.stop();
		assertEquals(111, events.poll(5, TimeUnit.SECONDS));
		// the input is cleared after the listener has been called
		Thread.sleep(200);
		assertEquals(0, device.read(answer, 0, 1, 100));
		device.close();
	}

	@Test
	public void secondDeviceSharesThePort() throws Exception
	{
		TP07CommDevice first = openEnabled();
		TP07CommDevice second = new TP07CommDevice("PRT", config);
		assertSame(first.getOSServiceConfiguration(), second.getOSServiceConfiguration());
		second.addEventListener(listener);
		second.claim(1000);
		second.enable();
		first.close();
		assertNotNull(SharedCommDevice.portExists(config.getKeyName()));
		byte[] answer = new byte[1];
		assertEquals(1, second.writeRead(DLE_EOT_1, 0, 3, answer, 0, 1, 2000));
		second.close();
		assertNull(SharedCommDevice.portExists(config.getKeyName()));
		// the device node is closed
		assertEquals(111, codeOf(() -> second.write(DLE_EOT_1, 0, 3, 1000)));
	}

	@Test
	public void flushDropsCollectedInput() throws Exception
	{
		TP07CommDevice device = openEnabled();
		device.write(DLE_EOT_1, 0, 3, 1000);
		Thread.sleep(500);
		device.flush(1000);
		assertEquals(0, device.read(new byte[1], 0, 1, 100));
		device.close();
	}
}
