/*
 * Runs two background threads that talk to room servers over UDP and keep the shared connection
 * state in Common. SendThread wakes every 200 ms and acts on Common.ctlRequestDegree: 0 broadcasts
 * a room search, 1 asks the chosen room for control, 2 sends the verification, 3 waits for its
 * answer, and 4 is connected. In state 4 it also runs a drink-server sub-state in
 * Common.drinkDegree and drains the task queue that putTask fills. RecvThread waits on port 7013
 * and reads each reply according to headByte[3], the request type SendThread last wrote there,
 * then moves the same Common state forward and posts Messages through Common.getInstance(null).
 * onStart creates the sockets before it starts the threads, and onDestroy joins both threads
 * before it closes the sockets.
 */
package teldalor.app.inandon.service;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import teldalor.app.inandon.R;
import teldalor.app.inandon.util.Command;
import teldalor.app.inandon.util.Common;
import teldalor.app.inandon.util.Constant;
import teldalor.app.inandon.util.Convert;

public class SysService extends Service{
	private static final String TAG="SysService";
	private LocalBinder mBinder=new LocalBinder();
	/**
	 * Destination UDP port for every request sent to a server; replies are read on the local port
	 * that dsRecv binds in onStart.
	 */
	private static final int server_port=7603;
	
	private DatagramSocket dsSend;
	private DatagramSocket dsRecv;
	
	/**
	 * FIFO of pending tasks. SendThread takes a task only in state 4 with drinkDegree 0, so tasks
	 * queued at other times wait here.
	 */
	private Queue<byte[]> taskQueue=new LinkedList<byte[]>();
	private byte[] sendByte=null;
	
	/**
	 * Loop count at which the wait for a verification reply began; 0 means the wait has not
	 * started.
	 */
	private int verifWaitCnt=0;
	
	public static final byte BCHEERS=0x04;
	public static final byte BHOOTING=0x05;
	public static final byte BHURRAY=0x06;
	public static final byte BQUERY_KTVMACTION=0x0A;
	public static final byte BCTLROOM=0x0B;
	public static final byte BSENDVERI=0x0C;
	public static final byte BGUIDE=0x18;
	public static final byte BNEXT=0x19;
	public static final byte BPAUSE=0x59;
	public static final byte BRESUME=0x1B;
	public static final byte BVOLUME_ADD=0x02;
	public static final byte bVOLUME_REDUCE=0x03;
	public static final byte BLIGHT_DYNAMIC=0x20;
	public static final byte BLIGHT_GENTLE=0x21;
	public static final byte BLIGHT_BRIGHT=0x22;
	public static final byte BLIGHT_STANDARD=0x23;
	public static final byte BLIGHT_AUTO=0x25;
	public static final byte BLIGHT_CLOSE=0x26;
	
	public static final byte BSELECTEDSONGS=(byte)0xf3;
	public static final byte BSELECTEDSONGS_REPLY=(byte)0xf2;
	public static final byte BPLAYEDSONGS=(byte)0xf4;
	public static final byte BPLAYEDSONGS_REPLY=(byte)0xf3;
	public static final byte BREPLY_CODE=(byte)0x8b;
	public static final byte BSCENE_METTINGS=(byte)0x30;
	public static final byte BSCENE_SITE=(byte)0x31;
	public static final byte BSCENE_MAHJONG=(byte)0x32;
	public static final byte BSCENE_ROAD=(byte)0x33;
	public static final byte BSCENE_STATION=(byte)0x34;
	public static final byte BSCENE_EXIT=(byte)0x35;
	public static final byte BMUTE=(byte)0x4C;
	public static final byte BSTATUS_QUERY=(byte)0xF1;
	
	/**
	 * Four-byte request header whose first byte, 4, is also the packet length used by sends that
	 * read headByte[0]; byte 3 is overwritten with the request type before each use, and
	 * RecvThread reads that byte to decide how to parse the next reply.
	 */
	public static byte[] headByte={BCHEERS, 0x00,(byte)0x8a,0x00};//服务器数据请求包头
	
	private SendThread sThread;
	private RecvThread rThread;
	
