/*
 * Collects data-source definitions from SAX callbacks into a name-keyed map, which getDatasources
 * returns after parsing. A data-source tag opens the current Datasource, and a nested connection
 * tag gathers uri, class and optional attributes into a map. cache-policy and property tags add
 * entries to that map. Closing the connection fills in missing keys from the default properties
 * and attaches the map to the datasource. Parsing state lives in fields between callbacks, so one
 * instance handles one document at a time, and setDefaultProperties must be called before any
 * connection tag closes.
 */
package no.dravivio.common.db.support;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.IDatasource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler that builds the data sources
 * described in the persistency XML configuration.
 */
public class PersistencyXmlHandler implements ContentHandler, ICleanUp {
	/* Maps sources on their name */
	private Map<String, IDatasource> theSources = null;
	/**
	 * Datasource being built between its start and end tags; null outside one.
	 */
	private IDatasource currentDatasource = null;
	/**
	 * Attribute map of the open connection tag; null outside one, which is how cache-policy and
	 * property tags detect a missing enclosing connection.
	 */
	private Map<String, Object> connectionInfo = null;
	private Logger theCat = Logger.getLogger("common.db.fw.xml");

	/* static definition of positions in tag list */
	private static final int DATASOURCES = 0;
	/**
	 * These constants must equal the positions of their names in tags, because interpretTag
	 * returns the array index.
	 */
	private static final int DATASOURCE = 1;
	private static final int CONNECTION = 2;
	private static final int CACHEPOLICY = 3;
	private static final int PROPERTY = 4;

	/* tag list */
	private static final String[] tags = { "data-sources", "data-source",
			"connection", "cache-policy", "property" };


	/**
	 * Defaults copied into each connection map for keys it lacks; null until setDefaultProperties
	 * is called.
	 */
	private Properties defProps;
	
