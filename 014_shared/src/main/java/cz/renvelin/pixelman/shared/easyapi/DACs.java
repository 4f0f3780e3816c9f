package cz.renvelin.pixelman.shared.easyapi;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.StringArrayRef;
import cz.renvelin.pixelman.shared.SharedFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class for getting and setting of DAC values in Pixelman application (and Pixet
 * as well).
 * DAC (Digital-to Analog Converter) is a component on the chip. It can be set
 * to specific value (i.e. 0-255) and this value is later converted into
 * for example the value in volts. These DACs are usually used to set some
 * chip feature
 * (i.e. some DAC can be used to set threshold for discrimination on the chip
 * etc.)
 * This class enables to communicate with DAC controller. Please note, that
 * several different boards (Timepixes or Medipixes) can be measured. For every
 * chip a different values should be set up. Instance is created by
 * using class method
 * {@link cz.renvelin.pixelman.shared.easyapi.DACs#create(int) create}:
 * <pre>
 * {@code
 * // create the instance for Pixelman device with index 0
 * DACs dacs = DACs.create(0);
 * }
 * </pre>
 * From now, it is possible to get and set the values of DACs on this instance. As number of chips or builded-in DACs
 * may vary for every device, several methods we have to use for basic getting of
 * values:
 * <ul>
 * <li>{@link cz.renvelin.pixelman.shared.easyapi.DACs#getChipCount() getChipCount}
 * will return
 * number of chips we can get/set values for. We will always get value from an
 * integal interval (0, getChipCount()-1)</li>
 * <li>{@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacNames() getDacNames}
 * will return an array of names of our DACs (string values list). The array
 * length is equal to number of DACs on the chip. That means we have still the
 * indexes from the previous point, but now related to array variable.</li>
 * </ul>
 * Now, we have information above for further getting and setting of values.
 * Both operations are available either by indexes ("1 the chip, 2nd DAC") or by names ("1st chip, DAC names PSA").
 * To reload current values of DACs (i.e. the values of thresholds) from the device into this instance, we can use the method
 * {@link cz.renvelin.pixelman.shared.easyapi.DACs#reloadFromDevice() reloadFromDevice}.
 * We can set a value of DAC by method
 * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(int, int, int, boolean, long, DACs.DacsCallback) setDAC} or by more simple way:
 * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(java.lang.String, int, int, long) setDAC}. The new value
 * is stored in this instance and, if the boolean parameter in the call is set so, it is set into the device too.
 * When the device cannot be locked and the timeout is WAIT_FOR_DEVICE, the request is placed into a queue and
 * processed after the next acquisition ends.
 * Values can be get through {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(int, int, boolean, long, DACs.DacsCallback) getDAC}.
 * Multiple values in one API call can be set through method {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs}.
 * The resultant DACs values can be get also through {@link cz.renvelin.pixelman.shared.easyapi.DACs#getAnalogValue(int, int) getAnalogValue} method which
 * uses also variable number of samples to get the value more reliable. A callback function {@link cz.renvelin.pixelman.shared.easyapi.DACs.DacsCallback DacsCallback}
 * is available for the most of methods, see its documentation for more information.
 *
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs.DacsCallback
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs#reloadFromDevice()
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(java.lang.String, int, int, long)
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(int, int, boolean, long, DACs.DacsCallback)
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long)
 * @see
 * cz.renvelin.pixelman.shared.easyapi.DACs#getAnalogValue(int, int)
 */
public class DACs {

    /**
     * Constant value used for timeout parameters in methods. This value means that
     * request will be queued and processed when the device will be available.
     */
    public final static long WAIT_FOR_DEVICE = Long.MAX_VALUE;

    private PixelmanFuncsInterface mFuncs;
    private int mDevID;
    private int mNumberOfChips;
    private int[] mDacsPrecisions = null;
    private int mDacsCount;
    private int mExtDacIndex = -1;
    private double mExtDacValue = -1;
    private ArrayList<double[]> mAnalogValues;
    private ArrayList<short[]> mDacsValues;
    private List<String> mDacsNames;

    private boolean[] mChangedChips = null;

    /**
     * Private constructor; instances are made by create().
     */
    private DACs() {
        // The instance holds its own reference, used for every device call.
        mFuncs = SharedFuncs.getPixelmanFuncs();
    }

    /**
     * DACs instance creator.
     *
     * @param devID Index of Pixelman device which DACs are handled.
     * @return new instance or null in case of error.
     */
    public static DACs create(int devID) {
        DACs dacs = new DACs();
        // Any failed step during initialization makes the whole instance unusable, so null is
        // returned instead of a partly filled object.
        return dacs.initialize(devID) ? dacs : null;
    }

    /**
     * Sets the DAC values in chip. Connected device can be locked for set,
     * depending on timeout parameter. If setImmediately is false, DAC value just stays changed
     * in this instance (not even in Pixelman). Otherwise it is set directly to Pixelman.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @param setImmediately Value is set immediately when true or only changed in this
     * class instance when false.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(int dacIndex, int chip, int value, boolean setImmediately, long timeout) {
        return setDAC(dacIndex, chip, value, setImmediately, timeout, null);
    }

    /**
     * Sets the DAC values in chip. Connected device can be locked for set,
     * depending on timeout parameter. If setImmediately is false, DAC value just stays changed
     * in this instance (not even in Pixelman). Otherwise it is set directly to Pixelman.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @param setImmediately Value is set immediately when true or only changed in this
     * class instance when false.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue. Can be null; then no notification occurs. This function is called
     * just once per one object, even for setting of all chips.
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(int dacIndex, int chip, int value, boolean setImmediately, long timeout, DacsCallback cb) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        if (dacIndex < 0 || dacIndex > mDacsCount) {
            throw new IndexOutOfBoundsException("DAC index (" + dacIndex + ") is out of range (0 - " + (mDacsCount - 1) + "");
        }
        // The value is cast to short with no range check. Bits above 16 are dropped; for example,
        // 70000 is stored as 4464. getDacMaxValue gives the intended upper bound.
        mDacsValues.get(chip)[dacIndex] = (short) value;

        // The chip is marked changed even when the write is deferred, so setDACs(true) will send
        // it later.
        mChangedChips[chip] = true;
        // With setImmediately false, nothing is written and true is returned regardless of the
        // device state.
        return (setImmediately ? setToDevice(chip, timeout, cb) : true);
    }

    /**
     * Sets the DAC values in chip. Connected device can be locked for set,
     * depending on timeout parameter. If setImmediately is false, DAC value just stays changed
     * in this instance (not even in Pixelman). Otherwise it is set directly to Pixelman.
     *
     * @param dacName DAC name as it is known in the chip. The DAC names and it's order
     * in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @param setImmediately Value is set immediately when true or only changed in this
     * class instance when false.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @return True in case that all values are set successfully, false also for unknown DAC name.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(String dacName, int chip, int value, boolean setImmediately, long timeout) {

        // The match uses String.equals, so it is exact and case sensitive. The first matching name
        // wins.
        int index = mDacsNames.indexOf(dacName);
        if (index < 0) {
            return false;
        }
        return setDAC(index, chip, value, setImmediately, timeout);
    }

    /**
     * Sets the DAC values in chip. Connected device can be locked for set,
     * depending on timeout parameter. Method is just overloading
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(int, int, int, boolean, long) setDAC}
     * function.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(int dacIndex, int chip, int value, long timeout) {
        return (setDAC(dacIndex, chip, value, true, timeout));
    }

    /**
     * Sets the DAC values in chip. Connected device can be locked for set,
     * depending on timeout parameter. Method is just overloading
     *
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(java.lang.String, int, int, boolean, long) setDAC}
     * function.
     *
     * @param dacName DAC name as it is known in the chip. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(String dacName, int chip, int value, long timeout) {
        return (setDAC(dacName, chip, value, true, timeout));
    }

    /**
     * Sets the DAC values in chip without waiting for the device. Method is just overloading
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(int, int, int, boolean, long) setDAC}
     * function.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(int dacIndex, int chip, int value) {
        // A timeout of 0 tries the lock once. If the device is busy, false is returned and nothing
        // is queued.
        return (setDAC(dacIndex, chip, value, true, 0));
    }

    /**
     * Sets the DAC values in chip without waiting for the device. Method is just overloading
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDAC(java.lang.String, int, int, boolean, long) setDAC}
     * function.
     *
     * @param dacName DAC name as it is known in the chip. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param value Value to be set. DACMax values are get from method
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacMaxValue(int) getDacMaxValue}.
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDAC(String dacName, int chip, int value) {
        return (setDAC(dacName, chip, value, true, 0));
    }

    /**
     * Gets value of DAC in chip. If getDacsFromDevice is true, values of the chip are loaded from Pixelman first;
     * otherwise the value saved in this instance is returned immediately.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param getDacsFromDevice If true, value is taken directly from Pixelman, otherwise the saved value is returned.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * -1 is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @see DACs#getDAC(int, int, boolean, long, DACs.DacsCallback) getDAC method description. 
     * @return Returns the value or -1 on error.
     */
    public int getDAC(int dacIndex, int chip, boolean getDacsFromDevice, long timeout) {
        return getDAC(dacIndex, chip, getDacsFromDevice, timeout, null);
    }

    /**
     * Gets value of DAC in chip. If getDacsFromDevice is true, values of the chip are loaded from Pixelman first
     * and saved in this instance of
     *
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs DACs}.
     * When the request is queued, the saved value is returned and a new value is loaded
     * after acquisition complete. A callback function is called just once per DACs object.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param getDacsFromDevice If true, value is taken directly from Pixelman, otherwise the saved value is returned.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * -1 is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue. Can be null; then no notification occurs.
     * @return Returns the value or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public int getDAC(int dacIndex, int chip, boolean getDacsFromDevice, long timeout, DacsCallback cb) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        if (dacIndex < 0 || dacIndex > mDacsCount) {
            throw new IndexOutOfBoundsException("DAC index (" + dacIndex + ") is out of range (0 - " + (mDacsCount - 1) + "");
        }
        // A queued read also returns true here, so the value returned is the stored one. The fresh
        // value only arrives after the next acquisition.
        if (getDacsFromDevice && !getFromDevice(chip, timeout, cb)) {
            return -1;
        }
        // The stored value is widened from short to int.
        return mDacsValues.get(chip)[dacIndex];
    }

    /**
     * Gets value of DAC in chip. If getDacsFromDevice is true, values of the chip are loaded from Pixelman first;
     * otherwise the value saved in this instance is returned immediately.
     *
     * @param dacName DAC name as it is known in the chip. The DAC names can be get via the command function
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacNames() getDacNames}
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param getDacsFromDevice If true, value is taken directly from Pixelman, otherwise the saved value is returned.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * -1 is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(int, int, boolean, long)
     * getDAC method description
     * @return Returns the value or -1 on error.
     */
    public int getDAC(String dacName, int chip, boolean getDacsFromDevice, long timeout) {
        // An unknown name gives -1, the same value as a device error.
        int index = mDacsNames.indexOf(dacName);
        if (index < 0) {
            return -1;
        }
        return getDAC(index, chip, getDacsFromDevice, timeout);
    }

    /**
     * Gets value of DAC in chip without waiting for the device. Function is just overloading
     *
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(int, int, boolean, long) getDAC}
     * .
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param getDacsFromDevice If true, value is taken directly from Pixelman, otherwise the saved value is returned.
     * @return Returns the value or -1 on error.
     */
    public int getDAC(int dacIndex, int chip, boolean getDacsFromDevice) {
        return (getDAC(dacIndex, chip, getDacsFromDevice, 0));
    }

    /**
     * Gets value of DAC in chip without waiting for the device. Function is
     * just overloading
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(java.lang.String, int, boolean, long)  getDAC}.
     *
     * @param dacName DAC name as it is known in the chip. The DAC names can be get via the command function getDacNames()
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param getDacsFromDevice If true, value is taken directly from Pixelman, otherwise the saved value is returned.
     * @return Returns the value or -1 on error.
     */
    public int getDAC(String dacName, int chip, boolean getDacsFromDevice) {
        return (getDAC(dacName, chip, getDacsFromDevice, 0));
    }

    /**
     * Gets value of DAC in chip, loaded from Pixelman without waiting for the device.
     * Function is just overloading
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(int, int, boolean, long)  getDAC}
     * .
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @return Returns the value or -1 on error.
     */
    public int getDAC(int dacIndex, int chip) {
        // Without the flag, this overload always reads the chip from the device first.
        return (getDAC(dacIndex, chip, true, 0));
    }

    /**
     * Gets value of DAC in chip, loaded from Pixelman without waiting for the device.
     * Function is just overloading
     *
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDAC(java.lang.String, int, boolean, long) getDAC}
     * .
     *
     * @param dacName DAC name as it is known in the chip. The DAC names can be get via the command
     * function {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacNames() getDacNames}
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @return Returns the value or -1 on error.
     */
    public int getDAC(String dacName, int chip) {
        return (getDAC(dacName, chip, true, 0));
    }

    /**
     * Sets all DAC values in selected chip. If chip param is -1, DAC values are
     * taken from all saved chips. Connected device can be locked for set,
     * depending on timeout parameter.
     *
     * @param chip Chip index. If value is -1, all DAC values are set without
     * chip switching.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue. Can be null; then no notification occurs.
     * This function is called just once per one object, even for setting of all chips.
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDACs(int chip, long timeout, DacsCallback cb) {
        // Chip -1 selects the single all-chips write; any other index writes only that chip.
        return (chip == -1 ? setAllChipsToDevice(timeout, cb) : setToDevice(chip, timeout, cb));
    }

    /**
     * Sets all DAC values in selected chip. If chip param is -1, DAC values are
     * taken from all saved chips. Connected device can be locked for set,
     * depending on timeout parameter.
     *
     * @param chip Chip index. If value is -1, all DAC values are set without
     * chip switching.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDACs(int chip, long timeout) {
        return (chip == -1 ? setAllChipsToDevice(timeout, null) : setToDevice(chip, timeout, null));
    }

    /**
     * Overloading method of
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(int, long) setDACs}.
     *
     * @param chip Chip index. If value is -1, all DAC values are set without
     * chip switching.
     * @return True in case that all values are set successfully.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDACs(int chip) {
        return (setDACs(chip, 0));
    }

    /**
     * Overloading method of
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs}.
     *
     * @param onlyChangedChips If true, only the chips which contains changed values are set to the device, otherwise new values are set to all
     * of the chips.
     * @return Always true.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDACs(boolean onlyChangedChips) {
        return (setDACs(onlyChangedChips, 0));
    }

    /**
     * Sets DAC values of the changed chips or of all chips. Connected device can be locked
     * for set, depending on timeout parameter.
     *
     * @param onlyChangedChips If true, only the chips which contains changed values are set to the device, otherwise new values are set to all
     * of the chips.
     * @param timeout Timeout for locking device. With WAIT_FOR_DEVICE the request
     * is placed into queue when the device cannot be locked and is executed when
     * next acquisition ends. Beware of queue overloading!
     * @return Always true.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     */
    public boolean setDACs(boolean onlyChangedChips, long timeout) {

        if (onlyChangedChips) {
            for (int i = 0; i < mNumberOfChips; i++) {
                if (mChangedChips[i]) {
                    // This goes through setDACs(int, long), so no callback is given and the result
                    // of each chip is ignored.
                    setDACs(i, timeout);
                }
            }
        } else {
            // All chips are sent in one call, whatever their changed flags.
            setAllChipsToDevice(timeout, null);
        }
        // Failures are not reported, so true does not mean the device holds the values.
        return true;
    }

    /**
     * Sets all DAC values in all chips. Just overloading function of
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs}.
     *
     * @return Always true.
     * @see DACs#setDACs(boolean, long) setDACs method description
     */
    public boolean setDACs() {
        return (setDACs(false));
    }

    /**
     * Reloads DAC values of all chips from Pixelman into this instance,
     * without waiting for the device.
     *
     * @return True in case that all values are taken successfully.
     */
    public boolean reloadFromDevice() {
        return (loadValues());
    }

    /**
     * Gets analog values of DACs from the chip. The saved
     * double[] values are returned, or read from Pixelman and saved when refresh is
     * true or nothing is saved yet.
     *
     * @param chip Chip number, from 0 to getChipCount()-1.
     * @param refresh If false, at first time all values are read, and these
     * values are get in next calls. If true, value is always get directly from
     * Pixelman
     * @return Analog values list as a double array; all -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#reloadFromDevice() reloadFromDevice method
     * description
     */
    public double[] getAnalogValues(int chip, boolean refresh) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        double[] aVals = new double[mDacsCount];

        // Analog values are cached per chip. A failed read caches an array filled with -1, which
        // is then returned until a refresh.
        if (refresh || mAnalogValues.get(chip) == null) {
            if (mFuncs.mpxCtrlGetDACsAnalog(mDevID, aVals, mDacsCount, chip) != 0) {
                Arrays.fill(aVals, -1);
            }
            mAnalogValues.set(chip, aVals);

        } else {

            // A copy is returned so that callers cannot alter the cached array.
            System.arraycopy(mAnalogValues.get(chip), 0, aVals, 0, mDacsCount);
        }
        return (aVals);
    }

    /**
     * Gets analog value of DAC from the chip, read directly from Pixelman.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip number, from 0 to getChipCount()-1.
     * @param okSamplesCount The number of samples used to get the value.
     * @return Analog value of DAC, or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#reloadFromDevice() reloadFromDevice method
     * description
     */
    public double getAnalogValue(int dacIndex, int chip, int okSamplesCount) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        if (dacIndex < 0 || dacIndex > mDacsCount) {
            throw new IndexOutOfBoundsException("DAC index (" + dacIndex + ") is out of range (0 - " + (mDacsCount - 1) + "");
        }
        double[] retVal = new double[1];
        // One sample is requested. okSamplesCount is passed through unchanged.
        int retCode = mFuncs.mpxCtrlGetSingleDACAnalog(mDevID, retVal, 1, dacIndex, chip, okSamplesCount);
        return (retCode == 0 ? retVal[0] : -1);
    }

    /**
     * Gets analog value of DAC from the chip, read directly from Pixelman with
     * one sample. See the polymorph methods for getAnalogValue
     * in terms description of getAnalogValue method.
     *
     * @param dacIndex Index of DAC in the chip to get it's value. The DAC names
     * and it's order in the array can be get by method getDacNames().
     * @param chip Chip number, from 0 to getChipCount()-1.
     * @return Analog value, or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#setDACs(boolean, long) setDACs
     * method description
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#reloadFromDevice() reloadFromDevice method
     * description
     */
    public double getAnalogValue(int dacIndex, int chip) {

        return (getAnalogValue(dacIndex, chip, 1));
    }

    /**
     * Sets external DAC value.
     *
     * @param extDacIndex Index of DAC to be set, by the order how they returned
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getDacNames() getDacNames}.
     * @param extDacValue value to be set
     * @return true when the value is set successfully.
     */
    public boolean setExtDac(int extDacIndex, double extDacValue) {

        return (mFuncs.mpxCtrlSetExtDAC(mDevID, extDacIndex, extDacValue) == 0);
    }

    /**
     * Sets external DAC value. DAC to be set is the one with index get from
     * Pixelman.
     *
     * @param extDacValue value to be set
     * @return true when the value is set successfully.
     */
    public boolean setExtDac(double extDacValue) {

        // The index comes from the last loadExtDacIndexAndValue, which runs at create() and on
        // each loading getter.
        return (mFuncs.mpxCtrlSetExtDAC(mDevID, mExtDacIndex, extDacValue) == 0);
    }

    /**
     * Gets index of external DAC used in acquisition (i.e. on Tigers) Usually
     * used as threshold DAC. From 0 to getDacNames().size() - the order of DAC
     * as they returned in the list from getDacNames().
     *
     * @param loadFromDevice If false, the saved value is returned.
     * Otherwise it is loaded from Pixelman for every call.
     * @return DAC index, or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#getExtDacIndex() getExtDacIndex
     * function description
     */
    public int getExtDacIndex(boolean loadFromDevice) {

        // On a load failure the stored index is left as it was, but -1 is returned.
        if (loadFromDevice && !loadExtDacIndexAndValue()) {
            return (-1);
        }
        return (mExtDacIndex);
    }

    /**
     * Overloading method of
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getExtDacIndex(boolean) }.
     * In function, the getExtDacIndex(true) is called.
     *
     * @return DAC index, or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#getExtDacIndex() getExtDacIndex
     * function description
     */
    public int getExtDacIndex() {
        return (getExtDacIndex(true));
    }

    /**
     * Gets value of external DAC used in acquisition (i.e. on Tigers)
     *
     * @param loadFromDevice If false, the saved value is returned.
     * Otherwise it is loaded from Pixelman for every call.
     * @return DAC value, or -1 on error.
     */
    public double getExtDacValue(boolean loadFromDevice) {

        // On a load failure the stored value is left as it was, but -1 is returned.
        if (loadFromDevice && !loadExtDacIndexAndValue()) {
            return (-1);
        }
        return (mExtDacValue);
    }

    /**
     * Overloading method of
     * {@link cz.renvelin.pixelman.shared.easyapi.DACs#getExtDacValue(boolean)
     * }. In function, the getExtDacValue(true) is called.
     *
     * @return DAC value, or -1 on error.
     * @see
     * cz.renvelin.pixelman.shared.easyapi.DACs#getExtDacIndex() getExtDacIndex
     * function description
     */
    public double getExtDacValue() {
        return (getExtDacValue(true));
    }

    /**
     * Gets maximum DAC value for later range controls etc.
     *
     * @param dacIndex Index of DAC to be get.
     * @return Maximal value for this DAC.
     */
    public int getDacMaxValue(int dacIndex) {

        if (dacIndex < 0 || dacIndex > mDacsCount) {
            throw new IndexOutOfBoundsException("DAC index (" + dacIndex + ") is out of range (0 - " + (mDacsCount - 1) + "");
        }
        // A precision of n bits gives 2^n - 1; for example, 10 bits gives 1023.
        return ((1 << mDacsPrecisions[dacIndex]) - 1);
    }

    /**
     * Get name of DAC on specific index.
     *
     * @param dacIndex Index of DAC to be get name to.
     * @return DAC name.
     */
    public String getDacName(int dacIndex) {

        if (dacIndex < 0 || dacIndex > mDacsCount) {
            throw new IndexOutOfBoundsException("DAC index (" + dacIndex + ") is out of range (0 - " + (mDacsCount - 1) + "");
        }
        return (mDacsNames.get(dacIndex));
    }

    /**
     * Gets list of DAC names. Names can be used as string values in methods of
     * the class.
     *
     * @return DAC names list.
     */
    public List<String> getDacNames() {
        return (mDacsNames);
    }

    /**
     * Get index of DAC when name is known.
     *
     * @param dacName DAC name.
     * @return Index or -1 if there is no such item in list.
     */
    public int getDacIndex(String dacName) {
        return (mDacsNames.indexOf(dacName));
    }

    /**
     * Gets list of DACs precisions, i.e. 10 for 10bits. DAC value can be from
     * 0 to 2^10-1. This array corresponds to getDacMaxValues() method.
     *
     * @return DACs precisions list.
     */
    public int[] getDacPrecisions() {
        return (mDacsPrecisions);
    }

    /**
     * Gets list of DACs Max values.This array corresponds to
     * getDacPrecisions() method. The difference between DAC max value and
     * min value (0) and corresponding analog value is the amplification to be
     * used.
     *
     * @return DACs max values list.
     */
    public int[] getDacMaxValues() {
        int[] mMaxValues = new int[mDacsPrecisions.length];
        for (int i = 0; i < mDacsPrecisions.length; i++) {
            // This uses the same rule as getDacMaxValue, computed for every DAC; for example,
            // precisions {8, 14} give {255, 16383}.
            mMaxValues[i] = ((1 << mDacsPrecisions[i]) - 1);
        }
        return (mMaxValues);
    }

    /**
     * Gets applied Pixelman device index.
     *
     * @return Device index where DAC values are handled.
     */
    public int getDevID() {
        return (mDevID);
    }

    /**
     * Gets the count of chips which can be get or set.
     *
     * @return Number of chips
     */
    public int getChipCount() {
        return (mNumberOfChips);
    }

    /**
     * Enumeration to hold information about type of the request.
     */
    public enum DacRequestType {

        /**
         * Setting DAC values to Pixelman.
         */
        SET,
        /**
         * Reloading DAC values from Pixelman.
         */
        GET
    };

    /**
     * Interface for handling call after successfully get or set operation.
     */
    public interface DacsCallback {

        /**
         * Callback function which is called after DAC get or set.
         *
         * @param dacsObj Object which is the source of the call.
         * @param type Type of the request (get or set).
         * @param chipIndex Index of the chip, or -1 if all chips are affected.
         */
        public void dacsCallback(DACs dacsObj, DacRequestType type, int chipIndex);
    }

    /**
     * This is one queued request. Chip -1 means all chips, and cb may be null.
     */
    private static class DACsItem {

        DACs object;
        int chipNumber;
        DacRequestType type;
        DacsCallback cb;

        /**
         * Simple constructor.
         *
         * @param object DACs object for this item.
         * @param type Type of the item request.
         * @param chipNumber Index of chip to be accessed. If -1, all chips are used.
         * @param cb Callback object.
         */
        public DACsItem(DACs object, DacRequestType type, int chipNumber, DacsCallback cb) {
            this.object = object;
            this.type = type;
            this.chipNumber = chipNumber;
            this.cb = cb;
        }
    };
    /**
     * The list is static and shared by all instances and devices. Each item carries its own DACs
     * object, so the processor knows which instance to update.
     */
    private static List<DACsItem> mDacsRequests = Collections.synchronizedList(new ArrayList<DACsItem>());
    private static boolean mCallbacksRegistered = false;
    private static PixelmanFuncsInterface mStatFuncs = SharedFuncs.getPixelmanFuncs();

    private static void addDacRequest(DacRequestType type, DACs object, int chipNumber, DacsCallback cb) {

        // Callback registration happens lazily, on the first queued request, and only once for the
        // whole class.
        if (!mCallbacksRegistered) {
            registerCallbacks();
            mCallbacksRegistered = true;
        }
        mDacsRequests.add(new DACsItem(object, type, chipNumber, cb));
    }

    private static void processDacRequests(int devId) {
        // must be locked, so everything must be called from this static class

        boolean[] locked = new boolean[1];
        // A timeout of 0 means no waiting. If another holder has the device, nothing is processed
        // and the requests stay queued for the next completion event.
        int ret = mStatFuncs.mpxCtrlTryLockDevice(devId, locked, 0);
        if (!locked[0] || (ret != 0)) {
            return;
        }
        try {
            // Only requests for devId are handled and removed. Requests for other devices stay in
            // the shared list until their own device reports completion.
            for (Iterator<DACsItem> it = mDacsRequests.iterator(); it.hasNext();) {
                DACsItem dacs = it.next();
                // support for multiple devices, process just call for this device id
                if (dacs.object.getDevID() == devId) {
                    if (dacs.type == DacRequestType.GET) {
                        if (dacs.chipNumber == -1) {
                            for (int i = 0; i < dacs.object.mNumberOfChips; i++) {
                                // Queued work runs with timeout 0, so a failure here never adds a
                                // new request to the list being iterated.
                                dacs.object.getFromDevice(i, 0, dacs.cb);
                            }
                        } else {
                            dacs.object.getFromDevice(dacs.chipNumber, 0, dacs.cb);
                        }
                    } else {
                        if (dacs.chipNumber == -1) {
                            dacs.object.setAllChipsToDevice(0, dacs.cb);
                        } else {
                            dacs.object.setToDevice(dacs.chipNumber, 0, dacs.cb);
                        }
                    }
                    // The item is removed whether or not the device call succeeded. A failed
                    // queued request is not retried.
                    it.remove();
                }
            }
        } finally {
            // The lock taken above is always released, even if a queued call throws.
            mStatFuncs.mpxCtrlReleaseDevice(devId);
        }
    }

    /**
     * Callback method called when acquisition is completed.
     *
     * @param devId Id of device calling this callback.
     */
    public static void onAcqCompl(int devId) {
        // The list is checked first so that an empty queue never tries to lock the device after
        // each acquisition.
        if (mDacsRequests.isEmpty()) {
            return;
        }

        processDacRequests(devId);
    }

    /**
     * Callback method called when series acquisition is completed.
     *
     * @param devId Id of device calling this callback.
     */
    public static void onAcqSerCompl(int devId) {
        // The list is checked first so that an empty queue never tries to lock the device.
        if (mDacsRequests.isEmpty()) {
            return;
        }

        processDacRequests(devId);
    }

    private static void registerCallbacks() {

        PixelmanFuncsInterface funcs = SharedFuncs.getPixelmanFuncs();
        // register handler for onshot acquisition
        funcs.registerCallback("mpxctrl", "AcqCompleted", new CallbackFuncInterface() {
            @Override
            public void callbackFunction(long callbackParam, long userData) {
                // callbackParam carries the device id and is narrowed to int to match getDevID().
                DACs.onAcqCompl((int) callbackParam);
            }
        }, 0);
        // register handler for automatic acquisition ending
        funcs.registerCallback("mpxctrl", "AcqSerCompleted", new CallbackFuncInterface() {
            @Override
            public void callbackFunction(long callbackParam, long userData) {
                DACs.onAcqSerCompl((int) callbackParam);
            }
        }, 0);
    }

    private boolean initialize(int devID) {

        mDevID = devID;
        DevInfo devInfo = new DevInfo();
        if (mFuncs.mpxCtrlGetDevInfo(mDevID, devInfo) != 0) {
            return false;
        }
        mNumberOfChips = devInfo.numberOfChips;
        // Names must load first because they set mDacsCount, which loadValues and the arrays below
        // depend on.
        if (!loadNames()) {
            return false;
        }
        // The lists are filled with nulls so that set(i, ...) in loadValues and getAnalogValues
        // has an existing index to replace.
        mAnalogValues = new ArrayList<double[]>(mNumberOfChips);
        mChangedChips = new boolean[mNumberOfChips];
        mDacsValues = new ArrayList<short[]>(mNumberOfChips);
        for (int i = 0; i < mNumberOfChips; i++) {
            mAnalogValues.add(null);
            mDacsValues.add(null);
            mChangedChips[i] = false;
        }
        // Initial values come from the device, so the stored arrays are never null after a
        // successful create().
        if (!loadValues()) {
            return false;
        }
        // External DAC data is also required; a failure here makes create() return null.
        if (!loadExtDacIndexAndValue()) {
            return false;
        }

        return true;
    }

    /**
     * Load names of DACs from Pixelman.
     *
     * @return True when names are loaded successfully.
     */
    private boolean loadNames() {

        StringArrayRef names = new StringArrayRef();
        IntArrayRef precisions = new IntArrayRef();
        int[] size = new int[1];
        boolean[] success = new boolean[1];
        // The lock is tried without waiting, so create() returns null while the device is held
        // elsewhere.
        int rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
        if (rc != 0 || !success[0]) {
            return false;
        }
        try {
            if (mFuncs.mpxCtrlGetDACsNames(mDevID, names, precisions, size) != 0) {
                // The lock is released on every exit path before returning.
                mFuncs.mpxCtrlReleaseDevice(mDevID);
                return (false);
            }
            // Arrays.asList gives a fixed-size list backed by the array. getDacNames returns this
            // list itself, so add or remove throws and set changes it for this instance.
            mDacsNames = Arrays.asList(names.array);
            // The array is kept as returned, and getDacPrecisions hands out this same array.
            mDacsPrecisions = precisions.array;
            mDacsCount = size[0];
        } catch (Exception ex) {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
            return (false);
        }
        mFuncs.mpxCtrlReleaseDevice(mDevID);

        return (true);
    }

    /**
     * Loads values of DACs from Pixelman.
     *
     * @return True if data are loaded successfully.
     */
    private boolean loadValues() {

        int rc;
        boolean[] success = new boolean[1];
        // lock device without waiting
        rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
        if (rc != 0 || !success[0]) {
            return false;
        }
        try {
            // The buffer holds every chip at once because chip -1 below requests all chips in one
            // read.
            short[] dacValues = new short[mDacsCount * mNumberOfChips];
            // take values from all chips
            rc = mFuncs.mpxCtrlGetDACs(mDevID, dacValues, mNumberOfChips * mDacsCount, -1);
            if (rc != 0) {
                mFuncs.mpxCtrlReleaseDevice(mDevID);
                return false;
            }
            for (int i = 0; i < mNumberOfChips; i++) {
                // Each chip receives its own slice of the flat buffer. For example, with 14 DACs,
                // chip 1 gets entries 14 to 27.
                mDacsValues.set(i, Arrays.copyOfRange(dacValues, mDacsCount * i, mDacsCount * (i + 1)));
            }
        } catch (Exception ex) {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
            return false;
        }
        mFuncs.mpxCtrlReleaseDevice(mDevID);
        return (true);

    }

    /**
     * Gets external DAC-related values out of Pixelman. This values can be used for additional thre setting (for example when threshold is set on the
     * external DAC on Tigers).
     *
     * @return True when method gets values successfully .
     */
    public boolean loadExtDacIndexAndValue() {

        int[] extDacIndex = new int[1];
        double[] extDacvalue = new double[1];
        boolean[] success = new boolean[1];

        // The lock is tried without waiting, so this fails while the device is busy.
        int rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
        if (rc != 0 || !success[0]) {
            return (false);
        }
        try {
            if (mFuncs.mpxCtrlGetExtDAC(mDevID, extDacIndex, extDacvalue) != 0) {
                mFuncs.mpxCtrlReleaseDevice(mDevID);
                return (false);
            }
            // Both fields are updated only after a successful read.
            mExtDacIndex = extDacIndex[0];
            mExtDacValue = extDacvalue[0];
        } catch (Exception ex) {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
            return (false);
        }
        mFuncs.mpxCtrlReleaseDevice(mDevID);

        return (true);
    }

    /**
     * Sets actual DAC values to Pixelman device for the specific chip.
     *
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue. Can be null; then no notification occurs.
     * @return True if data are set successfully or the request is queued.
     */
    private boolean setToDevice(int chip, long timeout, DacsCallback cb) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        int rc;
        boolean[] success = new boolean[1];
        // Long.MAX_VALUE is WAIT_FOR_DEVICE. In that mode the lock is only tried, never waited
        // for. If the device is busy, the write is queued and true is returned even though nothing
        // has reached the device yet.
        if (timeout == Long.MAX_VALUE) {
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
            // place set to queue
            if (rc != 0 || !success[0]) {
                // The queued request keeps this instance and reads mDacsValues only when it runs.
                // A later setDAC before the next acquisition ends is therefore sent too, not the
                // values as they were at queue time.
                addDacRequest(DacRequestType.SET, this, chip, cb);
                return (true);
            }
        } else {
            // lock device, waiting up to timeout
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, timeout);
            // Lock failure within the timeout returns false and nothing is queued.
            if (rc != 0 || !success[0]) {
                return false;
            }
        }
        try {
            // The per-chip array stored in this instance is passed as is, with mDacsCount entries,
            // for the one chip index.
            rc = mFuncs.mpxCtrlSetDACs(mDevID, mDacsValues.get(chip), mDacsCount, chip);
            if (rc != 0) {
                return (false);
            }
        } finally {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
        }
        // The changed flag is cleared only after a successful write. On a non-zero return code the
        // method leaves before this line, so setDACs(true) will try the chip again.
        mChangedChips[chip] = false;
        if (cb != null) {
            cb.dacsCallback(this, DacRequestType.SET, chip);
        }

        return (true);
    }

    /**
     * Sets actual DAC values to Pixelman device for all chips.
     *
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue. Can be null; then no notification occurs.
     * @return True if data are set successfully or the request is queued.
     */
    private boolean setAllChipsToDevice(long timeout, DacsCallback cb) {

        int rc;
        boolean[] success = new boolean[1];
        // This follows the same queue-or-wait rule as setToDevice. A queued request uses chip -1,
        // so it is processed again through setAllChipsToDevice.
        if (timeout == Long.MAX_VALUE) {
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
            // place set to queue
            if (rc != 0 || !success[0]) {
                addDacRequest(DacRequestType.SET, this, -1, cb);
                return (true);
            }
        } else {
            // lock device, waiting up to timeout
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, timeout);
            if (rc != 0 || !success[0]) {
                return false;
            }
        }
        try {
            // This is the flat layout for all chips: chip i occupies entries mDacsCount*i up to
            // mDacsCount*(i+1)-1. For example, 3 chips with 14 DACs give 42 shorts, and chip 2
            // starts at 28.
            short[] dacValues = new short[mDacsCount * mNumberOfChips];
            // take values from all chips
            for (int i = 0; i < mNumberOfChips; i++) {
                System.arraycopy(mDacsValues.get(i), 0, dacValues, mDacsCount * i, mDacsCount);
            }
            // Chip index -1 writes every chip in one call. The length must equal mNumberOfChips *
            // mDacsCount, matching the layout built above.
            rc = mFuncs.mpxCtrlSetDACs(mDevID, dacValues, dacValues.length, -1);
            if (rc != 0) {
                return (false);
            }
        } finally {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
        }
        // All flags are cleared because every chip was just written in one call.
        for (int i = 0; i < mChangedChips.length; i++) {
            mChangedChips[i] = false;
        }
        if (cb != null) {
            cb.dacsCallback(this, DacRequestType.SET, -1);
        }

        return (true);
    }

    /**
     * Gets current DAC values from Pixelman device for the selected chip.
     * This method is used once (for a chip) or many times (for all chips) as a request from API call. Pixelman device must be locked 
     * to read the values.
     *
     * @param chip Chip index, from 0 to getChipCount()-1.
     * @param timeout Timeout for locking device. If the device cannot be locked,
     * false is returned; with WAIT_FOR_DEVICE the request is placed into queue
     * instead and is executed when next acquisition ends. Beware of queue overloading!
     * @param cb Callback function for getting notification after processing of
     * the call in the device queue.
     * @return True if data are loaded successfully or the request is queued.
     */
    private boolean getFromDevice(int chip, long timeout, DacsCallback cb) {

        if (chip < 0 || chip > mNumberOfChips) {
            throw new IndexOutOfBoundsException("Chip index (" + chip + ") is out of range (0 - " + (mNumberOfChips - 1) + "");
        }
        int rc;
        boolean[] success = new boolean[1];
        // This follows the same queue-or-wait rule as setToDevice. A queued read returns true
        // without changing the stored values.
        if (timeout == Long.MAX_VALUE) {
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, 0);
            // place get to queue
            if (rc != 0 || !success[0]) {
                addDacRequest(DacRequestType.GET, this, chip, cb);
                return (true);
            }
        } else {
            // lock device, waiting up to timeout
            rc = mFuncs.mpxCtrlTryLockDevice(mDevID, success, timeout);
            if (rc != 0 || !success[0]) {
                return false;
            }
        }
        try {
            short[] dacValues = new short[mDacsCount];
            rc = mFuncs.mpxCtrlGetDACs(mDevID, dacValues, mDacsCount, chip);
            if (rc != 0) {
                return (false);
            }
            // The stored array for the chip is replaced, not filled in place. It is only replaced
            // when the read returned 0, so a failed read keeps the old values.
            mDacsValues.set(chip, dacValues);
        } finally {
            mFuncs.mpxCtrlReleaseDevice(mDevID);
        }
        if (cb != null) {
            cb.dacsCallback(this, DacRequestType.GET, chip);
        }
        return (true);
    }
}
