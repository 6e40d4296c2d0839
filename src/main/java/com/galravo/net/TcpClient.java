/*
 * Runs a TCP client on its own thread that logs into a room server and then exchanges
 * length-prefixed packets whose 4-byte head holds a flag byte, a type byte and the body length at
 * offset 2. run connects, sends the login, starts a sender thread that drains two syncBuf queues
 * (control, text and audio first, video second), and itself reads packets and dispatches each
 * through onFrame. Capture objects call back into sendVideoHead, sendVideo and sendAudio to queue
 * outgoing media, while incoming media goes to H264Player and AacPlayer slots chosen by user id.
 * The shared bRun flag ends both loops, and the m_fileLock write lock guards the player slots, the
 * recorder and the file-transfer buffer across the UI and network threads.
 */
package com.galravo.net;

import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.video.AacPlayer;
import com.dalravik.video.AudioRecorder;
import com.dalravik.video.H264Player;
import com.dalravik.video.VideoRecorder;
import com.galravo.client.MainActivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance serves one connection: construct it, call initvideo, start the thread, and end it
 * with closeAll.
 */
public class TcpClient extends Thread {
	String mip;
	int mport;
	String muser;
	public String mpwd;
	public Socket client;
	/**
	 * Holds the low 16 bits of the version field from the login reply.
	 */
	public int m_nVersion = 0;
	/**
	 * Cleared on connect failure, on the server's exit notice for our own id, and by closeAll;
	 * both loops stop when it turns false.
	 */
	public boolean bRun;
	Thread mSendThread = null;
	/**
	 * One player per view slot. An nUserID of 0 marks a free slot; otherwise it holds the full
	 * index from GET_VIDEOAUDIO, with the slot bits above USERID_BIT and the user id below them.
	 */
	public H264Player [] m_video;
	int m_nsf;
	/**
	 * m_loginid is the id from the login reply and goes into outgoing text packets; m_roomIndex is
	 * written into byte 0 of every audio packet.
	 */
	int m_loginid,m_roomIndex;
	public int m_nID,m_nType,m_roomSize;
	public String m_strNick;
	SurfaceHolder []m_sfh;
	Surface m_sf;
	MainActivity parent;
	/**
	 * m_sendBuf (64 KB) carries control, text and audio packets, and m_videoBuf (1 MB) carries
	 * video; the sender always drains m_sendBuf first.
	 */
	syncBuf m_videoBuf,m_sendBuf;
	OutputStream mos = null;
	/**
	 * Millisecond time of the last video-queue clear, so a key frame clears the queue at most once
	 * every 2 seconds.
	 */
	long ltimeClear = 0;
	String TAG = "TcpClient";
	int []gmp4samples = {0,0,0,48000,44100,32000,24000,22050,16000,12000,11025,8000,0,0,0,0};
	VideoRecorder m_videoRec;
	AacPlayer m_audio[];
	/**
	 * m_nFileRecv counts the bytes of the current document copied so far, and m_nFileAll is the
	 * size announced in its start packet.
	 */
	int m_nFileRecv,m_nFileAll;
	public int mroomid;
	/**
	 * Incremented for each audio packet and sent as one byte, so the value on the wire wraps after
	 * 255.
	 */
	char m_audioSeq;
	/**
	 * Copy of the DOCUMENT_START packet; its int at offset 4 keeps the announced size, which
	 * completion checks compare against m_nFileRecv.
	 */
	byte []m_bfileHead;
	AudioRecorder m_audioRec;
	byte []m_bufFile;
	ReadWriteLock m_fileLock;
	long m_ltimeNotify;
	public boolean m_bPause;
	/**
	 * Sequence of the last video chunk the sender took, compared with the queue's own sequence in
	 * bBlockVideo.
	 */
	byte m_bSendVSeq;
	/**
	 * Caps both the number of view slots and the number of audio players.
	 */
	static final int maxvideo = 10;
	/**
	 * Only stores parameters and creates the queues; the socket is opened later in run.
	 */
	public TcpClient(String ip,int port,MainActivity ui,int roomid,String user,String pwd) {
		mip = ip;mport = port;
		parent = ui;
		mroomid = roomid;
		muser = user; mpwd = pwd;
		bRun = true;
		m_audioSeq = 0;
		m_sendBuf = new syncBuf(64*1024,"sendTxtA");
		m_videoBuf = new syncBuf(1024*1024,"SendV");
		m_fileLock = new ReentrantReadWriteLock();
		m_video = null;
	}
	
