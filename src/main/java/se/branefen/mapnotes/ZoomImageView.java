/*
 * Shows a bitmap that can be panned and zoomed through one matrix, with an optional overlay drawn
 * on top. setImageBitmap records the image size, onMeasure fits the image and sets the zoom
 * limits, and the touch and scale helpers edit imageMatrix directly. After each change,
 * clampToBounds keeps the image centered or flush with the view edges and refreshes inverseMatrix
 * for viewToImage, so any code that moves imageMatrix should call it.
 */
package se.branefen.mapnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView
{	
	Matrix imageMatrix = new Matrix();
	/**
	 * Inverse of imageMatrix, refreshed only by clampToBounds.
	 */
	private Matrix inverseMatrix = new Matrix();
	boolean panEnabled = true;
	
	int touchMode = ZoomImageView.MODE_NONE;
	final static int MODE_NONE = 0;
	final static int MODE_DRAG = 1;	
	final static int MODE_ZOOM = 2;
	
	Overlay overlay = null;

	/**
	 * MODE_CALIBRATED enables pan and zoom; any other value passes touches only to the overlay.
	 */
	int inputMode = MODE_CALIBRATED;
	final static int MODE_CALIBRATED = 0;
	
	float zoomInX = 0,zoomInY = 0,zoomOutX = 0,zoomOutY = 0,centerX = 0,centerY = 0;
	
	private boolean initialized = false;
	
	private int screenSize = 0;
	private boolean rotated = false;
	
	/**
	 * Damping for pinch and button zoom factors; a value of 1 applies them unchanged.
	 */
	float zoomStep = 1;
	
	ScaleGestureDetector scaleDetector;
	PointF lastTouch = new PointF();
	PointF downTouch = new PointF();	
	
	private float imageWidth = 0,lastImageWidth = -1,imageHeight = 0,imageRadius = 0;
	private float viewWidth = 0,lastViewWidth = -1,viewHeight = 0;	
	/**
	 * scale mirrors the zoom in imageMatrix, and ScaleListener keeps it between minScale and
	 * maxScale.
	 */
	float minScale = 1,maxScale = 500, scale = 1;
	private float maxScaleRatio = 500;
	private float rotation = 0;
	private RectF contentBounds = null;

	ScaleListener scaleListener;
	
	final void clampToBounds()
	{
		setImageMatrix(imageMatrix);
		// Maps the four image corners to view space and takes their bounding box, so the check
		// works for any rotation.
		float[] pointsToClamp = new float[8];
		pointsToClamp[0] = 0;
		pointsToClamp[1] = 0;
		pointsToClamp[2] = 0; 
		pointsToClamp[3] = imageHeight;
		pointsToClamp[4] = imageWidth; 
		pointsToClamp[5] = 0;
		pointsToClamp[6] = imageWidth; 
		pointsToClamp[7] = imageHeight;
		imageMatrix.mapPoints(pointsToClamp);
		float minX = pointsToClamp[6];
		float maxX = pointsToClamp[6];
		float minY = pointsToClamp[7];
		float maxY = pointsToClamp[7];
		for (int i=0;i<3;i++)
		{
			if (pointsToClamp[2*i]<minX)
			{
				minX=pointsToClamp[2*i];
			}
			if (pointsToClamp[2*i]>maxX)
			{
				maxX=pointsToClamp[2*i];
			}
			if (pointsToClamp[2*i+1]<minY)
			{
				minY=pointsToClamp[2*i+1];
			}
			if (pointsToClamp[2*i+1]>maxY)
			{
				maxY=pointsToClamp[2*i+1];
			}
		}
		float clampedViewWidth = maxX-minX;
		float clampedViewHeight = maxY-minY;
		// When the image is narrower than the view it is centered; when wider, any gap at an edge
		// is removed. Example: in a view 1000 wide, an image at 100..700 shifts by 100 to
		// 200..800, and one at 200..1700 shifts by -200 to 0..1500.
		if (clampedViewWidth<viewWidth) {
			imageMatrix.postTranslate((viewWidth-clampedViewWidth)/2-minX,0);
		} else {
			if (minX>0) {
				imageMatrix.postTranslate(-minX,0);
			} else if (maxX<viewWidth){
				imageMatrix.postTranslate(viewWidth-maxX,0);
			}
		}
		if (clampedViewHeight<viewHeight) {
			imageMatrix.postTranslate(0,(viewHeight-clampedViewHeight)/2-minY);
		} else {
			if (minY>0) {
				imageMatrix.postTranslate(0,-minY);
			} else if (maxY<viewHeight){
				imageMatrix.postTranslate(0,viewHeight-maxY);
			}
		}
		setImageMatrix(imageMatrix);
		// Must follow the final translate so that viewToImage matches what is drawn.
		imageMatrix.invert(inverseMatrix);
	}
	
	public float getImageHeight() {
		return imageHeight;
	}
	
	protected int scaleForScreen(int value)
	{
		// The larger view side is cached once it is nonzero.
		if (screenSize==0)
		{
			screenSize = Math.max(getWidth(),getHeight());
		}
		// Integer math: a value of 30 becomes 15 up to 320, 20 below 640, 30 below 960 and 45 from
		// 960.
		if (screenSize<=320)
		{
			return Math.max(value/2,1);
		}
		else if (screenSize<640)
		{
			return Math.max(value*2/3,1);
		}
		else if (screenSize>=960)
		{
			return value*3/2;
		}
		return value;
	}
	
	public PointF viewToImage(PointF pointerView)
	{
		float[] matrixValues = new float[2];
		matrixValues[0] = pointerView.x;
		matrixValues[1] = pointerView.y;
		inverseMatrix.mapPoints(matrixValues);
		PointF pointImg = new PointF(matrixValues[0],matrixValues[1]);
		return pointImg;
	}

	public void centerOn(float pX,float pY)
	{
		float translateX = viewWidth/2  - pX;
		float translateY = viewHeight/2 - pY;		
		// pX and pY are view coordinates moved to the view center; shifts of 1 pixel or less are
		// skipped, and the clamp may stop short of exact centering.
		if (Math.abs(translateX)>1 || Math.abs(translateY)>1)
		{
			imageMatrix.postTranslate(translateX,translateY);
			clampToBounds();
			invalidate();
		}
	}
	
	public float getImageWidth()
	{
		return imageWidth;
	}

	public PointF imageToView(PointF pointImg)
	{
		float[] matrixValues = new float[2];
		matrixValues[0] = pointImg.x;
		matrixValues[1] = pointImg.y;
		imageMatrix.mapPoints(matrixValues);
		PointF pointerView = new PointF(matrixValues[0],matrixValues[1]);
		return pointerView;
	}

	public void onStateChanged(int changed) {

	}
	
	public float getScale() {
		return scale;
	}

	public void setInputMode(int pMode)
	{
		inputMode = pMode;
	}

	public ZoomImageView(Overlay pOverlay, Context context)
	{
		super(context);
		super.setClickable(true);
		overlay = pOverlay;
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		scaleListener = new ScaleListener(this);
		scaleDetector = new ScaleGestureDetector(context,scaleListener);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(imageMatrix);
		setOnTouchListener(new TouchHandler(this));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (overlay!=null)
		{
			overlay.draw(canvas);
		}
		// Button positions sit 10 px either side of the top center and 5 px down; they are set
		// only once, from the first canvas.
		if (initialized==false)
		{
			zoomInX = canvas.getWidth()/2+10;
			zoomInY = 5;
			zoomOutX = canvas.getWidth()/2-10;
			zoomOutY = 5;
			centerX = canvas.getWidth()/2;
			centerY = canvas.getHeight()/2;
			initialized = true;
		}
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec,int pHeightMeasureSpec)
	{
		super.onMeasure(pWidthMeasureSpec,pHeightMeasureSpec);
		viewWidth = MeasureSpec.getSize(pWidthMeasureSpec);
		viewHeight = MeasureSpec.getSize(pHeightMeasureSpec);
		// Refits only when the view width or image width changed since the last fit, so later
		// measures keep the user's zoom.
		if (viewWidth!=lastViewWidth || imageWidth!=lastImageWidth)
		{
			// Without a bitmap imageRadius is 0 and minScale keeps its old value. Example: an
			// image of 2000x1000 in a 1000x800 view gives min(0.8, 0.5) = 0.5 and a maxScale of
			// 250.
			if (imageRadius!=0)
			{
				if (rotated)
				{
					if (viewWidth<viewHeight)
					{
						minScale = viewWidth/imageRadius;
					}
					else
					{
						minScale = viewHeight/imageRadius;
					}
				}
				else
				{
					minScale = Math.min(viewHeight/imageHeight,viewWidth/imageWidth);
				}
			}
			maxScale = maxScaleRatio*minScale;
			scale = minScale;
			float translateX = 0;
			float translateY = 0;
			// contentBounds, in image pixels, overrides the fit: the scale fits that rectangle and
			// the translate puts its center at the view center.
			if (contentBounds!=null)
			{
				float objectWidth = contentBounds.right-contentBounds.left;
				float objectHeight = contentBounds.bottom-contentBounds.top;
				if (rotated)
				{
					float objectRadius = ((float)Math.sqrt(objectWidth*objectWidth+objectHeight*objectHeight))/2;
					if (viewWidth<viewHeight)
					{
						scale = viewWidth/objectRadius;
					}
					else
					{
						scale = viewHeight/objectRadius;
					}
				}
				else
				{
					scale = Math.min(viewHeight/objectHeight,viewWidth/objectWidth);
				}
				translateX = (float)(viewWidth/2-(objectWidth/2+contentBounds.left)*scale);
				translateY = (float)(viewHeight/2-(objectHeight/2+contentBounds.top)*scale);
			}
			imageMatrix.setScale(scale,scale);
			imageMatrix.postTranslate(translateX,translateY);
			if (rotated)
			{
				imageMatrix.postRotate(rotation,viewWidth/2,viewHeight/2);
			}
			clampToBounds();		
			lastViewWidth = viewWidth;
			lastImageWidth = imageWidth;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		// Requires a non-null bitmap; imageRadius is half the diagonal, so 300x400 gives 250.
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		float a2 = imageWidth*imageWidth;
		float b2 = imageHeight*imageHeight;
		imageRadius = ((float)Math.sqrt(a2+b2))/2;
	};
}
