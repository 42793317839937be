/*
 * Shows a bitmap or a recorded picture through an image matrix and fits it to the view when
 * measured. The user can pan by dragging, pinch to zoom, or step the zoom with two buttons on an
 * attached panel. The touch listener, the scale listener and zoomBy all update the shared
 * transform, the zoom level and the pan limits minTranslateX/Y, then reapply the matrix and
 * redraw. For preview pictures, a bitmap copy is drawn while a gesture is under way. The panel
 * must be attached with setupZoomPanel before touches arrive, because every touch schedules a task
 * that hides it.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPreviewFiles;

public class ZoomImageView extends ImageView {
	
	/**
	 * Maps image coordinates to view coordinates. Its translate entries, read from indices 2 and 5
	 * of matrixValues after getValues, are checked when clamping the pan.
	 */
	Matrix transform = new Matrix();
	float[] matrixValues;

	/**
	 * 0 means idle, 1 a single-finger drag and 2 a pinch in progress. Drawing switches to the
	 * cached bitmap whenever it is non-zero.
	 */
	int touchMode = 0;
	PointF lastTouchPoint = new PointF();
	PointF downPoint = new PointF();
	
	/**
	 * Pan limits: the translation on each axis is kept between -minTranslate and 0. They are
	 * recomputed whenever zoom changes.
	 */
	float minTranslateX, minTranslateY;
	float minZoom = 1.0f;
	float maxZoom = 3.0f;
	float zoom = 1.0f;
	public PictureDrawable pictureDrawable;
	
	float viewWidth, viewHeight;
	/**
	 * Size of the image as fitted at zoom 1, which is the view size less both margins.
	 */
	float contentWidth, contentHeight;
	float imageWidth, imageHeight;
	float marginX, marginY;
	
	private View zoomPanel;
	private View zoomInButton;
	private View zoomOutButton;

	private Handler handler = new Handler();
	private final Runnable hideZoomPanelTask = new Runnable() {

	    @Override
	    public void run() {
	    	hideZoomPanel();
	    }
	};
	
	
	protected boolean isPreviewPicture;
	/**
	 * Raster copy of a preview picture, made after its first full draw. bitmapFailed stops further
	 * attempts until setPicture runs again.
	 */
	protected Bitmap cachedBitmap;
	protected boolean bitmapFailed;
	private Paint paint = new Paint();
	private Matrix bitmapMatrix = new Matrix();
	
	public ZoomImageView(Context context) {
		super(context);
		// Clickable so that short taps can be reported through performClick.
		super.setClickable(true);
		
		transform.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(transform);
		// The MATRIX scale type makes the view draw through transform instead of fitting the image
		// itself.
		setScaleType(ImageView.ScaleType.MATRIX);
		
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
		
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The scale detector sees every event first, so onScaleBegin can set touchMode to
				// 2 before the switch and stop the drag branch.
				scaleDetector.onTouchEvent(event);
				transform.getValues(matrixValues);
				float tx = matrixValues[2];
				float ty = matrixValues[5];
				
				PointF curr = new PointF(event.getX(), event.getY());
				
				switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					lastTouchPoint.set(event.getX(), event.getY());
					downPoint.set(lastTouchPoint);
					touchMode = 1;
					break;

				case MotionEvent.ACTION_MOVE:
				
					if (touchMode == 1) {
						
						float dx = curr.x - lastTouchPoint.x;
						float dy = curr.y - lastTouchPoint.y;
						float fixedTransX = dx;
						float fixedTransY = dy;
						
						float scaledX = Math.round(contentWidth*zoom);
						float scaledY = Math.round(contentHeight*zoom);
						
						// Content narrower than the view moves only vertically, clamped so ty
						// stays in [-minTranslateY, 0]. For example, with ty -50 and dy 80,
						// newTransY is 30 > 0, so the move becomes 50 and ty lands on 0.
						if (scaledX < viewWidth) {
							
							float newTransY = ty + dy;
							
							if (newTransY > 0 || newTransY < -minTranslateY) {
								
								if (newTransY > 0) fixedTransY = -ty;
								else if (newTransY < -minTranslateY) fixedTransY = -ty - minTranslateY;;
							}
							
							fixedTransX = 0;
						
						} else if (scaledY < viewHeight) {
							
							// Content shorter than the view moves only horizontally, clamped the
							// same way.
							float newTransX = tx + dx;
							
							if (newTransX > 0 || newTransX < -minTranslateX) {
								
								if (newTransX > 0) fixedTransX = -tx;
								else if (newTransX < -minTranslateX) fixedTransX = -tx - minTranslateX;;
							}
							
							fixedTransY = 0;
						
						} else {
							
							// The content exceeds the view on both axes, so both pan, each clamped
							// on its own.
							float newTransX = tx + dx;
							
							if (newTransX > 0 || newTransX < -minTranslateX) {
								
								if (newTransX > 0) fixedTransX = -tx;
								else if (newTransX < -minTranslateX) fixedTransX = -tx - minTranslateX;
							}
							
							float newTransY = ty + dy;
							
							if (newTransY > 0 || newTransY < -minTranslateY) {
								
								if (newTransY > 0) fixedTransY = -ty;
								else if (newTransY < -minTranslateY) fixedTransY = -ty - minTranslateY;
							}
						}
						
						transform.postTranslate(fixedTransX, fixedTransY);
						
						// Tracking the last point makes each move apply only the change since the
						// previous event.
						lastTouchPoint.set(curr.x, curr.y);
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
					
					touchMode = 0;
					
					// A release within 3 pixels of the press on both axes counts as a tap.
					int xDiff = (int) Math.abs(curr.x - downPoint.x);
			        int yDiff = (int) Math.abs(curr.y - downPoint.y);
			        if (xDiff < 3 && yDiff < 3) {
			        	performClick();
			        }
			        
					break;
				case MotionEvent.ACTION_POINTER_UP:
					
					// Lifting one finger of a pinch ends the gesture; dragging does not resume
					// until a new ACTION_DOWN.
					touchMode = 0;
					break;
				}
				
				setImageMatrix(transform);
				invalidate();
			
				// Each touch restarts the 2-second countdown that hides the zoom panel.
				scheduleZoomPanelHide();
				
				return true;
			}
			
		});
	}
	
	private void hideZoomPanel() {
		 zoomPanel.setVisibility(View.GONE);
	}
	
	private void updateZoomButtons() {
		
		zoomInButton.setEnabled(zoom < maxZoom);
		zoomOutButton.setEnabled(zoom > minZoom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Fit to screen.
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		// The smaller axis ratio is used so the whole image fits. For example, a 500x500 image in
		// a 1000x800 view gets min(2, 1.6) = 1.6, giving 800x800.
		transform.setScale(scale, scale);
		setImageMatrix(transform);
		// Every measure pass resets zoom and pan to this fitted state.
		zoom = 1;

		// Center the image
		marginY = viewHeight - scale * imageHeight;
		marginX = viewWidth - scale * imageWidth;
		// Half the leftover space on each axis centres the image; in the example marginX =
		// (1000-800)/2 = 100 and marginY = 0.
		marginY /= 2;
		marginX /= 2;
		transform.postTranslate(marginX, marginY);

		contentWidth = viewWidth - 2 * marginX;
		contentHeight = viewHeight - 2 * marginY;

		// In the example, zoom 1 gives minTranslateX = -200, where the narrower branch skips the x
		// clamp. Zoom 2 gives 2000-1000-400 = 600, so tx may range over [-600, 0].
		minTranslateX = viewWidth * zoom - viewWidth - (2 * marginX) * zoom;
		minTranslateY = viewHeight * zoom - viewHeight - (2 * marginY) * zoom;

		setImageMatrix(transform);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		if (bm != null) {
			// These sizes are only used by the next onMeasure; a null bitmap keeps the old ones.
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
	}
	
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}
	
	public void setPicture(Picture picture) {
		
		if (pictureDrawable != null) {
			// Detaches the old picture from the previous drawable before that drawable is
			// replaced.
			pictureDrawable.setPicture(null);
		}
		pictureDrawable = null;
		
		// Only preview-type pictures get the bitmap cache; clearing the cache here makes it
		// rebuild for the new picture.
		isPreviewPicture = picture != null && picture instanceof ActivityPreviewFiles.PreviewPicture;
		cachedBitmap = null;
		bitmapFailed = false;
		
		pictureDrawable = new PictureDrawable(null) {
			
			@Override
			public void draw(android.graphics.Canvas canvas) {
				
				// During a drag or pinch, the cached raster is drawn instead of replaying the
				// picture.
				if (isPreviewPicture && touchMode != 0 && cachedBitmap != null) {
					
					Rect bounds = getBounds();
					canvas.save();
					canvas.clipRect(bounds);
					
					canvas.drawBitmap(cachedBitmap, bitmapMatrix, paint);						
					canvas.restore();
					
				} else {
				
					Picture picture = getPicture();
					if (picture != null) {
						Rect bounds = getBounds();
						canvas.save();
						canvas.clipRect(bounds);
	
						if (isPreviewPicture) {
							
							((ActivityPreviewFiles.PreviewPicture) picture).drawPreview(canvas, false);						
							canvas.restore();
							
							// After the preview has drawn, the bitmap is rendered once from the
							// same picture, in RGB_565 at the size the picture reports.
							if (cachedBitmap == null && !bitmapFailed) {
								try {
	
									int[] size = ((ActivityPreviewFiles.PreviewPicture) picture).getBitmapSize();
									cachedBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.RGB_565);
									
									picture.draw(new Canvas(cachedBitmap));
									
								} catch (Exception e) {
									// Any failure, including running out of memory, sets
									// bitmapFailed so that later draws skip the attempt and keep
									// drawing the picture directly.
									bitmapFailed = true;
									cachedBitmap = null;
								} catch (OutOfMemoryError e) {
									bitmapFailed = true;
									cachedBitmap = null;
								}
							}
							
						} else {
							picture.draw(canvas);						
							canvas.restore();
						}
					}
				}
			}
		};
		
		pictureDrawable.setFilterBitmap(true);
		pictureDrawable.setDither(false);
		pictureDrawable.setPicture(picture);
		
		setImageDrawable(pictureDrawable);
			
		if (picture != null) {
			// The picture's dimensions feed the fit in onMeasure.
			imageWidth = picture.getWidth();
			imageHeight = picture.getHeight();
		}
	}
	
	public void setupZoomPanel(View zoomPanel) {
		this.zoomPanel = zoomPanel;
		
		zoomInButton = this.zoomPanel.findViewById(R.id.button_zoom_in);
		zoomOutButton = this.zoomPanel.findViewById(R.id.button_zoom_out);
		
		zoomInButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
		
		zoomOutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});
		
		// Sets each button's enabled state to match the current zoom.
		updateZoomButtons();
	}

	protected void scheduleZoomPanelHide() {
		// Removing the pending task first means the panel hides 2000 ms after the latest call, not
		// the first.
		handler.removeCallbacks(hideZoomPanelTask);
        handler.postDelayed(hideZoomPanelTask, 2000);
	}

	ScaleGestureDetector scaleDetector;
	
	private class ZoomScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
			
			// Marks a pinch so the touch listener stops panning.
			touchMode = 2;
			return true;
	    }

	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	
	    	float factor = detector.getScaleFactor();
	    	// Each scale event changes zoom by at most 5% either way.
	    	factor = Math.max(0.95f, factor);
	    	factor = (float) Math.min(factor, 1.05);
	    	
	    	float oldZoom = zoom;
	    	zoom *= factor;
			// Clamping also recomputes factor so the matrix lands exactly on the limit. With
			// maxZoom 3, going from 2.9 by 1.05 would give 3.045, so zoom becomes 3 and factor
			// becomes 3/2.9 ≈ 1.034.
			if (zoom > maxZoom) {
				zoom = maxZoom;
				factor = maxZoom / oldZoom;
			} else if (zoom < minZoom) {
				zoom = minZoom;
				factor = minZoom / oldZoom;
			}
			
			minTranslateX = viewWidth * zoom - viewWidth - (2 * marginX) * zoom;
			minTranslateY = viewHeight * zoom - viewHeight - (2 * marginY) * zoom;
	    	
			// While the content fits the view on at least one axis, scaling pivots on the view
			// centre; otherwise it pivots on the fingers' focus point.
			if ((contentWidth * zoom <= viewWidth) || (contentHeight * zoom <= viewHeight)) {
				
				transform.postScale(factor, factor, viewWidth / 2, viewHeight / 2);
				
				// Only shrinking can leave content off-centre or past a pan limit, so corrections
				// run only when factor < 1.
				if (factor < 1) {
					
					transform.getValues(matrixValues);
			    	float tx = matrixValues[2];
			    	float ty = matrixValues[5];
					
					int scaledX = Math.round(contentWidth * zoom);
					
					if (scaledX < viewWidth) {
						
						// Keep the content centered horizontally
						int moveX = Math.round((viewWidth - Math.round(contentWidth * zoom)) / 2 - tx);
						
						// The fitting axis is moved back to centre and the other axis is pulled
						// back inside its limit. For example, view 1000, content 800 and tx 120
						// give moveX = 100 - 120 = -20.
						if (ty < -minTranslateY) transform.postTranslate(moveX, -(ty + minTranslateY));
						else if (ty > 0) transform.postTranslate(moveX, -ty);
						else if (moveX != 0) transform.postTranslate(moveX, 0);
					
					} else {
						
						// Keep the content centered vertically
						int moveY = Math.round((viewHeight - Math.round(contentHeight * zoom)) / 2 - ty);
						
						if (tx < -minTranslateX) transform.postTranslate(-(tx + minTranslateX), moveY);
						else if (tx > 0) transform.postTranslate(-tx, moveY);
						else if (moveY != 0) transform.postTranslate(0, moveY);
					}
				}
			} else {
				
				transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				
				if (factor < 1) {
			    	
					transform.getValues(matrixValues);
			    	float tx = matrixValues[2];
			    	float ty = matrixValues[5];
				
					// After shrinking about the focus point, both axes are pulled back inside
					// [-minTranslate, 0].
					if (tx < -minTranslateX) transform.postTranslate(-(tx + minTranslateX), 0);
					else if (tx > 0) transform.postTranslate(-tx, 0);
					
					if (ty < -minTranslateY) transform.postTranslate(0, -(ty + minTranslateY));
					else if (ty > 0) transform.postTranslate(0, -ty);
				}
			}
			
	        return true;
	    }
	    
	}

	void zoomIn() {
		
		// 1.25 and 0.8 are reciprocals, so one step in and one step out restore the zoom unless a
		// limit clipped the first step. For example, 2.8 is clipped to 3 and then drops to 2.4.
		zoomBy(1.25f);
		updateZoomButtons();
	}
	
	void zoomOut() {
		
		zoomBy(0.8f);
		updateZoomButtons();
	}
	
	public void zoomBy(float value) {
		
		float factor = value;
		// Same clamping as onScale, so factor may shrink to reach the limit exactly.
		float oldZoom = zoom;
		zoom *= factor;
		if (zoom > maxZoom) {
			zoom = maxZoom;
			factor = maxZoom / oldZoom;
		} else if (zoom < minZoom) {
			zoom = minZoom;
			factor = minZoom / oldZoom;
		}
		
		minTranslateX = viewWidth * zoom - viewWidth - (2 * marginX) * zoom;
		minTranslateY = viewHeight * zoom - viewHeight - (2 * marginY) * zoom;

		// Both branches scale about the view centre. When shrinking, they differ only in the
		// correction: limit clamping when the content overflows both axes, centring otherwise.
		if (!(contentWidth * zoom <= viewWidth) && !(contentHeight * zoom <= viewHeight)) {
			
			transform.postScale(factor, factor, viewWidth / 2, viewHeight / 2);
			
			if (factor < 1) {
		    	
				transform.getValues(matrixValues);
		    	float tx = matrixValues[2];
		    	float ty = matrixValues[5];
		    	
			    if (tx < -minTranslateX) transform.postTranslate(-(tx + minTranslateX), 0);
			    else if (tx > 0) transform.postTranslate(-tx, 0);
			    
			    if (ty < -minTranslateY) transform.postTranslate(0, -(ty + minTranslateY));
			    else if (ty > 0) transform.postTranslate(0, -ty);			
			}
		} else {
			
			transform.postScale(factor, factor, viewWidth / 2, viewHeight / 2);
			
			if (factor < 1) {
		    	
				transform.getValues(matrixValues);
		    	float tx = matrixValues[2];
		    	float ty = matrixValues[5];
				
				int scaledX = Math.round(contentWidth * zoom);
				
				if (scaledX < viewWidth) {
			    	
					int moveX = Math.round((viewWidth - Math.round(contentWidth * zoom)) / 2 - tx);
					
					if (ty < -minTranslateY) transform.postTranslate(moveX, -(ty + minTranslateY));
					else if (ty > 0) transform.postTranslate(moveX, -ty);
					else if (moveX != 0) transform.postTranslate(moveX , 0);
				
				} else {
					
					int moveY = Math.round((viewHeight - Math.round(contentHeight * zoom)) / 2 - ty);
					
					if (tx < -minTranslateX) transform.postTranslate(-(tx + minTranslateX), moveY);
					else if (tx > 0) transform.postTranslate(-tx, moveY);
					else if (moveY != 0) transform.postTranslate(0, moveY);
				}
			}
		}
		
		// Unlike the pinch path, which relies on the touch listener to apply the matrix, zoomBy
		// applies it and redraws itself.
		setImageMatrix(transform);
		invalidate();
	}
	
}