	/**
	 * Players are created only on the first call, so later calls swap the holders and surface but
	 * keep the existing players; sfh must have at least nsf entries after clamping to maxvideo.
	 */
	public void initvideo(SurfaceHolder []sfh,int nsf,Surface sf) {
		if(nsf > maxvideo) nsf = maxvideo;
		m_sfh = sfh; m_nsf = nsf; m_sf = sf;
		if(m_video == null) {
			m_video = new H264Player[m_nsf];
			for(int i=0;i < m_nsf;i++) {
				m_video[i] = new H264Player();
				m_video[i].parent = parent;
				m_video[i].initvideo(m_sfh[i].getSurface());
			}
		}
	}
	public void run() {
		try {
			client = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(mip,mport);
			// connect is called with no explicit timeout; the showMessage argument 0, 1 or 2 tells
			// the UI which step failed.
			client.connect(sockaddr); 
		}catch (UnknownHostException e) {  
			showMessage(inc.MSG_CONNECTErr,0);
			bRun = false;
			return;
		}catch (IOException ie) {
			showMessage(inc.MSG_CONNECTErr,1);
			bRun = false;
			return;
		}

		showMessage(inc.MSG_CONNECT,0);
		try {
			client.setKeepAlive(true);
			// Reads below start only after available() reports bytes, so this timeout rarely comes
			// into play.
			client.setSoTimeout(3000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
        
		InputStream ins = null;
		try {
			 ins = client.getInputStream();
			 mos = client.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(ins == null || mos == null){
			showMessage(inc.MSG_CONNECTErr,2);
			return;
		}
        // Buffer for the login packet only; enterRoom has already reported the error when it
        // returns 0.
        byte []buf = new byte[16*64];
        int slen = enterRoom(buf,mroomid);
        if(slen == 0) {
        	return;
        }
        try {
			mos.write(buf,0, slen );
		} catch (IOException e1) {
			e1.printStackTrace();
			showMessage(inc.MSG_CONNECTErr,2);
			return;
		}

        showMessage(inc.MSG_SENDLOGINOK,0);
        // Audio players exist only after the login is sent, which is why the SEND_AUDIO handler
        // checks m_audio for null.
        m_audio = new AacPlayer[maxvideo];
        for(int i=0;i < maxvideo;i++)
        	m_audio[i] = new AacPlayer(parent);
        // Both descriptors point at the same 64 KB buffer, so a packet taken from either queue is
        // written from offset 0 in a single write.
        mSendThread = new Thread(){
			@Override
			public void run() {
				byte []buf = new byte[1024*64];

				userData videoD = new userData();
				videoD.buffer = buf;  
				videoD.nSize = 1024*64;  
				videoD.nPos = 0;  
				videoD.nTo = 0;  
				videoD.bSeq = 0;  

				userData userD = new userData();
				userD.buffer = buf;  
				userD.nSize = 1024*64;  
				userD.nPos = 0;  
				userD.nTo = 0;  
				userD.bSeq = 0;  

				int slen1 = 0;
				while (bRun && !isInterrupted() && client.isConnected()) {
					int nPos = userD.nPos;
					// 先发文本/音频，再发视频
					if (slen1 == 0) {
						slen1 = m_sendBuf.GetData(userD);
						if (slen1 == 0) {
							slen1 = m_videoBuf.GetData(videoD);
							// Records the sequence of the video chunk just taken so bBlockVideo
							// can tell whether the sender has caught up.
							if (m_bSendVSeq != videoD.bSeq)
								m_bSendVSeq = videoD.bSeq;
						}
					}
					// Empty queues loop straight back to polling; a negative size is logged and
					// dropped.
					if(slen1 <= 0) {
						if (slen1 < 0) Log.e(TAG,">>Errsize " +  slen1 + "/" + nPos);
						continue;
					}
					try {
						mos.write(buf,0,slen1);
						slen1 = 0;
					} catch (EOFException eof) {
						Log.d("screenclient", "---EOFException");
						eof.printStackTrace();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}

				Log.e(TAG,"send thread end");
				// bRun still true means the loop ended on a write error or a lost connection, so
				// the socket is closed here and the receiving side meets the failure too.
				if(bRun) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mSendThread.start();
        
		// Reassembly buffer for one packet: iread counts the bytes gathered so far and ilen is the
		// full length including the 4-byte head.
		byte []head = new byte[1024*64];
		int iread = 0,ilen=0;
		long lastrecv = 0;
        while (!isInterrupted() && bRun && client.isConnected()) {
			boolean isNoData = true;
			
			try {
				int iret = ins.available();
				if (iret > 0) {
					isNoData = false;
					// 包头4字节，第2字节起为包体长度
					if (iread == 0 && iret >= 4) {
						// The head is read only once all 4 bytes are available, so it is never
						// split, while the body may arrive over several passes. For a body length
						// of 100, ilen is 104; if 60 bytes follow the head, iread reaches 64 and a
						// later pass reads the last 40.
						ins.read(head,0, 4);
						iread += 4;
						iret -= 4;
						ilen = inc.byte2short(head, 2) + 4;
					}
					if(iread >= 4) {
						int ineed = ilen - iread;
						if(ineed > iret) {
							if (iret > 0) {
								ins.read(head,iread, iret);
								iread += iret;
							}
						}else {
							ins.read(head,iread, ineed);
							iread += ineed;
						}
						if (iread == ilen) {
							onFrame(head,iread);
							iread = 0;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			
			//没收到消息，暂停50ms，空闲超过3秒发送心跳
			if(isNoData) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				// lastrecv is 0 until an idle period begins and is reset by any received data, so
				// the first idle pass only starts the timer and a heartbeat follows each further 3
				// seconds of silence.
				if (lastrecv == 0)
					lastrecv = System.currentTimeMillis();
				else {
					long ltime = System.currentTimeMillis();
					if (ltime - lastrecv > 3000) {
						lastrecv = ltime;
						sendEcho(false);
					}
				}
			}
			else lastrecv = 0;
		}

		// Releases only the players bound to a user when the loop ends.
		if(m_audio != null) {
			for(int i = 0;i < maxvideo;i++) {
				if(m_audio[i].nUserID != 0) {
					m_audio[i].releaseAac();
				}
			}
		}

		if(client != null) {
			try {
				client.close();
			} catch (EOFException eof) {
				eof.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			// No disconnect notice is shown when closeAll or an exit packet has already cleared
			// bRun.
			if(bRun) showMessage(inc.MSG_DISCONNECT,m_nID);
		}
		
		Log.d("screenclient", "-----end screen");

	}
	/**
	 * Builds the login packet in buf and returns its length, or 0 after reporting
	 * MSG_SENDLOGINERR.
	 */
	public int enterRoom(byte []buf,int roomid) {
		int ilen = 0;
		mroomid = roomid;

		int cameraNo = Camera.getNumberOfCameras();
		// The camera count sent to the server is at most 1 and is combined with the audio and
		// mobile-client bits in the flag word.
		if(cameraNo > 1) cameraNo = 1;
		if(cameraNo > 7) cameraNo = 7;
		ilen = inc.SendLogin(buf,muser,mpwd,
				cameraNo | inc.AUDIO_MASK | inc.UTYPE_MOBILE, 0, roomid, 0,mip);

		if(ilen == 0) {
			showMessage(inc.MSG_SENDLOGINERR,3);
		}
		
		return ilen;
	}
	
	public Boolean isServerClose(Socket socket){
        try{
            socket.sendUrgentData(0);//发送1个字节的紧急数据，默认情况下，服务器端没有开通Socket的紧急数据处理，不影响正常通信
            // Any exception from the urgent byte is taken as a closed connection.
            return false;
        }catch(Exception se){
            return true;
        }
    }
	/**
	 * Tells the capture side to hold back video while paused, or while at least 3 frames are
	 * queued and the queue's sequence is not the one the sender last took.
	 */
	public boolean bBlockVideo() {
		if(m_bPause) return true;

		return m_videoBuf.m_nFrame >= 3  && m_videoBuf.m_bSeq != m_bSendVSeq;
	}
	public void showMessage(int nWhat,int arg0)
	{
		parent.showMessage2(nWhat,arg0);
	}

	/**
	 * Hands over the finished document only when nID equals both the bytes received and the size
	 * in the stored start packet. For a fully received 5000-byte file, getFileBuffer(5000) returns
	 * the buffer, and any later call returns null because the buffer and count are cleared.
	 */
	public byte[] getFileBuffer(int nID) {
		byte []buf = null;
		m_fileLock.writeLock().lock();
		if(m_nFileRecv == nID && m_bfileHead != null && inc.byte2int(m_bfileHead, 4) == nID) {
			buf = m_bufFile;
			m_bufFile = null;
			m_nFileRecv = 0;
		}
		m_fileLock.writeLock().unlock();
		return buf;
	}

	/**
	 * For a free slot, hiding and re-showing the SurfaceView makes Android tear down and recreate
	 * its surface.
	 */
	public void checkReCreateView(SurfaceView []sfview,int uid) {
		if(uid >= 0 && uid < m_nsf) {
			m_fileLock.writeLock().lock();
			if(m_video[uid].nUserID == 0) {
				sfview[uid].setVisibility(SurfaceView.GONE);
	        	sfview[uid].setVisibility(SurfaceView.VISIBLE);
			}
			m_fileLock.writeLock().unlock();
		}
	}

	/**
	 * Dispatches one complete packet by the type in byte 1; types outside the document range go
	 * through the chain below, and document types are assembled into m_bufFile.
	 */
	void onFrame(byte []pinfo,int ilen) {
		int type = pinfo[1] & 0xff;
		if(type < inc.DOCUMENT_START || type > inc.DOCUMENT_END) {
			if(type == inc.VIDEO_AUDIO_HEAD) {
				int uid = inc.byte2int(pinfo, 4);
				// Media packets carrying our own id are ignored, so our own stream is never played
				// back.
				if(uid == m_nID) {
					Log.d(TAG,"收到自己的视频Head？");
					return ;
				}
				ilen -= 31;
				
				for(int i=0;i < m_nsf;i++) {
					if(m_video[i] == null) continue;
					if(m_video[i].nUserID == uid) {
						m_video[i].onHead(pinfo,ilen);
						break;
					}
				}
				return;
			}
			else if(type == inc.SEND_KEYVIDEO) {
				int uid = inc.byte2int(pinfo, 4);
				if(uid == m_nID) {
					Log.d(TAG,"收到自己的视频Key？");
					return ;
				}
				for(int i=0;i < m_nsf;i++) {
					if(m_video[i] == null) continue;
					if(m_video[i].nUserID == uid) {
						// Key frames and ordinary frames both reach the player as whole packets,
						// head included.
						m_video[i].saveFrame(pinfo,ilen);
						break;
					}
				}
				return ;
			}
			else if(type == inc.SEND_VIDEO) {
				int uid = inc.byte2int(pinfo, 4);
				if(uid == m_nID) {
					Log.d(TAG,"收到自己的视频？");
					return ;
				}
				for(int i=0;i < m_nsf;i++) {
					if(m_video[i] == null) continue;
					if(m_video[i].nUserID == uid) {
						m_video[i].saveFrame(pinfo,ilen);
						break;
					}
				}
				return;
			}
			else if(type == inc.MT_EXITUSER) {
				int uid = inc.byte2int(pinfo, 4);
				// An exit notice for our own id stops both loops, which also suppresses the
				// disconnect notice in run.
				if(uid == m_nID) {
					showMessage(inc.MSG_EXIT,m_nID);
					bRun = false;
				}
				return ;
			}
			else if(type == inc.SEND_AUDIO) {
				int uid = inc.byte2int(pinfo, 4);
				// Incoming audio is dropped while paused, and when no player is bound to the
				// sender.
				if(m_audio != null && !m_bPause) {
					for(int i=0;i < maxvideo;i++) {
						if(m_audio[i].nUserID == uid) {
							m_audio[i].putToPlay(pinfo, ilen, 0);
							break;
						}
					}
				}
				return;
			}
			else if(type == inc.MT_ECHO) {
				// Answers the server's heartbeat only when byte 0 holds the MAGIC value.
				if((pinfo[0] & 0xff) == inc.MAGIC) sendEcho(true);
				return;
			}
			else if(type == inc.USER_LOGINRET) {
				// The fixed part of the reply is 24 bytes: login id at 4, room index at 8, type at
				// 12, room size at 16 and version at 20, followed by a NUL-terminated nickname.
				if(ilen < 24) return ;
				m_loginid = inc.byte2int(pinfo, 4);
				m_roomIndex = inc.byte2WORD(pinfo, 8);
				m_nType = inc.byte2int(pinfo, 12);
				m_roomSize = inc.byte2WORD(pinfo, 16);
				int ver = inc.byte2int(pinfo, 20);
				// A login id of 0 means the login was refused; when the type is 0x0b, the version
				// field is taken as the room size instead.
				if(m_loginid == 0) {
					if(m_nType == 0x0b)
						m_roomSize = ver;
					else
						m_nVersion = ver & 0xffff;
					showMessage(inc.MSG_LOGINRETERR,m_nType & 0xff);
					return ;
				}else {
					m_nVersion = ver & 0xffff;
					Log.d(TAG, "loginret:" + m_roomIndex + " tp:" + m_nType + " size:" + m_roomSize + " ver:" + m_nVersion );
					// A room index of 0x100 requests the list with CMD_GETLIST instead of
					// completing entry.
					if(m_roomIndex == 0x100) {
						sendText("1",(byte)inc.CMD_GETLIST);
						return ;
					}
					else {
						int i = 24;
						// Scans for the NUL or the packet end; the loop leaves i as the absolute
						// stop offset, and subtracting 24 turns it into the nickname length.
						for(;i < ilen && pinfo[i] != 0;i++);
						i -= 24;
						try {
							m_strNick = new String(pinfo,24,i,"GBK");
							m_nID = m_loginid;

							showMessage(inc.MSG_LOGINRETOK,m_nID);

							// pinfo is reused as scratch space since the reply is no longer
							// needed: a 4-byte start packet is queued, then a 24-byte CTRL_USEUDP
							// packet with 12 at offset 4 and byte 8 zeroed.
							inc.sethead(pinfo,0, inc.MT_STARTCLASS, 0);
							m_sendBuf.SetData(pinfo, 4);

							inc.sethead(pinfo,0, inc.CTRL_USEUDP, 20);
		    	   	        inc.int2byte(pinfo, 4, 12);
		    	   	        pinfo[8] = 0;
							m_sendBuf.SetData(pinfo, 24);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
					return ;
				}
			}
			else if(type == inc.GET_VIDEOAUDIO) {
				// index packs a capture id above USERID_BIT and the user id below it; vtp holds
				// the video and audio flags, and vidx holds the slot the sender asked for.
				int index = inc.byte2int(pinfo, 8);
				int vtp = inc.byte2WORD(pinfo, 12);
				int vidx = pinfo[14] & 0xff;
				int vid = (char)(index >> inc.USERID_BIT);
				int dwUserId = inc.USERID_MASK & index;
				if((vtp & inc.VIDEO_MASK) != 0) {
					// Video off: our own slot is freed and the camera stopped, while a remote
					// stream just ends its receive. If no slot matches, i equals m_nsf in the
					// message.
					if((vtp & inc.VIDEO_ON) == 0) {
						int i = 0;
						for(;i < m_nsf;i++) {
							if(m_video[i].nUserID == index) {
								m_fileLock.writeLock().lock();
								if(dwUserId == m_nID) {
									m_video[i].nUserID = 0;
									stopVideo();
								}
								else
									m_video[i].endRecv();
								m_fileLock.writeLock().unlock();
								break;
							}
						}
						if(vid == inc.CAP_SV) {
							showMessage(inc.MSG_SCREENEND,i);
							// Setting AUDIO_MASK without AUDIO_ON makes the audio branch below
							// stop that user's audio along with the screen share.
							vtp |= inc.AUDIO_MASK;
						}else
							showMessage(inc.MSG_VIDEOEND,i << inc.USERID_BIT | dwUserId);
					}else {
						// Screen shares and out-of-range requests use the last slot. A user who is
						// not yet shown gets vidx if it is free, else the first free slot. For
						// example, with 4 slots and slot 1 requested but busy, vidx becomes 4 and
						// the search picks slot 2; if every slot is busy, nothing starts.
						if(vidx >= m_nsf || vid == inc.CAP_SV)
							vidx = m_nsf - 1;
						int i = 0;
						for(i = 0;i < m_nsf;i++) {
							if(m_video[i].nUserID == index)
								break;
						}
						if(i == m_nsf) {
							if(m_video[vidx].nUserID != 0)
								vidx = i;
							if(vidx == m_nsf) {
								for(i=0;i < m_nsf;i++) {
									if(m_video[i].nUserID == 0)
										break;
								}
								vidx = i;
							}
							i = vidx;
							if(vidx < m_nsf) {
								m_fileLock.writeLock().lock();
								if(dwUserId == m_nID) {
									m_video[vidx].nUserID = index;
									// For our own id the slot is reserved and the camera opened,
									// broadcasting unless VTYPE_NOCAST is set.
									startVideo(m_sfh[vidx],vidx,-1,(vtp & inc.VTYPE_NOCAST) == 0);
								}else {
									m_video[vidx].startRecv(index,false);
								}
								m_fileLock.writeLock().unlock();
							}
						}
						if(vid == inc.CAP_SV) {
							showMessage(inc.MSG_SCREENON,i);
							vtp |= inc.AUDIO_MASK | inc.AUDIO_ON;
						}else {
							// The message argument packs the slot number above USERID_BIT and the
							// user id below it.
							showMessage(inc.MSG_VIDEOOPEN,i << inc.USERID_BIT | dwUserId);
						}
					}
				}
				int showAudio = vtp & inc.AUDIO_ON;
				Log.d("Client","GET_VIDEOAUDIO: " + dwUserId + " index:" + vid + " audio:" + showAudio);
				if((vtp & inc.AUDIO_MASK) != 0) {
					// Our own audio flag starts or stops the microphone recorder.
					if(dwUserId == m_nID) {
						m_fileLock.writeLock().lock();
						if(showAudio != 0) {
							startAudio();
							showMessage(inc.MSG_AUDIOON,dwUserId);
						}
						else {
							showMessage(inc.MSG_AUDIOEND,dwUserId);
							stopAudio();
						}
						m_fileLock.writeLock().unlock();
					}else {
						if(showAudio != 0) {
							int i = 0;
							for(;i < maxvideo;i++) {
								if(m_audio[i].nUserID == index) {
									break;
								}
							}
							// A new remote speaker takes the first free player among the 10; when
							// all are busy the stream is not played.
							if(i == maxvideo) {
								for(i = 0;i < maxvideo;i++) {
									if(m_audio[i].nUserID == 0) {
										m_audio[i].startPlay(index,2,32000);
										showMessage(inc.MSG_AUDIOON,dwUserId);
										break;
									}
								}
							}
						}else {
							for(int i = 0;i < maxvideo;i++) {
								if(m_audio[i].nUserID == index) {
									m_audio[i].releaseAac();
									showMessage(inc.MSG_AUDIOEND,dwUserId);
									break;
								}
							}
						}
					}
				}
				return;
			}
			else if(type == inc.USER_LOGOUT || type == inc.USER_LIST || type == 0x80 || type == 0x81) {
				parent.postText(pinfo, ilen);
				return;
			}
			else if(type == inc.USER_MSGTO || type == inc.USER_MSG) {
				parent.postText(pinfo, ilen);
				return;
			}
			else if(type == inc.CMD_MYPWD) {
				parent.postText(pinfo, ilen);
				return;
			}
			return;
		}
		if(type == inc.DOCUMENT_START) {
			// The int at offset 4 is the file size; a negative size or a failed allocation resets
			// the transfer state and ignores the file.
			int fileSize = inc.byte2int(pinfo, 4);
			byte []fileBuf = null;
			if(fileSize >= 0) {
				try {
					fileBuf = new byte[fileSize];
				} catch (OutOfMemoryError e) {
					fileBuf = null;
				}
			}
			if(fileBuf == null) {
				Log.d("screenPaint", "file size invalid:" + fileSize);
				m_fileLock.writeLock().lock();
				m_nFileRecv = 0;
				m_bufFile = null;
				m_bfileHead = null;
				m_fileLock.writeLock().unlock();
				return;
			}
			m_fileLock.writeLock().lock();
			m_nFileRecv = 0;
			m_bufFile = fileBuf;
			m_bfileHead = new byte[ilen];
			System.arraycopy(pinfo, 0, m_bfileHead, 0, ilen);
			m_fileLock.writeLock().unlock();
			m_nFileAll = fileSize;
			Log.d("screenPaint", "file size:" + fileSize);
			// The stored copy keeps the real size, while the notice posted to the UI carries 0 in
			// that field.
			inc.int2byte(pinfo, 4, 0);
			parent.postText(pinfo, ilen);
			m_ltimeNotify = System.currentTimeMillis();
		}else if(type == inc.DOCUMENT_DATA) {
			// A data packet with no body ends the transfer: the stored start packet goes to the UI
			// only when more than 10 bytes arrived and the count equals the announced size. A body
			// that would overflow the buffer is dropped.
			if(ilen <= 4) {
				if(m_bufFile != null && m_nFileRecv > 10 && m_bfileHead != null) {
					if(inc.byte2int(m_bfileHead, 4) == m_nFileRecv) {
			       	   parent.postText(m_bfileHead,m_bfileHead.length);
					}
					else
						Log.d("screenPaint", "file sizeErr:" + m_nFileRecv);
				}
			}else if(m_bufFile != null && m_nFileRecv + ilen - 4 <= m_bufFile.length) {
				m_fileLock.writeLock().lock();
				System.arraycopy(pinfo, 4, m_bufFile, m_nFileRecv, ilen-4);
				m_nFileRecv += ilen - 4;
				m_fileLock.writeLock().unlock();
				long ltime = System.currentTimeMillis();
				// 每200ms通知一次接收进度
				if(ltime - m_ltimeNotify >= 200) {
					m_ltimeNotify = ltime;
					if (m_nFileAll > 0) {
						// Progress is sent as a 4-byte packet with the percent in byte 0; 30000 of
						// 120000 bytes gives 25.
						int nper = (int)((float)m_nFileRecv / m_nFileAll * 100);
						inc.sethead(pinfo,0, inc.DOCUMENT_DATA, 0);
						pinfo[0] = (byte)nper;
						parent.postText(pinfo, 4);
					}
				}
			}
		}
		else
			parent.postText(pinfo, ilen);
	}
	/**
	 * Returns the slot whose nUserID equals the argument exactly, or -1.
	 */
	int findVideoIndex(int nUserID) {
		for(int i = 0;i < m_nsf;i++) {
			if(m_video[i].nUserID == nUserID)
				return i;
		}
		return -1;
	}
	public int sendNewPwd(String str) {
		return sendText(str,(byte)inc.CMD_MYPWD);
	}
	/**
	 * Queues a head-only 4-byte packet; a reply carries 29 in byte 0 instead of the value sethead
	 * wrote.
	 */
	int sendEcho(boolean bReply) {
		byte []outbuf = new byte[32];			
		inc.sethead(outbuf,0, inc.MT_ECHO, 0);
		if(bReply) outbuf[0] = 29;
		m_sendBuf.SetData(outbuf, 4);
		return 4;
	}
	/**
	 * Lays out head, login id and GBK text followed by a NUL; slen counts id plus text plus NUL,
	 * capped at 1020 so the packet fits in 1024 bytes and longer text is truncated. For "abc",
	 * slen is 8, the NUL goes at outbuf[11] and 12 is returned; an encoding failure returns 0.
	 */
	public int sendText(String strValue,byte []outbuf) {
		int slen = 0;
		try {
			byte []valBuf = strValue.getBytes("GBK");
			slen = valBuf.length + 5;
			if(slen > 1020) slen = 1020;
			inc.sethead(outbuf,0, inc.USER_MSG, slen);
			inc.int2byte(outbuf, 4, m_loginid);
			System.arraycopy(valBuf, 0, outbuf, 8, slen-5);
			outbuf[slen+3] = 0;
			slen += 4;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			slen = 0;
		}
		return slen;
	}
	
	public int sendText(String str,byte flag) {
		byte []outbuf = new byte[1024];
		int slen = sendText(str,outbuf);
		if(slen > 0) {
			// The flag replaces the head's byte 0, which is how commands such as CMD_MYPWD and
			// CMD_GETLIST are told apart from plain messages.
			outbuf[0] = flag;
			m_sendBuf.SetData(outbuf, slen);
		}
		return slen;
	}
	
	/**
	 * Same layout as sendText with no NUL; payloads over 1000 bytes are refused with 0. A 10-byte
	 * payload gives a body length of 14 and queues 18 bytes.
	 */
	public int sendData(byte []pData,int srclen,char chFlag)
	{
		if(srclen > 1000) return 0;
		srclen += 4;
		byte []bufData = new byte[1024];
		inc.sethead(bufData,0, inc.USER_MSG, srclen);
		inc.int2byte(bufData, 4, m_loginid);
		System.arraycopy(pData, 0, bufData, 8, srclen -4);
		bufData[0] = (byte) chFlag;
		srclen = m_sendBuf.SetData(bufData, srclen+4);
		return srclen;
	}


	public  void onUserLogout(int dwUserId) {
		m_fileLock.writeLock().lock();
		for(int i = 0;i < m_nsf;i++) {
			// Compares only the user-id bits because nUserID may also carry slot bits; only the
			// first matching video and audio slot are released.
			if((m_video[i].nUserID & inc.USERID_MASK) == dwUserId) {
				 m_video[i].endRecv();
				 showMessage(inc.MSG_VIDEOEND,i << inc.USERID_BIT | dwUserId);
				 break;
			}
		}
		for(int i = 0;i < maxvideo;i++) {
			if((m_audio[i].nUserID & inc.USERID_MASK) == dwUserId) {
				m_audio[i].releaseAac();
				break;
			}
		}
		m_fileLock.writeLock().unlock();
	}


	public void onCameraShow(boolean bVideo) {
		m_fileLock.writeLock().lock();
		if(m_videoRec != null) {
			m_videoRec.m_bShowWin = bVideo;
		}
		m_fileLock.writeLock().unlock();
	}

	/**
	 * Switches cameras by releasing the recorder and opening the next camera id in the same slot,
	 * keeping the preview setting; nothing restarts when the UI has no camera slot.
	 */
	public void onClickCamera(){
		m_fileLock.writeLock().lock();
		if(m_videoRec != null) {
			int iid = m_videoRec.getNextCamera();
			if(iid >= 0) {
				boolean bShow = m_videoRec.m_bShowWin;
				m_videoRec.releaseAll(2);
				m_videoRec = null;
				if(parent.m_iCamera >= 0) {
					startVideo(m_sfh[parent.m_iCamera],parent.m_iCamera,iid,parent.m_bBroadCast);
					if(m_videoRec != null)
						m_videoRec.m_bShowWin = bShow;
				}
			}
		}
		m_fileLock.writeLock().unlock();
	}

	/**
	 * Returns true without change when a recorder already exists; a camera id below 0 means camera
	 * 1. While paused, the recorder is kept unopened with its camera id recorded, so
	 * onPause(false) can reopen it later.
	 */
	public boolean startVideo(SurfaceHolder sfv,int vIndex,int iId,boolean bBroadCast)
	{
		if(m_videoRec != null)
			return true;
		m_videoRec = new VideoRecorder(640,360,sfv,this);
		if(m_bPause) {
			m_videoRec.setM_iCamera(iId < 0 ? 1 : iId);
			parent.onCamera(vIndex,bBroadCast);
			Log.d(TAG, "pause状态，暂停启动视频");
			return false;
		}

		if(m_videoRec.openCamera(iId < 0 ? 1 : iId)) {
			parent.onCamera(vIndex,bBroadCast);
			m_videoRec.start();
		}
		else
		{
			// A camera that fails to open leaves no recorder, so a later call can try again.
			m_videoRec = null;
			return false;
		}
		return true;
	}

	final static byte []mp4lenHead = {8,0,0,4,0,0,0,0,0,0,0,(byte)0xaf,0,0x12,(byte)0x88,0,0,0,0x0f};

	/**
	 * Writes into hdrBuf an 11-byte prefix whose bytes 1 to 3 hold the body length, then the body,
	 * then 4 bytes holding the prefix-plus-body length. The body is 11 fixed bytes, the SPS
	 * preceded by its 2-byte length, a count byte of 1, and the PPS preceded by its length. Length
	 * bytes are copied in reverse of the order short2byte and int2byte write them. With a 20-byte
	 * SPS and 4-byte PPS the body is 40 bytes and 55 is returned. Both buffers' positions are
	 * advanced past their data.
	 */
	int Get264Head(ByteBuffer bsps,ByteBuffer bpps,byte []hdrBuf) {
		byte []tarr = new byte[1024];
		tarr[0] = 0x17;
		tarr[1] = 0;
		tarr[2] = 0;
		tarr[3] = 0;
		tarr[4] = 0;
		tarr[5] = 1;
		tarr[6] = 0x42;
		tarr[7] = (byte)0xc0;
		tarr[8] = 0x33;
		tarr[9] = 3;
		tarr[10] = 1;

		int ilen = bsps.remaining();
		byte []tmpBuf = new byte[4];
		inc.short2byte(tmpBuf,0, ilen);
		tarr[11] = tmpBuf[1];
		tarr[12] = tmpBuf[0];
		bsps.get(tarr, 13, ilen);
		ilen += 13;
		tarr[ilen++] = 1;
		int ilen1 = bpps.remaining();
		inc.short2byte(tmpBuf,0, ilen1);
		tarr[ilen++] = tmpBuf[1];
		tarr[ilen++] = tmpBuf[0];
		bpps.get(tarr, ilen, ilen1);
		ilen += ilen1;
		Log.d("video:", "sps:" + (ilen-ilen1-16) + " pps:" + ilen1 + " 11=" + tarr[11]);
		
		byte []bhL = new byte[20];
		bhL[0] = (byte) 0x09;
		inc.int2byte(tmpBuf, 0, ilen);
		bhL[1] = tmpBuf[2];
		bhL[2] = tmpBuf[1];
		bhL[3] = tmpBuf[0];
		bhL[4] = 0;
		bhL[5] = 0;
		bhL[6] = 0;
		bhL[7] = 0;
		bhL[8] = 0;
		bhL[9] = 0;
		bhL[10] = 0;
		ilen1 = 0;
		System.arraycopy(bhL, 0, hdrBuf, ilen1, 11);
		ilen1 += 11;
		System.arraycopy(tarr, 0, hdrBuf, ilen1, ilen);
		ilen1 += ilen;

		inc.int2byte(tmpBuf, 0, ilen1);
		bhL[0] = tmpBuf[3];
		bhL[1] = tmpBuf[2];
		bhL[2] = tmpBuf[1];
		bhL[3] = tmpBuf[0];
		System.arraycopy(bhL, 0, hdrBuf, ilen1, 4);
		ilen1 += 4;

		return ilen1;
	}

	public int sendVideoHead(ByteBuffer bsps,ByteBuffer bpps) {
		// Clears queued video first so the new header is sent before any frame encoded with it.
		m_videoBuf.clear();
		byte []headBuf = new byte[1024];
		int ilen = Get264Head(bsps,bpps,headBuf);
		// The fixed mp4lenHead bytes are appended unchanged after the H.264 header.
		System.arraycopy(mp4lenHead, 0, headBuf, ilen, mp4lenHead.length);
		ilen += mp4lenHead.length;
		Log.d("video:"," 264had:" + ilen);
		byte []headerBuf = new byte[12];
		// The packet carries our id at 4 and the width and height at 8 and 10, so its length field
		// is 8 plus the header size.
		inc.sethead(headerBuf, 0, inc.VIDEO_AUDIO_HEAD, 8 + ilen);
		inc.int2byte(headerBuf, 4, m_nID);

		inc.short2byte(headerBuf, 8, m_videoRec.mWidth);
		inc.short2byte(headerBuf, 10, m_videoRec.mHeight);
		ilen = m_videoBuf.SetDataH(headerBuf,12,headBuf, ilen);
		Log.d("video:"," VIDEO_AUDIO_HEAD:" + ilen);
		ltimeClear = System.nanoTime()/1000000;
		return ilen;
	}
	/**
	 * Splits a frame into chunks of at most 10240 bytes. Byte 0 marks each chunk: 0 for the first
	 * of several, 1 for a middle chunk, 66 for the last or only one. A 25000-byte frame gives
	 * chunks of 10240, 10240 and 4520 marked 0, 1 and 66. Since ilen counts down to zero, the
	 * return value is 0.
	 */
	public int sendVideo(ByteBuffer outData,boolean isKey) {
		int ilen = outData.remaining();
		int type;

		if(isKey) {
			long ltime = System.nanoTime()/1000000;
			Log.d("video:"," key video len:" + ilen + "/" + m_videoBuf.m_nBufSize + " time:" + ltime);
			// A key frame more than 2 seconds after the last clear drops the queued video, since
			// later frames no longer need it.
			if(ltime - ltimeClear > 2000) {
				ltimeClear = ltime;
				m_videoBuf.clear();
			}
			type = inc.SEND_KEYVIDEO;
		}else {
			type = inc.SEND_VIDEO;
		}
		
		byte []headerBuf = new byte[12];
		int position = outData.position();
		int isend = 0;
		// 分包发送，只有首包带关键帧标记和宽高
		while (ilen > 0) {
			int curlen = ilen > 10240? 10240 : ilen;
			
			inc.int2byte(headerBuf, 4, m_nID);
			int hLen = 8;
			if (type == inc.SEND_KEYVIDEO) {
				inc.short2byte(headerBuf, 8, m_videoRec.mWidth);
				inc.short2byte(headerBuf, 10, m_videoRec.mHeight);
				hLen = 12;
			}
			inc.sethead(headerBuf, 0, (char)type, curlen + hLen - 4);
			ilen -= curlen;
			if (ilen == 0) {
				headerBuf[0] = 66;
			}else if (isend == 0) {
				headerBuf[0] = 0;
			}else {
				headerBuf[0] = 1;
			}
			
			// A full queue is cleared and the chunk retried, so stale video is dropped rather than
			// the new chunk.
			if(m_videoBuf.SetDataH(headerBuf,hLen,outData, curlen) == 0) {
				Log.d("video:","send video clear2: " + curlen);
				m_videoBuf.clear();
				m_videoBuf.SetDataH(headerBuf,hLen,outData, curlen);
			}
			position += curlen;
			// The position is set explicitly so each chunk starts right after the previous one.
			outData.position(position);
			isend += curlen;
			type = inc.SEND_VIDEO;
		}
		return ilen;
	}
	
	public void stopVideo() {
		if(m_videoRec != null) {
			m_videoRec.releaseAll(2);
			m_videoRec = null;
			parent.onCamera(-1,false);
		}
	}
	
	/**
	 * Keeps an existing recorder; otherwise creates one and starts recording, with this client as
	 * the sink for sendAudio.
	 */
	public boolean startAudio() {
		if(m_audioRec != null) {
			return true;
		}
		m_audioRec = new  AudioRecorder(parent,1);
		if(m_audioRec != null) {
			m_audioRec.startAudioRecording(this);
		}else
		{
			parent.postText("启动录音失败");
			return false;
		}
		return true;
	}
	/**
	 * The 9-byte head holds the room index in byte 0, our id at 4 and the sequence byte at 8, so
	 * the body is 5 plus the data length. A full queue is cleared before the retry, which drops
	 * queued text as well.
	 */
	public int sendAudio(ByteBuffer outData) {
		byte []headBuf = new byte[12];
		int isend;
		int datalen = outData.remaining();

		inc.sethead(headBuf,0, inc.SEND_AUDIO, 5+datalen);
		headBuf[0] = (byte)m_roomIndex;
		inc.int2byte(headBuf,4, m_nID);
		headBuf[8] = (byte) m_audioSeq++;

		isend = m_sendBuf.SetDataH(headBuf,9,outData,datalen);
		if(0 == isend) {
			m_sendBuf.clear();
			isend = m_sendBuf.SetDataH(headBuf,9,outData,datalen);
			Log.d("audio:","send audio clear: " + datalen + " ret:" + isend);
		}
		return isend;
	}
	/**
	 * Same packet as the ByteBuffer form, except that nothing is queued while paused.
	 */
	public int sendAudio(byte []pcmData,int datalen) {
		if(m_bPause)
			return 0;
		byte []headBuf = new byte[12];

		inc.sethead(headBuf,0, inc.SEND_AUDIO, 5+datalen);
		headBuf[0] = (byte)m_roomIndex;
		inc.int2byte(headBuf,4, m_nID);
		headBuf[8] = (byte) m_audioSeq++;

		int isend = m_sendBuf.SetDataH(headBuf,9,pcmData,datalen);
		if(0 == isend) {
			Log.d("audio:","send audio clear2: " + datalen + " pos:" + m_sendBuf.m_nBufSize);
			m_sendBuf.clear();
			isend = m_sendBuf.SetDataH(headBuf,9,pcmData,datalen);
		}
		return isend;
	}
	/**
	 * Queues a packet the caller built already, only when its own length field plus the 4-byte
	 * head equals datalen; otherwise it returns 0.
	 */
	public int sendDraw(byte []outdata,int datalen) {
		int j = inc.byte2short(outdata, 2) + 4;//PDU length
		if (j != datalen) {
			Log.d("Tcp:","data size:" + j + "<>" + datalen);
			return 0;
		}
		datalen = m_sendBuf.SetData(outdata, datalen);
		return datalen;
	}
	public void stopAudio(){
		if(m_audioRec != null) {
			Log.d("audio:","stop...");
	    	m_audioRec.stopAudioRecording();
	    	m_audioRec = null;
		}
	}

	/**
	 * Sends a type 0x80 packet with the target id at 4 and the target's current type flags at 8,
	 * with the hand bit set or cleared; the body is 6 bytes and the packet 10.
	 */
	public void sendHand(boolean bLift, UserInfo sendTo){
		int permission = sendTo.nType;

		if(bLift)
		{
			permission |=  inc.UTYPE_HAND;
		}
		else
			permission &= ~inc.UTYPE_HAND;

		byte []out = new byte[1024];
		inc.int2byte(out, 4, sendTo.id);
		inc.short2byte(out, 8, permission);

		inc.sethead(out,0, '\u0080', 6);
		m_sendBuf.SetData(out, 10);
	}

	public void sendAskSpk(boolean bNew,UserInfo sInfo){
		int fas = sInfo.nType;
		if(bNew) fas |= inc.UTYPE_ASKSPEEK;
		else
			fas &= ~inc.UTYPE_ASKSPEEK;
		// Unlike sendHand and sendAskBoard, the audio bit is always set in this request.
		fas |= inc.AUDIO_MASK;

		byte []out = new byte[1024];
		inc.int2byte(out, 4, sInfo.id);
		inc.short2byte(out, 8, fas);
		inc.sethead(out,0, '\u0080', 6);
		m_sendBuf.SetData(out, 10);
	}

	public void sendAskBoard(boolean bNew,UserInfo sInfo){
		int fas = sInfo.nType;
		if(bNew) fas |= inc.UTYPE_ASKBOARD;
		else
			fas &= ~inc.UTYPE_ASKBOARD;

		byte []out = new byte[1024];
		inc.int2byte(out, 4, sInfo.id);
		inc.short2byte(out, 8, fas);
		inc.sethead(out,0, '\u0080', 6);
		m_sendBuf.SetData(out, 10);
	}

	/**
	 * Builds a GET_VIDEOAUDIO request with our id at 4 and 8, the video flags at 12, 0 at 14 and
	 * the slot at 15.
	 */
	public void sendOpenMyVideo(boolean bShow, int index,boolean bBroadCast) {
		int hFlag = inc.VIDEO_MASK;
		if (bShow) hFlag |= inc.VIDEO_ON;
		if(!bBroadCast) hFlag |= inc.VTYPE_NOCAST;
		byte []out = new byte[1024];
		inc.int2byte(out, 4, m_nID);
		inc.int2byte(out, 8, m_nID);
		inc.short2byte(out, 12, hFlag);
		out[14] = 0;
		out[15] = (byte) index;
		inc.sethead(out,0, inc.GET_VIDEOAUDIO, 12);
		m_sendBuf.SetData(out, 16);
	}

	public void onPause(boolean bPause,SurfaceView []sfview) {
		// Setting the flag first when pausing makes audio sends and incoming audio stop before the
		// players are handled.
		if(bPause)
			m_bPause = bPause;
		m_fileLock.writeLock().lock();
		for(int i = 0;i < m_nsf;i++) {
			if(m_video[i].nUserID == 0) continue;
			m_video[i].onPause(bPause);

			int nUid = m_video[i].nUserID;
			int dwUid = nUid & inc.USERID_MASK;
			if(dwUid != m_nID) {
				if(bPause) {
					// Remote streams stop receiving but keep their nUserID, so the slot stays
					// reserved and resumes with startRecv.
					m_video[i].endRecv();
					m_video[i].nUserID = nUid;
				}else {
					Log.d(TAG, "重新播放视频:" + i + ">" + dwUid);
					m_video[i].startRecv(nUid,true);
				}
			}
		}
		m_fileLock.writeLock().unlock();
		Log.d(TAG, "tcp pause:" + bPause);

		// Cleared only now when resuming, because startVideo would otherwise leave the camera
		// unopened.
		m_bPause = bPause;
		m_fileLock.writeLock().lock();
		if(m_videoRec != null) {
			if(bPause) {
				// Pausing frees the camera but keeps the recorder object, so resuming can read its
				// camera id and preview setting before building a new one. If reopening fails, our
				// slot is freed and the UI told the camera is off.
				m_videoRec.releaseAll(2);
			}else {
				int id = m_videoRec.getM_iCamera();
				boolean bShow = m_videoRec.m_bShowWin;
				int cid = parent.m_iCamera;
				m_videoRec = null;
				if(id >= 0 && cid >= 0) {
					if(startVideo(m_sfh[cid],cid,id,parent.m_bBroadCast)) {
						if(m_videoRec != null)
							m_videoRec.m_bShowWin = bShow;
					}else {
						if(m_video[cid].nUserID == m_nID) {
							m_video[cid].nUserID = 0;
						}
						parent.onCamera(-1,false);
					}
					Log.d(TAG, "重新开启摄像头:" + parent.m_iCamera);
				}
			}
		}
		m_fileLock.writeLock().unlock();
	}
	public void closeAll(SurfaceView []sfv) {
		// Runs only once, while bRun is set. It stops capture, clears bRun, interrupts and closes
		// to stop both loops, waits in 100 ms steps for the sender and then the receiver to end,
		// and finally frees every used slot, toggling its view so the surface is recreated.
		if (bRun) {
			m_fileLock.writeLock().lock();
			stopVideo();
			stopAudio();
			m_fileLock.writeLock().unlock();
			Log.d("Client", "client close");
			bRun = false;
			this.interrupt();
			if(client != null) {
				try {
					client.close();
				} catch (EOFException eof) {
					eof.printStackTrace();
				}catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(mSendThread != null) {
				if (!mSendThread.isInterrupted()) {
					mSendThread.interrupt();
					while (mSendThread.isAlive()) {
						Log.d(TAG, ">> sleep tcp send");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
					try {
						client.close();
					} catch (EOFException eof) {
						eof.printStackTrace();
					}catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mSendThread = null;
			}
			while (this.isAlive()) {
				Log.d(TAG, ">> sleep tcp recv");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

			try {
				client.close();
			} catch (EOFException eof) {
				eof.printStackTrace();
			}catch (IOException e1) {
				e1.printStackTrace();
			}

			for(int i=0;i < m_nsf;i++) {
				if(m_video[i] != null && m_video[i].nUserID != 0) {

					if((m_video[i].nUserID & inc.USERID_MASK) == m_nID) {
						m_video[i].nUserID = 0;
						stopVideo();
					}
					else {
						m_video[i].endRecv();
					}
					Log.d(TAG, "重新创建View:" + i);
					sfv[i].setVisibility(SurfaceView.GONE);
			    	sfv[i].setVisibility(SurfaceView.VISIBLE);
				}
			}
		}
	}
}
