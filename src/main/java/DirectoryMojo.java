import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Create Directory
 *
 * @goal createDirectory
 * @requiresProject false
 * @requiresDependencyResolution
 */
/* using trunk/pom.xml for the entire /trunk */
public class DirectoryMojo extends AbstractAtlassianArchetypeMojo {

    /**
     * The steps must run in this order: the properties supply artifactId, and createDirectories
     * extracts the trunk/pom.xml that is edited afterwards.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {

        //collect properties from user input and from the archetype-artifact
        this.collectProperties();
        this.createDirectories();
        POM pom = new POM(new File(basedir, userProperties.getProperty("artifactId") + "/trunk/pom.xml"));
        this.writeUserProperties(pom);
    }
}
