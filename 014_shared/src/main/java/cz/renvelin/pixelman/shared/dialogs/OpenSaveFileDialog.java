/*
 * Opens file pickers through three routes: a Swing JFileChooser, an AWT FileDialog, or a native
 * Windows dialog reached through SharedFuncsNative. The static mLastDirectory is shared by every
 * instance and call; the routes read it as the starting folder and update it after a choice.
 * Overloads taking one filter wrap it in an array, and the JFileChooser calls all end in the
 * private showDialog. That method installs the filters, selects the first one, and appends the
 * selected filter's extension when the chosen name is rejected. The instance methods reuse one
 * chooser, so getSelectedFileFilter can report the filter picked in the last show.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.gui.ExtFileFilter;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * This class allows to show and initialize open/save file dialog
 * (based on JFileChooser)
 */
public class OpenSaveFileDialog {

    /** common file filters */
    public static final FileFilter ASCII_MATRIX = new ExtFileFilter("ASCII matrix (*.txt)", ".txt");
    /**
     * Shares the .txt extension and differs only in description, so callers tell the formats apart
     * through getSelectedFileFilter.
     */
    public static final FileFilter ASCII_MATRIX_SPARSEX = new ExtFileFilter("ASCII [X,C] (*.txt)", ".txt");
    public static final FileFilter ASCII_MATRIX_SPARSEXY = new ExtFileFilter("ASCII [X,Y,C] (*.txt)", ".txt");
    public static final FileFilter BINARY_MATRIX = new ExtFileFilter("Binary matrix (*.bin)", ".bin");
    public static final FileFilter BINARY_MATRIX_SPARSEX = new ExtFileFilter("Binary [X,C] (*.bin)", ".bin");
    public static final FileFilter BINARY_MATRIX_SPARSEXY = new ExtFileFilter("Binary [X,Y,C] (*.bin)", ".bin");
    /**
     * With an empty extension, appending it in showDialog leaves the file name unchanged.
     */
    public static final FileFilter ALL_FILES = new ExtFileFilter("All files (*.*)", "");
    public static final FileFilter MPX_CONFIG = new ExtFileFilter("Medipix Config files (*.mcf)", ".mcf");
    public static final FileFilter MPX_BINARY_CONFIG = new ExtFileFilter("Binary Pixel Configuration files (*.bpc)", ".bpc");
    public static final FileFilter ASCII_TEXT = new ExtFileFilter("ASCII text files (*.txt)", ".txt");
    public static final FileFilter FRAME_DESCRIPTION = new ExtFileFilter("Frame description files (*.dsc) ", ".dsc");
    public static final FileFilter PNG_FILE = new ExtFileFilter("PNG Image File (*.png) ", ".png");
    public static final FileFilter JPG_FILE = new ExtFileFilter("JPEG Image File (*.jpg) ", ".jpg");
    public static final FileFilter TIFF_FILE = new ExtFileFilter("TIFF Image File (*.tiff) ", ".tiff");
    public static final FileFilter BMP_FILE = new ExtFileFilter("BMP Image File (*.bmp) ", ".bmp");
    public static final FileFilter JAR_FILE = new ExtFileFilter("Java Plugin (*.jar) ", ".jar");
    public static final FileFilter SO_FILE = new ExtFileFilter("C++ Plugin (*.so) ", ".so");
    //common filters
    public static final FileFilter[] MPX_CONFIG_FILTER = {MPX_CONFIG, ALL_FILES};
    public static final FileFilter[] MPX_BINARY_FILTER = {MPX_BINARY_CONFIG, ALL_FILES};
    public static final FileFilter[] MPX_ASCII_FILTER = {ASCII_TEXT, ALL_FILES};
    public static final FileFilter[] MPX_FRAMEDSC_FILTER = {FRAME_DESCRIPTION, ALL_FILES};
    public static final FileFilter[] IMAGE_FILES = {PNG_FILE, JPG_FILE, TIFF_FILE, BMP_FILE, ALL_FILES};
    /**
     * ASCII_MATRIX is listed first so it is the preselected filter.
     */
    public static final FileFilter[] IMAGE_ASCII_FILES = {ASCII_MATRIX, JPG_FILE, TIFF_FILE, BMP_FILE, PNG_FILE, ALL_FILES};