	public void setDocumentLocator(Locator locator) {
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	private void startDatasources() throws SAXException {
		// The map is created once per parse, so a second data-sources tag is rejected.
		if (null == theSources) {
			theSources = new HashMap<>();
		} else
			throw new SAXException("XML config cannot include more than one '"
					+ tags[DATASOURCES] + "' tag.");
	}

	private void startDatasource(Attributes atts) throws SAXException {
		// A datasource still open when another starts is stored first, so a nested data-source
		// saves the outer one under its name.
		if (null != currentDatasource) {
			theSources.put(currentDatasource.getName(), currentDatasource);
		}
		String name = atts.getValue("name");
		if (null != name) {
			currentDatasource = new Datasource(name);

			String description = atts.getValue("description");
			if (description != null) {
				currentDatasource.setDescription(description);
			}
		} else
			throw new SAXException(new StringBuilder().append("'").append(
					tags[DATASOURCE]).append("' missing attribute ").append(
					"'").append("name").append("'").toString());
	}

	private void endDatasource() throws SAXException {
		if (null != currentDatasource) {
			theSources.put(currentDatasource.getName(), currentDatasource);
			currentDatasource = null;
		} else
			throw new SAXException("No <" + tags[DATASOURCE] + "> tag to close.");
	}

	private void startConnection(Attributes atts) throws SAXException {
		if (null != currentDatasource) {
			// Each connection tag gets a fresh map; a second connection in one datasource is
			// passed to setConnectionInfo again at its own end tag.
			connectionInfo = new Hashtable<>();
			String uri = atts.getValue("uri");
			if (null == uri)
				throw new SAXException("<" + tags[CONNECTION]
						+ "> missing 'uri' attribute.");
			String clazz = atts.getValue("class");
			if (null == clazz)
				throw new SAXException("<" + tags[CONNECTION]
						+ "> missing 'class' attribute.");
			connectionInfo.put("uri", uri);
			connectionInfo.put("class", clazz);
			String priority = atts.getValue("priority");
			if (null != priority)
				connectionInfo.put("priority", priority);
			String alias = atts.getValue("alias");
			if (null != alias)
				connectionInfo.put("alias", alias);

		} else {
			throw new SAXException(new StringBuilder().append("Tag '").append(
					tags[CONNECTION]).append("' must be ").append(
					" enclosed by a '").append(tags[DATASOURCE]).append(
					"' tag.").toString());
		}
	}

	private void endConnection() throws SAXException {
		if (null != connectionInfo) {
			if (null != currentDatasource) {
				// Defaults are merged at the end tag, after cache-policy and property children
				// have added their entries, so explicit values win over defaults.
				insertDefaults(connectionInfo, defProps);
				currentDatasource.setConnectionInfo(connectionInfo);
				connectionInfo = null;
			} else
				throw new SAXException(new StringBuilder().append("<").append(
						tags[CONNECTION]).append("> must be enclosed ").append(
						"by a <").append(tags[DATASOURCE]).append("> tag.")
						.toString());
		} else
			throw new SAXException("No <" + tags[CONNECTION] + "> tag to close.");
	}

	private void insertDefaults(Map<String, Object> receiver,
			Properties defaults) {
		// Copies only keys absent from the receiver: with defaults {pool=5, uri=x} and a receiver
		// holding uri=y, the result keeps uri=y and adds pool=5.
		Iterator it = defaults.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!receiver.containsKey(key))
				receiver.put(key, defaults.get(key));
		}
	}

	private void startCachePolicy(Attributes atts) throws SAXException {
		if (null != connectionInfo) {
			Map<String, String> cachepolicy = new HashMap<>();
			String policy = atts.getValue("writeBackPolicy");
			if (null == policy)
				throw new SAXException("writeBackPolicy is mandatory for tag <"
						+ tags[CACHEPOLICY] + ">.");
			cachepolicy.put("writeBackPolicy", policy);
			// When absent, mirrorPolicy defaults to never and enabled to true.
			policy = atts.getValue("mirrorPolicy");
			if (null == policy)
				policy = "never";
			cachepolicy.put("mirrorPolicy", policy);
			String enabled = atts.getValue("enabled");
			if (null == enabled)
				enabled = "true";
			cachepolicy.put("enabled", enabled);
			// Every other attribute is copied under its local name; mirrorPolicy, when present, is
			// simply written again with the same value.
			for (int i = 0; i < atts.getLength(); i++) {
				String attName = atts.getLocalName(i);
				if ("enabled".equals(attName)||"writeBackPolicy".equals(attName))
					continue; // already added
				String attVal = atts.getValue(attName);
				cachepolicy.put(attName, attVal);
			}
			// The policy is stored as a nested map under the key cache-policy, so a second
			// cache-policy tag in one connection replaces the first.
			connectionInfo.put("cache-policy", cachepolicy);
		} else
			throw new SAXException(new StringBuilder().append("<").append(
					tags[CACHEPOLICY]).append("> must be enclosed by ").append(
					"a <").append(tags[CONNECTION]).append("> tag.").toString());
	}
	private void startProperty(Attributes atts) throws SAXException {
		if (null != connectionInfo) {
			// A property without a name or value logs a warning and is skipped instead of failing
			// the parse; a named property overwrites any earlier key, including uri or class.
			String pname = atts.getValue("name");
			String pvalue = atts.getValue("value");
			if (null == pname)
				theCat.warn("Ignoring property tag - propery has no 'name'.");
			if (null == pvalue)
				theCat.warn("Ignoring property tag - property has no 'value'.");
			if(null!=pname && null!=pvalue)
				connectionInfo.put(pname, pvalue);
		} else {
			theCat.warn("Ignoring property tag - enclosing tag does not support it.");
		}
		return;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Tags are matched by local name only, and unknown tags log a warning while parsing
		// continues.
		switch (interpretTag(localName)) {
		case DATASOURCES: {
			startDatasources();
			break;
		}
		case DATASOURCE: {
			startDatasource(atts);
			break;
		}
		case CONNECTION:
			startConnection(atts);
			break;
		case CACHEPOLICY:
			startCachePolicy(atts);
			break;
		case PROPERTY:
			startProperty(atts);
			break;
		default:
			theCat.warn("Ignoring unknown tag '" + localName + "'");
			break;
		}
	}

	private int interpretTag(String localName) {
		int index = -1;
		// Stops at the first match and returns -1 when nothing matches, which sends the tag to the
		// default branches.
		for (int i = 0; i < tags.length && 0 > index; i++)
			if (tags[i].equals(localName))
				index = i;
		return index;
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Only data-source and connection end tags change state; the other known tags need no
		// closing work.
		switch (interpretTag(localName)) {
		case DATASOURCES:
		case CACHEPOLICY:
		case PROPERTY:
			break; /* nothing to do for these */
		case DATASOURCE: {
			endDatasource();
			break;
		}
		case CONNECTION:
			endConnection();
			break;
		default: {
			theCat.warn("Ignoring unknown end-tag '" + localName + "'");
		}
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	/**
	 * Return data sources.
	 */
	public Map<String, IDatasource> getDatasources() {
		// Null before a data-sources tag has been seen and after cleanUp.
		return theSources;
	}

	/**
	 * Resets the parse state and releases the collected map from this handler; defProps is kept
	 * for the next parse.
	 */
	public void cleanUp() {
		if (null != connectionInfo) {
			connectionInfo.clear();
			connectionInfo = null;
		}
		currentDatasource = null;
		theSources = null;
	}

	public void setDefaultProperties(Properties props) {
		defProps = props;
	}
}
