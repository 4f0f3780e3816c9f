/*
 * Checks that Settings reads an INI-style file with keys before any section and in named sections,
 * and that typed values written with the put methods come back from the saved file. The first test
 * writes the file by hand. The second saves through Settings and reads the file back with a fresh
 * instance, so only what reached the file counts.
 */
package cz.renvelin.pixelman.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsGlobalsSectionsAndCommentsFromAFile() throws Exception {
        File file = tmp.newFile("view.ini");
        Files.write(file.toPath(), String.join("\n",
                "# written by hand",
                "DockViewID=3",
                "[ViewSettings]",
                "FrameX=10",
                "; FrameY=20",
                "#AutoStart=FALSE",
                "AutoStart=TRUE",
                "Lower=true",
                "Path=a=b",
                "Width=wide",
                "[Other]",
                "FrameX=99").getBytes(StandardCharsets.UTF_8));

        Settings s = new Settings(file.getPath());
        // Keys before the first section header are globals. A null or empty section name reads
        // them, but a named section does not fall back to them.
        assertEquals(3, s.getIntegerValue(null, "DockViewID", -1));
        assertEquals(3, s.getIntegerValue("", "DockViewID", -1));
        assertEquals(-1, s.getIntegerValue("ViewSettings", "DockViewID", -1));
        // Each section keeps its own keys, so FrameX is 10 in one and 99 in the other.
        assertEquals(10, s.getIntegerValue("ViewSettings", "FrameX", -1));
        assertEquals(99, s.getIntegerValue("Other", "FrameX", -1));
        // Lines starting with ; or # are comments. So FrameY is missing and #AutoStart is not a
        // key, while the later AutoStart=TRUE line is read.
        assertEquals(-1, s.getIntegerValue("ViewSettings", "FrameY", -1));
        assertNull(s.getStringValue("ViewSettings", "#AutoStart", null));
        assertTrue(s.getBooleanValue("ViewSettings", "AutoStart", false));
        // booleans are read case-sensitively: anything but TRUE/FALSE gives the default
        assertFalse(s.getBooleanValue("ViewSettings", "Lower", false));
        // Only the first = splits key from value, so the rest of the line, a=b, is the value.
        assertEquals("a=b", s.getStringValue("ViewSettings", "Path", null));
        // A value that does not parse as a number, or a missing section, gives the default that
        // was passed in.
        assertEquals(7, s.getIntegerValue("ViewSettings", "Width", 7));
        assertEquals(2.5, s.getDoubleValue("Missing", "X", 2.5), 0);
    }

    @Test
    public void typedValuesSurviveSaveAndReload() throws Exception {
        String fileName = new File(tmp.getRoot(), "saved.ini").getPath();
        // The file does not exist yet. Settings is built on its name, and the file is written only
        // by saveToFile.
        Settings s = new Settings(fileName);
        Date date = new Date(1300000000000L);
        s.putStringValue(null, "DockViewID", "2");
        s.putIntegerValue("A", "Int", -5);
        s.putLongValue("A", "Long", 1L << 40);
        s.putDoubleValue("A", "Double", 1.5e-6);
        s.putBooleanValue("A", "Bool", true);
        // A null string is stored as an empty value and comes back as empty text, not as the
        // default.
        s.putStringValue("A", "Null", null);
        s.putDateValue("A", "Date", date);
        s.putRectangleValue("B", "Frame", new Rectangle(1, 2, 300, 400));
        s.putIntegerValue("C", "Gone", 1);
        // Clearing a section before saving drops its keys, so nothing of C reaches the file.
        s.clearSection("C");
        s.saveToFile();

        Settings r = new Settings(fileName);
        assertEquals("2", r.getStringValue(null, "DockViewID", null));
        assertEquals(-5, r.getIntegerValue("A", "Int", 0));
        assertEquals(1L << 40, r.getLongValue("A", "Long", 0));
        assertEquals(1.5e-6, r.getDoubleValue("A", "Double", 0), 0);
        assertTrue(r.getBooleanValue("A", "Bool", false));
        // Booleans are written as upper-case TRUE, the only true form the reader accepts.
        assertEquals("TRUE", r.getStringValue("A", "Bool", null));
        assertEquals("", r.getStringValue("A", "Null", null));
        assertEquals(date, r.getDateValue("A", "Date"));
        assertEquals(new Rectangle(1, 2, 300, 400), r.getRectangleValue("B", "Frame", null));
        // A rectangle is stored as separate keys named after it, so its width can be read as
        // FrameWidth.
        assertEquals(300, r.getIntegerValue("B", "FrameWidth", 0));
        Rectangle def = new Rectangle(5, 5, 5, 5);
        // When the rectangle keys are missing, the very default object is returned, not a copy.
        assertSame(def, r.getRectangleValue("A", "Frame", def));
        assertEquals(0, r.getSettingsForSection("C").size());
        assertEquals(0, r.getIntegerValue("C", "Gone", 0));
    }
}
