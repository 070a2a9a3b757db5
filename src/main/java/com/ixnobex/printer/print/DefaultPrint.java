/*
 * No-op IPrint that PrintFactory returns for any device and print type pair other than HY with
 * CPCL. Every call returns without doing anything, so nothing is printed.
 */
package com.ixnobex.printer.print;

import android.graphics.Bitmap;

import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PrintAlign;
import com.ixnobex.printer.print.model.PrintRotate;

public class DefaultPrint implements IPrint {
    @Override
    public void setSelf() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pageWidth(int width) {

    }

    @Override
    public void pageHeight(int height) {

    }

    @Override
    public void setSpeed(int speed) {

    }

    @Override
    public void setAlign(PrintAlign align) {

    }

    @Override
    public void setScale(int scale) {

    }

    /**
     * Drawing calls accept any arguments, null text or bitmap included, since none of them are
     * read.
     */
    @Override
    public void printText(String text, PrintRotate rotate, int x, int y, int size) {

    }

    @Override
    public void printLine(int x0, int y0, int x1, int y1, int width) {

    }

    @Override
    public void printBox(int x0, int y0, int x1, int y1, int width) {

    }

    @Override
    public void printTextAutoWrap(int x, int y, int width, int mag, String text) {

    }

    @Override
    public void printImage(Bitmap bitmap, int x, int y, int threshold) {

    }

    @Override
    public void printBarcode(boolean vertical, int x, int y, int width, int height, int width0, String content) {

    }

    @Override
    public void printQRCode(boolean vertical, int x, int y, String content) {

    }

    @Override
    public void cutting() {

    }

    /**
     * Never invokes the callback, so a caller waiting for success or failed gets neither.
     */
    @Override
    public void print(IPrintCallback callback) {

    }
}
