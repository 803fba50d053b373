package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a configtypes file, which lists the config types that the ConfigManager serves besides
 * its built-in ones:
 * 
 * <pre>
 * &lt;configtypes&gt;
 *   &lt;type name="cacheconfig" extension="xml" loader="a.Loader" container="a.Container"/&gt;
 * &lt;/configtypes&gt;
 * </pre>
 * 
 * The container class is optional. Also holds the XML helpers of the framework's loaders.
 */
public class ConfigTypeLoader implements ConfigLoader {

    public static class Type {
        public String name, extension, loaderClassname, contClassname;
    }

    public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
        Element root = parse(source);
        if (root != null) {
            for (Element e : children(root, "type")) {
                Type type = new Type();
                type.name = e.getAttribute("name");
                type.extension = e.hasAttribute("extension") ? e.getAttribute("extension") : "xml";
                type.loaderClassname = e.getAttribute("loader");
                type.contClassname = e.hasAttribute("container") ? e.getAttribute("container") : null;
                cont.add(type.name, type);
            }
        }
    }

    /**
     * @return the document element of the source's XML, or null if it has no content
     */
    public static Element parse(ConfigSource source) throws IOException {
        InputStream in = source == null ? null : source.getInputStream();
        if (in == null) {
            return null;
        }
        try {
            PushbackInputStream pin = new PushbackInputStream(in);
            int first = pin.read();
            if (first == -1) {
                return null;
            }
            pin.unread(first);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pin).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed parsing " + source, e);
        } finally {
            in.close();
        }
    }

    /**
     * @param tag the tag name, or null for all child elements
     */
    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
