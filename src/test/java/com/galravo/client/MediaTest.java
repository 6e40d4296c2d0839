/*
 * Runs app instances and RawClients against the shared test server, with Robolectric shadows
 * supplying the microphone, cameras and H.264 codecs, to check that speech and video travel both
 * ways. Outgoing audio is checked byte by byte as ADTS frames inside 'g' packets. Incoming audio
 * is fed from a resource file and checked through player state. Video goes through a fake encoder
 * whose output must reach the other app's decoder behind its parameter sets.
 */
package com.galravo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalravik.video.AudioRecorder;
import com.dalravik.video.H264Player;
import com.galravo.net.inc;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaTest extends AppTest {
	static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, 0x11, 0x22};
	static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

	/**
	 * The shadow audio source, camera list and codec registrations are static, so each test clears
	 * them afterwards; otherwise the next test would see this one's devices.
	 */
	@After
	public void clearDevices() {
		ShadowAudioRecord.clearSource();
		ShadowCamera.clearCameraInfo();
		ShadowMediaCodec.clearCodecs();
	}

	/**
	 * Byte 1 holds the packet type, so this matches every 'g' packet whatever its sender; a caller
	 * that needs one sender must also check the id at bytes 4–7.
	 */
	static boolean isAudio(byte[] p) {
		return (p[1] & 0xff) == 'g';
	}

	@Test
	public void speechGoesOutAsAdtsFramesAndStopsOnCancel() throws Exception {
		// Feeds the recorder a 16-bit sine with amplitude 8000 and a period of 32 samples, and t
		// keeps counting across reads so the wave stays continuous. Each read sleeps 32 ms so
		// samples arrive at a steady pace, and with an odd len the last byte is left untouched.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				for (int i = 0; i + 1 < len; i += 2, t++)
					inc.short2byte(buf, off + i, (int) (8000 * Math.sin(t * 2 * Math.PI / 32)));
				try {
					Thread.sleep(32);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return len;
			}
		});
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		RawClient c = new RawClient(server.getPort(), "user3");
		a.findViewById(R.id.imageSpk).performClick();
		Button speak = a.findViewById(R.id.btSpeak);
		waitFor("speech granted", () -> speak.getText().toString().equals("放弃发言"));
		waitFor("the other sees me speak", () -> ((String) b.m_data.get(1).get("type")).contains(MainActivity.newString(127908)));
		// In the first audio packet, bytes 4–7 hold the speaker's id and byte 8 a sequence byte,
		// and the ADTS header starts at byte 9, so g[9] and g[10] are its FF F1 sync bytes.
		byte[] g = c.await(MediaTest::isAudio);
		assertEquals(a.m_loginid, inc.byte2int(g, 4));
		assertEquals(0xff, g[9] & 0xff);
		assertEquals(0xf1, g[10] & 0xff);
		// Bits 5–2 of the third ADTS byte are the sampling-frequency index, and in the ADTS table
		// index 5 is 32000 Hz.
		assertEquals("32000 Hz", 5, (g[11] >> 2) & 0xf);
		// The 13-bit ADTS frame length counts its own header, so equality with the packet length
		// minus the 9 bytes before it means one whole frame per packet; a 200-byte packet must
		// read 191.
		assertEquals("ADTS frame length", g.length - 9, ((g[12] & 3) << 11) | ((g[13] & 0xff) << 3) | ((g[14] & 0xff) >> 5));
		waitFor("my level bar moves", () -> a.m_imgMic.getLayoutParams().height > 0);
		a.findViewById(R.id.imageSpk).performClick();
		waitFor("speech ended", () -> speak.getText().toString().equals("我来发言"));
		// The first pause lets packets already in flight arrive. count does not remove packets, so
		// the two counts taken 500 ms apart must be equal if sending really stopped.
		Thread.sleep(300);
		int sent = c.count(MediaTest::isAudio);
		Thread.sleep(500);
		assertEquals("no more audio", sent, c.count(MediaTest::isAudio));
		c.close();
	}

	/**
	 * Sends a 0x80 packet with the client's id and the flag word 0x88, then waits for the 0x70
	 * packet carrying that id, which the tests treat as the grant.
	 */
	static void askToSpeak(RawClient c) throws Exception {
		byte[] ask = RawClient.packet(0x80, 6);
		inc.int2byte(ask, 4, c.id);
		inc.short2byte(ask, 8, 0x80 | 8);
		c.send(ask);
		c.await(p -> (p[1] & 0xff) == 0x70 && inc.byte2int(p, 4) == c.id);
	}

	@Test
	public void othersAudioIsDecodedAndPlayedAlsoForANewcomerAndReleasedWhenTheConnectionEnds() throws Exception {
		RawClient c = new RawClient(server.getPort(), "user3");
		RawClient d = new RawClient(server.getPort(), "user4");
		askToSpeak(c);
		askToSpeak(d);
		MainActivity a = login("user1");
		Object[] players = (Object[]) field(a.m_client, "m_audio");
		waitFor("the speakers' players", () -> (int) field(players[0], "nUserID") != 0 && (int) field(players[1], "nUserID") != 0);
		byte[] aac;
		try (InputStream in = getClass().getResourceAsStream("/tone.aac")) {
			aac = in.readAllBytes();
		}
		// Splits the file into frames using the 13-bit ADTS length in header bytes 3–5 at each
		// offset, and sends each frame from c as a 'g' packet: id at 4, a sequence byte at 8 that
		// wraps after 255, frame from 9. The file must hold only whole frames.
		for (int off = 0, seq = 0; off < aac.length; seq++) {
			int len = ((aac[off + 3] & 3) << 11) | ((aac[off + 4] & 0xff) << 3) | ((aac[off + 5] & 0xff) >> 5);
			byte[] g = RawClient.packet('g', 5 + len);
			inc.int2byte(g, 4, c.id);
			g[8] = (byte) seq;
			System.arraycopy(aac, off, g, 9, len);
			c.send(g);
			off += len;
		}
		waitFor("decoded PCM moves the speaker's level bar", () -> a.m_imgSpk.getLayoutParams().height > 0);
		// The two slots may hold the speakers in either order, so the test picks the one with c's
		// id.
		Object player = field(players[0], "nUserID").equals(c.id) ? players[0] : players[1];
		AudioTrack track = (AudioTrack) field(field(player, "mPlay"), "mAudioTrack");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		server.drop("user1");
		waitFor("every player released", () -> (int) field(players[0], "nUserID") == 0 && (int) field(players[1], "nUserID") == 0);
		c.close();
		d.close();
	}

	@Test
	public void stopRightAfterStartEndsTheRecording() throws Exception {
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		CountDownLatch stopped = new CountDownLatch(1);
		AudioRecord[] made = new AudioRecord[1];
		// findAudioRecord blocks until stop has been requested, so the record is made late.
		// startAudioRecording must therefore run it off this thread, or the test would hang at the
		// await.
		AudioRecorder rec = new AudioRecorder(app, 1) {
			@Override
			public AudioRecord findAudioRecord() {
				try {
					stopped.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return made[0] = super.findAudioRecord();
			}
		};
		rec.startAudioRecording(null);
		rec.stopAudioRecording();
		stopped.countDown();
		// A released AudioRecord reports STATE_UNINITIALIZED, so this test passes only if the
		// recorder released the record it made after the stop.
		waitFor("the recorder released", () -> made[0] != null && made[0].getState() == AudioRecord.STATE_UNINITIALIZED);
	}

	/** A device's H.264 encoder: its config first, then a key frame, then other frames. */
	static void cameraAndCodecs(ByteArrayOutputStream decoded) {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		AtomicInteger frames = new AtomicInteger();
		// Each input is one 640x360 YUV 4:2:0 frame (640*360*3/2 = 345600 bytes), consumed whole.
		// Call 0 emits the start code, SPS, start code and PPS. Each later call emits a start
		// code, then 0x65 for n = 1, 4, 7… or 0x41 otherwise, then 100 zero bytes, giving 105
		// bytes per call.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 360 * 3 / 2, 4096, (in, out) -> {
			int n = frames.getAndIncrement();
			in.position(in.limit());
			out.put(new byte[] {0, 0, 0, 1});
			if (n == 0) {
				out.put(SPS).put(new byte[] {0, 0, 0, 1}).put(PPS);
			} else {
				out.put((byte) (n % 3 == 1 ? 0x65 : 0x41)).put(new byte[100]);
			}
		}));
		// Every decoder input is appended to decoded, and the lock is held because the test's
		// waits read it from another thread.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 16, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			synchronized (decoded) {
				decoded.write(b, 0, b.length);
			}
		}));
	}

	static Camera camera(MainActivity app) {
		Object rec = field(app.m_client, "m_videoRec");
		return rec == null ? null : (Camera) field(rec, "mCamera");
	}

	static void preview(MainActivity app, int frames) {
		for (int i = 0; i < frames; i++)
			shadowOf(camera(app)).invokePreviewCallback(new byte[640 * 360 * 3 / 2]);
	}

	@Test
	public void myCameraIsEncodedSentAndDecodedByTheOther() throws Exception {
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		cameraAndCodecs(decoded);
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openv));
		waitFor("my camera", () -> a.m_iCamera == 0 && camera(a) != null && shadowOf(camera(a)).isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		H264Player player = b.m_client.m_video[0];
		waitFor("the other's view taken", () -> player.nUserID == a.m_loginid);
		waitFor("my video icon at the other", () -> ((String) b.m_data.get(1).get("type")).contains(MainActivity.newString(128247)));
		preview(a, 5);
		// The expected head is 00 00 00 01, SPS, 00 00 00 01, PPS: 4 + 6 + 4 + 4 = 18 bytes,
		// exactly the encoder's first output.
		byte[] head = new byte[4 + SPS.length + 4 + PPS.length];
		head[3] = 1;
		System.arraycopy(SPS, 0, head, 4, SPS.length);
		head[4 + SPS.length + 3] = 1;
		System.arraycopy(PPS, 0, head, 8 + SPS.length, PPS.length);
		waitFor("the head at the other", () -> (int) field(player, "nVideoHead") == head.length);
		assertArrayEquals(head, Arrays.copyOf((byte[]) field(player, "bVideoHead"), head.length));
		// More than 18 + 4 + 100 = 122 bytes means the head and at least one 105-byte frame have
		// reached the decoder, and the next assert requires the head to come first.
		waitFor("the key frame decoded", () -> {
			synchronized (decoded) {
				return decoded.size() > head.length + 4 + 100;
			}
		});
		synchronized (decoded) {
			assertArrayEquals("a key frame starts with the head", head, Arrays.copyOf(decoded.toByteArray(), head.length));
		}
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals("switched camera", 0, ShadowCamera.getLastOpenedCameraId());
		Camera first = camera(a);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openv));
		waitFor("my video closed", () -> a.m_iCamera < 0 && player.nUserID == 0);
		assertTrue(shadowOf(first).isReleased());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openv));
		waitFor("open again", () -> a.m_iCamera == 0 && player.nUserID == a.m_loginid);
		b.onOptionsItemSelected(new RoboMenuItem(R.id.action_openv));
		assertEquals("无空闲视频区域！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseStopsPlaybackAndCameraAndResumeBringsThemBack() throws Exception {
		cameraAndCodecs(new ByteArrayOutputStream());
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openv));
		waitFor("my camera", () -> camera(a) != null && shadowOf(camera(a)).isPreviewing());
		H264Player player = b.m_client.m_video[0];
		waitFor("the other's view taken", () -> player.nUserID == a.m_loginid);
		preview(a, 3);
		waitFor("the head at the other", () -> (int) field(player, "nVideoHead") > 0);
		Camera cam = camera(a);
		controller(a).pause();
		assertTrue("camera released", shadowOf(cam).isReleased());
		controller(b).pause();
		assertNull("playback stopped", field(player, "m_buffer"));
		controller(b).resume();
		idle();
		assertNotNull("playback back", field(player, "m_buffer"));
		assertEquals(a.m_loginid, player.nUserID);
		controller(a).resume();
		idle();
		assertTrue("camera back", camera(a) != null && camera(a) != cam);
	}

	@Test
	public void screenShareSwitchesTheLayoutAndBack() throws Exception {
		MainActivity a = login("user1");
		RawClient c = new RawClient(server.getPort(), "user3");
		// The 12-byte body holds the sender id at 4, an index at 8 with 7 in its top four bits
		// over the client's id (id 3 gives 0x70000003), and flags at 12. Flags 4|0x20 open the
		// shared view and 4 alone closes it.
		byte[] open = RawClient.packet(0x70, 12);
		inc.int2byte(open, 4, c.id);
		inc.int2byte(open, 8, 7 << 28 | c.id);
		inc.short2byte(open, 12, 4 | 0x20);
		c.send(open);
		// View 9 is the shared one: a width above 1 means it has been laid out, and the width
		// returns to 1 when sharing ends.
		waitFor("shared view shown", () -> a.m_bShare == 1 && ((RelativeLayout.LayoutParams) a.m_sfs[9].getLayoutParams()).width > 1);
		assertEquals(7 << 28 | c.id, a.m_client.m_video[9].nUserID);
		inc.short2byte(open, 12, 4);
		c.send(open);
		waitFor("back", () -> a.m_bShare == 0 && a.m_sfs[9].getLayoutParams().width == 1);
		c.close();
	}
}
