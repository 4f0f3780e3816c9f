/*
 * Shows a save dialog offering a fixed list of matrix formats, then turns the filter the user
 * picked into an integer flags value looked up in a table.
 */
package cz.renvelin.pixelman.shared.dialogs;

import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class SaveFrameDialog {

  public static final FileFilter[] MPX_FRAMES_FILTER = {OpenSaveFileDialog.ASCII_MATRIX, OpenSaveFileDialog.ASCII_MATRIX_SPARSEX, OpenSaveFileDialog.ASCII_MATRIX_SPARSEXY,
    OpenSaveFileDialog.BINARY_MATRIX, OpenSaveFileDialog.BINARY_MATRIX_SPARSEX, OpenSaveFileDialog.BINARY_MATRIX_SPARSEXY, OpenSaveFileDialog.ALL_FILES};

  public static final Hashtable<FileFilter, Integer> FILE_FILTER_TO_FILE_FLAGS = new Hashtable<FileFilter, Integer>() {
    {
      put(OpenSaveFileDialog.ASCII_MATRIX, 2);
      put(OpenSaveFileDialog.ASCII_MATRIX_SPARSEX, 8194);
      put(OpenSaveFileDialog.ASCII_MATRIX_SPARSEXY, 4098);
      put(OpenSaveFileDialog.BINARY_MATRIX, 1);
      put(OpenSaveFileDialog.BINARY_MATRIX_SPARSEX, 8193);
      put(OpenSaveFileDialog.BINARY_MATRIX_SPARSEXY, 4097);
      // Choosing all files yields the same flags as plain ASCII matrix.
      put(OpenSaveFileDialog.ALL_FILES, 2);
    }
  };

  private OpenSaveFileDialog mDialog = new OpenSaveFileDialog();

  public String show(JFrame parent) {
    return mDialog.show(false, parent, "Save", MPX_FRAMES_FILTER);
  }

  public int getFileFlags() {
    FileFilter selFilter = mDialog.getSelectedFileFilter();
    // The selected filter must be a key of the table; any other filter makes get return null, and
    // unboxing that null throws NullPointerException.
    return FILE_FILTER_TO_FILE_FLAGS.get(selFilter);
  }
}
