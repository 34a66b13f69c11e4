/*
 * Draws a red framing box and two centred hint lines on a transparent surface layered above other
 * views. surfaceChanged records the surface size, and DrawMark derives every coordinate from it,
 * so DrawMark needs the surface to exist and its size to have been reported. GetMaxTextSize picks
 * each line's text size so it fits a band above the box.
 */
package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class PhotoViewDrawer extends SurfaceView implements SurfaceHolder.Callback {

	private Paint mPaint;
	private List<Integer> mTextBreakPoints;
	private int mWidth, mHeight;
	

	protected SurfaceHolder sh = getHolder();
	public PhotoViewDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
		sh.addCallback(this);      
        // A transparent format plus top Z order lets the marks show over whatever lies beneath.
        sh.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public void DrawMark() {
		Canvas canvas = sh.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT);   
		Paint p = new Paint();   
		p.setAntiAlias(true);
		p.setColor(Color.RED); 
		int StrokeWidth = 10;
		p.setStrokeWidth(StrokeWidth); 
		
		int DrawX1, DrawY1, DrawX2, DrawY2;
		// Integer division happens before Math.round, so results are floored: a 1080 by 1920
		// surface puts the first corner at 135, 240.
		DrawX1 = Math.round(mWidth / 8);
		DrawY1 = Math.round(mHeight / 8);
		DrawX2 = Math.round(DrawX1 * 7);
		// For that surface the opposite corner is 945, 1680. The lines below run half a stroke
		// width past the corners so the corners are filled.
		DrawY2 = Math.round(DrawY1 * 7);

	    // 上線
	    canvas.drawLine(DrawX1 - StrokeWidth / 2, DrawY1, DrawX2 + StrokeWidth / 2, DrawY1, p);  //x1, y1, x2, y2
	    // 左線
	    canvas.drawLine(DrawX1, DrawY1 - StrokeWidth / 2, DrawX1, DrawY2 + StrokeWidth / 2, p);  //x1, y1, x2, y2
	    // 右線
	    canvas.drawLine(DrawX2, DrawY1 - StrokeWidth / 2, DrawX2, DrawY2 + StrokeWidth / 2, p);  //x1, y1, x2, y2
	    // 下線
	    canvas.drawLine(DrawX1 - StrokeWidth / 2, DrawY2, DrawX2 + StrokeWidth / 2, DrawY2, p);  //x1, y1, x2, y2
	    
		/* For Text Above */

		String HintText_1 = "請將車牌與車位號碼置於紅框內";
		// The upper band runs from the top to three quarters of the top margin: 1920/8/4 = 60,
		// times 3 = 180.
		int TextDrawX1_1, TextDrawY1_1, TextDrawX2_1, TextDrawY2_1;
		TextDrawX1_1 = Math.round(mWidth / 8);
		TextDrawY1_1 = 0;
		TextDrawX2_1 = Math.round(mWidth / 8) * 7;
		TextDrawY2_1 = Math.round(mHeight / 8 / 4) * 3;
		
		int MaxTextSize_1 = GetMaxTextSize(HintText_1, TextDrawX2_1 - TextDrawX1_1, TextDrawY2_1 - TextDrawY1_1);
	    
		p.setTextSize(MaxTextSize_1); //字體大小
		p.setStrokeWidth(20);
		p.setTextAlign(Paint.Align.CENTER);
		// The y passed is the text baseline, placed mid-band, and CENTER alignment makes x the
		// horizontal midpoint.
		canvas.drawText(                           
				HintText_1,                                              
				(TextDrawX1_1 + TextDrawX2_1) / 2, 
				(TextDrawY1_1 + TextDrawY2_1) / 2, 
				p);


		/* For Text Bottom */
		String HintText_2 = "並保持水平拍攝";
		// The lower band fills the rest of the top margin, 180 to 240 in the example, ending at
		// the box's top line.
		int TextDrawX1_2, TextDrawY1_2, TextDrawX2_2, TextDrawY2_2;
		TextDrawX1_2 = Math.round(mWidth / 8);
		TextDrawY1_2 = Math.round(mHeight / 8 / 4) * 3;
		TextDrawX2_2 = Math.round(mWidth / 8) * 7;
		TextDrawY2_2 = Math.round(mHeight / 8);
		
		int MaxTextSize_2 = GetMaxTextSize(HintText_2, TextDrawX2_2 - TextDrawX1_2, TextDrawY2_2 - TextDrawY1_2);
	    
		p.setTextSize(MaxTextSize_2); //字體大小
		p.setStrokeWidth(20);
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(                           
				HintText_2,                                              
				(TextDrawX1_2 + TextDrawX2_2) / 2, 
				(TextDrawY1_2 + TextDrawY2_2) / 2, 
				p);
		
		sh.unlockCanvasAndPost(canvas);
	}

	/**
	 * Tries sizes 10 to 99 and returns the size before the first one whose bounds exceed MaxW or
	 * MaxH, never less than 10. If every size fits, it returns 99. Example: if 37 is the first
	 * size that is too wide, it returns 36.
	 */
	private int GetMaxTextSize(String text, int MaxW, int MaxH){
		Paint paint = null; 
		Rect rect = null;
		int MinSize = 10, MaxSize = 100;
		int TrySize = MinSize;
		for(int size = MinSize; size < MaxSize ; size++){  //size is the Text_Sieze
			TrySize = size;
			paint = new Paint();    
			rect = new Rect(); 
			paint.setTextSize(TrySize);
	        paint.getTextBounds(text, 0, text.length(), rect);        //將此文字置入rect
	        int w = rect.width();   //取得寬跟高
	        int h = rect.height();
	        if ( (w <= MaxW) && (h <= MaxH) ){               //如果寬跟高都小於可允許的範圍表示可印出完整文字
	        	continue;                     
	        }else{
	        	TrySize = Math.max(MinSize, size - 1);
	        	break;
	        }
	    }
		return TrySize;		
	}

}
