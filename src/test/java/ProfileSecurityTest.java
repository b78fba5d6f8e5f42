/*
 * Drives ProfileSecurity end to end on a JUnit temporary home: each test builds the profiles tree
 * with the schema from the working directory, runs encryption or decryption, then reads the
 * written profiles back with a plain DOM parser to check crypt flags, values and backups. The
 * status checks run main in a child JVM and assert both its exit code and its merged output.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs ProfileSecurity the way its main does, on temporary homes holding the shipped schema.
 */
public class ProfileSecurityTest
{
    /**
     * Covers non-ASCII text for the UTF-8 round trip, an empty crypt element, a user field with no
     * crypt attribute, and one static and one dynamic parameterelement.
     */
    private static final String ACTIVE_PROFILE =
        "<profile name=\"a\">\n" +
        "    <user>admin</user>\n" +
        "    <password crypt=\"false\">s3cret w\u00f6rd \u5bc6</password>\n" +
        "    <empty crypt=\"false\"/>\n" +
        "    <group>\n" +
        "        <parameterelement id=\"p1\" type=\"static\" value=\"v1\" crypt=\"false\"/>\n" +
        "        <parameterelement id=\"p2\" type=\"dynamic\" value=\"v2\" crypt=\"false\"/>\n" +
        "    </group>\n" +
        "</profile>\n";

    /**
     * A second profile in the inactive folder shows that folder is processed too; the exact string
     * is later compared with its backup.
     */
    private static final String INACTIVE_PROFILE =
        "<profile><password crypt=\"false\">other</password></profile>\n";

    @TempDir
    Path home;

    //****************************
    // Makes a home with the shipped schema, empty active
    // and inactive folders and the given active profile.
    //****************************
    private Path makeHome(final String _activeProfile) throws Exception
    {
        // The schema is copied from a path relative to the working directory, so the tests must
        // run from the project root.
        Path profiles = home.resolve("ism/profiles");
        Files.createDirectories(profiles.resolve("default"));
        Files.createDirectories(profiles.resolve("active"));
        Files.createDirectories(profiles.resolve("inactive"));
        Files.copy(Paths.get("ism/profiles/default/profile.xsd"), profiles.resolve("default/profile.xsd"));
        Files.writeString(profiles.resolve("active/a.xml"), _activeProfile);
        return profiles;
    }

    private static Element field(final Path _profile, final String _name, final int _index) throws Exception
    {
        // Parsed without the schema, so the check does not depend on validation; item returns null
        // when the index is past the last match.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_profile.toFile());
        return (Element)doc.getElementsByTagName(_name).item(_index);
    }

    @Test
    public void encryptionEncodesCryptFieldsAndKeepsTheOriginals() throws Exception
    {
        Path profiles = makeHome(ACTIVE_PROFILE);
        Files.writeString(profiles.resolve("inactive/b.xml"), INACTIVE_PROFILE);
        byte original[] = Files.readAllBytes(profiles.resolve("active/a.xml"));

        new ProfileSecurity(home.toString(), ProfileSecurity.ENCRYPTION);

        Path active = profiles.resolve("active/a.xml");
        Element password = field(active, "password", 0);
        Element staticParameter = field(active, "parameterelement", 0);
        Element dynamicParameter = field(active, "parameterelement", 1);

        assertEquals("true", password.getAttribute("crypt"));
        assertNotEquals("s3cret w\u00f6rd \u5bc6", password.getTextContent());
        assertEquals("true", staticParameter.getAttribute("crypt"));
        assertNotEquals("v1", staticParameter.getAttribute("value"));
        // The dynamic parameter must keep its crypt="false" and plain value, while the static one
        // is encrypted.
        assertEquals("false", dynamicParameter.getAttribute("crypt"));
        assertEquals("v2", dynamicParameter.getAttribute("value"));
        assertEquals("admin", field(active, "user", 0).getTextContent());
        assertEquals("true", field(profiles.resolve("inactive/b.xml"), "password", 0).getAttribute("crypt"));
        // Compared as bytes, so the backup must be an exact copy of the file as it was, not a
        // rewritten DOM.
        assertArrayEquals(original, Files.readAllBytes(profiles.resolve("backup/security/active/a.xml")));
        assertEquals(INACTIVE_PROFILE, Files.readString(profiles.resolve("backup/security/inactive/b.xml")));
    }

    @Test
    public void decryptionRestoresTheOriginalValues() throws Exception
    {
        Path profiles = makeHome(ACTIVE_PROFILE);
        new ProfileSecurity(home.toString(), ProfileSecurity.ENCRYPTION);
        // Moved away because decryption refuses to run while a backup profile already exists, as
        // the last test shows.
        Files.move(profiles.resolve("backup"), home.resolve("moved-backup"));

        new ProfileSecurity(home.toString(), ProfileSecurity.DECRYPTION);

        Path active = profiles.resolve("active/a.xml");
        Element password = field(active, "password", 0);
        Element empty = field(active, "empty", 0);
        Element staticParameter = field(active, "parameterelement", 0);

        assertEquals("s3cret w\u00f6rd \u5bc6", password.getTextContent());
        assertEquals("false", password.getAttribute("crypt"));
        // The empty element must still be empty after the round trip; its crypt flag still goes
        // back to false.
        assertEquals("", empty.getTextContent());
        assertEquals("false", empty.getAttribute("crypt"));
        assertEquals("v1", staticParameter.getAttribute("value"));
        assertEquals("false", staticParameter.getAttribute("crypt"));
    }

    //****************************
    // Runs ProfileSecurity.main in a child JVM, since
    // the error paths end the JVM with System.exit(1).
    //****************************
    private static String runMain(final int _expectedStatus, final String... _args) throws Exception
    {
        // Four fixed slots (java binary, -cp, the test class path, the main class) come before the
        // caller's arguments.
        String command[] = new String[4+_args.length];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "ProfileSecurity";
        System.arraycopy(_args, 0, command, 4, _args.length);

        // Stderr is merged into stdout so the ERROR and USAGE lines are captured, and all output
        // is read before waitFor so a full pipe cannot stall the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(_expectedStatus, process.waitFor(), output);
        return output;
    }

    @Test
    public void usageAndErrorsEndTheRunWithStatusOne() throws Exception
    {
        // No -encrypt or -decrypt flag, so main prints the usage text and exits with 1.
        assertTrue(runMain(1, "-nchome", home.toString()).contains("USAGE: profilesecurity"));

        Path profiles = makeHome("<other><password crypt=\"false\">x</password></other>\n");
        String rejected = runMain(1, "-nchome", home.toString(), "-encrypt");
        assertTrue(rejected.contains("ERROR: Cannot complete encryption process") &&
                   rejected.contains("Cannot find the declaration of element 'other'"), rejected);
        assertEquals("x", field(profiles.resolve("active/a.xml"), "password", 0).getTextContent());

        // Files.delete throws when the file is missing, so this also checks that the rejected run
        // left a.xml.work in the backup folder.
        Files.delete(profiles.resolve("backup/security/active/a.xml.work"));
        Files.writeString(profiles.resolve("active/a.xml"), ACTIVE_PROFILE);
        // A backup already in place makes decryption stop with an error, leaving the active
        // profile as written.
        Files.writeString(profiles.resolve("backup/security/active/a.xml"), "earlier backup");
        String backupExists = runMain(1, "-nchome", home.toString(), "-decrypt");
        assertTrue(backupExists.contains("ERROR: The backup profile"), backupExists);
        assertEquals(ACTIVE_PROFILE, Files.readString(profiles.resolve("active/a.xml")));
    }
}
