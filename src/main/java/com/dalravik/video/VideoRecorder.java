/*
 * Streams the camera preview as H.264. openCamera sets up an NV21 preview of the given size on the
 * holder's surface. start creates the encoder and registers this object as the preview callback,
 * so it must follow a successful openCamera. Each preview frame is queued into the codec, and all
 * ready output is drained in the same callback. The first configuration buffer is split into SPS
 * and PPS for sendVideoHead, and coded frames are sent only after that head has gone out;
 * releaseAll stops both camera and codec.
 */
package com.dalravik.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galravo.net.TcpClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * My camera: NV21 preview frames go to an H.264 encoder; its SPS and PPS go once to
 * TcpClient.sendVideoHead and each encoded frame to TcpClient.sendVideo.
 */
public class VideoRecorder implements Camera.PreviewCallback {
	private static final String TAG = "VideoRecorder";
	public int mWidth, mHeight;
	public boolean m_bShowWin = true;
	private final SurfaceHolder mHolder;
	private final TcpClient mTcp;
	private Camera mCamera;
	/**
	 * Id of the opened camera, or -1 before any open; getNextCamera steps from it.
	 */
	private int m_iCamera = -1;
	private MediaCodec mCodec;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	/**
	 * Set once the SPS and PPS have been sent; until then coded frames are not sent.
	 */
	private boolean mHeadSent = false;

	public VideoRecorder(int width, int height, SurfaceHolder holder, TcpClient tcp) {
		mWidth = width;
		mHeight = height;
		mHolder = holder;
		mTcp = tcp;
	}

	public boolean openCamera(int id) {
		try {
			mCamera = Camera.open(id);
			if (mCamera == null) return false;
			Camera.Parameters p = mCamera.getParameters();
			p.setPreviewSize(mWidth, mHeight);
			p.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(p);
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "open camera " + id, e);
			if (mCamera != null) mCamera.release();
			mCamera = null;
			return false;
		}
		m_iCamera = id;
		return true;
	}

	public void start() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// Two bits per pixel per second, e.g. 640x480 gives 614400, at 15 fps with a key frame
		// every 2 s.
		format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 2);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		try {
			mCodec = MediaCodec.createEncoderByType("video/avc");
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mCodec.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "no H.264 encoder", e);
			mCodec = null;
			return;
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// While the TcpClient blocks video, the frame is not even encoded.
		if (mCodec == null || data == null || mTcp.bBlockVideo()) return;
		int index = mCodec.dequeueInputBuffer(10000);
		if (index >= 0) {
			ByteBuffer in = mCodec.getInputBuffer(index);
			in.clear();
			// A frame larger than the input buffer is cut to fit.
			int n = Math.min(in.remaining(), data.length);
			in.put(data, 0, n);
			mCodec.queueInputBuffer(index, 0, n, System.nanoTime() / 1000, 0);
		}
		while ((index = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index < 0) continue;
			ByteBuffer out = mCodec.getOutputBuffer(index);
			out.position(mInfo.offset);
			out.limit(mInfo.offset + mInfo.size);
			// Config is detected by the flag or by a first NAL of type 7 (SPS), so a buffer
			// starting with an SPS counts even without the flag.
			boolean bConfig = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || nalType(out, 0) == 7;
			if (bConfig) {
				// Later config buffers are dropped; only the first head is sent.
				if (!mHeadSent) sendHead(out);
			} else if (mHeadSent && mInfo.size > 0) {
				// A key frame is detected by the flag or by a leading NAL of type 5 (IDR).
				boolean bKey = (mInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || nalType(out, 0) == 5;
				mTcp.sendVideo(out, bKey);
			}
			mCodec.releaseOutputBuffer(index, false);
		}
	}

	/** The start code at or after from, or -1. */
	private static int startCode(ByteBuffer b, int from) {
		// Only the four-byte 00 00 00 01 form is matched, and the search never starts before the
		// buffer's position, so from 0 means from the current position.
		for (int i = Math.max(from, b.position()); i + 3 < b.limit(); i++)
			if (b.get(i) == 0 && b.get(i + 1) == 0 && b.get(i + 2) == 0 && b.get(i + 3) == 1) return i;
		return -1;
	}

	private static int nalType(ByteBuffer b, int from) {
		int i = startCode(b, from);
		// The low five bits of the byte after the start code are the NAL unit type.
		return i < 0 ? -1 : b.get(i + 4) & 0x1f;
	}

	/** SPS and PPS, each without its start code. */
	private void sendHead(ByteBuffer config) {
		// With the SPS start code at 0, a 10-byte SPS and a 4-byte PPS, sps is 0, pps is 14 and
		// end falls back to the limit 22, so the SPS is [4,14) and the PPS [18,22).
		int sps = startCode(config, 0), pps = startCode(config, sps + 4);
		if (sps < 0 || pps < 0) return;
		int end = startCode(config, pps + 4);
		if (end < 0) end = config.limit();
		// Duplicates share the bytes but have their own position and limit, so the caller's buffer
		// keeps its window.
		ByteBuffer bsps = config.duplicate(), bpps = config.duplicate();
		bsps.position(sps + 4);
		bsps.limit(pps);
		bpps.position(pps + 4);
		bpps.limit(end);
		mTcp.sendVideoHead(bsps, bpps);
		mHeadSent = true;
	}

	public void releaseAll(int nWhy) {
		if (mCamera != null) {
			// The callback is cleared before stopping, so no frame reaches a codec that is being
			// released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mCodec != null) {
			mCodec.stop();
			mCodec.release();
			mCodec = null;
		}
	}

	public int getNextCamera() {
		int n = Camera.getNumberOfCameras();
		// Returns -1 with one camera or when none was opened; otherwise the id wraps, e.g. with
		// two cameras 1 gives 0.
		if (n <= 1 || m_iCamera < 0) return -1;
		return (m_iCamera + 1) % n;
	}

	public void setM_iCamera(int id) {
		m_iCamera = id;
	}

	public int getM_iCamera() {
		return m_iCamera;
	}
}
