/*
 * Carries a change of a config source to ConfigSourceListener instances, with a type code of 1
 * appeared, 2 changed or 3 disappeared and optional info text.
 */
package no.dravivio.common.config;

import java.util.EventObject;

/**
 * A change of a config source: 1 appeared, 2 changed, 3 disappeared.
 */
public class ConfigSourceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int type;
    private String info;

    public ConfigSourceEvent(Object source, int type, String info) {
        super(source);
        this.type = type;
        this.info = info;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        // A null info adds nothing, so the text then ends with the source itself.
        return "Config source event " + type + " from " + getSource() + (info != null ? ": " + info : "");
    }
}
