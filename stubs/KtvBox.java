// A stand-in for the KTV room box (the real box is another program): it answers the app's UDP
// commands on port 7603 from its own state and serves the files under DIR over TCP (10003 read,
// 10004 write, 10007 append). Run: java stubs/KtvBox.java DIR CODE [network]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class KtvBox {
	private final File dir;
	private final String code;
	private final boolean network;
	private final List<AutoCloseable> sockets = new ArrayList<>();
	private DatagramSocket udp;
	private volatile boolean drinking;

	public volatile boolean playing, muted;
	public volatile int track = 1, volume = 10;
	/** The last atmosphere, light or scene command, -1 before any. */
	public volatile int effect = -1;
	public final List<String> selected = new ArrayList<>(), played = new ArrayList<>();

	public KtvBox(File dir, String code, boolean network) {
		this.dir = dir;
		this.code = code;
		this.network = network;
	}

	public static void main(String[] args) throws IOException {
		new KtvBox(new File(args[0]), args[1], args.length > 2 && args[2].equals("network")).start();
		System.out.println("box on 7603 (UDP), files of " + args[0] + " on 10003, 10004 and 10007 (TCP)");
	}

	public KtvBox start() throws IOException {
		udp = new DatagramSocket(7603);
		sockets.add(udp);
		run(() -> { while (!udp.isClosed()) receive(); });
		for (int port : new int[] {10003, 10004, 10007}) {
			ServerSocket server = new ServerSocket(port);
			sockets.add(server);
			run(() -> { while (!server.isClosed()) serveFile(server, port); });
		}
		return this;
	}

	public void stop() {
		drinking = false;
		for (AutoCloseable s : sockets) {
			try { s.close(); } catch (Exception e) { }
		}
	}

	private static void run(Runnable r) {
		new Thread(r).start();
	}

	/** [len lo][len hi][0x8b][cmd][payload] to the sender, port 7013. */
	private void reply(InetAddress to, int cmd, byte[] payload) {
		byte[] p = new byte[4 + payload.length];
		p[0] = (byte) p.length;
		p[1] = (byte) (p.length >> 8);
		p[2] = (byte) 0x8b;
		p[3] = (byte) cmd;
		System.arraycopy(payload, 0, p, 4, payload.length);
		try {
			udp.send(new DatagramPacket(p, p.length, to, 7013));
		} catch (IOException e) {
			System.out.println("reply failed: " + e);
		}
	}

	private static byte[] numbers(List<String> list) {
		synchronized (list) {
			return String.join("", list).getBytes();
		}
	}

	private void receive() {
		byte[] b = new byte[1500];
		DatagramPacket p = new DatagramPacket(b, b.length);
		try {
			udp.receive(p);
		} catch (IOException e) {
			return;
		}
		drinking = false;
		InetAddress from = p.getAddress();
		int cmd = b[3] & 0xff;
		switch (cmd) {
			case 0x0A: reply(from, cmd, network ? "XXXX".getBytes() : new byte[4]); break;
			case 0x0B: break;
			case 0x0C: reply(from, cmd, new byte[] {(byte) (new String(b, 4, 5).equals(code) ? 1 : 0)}); break;
			case 0xF1:
				reply(from, cmd, new byte[] {(byte) (playing ? 1 : 0), (byte) (muted ? 1 : 0), (byte) track, (byte) volume, (byte) selected.size()});
				break;
			case 0x59: playing = !playing; break;
			case 0x4C: muted = !muted; break;
			case 0x18: track = track % 3 + 1; break;
			case 0x02: volume++; break;
			case 0x03: volume--; break;
			case 0x19:
				synchronized (selected) {
					if (!selected.isEmpty()) {
						synchronized (played) { played.add(selected.remove(0)); }
					}
				}
				playing = true;
				break;
			case 0x1B: playing = true; break;
			case 0xF2:
				String no = new String(b, 5, 5);
				synchronized (selected) {
					if (b[4] == 1) selected.add(no); else selected.remove(no);
				}
				break;
			case 0xF3: reply(from, 0xF2, numbers(selected)); break;
			case 0xF4: reply(from, 0xF3, numbers(played)); break;
			case 0x40:
				reply(from, cmd, new byte[] {1});
				drinking = true;
				run(() -> {
					try {
						for (Thread.sleep(1000); drinking; Thread.sleep(1000)) reply(from, cmd, new byte[] {1});
					} catch (InterruptedException e) { }
				});
				break;
			default:
				if (cmd >= 0x04 && cmd <= 0x06 || cmd >= 0x20 && cmd <= 0x26 || cmd >= 0x30 && cmd <= 0x35) {
					effect = cmd;
					System.out.printf("box: effect 0x%02X%n", cmd);
				}
		}
	}

	/** Read: path line, then byte 0 and the file, or byte 1; write and append: path line, then the data. */
	private void serveFile(ServerSocket server, int port) {
		try (Socket s = server.accept()) {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != '\n' && c != -1;) line.write(c);
			String path = line.toString("UTF-8");
			File f = new File(dir, path.startsWith("/") ? path.substring(1) : path);
			if (port == 10003) {
				OutputStream out = s.getOutputStream();
				if (f.isFile()) {
					out.write(0);
					out.write(Files.readAllBytes(f.toPath()));
				} else {
					out.write(1);
				}
			} else {
				f.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(f, port == 10007)) {
					in.transferTo(out);
				}
			}
		} catch (IOException e) {
			if (!server.isClosed()) System.out.println("file service: " + e);
		}
	}
}
