/*
 * Draws a plot-space point as a filled disc whose diameter is the line width.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.awt.Graphics2D;

//////////////////////////////////////////////////////////////
//
// point object
//
///////////////////////////////////////////////////////////////
public class POPoint extends PlotObject 
{
	private final double mX,mY;

	public POPoint(double x, double y) 
	{
		mX=x;
		mY=y;
	}

	public void draw(Graphics2D g,Rect rect,Point coefs,double axisMinX,double axisMinY) 
	{
		super.draw(g,rect,coefs,axisMinX,axisMinY);

		// Shifts by half the width, truncated, to center the disc: width 5 gives an offset of 2
		// and a diameter of 5.
		g.fillOval(X2NX(mX)-(int)(mLineWidth/2.0f),Y2NY(mY)-(int)(mLineWidth/2.0f),(int)mLineWidth,(int)mLineWidth);
	}

}
