/*
 * Fallback template for any other type: its print does nothing and never calls the callback.
 */
package com.ixnobex.printer.template;

import com.ixnobex.printer.print.IPrint;
import com.ixnobex.printer.print.callback.IPrintCallback;
import com.ixnobex.printer.print.model.PagerSize;

public class DefaultTemplate extends BaseTemplate{

    public DefaultTemplate(IPrint iPrint) {
        super(iPrint);
    }

    @Override
    public void print(PagerSize pagerSize, String data, IPrintCallback callback) {

    }

}
