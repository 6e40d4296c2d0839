/*
 * Protocol constants and little-endian helpers for a binary client protocol. Packets begin with a
 * 4-byte header written by sethead: the MAGIC byte, a one-byte type and a 16-bit little-endian
 * payload length. SendLogin builds a whole login packet this way, writing the payload first and
 * the header last, once the length is known. The encoders write the low byte first and the
 * decoders read back in the same order, so byte2int restores what int2byte wrote. double2Date
 * turns a day count with a fractional time of day into formatted text.
 */
package com.galravo.net;

import android.net.ParseException;

import com.galravo.client.MainActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class inc {
	public static final char MT_ENTER = 186;
	public static final char MT_LEAVE = 187;
	public static final char MT_CONFS = '£';
	public static final char MT_EXITUSER = '®';
	public static final char MT_ECHO = 189;
	public static final char MT_STARTCLASS = 191;
	public static final char MT_SETSTATE = 193;
	public static final char MT_ROOMPWD = 196;
	
	public static final char CMD_TEXT = 0x01;
	
	/**
	 * VIDEO_MASK, AUDIO_MASK, AUDIO_ON and VIDEO_ON are the separate bits 0x04, 0x08, 0x10 and
	 * 0x20, so they can be ORed into one flag word without clashing.
	 */
	public static final char VIDEO_REC1 = 0x1;
	public static final char VIDEO_MASK = 0x04;
	public static final char VIDEO_ON = 0x20;
	public static final char AUDIO_MASK = 0x08;
	public static final char AUDIO_ON = 0x10;
	public static final char VIDEO_COUNTM = 7;
	public static final char VIDEO_AUDIO_HEAD = 'v';
	public static final char ASK_STATE = (char)448;
	public static final char CTRL_ASKSPEEK = (char)0x80;
	public static final char CTRL_ASKSPEEKRET = 0x81;
	public static final char CTRL_USEUDP = 0x82;
	public static final char CTRL_NOTUSEUDP = 0x83;
	/**
	 * These shifts give 0x400 and 0x800, which sit apart from the other UTYPE bits 0x40, 0x80,
	 * 0x100 and 0x200.
	 */
	public static final char UTYPE_CHAREMAN = ((char)1<<10);
	public static final char UTYPE_MOBILE = ((char)1<<11);
	public static final char CMD_PUBLIC = 201;
	
	public static final char CMD_LGPWD = 0xCB;
	public static final char CMD_MYPWD = 0xCC;
	public static final char CMD_COUNT = 0xCA;
	public static final char DRAW_RAND = 8;
	public static final char DRAW_SELECT = 1;
	public static final char DRAW_LINE = 2;
	public static final char DRAW_FLUORE = 9;
	public static final char DRAW_RECT = 3;
	public static final char DRAW_RRECT = 4;
	public static final char DRAW_ELLIPSE = 5;
	public static final char DRAW_TEXT = 6;
	public static final char DRAW_LABEL = 7;
	public static final char DRAW_POINTER = 10;
	public static final char DRAW_SQRT = 12;
	public static final char DRAW_POINTARROW = 14;
	public static final char DRAW_ARROW = 13;
	public static final char DRAW_CUBE = 15;
	public static final char DRAW_SINE = 16;
	public static final char DRAW_ERASE = 11;
	public static final char DRAW_OTHER = 17;
	/**
	 * The low 6 bits hold the id, and DRAWT_OPEN (0x40) and DRAWT_SAVE (0x80) are the two bits
	 * above them; for example (0x80 | 5) & 0x3F gives 5.
	 */
	public static final char DRAWT_IDMASK = 0x3F;
	public static final char DRAWT_SAVE = 128;
	public static final char DRAWT_OPEN = 64;
	
	public static final char DRAWT_CLEAR = 0x37;
	public static final char DRAWT_DELETE = 0x35;
	public static final char DRAWT_MODIFY = 0x36;
	public static final char DRAWT_NEW = 0x33;
	public static final char DRAWT_SELECT = 0x34;
	public static final char DOCUMENT_FDEL = 48;
	public static final char DOCUMENT_FRENAME = 49;
	public static final char DOCUMENT_FREFSH = 0x32;
	public static final char DOCUMENT_FIERET = 46;
	public static final char DOCUMENT_FIEOPEN = 47;
	public static final char DOCUMENT_CLOSE = 45;
	public static final char DOCUMENT_PAGECHANGE = 44;
	public static final char DOCUMENT_SCROLL = 43;
	/**
	 * Character literals here are just their code points: '(' is 40 and ')' is 41, next to
	 * DOCUMENT_ZOOM at 42, while '8' is 56.
	 */
	public static final char DOCUMENT_END = '8';
	public static final char DOCUMENT_DATA = ')';
	public static final char DOCUMENT_START = '(';
	public static final char DOCUMENT_ZOOM = 42;
	
	public static final char DOCPAGE_APP = 11;
	public static final char DOCPAGE_MAX = 100;
	public static final char LTYPE_CONERR = 8;
	public static final char LTYPE_ERRCOUNT = 1;
	public static final char LTYPE_OVERFLOW = 2;
	public static final char LTYPE_ERRROOM = 3;
	public static final char LTYPE_ERRREP = 4;
	public static final char LTYPE_LOCKED = 9;
	public static final char LTYPE_EARLIER = 5;
	public static final char LTYPE_ROOMPWD1 = 6;
	public static final char LTYPE_ROOMPWD = 7;
	public static final char LTYPE_TIMENO = 11;
	public static final char LTYPE_TIMEND = 10;
	public static final char CAP_SV = 7;
	public static final char MAIN_SV = 2;
	public static final char MAIN_DOC = 1;
	
	public static final char GET_VIDEOAUDIO = 'p';
	public static final char SEND_KEYVIDEO = 0x88;
	public static final char SEND_AUDIO = 'g';
	public static final char SEND_VIDEO = 'h';
	
	public static final char SEND_SIZE = 's';
	public static final char SEND_POS = 'u';
	public static final char CONF_ISTATE = 142;
	public static final char UTYPE_HAND = '@';
	public static final char RET_LOGINOK = 0x100;
	public static final char RET_ROOMERR = 0x101;
	
	public static final char UTYPE_ASKSPEEK = (char)0x80;
	public static final char VTYPE_CHANGE = 0x1000;
	public static final char VTYPE_INROOM = 0x1000;
	public static final char VTYPE_GROUPAD = 0x2000;
	public static final char VTYPE_SHOWAD = 0x1000;
	public static final char VTYPE_NOCAST = 0x1000;
	public static final char VTYPE_VIEWMD = 0x1000;
	/**
	 * This mask keeps the low 12 bits, below the 0x1000 and 0x2000 flags; for example (0x1000 |
	 * 0x123) & 0x0FFF gives 0x123.
	 */
	public static final char VTYPE_MASK = (char)0x0FFF;
	public static final char UTYPE_ASKBOARD = 0x100;
	public static final char UTYPE_BOARD_ON = 0x200;
	public static final char USER_LOGIN = 'd';
	public static final char USER_LOGOUT = 'e';
	public static final char USER_LIST = 'i';
	public static final char USER_LOGINRET = 'o';
	public static final char USER_MSGTO = 0xC5;
	public static final char USER_MSG = 0xC6;
	
	public static final char USERID_BIT = 28;
	/**
	 * The mask is (1<<28)-1 = 0x0FFFFFFF, so ANDing with it keeps the low 28 bits and drops the
	 * top four.
	 */
	public static final int USERID_MASK = (1<<USERID_BIT) - 1;
	
	
	public static final char CMD_FILELIST = 0xD4;
	
	public static final char CMD_VERSION = 0xCD;
	public static final char CMD_GETLIST = 0xD2;
	public static final char CMD_ROOMALIGN = 0xD3;
	public static final char CMD_ADMIN = 0xCE;
	public static final char CMD_ADMIN_L = 0xD0;
	public static final char CMD_ADMIN_P = 0xCF;
	public static final char CMD_ADMIN_M = 0xD1;
	/**
	 * SendLogin appends this to the login text as decimal digits.
	 */
	public final static short CLIENT_VER = 616;
	
	public static final char MSG_DISCONNECT = 0;
	public static final char MSG_CONNECT = 1;
	public static final char MSG_CONNECTErr = 2;
	public static final char MSG_VIDEOOPEN = 3;
	public static final char MSG_SENDLOGINERR = 4;
	public static final char MSG_LOGINRETERR = 5;
	public static final char MSG_SENDLOGINOK = 6;
	public static final char MSG_LOGINRETOK = 7;
	public static final char MSG_NETDATA = 8;
	public static final char MSG_VIDEOEND = 9;
	public static final char MSG_AUDIOON = 10;
	public static final char MSG_AUDIOEND = 11;
	public static final char MSG_SCREENON = 12;
	public static final char MSG_SCREENEND = 13;
	public static final char MSG_EXIT = 14;
	public static final char MSG_ROOMLIST = 15;

	/**
	 * sethead writes this as the first byte of every header.
	 */
	public static final char MAGIC = 28;
	
	/**
	 * This writes s.length() bytes from s.getBytes() starting at pos, then a zero at
	 * pos+s.length(), so the array needs one byte past the copied text.
	 */
	public static void copyString(byte[] to,int pos,String s){
		System.arraycopy(s.getBytes(), 0, to, pos, s.length());
		to[pos+s.length()] = 0;
	}
	public static void long2byte(byte[] h,int pos,long n){
		// The value goes in low byte first, so 0x12345678 becomes 78 56 34 12.
		h[pos++] = (byte)(n & 0xff);
		h[pos++] = (byte)((n>>8) & 0xff);
		h[pos++] = (byte)((n>>16) & 0xff);
		h[pos++] = (byte)((n>>24) & 0xff);
	}
	public static void long2char(char[] h,int pos,long n){
		// Each char receives a value from 0 to 255 in the same low-first order that long2byte
		// uses.
		h[pos++] = (char)(n & 0xff);
		h[pos++] = (char)((n>>8) & 0xff);
		h[pos++] = (char)((n>>16) & 0xff);
		h[pos++] = (char)((n>>24) & 0xff);
	}
	public static void int2byte(byte[] h,int pos,int n){
		h[pos++] = (byte)(n & 0xff);
		h[pos++] = (byte)((n>>8) & 0xff);
		h[pos++] = (byte)((n>>16) & 0xff);
		h[pos++] = (byte)((n>>24) & 0xff);
	}
	public static void short2byte(byte[] h,int pos,int n){
		// Only the low 16 bits are kept, in two bytes with the low byte first.
		h[pos++] = (byte)(n & 0xff);
		h[pos++] = (byte)((n>>8) & 0xff);
	}
	public static void short2char(char[] h,int pos,int n){
		h[pos++] = (char)(n & 0xff);
		h[pos++] = (char)((n>>8) & 0xff);
	}

	public static int byte2int(byte[] h,int pos){
		int n = 0;
		// The loop body is empty: after each check, the update shifts n left and ORs in h[pos+3],
		// then h[pos+2], h[pos+1] and h[pos], so the byte at pos ends up lowest. Bytes 78 56 34 12
		// give 0x12345678, and a top byte of 0x80 or more gives a negative int.
		for(int i=3;i>=0;n = (n<< 8) | (h[pos+(i--)] & 0xff))
			;
		return n;
	}
	public static int byte2WORD(byte[] h,int pos){
		int n = 0;
		// This reads two bytes with the low one first, giving 0 to 65535; for example 34 12 gives
		// 0x1234.
		for(int i=1;i>=0;n = (n<< 8) | (h[pos+(i--)] & 0xff))
			;
		return n;
	}
	public static long byte2long(byte[] h,int pos){
		long n = 0;
		// This works like byte2int, but a long has no sign issue here: bytes 00 00 00 80 give
		// 2147483648 instead of a negative value.
		for(int i=3;i>=0;n = (n<< 8) | (h[pos+(i--)] & 0xff))
			;
		return n;
	}
	public static long byte4long(byte[] h,int pos){
		long n = 0;
		// The same loop reads eight bytes instead of four.
		for(int i=7;i>=0;n = (n<< 8) | (h[pos+(i--)] & 0xff))
			;
		return n;
	}
	public static long char2long(char[] h,int pos){
		long n = 0;
		// Each char is cut to its low 8 bits before use, which matches what long2char writes.
		for(int i=3;i>=0;n = (n<< 8) | (((byte)h[pos+(i--)]) & 0xff))
			;
		return n;
	}

	public static int char2short(char[] h,int pos){
		int n = 0;
		for(int i=1;i>=0;n = (n<< 8) | (((byte)h[pos+(i--)]) & 0xff))
			;
		return n;
	}
	public static int byte2short(byte[] h,int pos){
		int n = 0;
		// This reads the same little-endian pair as byte2WORD.
		for(int i=1;i>=0;n = (n<< 8) | (h[pos+(i--)] & 0xff))
			;
		return n;
	}
	public static void sethead(byte[] buf,int pos,char type,long len){
		// len is stored in 16 bits, so any length above 65535 keeps only its low 16 bits.
		buf[pos++] = MAGIC;
		buf[pos++] = (byte)type;
		buf[pos++] = (byte)(len & 0xff);
		buf[pos++] = (byte)((len>>8) & 0xff);
	}
	public static void setREGETPORT(byte[] buf,int pos,long port1,long port2){
		// The two values take 8 bytes in all, at pos and pos+4.
		long2byte(buf, pos, port1);
		long2byte(buf, pos+4, port2);
	}
	public static void setInt2(byte[] buf,int pos,int v){
		buf[pos] = (byte)(v&0xff);
		buf[pos+1] = (byte)((v>>8)&0xff);
	}
	// Converts an OLE automation date (days since 1899-12-30) to text
	public static String double2Date(Double time){
		String strResult = "";
		try {
			  // Calendar.getInstance uses the default time zone. A null time throws on unboxing,
			  // and that exception is not caught.
			  Calendar ca = Calendar.getInstance();
			  SimpleDateFormat formatter02 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");         
			  // Calendar months count from zero, so 11 means December.
			  ca.set(1899, 11, 30, 0, 0, 0);
			  // intValue truncates toward zero, which adds whole days; the fraction then adds the
			  // time of day. For example 1.5 gives 1899-12-31 12:00:00, and -1.5 goes back one day
			  // and then twelve hours, to 1899-12-28 12:00:00.
			  ca.add(Calendar.DATE, time.intValue());
			  ca.add(Calendar.MILLISECOND, (int) (time % 1 * 24 * 60 * 60 * 1000));

			  strResult = formatter02.format(ca.getTime());
			} catch (ParseException e) {
			  e.printStackTrace();
			}
			// If the catch runs, the result stays an empty string.
			return strResult;
	}
	public static int SendLogin(byte[] buf,String strName,String Psw,int devId,int nOEM, long webid,
			long exittims,String sLzo)
	{
		int count=0;
		
		// Bytes 4 to 11 are four 16-bit fields: bits 0 to 7 of webid, devId, nOEM, then bits 16 to
		// 23 of webid. Each webid part is masked to one byte, so the upper byte of its field is
		// zero.
		short2byte(buf, count + 4, (int) (webid & 0xff));
		short2byte(buf, count + 6, devId);  
		short2byte(buf, count + 8, nOEM);  
		short2byte(buf, count + 10, (int) ((webid >> 16) & 0xff));
		// The fixed offset 12 equals count+12 here, because count is still 0.
		long2byte(buf, 12, exittims);
		// The text is the name, a tab, the password, a newline, then the version digits "616".
		String compstrData = strName + "\t" +Psw + "\n" + CLIENT_VER;
		// The text payload starts at byte 16, after the header and the fixed fields.
		count += 16;
		
		byte[] comp1;
		try
		{
			comp1 = compstrData.getBytes("GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// A return of 0 means failure; the buffer is left partly written and has no header.
			return 0;
		}
		System.arraycopy(comp1, 0, buf, count, comp1.length);
		count+=comp1.length;
		// The zero terminator counts toward the length. With name "ab" and password "cd" the text
		// "ab\tcd\n616" is 9 bytes, so count becomes 16+9+1 = 26.
		buf[count++] = 0;
		try
		{
			comp1 = sLzo.getBytes("GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return 0;
		}
		
		// Payload after the 4-byte header is processed in place by the native codec
		MainActivity.LzoDec(buf,4, comp1,  -count+4);
		// The header records count-4 as the length (22 in the example), and the method returns the
		// full packet size (26).
		sethead(buf, 0, USER_LOGIN, count - 4);
		return count;
	}
}
