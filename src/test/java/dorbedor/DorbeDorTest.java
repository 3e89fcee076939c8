/*
 * Tests the DorbeDor command-line program by starting it in a child JVM, as a user would, and
 * checking how its combined output ends and what exit status it returns; one test also calls the
 * static CopyFile directly. run stores output and exitCode in shared fields, so each
 * assertEndsWith checks the most recent run. create builds the arguments in a fixed order, which
 * tests then alter by index to make misnamed or differently cased calls.
 */
package dorbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DorbeDorTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Output and exit status of the program run in a child JVM, as a user starts it. */
    private String output;
    private int exitCode;

    private void run(String... args) throws Exception {
        // The child uses the java executable of the running JVM, with the directory or jar holding
        // DorbeDor as its only class path entry.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                new File(DorbeDor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                "dorbedor.DorbeDor"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts messages from either stream into output, and reading
        // everything before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        exitCode = process.waitFor();
    }

    private void assertEndsWith(String last, int status) {
        // The full output is the failure message, so a failed check shows what the program
        // printed.
        assertTrue(output, output.endsWith(last));
        assertEquals(output, status, exitCode);
    }

    /**
     * Positions in the array: 1 is the function name, 3 the docid, 5 tmpName, 7 fileError, 8 the
     * -tmpPath flag and 9 its value.
     */
    private String[] create(String docId, String tmpName, String fileError, String tmpPath) {
        return new String[] {"-function", "create", "-docid", docId, "-tmpName", tmpName,
                "-fileError", fileError, "-tmpPath", tmpPath};
    }

    @Test
    public void versionIsPrintedOnlyAsTheSoleArgument() throws Exception {
        run("-version");
        assertEndsWith("DorbeDor v. 0.0.0.1 beta", 0);
        run("-version", "-function");
        assertEndsWith("Parametres incorrectes\n400", 1);
    }

    @Test
    public void malformedCallsPrintTheUsage() throws Exception {
        run();
        assertEndsWith("Parametres incorrectes\n400", 1);
        assertTrue(output, output.contains("-fileError theFileError -tmpPath theTmpPath"));
        run("-function", "create", "-docid", "a");
        assertEndsWith("Parametres incorrectes\n400", 1);
        String[] misnamed = create("a", "b", "0", "c");
        misnamed[8] = "-pathTmp";
        run(misnamed);
        assertEndsWith("Parametres incorrectes\n400", 1);
    }

    @Test
    public void createCopiesTheTemporaryFileUnderTheDecodedDocId() throws Exception {
        File src = tmp.newFile("upload.tmp");
        byte[] data = "contenu du document".getBytes(StandardCharsets.UTF_8);
        Files.write(src.toPath(), data);
        File docs = tmp.newFolder("docs");
        // The docid "a%20b" must decode to a file named "a b", and this tmpPath ends with a
        // separator.
        run(create("a%20b", src.getPath(), "0", docs.getPath() + File.separator));
        assertEndsWith("Traitement global OK\n0", 0);
        assertArrayEquals(data, Files.readAllBytes(new File(docs, "a b").toPath()));
        // This tmpPath has no trailing separator, yet "c" must still land inside docs.
        String[] capitals = create("c", src.getPath(), "0", docs.getPath());
        capitals[1] = "CREATE";
        run(capitals);
        assertEndsWith("Traitement global OK\n0", 0);
        assertArrayEquals(data, Files.readAllBytes(new File(docs, "c").toPath()));
    }

    @Test
    public void createFailsOnAFileErrorOrAMissingTemporaryFile() throws Exception {
        File src = tmp.newFile("upload.tmp");
        File docs = tmp.newFolder("docs");
        run(create("doc", src.getPath(), "1", docs.getPath() + File.separator));
        // An internal error still ends with exit status 0, unlike a malformed call.
        assertEndsWith("Erreur interne\n500", 0);
        assertEquals(0, docs.list().length);
        run(create("doc", new File(docs, "absent").getPath(), "0", docs.getPath() + File.separator));
        assertEndsWith("Erreur interne\n500", 0);
    }

    @Test
    public void copyFileReplacesALongerDestinationBlockByBlock() throws Exception {
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        File src = tmp.newFile("src");
        File dst = tmp.newFile("dst");
        Files.write(src.toPath(), data);
        // The destination holds 20000 zero bytes, so an equal result proves the copy truncates the
        // longer file.
        Files.write(dst.toPath(), new byte[20000]);
        assertTrue(DorbeDor.CopyFile(src, dst));
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        assertFalse(DorbeDor.CopyFile(new File(tmp.getRoot(), "absent"), dst));
        File fresh = new File(tmp.getRoot(), "fresh");
        // A missing source returns false and must not create the destination.
        assertFalse(DorbeDor.CopyFile(new File(tmp.getRoot(), "absent"), fresh));
        assertFalse(fresh.exists());
    }
}
