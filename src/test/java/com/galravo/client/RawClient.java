/*
 * Acts as a protocol-level client: a daemon thread splits the socket stream into packets (4-byte
 * head, body length in bytes 2–3) and queues them in got. await removes a matching packet from
 * that queue, while count only inspects it.
 */
package com.galravo.client;

import com.galravo.net.inc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Another kind of client, speaking the protocol directly: it logs in with the app's own packer. */
public class RawClient implements AutoCloseable {
	final Socket socket;
	final OutputStream out;
	final List<byte[]> got = new ArrayList<>();
	public int id;

	public RawClient(int port, String user) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The reader starts before the login is sent so the reply cannot be missed, and it ends
		// quietly once a read fails, as it does after close.
		Thread reader = new Thread(() -> {
			try {
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					byte[] p = new byte[4 + inc.byte2WORD(head, 2)];
					System.arraycopy(head, 0, p, 0, 4);
					in.readFully(p, 4, p.length - 4);
					synchronized (got) {
						got.add(p);
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		byte[] buf = new byte[1024];
		// Logs in with the hash of "123", takes the id from bytes 4–7 of the 'o' reply, then sends
		// an empty 0xbf packet.
		send(buf, inc.SendLogin(buf, user, MainActivity.md5("123"), 8, 0, 1, 0, "127.0.0.1"));
		id = inc.byte2int(await(p -> (p[1] & 0xff) == 'o'), 4);
		send(packet(0xbf, 0));
	}

	public static byte[] packet(int type, int bodyLen) {
		byte[] p = new byte[4 + bodyLen];
		inc.sethead(p, 0, (char) type, bodyLen);
		return p;
	}

	/** A text packet of the given kind: [4-7] my id, then the GBK text. */
	public void text(int kind, String s) throws IOException {
		byte[] t = s.getBytes("GBK");
		byte[] p = packet(0xc6, 4 + t.length);
		p[0] = (byte) kind;
		inc.int2byte(p, 4, id);
		System.arraycopy(t, 0, p, 8, t.length);
		send(p);
	}

	public void send(byte[] p) throws IOException {
		send(p, p.length);
	}

	/**
	 * This is synchronized so that packets sent from different threads never interleave on the
	 * socket.
	 */
	public synchronized void send(byte[] p, int len) throws IOException {
		out.write(p, 0, len);
		out.flush();
	}

	/** Waits for a packet that matches, pumping the app's main looper meanwhile. */
	public byte[] await(Predicate<byte[]> match) {
		// The first queued match is removed, so repeated awaits with the same predicate return
		// successive packets.
		byte[][] found = new byte[1][];
		AppTest.waitFor("a packet", () -> {
			synchronized (got) {
				for (byte[] p : got)
					if (match.test(p)) {
						found[0] = p;
						got.remove(p);
						return true;
					}
			}
			return false;
		});
		return found[0];
	}

	public int count(Predicate<byte[]> match) {
		synchronized (got) {
			return (int) got.stream().filter(match).count();
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
