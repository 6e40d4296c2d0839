package com.dalravik.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.galravo.client.MainActivity;
import com.galravo.net.syncBuf;
import com.galravo.net.userData;

public class AacPlayer {
	public final static short   MP3TYPE_STREAM=1;
	public final static short   MP3TYPE_FILE=2;

	MainActivity m_parent;
	private Thread mThread;
	private boolean mThreadFlag;
	private byte[]      aacBuffer;
	private short[]     audioBuffer;
	private NativeAacDecoder AacDecode;
	private AudioPlay  mPlay;
	syncBuf m_buffer;
	public int nUserID;
	userData m_dataText;

	public AacPlayer(MainActivity parent){
		m_parent=parent;
		nUserID=0;
	}

	public boolean startPlay(int id,final int channel,final int samplerate){
		nUserID=id;
		AacDecode=new NativeAacDecoder(MP3TYPE_STREAM,channel,samplerate);
		// A zero m_ldec means the native decoder was not created; returning here leaves mThread,
		// mPlay and m_buffer unset, so releaseAac and putToPlay expect startPlay to have returned
		// true.
		if (AacDecode.m_ldec==0){
			Log.d("Mp3Player","initAudioPlayer Error!");
			return false;
		}
		mPlay=new AudioPlay(samplerate);
		mThreadFlag=true;
		audioBuffer = new short[32000];
		aacBuffer =new  byte[10240];
		m_buffer=new syncBuf(32000,"audioPlay");
		m_dataText=new userData();
		m_dataText.buffer=aacBuffer;
		m_dataText.nSize=aacBuffer.length*2;
		m_dataText.nPos=0;
		m_dataText.nTo=0;
		m_dataText.bSeq=0;
		Log.d("Mp3Player", "start Play:"+samplerate+":"+channel);		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(mThreadFlag){
					// While the track is paused, the loop checks again every 500 ms and reads
					// nothing, so packets stay queued in m_buffer.
					if(mPlay.getPlayerState()== AudioTrack.PLAYSTATE_PAUSED){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// the first 9 bytes of each packet precede the AAC frame
					int dLen=m_buffer.GetData(m_dataText)-9;

					if(dLen>0){
						int readLen=AacDecode.decFrame(aacBuffer, 9, dLen, audioBuffer);
						if (readLen>0){
							mPlay.writeToPlay(audioBuffer, 0, readLen);
							int nValue=MainActivity.getVolume2(audioBuffer, readLen*2);
							if(nValue>sVolumePlay)sVolumePlay=nValue;
							
							long curTime=System.currentTimeMillis();
							// sVolumePlay keeps the peak since the last report. It is sent at most
							// every 100 ms and then reset. Both fields are static, so all players
							// share them.
							if(curTime-lvTime>100){
								lvTime=curTime;
								m_parent.showMessage2(AudioRecorder.AUDIO_MSG_VOLUME2, sVolumePlay);
								sVolumePlay=0;
							}	
						}
					}else{
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}							
					}
				}
			}
		}
				);
				mThread.start();
				return true;
	}	

	public void releaseAac(){
		mThreadFlag=false;
		nUserID=0;
		try {
			// Waits up to 4 s for the loop to see the cleared flag. The track and decoder are
			// released only after this, because the loop still uses both. If the wait is
			// interrupted, nothing is released.
			mThread.join(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		mPlay.DestroyRel();
		Log.d("Mp3Player", "close aac");			
		AacDecode.Close();
	}

	public  void putToPlay(byte[] frame,int nOffset,int nLen){
		int ret=m_buffer.SetData(frame,nOffset,nLen);
		// A return of 0 drops everything buffered and stores this frame once more, so playback
		// resumes from the newest data.
		if(ret==0){
			m_buffer.clear();
			ret=m_buffer.SetData(frame,nOffset,nLen);
		}
	}
	static int sVolumePlay=0;
	static long lvTime=0;	
	
	class AudioPlay {
		private AudioTrack   mAudioTrack;
		private int          mAudioMinBufSize;
		private int          mSamplerate;

		public AudioPlay(){
			mSamplerate = 44000;
			Init();
		}

		public AudioPlay(int samplerate){
			mSamplerate = samplerate;
			Init();
		}

		public void DestroyRel(){
			mAudioTrack.stop();
			mAudioTrack.release();
		}

		private void Init(){
			// The track is always stereo 16-bit, whatever channel count was given to startPlay.
			mAudioMinBufSize = AudioTrack.getMinBufferSize(mSamplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT,
					mAudioMinBufSize,AudioTrack.MODE_STREAM );
			mAudioTrack.play();

		}

		public void writeToPlay(short[] audioData,int offsetInBytes, int sizeInShorts){
			mAudioTrack.write(audioData, offsetInBytes, sizeInShorts);
		}

		public void playPause(){
			mAudioTrack.pause();
		}

		public void Play(){
			mAudioTrack.play();
		}

		public int  getPlayerState(){
			return mAudioTrack.getPlayState();
		}

		public int getAudioMinBufSize(){
			return mAudioMinBufSize;
		}

		public int getSamplerate(){
			return mSamplerate;
		}

	}

}
