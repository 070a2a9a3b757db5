/*
 * Chooses a template by numeric type: TEMPLATE_1 yields CpclTemplate, anything else
 * DefaultTemplate.
 */
package com.ixnobex.printer.template;

import com.ixnobex.printer.print.IPrint;

public class TemplateFactory {

    /**
     * Each call builds a new template, so a new CpclTemplate also gets its own worker thread.
     */
    public static ITemplate getTemplate(int type,IPrint iPrint) {
        if (TemplateType.getType(type) == TemplateType.TEMPLATE_1) {
            return new CpclTemplate(iPrint);
        } else {
            return new DefaultTemplate(iPrint);
        }
    }

}
