/*
 * Setup calls and drawing calls build up a page, and print reports the outcome through
 * IPrintCallback, which an implementation may never call.
 */
package com.ixnobex.printer.print;

import android.graphics.Bitmap;

import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PrintAlign;
import com.ixnobex.printer.print.model.PrintRotate;

public interface IPrint {
    void setSelf();

    void start();

    void pageWidth(int width);

    void pageHeight(int height);

    void setSpeed(int speed);

    void setAlign(PrintAlign align);

    void setScale(int scale);

    void printText(String text, PrintRotate rotate, int x, int y, int size);

    void printLine(int x0, int y0, int x1, int y1, int width);

    void printBox(int x0, int y0, int x1, int y1, int width);

    void printTextAutoWrap(int x, int y, int width, int mag, String text);

    void printImage(Bitmap bitmap, int x, int y, int threshold);

    /**
     * HYCPCLPrint passes type as a third size string alongside width and height, not as a
     * symbology.
     */
    void printBarcode(boolean isVertical, int x, int y, int width, int height, int type, String content);

    void printQRCode(boolean isVertical, int x, int y, String content);

    void cutting();

    void print(IPrintCallback callback);
}
