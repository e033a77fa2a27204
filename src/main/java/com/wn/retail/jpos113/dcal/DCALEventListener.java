package com.wn.retail.jpos113.dcal;

/**
 * Listener for the events of a communication device.
 */
public interface DCALEventListener
{
	/**
	 * input data have been received.
	 * @param data buffer holding the data, valid only during the call
	 * @param len number of bytes in data
	 */
	void inputAvailable(byte[] data, int len);

	/**
	 * an error occurred on the device.
	 * @param errorCode JposException error code
	 * @param errorCodeExtended extended error code
	 * @param errorText description of the error
	 */
	void errorOccurred(int errorCode, int errorCodeExtended, String errorText);

	/**
	 * the status of the device changed.
	 * @param status new status
	 */
	void statusUpdateOccurred(int status);
}
