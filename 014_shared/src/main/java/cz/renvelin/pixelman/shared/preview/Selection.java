/*
 * Holds one rectangular selection's bounds, its cached statistics and its own histogram;
 * SelectionRegion's checkVals fills the statistic fields.
 */
package cz.renvelin.pixelman.shared.preview;

import cz.renvelin.pixelman.shared.RotableRectangle;

import java.awt.Rectangle;

class Selection {
    public Selection(Rectangle rect) {
        this.rect.setBounds(rect);
    }

    RotableRectangle rect = new RotableRectangle();
    double minVal, maxVal, totalCount, meanCount, pixCount, stdDeviation;
    Histogram histogram = new Histogram();

}// end class Selection
