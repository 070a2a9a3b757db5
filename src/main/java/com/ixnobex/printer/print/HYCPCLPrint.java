/*
 * Forwards each page-building call to the static PrinterHelper class, the same class
 * HYBlePrintDevice opens the port with, turning most int arguments into decimal strings. This
 * object holds no fields, so any page state lives in PrinterHelper. Every exception that
 * PrinterHelper throws is rethrown unchecked as RuntimeException.
 */
package com.ixnobex.printer.print;

import android.graphics.Bitmap;

import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PrintAlign;
import com.ixnobex.printer.print.model.PrintRotate;

import cpcl.PrinterHelper;

public class HYCPCLPrint implements IPrint {
    @Override
    public void setSelf() {
        try {
            PrinterHelper.setSelf();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start() {
        try {
            // Sets paper type 1 and the gb2312 text encoding; nothing else in this class sets the
            // encoding.
            PrinterHelper.papertype_CPCL(1);
            PrinterHelper.Encoding("gb2312");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pageWidth(int width) {
        try {
            PrinterHelper.PageWidth(String.valueOf(width));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pageHeight(int height) {
        try {
            // Only the height comes from the caller, so pageHeight(400) sends "0", "200", "200",
            // "400", "1".
            PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(height), "1");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setSpeed(int speed) {
        try {
            PrinterHelper.Speed(String.valueOf(speed));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setAlign(PrintAlign align) {
        try {
            // Any value other than LEFT or CENTER, null included, aligns right.
            if (align == PrintAlign.LEFT) {
                PrinterHelper.Align(PrinterHelper.LEFT);
            } else if (align == PrintAlign.CENTER) {
                PrinterHelper.Align(PrinterHelper.CENTER);
            } else {
                PrinterHelper.Align(PrinterHelper.RIGHT);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setScale(int scale) {
        try {
            // One scale fills both arguments of SetMag, so 2 sends "2", "2".
            PrinterHelper.SetMag(String.valueOf(scale), String.valueOf(scale));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printText(String text, PrintRotate rotate, int x, int y, int size) {
        // Any rotation other than 90, 180 or 270, null included, leaves rot null, and null is what
        // Text receives.
        String rot = null;

        if (rotate == PrintRotate.ROTATE_90) {
            rot = PrinterHelper.TEXT90;
        } else if (rotate == PrintRotate.ROTATE_180) {
            rot = PrinterHelper.TEXT180;
        } else if (rotate == PrintRotate.ROTATE_270) {
            rot = PrinterHelper.TEXT270;
        }

        try {
            // The second argument is always "7"; x 10, y 20 and size 2 go out as "10", "20", "2".
            PrinterHelper.Text(rot, "7", String.valueOf(x), String.valueOf(y), String.valueOf(size), text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printLine(int x0, int y0, int x1, int y1, int width) {
        try {
            PrinterHelper.Line(String.valueOf(x0), String.valueOf(y0), String.valueOf(x1), String.valueOf(y1), String.valueOf(width));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printBox(int x0, int y0, int x1, int y1, int width) {
        try {
            PrinterHelper.Box(String.valueOf(x0), String.valueOf(y0), String.valueOf(x1), String.valueOf(y1), String.valueOf(width));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printTextAutoWrap(int x, int y, int width, int mag, String text) {
        try {
            // width and mag go to AutLine as ints, not strings, and both flags are always false.
            PrinterHelper.AutLine(String.valueOf(x), String.valueOf(y), width, mag, false, false, text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void printImage(Bitmap bitmap, int x, int y, int threshold) {
        try {
            // Only the position, bitmap and threshold vary; the other three arguments are fixed.
            PrinterHelper.printBitmap(x, y, 0, bitmap, threshold, false, 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printBarcode(boolean vertical, int x, int y, int width, int height, int width0, String content) {
        try {
            // The symbology is always code128, and vertical picks VBARCODE or BARCODE. width0 goes
            // as a third size string, and the boolean and three strings before content are fixed.
            PrinterHelper.Barcode(vertical ? PrinterHelper.VBARCODE : PrinterHelper.BARCODE, PrinterHelper.code128, String.valueOf(x), String.valueOf(y),
                    String.valueOf(width), String.valueOf(height), String.valueOf(width0), true, "7", "0", "5", content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printQRCode(boolean vertical, int x, int y, String content) {
        try {
            // Reuses the barcode orientation constants; the two strings after y are fixed, so only
            // the position and content vary.
            PrinterHelper.PrintQR(vertical ? PrinterHelper.VBARCODE : PrinterHelper.BARCODE, String.valueOf(x), String.valueOf(y), "1", "6", content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void cutting() {
        try {
            PrinterHelper.Form();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void print(IPrintCallback callback) {
        try {
            // Any positive result counts as success, and zero or negative calls failed; a null
            // callback drops the result.
            int result = PrinterHelper.Print();
            if (callback != null) {
                if (result > 0) {
                    callback.success();
                } else {
                    callback.failed("打印失败");
                }
            }
        } catch (Exception e) {
            // An exception from Print escapes unchecked, and the callback is not called.
            throw new RuntimeException(e);
        }
    }
}
