/*
 * Receives video frames for one user, queues them and decodes them as H.264 onto a Surface.
 * Callers push frames into the shared syncBuf through saveFrame, and onHead or startRecv starts a
 * decoder thread. That thread's decodeLoop pulls frames, onFrame joins their parts in bReadBuffer,
 * and DecVideo submits each finished unit to MediaCodec. startRecv must run before saveFrame
 * because it allocates the buffers, and initvideo must run before decoding starts so the codec is
 * configured with that surface.
 */
package com.dalravik.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.galravo.client.MainActivity;
import com.galravo.net.inc;
import com.galravo.net.syncBuf;
import com.galravo.net.userData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Player{
	Surface m_sf; 
	String TAG="H264Player";
	public int nUserID;
	public MainActivity parent;
	private MediaCodec mediaCodec = null;
    MediaCodec.BufferInfo mbufferInfo=null ; 
    int nreadAll=0;
    /**
     * Holds the header parts as two units, each preceded by a 0 0 0 1 start code; nVideoHead is
     * its used length, and 0 means no valid header.
     */
    byte[] bVideoHead=new byte[100];
    int nVideoHead=0;
    byte[] bReadBuffer;
    public void initvideo(Surface sf){
    	m_sf=sf;
    }
    int m_nCx=0;
    int m_nCy=0;
    syncBuf m_buffer;
    Thread mDecThread=null;//播放线程  
    boolean bReady;
    byte[] bVideoFrame;
    userData m_dataV;
    boolean m_bPause=false;
    public void onPause(boolean bPause){
    	m_bPause=bPause;
    }
    public void startRecv(int userID,boolean bConfirm){
    	nUserID=userID;
    	// Buffers are allocated only on the first call after construction or endRecv, so repeated
    	// calls keep queued data.
    	if(m_buffer==null){
    		bReadBuffer=new byte[1024*1024];
    		nreadAll=0;
    		bReady=true;
    		bVideoFrame=new byte[1024*64];
    		m_buffer=new syncBuf(1024*1024*4,"vplay"+userID);
    		m_dataV=new userData();
    		m_dataV.buffer=bVideoFrame;
    		m_dataV.nSize=65536;
    		m_dataV.nPos=0;
    		m_dataV.nTo=0;
    		m_dataV.bSeq=0;
    	}
    	// Decoding starts here only when confirmed and a frame size is already known from onHead;
    	// otherwise only the size is logged.
    	if(bConfirm)
    	if(m_nCx>0&m_nCy>0){
    		startDec(); 
    	}else{
    		Log.d(TAG, "resume size:"+m_nCx+":"+m_nCy);
    	}
    }
    public void endRecv(){ 
		nUserID=0;
		endDec();
		nreadAll=0;
		bReadBuffer=null;
		m_buffer=null;
    }
     
	public void onHead(byte[] bHead,int nLenHead) {
		m_nCx=inc.byte2WORD(bHead,8);
		m_nCy=inc.byte2WORD(bHead,10);
		// Worked example: if l1 is 10, bytes 36 to 45 go to bVideoHead 4 to 13 and nVideoHead
		// becomes 14. A second start code fills 14 to 17, l2 is read from bHead[48], and l2 bytes
		// from offset 49 follow at 18.
		if(nLenHead>0&nLenHead<96){
			bVideoHead[0]='\0';
			bVideoHead[1]='\0';
			bVideoHead[2]='\0';
			bVideoHead[3]='\1';
			int l1=bHead[35];
			int l2=-1;
			// Both checks keep reads inside bHead and writes inside the 100-byte bVideoHead; a
			// failed check leaves l2 at -1, so the header is discarded.
			if(l1>=0&&35+3+l1<bHead.length&&4+l1+4<=bVideoHead.length){
				l2=bHead[35+3+l1];
			}
			if(l2>=0&&35+3+l1+1+l2<=bHead.length&&4+l1+4+l2<=bVideoHead.length){
				System.arraycopy(bHead, 36, bVideoHead, 4,l1);
				nVideoHead=4+l1;
				bVideoHead[nVideoHead]='\0';
				bVideoHead[nVideoHead+1]='\0';
				bVideoHead[nVideoHead+2]='\0';
				bVideoHead[nVideoHead+3]='\1'; 
				System.arraycopy(bHead, 35+3+l1+1, bVideoHead, nVideoHead+4,l2);
				nVideoHead=nVideoHead+4+l2;
			}else{
				nVideoHead=0;
				Log.d(TAG, "invalid video head:"+l1+":"+l2);
			}
		} 
		if(m_bPause)return;
		Log.d(TAG,"--start dec video:"+m_nCx+"x"+m_nCy+" msh:"+(m_sf==null?0:1));
		startDec();
	} 
	public void startDec(){//新开线程
		// Any running thread and codec are torn down first, so mediaCodec is always null below and
		// one decoder is rebuilt with the current size and surface.
		endDec();
		if(mediaCodec==null){ 
    	 	try {
				mediaCodec = MediaCodec.createDecoderByType("video/avc"); 
			} catch (IOException e) { 
				e.printStackTrace();
				return;
			} 
            MediaFormat mediaformat = MediaFormat.createVideoFormat("video/avc", m_nCx, m_nCy);
            try {
	            mediaCodec.configure(mediaformat, m_sf, null, 0); 
	            mediaCodec.start(); 
	            mbufferInfo=new MediaCodec.BufferInfo(); 
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            mDecThread = new Thread() {// 开启解码线程
				public void run() {
					decodeLoop();// 解码循环
					Log.d(TAG, "dec thread end");
				}
			};  
			mDecThread.start(); 
		}
	}
	
	
	private void endDec(){
		// The thread is stopped before the codec is released because decodeLoop and DecVideo use
		// mediaCodec; the loop checks every 100 ms until the thread has ended.
		if(mDecThread!=null){
			if(!mDecThread.isInterrupted()){
				mDecThread.interrupt();
				while(mDecThread.isAlive()){
					Log.d(TAG,">> sleep end recv");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { 
						e.printStackTrace();
						break;
					}
				}
			}
			mDecThread=null;
		} 
		if(mediaCodec != null){
			Log.d(TAG,"mediaCodec.stop");
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec=null;
		} 
	} 
	public void saveFrame(byte[] bFrame,int nLenNow){
		int nKeepHead = bFrame[1] & 0xff;
		boolean bKey=nKeepHead==inc.SEND_KEYVIDEO;
		// A key frame drops everything queued, so playback resumes from the newest key frame.
		if(bKey)
		{
			Log.d(TAG, "key clear"+m_buffer.m_nBufSize);
			m_buffer.clear();
		}
		// A result of 0 or less from SetData is treated as a full buffer; the queue is cleared and
		// the frame stored again.
		boolean bFull=m_buffer.SetData(bFrame, nLenNow)<=0;
		if(bFull)
		{
			Log.d(TAG, "not key clear"+m_buffer.m_nBufSize);
			m_buffer.clear();
			m_buffer.SetData(bFrame, nLenNow);
		}
			
	}
	public void onFrame(byte[] bFrame,int nLenNow) {
		int nKeepHead = bFrame[1] & 0xff;
		int stype = bFrame[0] & 0xff;
		boolean bKey=nKeepHead==inc.SEND_KEYVIDEO;
		// A first byte of 0 or a key frame starts a new unit, so a unit that was left half built
		// is abandoned.
		if(stype==0||bKey){
			bReady=true;
			nreadAll=0;
		}
		if(!bReady){
			Log.d(TAG, "丢弃帧:"+nKeepHead+" /len:"+nLenNow);
			return;
		}
		int nSrcLen = nLenNow - 8;
		boolean bLast = stype > 1;
		int countF=0;
		// Example: a key frame with nLenNow 1000 gives nSrcLen 988, copied from bFrame[12].
		// Because nreadAll was reset above, the header and its trailing start code go to the start
		// of bReadBuffer first.
		if(bKey){//关键帧多取4byte,覆写之 0 0 0 1
			nSrcLen -= 4;  
			int cx=inc.byte2WORD(bFrame, 8);
			int cy=inc.byte2WORD(bFrame, 10);
	    	if(nVideoHead>0){
	    		System.arraycopy(bVideoHead, 0, bReadBuffer, 0, nVideoHead);
	    		bReadBuffer[nVideoHead]='\0';
	    		bReadBuffer[nVideoHead+1]='\0';
	    		bReadBuffer[nVideoHead+2]='\0';
	    		bReadBuffer[nVideoHead+3]='\1';
	        	nreadAll+=nVideoHead+4;
	    		Log.d(TAG," key copy:"+nVideoHead+":"+cx+":"+cy);
	    	}
	    	countF=nreadAll+nSrcLen;
			if(countF<bReadBuffer.length)
        	System.arraycopy(bFrame, 4+8, bReadBuffer, nreadAll, nSrcLen);
			nreadAll+=nSrcLen;
		}else{ 
			countF=nreadAll+nSrcLen;
			if(countF<2*1024*1024){
				if(countF<bReadBuffer.length)
				System.arraycopy(bFrame, 8, bReadBuffer, nreadAll, nSrcLen);
				nreadAll+=nSrcLen;
			}
		} 
		// A first byte above 1 marks the last part; the unit is decoded unless paused, and the
		// assembly is reset either way.
		if(bLast){
			if(!m_bPause){
				if(nreadAll>bReadBuffer.length)
					nreadAll=bReadBuffer.length;
				if(!DecVideo(bReadBuffer,nreadAll))
					Log.d(TAG,"没有编码,"+nreadAll+"  lenrecv:"+nSrcLen);
			}
			nreadAll=0;
			bReady=true;
		}
	}	 
	 
	public boolean DecVideo(byte[] data, int nLen) { 
		boolean bSucc=false;
	    if(mediaCodec!=null)
	    {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            // Waits up to one second (the timeout is in microseconds) for an input buffer; if none
            // is free, this unit is dropped and false is returned.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(1000000);  
            if(inputBufferIndex >= 0){ 
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex] ;
                inputBuffer.clear();
                inputBuffer.put(data, 0, nLen) ;
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, nLen, 0, 0);      
                bSucc=true;
            }        
            checkDec();
	    }
        return bSucc;  
	}
	
	void decodeLoop(){
		while(true){
			// The loop ends when endRecv clears nUserID, when the codec is gone or when the thread
			// is interrupted during its 50 ms idle sleep.
			if(nUserID==0)break;
			if(mediaCodec==null)break;
			int lenRet=m_buffer.GetData(m_dataV);
			if(lenRet>0){
				// A lost frame discards the partial unit, and onFrame then drops frames until a
				// start or key frame arrives.
				if(m_dataV.bLost){//需要clear
					nreadAll=0;
					bReady=false;
				}
				onFrame(bVideoFrame,lenRet);
			}else{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	} 
	
	void checkDec(){ 
    	ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        // With a zero timeout, each ready output buffer is rendered to the surface; the loop stops
        // at the first negative index, including status codes.
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(mbufferInfo,0);
        while(outputBufferIndex >= 0)
        {         
        	ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
        	if(outputBuffer!=null){
	        	outputBuffer.position(mbufferInfo.offset);
	        	outputBuffer.limit(mbufferInfo.offset + mbufferInfo.size);	
        	}
        	mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
        	outputBufferIndex = mediaCodec.dequeueOutputBuffer(mbufferInfo, 0);
        }  
	}
	 
}