    /**
     * Reused by every show on this instance; filters added by earlier calls stay in its list.
     */
    private JFileChooser mDialog = new JFileChooser();
    /**
     * Static, so all instances and static calls share one remembered folder.
     */
    private static String mLastDirectory;

    /**
     * Also stores the folder as mLastDirectory, which showDialog applies to the chooser again
     * before showing it.
     */
    public void setCurrentDirectory(String directory) {
        if (mDialog != null) {
            mDialog.setCurrentDirectory(new File(directory));
        }
        mLastDirectory = directory;
    }

    public static String getLastDirectory() {
        return mLastDirectory;
    }

    public JFileChooser getDialog() {
        return mDialog;
    }

    public static void setLastDirectory(String directory) {
        mLastDirectory = directory;
    }

    /**
     * Show dialog
     *
     * @param openDialog true=open dialog, false=save dialog
     * @param parent parent component
     * @param title window title
     * @param filter file filter
     * @return selected filename or null
     */
    public String show(boolean openDialog, Component parent, String title, FileFilter filter) {
        return show(openDialog, parent, title, new FileFilter[]{filter});
    }

    /**
     * Show dialog
     *
     * @param openDialog true=open dialog, false=save dialog
     * @param parent parent component
     * @param title window title
     * @param filters file filters
     * @return selected filename or null
     */
    public String show(boolean openDialog, Component parent, String title, FileFilter[] filters) {
        // Goes through the instance chooser rather than a fresh one, keeping its selected filter
        // afterwards.
        return showDialog(mDialog, openDialog, parent, title, filters);
    }

    public FileFilter getSelectedFileFilter() {
        return mDialog.getFileFilter();
    }

    public static String showDialog(boolean openDialog, Component parent, String title, FileFilter filter) {
        return showDialog(openDialog, parent, title, new FileFilter[]{filter});
    }

    /**
     * Starts in mLastDirectory, which is null until some dialog has recorded a folder.
     */
    public static String showDialogNative(boolean openDialog, Component parent, String title, FileFilter filter) {
        return showDialogNative(openDialog, parent, title, new FileFilter[]{filter}, mLastDirectory);
    }

    public static String showDialogNative(boolean openDialog, Component parent, String title, FileFilter[] filters) {
        return showDialogNative(openDialog, parent, title, filters, mLastDirectory);
    }

    /**
     * A fresh chooser each call, so no filters carry over between calls.
     */
    public static String showDialog(boolean openDialog, Component parent, String title, FileFilter[] filters) {
        JFileChooser dialog = new JFileChooser();
        return showDialog(dialog, openDialog, parent, title, filters);
    }

    public static String showDialog(boolean openDialog, Component parent, String title, FileFilter filter, String startDirectory) {
        return showDialog(openDialog, parent, title, new FileFilter[]{filter}, startDirectory);
    }

    public static String showDialogNative(boolean openDialog, Component parent, String title, FileFilter filter, String startDirectory) {
        return showDialogNative(openDialog, parent, title, new FileFilter[]{filter}, startDirectory);
    }

    /**
     * Shows open or save disk file dialog of preferred style
     * (native dialog on Windows, JFileChooser elsewhere)
     *
     * @return selected filename or null
     */
    public static String showDialog(boolean openDialog, Component parent, String title, FileFilter[] filters, String startDirectory) {
        // The Windows route ignores parent and uses the native dialog.
        if (SharedFuncs.isWindows()) {
            return showDialogWindows(openDialog, title, filters, startDirectory);
        } else {
            JFileChooser dialog = new JFileChooser();
            // The private showDialog replaces this folder with mLastDirectory when that is
            // non-null, so startDirectory applies only before any folder is remembered.
            dialog.setCurrentDirectory(new File(startDirectory));
            return showDialog(dialog, openDialog, parent, title, filters);
        }
    }

