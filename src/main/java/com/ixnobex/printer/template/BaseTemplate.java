/*
 * Shared base for templates, keeping the IPrint that subclasses draw labels through.
 */
package com.ixnobex.printer.template;

import com.ixnobex.printer.print.IPrint;

public abstract class BaseTemplate implements ITemplate {

    protected IPrint iPrint;

    public BaseTemplate(IPrint iPrint) {
        this.iPrint = iPrint;
    }

}
