package teldalor.app.inandon.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import teldalor.app.inandon.MActivity;
import teldalor.app.inandon.R;
import teldalor.app.inandon.service.SysService;

/** Shared state of the app and the messages that reach the screen on show. */
public class Common {
	/**
	 * Created on the first getInstance. target is volatile because service threads send messages
	 * while the UI thread switches screens.
	 */
	private static Common instance;
	private volatile MActivity target;
	private Context context;

	/** Button images: row, then language (only language 0 and the rows that are read). */
	public static final int[][] multiLangImg = new int[134][];
	static {
		int[] rows = {6, R.drawable.top_13, 7, R.drawable.top_13_click, 24, R.drawable.top_14, 25, R.drawable.top_14_click,
				107, R.drawable.top_16, 108, R.drawable.top_16_click, 103, R.drawable.played, 104, R.drawable.played_click,
				97, R.drawable.top_11, 98, R.drawable.top_11_click, 128, R.drawable.top_15, 129, R.drawable.top_15_click,
				75, R.drawable.next, 76, R.drawable.next_click, 83, R.drawable.play, 84, R.drawable.play_click,
				72, R.drawable.voice, 73, R.drawable.voice_click, 93, R.drawable.replay, 94, R.drawable.replay_click,
				50, R.drawable.original, 51, R.drawable.original_click, 58, R.drawable.home, 59, R.drawable.home_click,
				99, R.drawable.selected, 102, R.drawable.selected_click, 132, R.drawable.vol_down, 133, R.drawable.vol_down_click,
				130, R.drawable.vol_up, 131, R.drawable.vol_up_click};
		// Pairs of {row, drawable}; rows not listed stay null. multiLangImg[6][0] is top_13.
		for (int i = 0; i < rows.length; i += 2)
			multiLangImg[rows[i]] = new int[] {rows[i + 1]};
	}
	public static int curLanguage = 0;
	public static int fontSize = 16;

	/** 0 not connected, 1 single box, 2 network (server n_server_ip), 3 offline. */
	public static volatile int ktv_mode = 0;
	public static int last_ktv_mode = 0;
	public static volatile String s_server_ip;
	public static volatile String n_server_ip;
	public static ArrayList<String> ktvArray = new ArrayList<String>();
	public static volatile int roomId = -1;
	/** 0 search rooms, 1 control a room, 2 send the code, 3 wait for its answer, 4 connected. */
	public static volatile int ctlRequestDegree = 0;
	public static volatile byte[] verification;
	public static int searchRoomStartCnt = 0;
	public static boolean ifRoomChanged = false;
	public static volatile boolean ifFirstEnter = true;
	public static volatile boolean ifBackFromCamera = false;
	public static volatile long testNewIPStartTime = 0;
	public static byte[] networkTestIP;
	public static byte[] dimenInfo;
	public static volatile int drinkDegree = 0;
	public static int drinkEnterWaitCnt = 0;

	public static int curViewId = 0;
	public static int lastViewId = -1;
	public static Message mMsg;
	public static int curRankItem = 0;
	public static int myColRegNo = 0;
	public static int use_songs = 0;

	/**
	 * Ends with "/" so file names can be appended directly.
	 */
	public static String inandon_dir = Environment.getExternalStorageDirectory() + "/inandon/";
	public static byte[] songArr;
	public static int songArrCnt = 0;
	public static String[] singerArr = new String[0];
	public static int singerArrCnt = 0;
	public static byte[] tmpSongArr;
	public static int tmpSongArrCnt = 0;
	/** The list on show: records, and the indexes of its rows in them. */
	public static byte[] gTempArr;
	public static int[] firResultArr = new int[0];
	public static int firResultCnt = 0;
	public static int filterLength = 0;

	/** With an activity, makes it the target of the messages. */
	public static Common getInstance(MActivity activity) {
		if (instance == null)
			instance = new Common();
		if (activity != null) {
			instance.target = activity;
			// The application context, so wifi() does not depend on the activity that set it.
			instance.context = activity.getApplicationContext();
		}
		return instance;
	}

	public void sendMessage(Message msg) {
		MActivity t = target;
		// A message is dropped when no screen has resumed yet.
		if (t != null)
			t.globalHandler.sendMessage(msg);
	}

	/** A toast of the string resId followed by extra. */
	public void sendMessage(int resId, String extra) {
		Message msg = Message.obtain();
		msg.what = 13;
		msg.arg2 = resId;
		msg.obj = extra;
		sendMessage(msg);
	}

	public void changeContent(int viewId) {
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = 35;
		msg.arg2 = viewId;
		sendMessage(msg);
	}

	/** The title of the list on show, in the navigation line (37/40). */
	public void setNavigation(String str) {
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = 40;
		Bundle b = new Bundle();
		b.putString("str", str);
		msg.setData(b);
		sendMessage(msg);
	}

	/** A picked row of a list: 37/arg1 with its place in the layout and its position. */
	public void sendPickMessage(int arg1, View row, int pos) {
		int[] loc = new int[2];
		row.getLocationInWindow(loc);
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = arg1;
		Bundle b = new Bundle();
		b.putInt("Xcoord", loc[0]);
		b.putInt("Ycoord", loc[1]);
		b.putInt("pos", pos);
		msg.setData(b);
		sendMessage(msg);
	}

