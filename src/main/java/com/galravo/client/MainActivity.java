/*
 * Runs the client window of a multi-user room. It covers the login flow, a drawing/document board,
 * up to nine participant video views plus one shared-screen view, a user list and a chat log.
 * connectServer creates a TcpClient, and the public showMessage, showMessage2, showMsgTimeOut and
 * postText queue Messages for myHandler, which reacts on the UI thread and hands queued packets to
 * onNetData for parsing out of m_sBufText. Packet handlers and button handlers both change shared
 * state such as m_findNick, m_data, m_bAlign, m_chAlign, m_bShare and m_nCurTeacher, and
 * updateSize recomputes every view's size from that state, so code that changes the layout state
 * generally calls updateSize afterwards. Login must finish (MSG_LOGINRETOK, then onLogin, then
 * InitList) before list updates arrive, because reLoadList creates the adapter and the self row at
 * index 0 that later row-1 inserts rely on.
 */
package com.galravo.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.video.AudioRecorder;
import com.dalravik.video.ScreenPaintView;
import com.galravo.net.TcpClient;
import com.galravo.net.UserInfo;
import com.galravo.net.inc;
import com.galravo.net.syncBuf;
import com.galravo.net.userData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MainActivity  extends Activity
{	static {	System.loadLibrary("Android_to_C"); }
	/**
	 * GUIUPDATEIDENTIFIER is the only what-code myHandler reacts to, and arg1 then selects the
	 * event. RET_CAMERA and RET_MIC are the request codes passed to requestPermissions.
	 */
	protected static final int GUIUPDATEIDENTIFIER = 0x101, RET_CAMERA=0x201,RET_MIC=0x202;
	/**
	 * CAP_SV is both the number of participant video slots (indices 0..8) and the index of the
	 * extra view that updateSize uses for a shared screen, so the arrays sized MAX_VIDEO+1 hold
	 * ten entries.
	 */
	protected static final int CAP_SV=9, MAX_VIDEO=CAP_SV;
	public native static int LzoDec(byte[] src,int srcLen,byte[] dst,int nchn);
	/**
	 * Besides volume use, md5 below calls getVolume with a negated length and takes a positive
	 * return as the number of output bytes written back into the same buffer.
	 */
	public native static int getVolume(byte[] buffer,int len);
	public native static int getVolume2(short[] buffer,int len);
	String TAG="screenclient";
	public static final String ACTION_SCREEN = "com.screenserver.temdata";
	public static final String ACTION_VIEW = "com.screenclient.temdata";
	RelativeLayout imgLay;ImageView m_imgSpk,m_imgMic;
	/**
	 * m_sfs[0..8] show participant video slots and m_sfs[CAP_SV] shows a shared screen; updateSize
	 * shrinks unused views to 1x1 pixel, and the open-video search treats a width of 4 or less as
	 * unavailable.
	 */
	SurfaceView [] m_sfs;
	ListView mlistView;
	SimpleAdapter madapter;
	/**
	 * Packet queue filled by both postText overloads and drained by onNetData on the UI thread;
	 * when a packet does not fit, the whole queue is cleared first, dropping anything not yet
	 * read.
	 */
	syncBuf m_sBufText;
	/**
	 * Cursor record filled by m_sBufText.GetData; its buffer is m_readBuffer, so onNetData reads
	 * each packet's bytes from that array, starting at offset 0.
	 */
	public userData m_dataText;
	byte [] m_readBuffer;
	TcpClient m_client;
	/**
	 * Rows backing the SimpleAdapter: row 0 is the logged-in user added by reLoadList, and a
	 * presenter is inserted or moved to row 1; rows are located by the "idc" string through
	 * findUserIndex.
	 */
	List<HashMap<String, Object>> m_data;
	ScreenPaintView m_board;
	/**
	 * User id to UserInfo for everyone known in the room; the own entry comes from reLoadList, the
	 * others from USER_LIST, and USER_LOGOUT removes them. The nType bit fields here drive the
	 * list symbols and button logic.
	 */
	HashMap<Integer,UserInfo> m_findNick;
	TextView mtv;
	/**
	 * m_loginid is the own user id and is 0 while not logged in; updateSize hides the operate
	 * buttons and onResume decides whether to reconnect on that value. m_wBoard and m_hBoard keep
	 * the last board size updateSize accepted.
	 */
	int m_loginid,m_wBoard=0,m_hBoard=0,m_nMinTitle=0, midsend=0, mroomsel=0;
	/**
	 * m_bPause is checked by the runnable posted from onResume. m_bFull hides the bars in
	 * updateSize. m_bHand and m_bSpk mirror server-confirmed state through onHand and onSpeak.
	 * m_bDraw is the local pen toggle, and m_bTeacher is true while this user presents.
	 */
	boolean m_bPause=false,m_bFull=false,m_bHand=false,m_bDraw=false,m_bSpk=false,m_bTeacher=false;
	public boolean m_bBroadCast=false;
	Intent tempServer, fullDlg;
	EditText editIp,editPort;
	AlertDialog alertDialog;
	private AlertDialog alertDialog1;
	Button btSend;
	/**
	 * Id of the current presenter, 0 when there is none; together with m_bTeacher it decides
	 * whether the board is enabled and which video-open path onOptionsItemSelected takes.
	 */
	int m_nCurTeacher=0;
	String mip, muser, mpwd2, mroomPwd, m_strRoomList;
	int mport;
	/**
	 * Slot index of the own camera view, negative while the camera is closed; onCamera sets it,
	 * and several menus read it to choose between open and close.
	 */
	public byte m_iCamera=-1;
	/**
	 * m_bShare is 1 while a shared screen is open (MSG_SCREENON) and 0 otherwise. m_bChat holding
	 * 0x31 allows chat; any other value blocks onSend and hides the send buttons.
	 */
	byte m_bShare=0,m_bChat=0x31;
	/**
	 * Maps a layout position to an index in m_sfs, so position 0 gets the first cell of the
	 * current layout. The presenter resets it to identity and sends it in SendAlign; other users
	 * receive it under CMD_ROOMALIGN in onNetData.
	 */
	byte [] m_bAlign;
	/**
	 * Layout code read by updateSize, which has dedicated branches for 0, 1, 2, 3, 4, 5, 9 and 22;
	 * 3 is the starting layout.
	 */
	char m_chAlign=3;
	long touchTime=0L;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why the window flags come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		Drawable myImage = ContextCompat.getDrawable(this, R.drawable.bkcolor);
		this.getWindow().setBackgroundDrawable(myImage);
		// The text/packet queue holds 1<<16 = 65536 bytes in total.
		m_sBufText = new syncBuf((1<<16), "recvTxt");
		m_findNick=new HashMap<Integer, UserInfo>();
		m_readBuffer=new byte[32000];
        m_dataText=new userData();
        m_dataText.buffer=m_readBuffer;
        m_dataText.nSize=20480;
        m_dataText.nPos=0; m_dataText.nTo=0; m_dataText.bSeq=0;
        // m_bAlign has ten entries, but restoreAlign fills only positions 0..8, so position 9
        // keeps the array default of 0.
        m_bAlign=new byte[MAX_VIDEO+1];         
        restoreAlign();
        // Index i holds videoview(i+1), so m_sfs[CAP_SV] is videoview10; updateSize anchors grid
        // cells to the right of that id when a screen is shared.
        m_sfs=new SurfaceView[MAX_VIDEO+1];
        m_sfs[0] = (SurfaceView) this.findViewById(R.id.videoview1);
        m_sfs[1] = (SurfaceView) this.findViewById(R.id.videoview2);
        m_sfs[2] = (SurfaceView) this.findViewById(R.id.videoview3);
        m_sfs[3] = (SurfaceView) this.findViewById(R.id.videoview4);
        m_sfs[4] = (SurfaceView) this.findViewById(R.id.videoview5);
        m_sfs[5] = (SurfaceView) this.findViewById(R.id.videoview6);
        m_sfs[6] = (SurfaceView) this.findViewById(R.id.videoview7);
        m_sfs[7] = (SurfaceView) this.findViewById(R.id.videoview8);
        m_sfs[8] = (SurfaceView) this.findViewById(R.id.videoview9);
        m_sfs[9] = (SurfaceView) this.findViewById(R.id.videoview10);
        imgLay = (RelativeLayout)this.findViewById(R.id.ll_img);
        m_imgSpk = (ImageView)this.findViewById(R.id.btVoice);
        m_imgMic = (ImageView)this.findViewById(R.id.btMic);
        ((ImageView)findViewById(R.id.imageSpk)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onBtAsk(); } });
        ((Button)findViewById(R.id.btSpeak)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onBtAsk(); } });
        ((ImageView)findViewById(R.id.imageAdmin)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onBtTeacher(); } });
        ((Button)findViewById(R.id.btAdmin)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) { onBtTeacher(); } });
		
		btSend =(Button)findViewById(R.id.btsend2); btSend.getBackground().setAlpha(200);
		btSend.setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onSend(); }
		});
	    
		((ImageView)findViewById(R.id.imagesend)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onSend(); }
		});
		
		((TextView)findViewById(R.id.btsendt)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onSend(); }
		});
		Button btHand =(Button)findViewById(R.id.bthand2);btHand.getBackground().setAlpha(200); 
		btHand.setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onBtHand(); }
		});
		
		((ImageView)findViewById(R.id.imagehand)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onBtHand(); }
		});
		
		((TextView)findViewById(R.id.btHand)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onBtHand(); }
		});
		((Button)findViewById(R.id.btmenu)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { showPopup(v,R.menu.main); }
		});
		
		((Button)findViewById(R.id.btAlign)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v)
			{  	if(m_nCurTeacher!=0&&!m_bTeacher) //有主讲时只有主讲能设置
				{
					Toast.makeText(getApplicationContext(), "无权限", Toast.LENGTH_SHORT).show();
					return;
				}
				showPopup(v,R.menu.main1);
			}
		});
		((Button)findViewById(R.id.btDocMenu)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { showDocMenu(v,R.menu.main3); }
		});
		
		((ImageView)findViewById(R.id.imagedoc)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { showDocList(); }
		});
		
		((TextView)findViewById(R.id.btdoc)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { showDocList(); }
		});
		
		((ImageView)findViewById(R.id.imagepen)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onBtPen(); }
		});
		
		((TextView)findViewById(R.id.btDraw)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { onBtPen(); }
		});
		
		((ImageView)findViewById(R.id.imagepenset)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { if(!m_bDraw) showPage(); else onSetPen(v); }
		});
		
		((TextView)findViewById(R.id.btPenSet)).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { if(!m_bDraw) showPage(); else onSetPen(v); }
		});
		m_board=(ScreenPaintView)findViewById(R.id.imageBoard);
		mtv= ((TextView)findViewById(R.id.hello));
		mtv.setHorizontallyScrolling(true);
		mtv.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Posting defers the work until after the first layout pass, so titleBar and bottomBar
		// report real widths and heights inside updateSize; the board stays disabled until login
		// and the login dialog opens last.
		findViewById(android.R.id.content).post(new Runnable()
		{	public void run()
			{	updateSize(true);
				m_board.Enable(false);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String str=sdf.format(Calendar.getInstance().getTime());
				onText("请登录!"+str);
				showLogDialog(null); 
			}
		});		
	}
	
	/**
	 * Resets the order to identity (position i shows view i) for the nine participant slots;
	 * onTeacher, reLoadList and a CMD_ROOMALIGN order missing entries all rely on this baseline.
	 */
	void restoreAlign() { for(int i=0;i<CAP_SV;i++) { m_bAlign[i]=(byte)i; } }

	/**
	 * Wires the quick-insert buttons of the chat layout to append fixed text to etsend; the first
	 * button's label and the text it inserts are the same code point that replaceImgR turns into a
	 * token before sending.
	 */
	void setTxtButtons(View v, final EditText etsend)
	{
		final Button tbtn =(Button)v.findViewById(R.id.txt_imgZ); 
		tbtn.setText(newString(9996)); tbtn.setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append(newString(9996));  }
		});
		v.findViewById(R.id.txt_1).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("1");  }
		});
		v.findViewById(R.id.txt_2).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("2");  }
		});
		v.findViewById(R.id.txt_3).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("3"); }
		});
		v.findViewById(R.id.txt_4).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("4");  }
		});
		v.findViewById(R.id.txt_A).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("A");  }
		});
		v.findViewById(R.id.txt_B).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("B");  }
		});
		v.findViewById(R.id.txt_C).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("C");  }
		});
		v.findViewById(R.id.txt_D).setOnClickListener(new OnClickListener()
		{	@Override
			public void onClick(View v) { etsend.append("D");  }
		});
	}
	
	/**
	 * Opens the chat input dialog. The send path converts symbols back to "%~" tokens, sends under
	 * CMD_TEXT and echoes the plain text into the local log under the user's own name.
	 */
	void onSend()
	 {
	 	// Chat stays allowed only while m_bChat equals 0x31, a value that the server's chat-switch
	 	// message (case 207 in onNetData) sets.
	 	if(m_bChat!=0x31) {Toast.makeText(getApplicationContext(), "禁止聊天", Toast.LENGTH_SHORT).show();return; }
		 View dlg2=this.getLayoutInflater().inflate(R.layout.chat,null);
		 final EditText etsend = (EditText)dlg2.findViewById(R.id.txt_input);
		 
			 setTxtButtons(dlg2,etsend);
			 AlertDialog.Builder d=new AlertDialog.Builder(this).setTitle("发送文字，请输入：")
					 .setIcon(android.R.drawable.ic_dialog_info).setView(dlg2).setNegativeButton("取消", null);
			 
			 d.setPositiveButton("发送", new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String body=etsend.getText().toString();
					// Empty input does nothing; text longer than 1024 characters is refused with a
					// toast and not sent.
					if(body.isEmpty()) return;
					if(body.length()>1024) {	Toast.makeText(getApplicationContext(), "文字不能大于1024字节", Toast.LENGTH_SHORT).show(); return;}
					if(m_client!=null)
					{	m_client.sendText("001a"+replaceImgR(body), (byte) inc.CMD_TEXT);
					    onText(muser+": "+body);etsend.setText("");
					}
				}
			 });
			 
		d.show();
	}
	
	/**
	 * Returns the first item whose id matches, disabling it when b is true, or null if the menu
	 * has none. Callers that chain setTitle on the result depend on the item existing in the
	 * inflated menu.
	 */
	MenuItem getMenuItem(Menu menu,int id,boolean b)
	{	
		int n=menu.size();
		for(int i=0;i<n;i++)
		{	MenuItem  mi=menu.getItem(i);
			if(mi.getItemId()==id)
			{
				if(b) mi.setEnabled(false); 
				return mi;
			}
		}
		return null;
	}
	
	/**
	 * Shows the pen menu and disables the items matching the board's current colour and width, so
	 * the present choice appears unavailable. Picking an item applies it to m_board at once.
	 */
	void onSetPen(View v)
	{	PopupMenu popup = new PopupMenu(this, v);
		Menu menu = popup.getMenu();
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.main2, menu);
	    popup.show();
	    int nColor=m_board.getTextColor();
	    if(nColor==Color.BLACK) getMenuItem(menu,R.id.color_black,true);
	    	else if(nColor==Color.RED) getMenuItem(menu,R.id.color_red,true);
	    		else if(nColor==Color.BLUE) getMenuItem(menu,R.id.color_blue,true);
	    		else if(nColor==Color.GREEN) getMenuItem(menu,R.id.color_green,true);
	    		else if(nColor==0) getMenuItem(menu,R.id.action_erase,true);
	    int nWidth=m_board.getPenWidth();
	    // Only widths 2, 4 and 8 match an item; any other width leaves every size item enabled.
	    if(nWidth==2) getMenuItem(menu,R.id.size_min,true);
	        else if(nWidth==4) getMenuItem(menu,R.id.size_mid,true);
	        else if(nWidth==8) getMenuItem(menu,R.id.size_max,true);
    
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		    {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{ 
					int id=item.getItemId();
					if(id== R.id.color_black) m_board.setTextColor(Color.BLACK);
						else if(id==R.id.color_red) m_board.setTextColor(Color.RED);
						else if(id==R.id.color_green) m_board.setTextColor(Color.GREEN);
						else if(id==R.id.color_blue) m_board.setTextColor(Color.BLUE);
						else if(id==R.id.color_other) showColorDlg();
						else if(id==R.id.action_undo) m_board.undo(1);
						else if(id==R.id.action_erase) m_board.setTextColor(0);
						else if(id==R.id.action_empty) m_board.clear(true);
						else if(id==R.id.size_min) m_board.setPenWidth(2);
						else if(id==R.id.size_mid) m_board.setPenWidth(4);
						else if(id==R.id.size_max) m_board.setPenWidth(8);
					return true;
				}
			});
	}
	
	/**
	 * Sends the opposite of the current hand state but does not flip m_bHand; the flag and buttons
	 * change only when the server's case-128 status reaches onNetData and calls onHand.
	 */
	void onBtHand()
	{	if(m_client==null) return;
		UserInfo ui=m_findNick.get(m_loginid);
		if(ui==null) return;
		m_client.sendHand(!m_bHand,ui);
		// The toast appears only when raising the hand, because m_bHand is still false at that
		// point.
		if(!m_bHand) Toast.makeText(getApplicationContext(), "举手状态已发送", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Toggles drawing mode. The second button pair changes role with it: while drawing it opens
	 * the pen settings, otherwise it opens page selection (see the click handlers in onCreate).
	 */
	void onBtPen()
	{
		m_bDraw=!m_bDraw;
		ImageView imgp=(ImageView)findViewById(R.id.imagepen);
		TextView pen=(TextView)findViewById(R.id.btDraw);
		ImageView pset=(ImageView)findViewById(R.id.imagepenset);
		TextView btSet=(TextView)findViewById(R.id.btPenSet);
		if(m_bDraw)
		{
			imgp.setImageResource(R.drawable.icon_pen2);
			pen.setTextColor(Color.RED);
			pset.setImageResource(R.drawable.icon_set);
			btSet.setText("设置");
			m_board.EnableDraw(true);
		}
		else
		{
			imgp.setImageResource(R.drawable.icon_pen);
			pen.setTextColor(Color.BLACK);
			pset.setImageResource(R.drawable.icon_page);
			btSet.setText("翻页");
			m_board.EnableDraw(false);
		}
	}
	
	/**
	 * Uses the own UserInfo bits rather than m_bSpk: if asking or already allowed to speak, it
	 * withdraws; otherwise it asks. The buttons change at once, before any server reply.
	 */
	void onBtAsk()
	{
		if(m_client==null) return;
		UserInfo ui=m_findNick.get(m_loginid);
		if(ui==null) return;
		ImageView imgSpk=(ImageView)findViewById(R.id.imageSpk);
		Button btSpk=(Button)findViewById(R.id.btSpeak);
		if((ui.nType&inc.UTYPE_ASKSPEEK)!=0||(ui.nType&inc.AUDIO_ON)!=0)
		{
			m_client.sendAskSpk(false,ui);
			imgSpk.setImageResource(R.drawable.icon_mic);
			btSpk.setTextColor(Color.BLACK); btSpk.setText("我来发言");
		}
		else
		{
			m_client.sendAskSpk(true,ui);
			imgSpk.setImageResource(R.drawable.icon_mic2);
			btSpk.setTextColor(Color.RED); btSpk.setText("取消申请");
			// The microphone permission is requested only when asking to speak and only if not yet
			// granted; the result is not awaited here.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		   		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},RET_MIC);
		}
	}
	
	/**
	 * The button label is the state: when it shows the label that onTeacher(false) and this
	 * method's else branch set, a request is sent; any other label sends a withdrawal. onTeacher
	 * overwrites the label once the server confirms.
	 */
	void onBtTeacher()
	{
		if(m_client==null) return;
		UserInfo ui=m_findNick.get(m_loginid);
		if(ui==null) return;
		ImageView imgSpk=(ImageView)findViewById(R.id.imageAdmin);
		Button btSpk=(Button)findViewById(R.id.btAdmin);
		if(((String)btSpk.getText()).equals("我来主讲"))
		{
			m_client.sendAskBoard(true,ui);
			imgSpk.setImageResource(R.drawable.icon_oper2);
			btSpk.setTextColor(Color.RED); btSpk.setText("取消请求");
			// Camera permission is requested only if no camera slot is open yet and the permission
			// is missing.
			if(m_iCamera<0&&ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{Manifest.permission.CAMERA},RET_CAMERA);
		}
		else
		{
			m_client.sendAskBoard(false,ui);
			imgSpk.setImageResource(R.drawable.icon_oper);
			btSpk.setTextColor(Color.BLACK); btSpk.setText("我来主讲");
		}
	}
	
	/**
	 * Applies a presenter change to the buttons, board permission and layout. A new presenter
	 * resets the view order and sends it to the room; losing the role also turns the pen off.
	 */
	void onTeacher(boolean bTeacher)
	{
		m_bTeacher=bTeacher;
		ImageView imgSpk=(ImageView)findViewById(R.id.imageAdmin);
		Button btSpk=(Button)findViewById(R.id.btAdmin);
		if(m_bTeacher)
		{
			imgSpk.setImageResource(R.drawable.icon_oper2);
			btSpk.setTextColor(Color.RED); btSpk.setText("放弃主讲");
			// SendAlign does nothing unless m_bTeacher is already true, which is why m_bTeacher is
			// assigned above first.
			restoreAlign();SendAlign();
		}
		else
		{
			imgSpk.setImageResource(R.drawable.icon_oper);
			btSpk.setTextColor(0xffDDDDDD); btSpk.setText("我来主讲");
			if(m_bDraw) onBtPen();
		}
		// The board is disabled only when someone else presents; with no presenter, everyone may
		// use it.
		if(!m_bTeacher&&m_nCurTeacher!=0)
			m_board.Enable(false);
		else m_board.Enable(true);
		this.updateSize(false);
		// Any open own camera that is not a broadcast is closed on every presenter change, whether
		// or not this user gained or lost the role.
		if(m_iCamera>=0&&!m_bBroadCast)
		{
			m_client.sendOpenMyVideo(false,0,m_bBroadCast);
		}
	}
	
	/**
	 * Reflects the server-confirmed hand state on the bar button, icon and label; called by
	 * onNetData when the own hand bit changes and by reLoadList to reset.
	 */
	void onHand(boolean bHand)
	{
		m_bHand=bHand;
		Button btHand=(Button)findViewById(R.id.bthand2);
		ImageView imgHand=(ImageView)findViewById(R.id.imagehand);
		TextView bth=(TextView)findViewById(R.id.btHand);
		if(m_bHand)
		{
			btHand.setBackgroundResource(R.drawable.icon_hand2);
			imgHand.setImageResource(R.drawable.icon_hand2);
			bth.setText("放手");
			bth.setTextColor(Color.RED);
		}
		else
		{
			btHand.setBackgroundResource(R.drawable.icon_hand);
			imgHand.setImageResource(R.drawable.icon_hand);
			bth.setText("举手");
			bth.setTextColor(0xffADDDCD);
		}
	}
	
	void onSpeak(boolean bSpeak)
	{
		m_bSpk=bSpeak;
		ImageView imgSpk=(ImageView)findViewById(R.id.imageSpk);
		Button btSpk=(Button)findViewById(R.id.btSpeak);
		if(m_bSpk)
		{
			imgSpk.setImageResource(R.drawable.icon_mic2);
			btSpk.setText ("放弃发言");
			btSpk.setTextColor(Color.RED);
		}
		else
		{
			imgSpk.setImageResource(R.drawable.icon_mic);
			btSpk.setText("我来发言");
			btSpk.setTextColor(0xffDDDDDD);
		}
	}

    /**
     * Records which slot the own camera uses and whether it is sent as a broadcast; other methods
     * treat a negative m_iCamera as no camera.
     */
    public void onCamera(int nID, boolean bLocal)
    {
        m_iCamera=(byte)nID;
        m_bBroadCast=bLocal;
    }
    
	/**
	 * Maps a 0..32766 level to a bar height of 0..99 pixels, e.g. 16384 gives 16384*100/32768 =
	 * 50. Negative values and 32767 or more are ignored, so the bar keeps its last height.
	 */
	void onVolume(int nVol)
	{
		if(nVol<0||nVol>=32767) return;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)m_imgSpk.getLayoutParams();
		layoutParams.height=nVol*100/32768;
		m_imgSpk.setLayoutParams(layoutParams);
	}
	
	/**
	 * Same mapping as onVolume but for the microphone bar m_imgMic; both are driven by handler
	 * messages carrying the level in arg2.
	 */
	void onMicVolume(int nVol)
	{
		if(nVol<0||nVol>=32767) return;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)m_imgMic.getLayoutParams();
		layoutParams.height=nVol*100/32768;
		m_imgMic.setLayoutParams(layoutParams);
	}
	
	/**
	 * Shows the room choice from m_strRoomList, one room per line with tab-separated fields. A
	 * single valid room is entered without a dialog; the fields are shown as name plus the third
	 * and second field in brackets, with a suffix when the fourth field is "1".
	 */
	void showRoomList()
	{
		if (alertDialog1 != null && alertDialog1.isShowing())
		{   alertDialog1.dismiss();}
		// An empty list is replaced by a placeholder line; it has fewer than five fields, so the
		// dialog still opens and lists it as plain text.
		if(m_strRoomList.isEmpty()) m_strRoomList="(无可用房间)";
		String [] rooms=m_strRoomList.split("\n");
		// Example: the single line "RoomA\t5\t10\t0\t7" splits into five fields, so room id 7 is
		// entered directly and no dialog appears.
		if(rooms.length==1) //只有一个房间时直接进入
		{
			String [] info=rooms[0].split("\t");
			if(info.length>=5)
			{
				int nRid=Integer.parseInt(info[4]);//组名 人数 只读 锁定 id
				if(m_client!=null)
				{
					// enterRoom writes the request into sbuf and returns its length; nothing is
					// sent when the length is not positive.
					byte[] sbuf = new byte[1024];
					int slen=m_client.enterRoom(sbuf,nRid);
					if(slen>0)
						m_client.sendDraw(sbuf,slen);
				}
				return;
			}
		}
		
		for(int i=0,len=rooms.length;i<len;i++)
		{
			String [] info=rooms[i].split("\t");
			// Lines with fewer than five fields keep their raw text in the dialog; selecting one
			// does nothing because the OK handler rejects it again.
			if(info.length<5) continue;
			rooms[i]=info[0]+"("+info[2]+"/"+info[1]+")";
			if("1".equals(info[3]))
				rooms[i]+="锁定";
		}
		// mroomsel starts at 0 to match the preselected item; the choice listener only updates it,
		// and the OK button acts on it.
		mroomsel=0; AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
		dlg.setTitle("选择房间进入");
		dlg.setSingleChoiceItems(rooms,0,new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	mroomsel = which;
		    }
		});
		// The OK button gets its real listener after show() below, so a rejected choice leaves the
		// dialog open instead of the default dismiss on click.
		dlg.setPositiveButton("确定", null);
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// Cancelling the room choice closes the client and ends the process, not only the
		    	// dialog.
		    	alertDialog1.dismiss(); onExit();finish(); System.exit(0);
		    }
		});
		
		alertDialog1 = dlg.create();
		alertDialog1.setCanceledOnTouchOutside(false);
		alertDialog1.show(); 

		alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
		    @Override
		   public void onClick(View v)
			{
		    	if(mroomsel<0) return;
		    	// The list is split again from the same m_strRoomList, so mroomsel indexes the
		    	// same line the dialog showed; a non-positive room id is ignored.
		    	String [] rooms=m_strRoomList.split("\n");
				String [] info=rooms[mroomsel].split("\t");
				if(info.length<5) return;
				int nRid=Integer.parseInt(info[4]);//组名 人数 只读 锁定 id
				if(nRid<=0||m_client==null) return;
				alertDialog1.dismiss();
				byte[] sbuf = new byte[1024];
				int slen=m_client.enterRoom(sbuf,nRid);
				if(slen>0)
					m_client.sendDraw(sbuf,slen);
		   }
		});
	}
	
    /**
     * Only the presenter may open documents. The list is preselected on the file currently open
     * when the board shows a document page (m_nCurPage at or past DOCPAGE_APP); otherwise item 0
     * is preselected.
     */
    public void showDocList()
    {
    	if(!m_bTeacher) { Toast.makeText(this,"无权限", Toast.LENGTH_SHORT).show(); return; }
    	
		if (alertDialog1 != null && alertDialog1.isShowing())
		{   alertDialog1.dismiss();}
        String [] strs=m_board.getFiles();
        // getFiles returning null means no documents; an empty array would still open an empty
        // dialog.
        if(strs==null) { Toast.makeText(this,"无文档", Toast.LENGTH_SHORT).show(); return; }
        int curf= 0;
        if(m_board.m_nCurPage>=inc.DOCPAGE_APP && !m_board.m_sCurFile.isEmpty())
        	for(int i=0;i<strs.length;i++)
				if(strs[i].equals(m_board.m_sCurFile))
				{ curf=i; break; }
        Log.d(TAG,"cufile;"+m_board.m_sCurFile);
        // Entries may carry extra data after a tab, and only the part before it is shown. A tab at
        // index 0 is kept, because the cut requires j > 0.
        for(int i=0;i<strs.length;i++)
        {
        	int j=strs[i].indexOf("\t");
        	if(j>0) strs[i]=strs[i].substring(0,j);
        }
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
        dlg.setTitle("选择文档打开");
        dlg.setSingleChoiceItems(strs,curf,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	alertDialog1.dismiss();
            	// The index passed to onDoc is the position in getFiles' order, which the display
            	// names keep since they are cut in place.
            	m_board.onDoc(which);
            }
        });
        alertDialog1 = dlg.create();
        alertDialog1.show(); 
    }
    
    /**
     * Lists the board's pages with 1-based labels, preselects the current one and converts the
     * chosen list index with curPageToAll before showing it.
     */
    public void showPage()
    {
		if (alertDialog1 != null && alertDialog1.isShowing())
		{   alertDialog1.dismiss();}
        if(m_board==null) return;
        String [] strs=new String[m_board.getPages()];
        for(int i=0;i<m_board.getPages();i++) { strs[i]="第"+(i+1)+"页"; }
        AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
        dlg.setTitle("选择页面打开");
        dlg.setSingleChoiceItems(strs,m_board.getCurPages(),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	alertDialog1.dismiss();
            	m_board.showCurPage(m_board.curPageToAll(which), true);
            }
        });
        alertDialog1 = dlg.create();
        alertDialog1.show(); 
    }
    
	/**
	 * Opens the colour picker seeded with the board's current colour; the chosen colour goes
	 * straight to the board, the same path the fixed colour items use.
	 */
	void showColorDlg()
	{
		ColorPickerDialog dlg=new ColorPickerDialog(MainActivity.this,m_board.getTextColor(),
			getResources().getString(R.string.btn_color_picker),new ColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void colorChanged(int color){m_board.setTextColor(color);}
			});
		dlg.show();
	}

	/**
	 * If a client exists, every surface is hidden and shown again so it can get a new holder, and
	 * all ten holders are passed back to initvideo before playback resumes.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();m_bPause=false;
		Log.d(TAG,"onResume");
		if(m_client!=null)
		{
			SurfaceHolder[] shs=new SurfaceHolder [MAX_VIDEO+1];
			for(int i=0;i<=MAX_VIDEO;i++)
			{
				m_sfs[i].setVisibility(View.GONE); m_sfs[i].setVisibility(View.VISIBLE); shs[i]=m_sfs[i].getHolder();
			}
			m_client.initvideo(shs, MAX_VIDEO+1, null);
		}

		// Deferred until after layout so updateSize sees real sizes; m_bPause is checked again
		// because onPause may run before the runnable does.
		findViewById(android.R.id.content).post(new Runnable()
		{
			public void run()
			{
				updateSize(false);
				if(!m_bPause)
				{
					if(m_client!=null)
						m_client.onPause(false,m_sfs);
					else if(m_loginid!=0)
					{
						m_loginid=0;
						Log.d(TAG,"直接重连");
						startLogin();
					}
				}
			}
		});
	}
	
	@Override
	protected void onPause()
	{
		// m_bPause is set before the client is told, so a runnable still pending from onResume
		// will not undo the pause.
		super.onPause();m_bPause=true; Log.d(TAG,"onPause");
		if(m_client!=null)
			m_client.onPause(true,m_sfs);
	}

	@Override
    public void onDestroy() 
    {
		// onExit releases the client and its views before the framework tears down the activity.
		onExit();
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
	
	private long exitTime = 0L;
	/**
	 * Back leaves full screen first. Otherwise a first press shows a toast and a second within
	 * 2000 ms exits; e.g. presses at 0 ms and 1500 ms exit, while 0 ms and 2500 ms only show the
	 * toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if(m_bFull) {m_bFull=false; updateSize(true);return true;}
			if ((System.currentTimeMillis() - exitTime) > 2000)
			{
				Toast.makeText(getApplicationContext(), "再按一次退出房间",Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else { 	onExit(); finish(); System.exit(0); }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Also serves the popup menus, because showPopup forwards their clicks here. Opening video
	 * depends on the presenter state: with no presenter, anyone opens a normal slot; the presenter
	 * opens it as a broadcast; others may only close their own non-broadcast video.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.action_settings)
		{
			if(m_client!=null) m_client.onClickCamera();
		}
		else if (id == R.id.action_openv)
		{
			// The camera permission request is asynchronous, so the open request below is still
			// sent in the same call.
			if(m_iCamera<0&&ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{Manifest.permission.CAMERA},RET_CAMERA);
			if(m_nCurTeacher==0) //没有主讲
			{
				if(m_iCamera>=0)
				{
					m_client.sendOpenMyVideo(false, 0,m_bBroadCast); //关闭
					return true;
				}
				int i=0;
				// Picks the first slot that is laid out (width above the 1x1 hidden size) and not
				// yet taken by a user. In layout 0 all slots are hidden, so no area is free.
				for(i=0;i<CAP_SV;i++)
					if(((RelativeLayout.LayoutParams)m_sfs[i].getLayoutParams()).width>4&&m_client.m_video[i].nUserID==0 ) break;
				if(i<CAP_SV)
				{
					m_client.sendOpenMyVideo(true, i,false); //打开
				}
				else
					Toast.makeText(this, "无空闲视频区域！", Toast.LENGTH_SHORT).show();
			}
			else if(m_bTeacher) //主讲发送本地视频作为广播
			{
				if(m_iCamera>=0)
				{
					m_client.sendOpenMyVideo(false, 0,m_bBroadCast); //关闭
					return true;
				}
				int i=0;
				for(i=0;i<CAP_SV;i++)
					if(((RelativeLayout.LayoutParams)m_sfs[i].getLayoutParams()).width>4&&m_client.m_video[i].nUserID==0 ) break;
				if(i<CAP_SV)
				{
					m_client.sendOpenMyVideo(true, i,true); //打开
				}
				else
					Toast.makeText(this, "无空闲视频区域！", Toast.LENGTH_SHORT).show();
			}
			else //有别人主讲时只能关闭自己的非广播视频
			{
				if(m_iCamera>=0&&!m_bBroadCast)
				{
					m_client.sendOpenMyVideo(false, 0,m_bBroadCast); //关闭
					return true;
				}
				Toast.makeText(this, "无主讲权限！", Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.action_pwd)
		{
			if(m_client!=null) showLogDialog3();
			else Toast.makeText(this, "未登录服务器,请先登录", Toast.LENGTH_SHORT).show();
		}
		else if(id == R.id.action_full)
		{
			m_bFull=true; updateSize(true);
		}
		else if(id == R.id.action_exit)
		{
			onExit(); finish(); System.exit(0);
		}
		else
		if(id == R.id.align_3)
		{
			// Each layout item acts only when the code changes; SendAlign itself sends nothing
			// unless this user presents, but the local layout is recomputed either way.
			if(m_chAlign!=3) {m_chAlign=3;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_5)
		{
			if(m_chAlign!=5) {m_chAlign=5;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_22)
		{
			if(m_chAlign!=22) {m_chAlign=22;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_0)
		{
			if(m_chAlign!=0) {m_chAlign=0;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_1)
		{
			if(m_chAlign!=1) {m_chAlign=1;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_2)
		{
			if(m_chAlign!=2) {m_chAlign=2;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_4)
		{
			if(m_chAlign!=4) {m_chAlign=4;SendAlign();updateSize(true);}
		}
		else
		if(id == R.id.align_9)
		{
			if(m_chAlign!=9) {m_chAlign=9;SendAlign();updateSize(true);}
		}
		// Every handled item still falls through to the default handling, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns 2 for the grid layouts 4 and 9 and 1 for every other layout code.
	 */
	int getVideoSize()
	{
		if(m_chAlign==4||m_chAlign==9) return 2;
		return 1;
	}
	
	/**
	 * Inflates a popup menu and marks the current state on it: in main1 the current layout is
	 * disabled, and in main the camera items follow m_iCamera and presenter rights.
	 */
	public void showPopup(View view,int menuId)
	{
	    PopupMenu popup = new PopupMenu(this, view);
	    Menu menu = popup.getMenu();
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(menuId, menu);
	    popup.show();
	    int n=1;
	    // The position map assumes the item order in main1 is layouts 3, 5, 0, 1, 2, 22, 4, 9;
	    // e.g. m_chAlign 22 disables item 5. An unknown code disables item 0.
	    if(menuId==R.menu.main1)
	    {
	    	switch(m_chAlign)
	    	{
		    	case 0:n=2;break;
		    	case 1:n=3;break;
		    	case 2:n=4;break;
		    	case 3:n=0;break;
		    	case 4:n=6;break;
		    	case 5:n=1;break;
		    	case 9:n=7;break;
		    	case 22:n=5;break;
		    	default:n=0;break;
	    	}
	    	MenuItem mi=menu.getItem(n);
	    	mi.setEnabled(false);
	    }   
	    else //main
	    {
	    	// Without a camera, camera settings are disabled, and opening video is also disabled
	    	// when someone else presents; with a camera, the same item is relabelled to close it.
	    	if(m_iCamera<0)
	    	{
	    		getMenuItem(menu,R.id.action_settings,true);
	    		if(m_nCurTeacher!=0&&!m_bTeacher)
		    		getMenuItem(menu,R.id.action_openv,true);
	    	}
	    	else
	    		getMenuItem(menu,R.id.action_openv,false).setTitle("关闭视频");
	    }
	
		 popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		 {
			 @Override
			 public boolean onMenuItemClick(MenuItem item)
			 {
			 	MainActivity.this.onOptionsItemSelected(item);
				return true;
			 }
		});
	}
	
	/**
	 * Board menu, available only while the board is enabled. Items are disabled according to draw
	 * mode, presenter rights and whether a document is open. The listener checks m_board.m_bEnable
	 * again, because permission can change while the popup is open.
	 */
	public void showDocMenu(final View view, int menuId)
	{
		if(!m_board.m_bEnable)
		{	Toast.makeText(getApplicationContext(), "无权限", Toast.LENGTH_SHORT).show();return; }
	    PopupMenu popup = new PopupMenu(this, view);
	    Menu menu = popup.getMenu();
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(menuId, menu);
		popup.show();
		
		if(m_bDraw) 
			getMenuItem(menu,R.id.action_draw,false).setTitle("关闭画笔");
		else
			getMenuItem(menu,R.id.action_drawSet,true);
		if(!m_bTeacher)
			getMenuItem(menu,R.id.action_doc,true);
		// In document mode the switch item returns to the whiteboard; otherwise it switches to the
		// document and is disabled if none has been opened.
		if(m_board.bDocMode()) {
			getMenuItem(menu,R.id.action_change,!m_board.m_bEnable).setTitle("切换到白板");
		}
		else
			getMenuItem(menu,R.id.action_change,!m_board.bDocOpened()||!m_board.m_bEnable).setTitle("切换到文档");
		getMenuItem(menu,R.id.action_page,!m_board.m_bEnable).setTitle("翻页("+(m_board.getCurPages()+1)+")");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{ 
				if(!m_board.m_bEnable) return true;
				int id=item.getItemId();
				if(id== R.id.action_draw) onBtPen();
					else if(id==R.id.action_drawSet) onSetPen(view);
					else if(id==R.id.action_doc) showDocList(); 
					else if(id==R.id.action_page) showPage();
					else if(id==R.id.action_change)
					{
						// onDoc(-1) leaves document mode; showCurPage(DOCPAGE_APP) returns to the
						// opened document's page.
						if(m_board.bDocMode())  m_board.onDoc(-1);
						else 
						if(m_board.bDocOpened()) m_board.showCurPage(inc.DOCPAGE_APP,true);
					}
				return true;
			}
		});
	}
	
	/**
	 * Two chained dialogs: the old password must pass the length check and match m_client.mpwd
	 * after the md5 transform before the new-password dialog opens. The new one is transformed the
	 * same way and sent only if it differs.
	 */
	void showLogDialog3()  //修改密码
	{
		 final EditText et = new EditText(this);
		 et.setText("");
		 AlertDialog.Builder d=new AlertDialog.Builder(this).setTitle("请输入旧密码")
				 .setIcon(android.R.drawable.ic_dialog_info).setView(et);
		 
		 d.setPositiveButton("确定", new DialogInterface.OnClickListener()
		 {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final String pwd=et.getText().toString();
				// Length 3..12 characters is enforced on both old and new passwords.
				if(pwd.length()<3||pwd.length()>12)
				{
					Toast.makeText(getApplicationContext(), "密码请至少输入三位数,不大于12位", Toast.LENGTH_SHORT).show();
					return;
				}
				if(m_client!=null)
				{
					if(!m_client.mpwd.equals(md5(pwd)))
					{
						Toast.makeText(getApplicationContext(), "旧密码不正确", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else return;
			 final EditText et2 = new EditText(MainActivity.this);
			 et2.setText("");
			 AlertDialog.Builder d2=new AlertDialog.Builder(MainActivity.this).setTitle("请输入新密码")
					 .setIcon(android.R.drawable.ic_dialog_info).setView(et2);
			 
			 d2.setPositiveButton("确定", new DialogInterface.OnClickListener()
			 {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String pwd2=et2.getText().toString();
					if(pwd2.length()<3||pwd2.length()>12)
					{
						Toast.makeText(getApplicationContext(), "密码请至少输入三位数,不大于12位", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(m_client!=null)
					{
						pwd2=md5(pwd2);
						// A new password that transforms to the stored value is refused locally,
						// so no request goes to the server.
						if(m_client.mpwd.equals(pwd2))
						{
							Toast.makeText(getApplicationContext(), "密码无变化", Toast.LENGTH_SHORT).show();
							return;
						}
						else
							m_client.sendNewPwd(pwd2);
					}
				}
			 });
			 
		     d2.setNegativeButton("取消", null).show();
			}
		 });
		 
	     d.setNegativeButton("取消", null).show();
	}
	
	/**
	 * Character.toChars builds a surrogate pair for code points above 0xFFFF, so most of the
	 * values passed here yield a two-char String.
	 */
	public static final String newString(int codePoint) {
	    return new String(Character.toChars(codePoint));
	}
	 
    // transforms at most the first 64 bytes with the native routine and reads the result as GBK
    public static String md5(String strObj)
    {
    	// An empty input comes back unchanged; a non-positive native result yields "" instead.
    	if(strObj.isEmpty()) return strObj;
    	byte [] myInfoBytes=strObj.getBytes();
    	byte []bstr=new byte[64];
    	int i=myInfoBytes.length;
    	// Input beyond 64 bytes of the platform default encoding is ignored, so longer strings
    	// sharing their first 64 bytes transform alike.
    	if(i>64) i=64;
    	if(i==0) return "";
    	System.arraycopy(myInfoBytes,0,bstr,0,i);
        // The negated count is what the native call receives as its length; its positive return is
        // how many bytes of bstr to decode.
        i=-i;
        int ncpy=MainActivity.getVolume(bstr,i);
        if(ncpy<=0) return "";
		String newstr="";
        try
        {
        	newstr = new String(bstr, 0, ncpy,"GBK");
        }
        catch (UnsupportedEncodingException e)
        {
			e.printStackTrace(); newstr="";
		}
        return newstr;
    }
	
	/**
	 * Dismisses any open login dialog and connects with the stored fields; mpwd2 must already hold
	 * the transformed password (or password plus tab plus room password).
	 */
	void startLogin()
	{
		onText(mip+":"+mport+" 连接中...");
		if(alertDialog!=null)
		{
			alertDialog.dismiss();
			alertDialog=null;
		}
		connectServer(mip,mport,muser,mpwd2);
	}
	
	/**
	 * Rebuilds the list with only the own row (id, nick, type symbols from m_client), registers
	 * the own UserInfo and resets share, presenter, order, hand and speak state. It needs a live
	 * m_client.
	 */
	void reLoadList()
	{
		m_data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> m_map = new HashMap<String, Object>();
		UserInfo ui=new UserInfo();
		ui.id=m_loginid; ui.nType=m_client.m_nType; ui.strNick=m_client.m_strNick;
		m_map.put("idc", String.valueOf(m_loginid));
		m_map.put("name",m_client.m_strNick);
		m_map.put("type",getUserType(ui.nType));
		m_data.add(m_map);
		m_findNick.put(m_loginid, ui);

		madapter = new SimpleAdapter(this, m_data, R.layout.item, new String[] {
					"idc", "name","type" }, new int[] { R.id.id, R.id.name, R.id.type });
		mlistView.setAdapter(madapter);
		m_bShare=0;
		m_nCurTeacher=0;
		restoreAlign();
		onTeacher(false);
		onHand(false);
		onSpeak(false);
	}

	/**
	 * Binds the list view, then fills it. The long-click listener returns false, so long presses
	 * are not consumed.
	 */
	void InitList()
	{
		mlistView=(ListView)findViewById(R.id.listView);
		reLoadList();
		mlistView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,int position, long id)
			{
				return false;
			}
		});
	}

	// the presenter sends the layout and the order of the video views to the room
	void SendAlign()
	{
		// Only the presenter sends, so m_bTeacher must be set before a call (onTeacher does this).
		if(m_bTeacher)
		{
			byte [] sbuf = new byte[100];
			// The share byte is 1 without a shared screen and 2 with one; receivers read only the
			// layout code and order from the message.
			int bShare=1;
			if(m_bShare==1) bShare=2;
			sbuf[1]=(byte) m_chAlign;
			sbuf[2]=(byte) bShare;
			sbuf[3]=0;

            // The length covers the four header bytes plus the order up to its last non-identity
            // entry. Example: order 2,1,0,3,... differs last at i=2, so nLen=7; an identity order
            // sends only 4 bytes.
            byte nLen=4;
			for(int i=0;i<CAP_SV;i++)
			{
				sbuf[i+4]=m_bAlign[i];
				if(m_bAlign[i]!=i) nLen=(byte) (i+5);
			}
			sbuf[0]=nLen;
			
			if(m_client!=null) m_client.sendData(sbuf,nLen,inc.CMD_ROOMALIGN);
		}
	}
	
	/**
	 * Returning true marks every touch that reaches the activity itself as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}
	
     /**
      * The lowest-order byte becomes the first dotted field; the 0xFF mask after the right shift
      * by 24 removes sign-extension bits for values with the top bit set.
      */
     private String intToIp(int i)
     {       
    	  return (i & 0xFF)+ "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." +(i>>24 & 0xFF); 
     }

	/**
	 * Either auto-connects from launch extras or shows the login form. A non-null caption means
	 * the previous attempt failed: with extras it toasts and finishes; without them it becomes the
	 * dialog title.
	 */
	void showLogDialog(String caption)
	{
		// Only one login dialog exists at a time; startLogin and the Cancel button clear
		// alertDialog so the next call can build a new one.
		if(alertDialog!=null) return;
		
		Intent intent=getIntent();
		if(intent!=null)
		{
			Bundle bn=intent.getExtras();
			if(bn!=null)
			{
				mip=bn.getString("ip");  muser=bn.getString("user");
				mport=bn.getInt("port",0); String mpwd=bn.getString("data");
				onText(mip+":"+muser+":"+mport); mpwd2=mpwd;
				// All four extras must be present and the port non-zero; the password extra goes
				// to mpwd2 unchanged, while the form path below transforms it with md5.
				if(mip!=null&&muser!=null&&mport!=0&&mpwd!=null)
				{
					if(caption==null)
						connectServer(mip,mport,muser,mpwd);
					else
					{
						Toast.makeText(getApplicationContext(), "登录服务器失败，"+caption, Toast.LENGTH_SHORT).show();
						finish();
					}
					return;
				}
			}
		}
		
		if(caption!=null)
			Toast.makeText(getApplicationContext(), "登录服务器失败，"+caption, Toast.LENGTH_SHORT).show();

		updateSize(false);
		AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
		dlg.setTitle(caption==null?"登录服务器":caption);
		dlg.setPositiveButton("登录", null);
		dlg.setNegativeButton("取消", null);
		View view1 = this.getLayoutInflater().inflate(R.layout.login, null);
		SharedPreferences sharedata=getSharedPreferences("NNClient",MODE_PRIVATE);
		editIp=(EditText) view1.findViewById(R.id.txt_ip);
		editPort=(EditText) view1.findViewById(R.id.txt_port);
		editIp.setText(sharedata.getString("ip","192.168.0.101"));
		editPort.setText("9113");
		final EditText edituser=(EditText) view1.findViewById(R.id.txt_uname);
		final EditText editpwd=(EditText) view1.findViewById(R.id.txt_pwd);
		edituser.setText(sharedata.getString("uid","user1"));
		editpwd.setText("123");
		edituser.setText(sharedata.getString("usr",""));
		
		dlg.setView(view1);
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setCancelable(false);
		alertDialog = dlg.create();
		alertDialog.show();
		// Window attributes take effect only after show(); 460 dp is converted to pixels by
		// dip2px.
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		params.width = (int) dip2px(this, 460); 
		alertDialog.getWindow().setAttributes(params);
		// The listener is attached after show() so that a failed check keeps the dialog open; a
		// port that does not parse becomes 0 and is refused.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE) .setOnClickListener(new View.OnClickListener()
		{		
		   public void onClick(View v) 
		   {
			   mip=editIp.getText().toString().trim();
			   if(mip.length()==0)
			   {	
				   Toast.makeText(getApplicationContext(), "请输入服务器IP地址或域名", Toast.LENGTH_SHORT).show();
				   return;
			   }
				
			   try { mport=Integer.parseInt(editPort.getText().toString()); }
			   catch(NumberFormatException e) { mport=0; }
			   if(mport==0)
			   {	
				   Toast.makeText(getApplicationContext(), "请输入端口", Toast.LENGTH_SHORT).show();
				   return;
			   }
			   
			   muser=edituser.getText().toString().trim();
			   if(muser.length()==0)
			   {	
				   Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
				   return;
			   }
			   
			   String mpwd=editpwd.getText().toString().trim();
			   if(mpwd.length()==0)
			   {
				   Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
				   return;
			   }
			   
			   // Host, port and user name are saved for the next launch; the form reads back only
			   // the host and the user name.
			   SharedPreferences sharedata=getSharedPreferences("NNClient",MODE_PRIVATE);
			   SharedPreferences.Editor edit = sharedata.edit();
			   edit.putString("ip", mip);
			   edit.putInt("port", mport);
			   edit.putString("usr",muser); //密码不要记住了
			   edit.commit();
			   
			   // The password is transformed before it is stored in mpwd2, which startLogin and
			   // the room-password path reuse.
			   mpwd2=md5(mpwd);
			   startLogin();
		   } 
		});
		
		// Cancelling login closes any client and ends the process.
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) .setOnClickListener(new View.OnClickListener() {		
			   public void onClick(View v) { alertDialog.dismiss(); alertDialog=null; onExit();
			   	 finish(); System.exit(0);
			   } 
		});
	}

	
	/**
	 * Asks for the room password, prefilled with the last one; bReload only changes the title to
	 * report a wrong password.
	 */
	void showLogDialog2(boolean bReload)
	{
		final EditText et = new EditText(this);
		if(mroomPwd!=null) et.setText(mroomPwd);
		new AlertDialog.Builder(this).setTitle(bReload?"房间密码有误":"请输入房间密码").setIcon(android.R.drawable.ic_dialog_info)
				.setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mroomPwd=et.getText().toString();
				// The room password travels in the password argument, joined to the transformed
				// login password by a tab.
				connectServer(mip,mport,muser,mpwd2+"\t"+mroomPwd);
			}
		}).setNegativeButton("取消", null).show();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Multiplies by the display density, e.g. 460 dp at density 2.0 gives 920 px; the result is a
	 * float and callers cast it.
	 */
	public static float dip2px(Context context, float dipValue)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return  (dipValue * scale  );
    }
    
	// lays out the board, the video views, the user list and the chat area for the current m_chAlign
	void updateSize(boolean bSize)
	{
		RelativeLayout titleBar=(RelativeLayout)findViewById(R.id.myTitleBarLayout);
		RelativeLayout bottomBar=(RelativeLayout)findViewById(R.id.myBottomBar);
		// Before the layout is inflated there is no title bar, so nothing is sized.
		if(titleBar==null) return;
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int scrH=metrics.heightPixels;
		int width=titleBar.getWidth();
		// Caps the usable width at 16:9 of the real screen height, e.g. a height of 1080 gives
		// (17280+8)/9 = 1920; a wider layout is centred with the spare width split into equal
		// margins.
		int maxW=(scrH*16+8)/9; //16:9
		if(width>maxW)
		{
			RelativeLayout mainLayout=(RelativeLayout)findViewById(R.id.mainLayout);
			FrameLayout.LayoutParams mlp=(FrameLayout.LayoutParams)mainLayout.getLayoutParams();
			mlp.width=maxW;
			mlp.leftMargin=(width-maxW)/2;
			mainLayout.setLayoutParams(mlp);
			width=maxW;
		}
		int hTitle,hBottom;
		if(m_bFull)
		{
			titleBar.setVisibility(View.GONE); bottomBar.setVisibility(View.GONE);
			hTitle=0; hBottom=0;
		}
		else
		{
			titleBar.setVisibility(View.VISIBLE); bottomBar.setVisibility(View.VISIBLE);
			// Outside full screen the width is read again from the title bar, and the bar heights
			// come from the bars' measured sizes.
			width=titleBar.getWidth();
			hTitle=titleBar.getHeight();
			hBottom=bottomBar.getHeight();
		}
		float dp=dip2px(this,1.0f);
		// Example with a height of 1080, bars of 80 each and density 2: hArea=920, wWide=1635,
		// boardW=1226 and wList=180, so a width of 1920 leaves wRest=285.
		int hArea=scrH-hTitle-hBottom;
		int wWide=hArea*16/9;
		int wRest=width-wWide;
		int boardW=hArea*4/3;
		int wList=(int)(90.0f*dp);
		int boardH;
		if(m_bFull)
		{
			// In full screen the list is dropped when the spare width is narrower than 90 dp;
			// otherwise it takes all of the spare width.
			if(wRest<wList) { boardH=hArea; wList=0; }
			else { wList=wRest; boardH=hArea; }
		}
		else if(wRest<wList)
		{
			wWide=width-wList;
			boardH=wWide*9/16;
			boardW=boardH*4/3;
		}
		else { wList=wRest; boardH=hArea; }
		// The video column gets the leftover width at 4:3. Two rows must fit in 80% of the board
		// height, e.g. wVideo 600 gives hVideo 450, 900 is over a cap of 736, so hVideo becomes
		// 368 and wVideo 490.
		int wVideo=width-boardW-wList;
		int hVideo=wVideo*3/4;
		int hMax=boardH*8/10;
		if(hVideo*2>hMax) { hVideo=hMax/2; wVideo=hVideo*4/3; }
		int hRest=hArea-hVideo;
		int bChatLeft=1; //1: chat under the videos on the left, 0: chat under the list on the right
		// idLeft is the view a shared screen is placed right of (-1 for none), wCell the left
		// column or cell width, nShown how many order positions stay visible, and bBoard whether
		// the board is shown.
		int idLeft,wCell,wVideo0,nShown,hChat,hList,bBoard;
		// Layout 3: one or two videos stacked left of the board. With the sample figures boardW =
		// 1920-285-409-4 = 1222 and the chat fills the height under the videos.
		if(m_chAlign==3)
		{
			float f=dp*2.0f;
			boardW=(int)(width-wList-wVideo-f);
			RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
			lp0.width=wVideo; lp0.height=hVideo; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
			m_sfs[m_bAlign[0]].setLayoutParams(lp0);
			idLeft=m_sfs[m_bAlign[0]].getId();
			RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
			lp1.width=wVideo; lp1.height=hVideo;
			hChat=(int)(hRest-f);
			// The second video is stacked only while its slot has a user; otherwise nShown stays 1
			// and the hiding loop below shrinks it, so the open and close events rerun updateSize
			// in this layout.
			if(m_client!=null&&m_client.m_video[m_bAlign[1]].nUserID!=0)
			{
				lp1.removeRule(RelativeLayout.RIGHT_OF); lp1.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
				hChat=(int)(hChat-hVideo-f);
				nShown=2;
			}
			else
			{
				lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
				nShown=1;
			}
			m_sfs[m_bAlign[1]].setLayoutParams(lp1);
			boardH=hArea; wCell=wVideo; wVideo0=wCell; hList=boardH; bBoard=1;
		}
		else if(m_chAlign!=22)
		{
			// The remaining layouts split the right column between list and chat; some branches
			// override this split.
			hList=hArea/2;
			hChat=hArea-hList;
			// Layout 5: four cells of a quarter of the board height stacked left of the board,
			// e.g. 920/4 = 230 high and 306 wide; the chat moves right under the list.
			if(m_chAlign==5)
			{
				int hCell=boardH/4;
				wCell=hCell*4/3;
				boardW=(int)(width-wList-wCell-dp*2.0f);
				idLeft=m_sfs[m_bAlign[0]].getId();
				RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
				lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
				wVideo0=wVideo;
				m_sfs[m_bAlign[0]].setLayoutParams(lp0);
				RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
				lp1.width=wCell; lp1.height=hCell; lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
				lp1.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
				m_sfs[m_bAlign[1]].setLayoutParams(lp1);
				RelativeLayout.LayoutParams lp2=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[2]].getLayoutParams();
				lp2.width=wCell; lp2.height=hCell; lp2.removeRule(RelativeLayout.BELOW); lp2.removeRule(RelativeLayout.RIGHT_OF);
				lp2.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[1]].getId());
				m_sfs[m_bAlign[2]].setLayoutParams(lp2);
				RelativeLayout.LayoutParams lp3=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[3]].getLayoutParams();
				lp3.width=wCell; lp3.height=hCell; lp3.removeRule(RelativeLayout.BELOW); lp3.removeRule(RelativeLayout.RIGHT_OF);
				lp3.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[2]].getId());
				m_sfs[m_bAlign[3]].setLayoutParams(lp3);
				boardH=hArea; wVideo=wVideo0; bBoard=1; nShown=4; bChatLeft=0;
			}
			else
			{
				wVideo0=wVideo;
				// Layout 0 shows the board alone in the 16:9 area; no video position is shown.
				if(m_chAlign==0)
				{
					boardW=wWide; wVideo=wVideo0; wCell=wVideo; bBoard=1; idLeft=-1; nShown=0; bChatLeft=0;
				}
				else if(m_chAlign==1)
				{
					// Layout 1 gives the whole 16:9 area to position 0, or with a shared screen to
					// the share view alone; the board is hidden.
					if(m_bShare!=0)
					{
						wCell=wWide; boardW=wCell; wVideo=wVideo0; bBoard=0; idLeft=-1; nShown=0;
					}
					else
					{
						RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
						lp0.width=wWide; lp0.height=boardH; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
						m_sfs[m_bAlign[0]].setLayoutParams(lp0);
						wCell=wWide; boardW=wCell; wVideo=wVideo0; bBoard=0; idLeft=-1; nShown=1;
					}
					bChatLeft=0;
				}
				else if(m_chAlign==2)
				{
					// Layout 2: two half-width 4:3 cells side by side, e.g. 817 by 612; with a
					// share, the share view takes one cell and position 0 sits to its right.
					wCell=wWide/2;
					int hCell=wCell*3/4;
					if(m_bShare==0)
					{
						RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
						lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
						m_sfs[m_bAlign[0]].setLayoutParams(lp0);
						RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
						lp1.width=wCell; lp1.height=hCell; lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
						lp1.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[0]].getId());
						m_sfs[m_bAlign[1]].setLayoutParams(lp1);
						nShown=2;
					}
					else
					{
						RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
						lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
						lp0.addRule(RelativeLayout.RIGHT_OF,R.id.videoview10);
						m_sfs[m_bAlign[0]].setLayoutParams(lp0);
						boardW=wCell; boardH=hCell;
						nShown=1;
					}
					float f=dp*2.0f;
					idLeft=-1;
					bChatLeft=1;
					wVideo=(int)(wWide-f);
					// The chat takes the full-width strip under the cells, e.g. 920-612-4 = 304
					// high.
					hChat=(int)(hArea-hCell-f);
					hList=hArea;
					bBoard=0;
				}
				else
				{
					// Layout 4: a 2x2 grid; with a share, the share view is the top-left cell and
					// positions 0..2 fill the other three, so nShown is 3.
					if(m_chAlign==4)
					{
						wCell=wWide/2;
						int hCell=boardH/2;
						RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
						lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare!=0)
						{
							lp0.addRule(RelativeLayout.RIGHT_OF,m_sfs[CAP_SV].getId());
							boardW=wCell; boardH=hCell;
							nShown=3;
						}
						else nShown=4;
						m_sfs[m_bAlign[0]].setLayoutParams(lp0);
						RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
						lp1.width=wCell; lp1.height=hCell; lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare==0) lp1.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[0]].getId());
						else lp1.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
						m_sfs[m_bAlign[1]].setLayoutParams(lp1);
						RelativeLayout.LayoutParams lp2=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[2]].getLayoutParams();
						lp2.width=wCell; lp2.height=hCell; lp2.removeRule(RelativeLayout.BELOW); lp2.removeRule(RelativeLayout.RIGHT_OF);
						lp2.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
						if(m_bShare!=0) lp2.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[1]].getId());
						m_sfs[m_bAlign[2]].setLayoutParams(lp2);
						if(m_bShare==0)
						{
							RelativeLayout.LayoutParams lp3=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[3]].getLayoutParams();
							lp3.width=wCell; lp3.height=hCell; lp3.removeRule(RelativeLayout.BELOW); lp3.removeRule(RelativeLayout.RIGHT_OF);
							lp3.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
							lp3.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[2]].getId());
							m_sfs[m_bAlign[3]].setLayoutParams(lp3);
						}
						wVideo=wVideo0; bBoard=0; idLeft=-1;
					}
					else if(m_chAlign!=9)
					{
						// Any other code falls back to one visible position with the board hidden
						// and no cell sizing of its own.
						wVideo=wVideo0; wCell=wVideo; bBoard=0; idLeft=-1; nShown=1;
					}
					else
					{
						// Layout 9: a 3x3 grid of cells a third of the area, e.g. 545 by 306; with
						// a share, the share view is the first cell and eight positions remain.
						wCell=wWide/3;
						int hCell=boardH/3;
						RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
						lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare!=0)
						{
							lp0.addRule(RelativeLayout.RIGHT_OF,m_sfs[CAP_SV].getId());
							boardW=wCell; boardH=hCell;
							nShown=8;
						}
						else nShown=9;
						m_sfs[m_bAlign[0]].setLayoutParams(lp0);
						RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
						lp1.width=wCell; lp1.height=hCell; lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
						lp1.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[0]].getId());
						m_sfs[m_bAlign[1]].setLayoutParams(lp1);
						RelativeLayout.LayoutParams lp2=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[2]].getLayoutParams();
						lp2.width=wCell; lp2.height=hCell; lp2.removeRule(RelativeLayout.BELOW); lp2.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare==0) lp2.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[1]].getId());
						else lp2.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
						m_sfs[m_bAlign[2]].setLayoutParams(lp2);
						RelativeLayout.LayoutParams lp3=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[3]].getLayoutParams();
						lp3.width=wCell; lp3.height=hCell; lp3.removeRule(RelativeLayout.BELOW); lp3.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare==0) lp3.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
						else { lp3.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId()); lp3.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[2]].getId()); }
						m_sfs[m_bAlign[3]].setLayoutParams(lp3);
						RelativeLayout.LayoutParams lp4=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[4]].getLayoutParams();
						lp4.width=wCell; lp4.height=hCell; lp4.removeRule(RelativeLayout.BELOW); lp4.removeRule(RelativeLayout.RIGHT_OF);
						lp4.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId());
						lp4.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[3]].getId());
						m_sfs[m_bAlign[4]].setLayoutParams(lp4);
						RelativeLayout.LayoutParams lp5=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[5]].getLayoutParams();
						lp5.width=wCell; lp5.height=hCell; lp5.removeRule(RelativeLayout.BELOW); lp5.removeRule(RelativeLayout.RIGHT_OF);
						if(m_bShare==0) { lp5.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[0]].getId()); lp5.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[4]].getId()); }
						else lp5.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[2]].getId());
						m_sfs[m_bAlign[5]].setLayoutParams(lp5);
						RelativeLayout.LayoutParams lp6=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[6]].getLayoutParams();
						lp6.width=wCell; lp6.height=hCell; lp6.removeRule(RelativeLayout.BELOW); lp6.removeRule(RelativeLayout.RIGHT_OF);
						lp6.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[3]].getId());
						if(m_bShare!=0) lp6.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[5]].getId());
						m_sfs[m_bAlign[6]].setLayoutParams(lp6);
						RelativeLayout.LayoutParams lp7=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[7]].getLayoutParams();
						lp7.width=wCell; lp7.height=hCell; lp7.removeRule(RelativeLayout.BELOW); lp7.removeRule(RelativeLayout.RIGHT_OF);
						lp7.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[3]].getId());
						lp7.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[6]].getId());
						m_sfs[m_bAlign[7]].setLayoutParams(lp7);
						if(m_bShare==0)
						{
							RelativeLayout.LayoutParams lp8=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[8]].getLayoutParams();
							lp8.width=wCell; lp8.height=hCell; lp8.removeRule(RelativeLayout.BELOW); lp8.removeRule(RelativeLayout.RIGHT_OF);
							lp8.addRule(RelativeLayout.BELOW,m_sfs[m_bAlign[3]].getId());
							lp8.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[7]].getId());
							m_sfs[m_bAlign[8]].setLayoutParams(lp8);
						}
						wVideo=wVideo0; bBoard=0; idLeft=-1;
					}
					bChatLeft=0;
				}
			}
		}
		else
		{
			// Layout 22: position 0 as a small left cell and position 1 at board size to its
			// right; with a share, position 0 takes the large area right of the share view and the
			// share view shrinks to the small cell.
			int hCell=boardH/4;
			wCell=hCell*4/3;
			float f=dp*2.0f;
			boardW=(int)(width-wList-wCell-f);
			hChat=(int)(hArea-hCell-f);
			if(m_bShare==0)
			{
				RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
				lp0.width=wCell; lp0.height=hCell; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
				m_sfs[m_bAlign[0]].setLayoutParams(lp0);
				RelativeLayout.LayoutParams lp1=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[1]].getLayoutParams();
				lp1.width=boardW; lp1.height=boardH; lp1.removeRule(RelativeLayout.BELOW); lp1.removeRule(RelativeLayout.RIGHT_OF);
				lp1.addRule(RelativeLayout.RIGHT_OF,m_sfs[m_bAlign[0]].getId());
				m_sfs[m_bAlign[1]].setLayoutParams(lp1);
				hList=hArea; wVideo0=wVideo; bBoard=0; idLeft=-1; nShown=2;
			}
			else
			{
				RelativeLayout.LayoutParams lp0=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[0]].getLayoutParams();
				lp0.width=boardW; lp0.height=boardH; lp0.removeRule(RelativeLayout.BELOW); lp0.removeRule(RelativeLayout.RIGHT_OF);
				lp0.addRule(RelativeLayout.RIGHT_OF,R.id.videoview10);
				m_sfs[m_bAlign[0]].setLayoutParams(lp0);
				wVideo0=wVideo; boardH=hCell; boardW=wCell; nShown=1; idLeft=-1; hList=hArea; bBoard=0;
			}
		}
		RelativeLayout listLay=(RelativeLayout)findViewById(R.id.ll_list);
		RelativeLayout.LayoutParams llp=(RelativeLayout.LayoutParams)listLay.getLayoutParams();
		llp.width=wList;
		// The list and chat heights are trimmed by 1 or 2 dp to leave gaps between the panels.
		llp.height=(int)(hList-dp);
		listLay.setLayoutParams(llp);
		RelativeLayout chatLay=(RelativeLayout)findViewById(R.id.ll_chat);
		RelativeLayout.LayoutParams clp=(RelativeLayout.LayoutParams)chatLay.getLayoutParams();
		// The chat docks right under the list at list width, or left under the videos at video
		// width, depending on bChatLeft.
		if(bChatLeft==0)
		{
			clp.width=wList;
			clp.height=(int)(hChat-2.0f*dp);
			clp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else
		{
			clp.width=(int)(wVideo-2.0f*dp);
			clp.height=hChat;
			clp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		if(m_bFull) clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); else clp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		chatLay.setLayoutParams(clp);
		// A board wider than the usable width is rejected, and the stored board and share sizes
		// keep their previous values.
		if(boardW<=width)
		{
			m_wBoard=boardW;
			m_hBoard=boardH;
			if(m_board!=null)
			{
				if(bBoard!=0)
				{
					RelativeLayout.LayoutParams blp=(RelativeLayout.LayoutParams)m_board.getLayoutParams();
					blp.width=boardW;
					blp.height=boardH;
					// The board is shifted right by one cell plus 1 dp only when the layout shows
					// at least one position in the left column.
					blp.leftMargin=(int)(nShown>0?wCell+dp:0.0f);
					m_board.setLayoutParams(blp);
					m_board.setVisibility(View.VISIBLE);
					m_board.onSize(blp.width,blp.height);
					findViewById(R.id.btDocMenu).setVisibility(View.VISIBLE);
				}
				else
				{
					m_board.setVisibility(View.GONE);
					findViewById(R.id.btDocMenu).setVisibility(View.GONE);
				}
			}
			RelativeLayout.LayoutParams slp=(RelativeLayout.LayoutParams)m_sfs[CAP_SV].getLayoutParams();
			// Without a share the share view is kept at 1x1 and unanchored; with one it matches
			// the board size and sits right of idLeft when a real id was set (layouts 3 and 5).
			if(m_bShare==0)
			{
				slp.width=1; slp.height=1; slp.removeRule(RelativeLayout.RIGHT_OF);
			}
			else
			{
				slp.width=boardW; slp.height=boardH;
				if(idLeft>0) slp.addRule(RelativeLayout.RIGHT_OF,idLeft); else slp.removeRule(RelativeLayout.RIGHT_OF);
			}
			m_sfs[CAP_SV].setLayoutParams(slp);
		}
		Log.d(TAG,"showv:"+m_bAlign[nShown]);
		// The loop runs through m_bAlign, so in layout 3 with only one occupant, position 1 is set
		// back to 1x1 here although it was sized above.
		for(int k=nShown;k<CAP_SV;k++) //hide the unused video views
		{
			RelativeLayout.LayoutParams vlp=(RelativeLayout.LayoutParams)m_sfs[m_bAlign[k]].getLayoutParams();
			vlp.width=1; vlp.height=1;
			m_sfs[m_bAlign[k]].setLayoutParams(vlp);
		}
		// Compares the own camera slot with the count of shown positions and passes the result to
		// the client.
		if(m_iCamera>=0) m_client.onCameraShow(m_iCamera<nShown);
		// The board button appears only in full screen, with the board visible and the user
		// allowed to draw (presenter, or no presenter at all).
		if(m_bFull&&bBoard!=0&&(m_bTeacher||m_nCurTeacher==0)) findViewById(R.id.bt_board).setVisibility(View.VISIBLE);
		else findViewById(R.id.bt_board).setVisibility(View.GONE);
		// The floating send and hand buttons appear only in full screen with the chat on the left;
		// send also requires chat to be enabled.
		if(m_bFull&&bChatLeft!=0)
		{
			if(m_bChat==0x31) findViewById(R.id.btsend2).setVisibility(View.VISIBLE);
			findViewById(R.id.bthand2).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.btsend2).setVisibility(View.GONE);
			findViewById(R.id.bthand2).setVisibility(View.GONE);
		}
		TextView title=(TextView)findViewById(R.id.myTitleBarTextView);
		RelativeLayout.LayoutParams tlp=(RelativeLayout.LayoutParams)title.getLayoutParams();
		// The title's first measured width is kept as its minimum; when a cell is half the area or
		// wider, the title follows the video column width instead.
		if(m_nMinTitle==0) m_nMinTitle=title.getWidth();
		if(wCell>=wWide/2) wCell=wVideo0;
		tlp.width=wCell>=m_nMinTitle?wCell:m_nMinTitle;
		title.setLayoutParams(tlp);
		// The operate and main buttons appear only after login, because m_loginid is 0 until
		// MSG_LOGINRETOK and is cleared again on logout.
		if(m_loginid==0)
		{
			findViewById(R.id.bt_operate).setVisibility(View.GONE);
			findViewById(R.id.bt_Main).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.bt_operate).setVisibility(View.VISIBLE);
			findViewById(R.id.bt_Main).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; the layout is not recomputed here.
		Log.e(TAG,"改变方向："+(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE?"横向":"竖向"));
	}
	
	/**
	 * Stores a raw packet and posts MSG_NETDATA; the parsing happens later on the handler's thread
	 * in onNetData.
	 */
	public void postText(byte [] in,int size)
	{
		if(!m_sBufText.checkBuf(size))
		{
			m_sBufText.clear();
		}
		m_sBufText.SetData(in, size);
		showMessage(inc.MSG_NETDATA);
	}
	
	/**
	 * Builds a text packet through the client into sbuf, overwrites byte 0 with CMD_TEXT and
	 * queues it locally, so onNetData shows it as a chat line without any network round trip.
	 */
	public void postText(String sin)
	{
		if(m_client!=null)
		{
			byte [] sbuf=new byte[1024]; int n=m_client.sendText("1234"+sin,sbuf);
			sbuf[0]=inc.CMD_TEXT;
			if(!m_sBufText.checkBuf(n))
			{	
				m_sBufText.clear();
			}
			m_sBufText.SetData(sbuf, n);
			showMessage(inc.MSG_NETDATA);
		}
	  }
	
	/**
	 * Searches from the end by the decimal id string and returns the row index, or -1 if absent.
	 */
	int findUserIndex(int id)
	{
		String ids=Integer.toString(id);
		for(int i=m_data.size()-1;i>=0;i--)
		{
			String str=(String)m_data.get(i).get("idc");
			if(ids.equals(str)) return i;
		}
		return -1;
	}
	
	/**
	 * Builds the list's symbol string from type bits with fixed priorities: presenter over board
	 * request over bit 0x400, and audio granted over audio requested. A type with no matching bit
	 * gets a single default symbol.
	 */
	String getUserType(int type)
	{
		String stype="";
		if((type&inc.UTYPE_HAND)!=0) //举手
			stype+=newString(9995);
		if((type&inc.UTYPE_BOARD_ON)!=0) //讲课人
			stype+=newString(128308);
		else if((type&inc.UTYPE_ASKBOARD)!=0) //管理员 
			stype+=newString(128221);
		else if((type&0x400)!=0) //录音 
			stype+=newString(127344);
		if((type&inc.AUDIO_ON)!=0) //有权限说话
			stype+=newString(127908);
		else if((type&inc.UTYPE_ASKSPEEK)!=0) //申请说话
			stype+=newString(127544);
		if((type&inc.VIDEO_ON)!=0) //开视频
			stype+=newString(128247);
		
        if(stype.isEmpty())
        	stype+=newString(128309);
		return stype;
	}

	/**
	 * Drains every queued packet: byte 1 is the command and bytes 4..7 the user id. Board commands
	 * in the document range go to m_board; the rest update the user list, presenter state, layout,
	 * chat or status.
	 */
	void onNetData(int nTo)
	{
        if(m_client==null) return;
        byte [] buf=m_dataText.buffer;
        for(int n=m_sBufText.GetData(m_dataText);n>0;n=m_sBufText.GetData(m_dataText))
        {
			 int nCmd=buf[1]&0xff;
			 if(nCmd>=inc.DOCUMENT_START&&nCmd<=inc.DOCUMENT_END)  //绘图命令
			 {
				 if(m_board!=null) m_board.onRecv(buf, n);
			 }
			 else 
			 switch(nCmd)
             {
             case inc.USER_LOGOUT: //用户退出
             {
            	 int nUid=inc.byte2int(buf,4);
            	 Log.d(TAG,"get data logout:"+nUid);
            	 m_findNick.remove(Integer.valueOf(nUid));
            	 int i1=findUserIndex(nUid);
            	 if(i1>=0) {m_data.remove(i1); madapter.notifyDataSetChanged(); mlistView.invalidate(); }
            	 if(m_client!=null) m_client.onUserLogout(nUid);
            	 break;
             }
             // Each record takes 40 bytes and the loop stops when fewer than 40 remain. The type
             // is read at pos+32, i.e. 36 bytes into the record, after pos has passed the id.
             case inc.USER_LIST: //用户列表: 4字节id, 32字节昵称, 2字节类型
             {
            	 int pos=4;
            	 while(n-pos>=40)
            	 {
            		 int nUid=inc.byte2int(buf,pos);
            		 pos+=4;
            		 int len;
            		 for(len=0;len<32&&buf[len+pos]!=0;len++) {}
            		 int nType=inc.byte2WORD(buf,pos+32);
            		 // A record with an empty nick is skipped entirely; if GBK decoding throws,
            		 // the row is not added but the UserInfo is still registered with an empty
            		 // nick.
            		 if(len>0)
            		 {
            			 String nick="";
            			 try { nick=new String(buf,pos,len,"GBK");
            				 HashMap<String, Object> m_map = new HashMap<String, Object>();
            				 m_map.put("idc", String.valueOf(nUid));
            				 m_map.put("name",nick);
            				 m_map.put("type",getUserType(nType));
            				 // Presenters are inserted at row 1, directly after the own row, which
            				 // requires reLoadList to have created row 0.
            				 if((nType&inc.UTYPE_BOARD_ON)!=0) m_data.add(1,m_map); else m_data.add(m_map);
            			 } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            			 pos+=36;
            			 UserInfo ui=new UserInfo(); ui.id=nUid; ui.nType=nType; ui.strNick=nick;
            			 m_findNick.put(nUid, ui);
            			 // A presenter in the list becomes m_nCurTeacher, and onTeacher(false)
            			 // disables the board for this user.
            			 if((ui.nType&inc.UTYPE_BOARD_ON)!=0)
            			 {
            				 m_nCurTeacher=nUid;
            				 onTeacher(false);
            			 }
            		 }
            		 else pos+=36;
            	 }
            	 madapter.notifyDataSetChanged(); mlistView.invalidate();
            	 break;
             }
             case inc.USER_MSG: //文字消息与控制命令
             {
            	 // For these messages byte 0 is the sub-command; packets shorter than the 8-byte
            	 // header plus id are dropped. Unknown senders are shown by their numeric id.
            	 if(n<8) break;
            	 int nWho=buf[0]&0xff;
            	 int nUid=inc.byte2int(buf,4);
            	 UserInfo ui=m_findNick.get(nUid);
            	 String nick2; if(ui==null) nick2=Integer.toString(nUid); else nick2=ui.strNick;
               switch(nWho)
               {
               case inc.CMD_ROOMALIGN: //画面布局
               {
            	   // The presenter ignores layout messages because it owns the layout.
            	   if(m_bTeacher) break;
            	   int len=n-8;
            	   // The length byte at offset 8 must equal the payload length, and 13 is the most
            	   // SendAlign produces (4 header bytes plus 9 order entries).
            	   if(buf[8]!=len||len>13) break;
            	   // The layout code is taken before the order is checked, so a rejected order
            	   // still changes the layout.
            	   m_chAlign=(char)buf[9];
            	   // Accepts the order only if its entries sum to 0+1+...+(cnt-1). Example: 2,1,0
            	   // gives cnt 3 and sums 3 == 3, so m_bAlign becomes 2,1,0,3,...,8.
            	   int cnt=len-4,sumIndex=0,sumAlign=0,i;
            	   for(i=0;i<cnt;i++)
            	   {sumIndex+=i;sumAlign+=buf[8+i+4];}
            	   if(sumIndex==sumAlign)
            	   {
            		   for(i=0;i<cnt;i++)
            			   if(buf[8+i+4]>=0&&buf[8+i+4]<CAP_SV) m_bAlign[i]=buf[8+i+4];
            		   for(;i<CAP_SV;i++) m_bAlign[i]=(byte)i;
            	   }
				   updateSize(false);
            	   break;
               }
               case inc.CMD_MYPWD: //修改密码结果
            	   // A reply carrying no payload beyond the 8-byte header means the change failed.
            	   if(n==8){ Toast.makeText(getApplicationContext(), "修改密码失败！", Toast.LENGTH_SHORT).show();}
            	   else {Toast.makeText(getApplicationContext(), "新密码设置成功！", Toast.LENGTH_SHORT).show(); onText("新密码设置成功!");}
            	   break;
               case inc.CMD_LGPWD:
            	   onText("["+nick2+"]设置密码");
            	   break;
               case inc.CMD_ADMIN: //申请主席
            	   onText("["+nick2+"]申请主席");
            	   break;
               case 207: //聊天开关
            	   if(n<10) break;
            	   // Byte 9 becomes m_bChat. Enabling shows the send controls again, and the
            	   // floating one only if the floating hand button is already visible; disabling
            	   // hides all of them.
            	   m_bChat=buf[9];
            	   if(m_bChat==0x31)
            	   {
            		   ((ImageView)findViewById(R.id.imagesend)).setVisibility(View.VISIBLE);
            		   ((TextView)findViewById(R.id.btsendt)).setVisibility(View.VISIBLE);
            		   if(m_bFull)
            		   {
            			   Button bt0=(Button)findViewById(R.id.bthand2);
            			   if(bt0.getVisibility()==View.VISIBLE)
            			   {
            				   Button bt2=(Button)findViewById(R.id.btsend2);
            				   bt2.setVisibility(View.VISIBLE);
            			   }
            		   }
            	   }
            	   else
            	   {
            		   ((ImageView)findViewById(R.id.imagesend)).setVisibility(View.GONE);
            		   ((TextView)findViewById(R.id.btsendt)).setVisibility(View.GONE);
            		   ((Button)findViewById(R.id.btsend2)).setVisibility(View.GONE);
            	   }
            	   break;
               case inc.CMD_PUBLIC: //改状态显示
               		// The status text is decoded as GBK from byte 9 to the end of the packet.
               		if(n<9) break;
        		     	try { String str=new String(buf,9,n-9,"GBK");
        		     	  TextView mled=(TextView)(findViewById(R.id.myeStatues)); mled.setText(str);
                       }
                       catch (UnsupportedEncodingException e)
                       {
                           e.printStackTrace();
                       }
               		break;
               case inc.CMD_TEXT: //聊天文字
            	 // Chat text starts at byte 12 and its "%~" tokens become symbols through
            	 // replaceImg; packets of 12 bytes or fewer are ignored.
            	 if(n<=12) break;
                   try {
                   String str=new String(buf,12,n-12,"GBK");
                   onText(nick2+": "+replaceImg(str));
                   }catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                   break;
               case inc.CMD_GETLIST: //房间列表
            	    // Only the part before the first CRLF is kept; the room dialog is opened
            	    // through a handler message rather than directly.
            	    try { m_strRoomList=new String(buf, 8, n-8,"GBK");
            		     int nz=m_strRoomList.indexOf("\r\n");
            		     if(nz>=0) m_strRoomList=m_strRoomList.substring(0,nz);
                         showMessage(inc.MSG_ROOMLIST);
                       }
                       catch (UnsupportedEncodingException e)
                       {
                           e.printStackTrace();
                       }
            	   break;
               default:
            	   // Unknown sub-commands are logged to the chat with the sender and numeric code,
            	   // followed by the payload decoded from byte 8.
            	   try { onText("["+nick2+"]"+nWho+":"+new String(buf,8,n-8,"GBK")); }
            	   catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            	   break;
               }
               break;
             }
             case 128: //举手/申请发言/管理员状态
             {
            	 int nUid=inc.byte2int(buf,4);
            	 int nType=inc.byte2WORD(buf,8);
            	 UserInfo ui=m_findNick.get(nUid);
	        	 if(ui!=null)
	        	 {
	        		 // Copies only bits 0x1c0 from the message and keeps the rest, e.g. stored
	        		 // 0x205 with received 0x0c0 becomes 0x2c5.
	        		 ui.nType&=~0x1c0;
	        		 ui.nType=nType&0x1c0|ui.nType;
	        		 int i=findUserIndex(nUid);
	                 if(i>=0)
	                 {
	                     m_data.get(i).put("type",getUserType(ui.nType));
	                     madapter.notifyDataSetChanged(); mlistView.invalidate();
	                 }
	                 // Only the own hand bit feeds onHand, which makes the server echo the source
	                 // of m_bHand.
	                 if(nUid==m_loginid)
	                 {
	                	 if(!m_bHand&&(ui.nType&inc.UTYPE_HAND)!=0)
	                		 onHand(true);
	                	 else if(m_bHand&&(ui.nType&inc.UTYPE_HAND)==0)
	                		 onHand(false);
	                 }
	        	 }
	        	 break;
             }
             case 129: //主讲状态
             {
            	 int nUid=inc.byte2int(buf,4);
            	 int nType=inc.byte2WORD(buf,8);
            	 UserInfo ui=m_findNick.get(nUid);
            	 if(ui==null) break;
            	 // The presenter flag in the message sets or clears both bits of 0x300 on the
            	 // stored type.
            	 if((nType&inc.UTYPE_BOARD_ON)!=0) ui.nType|=0x300;
            	 else ui.nType&=~0x300;
            	 // Own gain or loss of the role calls onTeacher(true/false). Another user becomes
            	 // m_nCurTeacher only while the role is free, and it is cleared only when that
            	 // same user drops it.
            	 if(nUid==m_loginid)
            	 {
            		 if(!m_bTeacher&&(ui.nType&inc.UTYPE_BOARD_ON)!=0)
            		 {
            			 Log.d(TAG,"主讲:me");
            			 m_nCurTeacher=nUid;
            			 onTeacher(true);
            		 }
            		 else if(m_bTeacher&&(ui.nType&inc.UTYPE_BOARD_ON)==0)
            		 {
            			 Log.d(TAG,"主讲:no me");
            			 m_nCurTeacher=0;
            			 onTeacher(false);
            		 }
            	 }
            	 else if(m_nCurTeacher==0)
            	 {
            		 if((ui.nType&inc.UTYPE_BOARD_ON)!=0)
            		 {
            			 Log.d(TAG,"主讲:"+nUid);
            			 m_nCurTeacher=nUid;
            			 onTeacher(false);
            		 }
            	 }
            	 else if(m_nCurTeacher==nUid&&(ui.nType&inc.UTYPE_BOARD_ON)==0)
            	 {
            		 Log.d(TAG,"主讲:no");
            		 m_nCurTeacher=0;
            		 onTeacher(false);
            	 }
            	 int i=findUserIndex(nUid);
            	 if(i>=0)
            	 {
            		 HashMap<String, Object> m_map=m_data.get(i);
            		 // A user who becomes presenter is moved to row 1, after the own row, unless
            		 // already at row 0 or 1.
            		 if((ui.nType&inc.UTYPE_BOARD_ON)!=0&&i>1) //主讲排在本人之后
            		 {
            			 m_data.remove(i);
            			 m_data.add(1,m_map);
            		 }
            		 m_map.put("type",getUserType(ui.nType));
            		 madapter.notifyDataSetChanged(); mlistView.invalidate();
            	 }
            	 break;
             }
             }
            }
    }
	
	/**
	 * Appends a line and scrolls so the last line is visible. The overflow is computed again after
	 * the first scroll and applied once more if still positive.
	 */
	void onText(String str)
	{
		mtv.append(str+"\r\n");
		Layout ll=mtv.getLayout();int dd;
		if(ll!=null&&(dd=ll.getLineTop(mtv.getLineCount())-mtv.getHeight())>0)
		{
			mtv.scrollTo(0, dd);
			dd=ll.getLineTop(mtv.getLineCount())-mtv.getHeight();
			if(dd>0)
			mtv.scrollTo(0, dd);
		}
	}
	/**
	 * Turns the "%~" tokens received in chat into symbols. replaceAll takes regular expressions,
	 * and these tokens contain no metacharacters, so they match literally.
	 */
	String replaceImg(String str)
	{
		str=str.replaceAll("%~A",newString(128522));
	      str=str.replaceAll("%~B",newString(128516));
	      str=str.replaceAll("%~S",newString(127801));
	      str=str.replaceAll("%~c",newString(128102));
	      str=str.replaceAll("%~b",newString(128103));
	      str=str.replaceAll("%~a",newString(128222));
	      str=str.replaceAll("%~`",newString(9996));
	      str=str.replaceAll("%~Z",newString(128079));
	      str=str.replaceAll("%~Y",newString(128077));
		return str;
	}
	
	/**
	 * Exact inverse of replaceImg, used before sending so that symbols travel as three-character
	 * tokens.
	 */
	String replaceImgR(String str)
	{
		str=str.replaceAll(newString(128522),"%~A");
		str=str.replaceAll(newString(128516),"%~B");
		str=str.replaceAll(newString(127801),"%~S");
		str=str.replaceAll(newString(128102),"%~c");
		str=str.replaceAll(newString(128103),"%~b");
		str=str.replaceAll(newString(128222),"%~a");
		str=str.replaceAll(newString(9996),"%~`");
		str=str.replaceAll(newString(128079),"%~Z");
		str=str.replaceAll(newString(128077),"%~Y");
		return str;
	}
	
	/**
	 * Clears per-session flags, disables the board, empties the user map and rebuilds layout and
	 * list; it runs after a login success reply, when m_client has the own nick and type.
	 */
	void onLogin()
	{
		m_bFull=false;m_bHand=false; 
		m_bDraw=false; m_bTeacher=false;
		m_board.Enable(false);
		m_findNick.clear();
		updateSize(false); 
		InitList();
	}
	
	/**
	 * Clears the login id before onExit so updateSize hides the session buttons.
	 */
	void onLoginout()
	{
		m_loginid=0;
		onExit();
		updateSize(false);
	}
	
	/**
	 * Closes the client's views and connection and detaches the board; a second call does nothing
	 * because m_client is then null.
	 */
	void onExit()
	{
		if(m_client!=null)
		{
			m_client.closeAll(m_sfs);
			m_client=null;
			if(m_board!=null)
			{
				m_board.m_client=null; m_board.clearAll();
			}
		}
	}
	
	/**
	 * Queues an event for myHandler with arg2 0; it is also used from onNetData and postText to
	 * move work onto the handler.
	 */
	public void showMessage( int nwho)
    {
        Message msg = new Message();
        msg.what = GUIUPDATEIDENTIFIER;
        msg.arg1=nwho;
        msg.arg2=0;
        myHandler.sendMessage(msg);
    }
	
	public void showMessage2( int nwho,int nTo)
    {
        Message msg = new Message();
        msg.what = GUIUPDATEIDENTIFIER;
        msg.arg1=nwho;
        msg.arg2=nTo;
        myHandler.sendMessage(msg);
    }
	
	/**
	 * Always sends AUDIO_MSG_TIME after the delay, with nWho in arg2; the handler reacts only when
	 * arg2 is 1.
	 */
	public void showMsgTimeOut(int nWho,int nTimeOut)
    {
        Message msg = new Message();
        msg.what = GUIUPDATEIDENTIFIER;
        msg.arg1=AudioRecorder.AUDIO_MSG_TIME;
        msg.arg2=nWho;
        myHandler.sendMessageDelayed(msg, nTimeOut);
    }
	
	/**
	 * Tears down any existing client the same way onExit does, then starts a new one bound to all
	 * ten views; the board is given the new client and cleared.
	 */
	void connectServer(String ip,int port,String user,String pwd)
	{
		if(m_client!=null)
		{
			m_client.closeAll(m_sfs);
			m_client=null;
			if(m_board!=null)
			{
				m_board.m_client=null; m_board.clearAll();
			}
		}
		
		m_client= new TcpClient(ip,port,this,0,user,pwd);
		if(m_board!=null)
		{
			m_board.m_client= m_client;m_board.clearAll();
		}
		
		SurfaceHolder[] shs=new SurfaceHolder [MAX_VIDEO+1];
		for(int i=0;i<=MAX_VIDEO;i++) shs[i]=m_sfs[i].getHolder();
		m_client.initvideo(shs, MAX_VIDEO+1, null);
    	m_client.start();
	}
	
	/**
	 * Offers an update; both buttons exit the process, and the update button first opens a
	 * download page built from the server host, port and version number.
	 */
	void updateToVersion(final int nVersion)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	
		AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
		dlg.setTitle("提示：");
		dlg.setMessage("APP有新版本，是否更新到"+nVersion+"?");
		dlg.setPositiveButton("更新", null);
		dlg.setNegativeButton("取消", null);
		dlg.setIcon(R.drawable.ic_launcher);
		dlg.setCancelable(false);
		alertDialog = dlg.create();
		alertDialog.show();

		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String url="https://"+mip+":"+mport+"/download/"+nVersion+".apk";
						LoginActivity.openBrowser(MainActivity.this,url);
						
						alertDialog.dismiss();
						alertDialog=null;
						onExit();finish();System.exit(0);
					}
				});

		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						alertDialog.dismiss();
						alertDialog=null;
						onExit();finish();System.exit(0);
					}
				});
	}
	
	/**
	 * Runs on the thread whose Looper the handler was created with (the UI thread, since this
	 * field initializes during construction), so view changes here are safe from network
	 * callbacks.
	 */
	Handler myHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
    	{
        	switch (msg.what)
        	{
            	case GUIUPDATEIDENTIFIER:
                	// A disconnect clears the session through onLoginout and at once reconnects
                	// with the stored mip, mport, muser and mpwd2.
                	if(msg.arg1==inc.MSG_DISCONNECT)
               		{
    	            	onText("连接断开");
    	            	onLoginout();
    	            	startLogin();
    	            	Toast.makeText(getApplicationContext(), "连接断开", Toast.LENGTH_SHORT).show();
    	            }
                	else if(msg.arg1==inc.MSG_CONNECT)
                	{
    	            	onText("连接成功");
                	}
                	else if(msg.arg1==inc.MSG_CONNECTErr)
                	{
    	            	onText("连接失败");
                		showLogDialog("连接失败");
            		}
                	else if(msg.arg1==inc.MSG_SENDLOGINERR)
                	{
                		onText("发送登录失败"+"!");
                		showLogDialog("发送登录失败");
                	}
                	else if(msg.arg1==inc.MSG_LOGINRETERR)
                	{
                		String sMsg="登录失败，错误号:"+msg.arg2;
                		if(msg.arg2==0)
                			sMsg="连接服务器失败！";
                		else if(msg.arg2==inc.LTYPE_ERRCOUNT)
                			sMsg="帐号或密码错误！";
                		else if(msg.arg2==inc.LTYPE_OVERFLOW)
                			sMsg="房间人数满！";
                		else if(msg.arg2==inc.LTYPE_ERRROOM)
                			sMsg="没有空闲房间可用，请选择其他房间号！";
                		else if(msg.arg2==inc.LTYPE_ERRREP)
                			sMsg="该帐号已登录，不能重复登录！";
                		else if(msg.arg2==inc.LTYPE_EARLIER)
                			sMsg="版本不兼容或服务器地址有误！\r\n请检查登录地址和本客户端是否匹配！";
                		else if(msg.arg2==inc.LTYPE_ROOMPWD1)
                			sMsg="需要房间密码！";
                		else if(msg.arg2==inc.LTYPE_ROOMPWD)
                			sMsg="房间密码错误！";
                		else if(msg.arg2==inc.LTYPE_LOCKED)
            				sMsg="房间已锁定！";
                		else if(msg.arg2==inc.LTYPE_CONERR)
                			sMsg="无法连接到对方！";
                		else if(msg.arg2==10)
                			sMsg="帐号已过有效期";
                		else if(msg.arg2==11)
                		{
            				// For code 11 the wait text replaces the numeric one only when
            				// m_client.m_roomSize divided by 1000 exceeds 300.
            				if(m_client.m_roomSize/1000>300)
                				sMsg="请等待"+300+"秒后登录";
                		}
                		// Only LTYPE_EARLIER with a positive server version opens the update
                		// dialog; room password codes open the room password prompt (reload title
                		// for a wrong one); anything else reopens login with sMsg.
                		int n=0;if(msg.arg2==inc.LTYPE_EARLIER) n=m_client.m_nVersion;
                		if(n>0) updateToVersion(n);
                		else if(msg.arg2==inc.LTYPE_ROOMPWD1||msg.arg2==inc.LTYPE_ROOMPWD) showLogDialog2(msg.arg2==inc.LTYPE_ROOMPWD);
                		else showLogDialog(sMsg);
                	}
                	else if(msg.arg1==inc.MSG_SENDLOGINOK)
                	{
                		onText(">>登录验证中...");
                	}
                	else if(msg.arg1==inc.MSG_LOGINRETOK)//登录成功,更新布局
                	{
                		// arg2 carries the own id; onLogin resets flags, layout and list before
                		// the chat log is replaced with a room header.
                		m_loginid=msg.arg2; onLogin();
                		midsend=msg.arg2;//本人的ID
                		mtv.setText("登录房间("+m_client.mroomid+"/"+m_client.m_roomSize+")\r\n");
                	}
                	else if(msg.arg1==inc.MSG_EXIT)
                	{
                		onExit(); 
                		finish(); System.exit(0);
                	}
                	else if(msg.arg1==inc.MSG_ROOMLIST) //显示房间列表
                	{
                		showRoomList();
                	}
                	else if(msg.arg1==inc.MSG_NETDATA)
                	{
                		onNetData(msg.arg2);
                	}
                	else if(msg.arg1==AudioRecorder.AUDIO_MSG_NOT)
                	{
                		// Audio is stopped, and if the own type still shows speaking or asking,
                		// onBtAsk withdraws because those bits lead it into its cancel branch.
                		onText("不允许录音.");
                		if(m_client!=null) m_client.stopAudio();
                		UserInfo ui=m_findNick.get(m_loginid);
	                	if((ui.nType&inc.UTYPE_ASKSPEEK)!=0||(ui.nType&inc.AUDIO_ON)!=0)
                			onBtAsk();
                	}
                	else if(msg.arg1==AudioRecorder.AUDIO_MSG_TIME)
                	{
                		// Only arg2 == 1 forwards the delayed timeout to the board.
                		if(msg.arg2==1)
                			m_board.onTimeOut();
                	}
                	else if(msg.arg1==AudioRecorder.AUDIO_MSG_VOLUME)
                	{
                		onMicVolume(msg.arg2);
                	}
                	else if(msg.arg1==AudioRecorder.AUDIO_MSG_VOLUME2)
                	{
                		onVolume(msg.arg2);
                	}
                	else if(msg.arg1==inc.MSG_VIDEOOPEN) //视频打开, arg2高4位为视频区域
                	{
                		// arg2 holds the user id under USERID_MASK and the slot above USERID_BIT.
                		// Layout 3 is recomputed first because position 1 shows only while
                		// occupied; for the own slot, the client learns whether that view is laid
                		// out.
                		if(m_chAlign==3) updateSize(true);
                		UserInfo ui=m_findNick.get(msg.arg2&inc.USERID_MASK);
               		    if(ui!=null)
                		   {
                			   ui.nType|=inc.VIDEO_ON;
                			   if(m_client!=null) 
                			   {
                				   int id=msg.arg2>>>inc.USERID_BIT;
                				   if(id==m_iCamera)
                				   {
                					   RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)m_sfs[id].getLayoutParams();
                					   m_client.onCameraShow(relativeParams.width>4);
                				   }
                			   }
	                		   int i=findUserIndex(msg.arg2&inc.USERID_MASK);
	 	                       if(i>=0)
	 	                       {
	 	                           HashMap<String, Object> m_map=m_data.get(i);
	 	                           m_map.put("type",getUserType(ui.nType));
	 	                           madapter.notifyDataSetChanged(); mlistView.invalidate();
	 	                       }
 	                   }
                	}
                	else if(msg.arg1==inc.MSG_VIDEOEND) //视频关闭
                	{
                		// arg2 of 0 reports that the camera may not be used; otherwise the slot's
                		// view may be recreated and the user's video bit cleared.
                		if(msg.arg2==0)
                		{ onText("不允许使用摄像头."); return; }
                		int id;
                		id=msg.arg2>>>inc.USERID_BIT;
                		if(m_client!=null) m_client.checkReCreateView(m_sfs, id);
                		
                		UserInfo ui=m_findNick.get(msg.arg2&inc.USERID_MASK);
               		    if(ui!=null)
	                		{
                			   ui.nType&=~inc.VIDEO_ON;
	                		   int i=findUserIndex(msg.arg2&inc.USERID_MASK);
	 	                       if(i>=0)
	 	                       {
	 	                           HashMap<String, Object> m_map=m_data.get(i);
	 	                           m_map.put("type",getUserType(ui.nType));
	 	                           madapter.notifyDataSetChanged(); mlistView.invalidate();
	 	                       }
	 	                     
                	   }
		               if(m_chAlign==3) updateSize(true);
	                }
                	else if(msg.arg1==inc.MSG_SCREENON) //共享画面打开
	               {
		               // Screen share on or off flips m_bShare and relays out; on close, the share
		               // view is first offered for recreation with arg2 as the slot.
		               m_bShare=1;
	                   updateSize(true);
	                }
                	else if(msg.arg1==inc.MSG_SCREENEND) //共享画面关闭
	               {
		               if(m_client!=null) m_client.checkReCreateView(m_sfs, msg.arg2);
	                   m_bShare=0;
	                   updateSize(true);
                   }
                	else if(msg.arg1==inc.MSG_AUDIOON) //准许说话
                	{
                		// Grant or removal of speaking rights updates the user's AUDIO_ON bit and
                		// row symbols, and the own buttons through onSpeak.
                		UserInfo ui=m_findNick.get(msg.arg2);
                		if(ui!=null)
		                {ui.nType|=inc.AUDIO_ON;
		                 int i=findUserIndex(msg.arg2);
	 	                 if(i>=0)
	 	                 { 
	 	                	 HashMap<String, Object> m_map=m_data.get(i);
	 	                	 m_map.put("type",getUserType(ui.nType));
	 	                	 madapter.notifyDataSetChanged(); mlistView.invalidate();
	 	                 }
	 	                 if(msg.arg2==m_loginid) 
	 	                	 onSpeak(true);
                		}
                	}
                	else if(msg.arg1==inc.MSG_AUDIOEND) //取消说话
					{
						UserInfo ui=m_findNick.get(msg.arg2);
                		if(ui!=null)
		                {
		                    ui.nType&=~inc.AUDIO_ON;
		                	int iuser=findUserIndex(msg.arg2);
		                	if(iuser>=0)
		                	{
		                   	 HashMap<String, Object> m_map=m_data.get(iuser);
		                	 m_map.put("type",getUserType(ui.nType));
		                	 madapter.notifyDataSetChanged(); mlistView.invalidate();
		                	}
	                		if(msg.arg2==m_loginid) onSpeak(false);
                		}
					}
            }
    	}
    };

}
