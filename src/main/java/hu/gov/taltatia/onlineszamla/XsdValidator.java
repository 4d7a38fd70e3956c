/*
 * Checks an XML file against an XSD schema and gathers every problem the validator reports instead
 * of stopping at the first one. An anonymous SAX handler appends warnings and errors to the shared
 * list, and it rethrows fatal errors so that the catch around validate can append them last.
 */
package hu.gov.taltatia.onlineszamla;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XsdValidator {

	/**
	 * Validates the XML file against the XSD file. Every warning, error and fatal error is
	 * returned with its line and column; an empty list means the XML is valid.
	 */
	public LinkedList<SAXParseException> ellenorzo(String p_xmlfile, String p_xsdfile) throws SAXException, IOException {
		LinkedList<SAXParseException> lista = new LinkedList<SAXParseException>();
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// If the XSD itself cannot be compiled, newSchema throws SAXException out of the method,
		// so no list is returned.
		Validator validator = factory.newSchema(new File(p_xsdfile)).newValidator();
		validator.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
				lista.add(e);
			}

			public void error(SAXParseException e) {
				lista.add(e);
			}

			// Rethrowing ends validation, because the parser cannot continue once the input stops
			// being well-formed.
			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		try {
			// Exceptions other than SAXParseException, such as IOException for a missing XML file,
			// are not caught here and reach the caller.
			validator.validate(new StreamSource(new File(p_xmlfile)));
		} catch (SAXParseException e) {
			// A fatal error (the XML is not well-formed) stops the parsing; it is the last problem.
			lista.add(e);
		}
		return lista;
	}
}
