/*
 * Streams an XML select response through SAX and turns it into calls on a SelectResponseHandler.
 * startElement and endElement pass recognised tag names to the handler, while a stack of open
 * elements lets dispatch match buffered text to the innermost element. Only text inside geometry
 * reaches the handler; all other text is dropped. The static parse routine builds a
 * non-validating, non-namespace-aware reader that uses this object as its content handler.
 */
package com.meldator.gis.applet;

import java.io.IOException;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class SelectResponseParser implements ContentHandler {
	private EntityResolver resolver;

	private SelectResponseHandler handler;

	/**
	 * Stack of open elements, each an array of the tag name and a copy of its attributes; the top
	 * is the innermost element, which dispatch uses to decide where buffered text belongs.
	 */
	private Stack/* < Object[] { String, AttributesImpl } > */context;

	/**
	 * Text gathered by characters() since the last tag; SAX may split one text run into several
	 * chunks, so they are joined here and emptied by dispatch.
	 */
	private StringBuffer buffer;

	// === ContentHandler ====================

	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(Locator)
	 */
	public final void setDocumentLocator(Locator locator) {
	}

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public final void startDocument() throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public final void endDocument() throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String,
	 *      Attributes)
	 */
	public final void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Flushes text seen before this tag while the parent is still on top, so this must run
		// before the push.
		this.dispatch(true);
		// The attributes are copied because the parser may reuse the Attributes object after this
		// call returns.
		this.context.push(new Object[] { qName, new AttributesImpl(atts) });// Mutable Attributes
		if ("element".equals(qName)) {
			handler.start_element(atts);
		} else if ("attributes".equals(qName)) {
			handler.start_attributes(atts);
		} else if ("envelope".equals(qName)) {
			handler.handle_envelope(atts);
		} else if ("attribute".equals(qName)) {
			handler.handle_attribute(atts);
		} else if ("elements".equals(qName)) {
			handler.start_elements(atts);
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Text is dispatched before the pop so it is matched to the element being closed; for
		// <geometry>1 2</geometry> the top is still geometry and handle_geometry receives "1 2".
		this.dispatch(false);
		this.context.pop();

		if ("element".equals(qName)) {
			handler.end_element();
		} else if ("attributes".equals(qName)) {
			handler.end_attributes();
		} else if ("elements".equals(qName)) {
			handler.end_elements();
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public final void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
	 *      java.lang.String)
	 */
	public final void processingInstruction(String target, String data)
			throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
	 *      java.lang.String)
	 */
	public final void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public final void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public final void skippedEntity(String name) throws SAXException {
	}

	// === Inner ==============================

	/** Dispatch text content on each start & end tag. */
	private void dispatch(boolean start) throws SAXException {
		// A start tag with no pending text has nothing to flush; the root element takes this path,
		// since the stack is still empty then.
		if (start && buffer.length() == 0) {
			return;
		}

		Object[] tmp = (Object[]) context.peek();
		String name = (String) tmp[0];
		Attributes atts = (Attributes) tmp[1];

		// Geometry is the only element whose text is passed on; text under any other element is
		// discarded by the delete below.
		if ("geometry".equals(name)) {
			// Text followed by a child tag inside geometry is rejected; whitespace between tags
			// counts as text unless the parser reports it as ignorable, which needs a DTD.
			if (start)
				throw new IllegalStateException(
						"Unexpected characters() event! (Missing DTD?)");

			// An empty geometry element yields null rather than an empty string.
			handler.handle_geometry(((buffer.length() == 0) ? null : buffer
					.toString()), atts);
		}

		buffer.delete(0, buffer.length());
	}

	// === API ================================

	/** Parse given resource. */
	public void parse(InputSource input) throws SAXException,
			ParserConfigurationException, IOException {
		parse(input, this);
	}

	/** Parse given resource. */
	public void parse(URL src) throws SAXException,
			ParserConfigurationException, IOException {
		parse(new InputSource(src.toExternalForm()), this);
	}

	/** Parse given resource. */
	public static void parse(InputSource input, SelectResponseHandler handler)
			throws SAXException, ParserConfigurationException, IOException {
		// Each static call parses with a fresh parser and no entity resolver.
		parse(input, new SelectResponseParser(handler, null));
	}

	/** Parse given resource. */
	public static void parse(URL src, SelectResponseHandler handler)
			throws SAXException, ParserConfigurationException, IOException {
		parse(new InputSource(src.toExternalForm()), handler);
	}

	/** Core parser routine. */
	private static void parse(InputSource input, SelectResponseParser parser)
			throws SAXException, ParserConfigurationException, IOException {
		// Lookup SAXParserFactory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// Without namespace support qName is the raw tag name, which is what the handler dispatch
		// compares against.
		factory.setNamespaceAware(false);
		// no external general entities in the parsed documents
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		// Lookup XMLReader
		XMLReader xreader = saxParser.getXMLReader();
		xreader.setContentHandler(parser);
		xreader.setErrorHandler(parser.getDefaultErrorHandler());
		// With no resolver set, the reader keeps its default entity resolution.
		if (parser.resolver != null)
			xreader.setEntityResolver(parser.resolver);

		// Parse InputSource
		xreader.parse(input);
	}

	// === API protected ===================

	/**
	 * Default constructor.
	 * 
	 * @param handler
	 *          Custom parsing handler.
	 */
	public SelectResponseParser(SelectResponseHandler handler,
			EntityResolver resolver) {
		this.handler = handler;
		this.resolver = resolver;
		this.buffer = new StringBuffer(111);
		this.context = new Stack();
	}

	protected ErrorHandler getDefaultErrorHandler() {
		return new ErrorHandler() {
			// Warnings are ignored; errors and fatal errors abort the parse by rethrowing.
			public void warning(SAXParseException exception) throws SAXException {
				return;
			}

			public void error(SAXParseException exception) throws SAXException {
				// An empty stack means the error came before the root element opened, which is
				// reported as a missing DOCTYPE.
				if (context.isEmpty()) {
					System.err.println("Missing DOCTYPE.");
				}
				throw exception;
			}

			public void fatalError(SAXParseException exception)
					throws SAXException {
				throw exception;
			}
		};
	}
}
