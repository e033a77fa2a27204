package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.StringTokenizer;

import jpos.JposException;

/**
 * A layering class which lies between the TP07 driver and the communication device. It handles the ASB messages (without
 * sequence number).
 * <p>
 * By using the SharedCommDevice the TP07CommDevice doesn't need to be the owner of the port, so the port can be
 * shared with other users.
 */
public class TP07CommDevice extends IRetailDevice implements DCALEventListener, SimpleCommDeviceInterface
{
	public final static String SVN_REVISION = "$Revision: 7029 $";
	public final static String SVN_DATE = "$LastChangedDate:: 2011-11-03 13:32:23#$";

	final static byte ESC = 0x1b;
	final static byte GS = 0x1D;

	/** name of the port which shall be opened                */
	String portName = "USB";
	/** instance of shared COM device                         */
	private SharedCommDevice sharedCOM = null;
	/** is this port already openend ?                        */
	private boolean isOpened = false;
	/** is this port already claimed ?                        */
	private boolean isClaimed = false;
	/** is this port already enabled ?                        */
	private boolean isEnabled = false;
	/** instance of listener given by addEventListener()      */
	private DCALEventListener DCALl = null;
	/** object which is used by read and write                */
	private Object RWSyncObject = new Object();
	/** array of InputData which will be filled by inputAvailable */
	private byte[] InputDataBytes = new byte[1000];
	/** number of bytes currently stored in InputDataBytes    */
	private int InputDataPOSIN = 0;
	/** buffer of Bytes which will be used if a ASB message appears */
	private byte[] ASBBuffer = new byte[10];
	/** number of bytes currently collected in ASBBuffer      */
	private int ASBBufferRead = 0;
	/** Filter ASB messages in the Datastream (TP07 specific) */
	private boolean ASBMessageFilter = true;
	/** buffer for sending */
	private byte[] SelectWriteData = new byte[10];

	/**
	 * opens a communication device for the TP07 - device.
	 * <p>
	 * @param param comma separated list of parameters, only 'PRT' and 'USB' are allowed
	 * @param regEntries configuration of the device
	 * @throws JposException if a parameter is not allowed or the shared device cannot be created
	 */
	public TP07CommDevice(String param, OSServiceConfiguration regEntries) throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice.<ctor>('" + param + "', " + regEntries + ") called.");

