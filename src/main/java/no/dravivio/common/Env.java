/*
 * Holds configuration values in an insertion-ordered map and moves them to and from XML. The file
 * constructor parses through read, which walks the DOM and builds nested Envs and lists. save
 * builds a DOM through write and serialises it. The getters go through lookup, which follows
 * dotted keys into nested Envs. getInstance shares one Env, read from a path relative to the
 * working directory.
 */
package no.dravivio.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tree of parameters: Strings, Booleans, lists and nested Envs by key, read from and saved to
 * XML:
 * 
 * <pre>
 * &lt;env&gt;
 *   &lt;string key="name"&gt;value&lt;/string&gt;
 *   &lt;boolean key="flag"&gt;true&lt;/boolean&gt;
 *   &lt;env key="nested"&gt;...&lt;/env&gt;
 *   &lt;list key="items"&gt;&lt;env&gt;...&lt;/env&gt;&lt;string&gt;value&lt;/string&gt;&lt;/list&gt;
 * &lt;/env&gt;
 * </pre>
 * 
 * A dotted key such as <code>a.b</code> names the key <code>b</code> of the nested Env
 * <code>a</code>, unless a key <code>a.b</code> itself exists.
 */
public class Env {

    private static final String GLOBAL_FILE = "../res/config/Env.xml";

    /**
     * Created on the first getInstance call. That method is synchronized, so only one instance is
     * ever built.
     */
    private static Env instance;

    /**
     * Insertion order is kept, so save writes keys in the order they were read or first set.
     */
    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Env() {
    }

    /**
     * Reads the file; a missing or unreadable file gives an empty Env.
     * 
     * @param path the XML file
     * @param flag not used
     */
    public Env(String path, boolean flag) {
        File file = new File(path);
        if (file.isFile()) {
            try {
                // Passing this as the Env fills this object itself, not a new one. A parse error
                // is logged and leaves whatever keys were already read.
                read(this, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
            } catch (Exception e) {
                Logger.getLogger().warn("Failed reading " + path, e);
            }
        }
    }

    /**
     * @return the application's Env, read from ../res/config/Env.xml
     */
    public static synchronized Env getInstance() {
        if (instance == null) {
            instance = new Env(GLOBAL_FILE, false);
        }
        return instance;
    }

    private Object lookup(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        // The exact key wins first. Then each dot is tried from left to right. For "a.b.c" it
        // looks up "b.c" in the nested Env "a", then "c" in the nested Env "a.b". The first
        // non-null result is returned.
        for (int idx = key.indexOf('.'); idx != -1; idx = key.indexOf('.', idx + 1)) {
            Object nested = values.get(key.substring(0, idx));
            if (nested instanceof Env) {
                Object found = ((Env) nested).lookup(key.substring(idx + 1));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String getString(String key) {
        Object o = lookup(key);
        return o == null ? null : o.toString();
    }

    public String getString(String key, String def) {
        String s = getString(key);
        return s == null ? def : s;
    }

    /**
     * @return the value as a boolean, false when absent
     */
    public boolean getBoolean(String key) {
        // parseBoolean gives true only for "true" in any case, so an absent key or any other text
        // gives false.
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * @return the list, or null when absent
     */
    public ArrayList getList(String key) {
        Object o = lookup(key);
        // Only an ArrayList counts. Any other value under the key gives null.
        return o instanceof ArrayList ? (ArrayList) o : null;
    }

    public Env getEnv(String key) {
        Object o = lookup(key);
        return o instanceof Env ? (Env) o : null;
    }

    /**
     * @param value a String, Boolean, Env or list of Envs and Strings; null removes the key
     */
    public void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Sets every key of the other Env here.
     */
    public void copy(Env other) {
        // putAll copies entries, not values, so nested Envs and lists are shared with the other
        // Env. Keys present in both take the other's value.
        values.putAll(other.values);
    }

    public int size() {
        return values.size();
    }

    public Iterator<String> keyIterator() {
        return values.keySet().iterator();
    }

    public void save(String path) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The root is written with a null key, so it gets no key attribute.
            doc.appendChild(write(doc, "env", null, this));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // The stream is closed even if transform fails. Any failure is logged, not thrown.
            try (OutputStream out = new FileOutputStream(path)) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (Exception e) {
            Logger.getLogger().warn("Failed saving " + path, e);
        }
    }

    private static Element write(Document doc, String tag, String key, Object value) {
        Element e;
        if (value instanceof Env) {
            e = doc.createElement("env");
            for (Map.Entry<String, Object> v : ((Env) value).values.entrySet()) {
                e.appendChild(write(doc, null, v.getKey(), v.getValue()));
            }
        } else if (value instanceof List) {
            e = doc.createElement("list");
            for (Object item : (List) value) {
                e.appendChild(write(doc, null, null, item));
            }
        } else {
            // Anything that is neither an Env, a List nor a Boolean is written as its
            // String.valueOf text, so a number reads back as a String.
            e = doc.createElement(value instanceof Boolean ? "boolean" : "string");
            e.setTextContent(String.valueOf(value));
        }
        if (key != null) {
            e.setAttribute("key", key);
        }
        return e;
    }

    private static Object read(Env env, Element e) {
        String tag = e.getTagName();
        if (tag.equals("env")) {
            // env is non-null only for the root element. Nested env elements each get a new Env.
            Env nested = env == null ? new Env() : env;
            for (Element child : children(e)) {
                // A DOM attribute that is absent reads as an empty string, so a child without a
                // key is stored under "".
                nested.set(child.getAttribute("key"), read(null, child));
            }
            return nested;
        } else if (tag.equals("list")) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Element child : children(e)) {
                list.add(read(null, child));
            }
            return list;
        } else if (tag.equals("boolean")) {
            // The text is trimmed, and any value other than "true" in some case gives false.
            return Boolean.valueOf(e.getTextContent().trim());
        }
        // Text of string elements, and of any unknown tag, is kept untrimmed.
        return e.getTextContent();
    }

    /**
     * Keeps only element children, so whitespace text and comments between tags are skipped.
     */
    private static List<Element> children(Element e) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
