/*
 * Pins down, with JUnit, the file name helpers of SharedFuncs, the mapping between the save-format
 * combo index and the file flag bits, and the extension matching of the dialog file filters. The
 * temporary folder supplies a real directory for the filter's folder case.
 */
package cz.renvelin.pixelman.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.ExtFileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexedFileNames() {
        // The index is zero-padded to the given digit count and placed between the base name and
        // the extension, so 7 with 3 digits gives 007. A longer number such as 1234 is kept whole,
        // not cut.
        assertEquals("run_007.txt", SharedFuncs.getFileNameIdx("run.txt", 7, 3, "_", "", 0));
        assertEquals("run_1234.txt", SharedFuncs.getFileNameIdx("run.txt", 1234, 3, "_", "", 0));
        // A dot in a folder name is not taken as an extension. With zero digits and a non-empty
        // fifth argument, the index 5 does not appear and that argument follows the separator.
        assertEquals("dir.d/run_x", SharedFuncs.getFileNameIdx("dir.d/run", 5, 0, "_", "x", 0));
        // With a non-zero last argument the extension is dropped and the fifth argument does not
        // appear; 5 still becomes 05 from the 2 digits.
        assertEquals("run_05", SharedFuncs.getFileNameIdx("run.txt", 5, 2, "_", "x", 6));
        // Zero counts as one digit, and 1000 as four.
        assertEquals(4, SharedFuncs.getDigitsCount(1000));
        assertEquals(1, SharedFuncs.getDigitsCount(0));
    }

    @Test
    public void pathsAndExtensions() {
        // The folder comes back without a trailing separator and the extension without its dot, in
        // its own case. A name with no dot has an empty extension even when a folder in the path
        // has one.
        assertEquals("/data/run", SharedFuncs.getFilePath("/data/run/a.txt"));
        assertEquals("a.txt", SharedFuncs.getFileNameFromPath("/data/run/a.txt"));
        assertEquals("TXT", SharedFuncs.getFileExt("/data/run/a.TXT"));
        assertEquals("", SharedFuncs.getFileExt("/data/run.d/a"));
        assertEquals("/data/run/a", SharedFuncs.getFileNameWithoutExt("/data/run/a.txt"));
        // Image extensions match in any case and include both JPEG and tif. A bare word with no
        // dot, even png, is not an image name.
        assertTrue(SharedFuncs.isImageExt("pic.JPEG"));
        assertTrue(SharedFuncs.isImageExt("pic.tif"));
        assertFalse(SharedFuncs.isImageExt("pic.txt"));
        assertFalse(SharedFuncs.isImageExt("png"));
    }

    @Test
    public void fileFormatFlagsFollowTheComboOrder() {
        int ascii = PixelmanFuncsInterface.FSAVE_ASCII;
        int binary = PixelmanFuncsInterface.FSAVE_BINARY;
        int sx = PixelmanFuncsInterface.FSAVE_SPARSEX;
        int sxy = PixelmanFuncsInterface.FSAVE_SPARSEXY;
        // Indices 0 to 6 follow the combo order: ASCII then binary, each plain, sparse X and
        // sparse XY, then the seventh entry. Each flag set must map back to its own index.
        int[] flags = new int[7];
        for (int i = 0; i < 7; i++) {
            flags[i] = SharedFuncs.getFileFlagsFromIndex(i);
            assertEquals(i, SharedFuncs.getIndexFromFileFlags(flags[i]));
        }
        assertArrayEquals(new int[] {ascii, ascii | sx, ascii | sxy, binary, binary | sx, binary | sxy, 0x8000}, flags);
        // An index past the list gives no flags at all.
        assertEquals(0, SharedFuncs.getFileFlagsFromIndex(7));
        // the append bit does not change the format
        assertEquals(4, SharedFuncs.getIndexFromFileFlags(binary | sx | PixelmanFuncsInterface.FSAVE_APPEND));
        // The GUI list has one entry per index, so a combo filled from it lines up with the flag
        // mapping.
        assertEquals(7, SharedFuncs.getGuiFileOutputTypeList().length);
    }

    @Test
    public void extFileFilterAcceptsDottedAndListedExtensions() throws Exception {
        // The filter matches only the last extension, in any case, and needs the dot, so frametxt
        // is refused.
        FileFilter ascii = OpenSaveFileDialog.ASCII_MATRIX;
        assertTrue(ascii.accept(new File("frame.txt")));
        assertTrue(ascii.accept(new File("FRAME.TXT")));
        assertFalse(ascii.accept(new File("frame.txt.bak")));
        assertFalse(ascii.accept(new File("frametxt")));
        // A folder is accepted whatever its name. newFolder makes a real directory, since a File
        // for a path that does not exist is not one.
        assertTrue(ascii.accept(tmp.newFolder("dir.bin")));
        assertEquals(".txt", ((ExtFileFilter) ascii).getExtension());
        assertTrue(OpenSaveFileDialog.ALL_FILES.accept(new File("anything")));

        // the loader's form: "Data Files|dat,txt" gives the list "dat,txt"
        ExtFileFilter data = new ExtFileFilter("Data Files", "dat,txt");
        // Each name in the comma list is an accepted extension, and the description is kept
        // separate from it.
        assertTrue(data.accept(new File("a.dat")));
        assertTrue(data.accept(new File("a.txt")));
        assertFalse(data.accept(new File("a.bin")));
        assertFalse(data.accept(new File("adat")));
        assertEquals("Data Files", data.getDescription());
    }
}
