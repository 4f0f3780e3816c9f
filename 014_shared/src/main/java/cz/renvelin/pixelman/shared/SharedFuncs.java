package cz.renvelin.pixelman.shared;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Global helpers used across the Pixelman Java plugins: shared version checks,
 * file name handling, geometry rotations, monitor/window utilities, OS detection
 * and icon loading.
 */
public class SharedFuncs {
    public static final int SHARED_VERSION_COMPILED = 19;  /// version of the shared.jar at the moment of compilation
    /**
     * A separate, non-final copy lets checkSharedVersion compare the version loaded at runtime
     * with the constant inlined into each plugin at compile time.
     */
    public static int SHARED_VERSION_RUNTIME = Integer.valueOf(SHARED_VERSION_COMPILED); /// version of the shared.jar at runtime
    public static final String PIXELMAN_ICON = "/resources/icon.png";
    private static Image mIcon;
    private static int[] mDataTypeSizes = null;

    /**
     * Public static field with no setter here; it stays null until assigned from outside.
     */
    public static PixelmanFuncsInterface mPixelmanFuncs = null;

    /**
     * Verifies that the runtime Shared.jar version matches the version used
     * to compile the plugin.
     *
     * @param compiledVersion shared version the plugin was compiled against
     * @param pluginName name used in error messages
     * @return {@code true} when versions match, otherwise {@code false}
     */
    public static boolean checkSharedVersion(int compiledVersion, String pluginName){
        // A mismatch shows a blocking modal dialog, so this must run where a GUI is available.
        if (SHARED_VERSION_RUNTIME != compiledVersion){
            JOptionPane.showMessageDialog(null, "Plugin \""+ pluginName + "\" was compiled with ver. " +
                    compiledVersion + " of Shared.jar. This version is: " + SHARED_VERSION_RUNTIME + ".\nPlease recompile the plugin.",
                    pluginName, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else
            return true;
    }

    public static PixelmanFuncsInterface getPixelmanFuncs(){
        return mPixelmanFuncs;
    }


    /**
     * Creates a file name based on basic file name and an index value
     *
     * Parameters:
     * @param baseName basic file name
     * @param index index value
     * @param digits how many digits to use for the index number
     * @param prefixDig string to write before index
     * @param sufixDig  string to write after index
     * @param maxLength limits file name length (0 means no limit)
     * @return file name with index
     */
    public static String getFileNameIdx(String baseName, int index,
                                        int digits, String prefixDig, String sufixDig, int maxLength)
    {
        // Null goes back unchanged; a null prefix or suffix is formatted as the text "null".
        if (baseName == null) return baseName;

        int extStartPos = baseName.lastIndexOf('.');
        int dirStartPos = baseName.lastIndexOf('/');

        // A backslash is only searched when there is no forward slash, so mixed separators use the
        // last "/".
        if (dirStartPos == -1)
            dirStartPos = baseName.lastIndexOf('\\');

        // A dot that comes before the last directory separator belongs to a folder name, so the
        // extension is dropped, e.g. "a.b/c" has no extension.
        if (dirStartPos > extStartPos) extStartPos = 0;

        String ext = "";
        // A leading dot (position 0), as in ".cfg", counts as having no extension.
        if (extStartPos > 0)
        {
            ext = baseName.substring(extStartPos);
            baseName = baseName.substring(0, extStartPos);
        }

        // With digits > 0 the index is zero-padded, e.g. base "run.txt", digits 3, index 7, prefix
        // "_", empty suffix gives "run_007.txt". With digits 0 the index is left out. A negative
        // digits value makes String.format throw.
        String format = digits > 0 ? "%s%s%0" + digits + "d%s" : "%s%s%s";
        String fileName;
        if (digits == 0)
            fileName = String.format(format, baseName, prefixDig, sufixDig) + ext;
        else
            fileName = String.format(format, baseName, prefixDig, Integer.valueOf(index), sufixDig) + ext;
        // Truncation can cut off the extension too, because it is applied after the extension is
        // appended.
        if ((maxLength > 0) && (fileName.length() > maxLength))
            fileName = fileName.substring(0, maxLength);

        return fileName;
    }

    /**
     * Counts the decimal digits of {@code number}
     * @param number number to be tested
     * @return number of digits (for number <= 0 returns 1)
     */
    public static int getDigitsCount(int number)
    {
        // For example 1000 gives log10 = 3, so 4 digits. Zero and negative numbers give 1, so a
        // minus sign is not counted.
        return (number > 0 ? (int)Math.log10(number)+1 : 1);
    }

    /**
     * Returns the current time in milliseconds
     *
     * @return current time in milliseconds
     */
    public static long getPreciseTime(){
        return System.currentTimeMillis();
    }

    /**
     * Gets the parent path of the given full path (with file name)
     *
     * @param fileName full path plus file name
     * @return parent path
     */
    public static String getFilePath(String fileName) {
        if ((fileName == null) || fileName.equals("")) return fileName;

        return new File(fileName).getParent();
    }

    /**
     * Gets file name without path
     *
     * @param filePath file path plus file name
     * @return file name
     */
    public static String getFileNameFromPath(String filePath){
        if ((filePath == null) || filePath.equals("")) return filePath;

        return new File(filePath).getName();
    }

    /**
     * Waits in thread for some time, waking up periodically to check an abort condition
     *
     * @param seconds     wait time in seconds
     * @param abortFlag   variable to check at each wake-up
     * @param abortValue  when abortFlag[0] equals this value, the waiting ends
     */
    public static void waitThread(double seconds, int[] abortFlag, int abortValue)
    {
        // Fractional seconds are truncated to whole milliseconds. The flag is polled every 10 ms,
        // so the abort delay is about 10 ms.
        long dateOut = SharedFuncs.getPreciseTime() + (long)(seconds*1000);
        while (dateOut > SharedFuncs.getPreciseTime()){
            if (abortFlag[0] == abortValue) return;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption ends the wait early and the interrupt flag is not restored.
                return;
            }
        }
    }

    /**
     * Internal file writing modes (MpxIO flags) in order in which they are in the combo box
     * "0,1,2,3,4,5,6"
     *
     * Parameters:
     * @param index 0 - ASCII matrix<br>
     * 1 - ASCII [X,C]<br>
     * 2 - ASCII [X,Y,C]<br>
     * 3 - Binary matrix<br>
     * 4 - Binary [X,C]<br>
     * 5 - Binary [X,Y,C]<br>
     * 6 - No file<br>
     * @return file writing flags, 0 for an index out of range
     */
    public static int getFileFlagsFromIndex(int index)
    {
        // The order must match getGuiFileOutputTypeList and be reversible by
        // getIndexFromFileFlags; indexes outside 0-6 give 0.
        int[] FILE_FLAGS = {2, 8194, 4098, 1, 8193, 4097, 32768};

        if ((index >= FILE_FLAGS.length) || (index < 0))
            return 0;
        else
            return FILE_FLAGS[index];
    }

    /**
     * Converts MpxIO flags to binary/text, sparse/non mode choice in combo box
     *
     * Parameters
     * @param flags MpxIO flags
     * @return combo box index<br>
     *    0 - ASCII matrix<br>
     *    1 - ASCII [X,C]<br>
     *    2 - ASCII [X,Y,C]<br>
     *    3 - Binary matrix<br>
     *    4 - Binary [X,C]<br>
     *    5 - Binary [X,Y,C]<br>
     *    6 - No file<br>
     */
    public static int getIndexFromFileFlags(int flags)
    {
        // The no-file bit wins over all others. Bit 1 selects binary; 0x2000 [X,C] is tested
        // before 0x1000 [X,Y,C].
        if ((flags & 0x8000) != 0) return 6;
        else if ((flags & 1) != 0)
        {
            if ((flags & 0x2000) != 0) return 4;
            else if ((flags & 0x1000) != 0) return 5;
            return 3;
        }
        else
        {
            if ((flags & 0x2000) != 0) return 1;
            else if ((flags & 0x1000) != 0) return 2;
            return 0;
        }
    }

    /**
     * Gets a file extension from the file name
     *
     * @param fileName file name
     * @return file extension (without dot) or empty string if no extension exists
     */
    public static String getFileExt(String fileName)
    {
        if ((fileName == null) || (fileName.equals(""))) return "";

        // Only '/' is treated as a separator, so in a backslash path a dot in a folder name can be
        // taken as the extension.
        int dotPos = fileName.lastIndexOf('/');
        int extPos = fileName.lastIndexOf('.');

        if (extPos > dotPos)
            return fileName.substring(extPos  + 1);
        else
            return "";
    }

    /**
     * Gets a file name without extension from full file name
     *
     * @param fileName file name whith extension and full path
     * @return file name without extension (without dot), or empty string if no extension exists
     */
    public static String getFileNameWithoutExt(String fileName)
    {
        if ((fileName == null) || (fileName.equals(""))) return "";

        int dotPos = fileName.lastIndexOf('/');
        int extPos = fileName.lastIndexOf('.');

        // Unlike the Javadoc, a name with no extension returns "" and not the name itself.
        if (extPos > dotPos)
            return fileName.substring(0, extPos);
        else
            return "";
    }

    /**
     * Returns a string corresponding to the Medipix type
     *
     * @param mpxType Medipix type
     * @return type of pixel detector in human-readable form
     */
    public static String getMpxTypeString(int mpxType)
    {
        switch (mpxType) {
            case 1:
                return "Medipix";
            case 2:
                return "Medipix MXR";
            case 3:
                return "Timepix";
            case 4:
                return "Medipix 3";
            case 5:
                return "Medipix 3 RX";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns a list of available file output formats (to write to file in GUI)
     *
     * @return Array with names of file formats
     */
    public static String[] getGuiFileOutputTypeList()
    {
        return new String[] {"ASCII Matrix", "ASCII [X,C]", "ASCII [X,Y,C]",
                "Binary matrix", "Binary [X,C]", "Binary [X,Y,C]", "No file"};
    }

    /**
     * Tells if the platform is Windows OS
     * @return true is Windows
     */
    public static boolean isWindows() {
        // Substring matching: "darwin" also contains "win", so macOS names containing it would
        // make this true.
        String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("win") >= 0);
    }

    /**
     * Tells if the platform is Mac OS
     * @return true is Mac
     */
    public static boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("mac") >= 0);
    }

