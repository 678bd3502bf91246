/*
 * Implements the three overloads of android.util.Xml.parse for Robolectric. Each overload wraps
 * its input in an InputSource, and run feeds that to a namespace-aware JDK SAX parser, which
 * reports events to the given ContentHandler.
 */
package robohost;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Part of the host (Robolectric): android.util.Xml.parse runs the native Expat parser, which
 * Robolectric does not carry, so the same SAX events come from the JDK's parser here.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			// This overload may only throw SAXException, so an IOException while reading the
			// string becomes an AssertionError.
			run(new InputSource(new StringReader(xml)), contentHandler);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		run(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Xml.Encoding names use underscores, for example US_ASCII, while the parser expects
		// US-ASCII.
		source.setEncoding(encoding.name().replace('_', '-'));
		run(source, contentHandler);
	}

	private static void run(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass namespace URIs and local names to the
			// handler.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			// A parser setup failure is rethrown as SAXException, so run throws only the
			// exceptions the parse methods declare.
			throw new SAXException(e);
		}
	}
}
