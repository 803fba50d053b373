/*
 * Reads a test config document into a container. Each include element first links the container to
 * another container, fetched from its manager, as a parent. Each item element then becomes an Item
 * stored under its key, along with its comma-separated parent names. ItemResolver combines an item
 * with a parent by joining their values.
 */
package no.dravivio.common.config;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A config type of the tests: <code>&lt;items&gt;&lt;include id=".."/&gt;&lt;item key=".." value=".." parents="a,b"/&gt;&lt;/items&gt;</code>.
 */
public class ItemLoader implements ConfigLoader {

    public static class Item implements Inheritance {
        public final String value;
        /**
         * Insertion-ordered, so parents keep the order written in the attribute, and a name listed
         * twice is kept once.
         */
        final Set<String> parents = new LinkedHashSet<String>();

        Item(String value) {
            this.value = value;
        }

        public Set<String> getParentClasses() {
            return parents;
        }
    }

    /** Merges an item with its parents by joining their values. */
    public static class ItemResolver extends AbstractInheritanceResolver<Item> {
        public Item merge(Item child, Item parent) {
            // The parent's value comes first: parent "a" and child "b" give "a+b".
            return new Item(parent.value + "+" + child.value);
        }
    }

    public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
        Element root = ConfigTypeLoader.parse(source);
        // When parse yields no root element, the container is left unchanged.
        if (root == null) {
            return;
        }
        for (Element e : ConfigTypeLoader.children(root, "include")) {
            // The result of getContainer is cast, so it must be a ConfigContainerImpl.
            cont.addParent((ConfigContainerImpl) cont.getManager().getContainer(e.getAttribute("id"), true));
        }
        for (Element e : ConfigTypeLoader.children(root, "item")) {
            Item item = new Item(e.getAttribute("value"));
            // An absent attribute reads as the empty string in DOM, and splitting that gives one
            // empty piece. The length check below drops it, as well as the empty piece in "a,,b".
            for (String p : e.getAttribute("parents").split(",")) {
                if (p.length() > 0) {
                    item.parents.add(p);
                }
            }
            cont.add(e.getAttribute("key"), item);
        }
    }
}
