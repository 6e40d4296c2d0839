package com.dalravik.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.galravo.client.MainActivity;
import com.galravo.net.TcpClient;

public class AudioRecorder {

	private static final int SAMPLE_RATE = 32000;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final String TAG = "AudioRecorder";
	/**
	 * Static, so stopAudioRecording on any instance ends every recording loop. It is set true when
	 * the recording is started, so a stop requested before the thread runs is kept.
	 */
	private static boolean is_recording=false;
	public static String recordFile;

	private int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    AudioEncoder mae;
    static int m_nID;
	public static final int AUDIO_MSG_NOT=21;
	public static final int AUDIO_MSG_START=22;
	public static final int AUDIO_MSG_START2=23;
	public static final int AUDIO_MSG_TIME=24;
	public static final int AUDIO_MSG_VOLUME=25;
	public static final int AUDIO_MSG_VOLUME2=26;
	MainActivity m_parent;

    public AudioRecorder(MainActivity act,int type)
    {   	
    	m_parent=act;
    	if(type==1){
    		AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    		CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    	     
    	}else{
    		AUDIO_SOURCE = MediaRecorder.AudioSource.REMOTE_SUBMIX;
    		CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    	}
        mae = new AudioEncoder();
        // 32000 Hz and 1 channel must match the AudioRecord settings in findAudioRecord, or the
        // encoder gets PCM in the wrong format.
        mae.prepareEncoder(SAMPLE_RATE,1);
    }
    
    public void startAudioRecording(TcpClient tcp)
    {
    	if(mae!=null)mae.setSendStart(tcp);
    	is_recording=true;
        // Each call starts another thread on the same recorderTask instance.
        new Thread(recorderTask).start();
    }    
    
    public void stopAudioRecording()
    {
    	is_recording=false;
    }  
    private RecorderTask	recorderTask = new RecorderTask();
    
    public void showMessage(int msg)
    {
    	m_parent.showMessage(msg);
    }
    
    
    class RecorderTask implements Runnable {
        int				bufferReadResult;
        public int		samples_per_frame = 2048;


        public RecorderTask() {
        	bufferReadResult = 0;
        }

        public void run() {
            AudioRecord	audioRecord = findAudioRecord();
            if (audioRecord == null) {
            	showMessage(AUDIO_MSG_NOT);
                return;
            }

            try {
            	audioRecord.startRecording();
            }
            catch( IllegalStateException e ) {
            	e.printStackTrace();
            	showMessage(AUDIO_MSG_NOT);
            	return;
            }
            // 2048 bytes holds 1024 16-bit mono samples, about 32 ms at 32000 Hz.
            byte buffer[] =new byte[samples_per_frame];
            int nCount=0;
            int nMaxVolume=0;
            while(is_recording) 
            {
            	// The timestamp is taken before the blocking read, so it marks when that read
            	// began.
            	long rtime=System.nanoTime();
            	bufferReadResult = audioRecord.read(buffer, 0, samples_per_frame);

                // On these errors the frame is not encoded, and the loop reads again at once.
                if(bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION ||  bufferReadResult == AudioRecord.ERROR_BAD_VALUE) 
                {
                    Log.e(TAG,"Read error");
                } 
                else
                {
                    if( null != audioRecord ) {
                    	mae.offerAudioEncoder(buffer,rtime);
                        nCount++;
                        int nValue=MainActivity.getVolume(buffer,samples_per_frame);
                        if(nValue>nMaxVolume)nMaxVolume=nValue;
                        // report the peak volume every few frames
    	                if(nCount>3){
    	                	m_parent.showMessage2(AUDIO_MSG_VOLUME, nMaxVolume);
    	                	nCount=0;
    	                	nMaxVolume=0;
    	                }
                        
                    } 
                }
            }
            if( null != audioRecord ) {
            	audioRecord.setRecordPositionUpdateListener(null);
                audioRecord.stop();
                audioRecord.release();
                mae.release();
           }
        }
    }
    
    public AudioRecord findAudioRecord() {

        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,CHANNEL_CONFIG, AUDIO_FORMAT);
            AudioRecord recorder = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT , bufferSize);
            // The constructor can return an object that did not initialize; it is then released,
            // null is returned, and run reports AUDIO_MSG_NOT.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED){            	
                return recorder;
            }
            recorder.release();
            Log.e(TAG,  " audio  not INITIALIZED:"+SAMPLE_RATE);
       }
        catch (Exception e) {
             Log.e(TAG,  "32000 Exception, keep trying.",e);
            }
        return null;
    }

	static Handler myHandler;
}
