/*
 * Draws a straight segment between two plot-space points, using the color and stroke that
 * PlotObject.draw applied.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.awt.Graphics2D;

//////////////////////////////////////////////////////////////
//
// line object
//
///////////////////////////////////////////////////////////////
public class POLine extends PlotObject 
{
	private double mX,mY,mX2,mY2;

	public POLine(double x, double y, double x2, double y2) 
	{
		mX=x;
		mY=y;
		mX2=x2;
		mY2=y2;
	}
	
	public void draw(Graphics2D g,Rect rect,Point coefs,double axisMinX,double axisMinY) 
	{
		super.draw(g,rect,coefs,axisMinX,axisMinY);
		// With no line color set, the graphics' current color is used.
		g.drawLine(X2NX(mX),Y2NY(mY),X2NX(mX2),Y2NY(mY2));
	}
	
}
