/*
 * Layer drawn above the zoom view's image that gets the first say on its touches.
 */
package se.branefen.mapnotes;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public interface Overlay
{
	public abstract void draw(Canvas canvas);
	public abstract boolean onTouch(View v,MotionEvent event);

}
