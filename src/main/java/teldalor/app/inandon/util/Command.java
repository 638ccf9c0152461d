package teldalor.app.inandon.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** The box's file service over TCP: read on 10003; write (10004) or append (10007) a file. */
public class Command {
	private static Socket open(String path, int port) throws IOException {
		// Network mode uses n_server_ip; every other mode uses s_server_ip.
		Socket s = new Socket(Common.ktv_mode == 2 ? Common.n_server_ip : Common.s_server_ip, port);
		// A silent box ends in an IOException after 5 s, which gives 2 or false.
		s.setSoTimeout(5000);
		// The request is the path and a newline, in UTF-8.
		s.getOutputStream().write((path + "\n").getBytes("UTF-8"));
		return s;
	}

	/**
	 * Saves the box file at path to inandon_dir, under its own name or as tmp.txt.
	 * @return 0 done, 1 no such file on the box, 2 failed
	 */
	public static int netModeReadFile(String path, boolean keepName) {
		try {
			Socket s = open(path, 10003);
			try {
				InputStream in = s.getInputStream();
				// The first byte is the status: 0 means the file follows, 1 means no file, and
				// anything else, end of stream included, is a failure.
				int result = in.read();
				if (result != 0)
					return result == 1 ? 1 : 2;
				new File(Common.inandon_dir).mkdirs();
				String name = keepName ? path.substring(path.lastIndexOf('/') + 1) : "tmp.txt";
				FileOutputStream out = new FileOutputStream(Common.inandon_dir + name);
				byte[] buf = new byte[4096];
				// Copies until the box closes the stream.
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.close();
				return 0;
			} finally {
				s.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 2;
		}
	}

	public static boolean netModeSendFile(byte[] data, int off, int len, String path, int port) {
		try {
			Socket s = open(path, port);
			OutputStream out = s.getOutputStream();
			out.write(data, off, len);
			// Half-closing marks the end of the data; then the read waits for the box to close.
			s.shutdownOutput();
			s.getInputStream().read();// the box closes once the file is written
			s.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
