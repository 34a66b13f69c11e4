/*
 * Shows an image under a matrix that the user pans with one finger and zooms with two. Each move
 * rebuilds the matrix from a snapshot taken when the gesture began. CheckView then reverts an
 * out-of-range zoom and center() closes gaps at the edges. The four-argument setupView draws a red
 * rectangle onto a copy of the image and scrolls the rectangle's centre toward the view's centre.
 */
package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SmartImageView extends ImageView {
	public SmartImageView(Context context) {
		super(context);
		setupView();
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}

	/**
	 * savedMatrix is copied at ACTION_DOWN or when a pinch starts. Every move applies its total
	 * offset or ratio to that copy, so changes never pile up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	private Bitmap bitmap = null;
	static final float MAX_SCALE = 15f;
	float minScaleR = 0.5f;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	int mode = NONE;

	/**
	 * prev is where the first finger went down, mid is the pinch centre, and dist is the finger
	 * spacing when the second finger touched.
	 */
	PointF prev = new PointF();
	PointF mid = new PointF();
	float dist = 1f;

	/* for DrawMap, all params is image's Axis */
	public void setupView(int DrawMapAreaX1, int DrawMapAreaY1, int DrawMapAreaX2, int DrawMapAreaY2){
		BitmapDrawable bd = (BitmapDrawable)getDrawable();
		if (bd != null) {
			bitmap = bd.getBitmap();
			// A mutable copy lets a Canvas draw on it. RGB_565 has no alpha, so the copy is
			// painted white and the original drawn over it.
			Bitmap markedBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
			Canvas canvasTemp = new Canvas(markedBitmap); 
			canvasTemp.drawColor(Color.WHITE);   
			Paint p = new Paint();   
			p.setColor(Color.RED); 

			canvasTemp.drawBitmap(bitmap, 0, 0, p);  
			p.setStrokeWidth(10);
			canvasTemp.drawLine(DrawMapAreaX1, DrawMapAreaY1 - 5, DrawMapAreaX1, DrawMapAreaY2 + 5, p);  //x1, y1, x2, y2
		    canvasTemp.drawLine(DrawMapAreaX1 - 5, DrawMapAreaY1, DrawMapAreaX2 + 5, DrawMapAreaY1, p);  //x1, y1, x2, y2
		    canvasTemp.drawLine(DrawMapAreaX1 - 5, DrawMapAreaY2, DrawMapAreaX2 + 5, DrawMapAreaY2, p);  //x1, y1, x2, y2
		    canvasTemp.drawLine(DrawMapAreaX2, DrawMapAreaY1 - 5, DrawMapAreaX2, DrawMapAreaY2 + 5, p);  //x1, y1, x2, y2
		    
			setScaleType(ScaleType.MATRIX);
			setImageBitmap(markedBitmap);
		}

	    // The sum is divided as an int before becoming a float: 100 and 301 give 200.
	    float DrawCenterX = (DrawMapAreaX1 + DrawMapAreaX2) / 2;
	    float DrawCenterY = (DrawMapAreaY1 + DrawMapAreaY2) / 2;
	    
	    // Puts the rectangle centre at the view centre, clamped at 0 so the image edge is never
	    // pushed inward. With centre x 800 in a 600-wide view, ViewX is -500; a centre of 200
	    // would give 100, which becomes 0. Before layout, getWidth and getHeight return 0.
	    float ViewX = -(DrawCenterX - (this.getWidth() / 2));
	    float ViewY = -(DrawCenterY - (this.getHeight() / 2));
	    if (ViewX > 0){
	    	ViewX = 0;
	    }
	    if (ViewY > 0){
	    	ViewY = 0;
	    }
		matrix.setTranslate(ViewX, ViewY);
		if (bitmap != null) {
			center(true, true);
			setImageMatrix(matrix);
			setOnTouchListener(TouchListener);
		}	
	}
	
	public void setupView() {
		BitmapDrawable bd = (BitmapDrawable)getDrawable();
		if (bd != null) {
			bitmap = bd.getBitmap();
			setScaleType(ScaleType.MATRIX);
			setImageBitmap(bitmap);
		}
		if (bitmap != null) {
			center(true, true);
			setImageMatrix(matrix);
			setOnTouchListener(TouchListener);
		}		
	}

	/**
	 * Maps the bitmap bounds through the matrix to find the on-screen position, then translates.
	 * Vertically, a shorter image stays put and a taller one has an edge gap closed. Horizontally,
	 * a narrower image is centred: width 400, view 600 and left 50 give deltaX 50.
	 */
	protected void center(boolean horizontal, boolean vertical) {

		if ( bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
			Matrix m = new Matrix();
			m.set(matrix);
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(rect);
	
			float height = rect.height();
			float width = rect.width();
	
			float deltaX = 0, deltaY = 0;
	
			if (vertical) {
				int ViewHeight = this.getHeight();
	
				if (height < ViewHeight) {
					//image height < Layout box height: keep vertical position
				} else if (rect.top > 0) {
					//image Top > ControlBox Top
					deltaY = -rect.top;
				} else if (rect.bottom < ViewHeight) {
					float TmpdeltaY = this.getHeight() - rect.bottom;
					if(TmpdeltaY > 0){
						deltaY = TmpdeltaY;
					}		
	
				}
			}
	
			if (horizontal) {
				int ViewWidth = this.getWidth();
				if (width < ViewWidth) {
					//image Width < ControlBox Width
					deltaX = (ViewWidth - width) / 2 - rect.left; //Center the image horizontally
				} else if (rect.left > 0) {
					//image Left > ControlBox Left
	 				deltaX = -rect.left;
				} else if (rect.right < ViewWidth) {
					//image Right < ControlBox Right
					deltaX = ViewWidth - rect.right;
				}
			}
			
			matrix.postTranslate(deltaX, deltaY);
		}
	}

	/**
	 * p[0] is the x scale. During a pinch, going below minScaleR or above MAX_SCALE restores the
	 * matrix saved when the pinch began.
	 */
	private void CheckView() {
		float[] p = new float[9];
		matrix.getValues(p);

		if (mode == ZOOM) {
			if (p[0] < minScaleR) {
				matrix.setScale(minScaleR, minScaleR);
				matrix.set(savedMatrix);
			}
			if (p[0] > MAX_SCALE) {
				matrix.set(savedMatrix);
			}
		}
		center(true, true);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	
	private OnTouchListener TouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
			// whichever finger changed.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				prev.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				
				// ZOOM starts only when the fingers are more than 10 pixels apart, which keeps the
				// scale ratio from using a near-zero starting distance.
				dist = spacing(event);

				// If two fingers touch, get zoom
				if (spacing(event) > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			// Lifting any extra finger ends the gesture; the remaining finger does nothing until a
			// fresh ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - prev.x, event.getY()
							- prev.y);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The ratio is taken against the starting spacing: 100 to 250 pixels gives
						// 2.5, applied about the pinch midpoint.
						float tScale = newDist / dist;
						matrix.postScale(tScale, tScale, mid.x, mid.y);
					}
				}
				break;
			}
			setImageMatrix(matrix);
			CheckView();
			return true;
		}

	};

	/**
	 * The field still refers to the recycled bitmap afterwards, and System.gc only requests a
	 * collection.
	 */
	public void Clear() {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}	
		}	
		System.gc();
	}
}
