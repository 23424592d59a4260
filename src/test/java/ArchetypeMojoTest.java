/*
 * Tests the archetype mojos by building small jars in a fresh temporary directory and using it as
 * a file-based Maven repository. Each test replaces System.in with the answers to the mojo's
 * prompts, runs the mojo against the plugin's own POM, and then checks the files it wrote. setUp
 * saves the real stdin and tearDown puts it back before deleting the directory, so one test's
 * answers never reach the next. The helper methods at the end write jars and files and read them
 * back as UTF-8.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.testing.AbstractMojoTestCase;
import org.codehaus.plexus.util.FileUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ArchetypeMojoTest extends AbstractMojoTestCase {

    /**
     * Packed into the jar as user_default.properties; the first test expects blank or unanswered
     * prompts to take these values.
     */
    private static final String USER_DEFAULTS =
            "properties.prompt.order=groupId,artifactId,version,name,scm.connection\n"
                    + "groupId=com.example\n"
                    + "artifactId=my-app\n"
                    + "version=1.0-SNAPSHOT\n"
                    + "name=My App\n"
                    + "scm.connection=scm:svn:file:///svn\n";

    /**
     * Placeholder coordinates that the generated trunk/pom.xml must no longer contain once the
     * answers are filled in.
     */
    private static final String TRUNK_POM =
            "<project><groupId>x</groupId><artifactId>x</artifactId><version>0</version></project>";

    private File tmp;
    private InputStream stdin;

    protected void setUp() throws Exception {
        super.setUp();
        tmp = Files.createTempDirectory("archetype-mojo").toFile();
        // Kept so tearDown can undo the System.setIn calls made by the tests.
        stdin = System.in;
    }

    protected void tearDown() throws Exception {
        System.setIn(stdin);
        FileUtils.deleteDirectory(tmp);
        super.tearDown();
    }

    public void testCreateDirectoryLaysOutTheArchetypeWithTheAnswers() throws Exception {
        // The coordinates in defaults.properties: org.example:example-archetype:1.0.
        File repo = new File(tmp, "repo");
        // The path follows the default repository layout: groupId as folders, then artifactId,
        // version, and artifactId-version.jar.
        writeJar(new File(repo, "org/example/example-archetype/1.0/example-archetype-1.0.jar"),
                "user_default.properties", USER_DEFAULTS,
                "archetype-resources/trunk/pom.xml", TRUNK_POM,
                "archetype-resources/trunk/src/App.txt", "app");
        // Listed first among the remote repositories, so the artifact can only be found by moving
        // on to the second one.
        File empty = new File(tmp, "empty");
        empty.mkdirs();

        // Blank archetype coordinates; groupId and artifactId typed, version blank, and the input
        // ends before name and scm.connection.
        DirectoryMojo mojo = createDirectoryMojo(
                empty.toURI() + "," + repo.toURI(), "\n\n\norg.acme\nwidget\n\n");
        // Prompts read from the answers installed as System.in by createDirectoryMojo.
        mojo.execute();

        // Output goes under basedir (tmp) in a folder named after the typed artifactId.
        File base = new File(tmp, "widget");
        // The jar has no entries under branches or tags, so these folders must be made by the mojo
        // itself.
        assertTrue(new File(base, "branches").isDirectory());
        assertTrue(new File(base, "tags").isDirectory());
        assertEquals("app", read(new File(base, "trunk/src/App.txt")));
        Element pom = new SAXReader().read(new File(base, "trunk/pom.xml")).getRootElement();
        assertEquals("org.acme", pom.elementText("groupId"));
        assertEquals("widget", pom.elementText("artifactId"));
        // The version was left blank, so the default from USER_DEFAULTS is expected.
        assertEquals("1.0-SNAPSHOT", pom.elementText("version"));
        assertEquals("My App", pom.elementText("name"));
        assertEquals("scm:svn:file:///svn/widget", pom.element("scm").elementText("connection"));
    }

    public void testCreateDirectoryFailsForAnArchetypeNoRepositoryHolds() throws Exception {
        File empty = new File(tmp, "empty");
        empty.mkdirs();
        // The only repository is empty, so resolution must fail whatever coordinates the answers
        // name.
        DirectoryMojo mojo = createDirectoryMojo(empty.toURI().toString(), "\nmissing-archetype\n\n");
        try {
            mojo.execute();
            fail("resolved an archetype that no repository holds");
        } catch (MojoExecutionException e) {
            assertEquals("Cannot find artifact", e.getMessage());
        }
    }

    public void testUnJarDirectory() throws Exception {
        AbstractAtlassianArchetypeMojo mojo = new AbstractAtlassianArchetypeMojo();
        File target = new File(tmp, "target");

        File escaping = new File(tmp, "escaping.jar");
        // After the prefix is stripped, "/../x" resolves from tmp/target to tmp/x, which lies
        // outside the target.
        writeJar(escaping, "archetype-resources/../x", "outside");
        try {
            mojo.unJarDirectory(escaping, "archetype-resources", target);
            fail("extracted an entry outside the target");
        } catch (MojoFailureException e) {
            assertTrue(e.getMessage().startsWith("Entry archetype-resources/../x is outside"));
        }
        // The entry must be rejected before anything is written to disk, not cleaned up
        // afterwards.
        assertFalse(new File(tmp, "x").exists());

        // No directory entries: the folders come from the file entries' paths alone.
        File flat = new File(tmp, "flat.jar");
        writeJar(flat, "archetype-resources/trunk/src/main/A.txt", "a");
        mojo.unJarDirectory(flat, "archetype-resources", target);
        // The "archetype-resources" prefix is dropped, so the entry lands at
        // target/trunk/src/main/A.txt.
        assertEquals("a", read(new File(target, "trunk/src/main/A.txt")));
    }

    public void testLoadPropertiesFailsWhenNeitherClasspathNorDiskHasTheFile() throws Exception {
        File absent = new File(tmp, "absent.properties");
        try {
            new AbstractAtlassianArchetypeMojo().loadProperties(absent);
            fail("loaded a file that does not exist");
        } catch (MojoFailureException e) {
            assertEquals(absent.getPath() + " does not exist", e.getMessage());
        }
    }

    public void testInitDoesNothing() throws Exception {
        // "answer\n" is 7 bytes, and all 7 must still be unread after init runs.
        ByteArrayInputStream in = new ByteArrayInputStream("answer\n".getBytes("UTF-8"));
        System.setIn(in);
        AbstractAtlassianArchetypeMojo mojo = (AbstractAtlassianArchetypeMojo) lookupEmptyMojo("init", pom());
        assertNotNull(mojo);
        mojo.basedir = tmp.getPath();
        mojo.execute();
        assertEquals(7, in.available());
        // An empty basedir shows that init created nothing.
        assertEquals(0, tmp.list().length);
    }

    public void testCopyDirectoryCopiesATree() throws Exception {
        File src = new File(tmp, "src");
        new File(src, "nested").mkdirs();
        write(new File(src, "top.txt"), "top");
        write(new File(src, "nested/inner.txt"), "inner");

        File dst = new File(tmp, "dst");
        new AbstractAtlassianArchetypeMojo().copyDirectory(src, dst);

        assertEquals("top", read(new File(dst, "top.txt")));
        assertEquals("inner", read(new File(dst, "nested/inner.txt")));
    }

    private DirectoryMojo createDirectoryMojo(String remoteRepositories, String answers) throws Exception {
        System.setIn(new ByteArrayInputStream(answers.getBytes("UTF-8")));
        DirectoryMojo mojo = (DirectoryMojo) lookupEmptyMojo("createDirectory", pom());
        mojo.basedir = tmp.getPath();
        // The local repository sits in tmp/local, so anything resolved during the test stays
        // inside the temporary directory.
        mojo.localRepository = mojo.artifactRepositoryFactory.createArtifactRepository(
                "local", new File(tmp, "local").toURI().toString(), mojo.defaultArtifactRepositoryLayout,
                new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy());
        // A comma-separated list of repository URLs, searched in the order given.
        mojo.remoteRepositories = remoteRepositories;
        mojo.pomRemoteRepositories = new ArrayList();
        return mojo;
    }

    private File pom() {
        return new File(getBasedir(), "pom.xml");
    }

    // Pairs of entry name and text.
    private static void writeJar(File jar, String... entries) throws IOException {
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // Entries come as name and text pairs; an odd count would make entries[i + 1] throw.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new JarEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        // Closing writes the jar's central directory; without it, the file cannot be read back as
        // a jar.
        out.close();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