	public static byte[] sendSongNo={0x0A, 0x00, (byte)0x8A, (byte)0xF2,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	public static byte[] deleteSongNo={0x0A, 0x00, (byte)0x8A, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};//删除点歌
	
	/**
	 * Set by RecvThread on every received datagram; SendThread treats more than 1500 ms without
	 * one as a lost drink connection.
	 */
	public static long lastRecvTime=0;
	
	/**
	 * Static handle to the running instance, set in onCreate and cleared in onDestroy.
	 */
	public static SysService gService=null;
	/**
	 * Returns the service object itself, so in-process clients can call putTask directly.
	 */
	public class LocalBinder extends Binder{
		public SysService getService(){
			return SysService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}
	/**
	 * Only builds the threads; they are started in onStart, after the sockets exist.
	 */
	public void onCreate(){
		super.onCreate();
		sThread=new SendThread();
		sThread.setPriority(Thread.MAX_PRIORITY);
		rThread=new RecvThread();
		rThread.setPriority(Thread.MAX_PRIORITY);
		gService=this;
	}
	/**
	 * If binding either socket throws, the exception is printed and the threads are still started;
	 * isAlive keeps a repeated start request from starting a running thread again.
	 */
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		try {
			dsRecv=new DatagramSocket(7013);// 接收消息端口
			// The 300 ms timeout makes receive return regularly, so RecvThread can see exit_flag
			// and count silent periods during a room search.
			dsRecv.setSoTimeout(300);
			dsSend=new DatagramSocket();// 发送消息
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if(!sThread.isAlive())sThread.start();
		if(!rThread.isAlive())rThread.start();
	}
	
	public byte[] getTask(){
		return taskQueue.size()==0?null:taskQueue.poll();
	}
	public void putTask(byte[] data){
		taskQueue.offer(data);//放到尾行后
	}
	
	/**
	 * Each thread notices exit_flag within one sleep of 200 ms or one receive timeout of 300 ms,
	 * and the sockets are closed only after both joins return.
	 */
	public void onDestroy(){
		super.onDestroy();
		sThread.exit_flag=true;
		rThread.exit_flag=true;
		try {
			sThread.join();
			rThread.join();
			if(dsSend!=null){
				dsSend.close();
				dsSend=null;
			}
			if(dsRecv!=null){
				dsRecv.close();
				dsRecv=null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gService=null;
		Log.i(TAG, "onDestroy");
	}
	
	/**
	 * Counts receive timeouts while rooms are known in state 0; only the local command 59 resets
	 * it.
	 */
	private int failedRecvRoomCnt=0;
	/**
	 * Counts search replies; it is only incremented and reset here.
	 */
	private int searchedRoomsCnt=0;
	class SendThread extends Thread{
		public volatile boolean exit_flag=true;
		private int loopCount=1;//not 0: searchRoomStartCnt 0 means the search has not started
		
		/**
		 * Each pass handles the current state, then increments loopCount and sleeps 200 ms, so a
		 * difference in loopCount measures time, for example 15 steps equal 3 s.
		 */
		public void run(){
			setName("SendThread");
			exit_flag=false;
			while(!exit_flag){
				// Connected state: queued tasks are sent, the drink sub-state advances, or
				// periodic status queries are queued.
				if(Common.ctlRequestDegree==4){
					//wifi drink connect
					if(Common.drinkDegree==0){
						sendByte=getTask();//队列中是否有任务: taken only when it can be sent, so it waits meanwhile
						if(sendByte!=null){
							try{
								// The task is already dequeued, so when Wi-Fi is not connected it
								// is dropped and only a notice is posted.
								ConnectivityManager conMan=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				                NetworkInfo.State state=conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				                if(!state.equals(NetworkInfo.State.CONNECTED)){
				                	Common.getInstance(null).sendMessage(R.string.wifi_disable,null);
				                }else{
				                	// Tasks whose first byte is 2 are local commands chosen by
				                	// byte 1; every other task is a packet whose first byte is its
				                	// own length.
				                	if(sendByte[0]==2){//网络点歌申请
				                		Log.i(TAG, "byte 1 = "+sendByte[1]);
				                		if(sendByte[1]==9){//请求下载收藏列表
				                			// Stays -1 when ktv_mode is neither 1 nor 2, which
				                			// leads to the failure notice; results 1 and 4 post
				                			// nothing.
				                			int result=-1;
			                				if(Common.ktv_mode==1){
			                					result=Command.netModeReadFile("/mnt/vod_800s/collection/love"+Common.myColRegNo+".txt",false);
			                				}else if(Common.ktv_mode==2){
			                					result=Command.netModeReadFile("vod/collection/love"+Common.myColRegNo+".txt",false);
			                				}
				                			if(result==0){
				                				try {
				                					// The downloaded list is read back from tmp.txt
				                					// under Common.inandon_dir with one read into a
				                					// buffer sized to the file length.
				                					File tmpf=new File(Common.inandon_dir+"tmp.txt");
				                					Common.tmpSongArr=new byte[(int)tmpf.length()];
				                					FileInputStream inputStream=new FileInputStream(tmpf);
				                					inputStream.read(Common.tmpSongArr);
				                					Convert.convertKoreanToUnicode(Common.tmpSongArr);
				                					inputStream.close();
				                					// Only whole items count; with a file of 250 bytes
				                					// and an item size of 100, for example, the count is
				                					// 2 and the last 50 bytes are ignored.
				                					Common.tmpSongArrCnt=Common.tmpSongArr.length/Constant.SONG_ITEM_SIZE;
				                					Common.filterLength=0;
				                					Common.firResultCnt=0;
				                					
				                					Common.gTempArr=Common.tmpSongArr;
				                					//result data initialization
				                					Common.firResultArr=new int[Common.tmpSongArrCnt];
				                					// With no filter applied, every position maps to
				                					// itself, so the result list is 0, 1, …, count-1.
				                					for(int position=0;position<Common.tmpSongArrCnt;position++){
				                						Common.firResultArr[Common.firResultCnt++]=position;
				                					}
				                					tmpf.delete();
				                					
				                					Message msg=Message.obtain();
				                					msg.what=38;
				                					msg.arg1=9;
				                					Common.getInstance(null).sendMessage(msg);
				                				} catch (IOException e) {
				                					e.printStackTrace();
				                				}
				                			}else if(result==1||result==4){
				                				
				                			}else{
				                				Common.getInstance(null).sendMessage(R.string.failed_to_update_file,null);
				                			}
				                		}else if(sendByte[1]==17){//upload the collection list without the item at the given position
				                			// Builds a list one item shorter without the item at
				                			// position: items before it keep their slot, later
				                			// items move down one slot, so with 3 items and
				                			// position 1 the new list is old item 0 then old item
				                			// 2.
				                			byte[] cloSongArr=new byte[(Common.tmpSongArrCnt -1)*Constant.SONG_ITEM_SIZE];
				                			int position=Convert.byteConvertInt(sendByte, 2);
				                			Log.i(TAG, "position = "+position);
				                			for(int i=0;i<Common.tmpSongArrCnt -1;i++){
				                				int k=i*Constant.SONG_ITEM_SIZE;
				                				if(i<position){
				                					for(int j=0;j<Constant.SONG_ITEM_SIZE;j++){
				                						cloSongArr[k+j]=Common.tmpSongArr[k+j];
				                					}
				                				}else{
				                					for(int j=0;j<Constant.SONG_ITEM_SIZE;j++){
				                						cloSongArr[k+j]=Common.tmpSongArr[k+Constant.SONG_ITEM_SIZE+j];
				                					}
				                				}
				                			}
				                			String strpath;
				                			if(Common.ktv_mode==1){
				                				strpath="/mnt/vod_800s/collection/love"+Common.myColRegNo+".txt";
				                			}else{
				                				strpath="vod/collection/love"+Common.myColRegNo+".txt";
				                			}
				                			// After a good upload, {2,9} is queued to download the
				                			// list again; on failure the notice carries the first
				                			// SONGNO_SIZE bytes of the removed item.
				                			if(Command.netModeSendFile(cloSongArr, 0, cloSongArr.length, strpath, 10004)){
				                				putTask(new byte[]{2,9});//request the newest collection list
				                			}else{
				                				Common.getInstance(null).sendMessage(R.string.failed_to_collect,new String(Common.tmpSongArr,position*Constant.SONG_ITEM_SIZE,Constant.SONGNO_SIZE));
				                			}
				                		}else if(sendByte[1]==18){//upload the given data to the collection list
				                			String strpath;
				                			if(Common.ktv_mode==1){
				                				strpath="/mnt/vod_800s/collection/love"+Common.myColRegNo+".txt";
				                			}else{
				                				strpath="vod/collection/love"+Common.myColRegNo+".txt";
				                			}
				                			// Uploads the task bytes after its 2-byte command
				                			// header; the list is downloaded again only after a
				                			// good upload.
				                			if(Command.netModeSendFile(sendByte, 2, sendByte.length-2, strpath,10007 )){
				                				Common.getInstance(null).sendMessage(R.string.collected,null);
				                				putTask(new byte[]{2,9});//request the newest collection list 
				                			}
				                		}else if(sendByte[1]==19){//down load singer photo
				                			Common.getInstance(null).dlSingerIcon();
				                		}else if(sendByte[1]==59){//重置手机APK
				                			// Clears the server address and switches to mode 2
				                			// only if getNetServerIp finds one; resetting the
				                			// counters and returning to state 0 makes the next
				                			// pass start a fresh room search.
				                			Common.n_server_ip=null;
				                			if(Common.getInstance(null).getNetServerIp()!=null){
				                				Common.ktv_mode=2;
				                			}
				                			Common.use_songs=3;
				                			
				                			failedRecvRoomCnt=0;
				                			Common.searchRoomStartCnt=0;
				                			searchedRoomsCnt=0;
				                			Common.ctlRequestDegree=0;
				                		}else if(sendByte[1]==58){
				                			// Posts a progress message, runs checkSongUpdate on
				                			// this thread, then reports success only when some
				                			// singers were loaded.
				                			Message msg=Message.obtain();
			                				msg.what=13;
			                				msg.arg1=1;
			                				msg.arg2=R.string.update_song_file;
			                				Common.getInstance(null).sendMessage(msg);
			                				Common.use_songs=3;
			                				Common.getInstance(null).checkSongUpdate();
			                				if(Common.singerArrCnt>0){
			                					Common.getInstance(null).sendMessage(R.string.finished_to_update_songfile,null);
			                				}else{
			                					Common.getInstance(null).sendMessage(R.string.failed_to_update_file,null);
			                				}
			                				Common.ifFirstEnter=false;
				                		}else if(sendByte[1]==64 && Common.testNewIPStartTime==0){
				                			byte[] sendbt={BCHEERS,0x00,(byte)0x8a,BSTATUS_QUERY};
				                			String ip=new String(Common.networkTestIP,0,Common.networkTestIP.length,"gbk");
				                			Common.testNewIPStartTime=System.currentTimeMillis();//before the send: the answer may come at once
				                			dsSend.send(new DatagramPacket(sendbt,
				                					sendbt.length,InetAddress.getByName(ip), server_port));							
				                		}
				                	}else{
				                		if(sendByte[3]!=BSTATUS_QUERY){
				                			Log.i(TAG, "send message "+sendByte[3]);		                			
				                		}
				                		// The packet length is taken from byte 0, so a task must
				                		// carry its total length there, as headByte does with 4.
				                		dsSend.send(new DatagramPacket(sendByte, sendByte[0], 
				                				InetAddress.getByName(Common.s_server_ip), server_port));
				                		// After playback, mute, guide or volume commands, a status
				                		// query is queued; because headByte[3] becomes
				                		// BSTATUS_QUERY, RecvThread parses the next reply as
				                		// status.
				                		if(sendByte[3]==BPAUSE || sendByte[3]==BMUTE
				                			|| sendByte[3]==BGUIDE	|| sendByte[3]==BVOLUME_ADD	||sendByte[3]==bVOLUME_REDUCE){
				                			
				                			headByte[3]=BSTATUS_QUERY;
				                			putTask(headByte);
				                		}
				                	}
				                }
							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else if(Common.testNewIPStartTime!=0){
							// With an empty queue, a pending address test fails once 3000 ms have
							// passed since it was sent.
							if(System.currentTimeMillis()-Common.testNewIPStartTime>=3000){
								Common.getInstance(null).sendMessage(R.string.dimen_ip_test_failed,null);
								Common.testNewIPStartTime=0;
							}
						}else{
							// Every 10th idle pass, about every 2 s, a status query is queued,
							// except on first entry or in mode 3.
							if(!Common.ifFirstEnter && loopCount%10==0 && Common.ktv_mode!=3){
								headByte[3]=BSTATUS_QUERY;
								putTask(headByte);
							}	
						}
						
					}else if(Common.drinkDegree==1){
						// Sends request type 0x40 as a 4-byte header and moves to drink state 2,
						// remembering the loop count; a failed send returns to state 0.
						headByte[3]=(byte)0x40;
						try {
							Common.drinkEnterWaitCnt=loopCount;
							Common.drinkDegree=2;//before the send: the answer may come at once
							dsSend.send(new DatagramPacket(headByte, headByte[0],
									InetAddress.getByName(Common.s_server_ip), server_port));
							
						}catch (UnknownHostException e) {
							e.printStackTrace();
							Common.drinkDegree=0;
							Common.getInstance(null).sendMessage(R.string.send_request_failed,null);
						} catch (IOException e) {
							e.printStackTrace();
							Common.drinkDegree=0;
							Common.getInstance(null).sendMessage(R.string.send_request_failed,null);
						}		
					}else if(Common.drinkDegree==2){
						// More than 15 passes, about 3 s, without an accepting reply ends the
						// attempt.
						if(loopCount-Common.drinkEnterWaitCnt>15){
							Common.drinkDegree=0;
							Common.getInstance(null).sendMessage(R.string.connect_drink_timeout,null);
						}
					}else if(Common.drinkDegree==3){
						long curTime=System.currentTimeMillis();
						// Continue skips the sleep, so the next pass runs at once with drinkDegree
						// 0.
						if(curTime-lastRecvTime>1500){
							Common.drinkDegree=0;
							Common.getInstance(null).sendMessage(R.string.disconnect_from_drink,null);						
							continue;
						}
					}	

				//search rooms and be connected to server
				}else if(Common.ctlRequestDegree==3){//waiting time is 200ms*12=2.4s
					// On timeout a first entry returns to state 1 to request the room again;
					// otherwise the old connection state 4 is restored.
					if(verifWaitCnt==0){
						verifWaitCnt=loopCount;
					}
					if(loopCount-verifWaitCnt>12){
						if(Common.ifFirstEnter){
							Message msg=Message.obtain();
							msg.what=37;
							msg.arg1=23;
							Common.getInstance(null).sendMessage(msg);
							Common.ctlRequestDegree=1;
						}else{
							Common.ctlRequestDegree=4;
						}
						Common.getInstance(null).sendMessage(R.string.wait_verif_timeout,null);
						verifWaitCnt=0;
					}
				}else if(Common.ctlRequestDegree==2){
					// Waits until a 5-byte verification is set, then sends the header followed by
					// those bytes as a 9-byte packet; headByte[3] is set only so RecvThread parses
					// the reply as a verification result.
					if(Common.verification!=null){
						String ip=Common.ktvArray.get(Common.roomId);
						byte[] send={9,0x00,(byte)0x8a,BSENDVERI,0,0,0,0,0};
						headByte[3]=BSENDVERI;
						send[0]=(byte)send.length;
						send[4]=Common.verification[0];
						send[5]=Common.verification[1];
						send[6]=Common.verification[2];
						send[7]=Common.verification[3];
						send[8]=Common.verification[4];
						verifWaitCnt=0;
						Common.ctlRequestDegree=3;//before the send: the answer may come at once
						try {
							dsSend.send(new DatagramPacket(send, send.length, InetAddress.getByName(ip), server_port));
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				}else if(Common.ctlRequestDegree==1){//随机获得到rooms列表后建立连接，发消息
					// Clears any old verification so state 2 waits for a new one. A room request
					// goes out only once a room is chosen, and a failed send stays in state 1 to
					// retry on the next pass.
					Common.verification=null;
					Common.searchRoomStartCnt=0;
					if(Common.roomId!=-1){
						headByte[3]=BCTLROOM;
						try {
							String ip=Common.ktvArray.get(Common.roomId);
							dsSend.send(new DatagramPacket(headByte, headByte.length, InetAddress.getByName(ip), server_port));
							Common.ctlRequestDegree=2;
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}else if(Common.ctlRequestDegree==0){
					// Before a search starts, diffCount equals loopCount, so the first broadcast
					// waits for a multiple of 5. Starting at pass 20, broadcasts go out at 20, 25
					// and 30, and at pass 35 (diffCount 15) an empty room list ends the search.
					int diffCount=loopCount-Common.searchRoomStartCnt;//15*200=3s
					if(Common.searchRoomStartCnt==0 || diffCount<15){
						if(diffCount%5==0){
							// Each broadcast clears the room list and the chosen room, so only
							// replies to the latest broadcast are kept.
							if(Common.ktvArray==null){
								Common.ktvArray=new ArrayList<String>();
							}else{
								Common.ktvArray.clear();
							}
							Common.roomId=-1;
							//send local broadcast message for searching logged rooms.
							String ip=Common.getInstance(null).getLocalIP();
							if(ip==null)ip=Common.getInstance(null).getLocalIpAddress();
							Log.i(TAG, "ip = "+ip);
							if(ip!=null){
								// Replaces the last octet of the local address with 255 to form
								// the subnet broadcast address, for example a.b.c.d becomes
								// a.b.c.255.
								String[] ipparts=ip.split("\\.");
								String broadAddr=new StringBuilder(ipparts[0]).append(".").append(ipparts[1]).append(".").append(ipparts[2]).append(".").append("255").toString();
								Log.i(TAG, "broadcast addr = "+broadAddr);
								try {
									headByte[3]=BQUERY_KTVMACTION;
									DatagramPacket  packet=new DatagramPacket(headByte,headByte[0],  InetAddress.getByName(broadAddr), server_port);  
							        // A separate socket is opened and closed for each broadcast.
							        MulticastSocket  ms= new MulticastSocket();  
							        ms.send(packet);  
							        ms.close(); 
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(Common.searchRoomStartCnt==0){
								Common.searchRoomStartCnt=loopCount;
							}
						}
					}else if(Common.ktvArray==null || Common.ktvArray.size()==0){
						if(Common.ifFirstEnter){
							Message msg=Message.obtain();
							msg.what=37;
							msg.arg1=62;
							msg.arg2=R.string.cannot_find_rooms;
							Common.getInstance(null).sendMessage(msg);
						}else{
							Common.getInstance(null).sendMessage(R.string.search_room_timeout,null);
						}
						// Returns to the connected state even though no room was found, so normal
						// work resumes.
						Common.ctlRequestDegree=4;
						
						Common.searchRoomStartCnt=0;
					}
				}
				try {
					loopCount++;
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Receives server replies and updates Common state; it reads headByte, which SendThread
	 * writes, to know which reply it is waiting for.
	 */
	class RecvThread extends Thread{
		public volatile boolean exit_flag=true;
		private byte[] recvByte=null;
		private DatagramPacket dp;
		
		public void run(){
			setName("RecvThread");
			// A 1608-byte buffer reused for every datagram; longer datagrams are cut to its size,
			// and bytes past a shorter datagram keep earlier contents.
			recvByte=new byte[1024+8+8+8+32+256+256+16];
			exit_flag=false;
			while(!exit_flag){
				try{
					dp = new DatagramPacket(recvByte,  recvByte.length);
					dsRecv.receive(dp);
					
					// Status replies and types 0xA0 and 0xA1 are received too often to be logged.
					if(recvByte[3]==BSTATUS_QUERY||recvByte[3]==(byte)0xA0||recvByte[3]==(byte)0xA1){
						
					}else{
						Log.i(TAG, "recevied dp = "+recvByte[0]+":"+recvByte[1]+":"+recvByte[2]+":"+recvByte[3]+":"+recvByte[4]);
					}
					lastRecvTime=System.currentTimeMillis();
					
					// During an address test, a datagram whose sender address string matches
					// networkTestIP makes that address the server. The character after the second
					// space in dimenInfo selects the mode: for "x y S…" it is 'S' and the mode is
					// 1, otherwise 2. Continue then skips the reply dispatch.
					if(Common.testNewIPStartTime!=0){
						String ip=dp.getAddress().getHostAddress();
						byte[] arr=ip.getBytes();
						if(arr.length==Common.networkTestIP.length && 
								Convert.isEqualBytes(arr, 0, Common.networkTestIP, 0, arr.length)){
							Common.testNewIPStartTime=0;//stop the counting.
							
							Common.s_server_ip=   new String(Common.networkTestIP,0,Common.networkTestIP.length,"gbk");
							
							int size=Common.dimenInfo.length;
							int cnt=0;
							for(int i=0;i<size;i++){
								if(Common.dimenInfo[i]==' '){
									cnt++;
									if(cnt==2){
										if(Common.dimenInfo[i+1]=='S'){
											Common.ktv_mode=1;
										}else{
											Common.ktv_mode=2;
											Common.n_server_ip="192.168.1.99";
										}
									}
								}
							}
							
							Message msg=Message.obtain();
							msg.what=37;
							msg.arg1=61;
							Common.getInstance(null).sendMessage(msg);
							continue;
						}
					}
					
					// Dispatches on the type last sent, not the reply's type; each case also
					// checks the reply code and type bytes, so mismatched replies are ignored.
					switch(headByte[3]){
						case BQUERY_KTVMACTION:
							if(recvByte[2]==BREPLY_CODE && recvByte[3]==BQUERY_KTVMACTION){
								searchedRoomsCnt++;
								String ip=dp.getAddress().getHostAddress();
								Log.i(TAG, "************************searched : "+ip);
								
								// A search reply moves modes 0 and 3 to mode 1.
								if(Common.ktv_mode==0 || Common.ktv_mode==3){
									Common.ktv_mode=1;
								}
								
								//a reply marked "XXXX" switches to mode 2
								if(recvByte[4]=='X' && recvByte[5]=='X' && recvByte[6]=='X' 
										&& recvByte[7]=='X'){
									// The first sender marked XXXX becomes n_server_ip, and the
									// break keeps that sender out of the room list.
									if(Common.n_server_ip==null){
										Common.n_server_ip=ip;
									}
									Common.ktv_mode=2;
									break;
								}
								
								// Inserts each new address in ascending string order without
								// duplicates; both branches do the same thing, and string order
								// puts a last octet of "10" before "2".
								if(!Common.ktvArray.contains(ip)){
									if(Common.ifFirstEnter){
										int i = 0; 
										for( i= 0; i < Common.ktvArray.size(); i++){ 
											String s=Common.ktvArray.get(i);
											if(ip.compareTo(s)<0){
												break;
											}
										}
										Common.ktvArray.add(i,ip);
									}else{
										int i=0;//sorting
										for(;i<Common.ktvArray.size();i++){
											String s=Common.ktvArray.get(i);
											if(ip.compareTo(s)<0){
												break;
											}
										}
										Common.ktvArray.add(i,ip);
									}
								}
							}
							break;
						case BSENDVERI:
							// Accepted only while state 3 is waiting, so a reply after the timeout
							// is ignored. Values 1 and 2 connect to the chosen room; any other
							// value clears the verification and returns to state 2 to wait for a
							// new one.
							if(recvByte[2]==BREPLY_CODE && recvByte[3]==BSENDVERI){
								if(Common.ctlRequestDegree==3){
									if(recvByte[4]==1||recvByte[4]==2){	//check the authority of the password
										Common.ctlRequestDegree=4;
										
										String ip=Common.ktvArray.get(Common.roomId);
										Common.s_server_ip=ip;
										Common.ifRoomChanged=true;
										Message msg=Message.obtain();
										msg.what=37;
										msg.arg1=61;
										Common.getInstance(null).sendMessage(msg);
									}else{
										Message msg=Message.obtain();
										msg.what=37;
										msg.arg1=24;
										msg.arg2=R.string.error_verification;
										Common.getInstance(null).sendMessage(msg);
										Common.verification=null;
										Common.ctlRequestDegree=2;
									}
								}
							}
							break;
						case 0x40:
							// Only a reply in drink state 2 counts; byte 4 equal to 1 connects,
							// any other value is a refusal.
							if(recvByte[2]==BREPLY_CODE && recvByte[3]==0x40 && Common.drinkDegree==2){
								if(recvByte[4]==1){
									Common.drinkDegree=3;
									Common.getInstance(null).sendMessage(R.string.driink_connect_succeed,null);
									Message msg=Message.obtain();
									msg.what=37;
									msg.arg1=9;
									Common.getInstance(null).sendMessage(msg);
								}else{
									Common.drinkDegree=0;
									Common.getInstance(null).sendMessage(R.string.drink_server_refuse,null);
								}
							}
							break;
						case BSTATUS_QUERY:
							// The payload after the 4-byte header, sized from the datagram length,
							// is passed on as "arg0".
							if(dp.getLength()>=4 && recvByte[2]==BREPLY_CODE && recvByte[3]==BSTATUS_QUERY){
								Log.i(TAG, "dp.length : "+dp.getLength());
								int length=dp.getLength()-4;
								Message msg=Message.obtain();
								msg.what=37;
								msg.arg1=63;
								Bundle b=new Bundle();
								byte[] by=new byte[length];
								System.arraycopy(recvByte, 4, by, 0, length);
								b.putByteArray("arg0", by);
								msg.setData(b);
								Common.getInstance(null).sendMessage(msg);
							}
							break;
						case BSELECTEDSONGS:
						case BPLAYEDSONGS:
							if(recvByte[2]==BREPLY_CODE && (recvByte[3]==BSELECTEDSONGS_REPLY || recvByte[3]==BPLAYEDSONGS_REPLY)){
								Log.i("Selectedsong---------------", "data : "+recvByte[0]+" : "+recvByte[1]);
								// The length is little-endian in bytes 0 and 1, for example 0x10
								// and 0x01 give 16 + 256 = 272. It is capped at 200 song numbers
								// plus the header and at the buffer size, and anything shorter
								// than the header is dropped.
								int len1=Convert.byteToInt(recvByte[0]);
								int len2=Convert.byteToInt(recvByte[1]);
								int len=len1+len2*256;
								if(len>4+Constant.SONGNO_SIZE*200){
									len=4+Constant.SONGNO_SIZE*200;
								}
								if(len>recvByte.length){
									len=recvByte.length;
								}
								if(len<4){
									break;
								}
								byte[] by=new byte[len-4];
								for(int i=0;i<by.length;i++){
									by[i]=recvByte[4+i];
								}
								Message msg=Message.obtain();
								msg.what=38;
								msg.arg1=1;
								Bundle b=new Bundle();
								b.putByteArray("songNo", by);
								msg.setData(b);
								Common.getInstance(null).sendMessage(msg);
							}
							break;
						default:
							break;
					}
				}catch(IOException e){
					// Only timeouts are acted on; other I/O errors are printed and receiving
					// continues.
					if(e.getClass()==SocketTimeoutException.class){
						if(Common.ctlRequestDegree==0 && Common.ktvArray!=null && Common.ktvArray.size()>0){
							// While rooms are known in state 0, the 32nd counted timeout moves on.
							// If the only room found is the current server, the client returns to
							// state 4; otherwise it goes to state 1. The counter is not reset
							// here, so every later qualifying timeout acts at once.
							if(failedRecvRoomCnt++>30){
								if(Common.ktvArray.size()==1 && Common.s_server_ip!=null 
										&& Common.s_server_ip.equals(Common.ktvArray.get(0))){
									Common.getInstance(null).sendMessage(R.string.no_other_rooms,null);
									Common.ctlRequestDegree=4;
								}else{
									Message msg=Message.obtain();
									msg.what=37;
									msg.arg1=23;
									Common.getInstance(null).sendMessage(msg);
									Common.ctlRequestDegree=1;
								}
							}
						}
					}
				}
			}
		}
	}
}
