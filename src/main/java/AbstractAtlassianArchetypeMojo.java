/*
 * Builds a new project from an archetype jar by asking questions on standard input, then writes
 * the answers into the generated POM. collectProperties runs first. It loads defaults.properties
 * into archetypeProperties and prompts for its values. It then uses the archetype coordinates
 * found there to resolve the jar into the local repository, and finally prompts for
 * user_default.properties, read from inside that jar, into userProperties. createDirectories and
 * writeUserProperties read those fields, so collectProperties must run before them. Both prompt
 * rounds share one console reader.
 */
import com.atlassian.core.util.ClassLoaderUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryFactory;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.StringUtils;

/**
 * @goal init
 * @requiresProject false
 * @requiresDependencyResolution
 */
public class AbstractAtlassianArchetypeMojo extends AbstractMojo {
    /**
     * @parameter expression="${basedir}"
     */
    protected String basedir;
    /**
     * @parameter expression="${remoteRepositories}"
     */
    protected String remoteRepositories;
    /**
     * @parameter expression="${localRepository}"
     * @required
     */
    protected ArtifactRepository localRepository;
    /**
     * Remote repositories of the current project.
     *
     * @parameter default-value="${project.remoteArtifactRepositories}"
     * @required
     * @readonly
     */
    protected java.util.List pomRemoteRepositories;
    /**
     * @component
     */
    protected ArtifactFactory artifactFactory;
    /**
     * @component
     */
    protected ArtifactResolver artifactResolver;
    /**
     * @component
     */
    protected ArtifactRepositoryFactory artifactRepositoryFactory;
    /**
     * @component
     */
    protected ArtifactRepositoryLayout defaultArtifactRepositoryLayout;

    /**
     * Answers for the new project, loaded from user_default.properties inside the archetype jar;
     * null until collectProperties has run.
     */
    protected Properties userProperties;
    /**
     * Read for archetypeGroupId, archetypeArtifactId, archetypeVersion and
     * properties.prompt.order; null until collectProperties has run.
     */
    protected Properties archetypeProperties;


    /**
     * Does nothing here; DirectoryMojo overrides it with the goal's steps.
     */
    public void execute() throws MojoExecutionException, MojoFailureException {
    }


