/*
 * Wraps a native AAC decoder handle from the faad library: the constructor opens it, decFrame
 * decodes frames into shCall, and Close frees it.
 */
package com.dalravik.video;

import android.util.Log;

public class NativeAacDecoder {
	private native int getAudioInfo(long ldec, byte[] btmp, int nOffset, int nlenAAC, short[] shCall);
	private native int getAudioBuf(long ldec, byte[] srcBuf, int nOffset, int nlenAAC, short[] shCall);
	private native int initAudioPlayer(short nch, int nSampleRate, int nBits);
	private native int CloseAac(long ldec);
	long m_ldec = 0;
	public NativeAacDecoder(short nch, int nSampleRate, int nBits) {
		m_ldec = initAudioPlayer(nch, nSampleRate, nBits);
	}
	public void Close(){
		if(m_ldec != 0){
			CloseAac(m_ldec);
			m_ldec = 0;
		}
	}
	boolean bInit=false;
	public int decFrame(byte[] src, int nOffset, int nLenAAC,short[] shCall) {
		if(m_ldec==0)return 0;
		// On the first frame longer than 3 bytes, the stream info is read once into shCall before
		// decoding.
		if(!bInit){
			if(nLenAAC>3){
				bInit=true;
				int ret=getAudioInfo(m_ldec, src, nOffset, nLenAAC, shCall);
				Log.d("Mp3Player", "getAudioInfo:"+shCall[0]+":"+shCall[1]+" ret="+ret);
			}
		}
		return getAudioBuf(m_ldec, src, nOffset, nLenAAC,shCall);	
	}
	static {
		System.loadLibrary("faad");
	}
}
