package no.dravivio.common.config;

import org.apache.xerces.dom.CoreDOMImplementationImpl;

import java.io.File;
import java.util.Date;

import no.dravivio.common.FileUtil;
import no.dravivio.common.Logger;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;

/**
 * <code>ConfigValidation</code> is used to validate the config XML files. It
 * can be used using method <code>validateFileTransfer()</code>.
 * 
 * <p>
 * Here is an example of how to use <code>ConfigValidation</code> to validate a
 * file <code>axxess/axxess.xml</code> using <code>FileTransfer.xsd</code>:
 * 
 * <p>
 * <pre>
 * 	<code>
 *  ConfigValidation validation = new ConfigValidation();
 *  if( validation.validateFileTransfer("axxess/axxess.xml") ){
 *      ...
 *  }
 * 	</code>
 * </pre>
 * <p>
 * <b>Note:</b> <code>validateFileTransfer(String)</code> returns false if the
 * XML schema file does not exist.
 */
public class ConfigValidation implements DOMErrorHandler {
    
    private static final String INVALID_PATH = "";
    private static final String BLANK_SPACE = " ";

    /**
     * Severity of strict mode. TRUE if strict, FALSE if not strict
     */
    private boolean strict = true;

    /**
     * The flag indicates if XML file pass validation or not
     */
    private boolean ifPass = false;

    /**
     * Stores the instance of Logger
     */
    private static Logger log = Logger.getLogger(ConfigValidation.class);

    public ConfigValidation() {
    }

    /**
     * Constructor
     * 
     * @param strict
     *            The boolean value indicates if it should be strict check or
     *            not
     */
    public ConfigValidation(boolean strict) {
	this.strict = strict;
    }

    /**
     * Constructor.
     * 
     * @param errorHandler
     *            Implementation of DOM error handler
     * @param filter
     *            Implementation of LSParserFilter
     */
    private ConfigValidation(DOMErrorHandler errorHandler, LSParserFilter filter) {
	
    }

    /**
     * This method validates a config file against ../res/config/FileTransfer.xsd.
     * If the schema path contains a blank, the schema is first copied to a
     * temporary file next to the config file.
     * 
     * @param configFilePath The path of the XML file to validate against the FileTransfer schema file
     * @return TRUE if it is valid, otherwise FALSE
     */
    public boolean validateFileTransfer(String configFilePath) {
	String schema = getSchemaFilePath("../res/config/FileTransfer.xsd");

	if (!INVALID_PATH.equals(schema)) {
	    // A schema path containing a blank is copied to a temporary file in the config file's
	    // directory, named by the current milliseconds. The path handed to the parser then has no
	    // blank, as long as that directory has none. The copy is deleted after validation.
	    if (schema.indexOf(BLANK_SPACE) != -1) {
		Date date = new Date();
		File tmpSchema = new File(new File(configFilePath).getAbsoluteFile().getParent()
			+ "/" + date.getTime() + "_FileTransfer.xsd");
		FileUtil.copyFile(new File(schema), tmpSchema);
		boolean result = validate(configFilePath, tmpSchema.getAbsolutePath());
		tmpSchema.delete();
		return result;
	    } else {
		return validate(configFilePath, schema);
	    }
	}
	// The schema is resolved relative to the working directory, so starting from another directory
	// makes every validation fail here.
	return false;
    }

    /**
     * Get the path of a schema file depending on the schema file name.
     * 
     * @param schema
     *            Schema file name
     * @return Path (absolute path) to the schema file
     */
    private String getSchemaFilePath(String schema) {
	File schemaFilePath = new File(schema);
	if (!schemaFilePath.exists()) {
	    return INVALID_PATH;
	}

	return schemaFilePath.getAbsolutePath();
    }

    /**
     * Validate a config file against a given schema. 
     * 
     * @param configFilePath
     *            The path of a config file
     * @param schema
     *            The path of a schema file (absolute path) to validate
     * @return True if the config file is valid, otherwise false
     */
    private boolean validate(String configFilePath, String schema) {
	if(INVALID_PATH.equals(schema)){
	    log.warn("validate " + configFilePath + " -- FAILED, schema does not exist.");
		return false;
	}
	log.info("validating '" + configFilePath + "', using schema '" + schema + "'.");
	// ifPass starts true for each run. handleError may clear it during parseURI, and any exception
	// clears it. Because this state lives in the instance, one instance must not validate two
	// files at the same time.
	ifPass = true;
	try {

	    DOMImplementationLS impl = (DOMImplementationLS) CoreDOMImplementationImpl
		    .getDOMImplementation();

	    // 1 = LSParser mode MODE_SYNCHRONOUS
	    LSParser builder = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);

	    DOMConfiguration config = builder.getDomConfig();

	    // set error handler
	    config.setParameter("error-handler", this);
	    // set validation parameter
	    config.setParameter("validate", Boolean.TRUE);
	    // set schema type
	    config.setParameter("schema-type", "http://www.w3.org/2001/XMLSchema");
	    // set schema source
	    config.setParameter("schema-location", schema);

	    builder.parseURI(configFilePath);

	} catch (Exception e) {
		System.out.println("validationg fail!: " + e.getMessage());
	    ifPass = false;
	}
	return ifPass;
    }

    /**
     * Handles the error
     * 
     * @param error -
     *            An exception encountered
     * @return boolean - Whether it is succeed to handle error
     * @see org.w3c.dom.DOMErrorHandler#handleError(org.w3c.dom.DOMError)
     */
    public boolean handleError(DOMError error) {
	// In strict mode any reported problem, warnings included, fails validation. Otherwise only
	// SEVERITY_ERROR clears ifPass.
	if (strict) {
	    ifPass = false;
	}
	short severity = error.getSeverity();
	// DOMLocator reports -1 when the line is unknown.
	int lineNumber = error.getLocation().getLineNumber();
	if (severity == error.SEVERITY_ERROR) {
	    ifPass = false;
	    log.error("Line:" + lineNumber + ":" + "[dom3-error]: " + error.getMessage());
	}
	if (severity == error.SEVERITY_WARNING) {
	    log.warn("Line:" + lineNumber + ":" + "[dom3-warning]: " + error.getMessage());
	}

	// Returning true tells the parser to continue, so every problem in the file is logged, not
	// just the first.
	return true;
    }
}
