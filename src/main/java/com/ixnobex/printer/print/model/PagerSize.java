package com.ixnobex.printer.print.model;

/**
 * 纸张尺寸
 *
 * Label paper sizes in millimetres; a template turns them into dots (8 per millimetre).
 */
public enum PagerSize {

    /**
     * 76 x 76 mm, 608 x 608 dots: room for the CPCL label's box, which reaches 500 dots, and for
     * its text 80 dots in from the edges.
     */
    PAGER_76(76, 76);

    private final int width;

    private final int height;

    PagerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
