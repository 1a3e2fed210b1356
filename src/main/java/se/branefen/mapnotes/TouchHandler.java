/*
 * Routes each touch on the zoom view. The scale detector always sees it first. In calibrated mode
 * the overlay may claim it, and the rest pan the image or, as taps, press the zoom buttons; in
 * other modes only the overlay gets it. Each event ends with a clamp and a redraw.
 */
package se.branefen.mapnotes;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class TouchHandler implements View.OnTouchListener
{
	final ZoomImageView zoomView;
	
	TouchHandler(ZoomImageView zoomImageView)
	{
		zoomView = zoomImageView;
	}
	
	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
		zoomView.scaleDetector.onTouchEvent(event);
		PointF pointerView = new PointF(event.getX(),event.getY());
		if (zoomView.inputMode==ZoomImageView.MODE_CALIBRATED)
		{
			// A true return from the overlay skips pan and tap handling.
			if ((zoomView.overlay==null) || (!zoomView.overlay.onTouch(v,event)))
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					zoomView.lastTouch.set(event.getX(),event.getY());
					zoomView.downTouch.set(zoomView.lastTouch);
					if (zoomView.panEnabled)
					{
						zoomView.touchMode = ZoomImageView.MODE_DRAG;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// A pinch switches to zoom mode, so moves do not pan again until the next down
					// event.
					if (zoomView.touchMode==ZoomImageView.MODE_DRAG)
					{
						zoomView.imageMatrix.postTranslate(pointerView.x-zoomView.lastTouch.x,pointerView.y-zoomView.lastTouch.y);
						zoomView.lastTouch.set(pointerView.x,pointerView.y);
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					zoomView.touchMode = ZoomImageView.MODE_NONE;
					break;

				case MotionEvent.ACTION_UP:
					zoomView.touchMode = ZoomImageView.MODE_NONE;
					int diffX = (int)Math.abs(pointerView.x-zoomView.downTouch.x);
					int diffY = (int)Math.abs(pointerView.y-zoomView.downTouch.y);
					// A release within 3 px of the press counts as a tap; the buttons react in a
					// 10 px square and zoom about the view center.
					if (diffX<3 && diffY<3)
					{
						if (pointerView.x>=zoomView.zoomInX-5 && pointerView.x<zoomView.zoomInX+5 && pointerView.y>=zoomView.zoomInY-5 && pointerView.y<zoomView.zoomInY+5)
						{
							zoomView.scaleListener.scaleAt(1.4f,zoomView.centerX,zoomView.centerY);
						}
						if (pointerView.x>=zoomView.zoomOutX-5 && pointerView.x<zoomView.zoomOutX+5 && pointerView.y>=zoomView.zoomOutY-5 && pointerView.y<zoomView.zoomOutY+5)
						{
							zoomView.scaleListener.scaleAt(0.7f,zoomView.centerX,zoomView.centerY);
						}
					}
					break;

				}
			}
		}
		else if ((zoomView.overlay!=null))
		{
			zoomView.overlay.onTouch(v,event);
		}
		zoomView.clampToBounds();
		zoomView.invalidate();
		return true;
	}
}
