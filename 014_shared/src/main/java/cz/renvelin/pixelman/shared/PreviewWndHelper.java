package cz.renvelin.pixelman.shared;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.BOOL;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;
import cz.renvelin.pixelman.shared.buffersutils.U32;

/**
 * Static helper for the plugin/preview window API. Defers to the
 * {@code PixelmanFuncsInterface} injected via {@link #initialize}, packing
 * arguments with {@link cz.renvelin.pixelman.shared.buffersutils} and calling the
 * shared preview plugin by name.
 */
public class PreviewWndHelper {
    /**
     * The function calls below are addressed to this plugin by name, so it must match the name the
     * preview plugin registers.
     */
    public static final String PREVIEW_PLLUGIN_NAME = "jpreview"; /// name of the preview plugin

    private static PixelmanFuncsInterface mFuncs = null;

    /** Stores the Pixelman function interface used by subsequent FuncItem calls. */
    public static void initialize(PixelmanFuncsInterface funcsInterface){
        mFuncs = funcsInterface;
    }

    /**
     * Creates a new preview window.
     *
     * @param width   window width
     * @param height  window height
     * @param destroyOnClose destroy the window when the user closes it
     * @param iniFileName ini file name
     * @param previewID output preview window ID
     * @return Pixelman function return code, -1000 if not initialized
     */
    public static int createPreview(int width, int height, boolean destroyOnClose, String iniFileName, int[] previewID){
        // -1000 means initialize was never called or was given null; previewID is left unchanged.
        if (mFuncs == null) return -1000;

        // Argument order and types must match what PrevWndCreate expects, since the buffer is
        // packed by position.
        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(width)),
                new U32(Long.valueOf(height)),
                new BOOL(destroyOnClose),
                new STRING(iniFileName)});

        Parameters paramOut = new Parameters(new AbstractParameter[] {
                new U32()});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndCreate", paramIn.getBuffer(),
                paramOut.getBuffer());


        // The unsigned 32-bit ID is narrowed to int, so values above Integer.MAX_VALUE become
        // negative. It is read even when res reports failure, so check res first.
        previewID[0] = (int)(paramOut.getParams()[0].getU32());
        return res;
    }

    /** Creates a new preview window for a specific device. */
    public static int createPreviewDevID(int devID, boolean destroyOnClose, String iniFileName, int[] previewID){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new I32(Integer.valueOf(devID)),
                new BOOL(destroyOnClose),
                new STRING(iniFileName)});

        Parameters paramOut = new Parameters(new AbstractParameter[] {
                new U32()});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndCreateDevID", paramIn.getBuffer(),
                paramOut.getBuffer());

        // Read whether or not the call succeeded; trust previewID[0] only when res reports
        // success.
        previewID[0] = (int)(paramOut.getParams()[0].getU32());
        return res;
    }

    /** Destroys a preview window. */
    public static int destroyPreview(int previewID){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID))});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndDestroy", paramIn.getBuffer(),
                null);

        return res;
    }

    /**
     * Shows the given Pixelman frame in the preview window.
     *
     * @param previewID preview window ID
     * @param frameID Pixelman frame ID
     */
    public static int showMpxFrame(int previewID, int frameID){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID)),
                new U32(Long.valueOf(frameID))});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndShowMpxFrame", paramIn.getBuffer(),
                null);

        return res;
    }

    /** Sets the text in the window title bar. */
    public static int setTitle(int previewID, String title){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID)),
                new STRING(title)});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndSetTitle", paramIn.getBuffer(),
                null);

        return res;
    }

    /** Shows or hides the preview window. */
    public static int show(int previewID, boolean visibility){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID)),
                new BOOL(visibility)});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndShow", paramIn.getBuffer(),
                null);

        return res;
    }

    /** Checks whether the preview window is visible; the result is stored in {@code visible[0]}. */
    public static int isVisible(int previewID, boolean[] visible){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID))});

        Parameters paramOut = new Parameters(new AbstractParameter[] {
                new BOOL()});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndIsVisible", paramIn.getBuffer(),
                paramOut.getBuffer());

        // The BOOL output is read regardless of res; with a failed call it holds whatever the
        // buffer had.
        visible[0] = paramOut.getParams()[0].getBOOL();
        return res;
    }

    /** Checks whether the preview window with the given ID exists; the result is stored in {@code exists[0]}. */
    public static int exists(int previewID, boolean[] exists){
        if (mFuncs == null) return -1000;

        Parameters paramIn = new Parameters(new AbstractParameter[] {
                new U32(Long.valueOf(previewID))});

        Parameters paramOut = new Parameters(new AbstractParameter[] {
                new BOOL()});

        int res = mFuncs.callFuncItem(PREVIEW_PLLUGIN_NAME, "PrevWndExists", paramIn.getBuffer(),
                paramOut.getBuffer());

        // Same as isVisible: the output is read before the status is checked.
        exists[0] = paramOut.getParams()[0].getBOOL();
        return res;
    }
}