    /**
     * Tells if the platform is Linux OS
     * @return true is Linux
     */
    public static boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("linux") >= 0);
    }


    /**
     * Returns full library path with platform-dependent prefix to library name
     * @param libDirectory directory with the library file
     * @param libName name of the library
     * @return platform-dependent full path to the library
     */
    public static String getLibraryPlatformPath(String libDirectory, String libName){
        // Non-Windows always gets the "lib" prefix and ".so", including macOS.
        if (isWindows()) return libDirectory + "/" + libName + ".dll";
        else
            return libDirectory + "/lib" + libName + ".so";
    }

    /**
     * Prints the current call stack to the standard output
     */
    public static void showCallStack(){
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        System.out.println("### StackTrace:");

        // Skips getStackTrace and showCallStack so output starts at the caller.
        int level = 2;

        for (int i = level; i < stackTraceElements.length; i++) {
            final StackTraceElement ste = stackTraceElements[i];
            final String classname = ste.getClassName();
            final String methodName = ste.getMethodName();
            final int lineNumber = ste.getLineNumber();

            System.out.println("    "+classname+"."+methodName+":"+lineNumber);
        }
    }

    /**
     * Returns class.method:lineNumber of the caller of the function which called whoCalledMe
     */
    public static String whoCalledMe(){
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 4 skips getStackTrace, whoCalledMe, its caller and that method's caller. This
        // throws if the stack is shallower than 5 frames.
        final StackTraceElement ste = stackTraceElements[4];
        final String classname = ste.getClassName();
        final String methodName = ste.getMethodName();
        final int lineNumber = ste.getLineNumber();
        return classname+"."+methodName+":"+lineNumber;
    }

    /**
     * Rotates a frame matrix by 90 deg
     *
     * @param clockwise true for clockwise rotation, false for CCW
     * @param data   frame data matrix
     * @param width  frame width
     * @param height frame height
     */
    public static void rotate90(boolean clockwise, int[] data, int width, int height){
        int size = width * height;
        // Needs a full-size buffer because rotating in place would overwrite pixels still to be
        // read. The result is height wide and width tall, so the caller must swap the dimensions.
        int[] tmp = new int[size];
        int posInNew, incNew;

        if (!clockwise){
            posInNew = 0;
            incNew = 1;
        }
        else{
            posInNew = size - 1;
            incNew = -1;
        }

        // Source columns are read from right to left, top to bottom. Counter-clockwise fills the
        // result forward, clockwise fills it backward. For example, a 2x1 frame [a,b] becomes
        // [b,a] counter-clockwise.
        for (int i = width - 1; i >= 0; i--)
        {
            int pos = i;
            for (int j = 0; j < height; j++)
            {
                tmp[posInNew] = data[pos];
                posInNew += incNew;
                pos += width;
            }
        }

        System.arraycopy(tmp, 0, data, 0, size);
    }

    /**
     * Rotates a frame matrix by 180 deg
     *
     * @param data frame data matrix
     * @param size number of pixels in frame
     */
    public static void rotate180(int[] data, int size){
        int tmp;
        // Reversing the whole pixel array is the same as a 180-degree rotation; with an odd size
        // the middle pixel stays put.
        for (int i = 0; i < size/2; i++){
            tmp = data[i];
            int idx = size - 1 - i;
            data[i] = data[idx];
            data[idx] = tmp;
        }
    }

    /**
     * Mirrors the frame matrix
     *
     * @param data frame data matrix
     * @param width frame width
     * @param height frame height
     * @param alongY     if true, reverses each row (mirrors around Y axis), otherwise reverses the row order (around X axis)
     */
    public static void mirror(int[] data, int width, int height, boolean alongY){
        int tmp;
        if (alongY)
        {
            for (int i = 0; i < height; i++)
            {
                int pos1 = i*width;
                int pos2 = (i+1)*width-1;
                // width/2 swaps leave the middle column alone when the width is odd.
                for (int j = 0; j < width/2; j++)
                {
                    tmp = data[pos1];
                    data[pos1] = data[pos2];
                    data[pos2] = tmp;
                    pos1++;
                    pos2--;
                }
            }
        }
        else
        {
            // height/2 row swaps leave the middle row alone when the height is odd.
            for (int i = 0; i < height/2; i++)
            {
                int pos1 = i*width;
                int pos2 = (height-i-1)*width;
                for (int j = 0; j < width; j++)
                {
                    tmp = data[pos1];
                    data[pos1] = data[pos2];
                    data[pos2] = tmp;
                    pos1++;
                    pos2++;
                }
            }
        }
    }

    /**
     * Rotates a frame matrix
     *
     * @param angle rotation angle in degrees (0, 90, 180, 270, -90, -180, -270)
     * @param data   frame data matrix
     * @param width  frame width
     * @param height frame height
     * @return 0 when successful, -1 when the rotation angle is not supported
     */
    public static int rotate(int angle, int[] data, int width, int height){
        switch (angle){
            case 0:
                break;
            case 90:
            case -270:
                rotate90(true, data, width, height);
                break;
            case 180:
            case -180:
                rotate180(data, width * height);
                break;
            case 270:
            case -90:
                rotate90(false, data, width, height);
                break;
            default:
                // Only multiples of 90 from -270 to 270 are accepted; for example 360 returns -1
                // and leaves data untouched.
                return -1;
        }
        return 0;
    }

    /**
     * Loads Pixelman icon from resources and returns it as an Image object.<br>
     * Icon is loaded only once, later returns a cached icon.
     * @return Image object containing the Pixelman icon
     */
    public static Image getPixelmanIcon(){
        if (mIcon == null){
            try {
                // A failed load is logged and mIcon stays null, so every later call tries the load
                // again.
                mIcon = ImageIO.read(SharedFuncs.class.getResourceAsStream(PIXELMAN_ICON));
            } catch (Exception ex) { FileLogger.logException(ex); }
        }

        return mIcon;
    }

    /**
     * Returns size of the given data type in bytes
     * @param dataType int value of the data type
     * @return data type size in bytes
     */
    public static int getDataTypeSize(int dataType){
        // Accepts 13 but the table has only indexes 0-12, so 13 ends in
        // ArrayIndexOutOfBoundsException.
        if ((dataType < 0) || (dataType > 13))
            throw new IllegalArgumentException();
        // The sizes are filled lazily from native code on first use; the check and the fill are
        // not synchronized.
        if (mDataTypeSizes == null) {
            mDataTypeSizes = new int[13];
            for (int i = 0; i < 13; i++)
                mDataTypeSizes[i] = SharedFuncsNative.getDataTypeSize(i);
        }
        return mDataTypeSizes[dataType];
    }

    /**
     * Checks if the file name has an extension of one of the most common image formats
     * (<i>png</i>, <i>jpg</i>, <i>jpeg</i>, <i>tiff</i>, <i>tif</i> or <i>bmp</i>)
     * @param fileName  file name
     * @return <i>true</i> if the extension is a common image format, <i>false</i> if not
     */
    public static boolean isImageExt(String fileName){
        String ext = SharedFuncs.getFileExt(fileName).toLowerCase();

        return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("tiff") ||
                ext.equals("tif") || ext.equals("bmp");
    }

    /**
     * Sets icon image of the dialog to the Pixelman icon.<br>
     * Does nothing on platforms other than Windows.
     * @param dialog  dialog for which to set the icon
     */
    public static void setDialogIconImage(JDialog dialog){
        if (SharedFuncs.isWindows()){
            dialog.setIconImage(SharedFuncs.getPixelmanIcon());
        }
    }

    /**
     * Sets icon image of the frame to the Pixelman icon.<br>
     * Does nothing on platforms other than Windows.
     * @param frame  frame for which to set the icon
     */
    public static void setFrameIconImage(JFrame frame){
        if (SharedFuncs.isWindows()){
            frame.setIconImage(SharedFuncs.getPixelmanIcon());
        }
    }

    /**
     * Very similar to SwingUtilities.invokeAndWait, but executes the Runnable
     * immediately if it is called from the Swing thread.
     * @param runnable action to perform
     */
    public static void runInSwingThread(Runnable runnable){
        if (SwingUtilities.isEventDispatchThread()){
            // Running inline on the event dispatch thread avoids the deadlock invokeAndWait would
            // cause there. Exceptions from the runnable then reach the caller instead of being
            // logged.
            runnable.run();
        }
        else{
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception e) {
                FileLogger.logException(e);
            }
        }
    }

    /**
     * Very similar to SwingUtilities.invokeLater, but executes the Runnable
     * immediately if it is called from the Swing thread.
     * @param runnable action to perform
     */
    public static void runInSwingThreadWithoutWait(Runnable runnable){
        if (SwingUtilities.isEventDispatchThread()){
            runnable.run();
        }
        else{
            try {
                SwingUtilities.invokeLater(runnable);
            } catch (Exception e) {
                FileLogger.logException(e);
            }
        }
    }

    /**
     * Returns bounds of the monitor containing the given component
     * @param comp component for which to find monitor
     * @return monitor bounds
     */
    public static Rectangle getComponentMonitorBounds(Component comp){
        // Uses the component's location relative to its parent, so this is exact only for
        // top-level windows.
        return getPointMonitorBounds(comp.getLocation());
    }

    /**
     * Returns bounds of the monitor containing the given point
     * @param p point for which to find monitor
     * @return monitor bounds
     */
    public static Rectangle getPointMonitorBounds(Point p){
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        for (GraphicsDevice dev : gs) {
            Rectangle bounds = dev.getDefaultConfiguration().getBounds();
            if (bounds.contains(p)) {
                return bounds;
            }
        }
        // no monitor contains the point, fall back to the default screen size
        return new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
    }
}
