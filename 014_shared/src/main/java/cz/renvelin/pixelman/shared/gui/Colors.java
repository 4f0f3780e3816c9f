/*
 * Shared colour constants: three stronger colours and six pale backgrounds in red, green, yellow
 * and blue.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;

/**
 * Named colours: text colours and light cell backgrounds.
 */
public class Colors {

    public static final Color DARK_RED = new Color(160, 0, 0);
    public static final Color DARK_GREEN = new Color(0, 128, 0);
    public static final Color LIGHT_YELLOW = new Color(255, 255, 190);

    /**
     * The BG_ colours are pale backgrounds, and their LIGHT_ variants are paler still.
     */
    public static final Color BG_RED = new Color(255, 150, 150);
    public static final Color BG_LIGHT_RED = new Color(255, 210, 210);
    public static final Color BG_GREEN = new Color(160, 240, 160);
    public static final Color BG_LIGHT_GREEN = new Color(215, 255, 215);
    public static final Color BG_LIGHT_YELLOW = new Color(255, 255, 210);
    public static final Color BG_LIGHT_BLUE = new Color(210, 230, 255);
}
