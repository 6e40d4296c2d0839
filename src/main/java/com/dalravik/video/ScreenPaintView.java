/*
 * Provides a touch whiteboard view that keeps a list of shape and stroke records for each page,
 * paints them onto an offscreen bitmap over a background image, and shows that bitmap scaled and
 * panned on screen. Local finger strokes are packed into a y/x point buffer, turned into DrawPath
 * records, added to the current page and sent through the TcpClient. onRecv parses incoming
 * packets to add, replace, delete or clear records, change pages and track document files and
 * their page images. Whiteboard pages live in m_listPath1 below inc.DOCPAGE_APP and document pages
 * in m_listPath2 from that index up, and savePath is the list of the page on show. Any change of
 * background or page repaints with DrawBackImg followed by DrawAllPath, while onSize rebuilds the
 * bitmap and recomputes scale and offsets.
 */
package com.dalravik.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galravo.client.MainActivity;
import com.galravo.client.R;
import com.galravo.net.TcpClient;
import com.galravo.net.inc;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ScreenPaintView extends View {
	private static final String TAG = "screenPaint";

	/**
	 * Gates stroke drawing and page-change sending; Enable(false) also clears m_bEnableDraw, so
	 * both must be true before a finger can draw.
	 */
	public boolean m_bEnable = false;
	boolean m_bEnableDraw = false;
	boolean m_bInitReceived = false;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mPaint;
	/**
	 * Static, so it is shared by every instance of the view; it aliases one entry of m_listPath1
	 * or m_listPath2, and adding to it adds to that page.
	 */
	private static List<DrawPath> savePath;
	/**
	 * Index is the whiteboard page number; entries are created lazily by checkPage, except entry
	 * 0, which clearAll fills.
	 */
	List<DrawPath>[] m_listPath1;
	/**
	 * Document page lists, indexed by page minus inc.DOCPAGE_APP; the array is created when a
	 * DOCUMENT_START packet with id 0 arrives, and stays null before that.
	 */
	List<DrawPath>[] m_listPath2;

	/**
	 * Background drawn under all records; its pixel size decides the size of mBitmap in onSize.
	 */
	private Bitmap m_bmpDoc = null;
	private Bitmap m_bmpPoint;
	public TcpClient m_client;
	/**
	 * Raw bytes of the open document, either one encoded image or an "ESVC" container holding
	 * several length-prefixed page images.
	 */
	byte[] m_bufFile;
	/**
	 * Known files, one "display\ttrue\r\n" line each, kept by onFiles and split by getFiles.
	 */
	String m_sFiles;
	public String m_sCurFile;

	/**
	 * Offscreen bitmap that mCanvas paints into; onDraw only copies it to the screen with the
	 * current scale and offset.
	 */
	private Bitmap mBitmap;
	/**
	 * mX/mY hold the last touch point; when the pen colour is 0 they and mX2/mY2 are the two
	 * corners of a selection rectangle in bitmap pixels, and a non-zero mX2 or mY2 means a
	 * selection is in progress.
	 */
	public float mX;
	public float mY;
	public float mX2;
	public float mY2;
	/**
	 * Used by onNewData: a received point is dropped unless it moves at least 4 pixels along x or
	 * y from the last kept point.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private int penWidth = 8;
	private int mcolor;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Bitmap-to-screen scale in use; m_fscale0 is the scale that would fit the whole bitmap in the
	 * view.
	 */
	private float m_fscale = 1.0f;
	float m_fscale0 = 1.0f;
	/**
	 * m_px/m_py are the centred screen offsets clamped at 0, and m_wDraw/m_hDraw the displayed
	 * size; together they bound panning.
	 */
	int m_px = 0;
	int m_py = 0;
	int m_wDraw;
	int m_hDraw;
	/**
	 * 0 fits the view, 1 is original size, 2 is double, 3 is half, and 20 to 800 is a percentage;
	 * any other value falls back to fit.
	 */
	int m_nscaleType = 0;
	/**
	 * Point buffer for the stroke in progress, 4 bytes per point with y at offset 0 and x at
	 * offset 2; m_nPoint counts the points stored.
	 */
	byte[] m_bCurPoint;
	int m_nPoint;
	public int m_nCurPage = 0;// 11起为文档页
	/**
	 * Whiteboard page to return to when a document is closed or left.
	 */
	int m_nCurPageDraw = 0;
	/**
	 * Incremented for each stroke sent and stored as that stroke's dwObjID, so ids from this
	 * client rise by one per stroke.
	 */
	int m_nItemID;
	int m_nFileID = 0;
	/**
	 * Page count of the open document; 0 means no document, which makes bDocOpened and bDocMode
	 * false and makes checkPage reject document pages.
	 */
	int m_nPage = 0;
	int m_bPageStart = 0;

	/**
	 * Gesture states: DRAG for one finger, ZOOM once a second finger lands far enough from the
	 * first.
	 */
	final static int NONE = 0;
	final static int DRAG = 1;
	final static int ZOOM = 2;
	int m_clickMode = NONE;
	float oldDist;
	/**
	 * Set once a two-finger gesture has moved farther than minMove, after which it pans instead of
	 * waiting for a zoom.
	 */
	boolean m_bZoomToDrag = false;
	MainActivity mainAct;
	/**
	 * Recomputed in init as 20 dp in pixels, rounded by adding 0.5 before the int cast.
	 */
	int minMove = 20;
	/**
	 * Time of the last hint shown; 0 means no hint timeout is pending, so showMsgTimeout requests
	 * a new one.
	 */
	long ntimeShow = 0;

	public ScreenPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScreenPaintView(Context context) {
		super(context);
		init(context);

	}

	private Bitmap decodeResource(Resources resources, int id) {
		return BitmapFactory.decodeResource(resources, id, null);
	}

	/**
	 * The context must be a MainActivity, since the cast fails otherwise. Setup order matters:
	 * paint first, then clearAll resets the page lists, saved pen settings are loaded, and onSize
	 * builds mBitmap and mCanvas so onDraw has a bitmap from the start.
	 */
	public void init(Context context) {
		ntimeShow = 0;
		mainAct = (MainActivity) context;
		minMove = (int) (MainActivity.dip2px(mainAct, 20) + 0.5);
		m_bmpDoc = decodeResource(getResources(), R.drawable.test);

		m_bmpPoint = decodeResource(getResources(), R.drawable.point);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		this.clearAll();

		// Pen colour and width persist in the "NNPEN" preferences, written by setTextColor and
		// setPenWidth.
		SharedPreferences sp = context.getSharedPreferences("NNPEN", 0);
		mcolor = sp.getInt("COLOR", 0xff0000ff); // 默认颜色为蓝色
		penWidth = sp.getInt("width", 8); // 默认为8号笔

		mPaint.setStrokeWidth(penWidth);
		mPaint.setColor(mcolor);
		// Placeholder view size; the bitmap itself takes the background's size, and the scale is
		// redone when onSize is called again with real dimensions.
		onSize(800, 600);
	}

	/**
	 * Returns to whiteboard page 0 with a new empty list and forgets any document, file list and
	 * stroke in progress. It does not repaint mBitmap, so the old picture stays until the next
	 * DrawBackImg.
	 */
	public void clearAll() {
		savePath = new ArrayList<DrawPath>();// 重新创建对象，主要是为了放弃原有图形
		m_listPath1 = new List[inc.DOCPAGE_APP];
		m_listPath1[0] = savePath;
		m_listPath2 = null;
		m_bufFile = null;
		m_nPage = 0;
		this.m_nCurPage = 0;
		m_nFileID = 0;
		m_bPageStart = 0;
		m_nCurPageDraw = 0;
		m_sFiles = "";
		m_sCurFile = "";
		// 2048 bytes would hold 512 points, but touch_move stops adding after 301.
		m_bCurPoint = new byte[2048];
		m_nPoint = 0;
		m_nItemID = 0;
		mX2 = 0;
		mY2 = 0;
		m_bInitReceived = true;
		m_bmpDoc = decodeResource(getResources(), R.drawable.test);
	}

	/**
	 * commit writes the preference synchronously, so the width survives a restart right away.
	 */
	public void setPenWidth(int w) { // 设置笔的宽度
		this.penWidth = w;
		mPaint.setStrokeWidth(penWidth);
		SharedPreferences sp = this.mainAct.getSharedPreferences("NNPEN", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("width", penWidth);
		editor.commit(); // 提交修改 ;
	}

	public int getPenWidth() { // 返回笔的宽度
		return penWidth;
	}

	/**
	 * Rebuilds the shared paint from scratch, because drawItem leaves its fill style, width and
	 * path effect changed. Colour 0 switches touches into rectangle-select mode (see touch_start).
	 */
	public void setTextColor(int color) { // 设置笔的颜色
		this.mcolor = color;
		mPaint.reset();// 重置
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStrokeWidth(penWidth);
		mPaint.setColor(mcolor);
		mPaint.setAlpha(mcolor >> 24);

		// Only colours with a non-zero top byte are saved. For 0xff0000ff the arithmetic shift
		// gives -1 and it is saved; for 0 it gives 0, so select mode is never stored.
		if (color >> 24 != 0) {
			SharedPreferences sp = this.mainAct.getSharedPreferences("NNPEN", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("COLOR", mcolor);
			editor.commit(); // 提交修改 ;
		}
	}

	/**
	 * Resets the shared paint to the record's own width and colour before each drawItem, so
	 * settings left by the previous record do not leak into this one.
	 */
	void checkPen(DrawPath path, Paint ppt) {
		ppt.reset();// 重置
		ppt.setAntiAlias(true);
		ppt.setStyle(Paint.Style.STROKE);
		ppt.setStrokeJoin(Paint.Join.ROUND);
		ppt.setStrokeCap(Paint.Cap.SQUARE);
		int col = path.color;
		ppt.setStrokeWidth(path.wpen);
		ppt.setColor(col);
	}

	public int getTextColor() { // 返回笔的颜色
		return mcolor;
	}

	public int getPenColor() { // 返回笔的颜色
		return mPaint.getColor();
	}

	/**
	 * Returns a scaled copy and recycles the source, so the caller must stop using b afterwards; a
	 * null bitmap gives null.
	 */
	private Bitmap scaleBitmap(Bitmap b, int w, int h) {
		if (b == null) {
			return null;
		}
		int hh = b.getHeight();
		int ww = b.getWidth();
		Matrix m = new Matrix();
		m.postScale(w / (float) ww, h / (float) hh);
		Bitmap mb = Bitmap.createBitmap(b, 0, 0, ww, hh, m, true);

		if (!b.isRecycled()) {
			b.recycle();// 回收内存
		}
		return mb;
	}

	/**
	 * Recreates mBitmap only when the background size differs from it, using 1024x768 when there
	 * is no background, then works out the displayed size from m_nscaleType. For example, a
	 * 1000x500 background in an 800x600 view in fit mode gives w = 600*1000/500 = 1200, which is
	 * over 800, so h = 500*800/1000 = 400 and w = 800, which makes m_py 100 and m_fscale 0.8.
	 */
	public void onSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		int w0 = 0;
		int h0 = 0;
		if (this.mBitmap != null) {
			w0 = mBitmap.getWidth();
			h0 = mBitmap.getHeight();
		}
		int width0 = width;
		int height0 = height;
		boolean bNew = false;
		if (this.m_bmpDoc == null) {
			width0 = 1024;
			height0 = 768;
			if (w0 != width0 || h0 != height0) {
				bNew = true;
			}
		} else {
			width0 = m_bmpDoc.getWidth();
			height0 = m_bmpDoc.getHeight();
			if (w0 != width0 || h0 != height0) {
				bNew = true;
			}
		}
		// A new bitmap starts blank, so the background and every saved record are painted into it
		// at once.
		if (bNew) {
			mBitmap = Bitmap.createBitmap(width0, height0, Bitmap.Config.ARGB_8888);
			if (mCanvas == null)
				mCanvas = new Canvas(mBitmap);
			else
				mCanvas.setBitmap(mBitmap);

			this.DrawBackImg();
			this.DrawAllPath();
		}
		// Clamped after the bitmap is made, so this only keeps the scale divisions away from zero
		// and tiny sizes.
		if (height0 <= 4)
			height0 = 4;
		if (width0 <= 4)
			width0 = 4;

		int w = width0;
		int h = height0;
		// Fit scale is the smaller of the two axis ratios: 800x600 over 1024x768 gives 0.78125 on
		// both axes.
		m_fscale0 = height / (float) h;
		float wp = width / (float) w;
		if (m_fscale0 > wp)
			m_fscale0 = wp;
		if (m_nscaleType == 1) { // 1:1
			w = width0;
			h = height0;
		} else if (m_nscaleType == 2) { // 2倍
			h = height0 * 2;
			w = width0 * 2;
		} else if (m_nscaleType == 3) { // 0.5
			h = height0 / 2;
			w = width0 / 2;
		} else if ((m_nscaleType >= 20) && (m_nscaleType <= 800)) {
			h = height0 * m_nscaleType / 100;
			w = width0 * m_nscaleType / 100;
		} else {
			int h2 = height;
			w = h2 * width0 / height0;
			if (w > width) {
				h = height0 * width / width0;
				w = width;
			} else {
				h = height;
			}
		}
		// Centres the image; a size larger than the view gives a negative offset that is clamped
		// to 0, so panning starts at the top-left corner. Resetting the scroll here undoes any
		// earlier pan.
		m_px = (screenWidth - w) / 2;
		m_py = (screenHeight - h) / 2;
		m_fscale = w / (float) width0;
		m_wDraw = w;
		m_hDraw = h;
		if (m_px < 0)
			m_px = 0;
		if (m_py < 0)
			m_py = 0;
		m_nScrollx = m_px;
		m_nScrolly = m_py;

		invalidate();// 触发onDraw()重绘
	}

	/**
	 * Screen position of the bitmap's top-left corner; panning keeps it between screen size minus
	 * drawn size and m_px/m_py.
	 */
	int m_nScrollx = 0;
	int m_nScrolly = 0;

	/**
	 * Overwrites the whole bitmap, erasing all drawn records, so callers follow it with
	 * DrawAllPath.
	 */
	void DrawBackImg() {
		if (mCanvas == null)
			return;
		if (m_bmpDoc != null) {
			mCanvas.drawBitmap(m_bmpDoc, 0, 0, null);
		} else {
			mCanvas.drawColor(0xffe8eff7);
		}
	}

	/**
	 * Replays the current page in list order, so later records cover earlier ones.
	 */
	void DrawAllPath() {
		if (savePath != null)
			for (DrawPath fp : savePath) {
				drawItem(fp);
			}
	}

	/**
	 * Translate then scale about the scroll point, so bitmap pixel (x, y) lands at (x*m_fscale +
	 * m_nScrollx, y*m_fscale + m_nScrolly); with scale 0.5 and scroll (0, 100), pixel (1000, 400)
	 * shows at (500, 300).
	 */
	@Override
	public void onDraw(Canvas canvas) {// 当绘图时触动
		canvas.drawColor(0xffd8dfe7);
		Matrix mx = new Matrix();
		mx.setTranslate(m_nScrollx, m_nScrolly);
		mx.postScale(m_fscale, m_fscale, m_nScrollx, m_nScrolly); // scaleX和scaleY，是缩放的比例，参考点为px,py
		canvas.drawBitmap(mBitmap, mx, null);
		// In select mode a translucent grey rectangle shows the drag area; the corners are sorted
		// so dragging up or left still draws it.
		if (mcolor == 0) {
			if (mX2 != 0 || mY2 != 0) {
				float l = mX * m_fscale + m_nScrollx, t = mY * m_fscale + m_nScrolly;
				float r = mX2 * m_fscale + m_nScrollx, b = mY2 * m_fscale + m_nScrolly;
				Paint ppt = new Paint(0);
				ppt.setStyle(Paint.Style.FILL);
				ppt.setStrokeJoin(Paint.Join.ROUND);
				ppt.setStrokeCap(Paint.Cap.SQUARE);
				ppt.setStrokeWidth(4);
				ppt.setColor(0x7f999999);
				if (r < l) {
					float t1 = l;
					l = r;
					r = t1;
				}
				if (b < t) {
					float t1 = t;
					t = b;
					b = t1;
				}
				canvas.drawRect(l, t, r, b, ppt);
			}
		}
	}

	public void Enable(boolean bEnable) {
		m_bEnable = bEnable;
		if (!m_bEnable)
			m_bEnableDraw = false;
	}

	public void EnableDraw(boolean bEnable) {
		m_bEnableDraw = bEnable;
	}

	private DrawPath m_curDraw;

	/**
	 * Takes bitmap coordinates. In select mode it only anchors the rectangle; otherwise it starts
	 * the path and stores the first point in slot 0, truncated to int.
	 */
	private void touch_start(float x, float y) {
		mPaint.setStrokeWidth(penWidth);
		mPaint.setColor(mcolor);

		mX = x;
		mY = y;

		if (mcolor == 0) {
			mX2 = x;
			mY2 = y;
			return;
		}
		mPath.moveTo(x, y);
		m_nPoint = 0;
		inc.short2byte(m_bCurPoint, m_nPoint * 4, (int) y);
		inc.short2byte(m_bCurPoint, m_nPoint * 4 + 2, (int) x);
		m_nPoint++;
	}

	/**
	 * Returns true so the view keeps getting the rest of the gesture, except when a new stroke is
	 * refused for the page limit.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_clickMode = DRAG;
			if (m_bEnable && m_bEnableDraw) {
				float x = event.getX();
				float y = event.getY();
				// More than 1000 records on the page blocks new strokes and shows a hint.
				if (savePath.size() > 1000) {
					Toast.makeText(this.mainAct.getApplicationContext(), "画笔操作太多，请先清空画笔", Toast.LENGTH_SHORT).show();
					return false;
				}

				// 只在画布范围内开始画笔
				if ((x >= m_nScrollx) && (y >= m_nScrolly) && (x <= m_nScrollx + m_wDraw) && (y <= m_nScrolly + m_hDraw)) {
					// Converts to bitmap pixels by removing the scroll and dividing by the scale;
					// touch (500, 300) with scroll (0, 100) and scale 0.5 gives (1000, 400).
					float xx = x - m_nScrollx;
					float yy = y - m_nScrolly;

					float fScale = m_fscale;
					mPath = new Path();
					m_curDraw = new DrawPath();
					m_curDraw.path = mPath;
					m_curDraw.nType = inc.DRAW_RAND;
					m_curDraw.wpen = getPenWidth();

					// The colour taken here is overwritten with mcolor in touch_up before the
					// record is saved.
					m_curDraw.color = getPenColor();
					m_curDraw.crfill = -1;

					touch_start(xx / fScale, yy / fScale);
					invalidate();
				} else {
					// A touch outside the image only records the position; with no new path, moves
					// then pan instead of draw.
					mX = x;
					mY = y;
				}
			} else {
				mX = event.getX();
				mY = event.getY();

			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_clickMode == DRAG) {
				// Drawing clamps the finger to the displayed image so every point stays inside the
				// bitmap.
				if (m_bEnable && m_bEnableDraw && mPath != null) {
					float x = event.getX();
					float y = event.getY();
					if ((x < m_nScrollx)) {
						x = m_nScrollx;
					} else if ((x > m_nScrollx + m_wDraw)) {
						x = m_nScrollx + m_wDraw;
					}
					if ((y < m_nScrolly)) {
						y = m_nScrolly;
					} else if ((y > m_nScrolly + m_hDraw)) {
						y = m_nScrolly + m_hDraw;
					}
					float xx = x - m_nScrollx;
					float yy = y - m_nScrolly;
					float fScale = m_fscale;
					touch_move(xx / fScale, yy / fScale);
				} else {
					// Pans by the movement since the last event and then clamps: with m_wDraw
					// 1600, a screen 800 wide and m_px 0, m_nScrollx stays between -800 and 0.
					float mDownX = event.getX() - mX;
					float mDownY = event.getY() - mY;
					mX += mDownX;
					mY += mDownY;
					m_nScrollx += mDownX;
					m_nScrolly += mDownY;
					if (m_nScrollx + m_wDraw < screenWidth)
						m_nScrollx = screenWidth - m_wDraw;
					if (m_nScrollx > m_px)
						m_nScrollx = m_px;
					if (m_nScrolly + m_hDraw < screenHeight)
						m_nScrolly = screenHeight - m_hDraw;
					if (m_nScrolly > m_py)
						m_nScrolly = m_py;
					invalidate();
				}

			} else if (m_clickMode == ZOOM) {
				// The ratio is measured against the distance at the second finger's touch-down;
				// zoom steps are only applied when a finger lifts.
				float newDist = spacing(event);
				if (newDist > 10f) {
					float ns = (newDist / oldDist);
					// 两指距离变化不大时按拖动处理
					if ((ns <= 1.2) && (ns > 0.8)) {
						// Measured from the first finger's position at ACTION_POINTER_DOWN, so
						// small jitter under minMove never pans.
						float mDownX = event.getX() - mX;
						float mDownY = event.getY() - mY;
						if (!m_bZoomToDrag) {
							if ((mDownX > minMove) || (mDownX < -minMove) || (mDownY > minMove) || (mDownY < -minMove)) {
								m_bZoomToDrag = true;
							}
						}
						if (m_bZoomToDrag) {
							mX += mDownX;
							mY += mDownY;
							m_nScrollx += mDownX;
							m_nScrolly += mDownY;
							if (m_nScrollx + m_wDraw < screenWidth)
								m_nScrollx = screenWidth - m_wDraw;
							if (m_nScrollx > m_px)
								m_nScrollx = m_px;
							if (m_nScrolly + m_hDraw < screenHeight)
								m_nScrolly = screenHeight - m_hDraw;
							if (m_nScrolly > m_py)
								m_nScrolly = m_py;
							invalidate();
						}

					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Finishes the stroke only for a one-finger gesture with a path still open; a second
			// finger clears mPath, which drops the stroke.
			if (m_clickMode == DRAG) {
				if (mPath != null) {
					touch_up();
					invalidate();
				}
			}
			m_clickMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Steps the zoom type once per pinch: spreading by more than 1.2 goes up and pinching
			// to 0.8 or less goes down. The do-while(false) lets break skip straight to the bShow
			// check, leaving the scale unchanged.
			if (event.getPointerCount() >= 2) {
				if (m_clickMode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						float ns = newDist / oldDist;
						boolean bShow = false;
						do {
							if (ns > 1.2) {
								// In fit mode the next step above the current scale is chosen;
								// with fit scale 0.78 a spread moves to original size.
								if (m_nscaleType == 0) {
									if (m_fscale < 0.5) {
										m_nscaleType = 3;
										bShow = true;
									} else if (m_fscale < 1.0) {
										m_nscaleType = 1;
										bShow = true;
									} else if (m_fscale < 2) {
										m_nscaleType = 2;
										bShow = true;
									} else {
										showMsgTimeout("已经最大");
										break;
									}
								} else if (m_nscaleType == 3) {
									// Fit mode is put back in the sequence when the fit scale lies
									// between the two fixed steps; from original size with fit
									// scale 0.78 a spread goes to double, since 0.78 is not
									// between 1 and 2.
									if ((m_fscale0 > 0.5) && (m_fscale0 < 1.0)) {
										m_nscaleType = 0;
										bShow = true;
									} else {
										m_nscaleType = 1;
										bShow = true;
									}
								} else if (m_nscaleType == 1) {
									if ((m_fscale0 > 1.0) && (m_fscale0 < 2)) {
										m_nscaleType = 0;
										bShow = true;
									} else {
										m_nscaleType = 2;
										bShow = true;
									}
								} else if (m_nscaleType == 2) {
									if (m_fscale0 > 2) {
										bShow = true;
										m_nscaleType = 0;
									} else {
										showMsgTimeout("已经最大");
										break;
									}
								} else
									break;
							} else if (ns <= 0.8) {
								// Pinching while shown above double snaps back to double first.
								if (m_fscale > 2) {
									m_nscaleType = 2;
									bShow = true;
								} else if (m_nscaleType == 2) {
									if ((m_fscale0 > 1.0) && (m_fscale0 < 2)) {
										m_nscaleType = 0;
										bShow = true;
									} else {
										m_nscaleType = 1;
										bShow = true;
									}
								} else if (m_nscaleType == 1) {
									if ((m_fscale0 > 0.5) && (m_fscale0 < 1)) {
										m_nscaleType = 0;
										bShow = true;
									} else {
										m_nscaleType = 3;
										bShow = true;
									}
								} else if (m_nscaleType == 3) {
									if (m_fscale0 < 0.5) {
										m_nscaleType = 0;
										bShow = true;
									} else {
										showMsgTimeout("已经最小");
										break;
									}
								} else if (m_nscaleType == 0) {
									if (m_fscale > 1) {
										m_nscaleType = 1;
										bShow = true;
									} else if (m_fscale > 0.5) {
										m_nscaleType = 3;
										bShow = true;
									} else {
										showMsgTimeout("已经最小");
										break;
									}
								} else
									break;

							} else
								break;
						} while (false);
						// Shows the new scale name and calls onSize, which recentres the image and
						// drops any pan.
						if (bShow) {
							if (m_nscaleType == 0) {
								DecimalFormat df = new DecimalFormat("##.##");
								showMsgTimeout("适应窗口(" + df.format(m_fscale0) + ")");
							} else if (m_nscaleType == 1) {
								showMsgTimeout("原始大小");
							} else if (m_nscaleType == 2) {
								showMsgTimeout("2倍大小");
							} else if (m_nscaleType == 3) {
								showMsgTimeout("0.5倍大小");
							}
							this.onSize(this.screenWidth, this.screenHeight);
						}
					}
				}
				m_clickMode = NONE;
			} else {
				m_clickMode = NONE;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a zoom only when the two are more than 10 pixels apart. An
			// open stroke is dropped and the page repainted from the saved records, which wipes
			// the partial line already drawn into mBitmap.
			if (event.getPointerCount() >= 2) {
				oldDist = spacing(event);
				if (oldDist > 10f) {
					mX = event.getX(0);
					mY = event.getY(0);
					m_clickMode = ZOOM;
					m_bZoomToDrag = false;
					if (mPath != null) {
						mPath = null;
						this.m_curDraw = null;
						DrawBackImg();
						DrawAllPath();
						invalidate();
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Distance between pointers 0 and 1, so at least two pointers must be down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * In select mode this only moves the free corner of the rectangle.
	 */
	private void touch_move(float x, float y) {
		if (mcolor == 0) {
			mX2 = x;
			mY2 = y;
			invalidate();
			return;
		}
		// The count check stops first, so a stroke keeps at most 301 points (bytes 0 to 1203);
		// later moves are ignored and the line stops growing.
		if (m_nPoint * 2 >= m_bCurPoint.length)
			return;
		if (m_nPoint > 300)
			return;// 满一页,去除多余点
		mPath.lineTo(x, y);
		// Each move strokes the whole path so far into mBitmap, so the stroke is visible before it
		// is saved.
		mCanvas.drawPath(mPath, mPaint);
		mX = x;
		mY = y;
		inc.short2byte(m_bCurPoint, m_nPoint * 4, (int) y);
		inc.short2byte(m_bCurPoint, m_nPoint * 4 + 2, (int) x);
		m_nPoint++;
		invalidate();// 当绘图时触动
	}

	/**
	 * In select mode it deletes records whose bounds meet the rectangle; otherwise it saves and
	 * sends the finished stroke.
	 */
	private void touch_up() {
		if (mcolor == 0) {
			if (mX2 < mX) {
				float fx = mX2;
				mX2 = mX;
				mX = fx;
			}
			if (mY2 < mY) {
				float fx = mY2;
				mY2 = mY;
				mY = fx;
			}

			RectF r = new RectF(mX, mY, mX2, mY2);
			int nCount = 0;
			// Rectangles no more than 20 bitmap pixels on both sides count as a tap and delete
			// nothing.
			if (r.width() > 20 || r.height() > 20) {
				byte[] bb = new byte[32000];
				// Scans from the end so removing by index does not shift the entries still to
				// check; at most 100 records go per selection.
				for (int i = savePath.size() - 1; i >= 0; i--) {
					DrawPath dp = savePath.get(i);
					RectF rcp = new RectF(dp.nleft, dp.ntop, dp.nright, dp.nbottom);
					if (rcp.intersect(r)) {
						if (nCount < 100) {
							savePath.remove(i);
							// Delete packet: object id pairs from byte 40, 8 bytes each, sender id
							// at 28, page in byte 7 and body length 36 + 8n; three objects send 64
							// bytes with length 60.
							inc.int2byte(bb, 40 + nCount * 8, dp.dwUserID);
							inc.int2byte(bb, 44 + nCount * 8, dp.dwObjID);
							nCount++;
							Log.d(TAG, " delete Obj[" + nCount + "/p" + m_nCurPage + "]" + dp.dwUserID + ":" + dp.dwObjID);
						}
					}
				}
				if (nCount > 0){

				if (m_client != null) {
					bb[7] = (byte) m_nCurPage;
					inc.int2byte(bb, 28, m_client.m_nID);
					inc.sethead(bb, 0, inc.DRAWT_DELETE, 36 + nCount * 8);
					m_client.sendDraw(bb, 40 + nCount * 8);
				}
				}
			}
			mX2 = 0;
			mY2 = 0;
			if ( nCount> 0)
				{
				DrawBackImg();
				DrawAllPath();
				}
			invalidate();
			return;
		}
		// A stroke with only its touch-down point is dropped and neither saved nor sent.
		if (m_nPoint <= 1) {
			Log.d(TAG, "empty");
		} else {
			mPath.lineTo(mX, mY);
			mCanvas.drawPath(mPath, mPaint);
			m_curDraw.color = this.mcolor;
			m_curDraw.wpen = penWidth;
			savePath.add(m_curDraw);
			this.sendItem(m_curDraw);

		}
		// A null mPath means no stroke is open, which the move, up and pointer-down handlers
		// check.
		mPath = null; // 销毁
	}

	/**
	 * Sends one id pair in the same layout as the selection delete, with page in byte 7 and sender
	 * at 28.
	 */
	void sendDelete(DrawPath dp) {
		if (m_client != null) {
			byte[] bb = new byte[100];
			bb[7] = (byte) m_nCurPage;
			inc.int2byte(bb, 28, m_client.m_nID);
			inc.int2byte(bb, 40, dp.dwUserID);
			inc.int2byte(bb, 44, dp.dwObjID);
			inc.sethead(bb, 0, inc.DRAWT_DELETE, 36 + 8);
			m_client.sendDraw(bb, 12 + 36);
		}
	}

	/**
	 * Expects "display\ttrue"; a missing tab or one at index 0 sends nothing. Builds the open
	 * request: int 1 at byte 4, the display name in GBK at 8 (24 bytes at most plus a zero), 'A'
	 * at 34, then the true name from 35 (200 bytes at most plus a zero).
	 */
	void sendOpenFile(String sFile) {
		int npos = sFile.indexOf("\t");
		if (npos <= 0)
			return;
		String sl = sFile.substring(0, npos);
		String sn = sFile.substring(npos + 1);
		int len = 1024;
		byte[] bb = new byte[len];
		byte[] b;
		inc.int2byte(bb, 4, 1);
		b = null;
		try {
			b = sl.getBytes("GBK");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		if (b != null) {
			int nlen = b.length;
			if (nlen > 24)
				nlen = 24;
			System.arraycopy(b, 0, bb, 8, nlen);
			bb[8 + nlen] = (byte) 0;
		}
		bb[34] = 'A'; // open file
		len = 34;
		try {
			b = sn.getBytes("GBK");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		if (b != null) {
			int nlen = b.length;
			if (nlen > 200)
				nlen = 200;
			System.arraycopy(b, 0, bb, len + 1, nlen);
			bb[len + 1 + nlen] = (byte) 0;
			// Display "ab" with a 5-byte true name gives len = 34 + 1 + 5 + 1 = 41 and a header
			// length of 37.
			len = len + 1 + nlen + 1;
		} else
			len = len + 2;
		inc.sethead(bb, 0, inc.DOCUMENT_FIEOPEN, len - 4);
		m_client.sendDraw(bb, len);
		Log.d(TAG, "通知打开：" + sFile);
	}

	/**
	 * Repaints the background first, so the picture is blank even when the list was already empty.
	 * The clear packet goes out only if bSend is set and something was removed.
	 */
	public void clear(boolean bSend) {
		DrawBackImg();
		if (savePath != null) {
			if ((savePath.size()) > 0) {
				savePath.removeAll(savePath);
				invalidate();
				if (bSend) {
					byte[] bb = new byte[100];
					bb[7] = (byte) this.m_nCurPage;
					inc.sethead(bb, 0, inc.DRAWT_CLEAR, 12);
					if (m_client != null)
						m_client.sendDraw(bb, 16);
				}
			}
		}
	}

	/**
	 * num only acts as a gate: when 0 < num <= size, only the last record is removed, the rest
	 * repainted and a delete sent for it. The paint is restored afterwards because DrawAllPath
	 * leaves the last record's settings in it. Always returns true.
	 */
	public boolean undo(int num) {// 撤销
		DrawBackImg();
		if (savePath != null) {
			if ((savePath.size()) > 0) {
				int ncold = this.mPaint.getColor();
				if (num > 0) {
					if (savePath.size() >= num) {
						int nl = savePath.size() - 1;
						DrawPath dp = savePath.get(nl);
						savePath.remove(nl);// 移除加入的路径
						this.DrawAllPath();
						this.sendDelete(dp);
					}
				}
				mPaint.setStrokeWidth(penWidth);
				this.setTextColor(ncold);
				invalidate();// 刷新

			}

		}
		return true;
	}

	/**
	 * Only the first hint of a burst asks the activity for a 1000 ms timeout; later hints just
	 * refresh the timestamp and the text.
	 */
	void showMsgTimeout(String tips) {
		if (ntimeShow == 0) {
			mainAct.showMsgTimeOut(1, 1000);
		}
		ntimeShow = System.currentTimeMillis();
		TextView et = (TextView) mainAct.findViewById(R.id.showTxt);
		et.setText(tips);
		et.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the hint once 1000 ms have passed since the last one, otherwise waits another 1000 ms:
	 * hints at 0 and 700 ms are checked at 1000 (300 elapsed, wait) and at 2000 (1300 elapsed,
	 * hide).
	 */
	public void onTimeOut() {// 提示显示时间到处理
		if (System.currentTimeMillis() - ntimeShow >= 1000) {
			ntimeShow = 0;
			TextView et = (TextView) mainAct.findViewById(R.id.showTxt);
			et.setVisibility(View.GONE);
		} else {
			mainAct.showMsgTimeOut(1, 1000);
		}
	}

	public void redo() {
	}

	/**
	 * One drawn object: bounds in bitmap pixels, shape type, ARGB colour, fill colour with -1 for
	 * none, pen width, optional text or nested data, and the user/object id pair that deletes and
	 * modifications match on.
	 */
	private class DrawPath {
		public Path path;// 路径
		int nleft, nright;
		int ntop, nbottom;
		int nType;
		int color;
		int crfill;
		int wpen;
		String sTxt;
		int dwObjID;
		int dwUserID;
		byte[] bData;
	}

	/**
	 * Decodes GBK up to the first zero byte or max bytes; an empty field gives null, not an empty
	 * string.
	 */
	String byteToString(byte[] bb, int start, int max) {
		int i;
		for (i = 0; i < max; i++) {
			if (bb[i + start] == 0)
				break;
		}
		String text = null;
		if (i > 0)
			try {
				text = new String(bb, start, i, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return text;
	}

	/**
	 * Returns the record list for a global page index, creating it when missing; a document page
	 * at or beyond m_nPage gives null, e.g. DOCPAGE_APP + 2 with 5 pages gives m_listPath2[2].
	 */
	List<DrawPath> checkPage(int npage) {
		List<DrawPath> pgg;
		if (npage >= inc.DOCPAGE_APP) {
			if (npage - inc.DOCPAGE_APP < m_nPage) {
				pgg = m_listPath2[npage - inc.DOCPAGE_APP];
				if (pgg == null) {
					pgg = new ArrayList<DrawPath>();
					m_listPath2[npage - inc.DOCPAGE_APP] = pgg;
				}
			} else
				pgg = null;
		} else {
			pgg = m_listPath1[npage];
			if (pgg == null) {
				pgg = new ArrayList<DrawPath>();
				m_listPath1[npage] = pgg;
			}
		}
		return pgg;

	}

	/**
	 * True only while a document is open and one of its pages is shown.
	 */
	public boolean bDocMode() {
		if ((m_nPage > 0) && (m_nCurPage >= inc.DOCPAGE_APP)) {
			return true;
		} else
			return false;
	}

	public boolean bDocOpened() {
		if (m_nPage > 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Decodes document page npage (0-based) into m_bmpDoc. In an ESVC container, page data starts
	 * at byte 8, each page being a 4-byte length then its bytes; page 1 starts 4 bytes after the
	 * end of page 0. If the page runs past the buffer, the method returns without changing the
	 * background.
	 */
	void loadFileImg(int npage) { // 显示npage页
		if (npage >= m_nPage)
			return;
		if (m_bufFile != null) {
			int nst = 0;
			int nlen = m_bufFile.length;
			if ((m_bufFile[0] == 'E') && (m_bufFile[1] == 'S') && (m_bufFile[2] == 'V') && (m_bufFile[3] == 'C')) {// 可多页
				boolean bfind = false;
				nst = 8;
				for (int i = 0; i < m_nPage; i++) {
					nlen = inc.byte2int(m_bufFile, nst);
					nst += 4;
					int n2 = nst + nlen;
					if (n2 <= this.m_bufFile.length) {
						if (i == npage) {
							bfind = true;
							break;
						}
					}
					nst = n2;
				}
				if (!bfind)
					return;
			}
			int width0 = 0;
			int h0 = 0;
			if (this.m_bmpDoc != null) {
				width0 = m_bmpDoc.getWidth();
				h0 = m_bmpDoc.getHeight();
			}
			// An "ML10" page has orgSize at +4, width and height as 16-bit values at +8 and +10,
			// and data from +12. It is decompressed only when orgSize equals ((cx + 7) / 8) * cy,
			// e.g. 13 * 50 = 650 for 100x50.
			if ((nst >= 0) && (nst + 12 <= m_bufFile.length) && (m_bufFile[nst] == 'M') && (m_bufFile[nst + 1] == 'L') && (m_bufFile[nst + 2] == '1') && (m_bufFile[nst + 3] == '0')) {
				int nn = nst + 4;
				int orgSize = inc.byte2int(m_bufFile, nn);// 原始大小，
				nn += 4;
				int cx = inc.byte2WORD(m_bufFile, nn);
				nn += 2;
				int cy = inc.byte2WORD(m_bufFile, nn);
				nn += 2;
				Log.d(TAG, "img Index:" + npage + " cxy=" + cx + ":" + cy + " lzo:" + nn + "/" + nlen + "=>" + orgSize);
				nlen -= 12;
				long nPixBytes = (long) cx * cy * 4;
				// The long product guards against int overflow in the pixel buffer size; an
				// out-of-memory error leaves no background, which is replaced below.
				if ((cx > 0) && (cy > 0) && (nlen >= 0) && (nPixBytes <= Integer.MAX_VALUE)) {
					try {
						byte[] pr = new byte[(int) nPixBytes];
						int size = (cx + 7) / 8;
						if (size * cy == orgSize)
						{
							MainActivity.LzoDec(m_bufFile, nn - 4, pr, nlen);
							Log.d(TAG, "LzoDec:" + nlen + "=>" + orgSize);
						}

						m_bmpDoc = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
						ByteBuffer buf = ByteBuffer.wrap(pr);
						m_bmpDoc.copyPixelsFromBuffer(buf);
					} catch (OutOfMemoryError e) {
						Log.d(TAG, "img too large:" + cx + ":" + cy);
						m_bmpDoc = null;
					}
				} else {
					Log.d(TAG, "img size err:" + cx + ":" + cy + " len:" + nlen);
					m_bmpDoc = null;
				}
			} else
				m_bmpDoc = BitmapFactory.decodeByteArray(this.m_bufFile, nst, nlen, null);
			// If decoding fails, the default resource image goes back as the background and an
			// unsupported-document hint is shown.
			if (m_bmpDoc == null) {
				m_bmpDoc = decodeResource(getResources(), R.drawable.test);
				showMsgTimeout("不支持当前文档的播放！");
			}
			if (m_bmpDoc != null) {
				Log.d(TAG, "show page:" + npage + " width:" + m_bmpDoc.getWidth());
			}
			// A page of the same size only needs a repaint; a new size needs onSize to rebuild the
			// bitmap and scale.
			if ((this.m_bmpDoc != null)) { // 看画布是否需要缩放
				if ((width0 == m_bmpDoc.getWidth()) && (h0 == m_bmpDoc.getHeight())) {
					DrawBackImg();
					DrawAllPath();

				} else
					this.onSize(this.screenWidth, this.screenHeight);
			}
		}
	}

	/**
	 * Sent only when connected and enabled; the page travels in byte 7.
	 */
	void SendCurPage() {
		if (m_client == null)
			return;
		if (!m_bEnable)
			return;
		byte[] bb = new byte[100];
		bb[7] = (byte) m_nCurPage;
		inc.sethead(bb, 0, inc.DOCUMENT_PAGECHANGE, 12);
		m_client.sendDraw(bb, 16);
	}

	/**
	 * Asking for the page already shown just repaints. Otherwise it switches savePath to that
	 * page's list, may notify the peer and loads the background. Leaving document mode restores
	 * the default resource image. The hint is 1-based within the mode: document page DOCPAGE_APP +
	 * 2 shows 3.
	 */
	public void showCurPage(int npage, boolean bSend) {
		if (m_nCurPage == npage) {
			DrawBackImg();
			DrawAllPath();
			Log.d(TAG, "update,page:" + m_nCurPage);

			return;
		}
		List<DrawPath> pgg;
		// An unknown document page leaves the current page untouched.
		pgg = checkPage(npage);
		if (pgg == null)
			return;
		savePath = pgg;
		int npold = m_nCurPage;
		m_nCurPage = npage;
		if (bSend)
			this.SendCurPage();
		if (npage >= inc.DOCPAGE_APP) {
			npage -= inc.DOCPAGE_APP;
			loadFileImg(npage);
		} else {
			m_nCurPageDraw = npage;
			if (npold >= inc.DOCPAGE_APP) {
				int width0 = 0;
				int h0 = 0;
				if (this.m_bmpDoc != null) {
					width0 = m_bmpDoc.getWidth();
					h0 = m_bmpDoc.getHeight();
				}
				m_bmpDoc = decodeResource(getResources(), R.drawable.test);
				// 看画布是否需要缩放
				if ((m_bmpDoc != null) && (width0 == m_bmpDoc.getWidth()) && (h0 == m_bmpDoc.getHeight())) {
					DrawBackImg();
					DrawAllPath();

				} else
					this.onSize(this.screenWidth, this.screenHeight);
			} else {
				DrawBackImg();
				DrawAllPath();
			}
		}
		npage++;
		showMsgTimeout("第" + npage + "页");
	}

	/**
	 * Whiteboard mode always reports 10 pages.
	 */
	public int getPages() {
		if (m_nCurPage >= inc.DOCPAGE_APP) {
			return m_nPage;
		} else
			return 10;
	}

	public int getCurPages() {
		if (m_nCurPage >= inc.DOCPAGE_APP) {
			return m_nCurPage - inc.DOCPAGE_APP;
		} else
			return m_nCurPage;
	}

	/**
	 * A negative index returns to the last whiteboard page. Otherwise it picks a file from the
	 * list, jumps to its first page if it is the open file, or asks the peer to open it.
	 */
	public void onDoc(int npage) {
		if (npage < 0) { // 回到白板页
			Log.d(TAG, "board page:" + m_nCurPage);
			if (m_nCurPage >= inc.DOCPAGE_APP) {
				showCurPage(m_nCurPageDraw, true);
			}
		} else
		{
			String[] sf = this.getFiles();
			if (npage < sf.length) {
				if ((m_nPage > 0) && (sf[npage].equals(m_sCurFile))) {
					showCurPage(inc.DOCPAGE_APP, true);
				} else
					this.sendOpenFile(sf[npage]);
			}
		}
	}

	/**
	 * Maps a page index within the current mode to a global one: in document mode with 5 pages, 2
	 * becomes DOCPAGE_APP + 2 and 7 becomes DOCPAGE_APP; in whiteboard mode 11 becomes 0, while 10
	 * passes through unchanged.
	 */
	public int curPageToAll(int npage) { // 把当前模式下的页序号转换为总页号
		if (npage < 0)
			npage = 0;
		if (m_nCurPage >= inc.DOCPAGE_APP) { // doc mode
			if (npage >= m_nPage) {
				npage = inc.DOCPAGE_APP;
				return npage;
			}
			npage += inc.DOCPAGE_APP;
			return npage;
		}
		// board mode
		if (npage > 10) {
			npage = 0;
			return npage;
		}
		return npage;
	}

	/**
	 * bN appends a line, so repeats are kept. Otherwise it removes the line whose true name is fp:
	 * in "A\ta.doc\r\nB\tb.doc\r\n", removing b.doc finds the tab at 10, cuts from the line start
	 * at 9 and leaves "A\ta.doc\r\n". A match at index 0 is not removed.
	 */
	void onFiles(String fp, String fn, boolean bN) {
		if (!bN) {
			String s = "\t" + fp + "\r\n";
			int npos = m_sFiles.indexOf(s);
			if (npos > 0) {
				String s2 = m_sFiles.substring(0, npos);
				int n2 = s2.lastIndexOf("\r\n");
				if (n2 < 0)
					n2 = 0;
				else
					n2 += 2;
				m_sFiles = m_sFiles.substring(0, n2) + m_sFiles.substring(npos + s.length());
			}
		} else {
			m_sFiles = m_sFiles + fn + "\t" + fp + "\r\n";
			m_bInitReceived = true;
		}
	}

	/**
	 * An empty list yields one empty string, which sendOpenFile ignores because it has no tab.
	 */
	public String[] getFiles() {
		return m_sFiles.split("\r\n");
	}

	/**
	 * Finds the stroke's bounding box, rewrites every stored point relative to its top-left, and
	 * then sends the record if connected. Points (y, x) (110, 50) and (120, 70) give x 50..70, y
	 * 110..120 and are stored as (0, 0) and (10, 20).
	 */
	void sendItem(DrawPath dp) {
		int npoint = m_nPoint;
		int nlen = npoint * 4;
		int nx3, ny3;
		int i;
		// 每个点按 y、x 顺序保存
		int ny1 = inc.byte2short(m_bCurPoint, 0);
		int nx1 = inc.byte2short(m_bCurPoint, 2);
		int nx2 = nx1;
		int ny2 = ny1;
		for (i = 1; i < npoint; i++) {
			ny3 = inc.byte2short(m_bCurPoint, i * 4);
			nx3 = inc.byte2short(m_bCurPoint, i * 4 + 2);
			if (nx1 > nx3)
				nx1 = nx3;
			else if (nx2 < nx3)
				nx2 = nx3;
			if (ny1 > ny3)
				ny1 = ny3;
			else if (ny2 < ny3)
				ny2 = ny3;
		}
		for (i = 0; i < npoint; i++) {
			ny3 = inc.byte2short(m_bCurPoint, i * 4);
			nx3 = inc.byte2short(m_bCurPoint, i * 4 + 2);
			inc.short2byte(m_bCurPoint, i * 4, ny3 - ny1);
			inc.short2byte(m_bCurPoint, (i) * 4 + 2, nx3 - nx1);
		}
		// The bounds are set even with no connection, because the select-delete test in touch_up
		// relies on them.
		dp.nleft = nx1;
		dp.ntop = ny1;
		dp.nright = nx2;
		dp.nbottom = ny2;
		if (m_client == null)
			return;
		byte[] bb = new byte[1024 * 4 + 100];
		m_nItemID++;
		dp.dwObjID = m_nItemID;
		dp.dwUserID = m_client.m_nID;
		// Red and blue are swapped and the pen width goes in the top byte: 0xff0000ff with width 8
		// is sent as 0x08ff0000.
		int nColor = (dp.color & 0x00ffffff);
		nColor = ((nColor & 0xff) << 16) | ((nColor & 0xff0000) >> 16) | (nColor & 0xff00); // 交换红色和蓝色
		nColor |= dp.wpen << 24;
		// New-object packet: point byte count at 4, type at 6, page at 7, box values at
		// 8/12/16/20, colour at 24, fill at 28, user and object ids at 32 and 36, points from 40.
		inc.short2byte(bb, 4, nlen);
		bb[6] = inc.DRAW_RAND;// 目前只有画笔
		bb[7] = (byte) this.m_nCurPage;
		inc.short2byte(bb, 8, nx1);
		inc.short2byte(bb, 12, ny1);
		inc.short2byte(bb, 16, nx2);
		inc.short2byte(bb, 20, ny2);
		inc.int2byte(bb, 24, nColor);
		inc.int2byte(bb, 28, -1);// no fill color
		inc.int2byte(bb, 32, dp.dwUserID);
		inc.int2byte(bb, 36, dp.dwObjID);
		inc.sethead(bb, 0, inc.DRAWT_NEW, 36 + nlen);
		System.arraycopy(m_bCurPoint, 0, bb, 40, nlen);
		Log.d(TAG, "send draw:" + m_client.sendDraw(bb, 40 + nlen));
	}

	/**
	 * Dispatches on the command in byte 1, using the same layouts the send methods build.
	 */
	public void onRecv(byte[] bb, int nlen) {
		int ncmd = bb[1] & 0xff;
		int id, i, num;
		switch (ncmd) {
		case inc.DOCUMENT_START: // 文件通知：4 ID,8起为显示名,34为文件号,35起为真实名
			id = inc.byte2int(bb, 4);
			String sTerm = byteToString(bb, 8, 26);
			int nFileName = bb[34];
			String sTrue = byteToString(bb, 35, nlen - 35);
			// Id 0 announces a file: it switches to the first document page slot, makes new
			// document page lists and takes the page count from the true name between the last '~'
			// and the last '.', so "x~12.jpg" gives 12; a name that does not parse leaves 0.
			if (id == 0) {
				m_bInitReceived = true;
				m_bufFile = null;
				m_nPage = 0;
				m_nFileID = nFileName;
				m_nCurPage = inc.DOCPAGE_APP;
				m_listPath2 = new List[inc.DOCPAGE_MAX];
				if (sTerm != null)
					this.showMsgTimeout("收文档:" + sTerm);
				do {
					if (sTrue == null || sTrue.isEmpty())
						break;
					i = sTrue.lastIndexOf('~');
					if (i <= 0)
						break;
					String page = sTrue.substring(i + 1);
					i = page.lastIndexOf('.');
					if (i <= 0)
						break;
					page = page.substring(0, i);
					try {
						m_nPage = Integer.parseInt(page);
					} catch (NumberFormatException ex) {
						m_nPage = 0;
						break;
					}
				} while (false);
				m_sCurFile = sTerm + "\t" + sTrue;
				Log.d(TAG, "waite file:" + sTrue + " nshow:" + sTerm + " page" + m_nPage);
			} else {
				// A non-zero id means the file's bytes are ready in the client. An ESVC header
				// gives the page count, capped at DOCPAGE_MAX; any other file counts as one page.
				if ((sTerm == null) || (sTrue == null)) {
					Log.d(TAG, "file Start err :" + id + " name:" + sTrue + " nshow:" + sTerm + " page" + m_nPage);
					break;
				}
				Log.d(TAG, "file[" + nFileName + "]:" + id + " name:" + sTrue);
				this.showMsgTimeout(sTerm);
				if (m_client != null) {
					byte[] bt = m_client.getFileBuffer(id);
					if ((bt != null) && (m_nPage > 0)) {
						num = 1;
						if ((bt[0] == 'E') && (bt[1] == 'S') && (bt[2] == 'V') && (bt[3] == 'C')) {// 可多页
							num = inc.byte2int(bt, 4);
							if (num > 0) {
								if (num > inc.DOCPAGE_MAX)
									num = inc.DOCPAGE_MAX;
							}
						}
						m_bufFile = bt;
						m_nFileID = nFileName;
						if (m_nPage != num) {
							m_nPage = num;
							Log.d(TAG, "file page=" + m_nPage);
						}
						int npold = m_nCurPage;
						// -1 defeats showCurPage's same-page shortcut so the new page image is
						// always loaded.
						m_nCurPage = -1;
						showCurPage(npold, m_bEnable); // 之前未显示
					}
				} else
					Log.d(TAG, "m_client=null");
			}

			break;

		case inc.DRAWT_DELETE:// 删除对象
			int rid, robjid;
			// Id pairs start at byte 40, 8 bytes each, so a 56-byte packet holds two; each pair
			// removes the newest matching record on the current page.
			num = (nlen - 40) / 8;
			for (i = 0; i < num; i++) {
				rid = inc.byte2int(bb, 40 + i * 8);
				robjid = inc.byte2int(bb, 40 + i * 8 + 4);
				if (savePath != null) {
					for (int k = savePath.size() - 1; k >= 0; k--) {
						DrawPath fp = savePath.get(k);
						if ((fp.dwUserID == rid) && (fp.dwObjID == robjid)) {
							savePath.remove(k);
							break;
						}
					}

				}
			}
			DrawBackImg();
			DrawAllPath();
			invalidate();
			break;
		case inc.DOCUMENT_FREFSH:
			m_sFiles = "";
			// Empties the file list and echoes the same packet back to the peer.
			if (m_client != null)
				m_client.sendDraw(bb, nlen);
			break;
		case inc.DOCUMENT_FIERET:
			id = inc.byte2int(bb, 4);
			sTerm = byteToString(bb, 8, 26);
			nFileName = bb[34];
			sTrue = byteToString(bb, 35, nlen - 35);
			// Bit 0x80 of the file byte chooses adding the entry over removing it.
			boolean bNew = (nFileName & 0x80) != 0;
			this.onFiles(sTrue, sTerm, bNew);
			break;
		case inc.DRAWT_MODIFY:
			// Replaces the matching record in place so it keeps its stacking order; with no match
			// the new record is dropped.
			DrawPath fp = onNewData(bb, 4, nlen, null);
			for (i = savePath.size() - 1; i >= 0; i--) {// 删除重画
				DrawPath fp2 = savePath.get(i);
				if ((fp2.dwUserID == fp.dwUserID) && (fp2.dwObjID == fp.dwObjID)) {
					savePath.remove(i);
					savePath.add(i, fp);
					break;
				}
			}
			DrawBackImg();
			DrawAllPath();
			invalidate();
			break;
		case inc.DRAWT_NEW: // save
			// Byte 7 is read signed. Before the first page change, or for the page on show, the
			// record is stored in that page's list; otherwise the view first follows the sender to
			// that page without sending anything back.
			int ncurPage = bb[7];
			List<DrawPath> pgg;
			if ((!m_bInitReceived) || (ncurPage == m_nCurPage)) {
				pgg = checkPage(ncurPage);
				if (pgg == null)
					break;
			} else {
				showCurPage(ncurPage, false);
				pgg = savePath;
			}
			fp = onNewData(bb, 4, nlen, null);
			pgg.add(fp);

			if (ncurPage == m_nCurPage) {
				drawItem(fp);
				invalidate();
				// drawItem leaves the record's pen in mPaint, so the local pen is put back for the
				// next stroke.
				mPaint.setStrokeWidth(penWidth);
				mPaint.setColor(mcolor);
			} else
				Log.d(TAG, " new Obj " + ncurPage + "<>" + m_nCurPage);
			break;
		case inc.DOCUMENT_PAGECHANGE: // 设置当前页
			ncurPage = bb[7];
			// Page 10 from the peer stands for the first document page.
			if (ncurPage == 10)
				ncurPage = inc.DOCPAGE_APP;
			showCurPage(ncurPage, false);
			m_bInitReceived = true;
			Log.d(TAG, "set curpage " + ncurPage + "/" + m_nPage);
			break;
		case inc.DRAWT_CLEAR:
			this.clear(false);
			break;
		case inc.DOCUMENT_CLOSE:
			Log.d(TAG, "pageclose " + m_nCurPage + "/" + m_nPage + "=>" + m_nCurPageDraw);
			m_nPage = 0;
			m_sCurFile = "";// close file
			if (m_nCurPage >= inc.DOCPAGE_APP) {
				showCurPage(m_nCurPageDraw, false);
			}
			break;
		case inc.DOCUMENT_DATA: // download percent
			// Byte 0 is shown as the download percentage.
			showMsgTimeout("下载 " + bb[0] + "%");
			break;
		}
	}

	/**
	 * Parses a record starting at nStart: a 16-bit data size, type char, a skipped byte, four box
	 * ints, colour and fill. Top-level records (dp null) carry user and object ids next. Nested
	 * ones (dp given) have no ids and give coordinates as percentages of dp's box: with dp x from
	 * 100 to 300, a left value of 50 becomes 50*200/100 + 100 = 200.
	 */
	DrawPath onNewData(byte[] bb, int nStart, int nTotalEnd, DrawPath dp) {
		Path ph = new Path();
		DrawPath dp2 = new DrawPath();
		int nSize = inc.byte2WORD(bb, nStart);
		int n = nStart + 2;
		char schar = (char) bb[n++];
		n++;// ignore
		int nleft = inc.byte2int(bb, n);
		n += 4;
		int ntop = inc.byte2int(bb, n);
		n += 4;
		int nright = inc.byte2int(bb, n);
		n += 4;
		int nbottom = inc.byte2int(bb, n);
		n += 4;
		int ncolor = inc.byte2int(bb, n);
		n += 4;
		int nfill = inc.byte2int(bb, n);
		n += 4;
		int width, height;
		if (dp == null) {
			width = height = 100;
			int userid;
			userid = inc.byte2int(bb, n);
			n += 4;
			int id = inc.byte2int(bb, n);
			n += 4;
			dp2.dwUserID = userid;
			dp2.dwObjID = id;
		} else {
			width = dp.nright - dp.nleft;
			height = dp.nbottom - dp.ntop;
			nleft = nleft * width / 100 + dp.nleft;
			ntop = ntop * height / 100 + dp.ntop;
			nright = nright * width / 100 + dp.nleft;
			nbottom = nbottom * height / 100 + dp.ntop;
		}
		dp2.path = ph;
		dp2.nType = schar;
		// Undoes the red/blue swap from sendItem and forces full alpha; pen width is the low 5
		// bits of the top byte, so 0x08ff0000 gives width 8 and colour 0xff0000ff.
		dp2.wpen = (ncolor >> 24) & 0x1f;

		dp2.color = (ncolor & 0x000000ff) << 16 | (ncolor & 0x00ff0000) >> 16 | (ncolor & 0xff00) | 0xff000000;
		// A fill of -1 stays -1 through this swap, so no fill is kept as no fill.
		dp2.crfill = ((nfill & 0x000000ff) << 16) | ((nfill & 0x00ff0000) >> 16) | (nfill & 0xff00) | 0xff000000;
		dp2.nleft = nleft;
		dp2.ntop = ntop;
		dp2.nright = nright;
		dp2.nbottom = nbottom;
		boolean bTxt = true;
		switch (schar) {
		case inc.DRAW_FLUORE: // 点数值
		case inc.DRAW_RAND: // 导出点数值
			bTxt = false;
			// A size larger than the bytes left empties the path; otherwise the size is in bytes,
			// 4 per point, capped at 300 points.
			if (nSize > nTotalEnd - n) {
				Log.d(TAG, "err size" + nSize + ">" + nTotalEnd + "-" + n);
				nSize = 0;
				break;
			}
			nSize /= 4;
			if (nSize > 300)
				nSize = 300;
			// 每个点按 y、x 顺序保存
			int y = inc.byte2WORD(bb, n);
			n += 2;
			int x = inc.byte2WORD(bb, n);
			n += 2;
			if (dp != null) {
				x = x * width / 100;
				y = y * height / 100;
			}
			x += nleft;
			y += ntop;
			ph.moveTo(x, y);
			int x2 = x, y2 = y;
			for (int i = 1; i < nSize; i++) { // 消除相邻数据点
				int y3 = inc.byte2WORD(bb, n);
				n += 2;
				int x3 = inc.byte2WORD(bb, n);
				n += 2;
				if (dp != null) {
					x3 = x3 * width / 100;
					y3 = y3 * height / 100;
				}
				x3 += nleft;
				y3 += ntop;
				float dx = Math.abs(x3 - x2);
				float dy = Math.abs(y3 - y2);
				if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
					ph.lineTo(x3, y3);
					x2 = x3;
					y2 = y3;
				}
			}
			// Ends on the last kept point again so the path reaches it even when close points were
			// skipped.
			ph.lineTo(x2, y2);// 最后一点可能偏移画布，手工再加上，以利于圈选对象

			break;
		case inc.DRAW_OTHER: // 组数据
			dp2.bData = null;
			if (nSize <= 0)
				break;
			// Group data is copied only when it fits in what remains of the packet.
			if (nSize > nTotalEnd - n) {
				Log.d(TAG, "err size" + nSize + ">" + nTotalEnd + "-" + n);
				nSize = 0;
				break;
			} else {
				dp2.bData = new byte[nSize];
				System.arraycopy(bb, n, dp2.bData, 0, nSize);

			}
			bTxt = false;
			break;
		default:
			break;
		}
		// Any other type treats the data bytes as GBK text, when they fit.
		if (bTxt && (nSize > 0) && nSize <= nTotalEnd - n) {
			dp2.sTxt = byteToString(bb, n, nSize);
		}
		return dp2;

	}

	/**
	 * Paints one record into mBitmap with the shared paint; filled shapes are drawn once filled
	 * with crfill and then stroked in the pen colour. Text-carrying shapes then lay out sTxt
	 * inside GetEditRect at a size of 8 times the pen width.
	 */
	void drawItem(DrawPath fp) {
		checkPen(fp, mPaint);
		boolean bTxt = true;
		DrawPath fp2;
		String sData = fp.sTxt;
		if (sData != null)
			bTxt = (sData.length() > 0);
		RectF r = new RectF();
		float startAngle;
		Path ph;
		int width, height;
		switch (fp.nType) {
		case inc.DRAW_LINE:
			mCanvas.drawLine(fp.nleft, fp.ntop, fp.nright, fp.nbottom, mPaint);
			bTxt = false;
			break;
		case inc.DRAW_RECT:
			if (fp.crfill != -1) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(fp.crfill);
				mCanvas.drawRect(fp.nleft, fp.ntop, fp.nright, fp.nbottom, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(fp.color);
			}
			mCanvas.drawRect(fp.nleft, fp.ntop, fp.nright, fp.nbottom, mPaint);
			break;
		case inc.DRAW_RRECT: // 圆角矩形
			r.left = fp.nleft;
			r.right = fp.nright;
			r.top = fp.ntop;
			r.bottom = fp.nbottom;
			if (r.left > r.right) {
				r.left = fp.nright;
				r.right = fp.nleft;
			}
			if (r.top > r.bottom) {
				r.top = fp.nbottom;
				r.bottom = fp.ntop;
			}
			// Integer division happens before the conversion: a 400x80 box gives rx 50 and ry 10,
			// then both become 50 and are capped at 40.
			float rx = (fp.nright - fp.nleft) / 8;
			float ry = (fp.nbottom - fp.ntop) / 8;
			if (rx < 0)
				rx = -rx;
			if (ry < 0)
				ry = -ry;
			if (rx > ry)
				ry = rx;
			if (rx > 40) {
				rx = 40;
				ry = 40;
			}
			if (fp.crfill != -1) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(fp.crfill);
				mCanvas.drawRoundRect(r, rx, ry, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(fp.color);
			}
			mCanvas.drawRoundRect(r, rx, ry, mPaint);
			break;
		case inc.DRAW_ELLIPSE:
			r.left = fp.nleft;
			r.right = fp.nright;
			r.top = fp.ntop;
			r.bottom = fp.nbottom;
			if (r.left > r.right) {
				r.left = fp.nright;
				r.right = fp.nleft;
			}
			if (r.top > r.bottom) {
				r.top = fp.nbottom;
				r.bottom = fp.ntop;
			}
			if (fp.crfill != -1) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(fp.crfill);
				mCanvas.drawArc(r, 0, 360, true, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(fp.color);
			}
			mCanvas.drawArc(r, 0, 360, true, mPaint);
			break;
		case inc.DRAW_TEXT:
			break;
		case inc.DRAW_LABEL:
			width = fp.nright - fp.nleft;
			height = fp.nbottom - fp.ntop;
			ph = new Path();
			ph.moveTo(fp.nleft, fp.ntop);
			ph.lineTo(fp.nleft + width / 2, fp.ntop + height / 3);
			ph.lineTo(fp.nright, fp.ntop + height / 3);
			ph.lineTo(fp.nright, fp.nbottom);
			ph.lineTo(fp.nleft, fp.nbottom);
			ph.lineTo(fp.nleft, fp.ntop + height / 3);
			ph.lineTo(fp.nleft + width / 6, fp.ntop + height / 3);
			ph.lineTo(fp.nleft, fp.ntop);
			if (fp.crfill != -1) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(fp.crfill);
				mCanvas.drawPath(ph, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(fp.color);
			}

			mCanvas.drawPath(ph, mPaint);
			break;
		case inc.DRAW_RAND: // 导出点数值
		case inc.DRAW_FLUORE: // 点数值
			// Highlighter strokes use width 8 and half alpha over the record's colour.
			if (fp.nType == inc.DRAW_FLUORE) {
				mPaint.setStrokeWidth(8);
				mPaint.setColor(0x7f000000 | (fp.color & 0x00ffffff));
			}

			mCanvas.drawPath(fp.path, mPaint);
			bTxt = false;
			break;
		case inc.DRAW_POINTER:
			mCanvas.drawBitmap(m_bmpPoint, fp.nleft, fp.ntop, mPaint);
			bTxt = false;
			break;
		case inc.DRAW_SQRT: // 折线
			ph = new Path();
			ph.moveTo(fp.nleft, fp.nbottom - 8);
			ph.lineTo(fp.nleft + 4, fp.nbottom - 16);
			ph.lineTo(fp.nleft + 8, fp.nbottom);
			ph.lineTo(fp.nleft + 20, fp.ntop);
			ph.lineTo(fp.nright, fp.ntop);
			mCanvas.drawPath(ph, mPaint);
			break;
		case inc.DRAW_ARROW:
			this.drawAL(fp.nleft, fp.ntop, fp.nright, fp.nbottom);
			bTxt = false;
			break;
		case 14: // arc
			r.left = fp.nleft;
			r.right = fp.nright;
			r.top = fp.ntop;
			r.bottom = fp.nbottom;
			if (r.left > r.right) {
				r.left = fp.nright;
				r.right = fp.nleft;
			}
			if (r.top > r.bottom) {
				r.top = fp.nbottom;
				r.bottom = fp.ntop;
			}

			// The start angle follows the corner order, so the half-arc opens toward the side the
			// box was dragged from.
			if (fp.nleft < fp.nright && fp.ntop < fp.nbottom)
				startAngle = 0;
			else if (fp.nleft < fp.nright && fp.ntop > fp.nbottom)
				startAngle = 180;
			else if (fp.nleft > fp.nright && fp.ntop < fp.nbottom)
				startAngle = 90;
			else
				startAngle = 270;
			if (fp.crfill != -1) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(fp.crfill);
				mCanvas.drawArc(r, startAngle, 180, false, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(fp.color);
			}
			mCanvas.drawArc(r, startAngle, 180, false, mPaint);
			bTxt = false;
			break;
		case inc.DRAW_CUBE:
			width = fp.nright - fp.nleft;
			height = fp.nbottom - fp.ntop;
			// The front face is offset by a third of the box on each axis; hidden edges are drawn
			// dashed at width 2, and the effect is removed after so later records draw solid.
			int n3p = width / 3;
			int n3p2 = height / 3;
			ph = new Path();
			ph.moveTo(fp.nleft, fp.ntop + n3p2);
			ph.lineTo(fp.nleft, fp.nbottom);
			ph.lineTo(fp.nright - n3p, fp.nbottom);
			ph.lineTo(fp.nright, fp.nbottom - n3p2);
			ph.lineTo(fp.nright, fp.ntop);
			ph.lineTo(fp.nleft + n3p, fp.ntop);
			ph.lineTo(fp.nleft, fp.ntop + n3p2);
			ph.lineTo(fp.nright - n3p, fp.ntop + n3p2);
			ph.lineTo(fp.nright - n3p, fp.nbottom);
			mCanvas.drawPath(ph, mPaint);
			mCanvas.drawLine(fp.nright - n3p, fp.ntop + n3p2, fp.nright, fp.ntop, mPaint);
			mPaint.setStrokeWidth(2);
			DashPathEffect pe = new DashPathEffect(new float[] { 4, 4, 4, 4 }, 1);
			mPaint.setPathEffect(pe);
			ph = new Path();
			ph.moveTo(fp.nleft, fp.nbottom);
			ph.lineTo(fp.nleft + n3p, fp.nbottom - n3p2);
			ph.lineTo(fp.nleft + n3p, fp.ntop);
			mCanvas.drawPath(ph, mPaint);
			mCanvas.drawLine(fp.nleft + n3p, fp.nbottom - n3p2, fp.nright - n3p, fp.nbottom - n3p2, mPaint);
			mPaint.setPathEffect(null);// default solid line
			break;
		case inc.DRAW_SINE:
			width = fp.nright - fp.nleft;
			height = fp.nbottom - fp.ntop;
			if (width < 0)
				width = -width;
			if (height < 0)
				height = -height;
			// Boxes up to 6 pixels wide draw nothing.
			if (width > 6) {
				ph = new Path();
				if (fp.nleft < fp.nright) {
					if (fp.ntop < fp.nbottom) {
						ph.moveTo(fp.nleft, fp.ntop + height / 2);
						ph.cubicTo(fp.nleft + width / 2, fp.ntop - height, fp.nleft + width / 2, fp.nbottom + height, fp.nright, fp.ntop + height / 2);
					} else {
						ph.moveTo(fp.nleft, fp.nbottom + height / 2);
						ph.cubicTo(fp.nleft + width / 2, fp.ntop + height, fp.nleft + width / 2, fp.nbottom - height, fp.nright, fp.nbottom + height / 2);
					}
					mCanvas.drawPath(ph, mPaint);
				} else {
					if (fp.ntop < fp.nbottom) {
						ph.moveTo(fp.nright, fp.ntop);
						ph.cubicTo(fp.nright + width / 4, fp.ntop, fp.nright + width / 4, fp.nbottom, fp.nright + width / 2, fp.nbottom);
						ph.cubicTo(fp.nright + width * 3 / 4, fp.nbottom, fp.nright + width * 3 / 4, fp.ntop, fp.nleft, fp.ntop);
					} else {
						ph.moveTo(fp.nright, fp.ntop);
						ph.cubicTo(fp.nright + width / 4, fp.ntop, fp.nright + width / 4, fp.nbottom, fp.nright + width / 2, fp.nbottom);
						ph.cubicTo(fp.nright + width * 3 / 4, fp.nbottom, fp.nright + width * 3 / 4, fp.ntop, fp.nleft, fp.ntop);
					}
					mCanvas.drawPath(ph, mPaint);
				}
			}
			bTxt = false;
			break;
		case inc.DRAW_OTHER: // combined
			// Each nested record occupies its 16-bit data size plus its 28-byte header, matching
			// what onNewData reads when given a parent; a record that would run past the end stops
			// the loop.
			if (fp.bData != null) {
				byte[] bb2 = fp.bData;
				int nlen = bb2.length;
				int N = 0;
				bTxt = false;
				while (N < nlen) {
					int nlenp = inc.byte2WORD(bb2, N);
					nlenp += N + 28;
					if (nlenp > nlen)
						break;
					fp2 = onNewData(bb2, N, nlenp, fp);
					fp2.color = fp.color;
					// A child fill of 0 means no fill; otherwise it takes the parent fill, or
					// black when the parent has none.
					if (fp2.crfill == 0)
						fp2.crfill = -1;
					else if (fp.crfill == -1)
						fp2.crfill = 0xff000000;
					else
						fp2.crfill = fp.crfill;
					drawItem(fp2);
					N = nlenp;
				}
			} else {
				mCanvas.drawRect(fp.nleft, fp.ntop, fp.nright, fp.nbottom, mPaint);
				bTxt = false;
			}
			break;
		default:
			bTxt = false;
			break;
		}
		sData = fp.sTxt;
		if (bTxt && sData != null && !sData.isEmpty()) {
			Rect r0 = GetEditRect(fp);
			if (r0 != null) {
				TextPaint tp = new TextPaint();
				tp.setTextSize(fp.wpen * 8);
				tp.setColor(fp.color);
				StaticLayout layout = new StaticLayout(fp.sTxt, tp, r0.width(), Layout.Alignment.ALIGN_NORMAL, (float) 0.8, 0.0F, true);

				mCanvas.translate(r0.left, r0.top); // 移到文字区左上角再画
				layout.draw(mCanvas);
				mCanvas.translate(-r0.left, -r0.top);
			}
		}

	}

	/**
	 * Returns the area text is laid out in, with the corners sorted; types that carry no text give
	 * null. LABEL skips its top third and then falls through to the one-pixel inset of RECT.
	 */
	Rect GetEditRect(DrawPath fp) {
		Rect rc = new Rect();
		rc.left = fp.nleft;
		rc.top = fp.ntop;
		rc.right = fp.nright;
		rc.bottom = fp.nbottom;
		if (rc.left > rc.right) {
			rc.left = rc.right;
			rc.right = fp.nleft;
		}
		if (rc.top > rc.bottom) {
			rc.top = rc.bottom;
			rc.bottom = fp.ntop;
		}
		switch (fp.nType) {
		case inc.DRAW_LABEL:
			rc.top += rc.height() / 3;
		case inc.DRAW_RECT:
			rc.left++;
			rc.top++;
			rc.right--;
			rc.bottom--;
			break;
		case inc.DRAW_ELLIPSE:
			rc.left += rc.width() / 6;
			rc.top += rc.height() / 6;
			rc.right -= rc.width() / 6;
			rc.bottom -= rc.height() / 6;
			break;
		case inc.DRAW_TEXT:
			break;
		case inc.DRAW_RRECT: // 圆角矩形
			rc.left += rc.width() / 32;
			rc.top += rc.height() / 32;
			rc.right -= rc.width() / 32;
			rc.bottom -= rc.height() / 32;
			break;
		case inc.DRAW_CUBE:
			rc.left += 2;
			rc.top += rc.height() / 3 + 2;
			rc.right -= rc.width() / 3 + 2;
			rc.bottom -= 2;
			break;
		case inc.DRAW_SQRT: // 折线
			rc.left += 20;
			rc.top += 2;
			break;
		default:
			return null;
		}
		return rc;
	}

	/**
	 * Draws the line and then a stroked triangle head 8 pixels long and 3.5 pixels to each side at
	 * its end: from (0, 0) to (100, 0) the base corners are (92, -3) and (92, 3) after int
	 * truncation.
	 */
	public void drawAL(int sx, int sy, int ex, int ey) {// 箭头由两条直线组成
		double H = 8;// 箭头高度
		double L = 3.5;// 底边的一半
		int x3 = 0;
		int y3 = 0;
		int x4 = 0;
		int y4 = 0;
		// 计算箭头的位置
		double awrad = Math.atan(L / H);// 箭头角度
		double arrowLen = Math.sqrt(L * L + H * H); // 箭头的长度
		double[] arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arrowLen);// 计算直线都绕一点旋转后的位置
		double[] arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arrowLen);
		double x_3 = ex - arrXY_1[0]; // (x3,y3)是第1端点
		double y_3 = ey - arrXY_1[1];
		double x_4 = ex - arrXY_2[0]; // (x4,y4)是第二端点
		double y_4 = ey - arrXY_2[1];

		x3 = (int) x_3;
		y3 = (int) y_3;
		x4 = (int) x_4;
		y4 = (int) y_4;
		// 画线
		mCanvas.drawLine(sx, sy, ex, ey, mPaint);
		Path triangle = new Path();
		triangle.moveTo(ex, ey);
		triangle.lineTo(x3, y3);
		triangle.lineTo(x4, y4);
		triangle.close();
		mCanvas.drawPath(triangle, mPaint);
	}

	/**
	 * Rotates (px, py) by ang radians and, when isChLen is set, scales the result to newLen;
	 * without it both results stay 0. A zero vector makes d zero and the results NaN.
	 */
	public double[] rotateVec(int px, int py, double ang, boolean isChLen, double newLen) {
		double rotated[] = new double[2];
		// 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		if (isChLen) {
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			rotated[0] = vx;
			rotated[1] = vy;
		}
		return rotated;
	}

}
