package com.micromuse.ip.ismserver;

import java.io.File;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * XML helpers for the profile tools: schema-validated parsing, child element listing and the
 * transformer that writes a DOM back to a file.
 */
public final class UtilityXML
{
    private UtilityXML()
    {
    }

    /**
     * Returns the direct child elements of _element in document order; an empty array for a leaf.
     */
    public static Element[] GetAllSubElements(final Element _element)
    {
        ArrayList<Element> subElements = new ArrayList<Element>();

        for(Node child=_element.getFirstChild();child!=null;child=child.getNextSibling())
        {
            if(child.getNodeType()==Node.ELEMENT_NODE)
                subElements.add((Element)child);
        }

        return subElements.toArray(new Element[0]);
    }

    /**
     * Parses _xmlFile and validates it against the XSD at _schemaPath. Returns null on any failure
     * and records the reason in UtilityErrorlog.
     */
    public static Document parseXMLDocument(final File _xmlFile, final String _schemaPath)
    {
        try
        {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            factory.setNamespaceAware(true);
            factory.setSchema(schemaFactory.newSchema(new File(_schemaPath)));

            DocumentBuilder builder = factory.newDocumentBuilder();

            //****************************
            // Validation errors are only reported to the
            // error handler, so make every one of them fatal.
            //****************************
            builder.setErrorHandler(new ErrorHandler()
            {
                public void warning(final SAXParseException _e)
                {
                }

                public void error(final SAXParseException _e) throws SAXParseException
                {
                    throw _e;
                }

                public void fatalError(final SAXParseException _e) throws SAXParseException
                {
                    throw _e;
                }
            });

            return builder.parse(_xmlFile);
        }
        catch(Exception e)
        {
            UtilityErrorlog.setCurrentMessage("Cannot parse profile ["+_xmlFile.getAbsolutePath()+
                                              "] against schema ["+_schemaPath+"]: "+e.getMessage());
            return null;
        }
    }

    /**
     * Returns a new identity Transformer, which writes a DOM out unchanged.
     */
    public static Transformer getTransformer()
    {
        try
        {
            return TransformerFactory.newInstance().newTransformer();
        }
        catch(TransformerConfigurationException e)
        {
            throw new IllegalStateException("Cannot create an XML transformer: "+e.getMessage(), e);
        }
    }
}
