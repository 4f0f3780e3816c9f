/*
 * Checks that a Swing text field holds a number within an inclusive range and writes the reason
 * for any failure to the inherited message label. The text is parsed with ExponentialFormat, so
 * exponent notation is accepted, and the bounds in the message are printed in the same format.
 */
package cz.renvelin.pixelman.shared.gui.validation;

import javax.swing.JTextField;

public class DecimalRangeValidator extends cz.renvelin.pixelman.shared.gui.validation.AbstractInputValidator
{
    public static final String INVALID_NUMBER = "Entered text is not a number. ";
    public static final String OUT_OF_RANGE = "Value must be in a range from %s to %s. ";
    /**
     * These are inclusive bounds, so values equal to either one pass. setFromTo can change them
     * between validations.
     */
    private double mFrom;
    private double mTo;

    public DecimalRangeValidator(javax.swing.JDialog parent, javax.swing.JComponent component, double from, double to)
    {
        // INVALID_NUMBER is passed as the starting message, and validationCriteria overwrites the
        // label on each failure.
        super(parent, component, INVALID_NUMBER);
        mFrom = from;
        mTo = to;
    }

    public DecimalRangeValidator(javax.swing.JDialog parent, javax.swing.JComponent component, double from, double to, String errorImagePath)
    {
        super(parent, component, INVALID_NUMBER, errorImagePath);
        mFrom = from;
        mTo = to;
    }

    public DecimalRangeValidator(javax.swing.JFrame parent, javax.swing.JComponent component, double from, double to)
    {
        super(parent, component, INVALID_NUMBER);
        mFrom = from;
        mTo = to;
    }

    public DecimalRangeValidator(javax.swing.JFrame parent, javax.swing.JComponent component, double from, double to, String errorImagePath)
    {
        super(parent, component, INVALID_NUMBER, errorImagePath);
        mFrom = from;
        mTo = to;
    }

    @Override
    protected boolean validationCriteria(javax.swing.JComponent c)
    {
        if (c instanceof javax.swing.JTextField)
        {
            try
            {
                ExponentialFormat frmt = new ExponentialFormat();
                // Upper-casing lets a lower-case exponent through as well. With bounds 1.5 and 10,
                // "1e1" parses as 10 and passes, while "11" fails with "Value must be in a range
                // from 1.5 to 10."
                double value = frmt.parse(((JTextField) c).getText().toUpperCase()).doubleValue();
                if (value < mFrom || value > mTo)
                {
                    mMessageLabel.setText(String.format(OUT_OF_RANGE, frmt.format(mFrom), frmt.format(mTo)));
                    return false;
                }
                else
                {
                    return true;
                }
            }
            catch (Exception ex)
            {
                mMessageLabel.setText(INVALID_NUMBER);
                return false;
            }
        }
        // Components other than text fields never pass.
        return false;
    }

    public void setFromTo(double from, double to)
    {
        mFrom = from;
        mTo = to;
    }
}
