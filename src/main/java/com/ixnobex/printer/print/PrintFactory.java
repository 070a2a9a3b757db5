/*
 * Each call builds a new instance: only the HY and CPCL pair gets HYCPCLPrint, and any other pair,
 * null included, gets the no-op DefaultPrint.
 */
package com.ixnobex.printer.print;

import com.ixnobex.printer.devices.model.DeviceType;
import com.ixnobex.printer.print.model.PrintType;

public class PrintFactory {
    public static IPrint getPrint(DeviceType deviceType, PrintType printType) {
        if (deviceType == DeviceType.HY && printType == PrintType.CPCL) {
            return new HYCPCLPrint();
        } else {
            return new DefaultPrint();
        }
    }
}
