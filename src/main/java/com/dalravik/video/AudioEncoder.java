/*
 * Encodes raw PCM into AAC LC and sends each encoded frame, prefixed with an ADTS header, through
 * the TcpClient given to setSendStart. prepareEncoder must run first: it records the sample-rate
 * index and channel count that addAdtsHeader writes into every header, and it starts the codec.
 * offerAudioEncoder then feeds the PCM and drains whatever output is ready in the same call.
 * release stops the codec, so later offers return at once.
 */
package com.dalravik.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.galravo.net.TcpClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC LC encoder for the microphone's PCM. Each encoded frame gets a 7-byte ADTS header, so
 * that receivers can start their decoder on it, and goes to TcpClient.sendAudio.
 */
public class AudioEncoder {
	private static final String TAG = "AudioEncoder";
	private static final int[] SAMPLE_RATES = {96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000};
	private MediaCodec mCodec;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	private TcpClient mTcp;
	/**
	 * Index into SAMPLE_RATES for the ADTS header; 5 is 32000, and a rate absent from the table
	 * leaves the index as it was.
	 */
	private int mRateIndex = 5;
	private int mChannels = 1;

	public AudioEncoder() {
	}

	public void prepareEncoder(int sampleRate, int channels) {
		mChannels = channels;
		for (int i = 0; i < SAMPLE_RATES.length; i++)
			if (SAMPLE_RATES[i] == sampleRate) mRateIndex = i;
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
		try {
			mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mCodec.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "no AAC encoder", e);
			mCodec = null;
		}
	}

	public void setSendStart(TcpClient tcp) {
		mTcp = tcp;
	}

	public void offerAudioEncoder(byte[] pcm, long nanoTime) {
		if (mCodec == null) return;
		int off = 0;
		while (off < pcm.length) {
			// Waits up to 10 ms for an input buffer; if none frees up, the rest of this PCM is
			// dropped.
			int index = mCodec.dequeueInputBuffer(10000);
			if (index < 0) break;
			ByteBuffer in = mCodec.getInputBuffer(index);
			in.clear();
			int n = Math.min(in.remaining(), pcm.length - off);
			in.put(pcm, off, n);
			// Every chunk of one call carries the same timestamp, converted from nanoseconds to
			// microseconds.
			mCodec.queueInputBuffer(index, 0, n, nanoTime / 1000, 0);
			off += n;
		}
		int index;
		// Drains without waiting; negative codes other than TRY_AGAIN_LATER, such as a format
		// change, are skipped.
		while ((index = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index < 0) continue;
			// The codec-config buffer is not sent because each ADTS header already carries
			// profile, rate and channels; without a TcpClient, frames are still drained and
			// released.
			if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0 && mTcp != null) {
				ByteBuffer out = mCodec.getOutputBuffer(index);
				byte[] frame = new byte[mInfo.size + 7];
				addAdtsHeader(frame);
				out.position(mInfo.offset);
				out.get(frame, 7, mInfo.size);
				mTcp.sendAudio(ByteBuffer.wrap(frame));
			}
			mCodec.releaseOutputBuffer(index, false);
		}
	}

	public void release() {
		if (mCodec == null) return;
		mCodec.stop();
		mCodec.release();
		mCodec = null;
	}

	private void addAdtsHeader(byte[] frame) {
		int len = frame.length;
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xF1;
		// Profile 1 (AAC LC), the rate index and the top channel bit; for 44100 Hz mono this gives
		// 0x40 | 4<<2 | 0 = 0x50.
		frame[2] = (byte) ((1 << 6) | (mRateIndex << 2) | (mChannels >> 2));
		// The 13-bit frame length, header included, is split over bytes 3 to 5; for a 200-byte AAC
		// frame len is 207, giving 0x40, then 0x19 (207>>3 = 25), then 0xFF ((7<<5) | 0x1F).
		frame[3] = (byte) (((mChannels & 3) << 6) | (len >> 11));
		frame[4] = (byte) ((len >> 3) & 0xFF);
		// 0x1F here and 0xFC below set the buffer fullness to 0x7FF (variable rate) and mark one
		// raw data block.
		frame[5] = (byte) (((len & 7) << 5) | 0x1F);
		frame[6] = (byte) 0xFC;
	}
}
