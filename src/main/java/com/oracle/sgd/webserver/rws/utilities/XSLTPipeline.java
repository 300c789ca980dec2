package com.oracle.sgd.webserver.rws.utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides the ability to compile a series of XSLT stylesheets and
 * apply them to any input source, to generate a final output result.<br>
 * <br>
 * <b>Note:</b> This is <b>not</b> a two-pass transformation, but
 * instead applies each stylesheet sequentially. In other words, any
 * output from an upstream stylesheet will be streamed into the input
 * of the next.
 */
public class XSLTPipeline {
	private XMLReader reader;
	private SAXTransformerFactory transformerFactory;
	private final List<Templates> templates = new ArrayList<Templates>();
	private final List<TransformerHandler> transformations = new ArrayList<TransformerHandler>();

	/**
	 * Creates a new instance with or without namespace-aware input
	 * @param namespaceAware  If <tt>true</tt>, any XML input containing
	 * 							namespace declarations will be considered
	 * 							namespace-aware
	 */
	public XSLTPipeline(boolean namespaceAware) {
		try {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            saxFactory.setNamespaceAware(namespaceAware);

            this.reader = saxFactory.newSAXParser().getXMLReader();
            // With DefaultHandler, warnings and recoverable errors are ignored and only fatal
            // parse errors throw.
            this.reader.setErrorHandler(new DefaultHandler());

            this.transformerFactory =
            	(SAXTransformerFactory)SAXTransformerFactory.newInstance();
		} catch (ParserConfigurationException e) {
			// Rethrow with runtime exception
			throw new RuntimeException(e);
		} catch (SAXException e) {
			// Rethrow with runtime exception
			throw new RuntimeException(e);
		} catch (TransformerFactoryConfigurationError e) {
			// Rethrow with runtime exception
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds a new stylesheet template that can be used in the pipeline
	 * @param stylesheet  The InputStream that contains the XSLT
	 * @return The index representing the stylesheet in this pipeline's internal cache
	 * @throws TransformerConfigurationException
	 */
	public int addTemplate(InputStream stylesheet)
	throws TransformerConfigurationException {

		this.templates.add(this.transformerFactory.newTemplates(new StreamSource(stylesheet)));

		// This is the index of the template just added: the first template is 0, the second 1, and
		// so on.
		return this.templates.size() - 1;
	}

	/**
	 * Adds a new transformation to the XSLT pipeline, based on an existing template,
	 * which optionally can be supplied with a series of parameters to use
	 * as transformation runtime input values
	 * @param template  The index of the previously-added template to use
	 * @param parameters  A list of optional, zero or more, name-value pairs to supply to
	 *               the transformation as parameter values
	 * @throws TransformerConfigurationException
	 * @throws IndexOutOfBoundsException  If the index of a previously-added template is
	 *               not valid
	 */
	public void addTransformation(int template, Map.Entry<String, Object>... parameters)
	throws TransformerConfigurationException {
		// An out-of-range index throws from List.get before any handler is created or added.
		Templates compiledTemplate = this.templates.get(template);
		TransformerHandler transformationPart =
			this.transformerFactory.newTransformerHandler(compiledTemplate);

		// Parameters are set on this stage's transformer and remain set for every later run of the
		// pipeline.
		for (Map.Entry<String, Object> param : parameters) {
			transformationPart.getTransformer().setParameter(param.getKey(), param.getValue());
		}

		// Each call appends a new stage, even when it reuses a template, and stages run in the
		// order they were added.
		this.transformations.add(transformationPart);
	}

	/**
	 * Applies all of the transformations that have been added to this pipeline
	 * in the order they were added. Subsequent calls use the current transformation count
	 * @param input  The InputStream to be processed by the XSLT pipeline
	 * @return  A Byte array containing the result of applying to XSLT pipeline to the
	 *          supplied input value
	 * @throws TransformerException  If a transformation error occurred during processing
	 * @throws IllegalStateException  If there no transformations have been previously added
	 */
	public byte[] applyTransformations(InputStream input)
	throws TransformerException {
		if (this.transformations.isEmpty()) {
			throw new IllegalStateException("No transformations have been added to the pipeline");
		}

		// The chain is relinked on every call, so stages added since the previous call are
		// included. With three stages, 0 feeds 1 and 1 feeds 2.
		for (int i = 0; i < this.transformations.size() - 1; i++) {
			TransformerHandler current = this.transformations.get(i);
			TransformerHandler next = this.transformations.get(i + 1);

			current.setResult(new SAXResult(next));
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Only the last stage writes bytes. The whole result is buffered in memory.
		this.transformations.get(this.transformations.size() - 1).setResult(new StreamResult(output));

		Source xmlInputSource = new SAXSource(this.reader, new InputSource(input));
		// A transformer made without a stylesheet copies its input unchanged. It parses the input
		// with the configured reader and streams the SAX events into the first stage.
		Transformer initialTransform = this.transformerFactory.newTransformer();
		initialTransform.transform(xmlInputSource, new SAXResult(this.transformations.get(0)));

		return output.toByteArray();
	}

	/**
	 * @return  The number of transformations in this pipeline
	 */
	public int getTransformationCount() {
		return this.transformations.size();
	}

	/**
	 * @return  The number of compiled templates in this pipeline
	 */
	public int getTemplateCount() {
		return this.templates.size();
	}
}
