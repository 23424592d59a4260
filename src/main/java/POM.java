/*
 * Sets the text of one POM element named by a dot-separated path, adding any element missing along
 * that path; each set call reads the file, edits it and writes it back.
 */
import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.dom4j.Document;
import org.dom4j.Element;

public class POM extends SuperObject {

    File pomFile;

    public POM(File pomLocation) {
        pomFile = pomLocation;
    }


    //tagname can be parent.artifactId, or with any number of dots
    public void set(String tagName, String text)
            throws MojoFailureException, MojoExecutionException {
        Document pomDoc = readXMLDocument(pomFile);
        Element root = pomDoc.getRootElement();
        if (!tagName.contains(".")) { //only one element
            Element tag = findElement(root, tagName);
            tag.setText(text);
        } else {
            String s = tagName; //parent.artifactId
            Element childElement = root;
            // One segment per dot: for "parent.artifactId" it finds or adds parent under the root,
            // then artifactId under parent.
            while (s.contains(".")) {
                childElement = findElement(childElement, s.substring(0, s.indexOf(".")));
                s = s.substring(s.indexOf(".") + 1); //now just artifactId
            }
            childElement = findElement(childElement, s);
            childElement.setText(text);
        }

        this.writeXMLDocument(pomFile, pomDoc);
    }

}
