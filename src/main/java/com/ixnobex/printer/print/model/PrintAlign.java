/*
 * Horizontal alignment choices for printed content: left, centre or right.
 */
package com.ixnobex.printer.print.model;

/**
 * 打印对齐方式
 *
 */
public enum PrintAlign {

    LEFT,

    CENTER,

    RIGHT
}
