/*
 * Contract for turning a paper size and a data string into printing, reporting through a callback.
 */
package com.ixnobex.printer.template;

import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PagerSize;

public interface ITemplate {

    void print(PagerSize pagerSize, String data, IPrintCallback callback);

}
