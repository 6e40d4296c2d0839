/*
 * Checks MainActivity's native helpers, the login encoding and the board's image and audio
 * decoders against Java or library references. MD5 is compared with MessageDigest and levels with
 * hand-placed peaks. The login text is checked through the stub server's codec, an ML10 page is
 * built with the LZO library, and AAC frames come from a bundled tone file.
 */
package com.dalravik.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galravo.client.AppTest;
import com.galravo.client.MainActivity;
import com.galravo.net.inc;
import com.galravo.stub.ClassServer;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class NativeTest extends AppTest {
	@Test
	public void md5MatchesJavaAndLevelsArePeaks() throws Exception {
		// %032x keeps leading zeros, so the hex matches a 32-digit digest string.
		String hex = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("密码abc".getBytes())));
		assertEquals(hex, MainActivity.md5("密码abc"));
		byte[] pcm = new byte[2048];
		inc.short2byte(pcm, 100, -12000);
		inc.short2byte(pcm, 2046, 9000);
		// Levels are the peak absolute sample over a length in bytes: 2048 covers both samples,
		// while 100 stops before the one at offset 100.
		assertEquals(12000, MainActivity.getVolume(pcm, 2048));
		assertEquals(0, MainActivity.getVolume(pcm, 100));
		inc.short2byte(pcm, 0, -32768);
		// -32768 has no positive counterpart in 16 bits and is reported as 32767.
		assertEquals(32767, MainActivity.getVolume(pcm, 2048));
		short[] pcm2 = {0, 5, -700, 3, 30000};
		// A length of 8 bytes covers the first four samples, so 30000 lies outside and -700 is the
		// peak.
		assertEquals(700, MainActivity.getVolume2(pcm2, 8));
	}

	@Test
	public void loginCodecRoundTripsThroughTheServersDecoder() throws Exception {
		byte[] buf = new byte[1024];
		int n = inc.SendLogin(buf, "user1", "hash", 8, 0, 2, 0, "127.0.0.1");
		// The user name does not appear in clear at offset 16 after encoding.
		assertNotEquals('u', buf[16]);
		byte[] wrong = buf.clone();
		// The decoder is keyed by the IP text; with the same IP it restores the line, and offset 4
		// then reads 2.
		ClassServer.loginCodec(buf, 4, n - 4, "127.0.0.1".getBytes());
		assertEquals("user1\thash\n616", new String(buf, 16, n - 17, "GBK"));
		assertEquals(2, inc.byte2WORD(buf, 4));
		// A different IP key does not restore the text.
		ClassServer.loginCodec(wrong, 4, n - 4, "127.0.0.2".getBytes());
		assertNotEquals("user1\thash\n616", new String(wrong, 16, n - 17, "GBK"));
	}

	@Test
	public void ml10PageShowsItsBlackAndWhitePixels() throws Exception {
		ScreenPaintView board = launch(new Intent(Intent.ACTION_MAIN)).findViewById(com.galravo.client.R.id.imageBoard);
		// One bit per pixel, so 10 pixels need 2 bytes per row.
		int w = 10, h = 3, stride = 2;
		byte[] bits = new byte[stride * h];
		bits[0] = (byte) 0x80; // row 0, x 0
		bits[3] = 0x40; // row 1, x 9
		LzoCompressor c = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
		byte[] lzo = new byte[100];
		lzo_uintp len = new lzo_uintp();
		c.compress(bits, 0, bits.length, lzo, 0, len);
		// The ML10 page is the tag, the unpacked size at 4, the width at 8, the height at 10 and
		// the LZO data from 12.
		byte[] page = new byte[12 + len.value];
		page[0] = 'M';
		page[1] = 'L';
		page[2] = '1';
		page[3] = '0';
		inc.int2byte(page, 4, stride * h);
		inc.short2byte(page, 8, w);
		inc.short2byte(page, 10, h);
		System.arraycopy(lzo, 0, page, 12, len.value);
		board.m_bufFile = page;
		board.m_nPage = 1;
		board.loadFileImg(0);
		Field f = ScreenPaintView.class.getDeclaredField("m_bmpDoc");
		f.setAccessible(true);
		Bitmap bmp = (Bitmap) f.get(board);
		assertEquals(w, bmp.getWidth());
		// A set bit draws black and a clear bit white, most significant bit first: 0x80 in byte 0
		// is x 0, and 0x40 in byte 3 (row 1, second byte) is x 8 + 1 = 9.
		assertEquals(Color.BLACK, bmp.getPixel(0, 0));
		assertEquals(Color.WHITE, bmp.getPixel(1, 0));
		assertEquals(Color.BLACK, bmp.getPixel(9, 1));
		assertEquals(Color.WHITE, bmp.getPixel(9, 2));
		byte[] dst = new byte[w * h * 4];
		// With a big enough destination the call returns w*h*4, 120; truncated input or an 8-byte
		// destination returns 0.
		assertEquals(w * h * 4, MainActivity.LzoDec(page, 8, dst, len.value));
		assertEquals("cut data", 0, MainActivity.LzoDec(page, 8, dst, len.value - 2));
		assertEquals("short destination", 0, MainActivity.LzoDec(page, 8, new byte[8], len.value));
	}

	@Test
	public void aacFramesDecodeToStereoPcm() throws Exception {
		byte[] aac;
		try (InputStream in = getClass().getResourceAsStream("/tone.aac")) {
			aac = in.readAllBytes();
		}
		NativeAacDecoder dec = new NativeAacDecoder(AacPlayer.MP3TYPE_STREAM, 2, 32000);
		short[] out = new short[32000];
		int frames = 0, peak = 0;
		for (int off = 0; off + 7 <= aac.length; frames++) {
			// The 13-bit ADTS frame length, header included, spread over bytes 3 to 5, the same
			// fields AudioEncoder writes.
			int len = ((aac[off + 3] & 3) << 11) | ((aac[off + 4] & 0xff) << 3) | ((aac[off + 5] & 0xff) >> 5);
			int n = dec.decFrame(aac, off, len, out);
			if (frames > 0) // FAAD2 gives the first frame's samples with the second
				assertEquals(2048, n);
			// Left and right samples are interleaved, and at this point the two channels carry the
			// same value.
			assertEquals(out[100], out[101]);
			// n counts shorts, so n*2 is the byte length getVolume2 expects; the first frames are
			// left out of the level.
			if (frames > 2) peak = Math.max(peak, MainActivity.getVolume2(out, n * 2));
			off += len;
		}
		assertEquals(32000, out.length);
		assertTrue(frames > 5);
		assertTrue("level " + peak, peak > 5000);
		// Input without an ADTS header decodes to nothing, and so does any call after Close.
		assertEquals(0, dec.decFrame(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8, out));
		dec.Close();
		assertEquals(0, dec.decFrame(aac, 0, 100, out));
	}
}