		// An empty param yields no tokens and is accepted. Tokens are trimmed and compared without
		// case; they are only validated and do not change the class that is created.
		StringTokenizer st = new StringTokenizer(param, ",");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			if (token.equalsIgnoreCase("PRT") || token.equalsIgnoreCase("USB")) {
				continue;
			}
			throw new JposException(104,
					"configuration entry 'dcalClass' : wrong parameter '" + token
							+ "' (PRT, USB only allowed)");
		}
		String usesName = regEntries.getKeyName();

		// try to get running instance
		sharedCOM = SharedCommDevice.portExists(usesName);
		// The instance is looked up by the configuration key name. When one is found it is reused
		// via addRef; otherwise a USBCommDevice is created with the options shared and asyncRead.
		if (sharedCOM == null)
		{ // seems not to run, we can open new port instance
			String className = "USBCommDevice";		// use this type of instance
			if (debug)
				System.out.println("TP07CommDevice: sharedComm. instanciate(class " + className + ") for '" + usesName + "'.");
			sharedCOM = SharedCommDevice.createInstance(className, "shared,asyncRead", regEntries);
		}
		else
		{ // seems to be running, use this instance
			if (debug)
				System.out.println("TP07CommDevice: sharedComm.addRef() for '" + usesName + "'.");
			sharedCOM.addRef();
		}

		isOpened = true;
	}

	public int getSubDeviceListenerIndex()
	{
		return 3;
	}

	public OSServiceConfiguration getOSServiceConfiguration()
	{
		return sharedCOM.getOSServiceConfiguration();
	}

	@Override
	public String getDescription(int idx)
	{
		return sharedCOM.getDescription(idx);
	}

	/**
	 * closes the communication device
	 * <p>
	 * @throws JposException  if the device is not opened.
	 */
	@Override
	public void close() throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice.close() called.");

		if (!isOpened)
			throw new JposException(101, "TP07CommDevice: for port " + portName + " is closed.");

		// Disable, release and close run in this order, undoing enable, claim and open. isOpened
		// is cleared only if every step returns without an exception.
		if (isEnabled)
		{
			sharedCOM.disable();
			isEnabled = false;
		}
		if (isClaimed)
		{
			sharedCOM.release();
			isClaimed = false;
		}

		sharedCOM.close();
		isOpened = false;
	}

	public boolean isOpened()
	{
		return isOpened;
	}

	/**
	 * claims the communication device without timeout.
	 * Nothing happens if it is already claimed.
	 * <p>
	 * @throws JposException   if the shared device cannot be claimed.
	 */
	public void claim() throws JposException
	{
		claim(0);
	}

	/**
	 * claims the communication device.
	 * Nothing happens if it is already claimed.
	 * <p>
	 * @param timeout  milliseconds passed to the shared device for claiming
	 * @throws JposException   if the shared device cannot be claimed.
	 */
	@Override
	public void claim(int timeout) throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice.claim(" + timeout + ") called.");

		// A repeated claim returns without calling the shared device, so one release undoes any
		// number of claims.
		if (isClaimed)
			return;

		sharedCOM.claim(timeout);
		isClaimed = true;
	}

	/**
	 * Releases the communication device.
	 * @throws JposException  if the communication is not claimed before.
	 */
	@Override
	public void release() throws JposException
	{

		if (debug)
			System.out.println("TP07CommDevice.release() called.");

		if (!isClaimed)
			throw new JposException(103, "TP07CommDevice: for port " + portName + " is not claimed.");

		// An enabled device is disabled before the release, so release never leaves it enabled
		// without a claim.
		if (isEnabled)
		{
			sharedCOM.disable();
			isEnabled = false;
		}
		sharedCOM.release();
		isClaimed = false;
	}

	public boolean isClaimed()
	{
		return isClaimed;
	}

	/**
	 * activates the communication and allows the communication device to send data.
	 * Nothing happens if it is already enabled.
	 * <p>
	 * @throws JposException   if the shared device cannot be enabled or the ASB command cannot be sent
	 */
	@Override
	public void enable() throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice.enable() called.");
		if (isEnabled)
			return;

		sharedCOM.enable();
		// A partly collected ASB message from before this enable is dropped, so it cannot be
		// joined with new bytes.
		ASBBufferRead = 0;
		// Enable automatic status update
		try
		{
			SelectWriteData[0] = GS;
			SelectWriteData[1] = (byte) 'a';
			// -1 is sent as the byte 0xFF.
			SelectWriteData[2] = -1;
			if (!sharedCOM.write(SelectWriteData, 0, 3, 2000))
				throw new JposException(111, "TP07CommDevice: ASB command not sent.");
		}
		catch (JposException je)
		{
			// The shared device is disabled again so a failed enable does not leave it enabled
			// while isEnabled stays false. A failure of this disable is ignored so that the
			// original exception is the one thrown.
			try {sharedCOM.disable();} catch (JposException je1){}
			throw je;
		}
		isEnabled = true;
		// Every enable switches ASB filtering back on, overriding an earlier ESC ESC 'a' write
		// that turned it off.
		ASBMessageFilter = true;
	}

	/**
	 * deactivates the communication.
	 * Nothing happens if it is not enabled.
	 * @throws JposException   if the shared device cannot be disabled.
	 */
	@Override
	public void disable() throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice.disable() called.");
		if (!isEnabled)
			return;

		sharedCOM.disable();
		isEnabled = false;
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * add the given listener to the objects event.
	 * <p>
	 * @param  l  listener object. For more details look at DCALEventListener interface.
	 * @see DCALEventListener
	 */
	@Override
	public void addEventListener(DCALEventListener l) throws JposException
	{
		// Only one listener is allowed, and a second call throws 104 until removeEventListener has
		// run.
		if (DCALl != null)
			throw new JposException(104, "TP07CommDevice: listener already installed.");
		DCALl = l;
		sharedCOM.addEventListener(this); // listening to the SharedCommDevice
	}

	/**
	 * remove the installed listener from the objects event.
	 * <p>
	 * @param  l  listener object. For more details look at DCALEventlistener interface
	 * @see DCALEventListener
	 */
	@Override
	public void removeEventListener(DCALEventListener l)
	{
		// The argument is ignored: whichever listener is installed is removed.
		DCALl = null;
		sharedCOM.removeEventListener(this); // stop listening to the SharedCommDevice
	}

	/**
	 * deletes the data in the input. The bytes read are discarded.
	 * <p>
	 * @param timeout  milliseconds passed to the shared device for flushing
	 * @throws JposException  if the shared device cannot be flushed
	 */
	@Override
	public void flush(int timeout) throws JposException
	{
		sharedCOM.flush(timeout);
		// The local buffers are cleared too, so neither stale input nor a half-collected ASB
		// message survives the flush.
		ASBBufferRead = 0;
		InputDataPOSIN = 0;
	}

	/**
	 * writes a byte array to the output. Any input data stored before is discarded.
	 * The command ESC ESC 'a' value is not sent but switches the ASB filtering.
	 * <p>
	 * @param data byte array which shall written to output
	 * @param offset index of first byte which shall written to output
	 * @param bytes number of bytes which shall written to output
	 * @param timeout maximum milliseconds to wait for target device to become ready
	 * @return true: successful, false: failure
	 * @throws JposException  if writing to the shared device fails
	 */
	@Override
	public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException
	{
		// command ( ESC, ESC, a, value) where value is defined as follows:
		//      Bit0: 0 disable. 1 enable. for ASB filtering
		//
		// first delete data which may still be stored in InputDataBytes

		synchronized (InputDataBytes){ InputDataPOSIN=0; }
		// The input was cleared before sending, so a following read returns only bytes received
		// after this write.
		synchronized (sharedCOM) 
		{
			if( debug )
				System.out.println("TP07CommDevice: write(w="+bytes+",timeout="+timeout+")");

			// Only a write of exactly four bytes is intercepted, and a longer buffer that starts
			// with ESC ESC 'a' goes to the device unchanged. Example: a fourth byte of 0x01
			// switches filtering on, 0x00 switches it off, and neither reaches the device.
			if (bytes == 4 && data[offset] == ESC && data[offset + 1] == ESC && data[offset + 2] == 'a')
			{
				ASBMessageFilter = (data[offset + 3] & 1) != 0; // bit0 of fourth byte decides about ASB filtering 
				return true; // no output
			}
			if (!sharedCOM.write(data, offset, bytes, timeout))
				return false;

			return true;
		}
	}

	/**
	 * Reads a byte array from the input. Returned are up to maxBytes bytes of data.
	 * Waits until maxBytes bytes are available or the timeout period has elapsed.
	 * <p>
	 * @param buffer array in which the read data have to be stored
	 * @param offset index of first byte in user buffer
	 * @param maxBytes maximum number of bytes which shall read
	 * @param timeout maximum milliseconds for collecting the response message from the target device
	 * @return number of bytes actually read.
	 * @throws JposException  never thrown by this implementation
	 */
	@Override
	public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException
	{
		if (debug)
			System.out.println("TP07CommDevice: read(, maxbytes=" + maxBytes + ",timeout=" + timeout + ") called:");

		int iret = waitForReadData("read", buffer, offset, maxBytes, timeout);
		if (debug)
			System.out.println("TP07CommDevice: read() returns " + iret);
		return iret;
	}

	/**
	 * while not all data ( maxBytes bytes) received within the timeout period
	 * this method waits for future data
	 * @param nameOfProc just for trace purpose (trace message includes this name) only
	 * @param buffer data in which the read data have to be stored
	 * @param offset index of first byte in user buffer
	 * @param maxBytes maximum number of bytes which shall read
	 * @param timeout milliseconds for waiting for future data
	 * @return number of read bytes which contained in the buffer
	 */
	private int waitForReadData(String nameOfProc, byte[] buffer, int offset, int maxBytes, int timeout)
	{
		// Fewer than maxBytes are returned only when the input buffer is empty and the deadline
		// has passed. A maxBytes of 0 returns 0 at once. Each wait may last the full timeout, and
		// a timeout of 0 makes Object.wait block until inputAvailable notifies.
		long tstop = System.currentTimeMillis() + timeout;
		int AlreadyReadData = 0;
		while (AlreadyReadData < maxBytes)
		{ // read data
			synchronized (InputDataBytes)
			{
				if (debug)
					System.out.println("TP07CommDevice: " + nameOfProc + "(): InputDataPOSIN=" + InputDataPOSIN + ", alreadyRead=" + AlreadyReadData);
				/* try to retrieve DataBytes from input buffer */
				if (InputDataPOSIN > 0)
				{
					// Example: with 10 bytes buffered and 4 requested, 4 bytes are copied and the
					// other 6 move to the front. InputDataPOSIN becomes 6, so the next read still
					// gets them.
					if (maxBytes - AlreadyReadData < InputDataPOSIN)
					{ // more data in InputDataBytes than requested
						int len = maxBytes - AlreadyReadData; // copy requested part first
						System.arraycopy(InputDataBytes, 0, buffer, offset + AlreadyReadData, len);
						System.arraycopy(InputDataBytes, len, InputDataBytes, 0, InputDataPOSIN - len); // shift remaining data
						InputDataPOSIN -= len;
						return maxBytes;
					}
					System.arraycopy(InputDataBytes, 0, buffer, offset + AlreadyReadData, InputDataPOSIN);
					AlreadyReadData += InputDataPOSIN;
					InputDataPOSIN = 0;
					if (AlreadyReadData == maxBytes)
						return maxBytes;
				}
			}
			// wait for future data or timeout
			synchronized (RWSyncObject)
			{
				try
				{
					// Data stored since the check above has already notified, so it is not waited for.
					if (InputDataPOSIN == 0)
						RWSyncObject.wait(timeout);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;	// cancelled: the bytes read so far are returned
				}
				if (InputDataPOSIN == 0 && System.currentTimeMillis() > tstop)
					break;	// timed out and no new data
			}
		}
		return AlreadyReadData;
	}

	/**
	 * Combination of the methods write and read
	 * <p>
	 * @param data byte array which shall written to output
	 * @param dataOffset index of first byte which shall written to output
	 * @param bytes number of bytes which shall written to output
	 * @param buffer array in which the read data have to be stored
	 * @param bufferOffset index of first byte in user buffer
	 * @param maxBytes maximum number of bytes which shall read
	 * @param timeout maximum milliseconds for writing and for collecting the response
	 * @return number of bytes actually read.
	 * @throws JposException  if writing to the shared device fails
	 */
	@Override
	public synchronized int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout)
			throws JposException
	{
		synchronized (sharedCOM)
		{
			try
			{
				// Clearing before the write means only bytes received after this command are
				// returned. The wait for the answer runs outside the sharedCOM lock.
				synchronized (InputDataBytes){ InputDataPOSIN=0; }
				sharedCOM.write(data, dataOffset, bytes, timeout);
			}
			catch (JposException je1)
			{
				throw je1;
			}
		}
		int iret = waitForReadData("writeRead", buffer, bufferOffset, maxBytes, timeout);
		if (debug)
			System.out.println("TP07CommDevice: writeRead() returns " + iret);
		return iret;
	}

	/**
	 * receives data from the shared device. If ASB filtering is active, ASB messages (6 bytes)
	 * are passed to the listener, all other data are stored for read.
	 */
	@Override
	public void inputAvailable(byte[] data, int len)
	{
		if (debug)
			System.out.println("TP07CommDevice: receiving inputAvailable(..len=" + len + ",Buffer ='" + TraceRetailDevice.Byte2String(data, 0, len) + "' )");
		boolean usualDataFound = false;
		for (int i = 0; i < len; i++)
		{
			if (ASBMessageFilter)
			{
				// An ASB message starts with a byte whose bit 4 is set and whose bits 0, 1 and 7
				// are clear, such as 0x10 or 0x14. It continues with bytes whose bits 7 and 4 are
				// clear, and six bytes make one message.
				if (ASBBufferRead == 0 && (data[i] & 0x93) == 0x10)
					ASBBuffer[ASBBufferRead++] = data[i]; // filter identification
				else if (ASBBufferRead > 0 && (data[i] & 0x90) == 0x00)
				{ // collect message body
					ASBBuffer[ASBBufferRead++] = data[i];
					if (ASBBufferRead >= 6)
					{ // push received package
						if (debug)
							System.out.println("TP07CommDevice: fire-inputAvailable(len=6) :buffer=" + TraceRetailDevice.Byte2String(ASBBuffer, 0, 6));
						// The listener gets the internal ASBBuffer itself, and the next ASB
						// message overwrites it, so a listener that keeps the bytes must copy
						// them.
						DCALl.inputAvailable(ASBBuffer, 6);
						ASBBufferRead = 0;
					}
				}
				else
				{
					// A byte that breaks the pattern first pushes the bytes already collected into
					// the input buffer, so read sees them in arrival order. This includes a new
					// start byte arriving while a message is half collected.
					synchronized (InputDataBytes)
					{
						for (int j = 0; j < ASBBufferRead; j++)
						{ // flush asb buffer to input buffer
							if (InputDataPOSIN < InputDataBytes.length) // when full, new bytes are dropped
								InputDataBytes[InputDataPOSIN++] = ASBBuffer[j];
						}
						ASBBufferRead = 0;
						if (InputDataPOSIN < InputDataBytes.length) // when full, new bytes are dropped
							InputDataBytes[InputDataPOSIN++] = data[i];
						usualDataFound = true;
					}
				}
			}
			else
			{ // no ASB filtering
				synchronized (InputDataBytes)
				{
					// With filtering off, a message half collected while filtering was on is
					// passed on as ordinary input ahead of the new byte.
					if (ASBBufferRead > 0)
					{ // flush message buffer
						for (int j = 0; j < ASBBufferRead; j++)
						{
							if (InputDataPOSIN < InputDataBytes.length) // when full, new bytes are dropped
								InputDataBytes[InputDataPOSIN++] = ASBBuffer[j];
						}
						ASBBufferRead = 0;
					}
					if (InputDataPOSIN < InputDataBytes.length) // when full, new bytes are dropped
						InputDataBytes[InputDataPOSIN++] = data[i];
					usualDataFound = true;
				}
			}
		}
		// Only non-ASB data wakes a reader, and notify wakes just one thread waiting in
		// waitForReadData.
		if (usualDataFound)
		{
			if (debug)
				System.out.println("TP07CommDevice: usual data :buffer=" + TraceRetailDevice.Byte2String(InputDataBytes, 0, InputDataPOSIN));
			synchronized (RWSyncObject){ RWSyncObject.notify(); }
		}
		if (debug)
		{
			System.out.println("");
		}
	}

	@Override
	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText)
	{
		DCALl.errorOccurred(errorCode, errorCodeExtended, errorText);
		ASBBufferRead = 0;
		InputDataPOSIN = 0;	// after lost data, old input has misleading effects
	}

	@Override
	public void statusUpdateOccurred(int status)
	{
		DCALl.statusUpdateOccurred(status);
	}
}
