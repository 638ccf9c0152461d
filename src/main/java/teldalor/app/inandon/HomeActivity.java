/*
 * Main screen activity: it builds an absolutely positioned layout in code, with a logo overlay, a
 * top row and a bottom row of image buttons, volume, selected-count and navigation labels, and one
 * swappable content view chosen by Common.curViewId. changeContent tears down the current view
 * through closeCurrentView and installs the next one, and onStart rebuilds any view that onStop
 * released. A button click writes a command byte into SysService.headByte and queues it on the
 * service. Messages with what 37 are dispatched by arg1 in handleMyMsg, which also opens the
 * server IP, room and verification dialogs. Message 60 ends startup by removing the overlay and
 * loading songs.
 */
package teldalor.app.inandon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import teldalor.app.inandon.anim.SelectSongAnim;
import teldalor.app.inandon.drink.DrinkActivity;
import teldalor.app.inandon.fans.FansView;
import teldalor.app.inandon.feature.FeatureGLView;
import teldalor.app.inandon.home.HomeGLView;
import teldalor.app.inandon.myview.IView;
import teldalor.app.inandon.myview.MAbsoluteLayout;
import teldalor.app.inandon.ranking.RankItemRow;
import teldalor.app.inandon.ranking.RankingItem;
import teldalor.app.inandon.ranking.RankingLayer;
import teldalor.app.inandon.service.SysService;
import teldalor.app.inandon.singer_song.SingerListLayer;
import teldalor.app.inandon.singer_song.SongItemView;
import teldalor.app.inandon.singer_song.SongListLayer;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;

/**
 * Serves as the click listener for all fifteen control buttons, so onClick dispatches on the view
 * id given to each IView at construction.
 */
public class HomeActivity extends MActivity implements OnClickListener{
	private HomeGLView mHomeGLView; 
	private FeatureGLView mFeatureGLView;
	private RankingLayer mRankingLayer;
	private SongListLayer mSongListLayer;
	private SingerListLayer mSingerListLayer;
	private FansView mFansView;
	private RankingItem mRankingItem;
	private RankItemRow mRankItemRow;
	
	private TextView volumeNum;
	private View backgroundView;
	/**
	 * Set in onCreate to the design point (727, 626), converted through Constant.toActualW/H.
	 */
	public static int selectedDstX;
	public static int selectedDstY;
	private TextView selectedNum;
	private TextView navigation;
	private IView btn_back;
	/**
	 * Static, so the null check in onCreate acquires the lock only once per process, even if the
	 * activity is created again.
	 */
	private static WakeLock wakelock;
	/**
	 * Kept in a field so the dialog's positive button can read the typed code; it is reset to null
	 * when the dialog closes.
	 */
	private EditText eText;
	/**
	 * Holds the server IP field of the Menu dialog until its positive button reads it.
	 */
	private EditText etIP;
	private SelectSongAnim songAnim;
	private SongItemView songAnimView;
	/**
	 * Non-null only while the room dialog is being built or shown, which makes KTV_room_select do
	 * nothing on a second call; its tag holds the checked index, or -1 when nothing is checked.
	 */
	private RadioGroup roomSelectRg;
	/**
	 * Message 63 relies on these indexes: 7 is play/pause, 8 is mute and 10 is the
	 * guide/original/accompany mode button.
	 */
	private IView [] mIViews;
	/**
	 * Two-choice connect panel; onStart adds it, and either choice removes it again.
	 */
	private AbsoluteLayout connectSelectView;
	private MAbsoluteLayout layout;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		layout = new MAbsoluteLayout(this);
		setContentView(layout);
		// Passes this activity; every other call in this class uses getInstance(null).
		Common.getInstance(this);
		backgroundView = new View(this);
		
