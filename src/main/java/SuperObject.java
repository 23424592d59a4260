import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class SuperObject {
    //converts a File to a Document
    protected Document readXMLDocument(File file) throws MojoFailureException {
        SAXReader reader = new SAXReader();
        try {
            // These features stop the parser from resolving external entities that the file refers
            // to.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features; read the document as is
        }
        try {
            return reader.read(file);
        } catch (DocumentException e) {
            throw new MojoFailureException("Cannot read " + file.getPath());
        }
    }

    /**
     * Returns the first direct child with that name; if there is none, a new child is appended and
     * returned.
     */
    protected Element findElement(Element element, String elementName) {
        Element retElement = element.element(elementName);
        if (retElement != null)
            return retElement;
        else
            return createElement(element, elementName);
    }

    //create an element regardless if one already exist
    protected Element createElement(Element module, String name) {
        return module.addElement(name);
    }

    protected void writeXMLDocument(File file, Document document)
            throws MojoExecutionException {
        try {
            // Pretty printing reformats the whole document, not only the changed elements.
            // Bytes are written in the output format's encoding, the one the declaration names.
            XMLWriter writer = new XMLWriter(new FileOutputStream(file), OutputFormat.createPrettyPrint());
            try {
                writer.write(document);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Unable to write file", e);
        }
    }
}
