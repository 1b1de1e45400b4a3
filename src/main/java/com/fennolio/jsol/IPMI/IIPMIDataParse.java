/*
 * Declares one parse hook that takes raw bytes and reports a boolean outcome.
 */
package com.fennolio.jsol.IPMI;

public interface IIPMIDataParse
{
	public boolean  IPMIDataParse(byte[] data);
}
