package com.ixnobex.printer.template;

/**
 * Template codes sent by Dart. A code without a template of its own is DEFAULT, which
 * TemplateFactory answers with the no-op DefaultTemplate.
 */
public enum TemplateType {

    DEFAULT(0),

    TEMPLATE_1(1);

    private final int type;

    TemplateType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static TemplateType getType(int type) {
        for (TemplateType templateType : values()) {
            if (templateType.type == type) {
                return templateType;
            }
        }
        return DEFAULT;
    }
}
