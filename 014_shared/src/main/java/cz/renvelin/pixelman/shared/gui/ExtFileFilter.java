package cz.renvelin.pixelman.shared.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter by extension. The extension is given as one dotted extension (".txt"), as a comma
 * list without dots ("dat,txt"), or empty for all files. Directories are accepted so that a
 * chooser can move through them.
 */
public class ExtFileFilter extends FileFilter {

    private String mDescription;
    private String mExtension;

    public ExtFileFilter(String description, String extension) {
        mDescription = description;
        mExtension = extension;
    }

    @Override
    public boolean accept(File f) {
        // An empty extension accepts every file; a null one throws here.
        if (mExtension.isEmpty() || f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : mExtension.split(",")) {
            ext = ext.trim().toLowerCase();
            // A dot is added, so "txt" and ".txt" both match "A.TXT", case ignored.
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            // The length check skips empty entries, such as the one in "dat,,txt".
            if (ext.length() > 1 && name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * The extension as given to the constructor.
     */
    public String getExtension() {
        return mExtension;
    }
}
