/*
 * Formats doubles in plain decimal notation inside a magnitude band and in scientific notation
 * outside it, writing the exponent marker as a lower-case e. Parsing turns e back into E first, so
 * formatted text reads back. The setters only change the pattern strings and band limits, which
 * take effect the next time format runs.
 */
package cz.renvelin.pixelman.shared.gui.validation;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * The <code>ExponentialFormat</code> class provides format suitable for displaying/entering
 * exponential numbers.
 */
public class ExponentialFormat extends DecimalFormat
{

    /**
     * Magnitudes equal to a limit stay in plain notation: 1000000 prints plainly, while 1000001
     * uses the exponent pattern.
     */
    protected double mSmallestNumber = 0.00001d;
    protected double mBiggestNumber = 1000000d;
    protected String mFormatStringPrecise = "#." + "#########";
    protected String mFormatStringScientific = "#." + "######" + "E0";

    public ExponentialFormat()
    {
        super();
    }

    public ExponentialFormat(int preciseDecimalCount, int scientificDecimalCount)
    {
        super();
        setPreciseDecimalCount(preciseDecimalCount);
        setScientificDecimalCount(scientificDecimalCount);
    }

    public ExponentialFormat(int preciseDecimalCount, int scientificDecimalCount, double smallestNumber, double biggestNumber)
    {
        super();
        setPreciseDecimalCount(preciseDecimalCount);
        setScientificDecimalCount(scientificDecimalCount);
        setNonScientificRange(smallestNumber, biggestNumber);
    }

    /**
     * Only the first E is replaced, since a DecimalFormat result holds at most one exponent
     * marker.
     */
    private StringBuffer replaceE(StringBuffer source)
    {
        int pos = source.indexOf("E");
        if (pos > -1)
        {
            source.replace(pos, pos + 1, "e");
        }
        return source;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, java.text.FieldPosition pos)
    {
        // Zero is excluded so it takes the plain pattern. With the default limit, 0.000001 falls
        // below 0.00001 and gets the scientific pattern.
        if (Math.abs(number) < mSmallestNumber && number != 0.0d)
        {
            // applyPattern changes this instance's pattern, so every call reapplies the one it
            // needs instead of relying on whatever the last call set.
            applyPattern(mFormatStringScientific);
            return replaceE(super.format(number, toAppendTo, pos));
        }

        if (Math.abs(number) > mBiggestNumber)
        {
            applyPattern(mFormatStringScientific);
            return replaceE(super.format(number, toAppendTo, pos));
        }

        applyPattern(mFormatStringPrecise);
        return replaceE(super.format(number, toAppendTo, pos));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, java.text.FieldPosition pos)
    {
        // Routes whole numbers through the same band check, so 5000000L also gets the exponent
        // pattern.
        return format((double) number, toAppendTo, pos);
    }

    public void setPreciseDecimalCount(int count)
    {
        // Each count adds that many optional fraction digits: a count of 3 gives "#.###".
        mFormatStringPrecise = "#.";
        for (int i = 0; i < count; i++)
        {
            mFormatStringPrecise += "#";
        }
    }

    public void setScientificDecimalCount(int count)
    {
        mFormatStringScientific = "#.";
        for (int i = 0; i < count; i++)
        {
            mFormatStringScientific += "#";
        }
        mFormatStringScientific += "E0";
    }

    public void setNonScientificRange(double smallest, double biggest)
    {
        mSmallestNumber = smallest;
        mBiggestNumber = biggest;
    }

    @Override
    public Number parse(String source) throws java.text.ParseException
    {
        return super.parse(source.replace('e', 'E'));
    }

    public Number parse(String source, Number defaultValue)
    {
        try
        {
            return super.parse(source.replace('e', 'E'));
        }
        catch (ParseException ex)
        {
            return defaultValue;
        }
    }

    @Override
    public Object parseObject(String source) throws java.text.ParseException
    {
        return super.parseObject(source.replace('e', 'E'));
    }

    /**
     * intValue truncates the parsed number, so "3.7" yields 3. Unparseable text yields
     * defaultValue.
     */
    public int parseIntValue(String source, int defaultValue)
    {
        try
        {
            return parse(source).intValue();
        }
        catch (java.text.ParseException ex)
        {
            return defaultValue;
        }
    }

    public double parseDoubleValue(String source, double defaultValue)
    {
        try
        {
            return parse(source).doubleValue();
        }
        catch (java.text.ParseException ex)
        {
            return defaultValue;
        }
    }
}
