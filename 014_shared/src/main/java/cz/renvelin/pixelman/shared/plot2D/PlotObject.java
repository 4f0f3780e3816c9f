/*
 * Base for plot shapes: it holds line color, fill color, stroke and width, and draw stores the
 * plot-to-screen mapping that X2NX and Y2NY read, so draw must run before either.
 */
package cz.renvelin.pixelman.shared.plot2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public abstract class PlotObject 
{
	/**
	 * A one-element dash array gives 3 units on and 3 off.
	 */
	private static final float DASH1[] = { 3.0f };

	public static final BasicStroke BASIC_STROKE = new BasicStroke(1.0f);
	public static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f, 
			BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2.0f,DASH1,0.0f);
	
	public enum LineStyle {NORMAL,DASHED}
	
	protected Stroke mStroke;
	protected Color mColor;
	protected Point mCoefs;
	protected Rect mBounds;
	protected double mAxisMinX,mAxisMinY;
	
	protected float mLineWidth=1.0f;
	protected Color mFillColor;

	public PlotObject() 
	{
		mStroke=new BasicStroke(1.0f);
	}
	
	public void draw(Graphics2D g,Rect rect,Point coefs,double axisMinX,double axisMinY) 
	{
		mAxisMinX=axisMinX;
		mAxisMinY=axisMinY;
		mCoefs=coefs;
		mBounds=rect;
		
		if (mColor!=null) g.setColor(mColor);			
		if (mStroke!=null) g.setStroke(mStroke);
	}
	
	public void setColor(Color color) 
	{
		mColor=color;
	}

	public void setStroke(Stroke stroke) 
	{
		mStroke=stroke;
	}

	public void setFillColor(Color color) 
	{
		mFillColor=color;
	}

	/**
	 * Sets a solid stroke, which drops any dashing, so setLineStyle must follow it.
	 */
	public void setLineWidth(float width) 
	{
		mStroke=new BasicStroke(width);
		mLineWidth=width;
	}
	
	public void setLineStyle(LineStyle style) 
	{
		if (style==LineStyle.NORMAL) mStroke=new BasicStroke(mLineWidth);
		if (style==LineStyle.DASHED) 
			mStroke=new BasicStroke(mLineWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER,2.0f,DASH1,0.0f);
	}
	
	protected int X2NX(double x)
	{
		// Divides the offset from the axis minimum by the scale, then adds 0.5 and truncates: left
		// 10, minimum 0, scale 0.5 and x 3 give 10 + 6 = 16.
		return mBounds.left+(int)((x-mAxisMinX)/mCoefs.x+0.5);	
	}
	
	protected int Y2NY(double y)
	{
		// Subtracts from the bottom edge so that larger y sits higher: bottom 200, scale 2 and y
		// 10 give 200 − 5 = 195.
		return mBounds.bottom-(int)((y-mAxisMinY)/mCoefs.y+0.5);	
	}
	
}
