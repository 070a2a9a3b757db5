/*
 * Kind of printer command set; CPCL is the only value.
 */
package com.ixnobex.printer.print.model;

/**
 * 打印指令性质
 *
 */
public enum PrintType {

    CPCL

}