    //read in from properties to store in archetypeProperties
    protected Properties loadProperties(File file) throws MojoFailureException {
        Properties props = new Properties();
        // The classpath is searched by the file's bare name first, so a resource on the classpath
        // wins over a file at the given path.
        InputStream in = ClassLoaderUtils.getResourceAsStream(file.getName(), AbstractAtlassianArchetypeMojo.class);
        // The path is tried only when no classpath resource of that name exists, and a relative
        // path is resolved against the working directory.
        if (in == null) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new MojoFailureException(file.getPath() + " does not exist");
            }
        }
        try {
            props.load(in);
            in.close();
            return props;
        } catch (IOException e) {
            throw new MojoFailureException(file.getPath() + "cannot be loaded");
        }
    }


    /**
     * Reads the stream fully and closes it on success, so the caller hands over the stream. On an
     * IOException it is not closed, and a MojoFailureException is raised instead.
     */
    protected Properties loadProperties(InputStream in) throws MojoFailureException {
        Properties props = new Properties();
        try {
            props.load(in);
            in.close();
            return props;
        } catch (IOException e) {
            throw new MojoFailureException("Cannot read inputstream");
        }
    }


    //needed to copy directory and files
    public void copyDirectory(File srcDir, File dstDir) throws MojoFailureException {
        // Recurses through the tree: a directory is recreated under dstDir and each child is
        // copied to the matching child path, while a plain file is copied byte for byte. mkdir
        // creates one level only, so dstDir's parent must already exist; the recursion ensures
        // this for every level below the top.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdir();
            }

            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(srcDir, children[i]),
                        new File(dstDir, children[i]));
            }
        } else {
            copyFile(srcDir, dstDir);
        }
    }

    /**
     * Copies in 1024-byte chunks until read reports end of stream, overwriting any existing dst;
     * both streams are closed only after a full copy.
     */
    void copyFile(File src, File dst) throws MojoFailureException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            throw new MojoFailureException("src or dst cannot be found");
        }

        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            throw new MojoFailureException("Cannot read/write to src or dst directory");
        }
    }


    /**
     * The path is the local repository base plus the layout path of the jar artifact built from
     * the archetypeProperties coordinates. The file is not checked for existence, so it is there
     * only once downloadArtifact has resolved it.
     */
    protected File getArchetypeArtifactFile() {
        String archetypeArtifactPath =
                localRepository.getBasedir() +
                        "/" + localRepository.pathOf(
                        getArtifact(
                                archetypeProperties.getProperty("archetypeGroupId"),
                                archetypeProperties.getProperty("archetypeArtifactId"),
                                archetypeProperties.getProperty("archetypeVersion")));
        return new File(archetypeArtifactPath);
    }

    @SuppressWarnings({"unchecked"})
    protected void downloadArtifact(String archetypeGroupId, String archetypeArtifactId, String archetypeVersion)
            throws MojoExecutionException {
        Artifact archetypeArtifact = this.getArtifact(archetypeGroupId, archetypeArtifactId, archetypeVersion);
        // Starts from a copy, so adding to or replacing this list leaves the injected POM
        // repository list untouched.
        List<ArtifactRepository> archetypeRemoteRepositories = new ArrayList<ArtifactRepository>(pomRemoteRepositories);

        getLog().info("Downloading artifact " + archetypeArtifactId + "-" + archetypeVersion + ".jar into local repository if necessary");

        // A comma-separated list replaces the POM repositories entirely, and each URL gets an id
        // from its position, so "a,b" yields repositories id0 and id1.
        if (remoteRepositories != null) {
            getLog().info("We are using command line specified remote repositories: " + remoteRepositories);
            //Parse the remote repositories specified via the command line and use those instead of the pom's
            archetypeRemoteRepositories = new ArrayList<ArtifactRepository>();
            String[] s = StringUtils.split(remoteRepositories, ",");
            for (int i = 0; i < s.length; i++) {
                archetypeRemoteRepositories.add(createRepository(s[i], "id" + i));
            }
        }

        try {
            // Resolution sets the artifact's file in localRepository, fetching from the chosen
            // remote list when the jar is not already present.
            artifactResolver.resolve(archetypeArtifact, archetypeRemoteRepositories, localRepository);
        } catch (ArtifactResolutionException e) {
            throw new MojoExecutionException("Error attempting to download archetype: " + e.getMessage(), e);
        } catch (ArtifactNotFoundException e) {
            throw new MojoExecutionException("Cannot find artifact");
        }
    }

    /**
     * Builds a jar artifact in runtime scope. Both the download and the local path computation use
     * it, so they agree on the same file.
     */
    private Artifact getArtifact(String archetypeGroupId, String archetypeArtifactId, String archetypeVersion) {
        return artifactFactory.createArtifact(archetypeGroupId, archetypeArtifactId, archetypeVersion, "runtime", "jar");
    }

    /**
     * Snapshots and releases are both enabled, updates are checked every time ("always"), and
     * checksum mismatches only produce a warning.
     */
    public ArtifactRepository createRepository(String url, String repositoryId) {
        // snapshots vs releases flags
        String updatePolicyFlag = "always";
        String checksumPolicyFlag = "warn";

        ArtifactRepositoryPolicy snapshotsPolicy = new ArtifactRepositoryPolicy(true, updatePolicyFlag, checksumPolicyFlag);
        ArtifactRepositoryPolicy releasesPolicy = new ArtifactRepositoryPolicy(true, updatePolicyFlag, checksumPolicyFlag);

        return artifactRepositoryFactory.createArtifactRepository(
                repositoryId, url, defaultArtifactRepositoryLayout, snapshotsPolicy, releasesPolicy);
    }

    /**
     * Extracts each entry whose name starts with resource into target, dropping that prefix. For
     * resource "archetype-resources" and entry "archetype-resources/trunk/pom.xml", folder is
     * "/trunk/pom.xml" and the file lands at target/trunk/pom.xml. An entry named exactly resource
     * fails the length test and is skipped.
     */
    protected void unJarDirectory(File source, String resource, File target) throws MojoFailureException {
        final int BUFFER = 2048;
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        ZipFile zipfile = null;

        try {
            zipfile = new JarFile(source);
        } catch (IOException e) {
            throw new MojoFailureException("Cannot find " + source.getPath());
        }
        Enumeration e = zipfile.entries();

        while (e.hasMoreElements()) {
            JarEntry entry = (JarEntry) e.nextElement();
            String folder = "";
            if (entry.getName().length() > resource.length()) {
                folder = entry.getName().substring(resource.length());

                if (entry.getName().substring(0, resource.length()).equals(resource)) {
                    File outFile = new File(target, folder);
                    try {
                        // A name with ".." segments could resolve outside target; such an entry
                        // stops the extraction with an error before anything is written for it.
                        if (!isWithinDirectory(target, outFile)) {
                            throw new MojoFailureException("Entry " + entry.getName() + " is outside of " + target.getPath());
                        }
                    } catch (IOException x) {
                        throw new MojoFailureException("Cannot resolve " + outFile.getPath());
                    }
                    // The directory entry "archetype-resources/" gives folder "/", which maps to
                    // target itself and passes the check because the canonical paths are equal.
                    if (!entry.isDirectory()) {
                        int count;
                        byte data[] = new byte[0];
                        try {
                            is = new BufferedInputStream(zipfile.getInputStream(entry));
                            data = new byte[BUFFER];
                            // A jar need not hold an entry for each folder.
                            outFile.getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream(outFile);
                            dest = new BufferedOutputStream(fos, BUFFER);
                        } catch (IOException x) {
                            throw new MojoFailureException("Cannot instantiate buffer stream");
                        }

                        try {
                            while ((count = is.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                            dest.close();
                            is.close();
                        } catch (IOException x) {
                            throw new MojoFailureException("Cannot read/write");
                        }
                    } else {
                        outFile.mkdirs();
                    }
                }
            }
        }
        try {
            zipfile.close();
        } catch (IOException x) {
            throw new MojoFailureException("Cannot close " + source.getPath());
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended before the prefix test, so base /out does not accept /outside/x, which
     * shares the characters "/out" but is not below it.
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }


    /**
     * Order matters: defaults.properties supplies the coordinates that downloadArtifact needs, and
     * getUserVars reads from the jar that the download places in the local repository.
     */
    protected void collectProperties() throws MojoFailureException, MojoExecutionException {
        getLog().info("Initialising variables...");
        getArchetypeVars(); //init the archetype prop from defaults.prop
        downloadArtifact(
                archetypeProperties.getProperty("archetypeGroupId"),
                archetypeProperties.getProperty("archetypeArtifactId"),
                archetypeProperties.getProperty("archetypeVersion"));
        getUserVars();
    }

    private void getUserVars() throws MojoFailureException {
        // try-with-resources closes the jar after the user defaults are read; loadProperties has
        // already closed the entry stream on success.
        try (JarFile archetypeArtifact = new JarFile(getArchetypeArtifactFile())) {
            JarEntry entry = archetypeArtifact.getJarEntry("user_default.properties");
            InputStream userDefaultProperitesStream = archetypeArtifact.getInputStream(entry);
            userProperties = loadProperties(userDefaultProperitesStream);
            initialiseProperties(userProperties);
        } catch (IOException e) {
            throw new MojoFailureException("Cannot initialise variable");
        }
    }

    // One reader serves every round of prompts, so lines that it has read ahead are not lost.
    private BufferedReader br;

    /**
     * Prompts once per key named in properties.prompt.order, in that order, showing the current
     * value as the default. Each prompt consumes exactly one line of standard input, so piped
     * input needs one line per key, blank to keep a default.
     */
    private void initialiseProperties(Properties properties) throws MojoFailureException {
        if (br == null) {
            br = new BufferedReader(new InputStreamReader(System.in));
        }
        StringTokenizer promptOrder = new StringTokenizer(properties.getProperty("properties.prompt.order"), ",");
        while (promptOrder.hasMoreElements()) {
            String key = (String) promptOrder.nextElement();
            //some custom checks here
            if (key.equals("scm.connection") || key.equals("scm.developerConnection")) {
                String newValue = userProperties.getProperty(key) + "/" + userProperties.getProperty("artifactId");
                userProperties.setProperty(key, newValue);
            }

            String value = properties.getProperty(key);
            System.out.println("Please input " + key + " (default: \"" + value + "\"): ");
            try {
                String input = br.readLine();
                addProperty(properties, key, input);
            } catch (IOException e) {
                throw new MojoFailureException("Cannot instantiate variables");
            }
        }
    }


    private void getArchetypeVars() throws MojoFailureException {
        // This relative name is looked up on the plugin classpath first, then in the working
        // directory.
        archetypeProperties = loadProperties(new File("defaults.properties"));
        initialiseProperties(archetypeProperties);
    }


    private void addProperty(Properties property, String var, String input) {
        // An empty answer, or none at the end of input, leaves the existing value in place.
        if (input != null && !input.equals("")) {
            property.setProperty(var, input);
        }
    }


    protected String getSystemProperty(String key) {
        return System.getProperty(key);
    }


    protected void createDirectories() throws MojoFailureException, MojoExecutionException {
        // The project root is basedir/artifactId, and mkdir creates only that one level, so
        // basedir must exist. branches and tags are made empty, and the rest comes from the jar's
        // archetype-resources folder.
        File base = new File(basedir, userProperties.getProperty("artifactId"));
        base.mkdir();
        new File(base, "branches").mkdir();
        new File(base, "tags").mkdir();
        unJarDirectory(getArchetypeArtifactFile(), "archetype-resources", base);
    }


    protected void writeUserProperties(POM pom) throws MojoFailureException, MojoExecutionException {
        // Writes each prompted key into the POM under the same dotted name; key parent.artifactId,
        // for example, sets the artifactId element inside parent. Each pom.set rereads and
        // rewrites the file, so the file is rewritten once per key.
        StringTokenizer promptOrder = new StringTokenizer(userProperties.getProperty("properties.prompt.order"), ",");
        while (promptOrder.hasMoreElements()) {
            String key = (String) promptOrder.nextElement();
            String value = userProperties.getProperty(key);
            pom.set(key, value);
        }
    }

}
