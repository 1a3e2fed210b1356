/*
 * Turns pinch gestures and button taps into zoom steps on the shared view: each factor is damped
 * by zoomStep, the running scale is clamped to the view's limits, and the matrix is scaled about a
 * pivot and then reclamped.
 */
package se.branefen.mapnotes;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final ZoomImageView zoomView;
	
	ScaleListener(ZoomImageView zoomImageView)
	{
		zoomView = zoomImageView;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		zoomView.touchMode = ZoomImageView.MODE_ZOOM;
		return true;
	}

	public boolean scaleAt(float detectedScale,float pivotX,float pivotY)
	{
		// Example: zoomStep 0.5 turns a factor of 1.4 into 1.2.
		detectedScale = 1.0f + (detectedScale-1.0f)*zoomView.zoomStep;
		float oldScale = zoomView.scale;
		zoomView.scale *= detectedScale;
		if (zoomView.scale>zoomView.maxScale)
		{
			zoomView.scale = zoomView.maxScale;
			// Recomputes the factor to match the clamp: scale 400, max 500 and factor 1.4 give
			// scale 500 and factor 1.25.
			detectedScale = zoomView.maxScale/oldScale;
		}
		else if (zoomView.scale<zoomView.minScale)
		{
			zoomView.scale = zoomView.minScale;
			detectedScale = zoomView.minScale/oldScale;
		}
		zoomView.imageMatrix.postScale(detectedScale,detectedScale,pivotX,pivotY);
		zoomView.clampToBounds();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		if (zoomView.inputMode==ZoomImageView.MODE_CALIBRATED)
		{
			float detectedScale = detector.getScaleFactor();
			// Each event changes the size by at most half or double.
			detectedScale = Math.max(0.5f,detectedScale);
			detectedScale = Math.min(2,detectedScale);
			scaleAt(detectedScale,detector.getFocusX(),detector.getFocusY());
		}
		return true;
	}
}
