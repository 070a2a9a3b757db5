/*
 * Rotation angles for printed content, in quarter turns from 0 to 270.
 */
package com.ixnobex.printer.print.model;

/**
 * 打印旋转角度
 *
 */
public enum PrintRotate {
    ROTATE_0,

    ROTATE_90,

    ROTATE_180,

    ROTATE_270
}
