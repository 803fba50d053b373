/*
 * Carries one message as a category code, a numeric id, the text, an optional cause and an
 * optional map of named attributes, which getContext exposes as strings. The attribute map is
 * created lazily: it stays null unless a name/value constructor or addAttributes has run, and
 * getContext treats that case as an absent value. toString puts the id before the text unless the
 * id is UNSPECIFIED_ID.
 */
package no.dravivio.common.msg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.IContextProvider;

/**
 * En melding.
 */
public class Msg implements Serializable, IContextProvider
{
    static final long serialVersionUID = -6263671491607660500L;

    /**
     * Kategorier
     */
    public final static int CAT_PROG = 0;
    public final static int CAT_CONFIG = 1;
    public final static int CAT_RUN = 2;
    public final static int CAT_SYSTEM = 3;
    public final static int CAT_USER = 4;
    public final static int CAT_COMM = 5;
    public final static int CAT_ENV = 6;
    public final static int CAT_SERVICE = 7;
    public final static int CAT_REMOTE = 8;
    /**
     * Holds one of the CAT_ constants; the constructors store any int without checking it.
     */
    public int category;

    private String msg = null;

    // id's for spesielle meldinger.
    public final static int UNSPECIFIED_ID = -999999999;
    public final static int NOT_AUTHENTICATED = 64;

    private int msgId;

    /**
     * Evt. attributer
     */
    private Map attributes;

    private Throwable exception;

    public Msg(int cat, int msgId, String msg)
    {
        this.category = cat;
        this.msgId = msgId;
        this.msg = msg;
    }

    public Msg(int cat, int msgId, String msg, Throwable exception)
    {
        this.category = cat;
        this.msgId = msgId;
        this.msg = msg;
        this.exception = exception;
    }

    /**
     * Starts the attribute map with a single name/value pair; further pairs come from
     * addAttributes.
     */
    public Msg(int cat, int msgId, String msg, String name, String value)
    {
        this.category = cat;
        this.msgId = msgId;
        this.msg = msg;

        attributes = new HashMap();
        attributes.put(name, value);
    }

    public Msg(int cat, int msgId, String msg, String name, String value, Throwable exception)
    {
        this.category = cat;
        this.msgId = msgId;
        this.msg = msg;
        this.exception = exception;

        attributes = new HashMap();
        attributes.put(name, value);
    }

    /**
     * Creates the map on first use and overwrites any earlier value stored under the same name.
     */
    public void addAttributes(String name, Object value){
        if(attributes == null) attributes = new HashMap();
        attributes.put(name, value);
    }

    public int getCategory()
    {
        return category;
    }

    public int getMsgId()
    {
        return msgId;
    }

    public String getMsg()
    {
        return msg;
    }

    /**
     * Returns the message text.
     * 
     * @return
     */
    public String getLocalizedMsg()
    {
        return msg;
    }

    /**
     * Henter ut evt. attributer.
     * 
     * @return attributter, eller null hvis ingen
     */
    public Map getAttributes()
    {
        // Returns the map itself, not a copy, so changes made through it show up in getContext.
        return attributes;
    }

    /**
     * Returret en evt. exception.
     * @return
     */
    public Throwable getException()
    {
        return exception;
    }

    /**
     * Henter ut en attributt.
     * @param id
     * @return
     */
    public String getContext(String id)
    {
        // Values of any type come back through their toString, and both a missing map and a
        // missing key give null.
        if (attributes == null) return null;
        Object o = attributes.get(id);
        if (o != null) return o.toString();
        return null;
    }

    public String toString()
    {
        // For example, a message with id 12 and text "disk full" prints as "12:disk full", while
        // one with UNSPECIFIED_ID prints as the text alone.
        if (msgId == UNSPECIFIED_ID) return msg;
        return "" + msgId + ":" + msg;
    }
}
