/*
 * Builds one pop-up panel, chosen by the byte extra "arg0", as either a song list or a column of
 * command buttons under a vertical root. List panels ask SysService for their content when they
 * open, and fill the adapter when message 38 comes back through MActivity's handler. numbers keeps
 * the raw song number of each row in step with the adapter, so a click can send that number back.
 * Taps on a row delete, re-pick or pick the song, depending on the panel kind, and a long tap in
 * the collection removes the song.
 */
package teldalor.app.inandon;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/**
 * A panel, by the byte extra "arg0": 0x08 selected songs, 0x0c played songs, 0x12 the collection,
 * 0x14 lights, 0x15 scenes, 0x16 atmosphere, 0x07 settings.
 */
public class FloatActivity extends MActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final byte[] LIGHTS = {SysService.BLIGHT_DYNAMIC, SysService.BLIGHT_GENTLE, SysService.BLIGHT_BRIGHT,
			SysService.BLIGHT_STANDARD, SysService.BLIGHT_AUTO, SysService.BLIGHT_CLOSE};
	private static final byte[] SCENES = {SysService.BSCENE_METTINGS, SysService.BSCENE_SITE, SysService.BSCENE_MAHJONG,
			SysService.BSCENE_ROAD, SysService.BSCENE_STATION, SysService.BSCENE_EXIT};
	private static final byte[] ATMOSPHERES = {SysService.BCHEERS, SysService.BHOOTING, SysService.BHURRAY};
	/** Settings: update songs, singer photos, reset. */
	private static final byte[] SETTINGS = {58, 19, 59};

	/**
	 * The panel kind from "arg0"; the click handlers branch on it again, so it must stay the value
	 * the panel was built with.
	 */
	private byte type;
	private LinearLayout root;
	private ArrayAdapter<String> adapter;
	/** The song number of each row of the selected or played list. */
	private ArrayList<byte[]> numbers = new ArrayList<byte[]>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		// A missing extra gives 0, which matches no case: the panel stays empty, adapter stays
		// null and every message is ignored.
		type = getIntent().getByteExtra("arg0", (byte) 0);
		String[] titles = getResources().getStringArray(R.array.panel_titles);
		switch (type) {
			case 0x08:
				setTitle(titles[1]);
				addList();
				query(SysService.BSELECTEDSONGS);
				break;
			case 0x0c:
				setTitle(titles[2]);
				addList();
				query(SysService.BPLAYEDSONGS);
				break;
			case 0x12:
				setTitle(titles[3]);
				addList();
				putTask(new byte[] {2, 9});
				break;
			case 0x14:
				setTitle(titles[4]);
				addButtons(R.array.lights, LIGHTS, false);
				break;
			case 0x15:
				setTitle(titles[5]);
				addButtons(R.array.scenes, SCENES, false);
				break;
			case 0x16:
				setTitle(titles[6]);
				addButtons(R.array.atmospheres, ATMOSPHERES, false);
				break;
			case 0x07:
				setTitle(titles[0]);
				addButtons(R.array.settings, SETTINGS, true);
				break;
		}
	}

	private void putTask(byte[] task) {
		if (SysService.gService != null)
			SysService.gService.putTask(task);
	}

	/** Asks the box for its selected (0xF3) or played (0xF4) songs; the answer comes as 38/1. */
	private void query(byte cmd) {
		// headByte is a shared SysService array; its fourth byte is overwritten with the command
		// before that same array is queued.
		SysService.headByte[3] = cmd;
		putTask(SysService.headByte);
	}

	private void addList() {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		root.addView(list);
	}

	/** A button per command: a task {2, cmd}, or a packet to the box. */
	private void addButtons(int labels, final byte[] cmds, final boolean tasks) {
		String[] names = getResources().getStringArray(labels);
		// names must hold at least cmds.length entries, or names[i] throws; label i belongs to
		// command i, so the first lights label goes with BLIGHT_DYNAMIC.
		for (int i = 0; i < cmds.length; i++) {
			final byte cmd = cmds[i];
			Button b = new Button(this);
			b.setText(names[i]);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cmd is copied each pass into a final local, so each button sends its own
					// command; the second settings button, for example, sends {2, 19}.
					putTask(tasks ? new byte[] {2, cmd} : new byte[] {4, 0, (byte) 0x8a, cmd});
				}
			});
			root.addView(b);
		}
	}

	public void handleMyMsg(Message msg) {
		// Button panels have no adapter, so results that reach them are dropped here.
		if (msg.what != 38 || adapter == null)
			return;
		// Both lists are cleared together, so row pos and numbers.get(pos) keep pointing at the
		// same song.
		adapter.clear();
		numbers.clear();
		if (msg.arg1 == 1) {
			byte[] data = msg.getData().getByteArray("songNo");
			// The reply is cut into SONGNO_SIZE chunks; a trailing piece shorter than one number
			// is dropped.
			for (int off = 0; off + Constant.SONGNO_SIZE <= data.length; off += Constant.SONGNO_SIZE) {
				byte[] no = new byte[Constant.SONGNO_SIZE];
				System.arraycopy(data, off, no, 0, no.length);
				numbers.add(no);
				adapter.add(lookUp(new String(no)));
			}
		} else if (msg.arg1 == 9) {
			for (int i = 0; i < Common.firResultCnt; i++)
				adapter.add(Common.songText(Common.gTempArr, Common.firResultArr[i]));
		}
	}

	/** Number, name and singer of the song with that number in songArr; the number alone when it isn't there. */
	private String lookUp(String no) {
		// A linear scan over all loaded records, repeated for each number in the reply.
		for (int i = 0; i < Common.songArrCnt; i++) {
			if (no.equals(Common.getSongNo(Common.songArr, i)))
				return Common.songText(Common.songArr, i);
		}
		return no;
	}

	public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
		if (type == 0x08) {
			// The template is cloned so the shared deleteSongNo stays unchanged; the number goes
			// in at byte 5, and the list is queried again right after so it shows the songs that
			// remain.
			byte[] delete = SysService.deleteSongNo.clone();
			delete[3] = SysService.BSELECTEDSONGS_REPLY;
			System.arraycopy(numbers.get(pos), 0, delete, 5, Constant.SONGNO_SIZE);
			putTask(delete);
			query(SysService.BSELECTEDSONGS);
		} else if (type == 0x0c) {
			// The number array itself serves as a one-record array: record 0 starts at offset 0,
			// which is where selectSong copies the number from.
			Common.selectSong(numbers.get(pos), 0);
		} else {
			// Only the collection panel (0x12) gets here, since button panels have no list; it
			// picks from the list that the arg1 9 message filled.
			Common.selectSong(Common.gTempArr, Common.firResultArr[pos]);
		}
	}

	/** In the collection, deletes the song: task {2, 17, position as 4 bytes}. */
	public boolean onItemLongClick(AdapterView<?> parent, View row, int pos, long id) {
		if (type != 0x12)
			return false;
		// The position goes in big-endian, so position 300 becomes {2, 17, 0, 0, 1, 44}.
		putTask(new byte[] {2, 17, (byte) (pos >> 24), (byte) (pos >> 16), (byte) (pos >> 8), (byte) pos});
		// Returning true consumes the long tap, so no click follows it.
		return true;
	}
}