	/** Loads the song records; a file from the box is converted and kept as inandon_dir/song.txt. */
	public void readSongsFromFile(File file, boolean fromBox) {
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			if (fromBox) {
				// Saved after conversion, so song.txt holds the converted records.
				Convert.convertKoreanToUnicode(data);
				new File(inandon_dir).mkdirs();
				FileOutputStream out = new FileOutputStream(inandon_dir + "song.txt");
				out.write(data);
				out.close();
			}
			songArr = data;
			// A trailing partial record is ignored; a file 2.5 records long gives 2.
			songArrCnt = data.length / Constant.SONG_ITEM_SIZE;
			// On IOException none of these run, and the previous songs stay.
			initSingerArr();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The singers of songArr, in the order they first appear. */
	public void initSingerArr() {
		LinkedHashSet<String> singers = new LinkedHashSet<String>();
		// LinkedHashSet drops repeated names and keeps the order of first appearance.
		for (int i = 0; i < songArrCnt; i++)
			singers.add(getSinger(songArr, i));
		singerArr = singers.toArray(new String[0]);
		singerArrCnt = singerArr.length;
	}

	/** Shows the records of arr whose indexes are given, as the list on show. */
	public static void setSongList(byte[] arr, ArrayList<Integer> rows) {
		int[] result = new int[rows.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = rows.get(i);
		// rows are indexes into arr, kept here as the same array.
		gTempArr = arr;
		firResultArr = result;
		firResultCnt = result.length;
	}

	private static String text(byte[] arr, int off, int len) {
		// Text fields are UTF-16LE, cut at the first NUL; 62 bytes hold 31 characters.
		String s = new String(arr, off, len, StandardCharsets.UTF_16LE);
		int end = s.indexOf('\0');
		return end < 0 ? s : s.substring(0, end);
	}

	public static String getSongNo(byte[] arr, int rec) {
		// The number is the first SONGNO_SIZE bytes of the record, in ASCII. The name starts at
		// byte 8 and the singer at byte 70.
		return new String(arr, rec * Constant.SONG_ITEM_SIZE, Constant.SONGNO_SIZE, StandardCharsets.US_ASCII);
	}

	public static String getSongName(byte[] arr, int rec) {
		return text(arr, rec * Constant.SONG_ITEM_SIZE + 8, 62);
	}

	public static String getSinger(byte[] arr, int rec) {
		return text(arr, rec * Constant.SONG_ITEM_SIZE + 70, 60);
	}

	public static String songText(byte[] arr, int rec) {
		// Two spaces between the fields.
		return getSongNo(arr, rec) + "  " + getSongName(arr, rec) + "  " + getSinger(arr, rec);
	}

	/** Sends the number of record rec to the box as a pick. */
	public static void selectSong(byte[] arr, int rec) {
		if (SysService.gService == null)
			return;
		// Works on a clone so the sendSongNo template stays unchanged; the number goes at offset
		// 5.
		byte[] packet = SysService.sendSongNo.clone();
		System.arraycopy(arr, rec * Constant.SONG_ITEM_SIZE, packet, 5, Constant.SONGNO_SIZE);
		SysService.gService.putTask(packet);
	}

	public boolean isValidIpAddress(String ip) {
		String part = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
		return ip != null && ip.matches(part + "(\\." + part + "){3}");
	}

	/** The Wi-Fi IP address, or null. */
	public String getLocalIP() {
		int ip = wifi().getConnectionInfo().getIpAddress();
		// 0 means Wi-Fi has no address.
		return ip == 0 ? null : Formatter.formatIpAddress(ip);
	}

	/** The first IPv4 address that is not loopback, or null. */
	public String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// The first match in interface order, whichever interface that is.
					if (!a.isLoopbackAddress() && a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Takes the Wi-Fi DHCP server address as n_server_ip; null when there is none. */
	public String getNetServerIp() {
		DhcpInfo info = wifi().getDhcpInfo();
		// With no DHCP server, the previous n_server_ip is kept and returned.
		if (info != null && info.serverAddress != 0)
			n_server_ip = Formatter.formatIpAddress(info.serverAddress);
		return n_server_ip;
	}

	private WifiManager wifi() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private static String boxDir() {
		// Network mode uses a relative path, the other modes an absolute one.
		return ktv_mode == 2 ? "vod/" : "/mnt/vod_800s/";
	}

	private void sendRefresh() {
		Message msg = Message.obtain();
		msg.what = 37;
		msg.arg1 = 10;
		sendMessage(msg);
	}

	/** Loads the box's song file; singerArrCnt stays 0 when that fails. */
	public void checkSongUpdate() {
		singerArrCnt = 0;
		if (Command.netModeReadFile(boxDir() + "song.txt", false) == 0) {
			File tmp = new File(inandon_dir + "tmp.txt");
			readSongsFromFile(tmp, true);
			// tmp.txt goes once read; song.txt is the copy that stays.
			tmp.delete();
		}
		// The refresh goes out whether or not the load worked.
		sendRefresh();
	}

	/** Saves each singer's photo that the box has as inandon_dir/NAME.jpg. */
	public void dlSingerIcon() {
		// Rebuilds the singers when a failed checkSongUpdate has left the count at 0.
		if (singerArrCnt == 0)
			initSingerArr();
		for (int i = 0; i < singerArrCnt; i++)
			Command.netModeReadFile(boxDir() + "singer/" + singerArr[i] + ".jpg", true);
		sendRefresh();
	}
}
