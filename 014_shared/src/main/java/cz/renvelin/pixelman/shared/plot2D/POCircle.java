/*
 * Draws an ellipse inscribed in the plot-space box between two corners, filled first and then
 * outlined, each only when its color is set.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.awt.Graphics2D;

//////////////////////////////////////////////////////////////
//
// circle object
//
///////////////////////////////////////////////////////////////
public class POCircle extends PlotObject 
{
	private double mX,mY,mX2,mY2;

	public POCircle(double x, double y, double x2, double y2) 
	{
		mX=x;
		mY=y;
		mX2=x2;
		mY2=y2;
	}
	
	public void draw(Graphics2D g,Rect rect,Point coefs,double axisMinX,double axisMinY) 
	{
		super.draw(g,rect,coefs,axisMinX,axisMinY);
		
		if (mFillColor!=null) {
			g.setColor(mFillColor);
			// Screen y grows downward, so the top edge comes from y2; width and height are
			// positive only when x ≤ x2 and y ≤ y2.
			g.fillOval(X2NX(mX),Y2NY(mY2),X2NX(mX2)-X2NX(mX),Y2NY(mY)-Y2NY(mY2));
		}
		if (mColor!=null) {
			g.setColor(mColor);
			g.drawOval(X2NX(mX),Y2NY(mY2),X2NX(mX2)-X2NX(mX),Y2NY(mY)-Y2NY(mY2));
		}
	}
}
