/*
 * Cursor state for each reader of syncBuf.GetData: sequence, position, destination and a loss
 * flag.
 */
package com.galravo.net;

public class userData
{
	public boolean bLost;
	public int nPos,nTo,nSize;
	public byte bSeq;
	public byte[] buffer;

}
