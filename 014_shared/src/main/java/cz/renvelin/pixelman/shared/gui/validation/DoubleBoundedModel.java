/*
 * Maps a double range onto the integer model that DefaultBoundedRangeModel keeps, storing each
 * value as a count of precision-sized steps. With min -1, max 1 and precision 0.1, the integer
 * range is -10 to 10.
 */
package cz.renvelin.pixelman.shared.gui.validation;

import javax.swing.DefaultBoundedRangeModel;

public class DoubleBoundedModel extends DefaultBoundedRangeModel
{

    private double mMaxVal = 0.0;
    private double mMinVal = 0.0;
    private double mPrecision = 0.1;

    public DoubleBoundedModel(double min, double max, double val, double precision)
    {
        mMaxVal = max;
        mMinVal = min;
        mPrecision = precision;
        setMaximum(convertToInt(mMaxVal));
        setMinimum(convertToInt(mMinVal));
        // The value is set after both limits, so the model clamps it into the new range.
        setDoubleValue(val);
    }

    public DoubleBoundedModel(double min, double max, double val, int ticksCount)
    {
        mMaxVal = max;
        mMinVal = min;
        // The step size comes from the tick count: min 0, max 2 and 20 ticks give 0.1.
        mPrecision = (mMaxVal - mMinVal) / ticksCount;
        setMaximum(convertToInt(mMaxVal));
        setMinimum(convertToInt(mMinVal));
        setDoubleValue(val);
    }

    public double getDoubleValue()
    {
        return convertToDouble(getValue());
    }

    public void setDoubleValue(double value)
    {
        setValue(convertToInt(value));
    }

    private int convertToInt(double value)
    {
        // Rounds to the nearest step, so 0.29 at step 0.1 gives 3, and reading it back returns 0.3.
        return (int) Math.round(value / mPrecision);
    }

    private double convertToDouble(int value)
    {
        return (value * mPrecision);
    }
}
