/*
 * Class server stand-in: a small working replacement, on this machine, for the class server that
 * the app talks to and that cannot be had here. Plain Java, no Android. It does the real work on
 * its data folder (users.txt: name, password, nick; rooms.txt: id, name, most users, locked, room
 * password; docs/: documents) and on what the clients send: login (with the login codec),
 * rooms, users, chat, states, presenter, password change, kick, echo, media relay, whiteboard
 * relay and documents.
 *
 * Start: java -cp target/test-classes com.galravo.stub.ClassServer
 *            [--port 9113] [--address 127.0.0.1] [--data stubs/data] [--min-version 616]
 * --address is the server address text that clients type: it keys the login codec.
 * --min-version is the lowest client version accepted, and the version this server reports.
 */
package com.galravo.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClassServer {
	static final Charset GBK = Charset.forName("GBK");
	static final int MAGIC = 28;

	final int port;
	final String address;
	final File data;
	final int minVersion;
	final Map<String, String[]> users = new LinkedHashMap<>();
	final Map<String, String> hashes = new HashMap<>();
	final Map<Integer, Room> rooms = new LinkedHashMap<>();
	final List<Doc> docs = new ArrayList<>();
	final List<Client> clients = new ArrayList<>();
	ServerSocket server;
	int nextId = 1;

	static class Room {
		int id, max;
		String name, pwd;
		boolean locked;
		int presenter;
		/** The 0x70 of each open video by its index, and of each granted speech by ~id. */
		final Map<Integer, byte[]> open = new LinkedHashMap<>();
		final Map<Integer, byte[]> heads = new HashMap<>();
	}

	static class Doc {
		int id;
		String shown, stored;
		File file;
	}

	public ClassServer(int port, String address, File data, int minVersion) throws IOException {
		this.port = port;
		this.address = address;
		this.data = data;
		this.minVersion = minVersion;
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f.length >= 3) {
				users.put(f[0], f);
				hashes.put(f[0], md5(f[1]));
			}
		}
		for (String line : Files.readAllLines(new File(data, "rooms.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f.length < 5) continue;
			Room r = new Room();
			r.id = Integer.parseInt(f[0]);
			r.name = f[1];
			r.max = Integer.parseInt(f[2]);
			r.locked = "1".equals(f[3]);
			r.pwd = f[4];
			rooms.put(r.id, r);
		}
		File[] files = new File(data, "docs").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				Doc d = new Doc();
				d.id = docs.size() + 1;
				d.file = f;
				String name = f.getName();
				if (f.isDirectory()) {
					d.shown = name;
					d.stored = name + "~" + pages(f).length + ".esvc";
				} else {
					int dot = name.lastIndexOf('.');
					d.shown = name.substring(0, dot);
					d.stored = d.shown + "~1" + name.substring(dot);
				}
				docs.add(d);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 9113, minVersion = 616;
		String address = "127.0.0.1";
		File data = new File("stubs/data");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--address")) address = args[i + 1];
			else if (args[i].equals("--data")) data = new File(args[i + 1]);
			else if (args[i].equals("--min-version")) minVersion = Integer.parseInt(args[i + 1]);
		}
		ClassServer s = new ClassServer(port, address, data, minVersion);
		s.start();
		System.out.println("class server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	/** Listens on the loopback address; port 0 takes a free one. */
	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					new Client(server.accept()).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		synchronized (this) {
			for (Client c : new ArrayList<>(clients)) c.close();
		}
	}

	/** Drops a user's connection, as a network failure would. */
	public synchronized void drop(String name) {
		for (Client c : clients)
			if (name.equals(c.name)) c.close();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(GBK)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The login codec: its own inverse, keyed by the server address text that clients type. */
	public static void loginCodec(byte[] buf, int off, int len, byte[] key) {
		for (int i = 0; i < len; i++)
			buf[off + i] ^= (byte) ((key.length > 0 ? key[i % key.length] : 0) ^ ((0x5A + 7 * i) & 0xff));
	}

	static int word(byte[] b, int pos) {
		return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
	}

	static int dword(byte[] b, int pos) {
		return word(b, pos) | (word(b, pos + 2) << 16);
	}

	static void putInt(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++) b[pos + i] = (byte) (v >> (8 * i));
	}

	static byte[] packet(int type, int bodyLen) {
		byte[] p = new byte[4 + bodyLen];
		p[0] = MAGIC;
		p[1] = (byte) type;
		p[2] = (byte) bodyLen;
		p[3] = (byte) (bodyLen >> 8);
		return p;
	}

	/** A GBK string ending in 0, cut to at most max bytes. */
	static void putText(byte[] b, int pos, String s, int max) {
		byte[] t = s.getBytes(GBK);
		System.arraycopy(t, 0, b, pos, Math.min(t.length, max));
	}

	static String text(byte[] b, int pos, int end) {
		int i = pos;
		while (i < end && b[i] != 0) i++;
		return new String(b, pos, i - pos, GBK);
	}

	static File[] pages(File dir) {
		File[] p = dir.listFiles();
		if (p == null) return new File[0];
		Arrays.sort(p);
		return p;
	}

	/** A folder of pages packed as "ESVC", the page count, then each page as its length and bytes. */
	static byte[] content(Doc d) throws IOException {
		if (!d.file.isDirectory()) return Files.readAllBytes(d.file.toPath());
		File[] p = pages(d.file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] n = new byte[4];
		out.write("ESVC".getBytes(StandardCharsets.US_ASCII));
		putInt(n, 0, p.length);
		out.write(n);
		for (File f : p) {
			byte[] b = Files.readAllBytes(f.toPath());
			putInt(n, 0, b.length);
			out.write(n);
			out.write(b);
		}
		return out.toByteArray();
	}

	byte[] userEntries(List<Client> list) {
		byte[] p = packet('i', 40 * list.size());
		for (int i = 0; i < list.size(); i++) {
			Client c = list.get(i);
			int pos = 4 + 40 * i;
			putInt(p, pos, c.id);
			putText(p, pos + 4, c.nick, 31);
			p[pos + 36] = (byte) c.flags;
			p[pos + 37] = (byte) (c.flags >> 8);
		}
		return p;
	}

	List<Client> members(Room r) {
		List<Client> list = new ArrayList<>();
		for (Client c : clients)
			if (c.room == r && c.inRoom) list.add(c);
		return list;
	}

	void toRoom(Room r, byte[] p, Client except) {
		for (Client c : members(r))
			if (c != except) c.send(p);
	}

	byte[] state(int type, Client c, int flags) {
		byte[] p = packet(type, 6);
		putInt(p, 4, c.id);
		p[8] = (byte) flags;
		p[9] = (byte) (flags >> 8);
		return p;
	}

	byte[] speech(Client c, int flags) {
		byte[] p = packet(0x70, 12);
		putInt(p, 4, c.id);
		putInt(p, 8, c.id);
		p[12] = (byte) flags;
		p[13] = (byte) (flags >> 8);
		return p;
	}

	class Client extends Thread {
		final Socket socket;
		OutputStream out;
		int id, flags;
		String name, nick;
		Room room;
		boolean inRoom;

		Client(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		synchronized void send(byte[] p) {
			try {
				out.write(p);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[4];
				while (true) {
					in.readFully(head);
					byte[] p = new byte[4 + word(head, 2)];
					System.arraycopy(head, 0, p, 0, 4);
					in.readFully(p, 4, p.length - 4);
					synchronized (ClassServer.this) {
						onPacket(p);
					}
				}
			} catch (IOException e) {
				synchronized (ClassServer.this) {
					leave();
				}
				close();
			}
		}

		void refuse(int code, int version) {
			byte[] p = packet('o', 24);
			putInt(p, 12, code);
			putInt(p, 20, version);
			send(p);
		}

		void login(byte[] p) {
			loginCodec(p, 4, p.length - 4, address.getBytes(GBK));
			int roomId = word(p, 4) + (word(p, 10) << 16);
			String[] text = text(p, 16, p.length).split("\n");
			String[] cred = text[0].split("\t");
			if (text.length < 2 || !text[1].trim().matches("\\d{1,9}")) {
				refuse(1, minVersion);
				return;
			}
			if (Integer.parseInt(text[1].trim()) < minVersion) {
				refuse(5, minVersion);
				return;
			}
			String[] user = users.get(cred[0]);
			if (user == null || cred.length < 2 || !cred[1].equals(hashes.get(cred[0]))) {
				refuse(1, minVersion);
				return;
			}
			for (Client c : clients)
				if (c != this && cred[0].equals(c.name) && c.id != 0) {
					refuse(4, minVersion);
					return;
				}
			Room r;
			if (roomId == 0 && rooms.size() == 1) r = rooms.values().iterator().next();
			else if (roomId == 0) r = null;
			else if ((r = rooms.get(roomId)) == null) {
				refuse(3, minVersion);
				return;
			}
			if (r != null) {
				if (r.locked) {
					refuse(9, minVersion);
					return;
				}
				if (members(r).size() >= r.max) {
					refuse(2, minVersion);
					return;
				}
				if (!r.pwd.isEmpty() && cred.length < 3) {
					refuse(6, minVersion);
					return;
				}
				if (!r.pwd.isEmpty() && !r.pwd.equals(cred[2])) {
					refuse(7, minVersion);
					return;
				}
			}
			if (id == 0) id = nextId++;
			name = cred[0];
			nick = user[2];
			room = r;
			byte[] nk = nick.getBytes(GBK);
			byte[] a = packet('o', 20 + nk.length + 1);
			putInt(a, 4, id);
			int index = r == null ? 0x100 : r.id;
			a[8] = (byte) index;
			a[9] = (byte) (index >> 8);
			putInt(a, 12, flags);
			int size = r == null ? 0 : r.max;
			a[16] = (byte) size;
			a[17] = (byte) (size >> 8);
			putInt(a, 20, minVersion);
			System.arraycopy(nk, 0, a, 24, nk.length);
			send(a);
		}

		void enter() {
			if (room == null || inRoom) return;
			List<Client> others = members(room);
			inRoom = true;
			send(userEntries(others));
			for (Client c : others)
				if (c.id == room.presenter) send(state(0x81, c, c.flags | 0x200));
			for (Map.Entry<Integer, byte[]> e : room.open.entrySet()) {
				send(e.getValue());
				byte[] h = room.heads.get(e.getKey() & 0xfffffff);
				if (h != null) send(h);
			}
			List<Client> me = new ArrayList<>();
			me.add(this);
			toRoom(room, userEntries(me), this);
			send(packet(0x32, 0));
		}

		void leave() {
			clients.remove(this);
			if (room == null || !inRoom) return;
			inRoom = false;
			if (room.presenter == id) {
				room.presenter = 0;
				toRoom(room, state(0x81, this, flags & ~0x300), null);
			}
			room.open.values().removeIf(v -> (dword(v, 8) & 0xfffffff) == id);
			room.heads.remove(id);
			byte[] p = packet('e', 4);
			putInt(p, 4, id);
			toRoom(room, p, null);
		}

		void onText(byte[] p) {
			int kind = p[0] & 0xff;
			if (kind == 0xD2) {
				StringBuilder sb = new StringBuilder();
				for (Room r : rooms.values()) {
					if (sb.length() > 0) sb.append('\n');
					sb.append(r.name).append('\t').append(members(r).size()).append('\t').append(0)
							.append('\t').append(r.locked ? 1 : 0).append('\t').append(r.id);
				}
				byte[] t = sb.toString().getBytes(GBK);
				byte[] a = packet(0xc6, 4 + t.length);
				a[0] = (byte) 210;
				System.arraycopy(t, 0, a, 8, t.length);
				send(a);
			} else if (kind == 0xCC) {
				String hash = text(p, 8, p.length);
				boolean ok = hash.matches("[0-9a-f]{32}");
				if (ok) hashes.put(name, hash);
				byte[] a = packet(0xc6, ok ? 5 : 4);
				a[0] = (byte) 204;
				putInt(a, 4, id);
				if (ok) a[8] = 1;
				send(a);
			} else if (inRoom) {
				toRoom(room, p, this);
			}
		}

		void setState(byte[] p) {
			Client who = this;
			int uid = dword(p, 4);
			for (Client c : members(room))
				if (c.id == uid) who = c;
			int req = word(p, 8), old = who.flags;
			int flags = (old & ~0x1c0) | (req & 0x1c0);
			byte[] media = null, role = null;
			if ((req & 8) != 0) {
				if ((req & 0x80) != 0) {
					flags = (flags | 0x10) & ~0x80;
					media = speech(who, 8 | 0x10);
					room.open.put(~who.id, media);
				} else if ((old & 0x90) != 0) {
					flags &= ~0x90;
					media = speech(who, 8);
					room.open.remove(~who.id);
				}
			}
			if ((req & 0x100) != 0 && (old & 0x100) == 0 && room.presenter == 0) {
				room.presenter = who.id;
				role = state(0x81, who, flags | 0x200);
			} else if ((req & 0x100) == 0 && room.presenter == who.id) {
				room.presenter = 0;
				role = state(0x81, who, flags & ~0x300);
			}
			who.flags = flags;
			toRoom(room, state(0x80, who, flags), null);
			if (role != null) toRoom(room, role, null);
			if (media != null) toRoom(room, media, null);
		}

		void media(byte[] p) {
			int index = dword(p, 8), vflags = word(p, 12);
			byte[] a = packet(0x70, 12);
			putInt(a, 4, dword(p, 4));
			putInt(a, 8, index);
			a[12] = p[12];
			a[13] = p[13];
			a[14] = p[15];
			if ((vflags & 4) != 0) {
				if ((vflags & 0x20) != 0) room.open.put(index, a);
				else {
					room.open.remove(index);
					room.heads.remove(index & 0xfffffff);
				}
			}
			toRoom(room, a, null);
		}

		void sendDoc(byte[] p) throws IOException {
			String stored = text(p, 35, p.length);
			for (Doc d : docs) {
				if (!d.stored.equals(stored)) continue;
				byte[] b = content(d);
				byte[] sn = d.stored.getBytes(GBK);
				byte[] start = packet(0x28, 31 + sn.length + 1);
				putInt(start, 4, b.length);
				putText(start, 8, d.shown, 24);
				start[34] = (byte) d.id;
				System.arraycopy(sn, 0, start, 35, sn.length);
				toRoom(room, start, null);
				for (int off = 0; off < b.length; off += 60000) {
					int n = Math.min(60000, b.length - off);
					byte[] part = packet(0x29, n);
					System.arraycopy(b, off, part, 4, n);
					toRoom(room, part, null);
				}
				toRoom(room, packet(0x29, 0), null);
				return;
			}
		}

		void docList() {
			for (Doc d : docs) {
				byte[] sn = d.stored.getBytes(GBK);
				byte[] a = packet(0x2e, 31 + sn.length + 1);
				putInt(a, 4, d.id);
				putText(a, 8, d.shown, 24);
				a[34] = (byte) 0x80;
				System.arraycopy(sn, 0, a, 35, sn.length);
				send(a);
			}
		}

		void onPacket(byte[] p) throws IOException {
			int type = p[1] & 0xff;
			if (type == 'd') {
				if (!clients.contains(this)) clients.add(this);
				login(p);
				return;
			}
			if (type == 0xbd) {
				if ((p[0] & 0xff) == MAGIC) {
					byte[] a = packet(0xbd, 0);
					a[0] = 29;
					send(a);
				}
				return;
			}
			if (room == null) {
				if (type == 0xc6 && id != 0) onText(p);
				return;
			}
			switch (type) {
			case 0xbf:
				enter();
				break;
			case 0xc6:
				onText(p);
				break;
			case 0x80:
				setState(p);
				break;
			case 0xae:
				for (Client c : members(room))
					if (c.id == dword(p, 4)) c.send(p);
				break;
			case 0x70:
				media(p);
				break;
			case 'v':
				room.heads.put(dword(p, 4), p);
				toRoom(room, p, this);
				break;
			case 0x88: case 0x68: case 'g':
			case 0x2c: case 0x33: case 0x35: case 0x36: case 0x37: case 0x2d:
				toRoom(room, p, this);
				break;
			case 0x32:
				docList();
				break;
			case 0x2f:
				sendDoc(p);
				break;
			default:
				break;
			}
		}
	}
}