    /**
     * Shows open or save disk file dialog using AWT FileDialog
     *
     * @return selected filename or null
     */
    public static String showDialogNative(boolean openDialog, Component parent, String title, FileFilter[] filters, String startDirectory) {
        // Owned by no frame; parent is not used.
        FileDialog dlg = new FileDialog((Frame) null, title, openDialog ? FileDialog.LOAD : FileDialog.SAVE);
        dlg.setDirectory(startDirectory);
        final FileFilter[] theFilters = filters;
        // Accepts a name if any filter accepts it; only the bare name is tested, and dir is
        // ignored.
        dlg.setFilenameFilter(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (FileFilter filter : theFilters) {
                    if (filter.accept(new File(name))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // FileDialog is modal, so this returns after the user closes it.
        dlg.setVisible(true);
        // Recorded even when the user cancels.
        mLastDirectory = dlg.getDirectory();
        // A null file name means the dialog was cancelled.
        if (dlg.getFile() != null) {
            return new File(dlg.getDirectory(), dlg.getFile()).toString();
        } else {
            return null;
        }
    }

    /**
     * Picks a folder; on approval the remembered folder becomes the chooser's current directory,
     * which may differ from the folder returned.
     */
    public static String showDirectorySelectDialog(Component parent, String title) {
        JFileChooser dialog = new JFileChooser();
        dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dialog.setDialogTitle(title);
        if (mLastDirectory != null) {
            dialog.setCurrentDirectory(new File(mLastDirectory));
        }
        int res = dialog.showOpenDialog(parent);
        if (res == JFileChooser.APPROVE_OPTION) {
            String fileName = dialog.getSelectedFile().getAbsolutePath();
            mLastDirectory = dialog.getCurrentDirectory().toString();
            return fileName;
        }
        return null;
    }

    /**
     * Builds pairs of "description|*extension|" from the ExtFileFilter entries and skips other
     * filters; defExt ends up as the last such extension. For {JAR_FILE} the string becomes "Java
     * Plugin (*.jar) |*.jar||" and defExt ".jar". A native return code of 0 means a file was
     * chosen into file[0].
     */
    public static String showDialogWindows(boolean openDialog, String title, FileFilter[] filters, String startDirectory) {
        String[] file = new String[1];
        String extensions = "";
        String defExt = "";
        for (FileFilter filter : filters) {
            if (filter instanceof ExtFileFilter) {
                ExtFileFilter extFilter = (ExtFileFilter) filter;
                extensions += extFilter.getDescription() + "|*" + extFilter.getExtension() + "|";
                defExt = extFilter.getExtension();
            }
        }
        // The closing "|" is added only when at least one pair was written.
        if (extensions.length() > 1) {
            extensions += "|";
        }
        if (SharedFuncsNative.showOpenSaveDialog(openDialog, title, startDirectory, "", defExt, extensions, file) == 0) {
            return file[0];
        } else {
            return null;
        }
    }

    /**
     * Filters are added each call, and the first array entry becomes the selected one.
     */
    private static String showDialog(JFileChooser dialog, boolean openDialog, Component parent, String title, FileFilter[] filters) {
        for (int i = 0; i < filters.length; i++) {
            dialog.addChoosableFileFilter(filters[i]);
        }
        if (filters.length > 0) {
            dialog.setFileFilter(filters[0]);
        }
        // Overrides any folder set on the chooser beforehand.
        if (mLastDirectory != null) {
            dialog.setCurrentDirectory(new File(mLastDirectory));
        }

        dialog.setDialogTitle(title);
        int res = 0;
        if (openDialog) {
            res = dialog.showOpenDialog(parent);
        } else {
            res = dialog.showSaveDialog(parent);
        }
        if (res == JFileChooser.APPROVE_OPTION) {
            String fileName = dialog.getSelectedFile().getAbsolutePath();
            // With no selected filter, the last array entry's extension is appended and that
            // filter becomes selected; this cast assumes the entry is an ExtFileFilter.
            if (dialog.getFileFilter() == null) {
                if (filters.length > 0) {
                    fileName += ((ExtFileFilter) filters[filters.length - 1]).getExtension();
                    dialog.setFileFilter(filters[filters.length - 1]);
                }
            } else
                if (!dialog.getFileFilter().accept(new File(fileName))) {
                // Appended only when the selected filter rejects the name; if PNG_FILE rejects
                // "/d/scan", the result is "/d/scan.png".
                if (dialog.getFileFilter() instanceof ExtFileFilter) {
                    ExtFileFilter extFilter = (ExtFileFilter) dialog.getFileFilter();
                    fileName += extFilter.getExtension();
                }
            }
            // The folder is remembered only when the user approves a choice.
            mLastDirectory = dialog.getCurrentDirectory().toString();
            return fileName;
        }
        return null;
    }
}