		// The logo image fills the whole 1280x720 design area at (0, 0). Because the view is added
		// last, it covers everything until onResume or message 60 removes it. If the asset cannot
		// be opened, the view stays without a background.
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open("logo.jpg");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			Drawable drawable = new BitmapDrawable(bmp);
			backgroundView.setBackgroundDrawable(drawable);
			backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(1280), Constant.toActualH(720),
					Constant.toActualW(0), Constant.toActualH(0)));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Clicks are routed through onKeyDown as a back key; the back branch never reads the
		// event, so passing null is fine there.
		btn_back = new IView(this, 1, 948, 582, 85 , 60, R.drawable.btn_back, R.drawable.btn_back_click);
		layout.addView(btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK,null);
			}
		});
		// Hidden on the home view; changeContent shows it for every other view and hides it again
		// for view 1.
		btn_back.setVisibility(View.INVISIBLE);
			
		View logo = new View(this);
		logo.setBackgroundResource(R.drawable.logo);
		logo.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(190) ,Constant.toActualH(64),Constant.toActualW(5), Constant.toActualH(5)));
		layout.addView(logo);
		
		
		// The panel is 450x300 at (450, 460) and is not added here: onStart adds it on first entry
		// when Wi-Fi is connected.
		connectSelectView = new AbsoluteLayout(this);
		connectSelectView.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(450),Constant.toActualH(300), Constant.toActualW(450), Constant.toActualH(460)));
		
		IView connect1 = new IView(this, 1, 0, 0, 348, 108, R.drawable.search_ktv_room, R.drawable.search_ktv_room_click);
		IView connect2 = new IView(this, 2, 50, 115, 348, 108, R.drawable.dimen_connect, R.drawable.dimen_connect_click);
		connectSelectView.addView(connect1);
		connectSelectView.addView(connect2);
		// Id 1 asks for a room search through message what 13 (arg1 1, arg2 the searching_rooms
		// text). Any other id opens DimenVerifyActivity. Both branches first remove the panel, so
		// it cannot be clicked a second time.
		OnClickListener connectSelectListener = new OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == 1){
					Message msg = Message.obtain();
					msg.what = 13;
					msg.arg1 = 1;
					msg.arg2 = R.string.searching_rooms;
					Common.getInstance(null).sendMessage(msg);
					layout.removeView(connectSelectView);
				}else{
					layout.removeView(connectSelectView);
					Intent intent = new Intent(HomeActivity.this, DimenVerifyActivity.class);
					startActivity(intent);
				}
			}
		};
		connect1.setOnClickListener(connectSelectListener);
		connect2.setOnClickListener(connectSelectListener);
		
		// Top row (y 10 to 13) uses ids 11 to 16, and the bottom row at y 645 uses ids 1 to 10.
		// Every image pair is a normal and a pressed picture taken from Common.multiLangImg at
		// column Common.curLanguage. Ids 1 and 2 repeat those of the connect panel, which has its
		// own listener.
		mIViews = new IView[15];
		mIViews[0] = new IView(this, 13, 193, 13, 101 , 45, Common.multiLangImg[6][Common.curLanguage], Common.multiLangImg[7][Common.curLanguage]);
		mIViews[1] = new IView(this, 14, 295, 13, 101 , 45, Common.multiLangImg[24][Common.curLanguage], Common.multiLangImg[25][Common.curLanguage]);
		mIViews[2] = new IView(this, 16, 853, 10, 101, 45, Common.multiLangImg[107][Common.curLanguage], Common.multiLangImg[108][Common.curLanguage]);
		mIViews[3] = new IView(this, 12, 961, 10, 101, 45, Common.multiLangImg[103][Common.curLanguage], Common.multiLangImg[104][Common.curLanguage]);
		mIViews[4] = new IView(this, 11, 1069, 10, 101, 45, Common.multiLangImg[97][Common.curLanguage], Common.multiLangImg[98][Common.curLanguage]);
		mIViews[5] = new IView(this, 15, 1176, 10, 101, 45, Common.multiLangImg[128][Common.curLanguage], Common.multiLangImg[129][Common.curLanguage]);
		mIViews[6] = new IView(this, 5, 3, 645, 120, 75, Common.multiLangImg[75][Common.curLanguage], Common.multiLangImg[76][Common.curLanguage]);
		mIViews[7] = new IView(this, 6, 126, 645, 120, 75, Common.multiLangImg[83][Common.curLanguage], Common.multiLangImg[84][Common.curLanguage]);//播放
		mIViews[8] = new IView(this, 4, 249, 645, 120, 75, Common.multiLangImg[72][Common.curLanguage], Common.multiLangImg[73][Common.curLanguage]);//静音
		mIViews[9] = new IView(this, 7, 372, 645, 120, 75, Common.multiLangImg[93][Common.curLanguage], Common.multiLangImg[94][Common.curLanguage]);
		mIViews[10] = new IView(this, 1, 495, 645, 120, 75, Common.multiLangImg[50][Common.curLanguage], Common.multiLangImg[51][Common.curLanguage]);
		mIViews[11] = new IView(this, 2, 618, 645, 120, 75, Common.multiLangImg[58][Common.curLanguage], Common.multiLangImg[59][Common.curLanguage]);
		mIViews[12] = new IView(this, 8, 741, 645, 166, 75, Common.multiLangImg[99][Common.curLanguage], Common.multiLangImg[102][Common.curLanguage]);
		mIViews[13] = new IView(this, 10, 910, 645, 182, 75, Common.multiLangImg[132][Common.curLanguage], Common.multiLangImg[133][Common.curLanguage]);
		mIViews[14] = new IView(this, 9, 1095, 645, 182, 75, Common.multiLangImg[130][Common.curLanguage], Common.multiLangImg[131][Common.curLanguage]);
		// The design point lies inside the bottom-row button with id 8, which spans x 741 to 907.
		selectedDstX = Constant.toActualW(727);
		selectedDstY = Constant.toActualH(626);
		// Each button is added after btn_back and the logo, so it is drawn above them.
		for(int i=0;i<mIViews.length;i++){
			mIViews[i].setOnClickListener(this);
			layout.addView(mIViews[i]);
		}

		// Semi-transparent white box at (1060, 610), just above the volume buttons; message 63
		// fills in its text.
		volumeNum = new TextView(this);
		volumeNum.setGravity(Gravity.CENTER);
		volumeNum.setTextSize(Common.fontSize);
		volumeNum.setTextColor(0xff000000);
		volumeNum.setBackgroundColor(Color.argb(85, 255, 255, 255));
		volumeNum.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(60), Constant.toActualH(30),
				Constant.toActualW(1060), Constant.toActualH(610)));
		layout.addView(volumeNum);
		// Placed at (865, 646), on top of the id-8 button. Messages 39 and 63 set its number.
		selectedNum  = new TextView(this);
		selectedNum.setTextSize(Common.fontSize);
		
		selectedNum.setGravity(Gravity.CENTER);
		selectedNum.setText(null);
		selectedNum.setLayoutParams(new AbsoluteLayout.LayoutParams(Constant.toActualW(42), Constant.toActualH(26),
				Constant.toActualW(865), Constant.toActualH(646)));
		layout.addView(selectedNum);
		
		// Breadcrumb label at (20, 75). changeContent shows it only for views 2 and 3, and message
		// 40 replaces its text.
		navigation  = new TextView(this);
		navigation.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		TextPaint tp = navigation.getPaint(); 
		tp.setFakeBoldText(true);
		navigation.setTextSize(Common.fontSize+5);
		
		navigation.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT
				, AbsoluteLayout.LayoutParams.WRAP_CONTENT, Constant.toActualW(20), Constant.toActualH(75)));
		layout.addView(navigation);
		// Hidden copy of a song row; message 55 moves it to the tapped row and flies it with
		// songAnim.
		songAnimView = new SongItemView(this, R.drawable.songitembg_g, R.drawable.songitembg_ged);
		layout.addView(songAnimView.mView);
		songAnimView.mView.setVisibility(View.INVISIBLE);
		// One animation object is shared by message 55 and message 56, so its end listener hides
		// both animated views, whichever one ran.
		songAnim = new SelectSongAnim(600);
		songAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				Log.i("Animation","onAnimationEnd");
				songAnimView.mView.setVisibility(View.INVISIBLE);
				mRankItemRow.setVisibility(View.INVISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {
				Log.i("Animation","onAnimationRepeat");
			}
			public void onAnimationStart(Animation animation) {
				Log.i("Animation","onAnimationStart");
			}
		});
		// Must exist before songAnim can end, because the end listener touches it; message 56
		// positions and animates it.
		mRankItemRow = new RankItemRow(this);
		mRankItemRow.setVisibility(View.INVISIBLE);
		layout.addView(mRankItemRow);
		// Added last so the logo overlay lies above every control.
		layout.addView(backgroundView);
		
		// A null static instance is taken to mean the service is not running, so the service is
		// started only then.
		if (SysService.gService == null) {
			Intent intent = new Intent(this, SysService.class);
			startService(intent);
		}
		if(wakelock == null){
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"kriv");  
		    wakelock.acquire();
		}
		
		try {
			String str = "新歌";
			byte data[] = str.getBytes("unicode");
			Log.i("tag", "---------------------------------");
			for (int i = 0; i < data.length; i++) {
				Log.i("","data "+data[i]);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the content view for Common.curViewId when its field is null; this is the case
	 * after onStop released views 1, 5 or 4. Index 0 puts the view beneath the buttons. View 8 is
	 * appended, so it sits on top, as in changeContent.
	 */
	protected void onStart() {
		super.onStart();
		Log.i("TAG", "onStart--------------+ ktv_mode = " + Common.ktv_mode + " curViewId = " + Common.curViewId+" homeGLView = "+mHomeGLView);
		if(Common.ktv_mode!=0){
			if(Common.curViewId ==1){
				if(mHomeGLView == null){
					mHomeGLView = new HomeGLView(this, 0, 46, 1280, 594);
					layout.addView(mHomeGLView, 0);
				}
			}
			else if(Common.curViewId ==5){ 
				if(mFeatureGLView == null){
					mFeatureGLView = new FeatureGLView(this, 0, 46, 1280, 594);
					layout.addView(mFeatureGLView, 0);
				}
			}
			else if(Common.curViewId ==4){
				if(mRankingLayer == null){
					mRankingLayer = new RankingLayer(this,0, 0);
					layout.addView(mRankingLayer.mView, 0);
				}
			}
			else if(Common.curViewId ==2){
				if(mSongListLayer == null){
					mSongListLayer = new SongListLayer(this,88, 6);
					layout.addView(mSongListLayer.mView,0);
				}
			}
			else if(Common.curViewId == 3){
				if(mSingerListLayer == null){
					mSingerListLayer = new SingerListLayer(this,88, 6);
					layout.addView(mSingerListLayer.mView,0);
				}
			}
			else if(Common.curViewId == 8){
				if(mRankingItem == null){
					mRankingItem = new RankingItem(this, Common.curRankItem,346,60);
					layout.addView(mRankingItem.getView());
				}
			}
		}
		// Mode 0 means no connection has been chosen yet. Without Wi-Fi it posts arg1 62, which
		// opens the exit or enter-directly dialog. With Wi-Fi on first entry it shows the connect
		// panel.
		if (Common.ktv_mode == 0){
			ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
			if (!wifi.equals(State.CONNECTED)) {
				Message msg = Message.obtain();
    			msg.what = 37;
    			msg.arg1 = 62;
    			msg.arg2 = R.string.wifi_not_connected;
    			Common.getInstance(null).sendMessage(msg);
			}else{
				if(Common.ifFirstEnter){
					// onStart runs on every return to the activity, so the parent check keeps the
					// panel from being added twice.
					if(connectSelectView.getParent() == null)
						layout.addView(connectSelectView);
				}
				Common.ifBackFromCamera=false;
			}
		}
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		
		Log.i("HomeActivity", "curViewId = "+Common.curViewId+"Intent = "+getIntent());
		// Runs only on the first resume after returning from the camera, while no view has been
		// chosen (curViewId 0). It drops the overlay, switches to home and loads the song table.
		if (Common.ifBackFromCamera&&Common.curViewId==0) {
			layout.removeView(backgroundView);
			changeContent(1);
			Common.ifFirstEnter = false;
			// A song.txt in Common.inandon_dir takes precedence over the copy bundled in the
			// assets.
			File f = new File(Common.inandon_dir + "song.txt");
			if(f.exists()){
				Common.getInstance(null).readSongsFromFile(f, false);
			}else{
				AssetManager am = getResources().getAssets();
				try {
					InputStream is = am.open("song.txt", AssetManager.ACCESS_BUFFER);
					// The buffer has a fixed size of 156130 bytes. songArrCnt is that length
					// divided by Constant.SONG_ITEM_SIZE, using integer division, which drops any
					// partial item.
					Common.songArr = new byte[156130];
					is.read(Common.songArr);
					is.close();
					Common.songArrCnt = Common.songArr.length / Constant.SONG_ITEM_SIZE;
				} catch (IOException e) {
					// On a read failure both fields are cleared, so the song count is 0.
					Common.songArr = null;
					Common.songArrCnt = 0;
				}
			}
		} 
		// Cleared on every resume, so the load above happens at most once for each time the flag
		// is set.
		Common.ifBackFromCamera=false;
	}
	
	/**
	 * Does nothing when the target is already shown. Otherwise it saves the current id in
	 * lastViewId, closes the current view and builds the next one. Cases 1, 5, 4, 3 and 6 then
	 * overwrite lastViewId, so Back from them goes home. Cases 2 and 8 keep the saved id. For
	 * example, going from singers (3) to songs (2) leaves lastViewId 3, so Back calls
	 * changeContent(3).
	 */
	private void changeContent(int nextViewId){
		if(nextViewId!=Common.curViewId){
			navigation.setVisibility(View.INVISIBLE);
			btn_back.setVisibility(View.VISIBLE);
			Common.lastViewId=Common.curViewId;
			closeCurrentView(nextViewId);
			switch (nextViewId) {
			case 1:
				btn_back.setVisibility(View.INVISIBLE);
				mHomeGLView = new HomeGLView(this, 0, 46, 1280, 594);
				layout.addView(mHomeGLView);
				// -1 is never used for navigation, because Back on view 1 exits instead of calling
				// changeContent.
				Common.lastViewId = -1;
				Common.curViewId=1;
				break;
			case 5:
				mFeatureGLView = new FeatureGLView(this, 0, 46, 1280, 594);
				layout.addView(mFeatureGLView, 0);
				Common.lastViewId=1;
				Common.curViewId = 5;
				break;
			case 4:
				mRankingLayer = new RankingLayer(this,0, 0);
				layout.addView(mRankingLayer.mView, 0);
				Common.lastViewId=1;
				Common.curViewId = 4;
				break;
				
			case 2:
				navigation.setVisibility(View.VISIBLE);
				mSongListLayer = new SongListLayer(this, 88, 6);
				layout.addView(mSongListLayer.mView,0);
				Common.curViewId = 2;
				break;
			case 3:
				String str = getString(R.string.singername_select);
				str = str + ">" + getString(R.string.all_singers);
				navigation.setText(str);
				navigation.setVisibility(View.VISIBLE);
				Common.mMsg = new Message();
		    	Common.mMsg.what = 12;
		    	Common.mMsg.arg1 = R.id.singer_area8;
				// Reuses the layer that closeCurrentView kept alive when the singer list went on
				// to its song list.
				if(mSingerListLayer == null){
					mSingerListLayer = new SingerListLayer(this, 88, 6);
				}
				layout.addView(mSingerListLayer.mView,0);
				Common.lastViewId=1;
				Common.curViewId = 3;
				break;
			case 6:
				mFansView = new FansView(this,90, 144);
				layout.addView(mFansView.mView, 0);
				Common.lastViewId=1;
				Common.curViewId=6;
				break;
			case 8:
				mRankingItem = new RankingItem(this, Common.curRankItem,346,60);
				// Appended rather than inserted at 0, so the ranking detail shows above the
				// buttons while rank_scale plays.
				layout.addView(mRankingItem.mView);
				Animation scale = AnimationUtils.loadAnimation(this,R.anim.rank_scale); 
				mRankingItem.mView.startAnimation(scale);  
				Common.curViewId = 8;
				break;	
			default:
				break;
			}
			// Keeps the back button above views appended at the end of the layout, such as views 1
			// and 8.
			btn_back.bringToFront();
		}
	}
	
	/**
	 * Returns true for Menu and Back, so both keys are consumed. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_MENU ) {
			// The phone-keypad input type allows digits and dots for an address.
			etIP = new EditText(this);
			etIP.setInputType(InputType.TYPE_CLASS_PHONE);
			etIP.setText(Common.s_server_ip);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.input_hint));
            builder.setMessage(getResources().getString(R.string.input_server_ip));  
            builder.setView(etIP);  
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {  
                	String tmpStr = etIP.getText().toString();
                	// An invalid address shows only a toast; the dialog is closed either way.
                	if(!Common.getInstance(null).isValidIpAddress(tmpStr))
                		Toast.makeText(HomeActivity.this, 
                				getResources().getString(R.string.ip_format_err),Toast.LENGTH_SHORT).show();
                	else{
                		// A new address, or any while no server is set, resets the room list to that
                		// single server and room 0. Re-entering the current address just sets the
                		// request degree to 4.
                		if(Common.s_server_ip==null||Common.s_server_ip.equals(tmpStr)==false){
                			Common.ktvArray.clear();
                			Common.ktvArray.add(tmpStr);
                			Common.roomId = 0;
                			// Message.obtain leaves arg2 at 0, so input_verification falls back to
                			// its default title.
                			Message msg = Message.obtain();
                			msg.what = 37;
                			msg.arg1 = 24;
                			Common.getInstance(null).sendMessage(msg);
                			Common.last_ktv_mode = Common.ktv_mode;
                			Common.ctlRequestDegree = 1;
                		}else
                			Common.ctlRequestDegree = 4;
                	}
                	dialog.cancel();
                	etIP=null;
                }  
            });  
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.cancel();
                }
            });  
            AlertDialog dialog = builder.create();
            dialog.show();  
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// View 0 means nothing has been chosen yet. The first Back shows the again-to-exit
			// hint and posts message 36 for 4000 ms later. A press while exitCnt is non-zero stops
			// the service and ends the process.
			if(Common.curViewId == 1 || Common.curViewId == 0){
				if(exitCnt==0){
					exitCnt++;
					Common.getInstance(null).sendMessage(R.string.again_eixt_app, null);
					globalHandler.sendEmptyMessageDelayed(36, 4000);
				}else{
					if (SysService.gService != null) {
						Intent intent = new Intent(this, SysService.class);
						stopService(intent);
					}
					System.exit(0);
				}
			}else {
				// Returns to the view that changeContent recorded; see changeContent for how
				// lastViewId is set.
				changeContent(Common.lastViewId);
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	

	public void onClick(View v) {
		// Cleared first, so ids that only open an activity or switch views, and ids without a case
		// such as 11 and 13 to 16, queue nothing.
		SysService.headByte[3] = 0;
		switch (v.getId()) {	
			case 2:
				// Goes through Common rather than calling the local changeContent.
				Common.getInstance(null).changeContent(1);
				break;
			case 1://switch to origin song
				SysService.headByte[3] = SysService.BGUIDE;
				break;
			case 4:
				SysService.headByte[3] = SysService.BMUTE;
				break;
			case 5:
				SysService.headByte[3] = SysService.BNEXT;
				break;
			case 6:// 播放/暂停
				SysService.headByte[3] = SysService.BPAUSE;
				break;
			case 7:
				SysService.headByte[3] = SysService.BRESUME;
				break;
			case 8:
				Intent selectedIntent = new Intent(HomeActivity.this, FloatActivity.class);
				// The extra byte equals the button id: 0x08 is 8. Id 12 below sends 0x0c.
				selectedIntent.putExtra("arg0", (byte) 0x08);
				startActivity(selectedIntent);
				break;
			case 9:
				SysService.headByte[3] = SysService.BVOLUME_ADD;
				break;
			case 10:
				SysService.headByte[3] = SysService.bVOLUME_REDUCE;
				break;
			case 12:
				Intent playedIntent = new Intent(HomeActivity.this, FloatActivity.class);
				playedIntent.putExtra("arg0", (byte) 0x0c);
				startActivity(playedIntent);	
				break;
		}
		// A command is queued only if the service exists and one of the cases set a non-zero
		// command byte.
		if (SysService.gService != null && SysService.headByte[3] != 0) {
			SysService.gService.putTask(SysService.headByte);
		}
    }
	
	/**
	 * Only what 37 is handled, and arg1 selects the action; FloatActivity extras again equal the
	 * arg1 case, as in 0x12 for 18 and 0x14 for 20.
	 */
	public void handleMyMsg(Message msg) {
		if(msg.what == 37){
			switch(msg.arg1){
				case 9:
					Intent drinkIntent = new Intent(HomeActivity.this, DrinkActivity.class);
					startActivity(drinkIntent);
					break;
				case 35:
					// arg2 carries the target view id.
					changeContent(msg.arg2);
					break;
				case 41:
					mRankingLayer.switchContent(msg.arg2);
					break;
				case 10:
					// Only the song list (2) and the singer list (3) have lists to refresh; other
					// views ignore this message.
					if(Common.curViewId==2){
						mSongListLayer.updateSongList();
					} else if(Common.curViewId==3){
						mSingerListLayer.updateSongList();
					}
					break;
				case 18:
					Intent collectionIntent = new Intent(HomeActivity.this, FloatActivity.class);
					collectionIntent.putExtra("arg0", (byte) 0x12);
					startActivity(collectionIntent);
					break;
				case 7:
					Intent settingsIntent = new Intent(HomeActivity.this, FloatActivity.class);
					settingsIntent.putExtra("arg0", (byte) 0x07);
					startActivity(settingsIntent);
					break;
				case 40:
					String str = msg.getData().getString("str");
					navigation.setText(str);
					break;
				case 23:
					KTV_room_select();
					break;
				case 24:
					// arg2 is the title resource, and 0 selects the default prompt.
					input_verification(msg.arg2);
					break;
				case 19:
					layout.invalidate();
					break;
				case 55:
					// The coordinates are used directly as layout pixels, without the Constant
					// conversion used for the fixed controls. setRawValue then gives the animation
					// the same starting point.
					int x = msg.getData().getInt("Xcoord");
					int y = msg.getData().getInt("Ycoord");
					int pos = msg.getData().getInt("pos");
					songAnimView.mView.setLayoutParams(new AbsoluteLayout.LayoutParams(
							AbsoluteLayout.LayoutParams.WRAP_CONTENT
							, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y));
					songAnimView.mView.setVisibility(View.VISIBLE);
					songAnimView.setPosition(pos);
					songAnimView.mView.bringToFront();
					songAnim.setRawValue(x, y);
					songAnimView.mView.startAnimation(songAnim);
					
					break;
				case 56:
					int rowX = msg.getData().getInt("Xcoord");
					int rowY = msg.getData().getInt("Ycoord");
					int rowPos = msg.getData().getInt("pos");
					mRankItemRow.setLayoutParams(new AbsoluteLayout.LayoutParams(
							AbsoluteLayout.LayoutParams.WRAP_CONTENT
							, AbsoluteLayout.LayoutParams.WRAP_CONTENT, rowX, rowY));
					mRankItemRow.setVisibility(View.VISIBLE);
					mRankItemRow.setPosition(rowPos);
					mRankItemRow.bringToFront();
					songAnim.setRawValue(rowX, rowY);
					mRankItemRow.startAnimation(songAnim);
					break;
				case 39:
					selectedNum.setText(String.valueOf(msg.arg2));
					break;
				case 63:
					// The array needs at least four bytes. data[0] equal to 1 shows the pause
					// image, that is, playback is running. data[2] is 1 for original, 2 for
					// accompany, and any other value for guide.
					byte data[] = msg.getData().getByteArray("arg0");
					if(data[0]==1) {
						mIViews[7].setDrawable(R.drawable.pause, R.drawable.pause_click);
					} else {
						mIViews[7].setDrawable(R.drawable.play, R.drawable.play_click);
					}
					if(data[1]==1)//静音
						mIViews[8].setDrawable(R.drawable.mute, R.drawable.mute_click);
					else
						mIViews[8].setDrawable(R.drawable.voice, R.drawable.voice_click);
					if(data[2]==1)
						mIViews[10].setDrawable(R.drawable.original, R.drawable.original_click);
					else if(data[2]==2)
						mIViews[10].setDrawable(R.drawable.accompany, R.drawable.accompany_click);
					else
						mIViews[10].setDrawable(R.drawable.guide, R.drawable.guide_click);
					// Unlike the selected count below, the volume byte is shown with its sign,
					// so a raw 0xC8 shows as -56, not 200.
					volumeNum.setText(String.valueOf(data[3]));
					
					if(data.length>=5){
						// Masks the fifth byte to 0..255, so the count shows as unsigned: a byte
						// of -1 (0xFF) displays as 255.
						selectedNum.setText(String.valueOf(data[4]&0xff));
					}
					break;
				case 60:
					// Finishes startup. If ktv_mode is not 3, it queues the two-byte request
					// {0x02, 0x3a} on the service. If ktv_mode is 3, it loads the song table
					// locally, the same way as onResume. Either way the request degree ends at 4.
					layout.removeView(backgroundView);
					if(Common.ifFirstEnter)
						Common.getInstance(null).changeContent(1);
					if(Common.ktv_mode != 3)
						SysService.gService.putTask(new byte[]{0x02,0x3a});
					else{
						Common.ifFirstEnter = false;
						File f = new File(Common.inandon_dir + "song.txt");
						if(f.exists()){
							Common.getInstance(null).readSongsFromFile(f, false);
						}else{
							AssetManager am = getResources().getAssets();
							try {
								InputStream is = am.open("song.txt", AssetManager.ACCESS_BUFFER);
								Common.songArr = new byte[156130];
								is.read(Common.songArr);
								is.close();
								Common.songArrCnt = Common.songArr.length / Constant.SONG_ITEM_SIZE;
							} catch (IOException e) {
								Common.songArr = null;
								Common.songArrCnt = 0;
							}
						}
					}
					Common.ctlRequestDegree = 4;
					break;
				case 61:
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle(R.string.hint);
					builder.setMessage(R.string.success_to_verify);
					// Confirming posts message 60, so the startup finish runs only after the user
					// acknowledges.
					builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	Message msg = Message.obtain();
	            			msg.what = 37;
	            			msg.arg1 = 60;
	            			Common.getInstance(null).sendMessage(msg);
	                    }
	                });
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				case 62:
					// Shown only on first entry. The exit button stops the service and ends the
					// process. The enter-directly button sets ktv_mode 3 and posts 60. For
					// example, Wi-Fi off in onStart leads to 62, then enter directly, then 60,
					// which reads song.txt.
					if(Common.ifFirstEnter){
						new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("错误提示")
								.setMessage(msg.arg2)
								.setPositiveButton("退出程序",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												if (SysService.gService != null) {
													Intent intent = new Intent(HomeActivity.this, SysService.class);
													stopService(intent);
												}
												System.exit(0);
											}
										})
								.setNegativeButton("直接进入",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Common.ktv_mode = 3;
						            			Message msg = Message.obtain();
						            			msg.what = 37;
						            			msg.arg1 = 60;
						            			Common.getInstance(null).sendMessage(msg);
											}
										}).create().show();
					}
					break;
				case 20:
					Intent lightsIntent = new Intent(HomeActivity.this, FloatActivity.class);
					lightsIntent.putExtra("arg0", (byte) 0x14);
					startActivity(lightsIntent);
					break;
				case 21:
					Intent scenesIntent = new Intent(HomeActivity.this, FloatActivity.class);
					scenesIntent.putExtra("arg0", (byte) 0x15);
					startActivity(scenesIntent);
					break;
				case 22:
					Intent atmosphereIntent = new Intent(HomeActivity.this, FloatActivity.class);
					atmosphereIntent.putExtra("arg0", (byte) 0x16);
					startActivity(atmosphereIntent);
					break;
			}
		}
	}
	
	/**
	 * Lists Common.ktvArray as radio buttons whose ids are their indexes. Index 0 is pre-checked,
	 * and the tag set to 0, only when it equals the current server IP. The dialog cannot be
	 * cancelled, so one of its two buttons must close it.
	 */
	private void KTV_room_select () {
        if (roomSelectRg == null) {
    		ScrollView scroll = new ScrollView(this);
            roomSelectRg = new RadioGroup(this);
            roomSelectRg.setTag(-1);
            int size = Common.ktvArray.size();
            for(int i=0;i<size;i++){
            	RadioButton rb = new RadioButton(this);
            	if(i==0&&Common.s_server_ip!=null&&Common.s_server_ip.equals(Common.ktvArray.get(0))){
            		rb.setChecked(true);
            		roomSelectRg.setTag(0);
            	}
            	rb.setId(i);
            	String str = Common.ktvArray.get(i);
            	rb.setText(str);
            	roomSelectRg.addView(rb);
            }
            roomSelectRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				// Mirrors the checked id into the tag that the positive button reads.
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					group.setTag(checkedId);
				}
			});
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String str;
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.selectroom_title, null);
            ImageView iv = v.findViewById(R.id.roomselect_icon);
            iv.setImageResource(android.R.drawable.ic_dialog_info);
            TextView tv = v.findViewById(R.id.title_ktv_mode);
            // Mode 1 shows a stand-alone label; any other mode shows the network label with
            // Common.n_server_ip.
            if(Common.ktv_mode == 1)
            	str = "(单机版)";
            else
            	str = "(网络版,服务器IP:"+Common.n_server_ip+")";
            tv.setText(str);
            builder.setCustomTitle(v);
            builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {  
                	Integer num = (Integer)roomSelectRg.getTag();
                	// If the chosen entry differs from the current server, arg1 24 asks for a
                	// verification code. Choosing the current server only sets the request degree
                	// to 4.
                	if(num>=0){
        				Common.roomId = num;
        				if(Common.s_server_ip==null||Common.s_server_ip.equals(
        						Common.ktvArray.get(Common.roomId))==false){
        					Message msg = Message.obtain();
        					msg.what = 37;
        					msg.arg1 = 24;
        					Common.getInstance(null).sendMessage(msg);
        				}else
        					Common.ctlRequestDegree = 4;
				        dialog.cancel();
				        roomSelectRg = null;
                	}else{
                		dialog.cancel();
	    				// roomSelectRg must be nulled before reposting 23, or the guard would
	    				// block the rebuild. Pressing OK with nothing checked therefore reopens
	    				// the dialog.
	    				roomSelectRg = null;
	    				Message msg = Message.obtain();
	        			msg.what = 37;
	        			msg.arg1 = 23;
	        			Common.getInstance(null).sendMessage(msg);
                	}
                }  
            });  
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// On first entry, cancelling falls back to ktv_mode 3 and posts 60, so startup
                	// can still finish.
                	if (Common.ifFirstEnter) {
						Common.ktv_mode = 3;
				        Message msg = Message.obtain();
				        msg.what = 37;
				        msg.arg1 = 60;
				        Common.getInstance(null).sendMessage(msg);
					}
                	Common.ctlRequestDegree = 4;
                	dialog.cancel();
                	roomSelectRg = null;
                }
            });  
            scroll.addView(roomSelectRg);
            builder.setView(scroll);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
	    }
	}
	
	/**
	 * Asks for exactly five characters, and LengthFilter(5) stops longer input. A five-character
	 * entry is stored as bytes in Common.verification. A shorter entry reposts 24 with
	 * error_verification_length as the new title, so the dialog reopens showing the error. Cancel
	 * behaves as in the room dialog.
	 */
	private void input_verification(int title) {
		eText = new EditText(this);
		eText.setInputType(InputType.TYPE_CLASS_PHONE);
		eText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(title==0)
			builder.setTitle(R.string.please_input_verification);
		else
			builder.setTitle(title);
        builder.setView(eText);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {  
            	String tmpStr = eText.getText().toString();
            	if(tmpStr.length()==5){
	            	Common.verification = tmpStr.getBytes();
	            	dialog.cancel();
            		eText=null;
            	}else{
            		dialog.cancel();
            		eText = null;
            		Message msg = Message.obtain();
        			msg.what = 37;
        			msg.arg1 = 24;
        			msg.arg2 = R.string.error_verification_length;
        			Common.getInstance(null).sendMessage(msg);
            	}
            }  
        });  
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (Common.ifFirstEnter) {
					Common.ktv_mode = 3;
			        Message msg = Message.obtain();
			        msg.what = 37;
			        msg.arg1 = 60;
			        Common.getInstance(null).sendMessage(msg);
				}
            	Common.ctlRequestDegree = 4;
            	dialog.cancel();
            	eText = null;
            }
        });  
        AlertDialog dialog = builder.create(); 
        dialog.setCancelable(false);
        dialog.show();
	}

	/**
	 * For the current view, calls exitClear, removes the view from the layout and nulls its field.
	 * View 8 only has its view removed.
	 */
	private void closeCurrentView(int next){
		switch (Common.curViewId) {
		case 1:
			mHomeGLView.exitClear();
			layout.removeView(mHomeGLView);
			mHomeGLView = null;
			break;
		case 5:
			mFeatureGLView.exitClear();
			layout.removeView(mFeatureGLView);
			mFeatureGLView = null;
			break;
		case 6:
			mFansView.exitClear();
			layout.removeView(mFansView.mView);
			mFansView = null;
			break;
		case 4:
			mRankingLayer.exitClear();
			layout.removeView(mRankingLayer.mView);
			mRankingLayer = null;
			break;
		case 8:
			layout.removeView(mRankingItem.mView);
			mRankingItem = null;
			break;
		case 2:
			mSongListLayer.exitClear();
			layout.removeView(mSongListLayer.mView);
			mSongListLayer = null;
			break;
		case 3:
			// the singer list is kept alive when moving on to its song list
			if(next == 2){
				// Leaves the field set and skips exitClear, so changeContent case 3 later re-adds
				// the same layer.
				layout.removeView(mSingerListLayer.mView);
			}else{
				mSingerListLayer.exitClear();
				layout.removeView(mSingerListLayer.mView);
				mSingerListLayer = null;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Releases only views 1, 5 and 4, and nulls their fields so that onStart builds fresh ones.
	 * Other views stay attached while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(Common.curViewId==1) {
			if(mHomeGLView!=null){
				mHomeGLView.exitClear();
				layout.removeView(mHomeGLView);
				mHomeGLView = null;
			}
		} else if(Common.curViewId==5){
			if(mFeatureGLView!=null){
				mFeatureGLView.exitClear();
				layout.removeView(mFeatureGLView);
				mFeatureGLView = null;
			}
		} else if(Common.curViewId==4){
			if(mRankingLayer!=null){
				mRankingLayer.exitClear();
				layout.removeView(mRankingLayer.mView);
				mRankingLayer = null;
			}
		}
	}
}
