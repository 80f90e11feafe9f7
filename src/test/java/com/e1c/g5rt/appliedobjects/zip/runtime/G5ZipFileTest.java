/*
 * Exercises G5ZipFile on real archives: setUp builds the same small source tree for each test, and
 * each test drives one group of operations and checks listings, extracted files and error
 * messages. One shared permission provider refuses any path starting with refusedPrefix, so a test
 * can cut access mid-way and check that refused calls throw and change nothing. Some tests write
 * archives with Commons Compress or read headers with zip4j to see beneath G5ZipFile's own API.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.file.runtime.FilePermissionException;
import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipCompressionLevel;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEncryptionMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class G5ZipFileTest {

    /**
     * JUnit makes a new folder for each test, so every test starts without an archive and without
     * leftovers in out folders.
     */
    @TempDir
    Path temp;

    /**
     * Resolved in setUp but not created there; the first G5ZipFile.create on it starts an empty
     * archive, as the first test checks.
     */
    private Path archive;
    // Every path that starts with it is refused; null allows all.
    private String refusedPrefix;

    private final IFileSystemPermissionProvider provider = new IFileSystemPermissionProvider() {
        @Override
        public void checkFileSystemRead(String path) {
            // Reads follow the same rule as writes, so one prefix refuses reading sources as well
            // as writing archives or destinations.
            checkFileSystemWrite(path);
        }

        @Override
        public void checkFileSystemWrite(String path) {
            // A plain string prefix test: a prefix ending in out also refuses out2 or outer.
            if (refusedPrefix != null && path.startsWith(refusedPrefix)) {
                throw new FilePermissionException(path, null);
            }
        }
    };

    /**
     * Tests rely on these names, on the empty folder src/empty, and on c.txt holding the five
     * bytes of gamma.
     */
    @BeforeEach
    void setUp() throws IOException {
        archive = temp.resolve("a.zip");
        file("src/a.txt", "alpha");
        file("src/sub/b.txt", "beta");
        Files.createDirectories(temp.resolve("src/empty"));
        file("c.txt", "gamma");
    }

    @Test
    void opensNewAndExistingArchivesWithOrWithoutPassword() throws IOException {
        G5ZipFile zip = zip("pw");
        assertEquals("Zip file " + archive, zip.toString());
        assertTrue(zip.getEntries().isEmpty());
        zip.add(path("c.txt"), null, null, null);

        // A second create on the same path reads the archive the first one wrote, and the password
        // lets c.txt be decrypted.
        G5ZipFile reopened = zip("pw");
        reopened.extract("c.txt", path("out"));
        assertEquals("gamma", Files.readString(temp.resolve("out/c.txt")));
        // Without the password the names still list, but extracting the encrypted c.txt fails.
        G5ZipFile noPassword = zip(null);
        assertEquals(List.of("c.txt"), paths(noPassword));
        assertThrows(G5InputOutputException.class, () -> noPassword.extract("c.txt", path("out2")));
    }

    @Test
    void addsFilesAndFoldersAtRootOrUnderFolder() {
        G5ZipFile zip = zip(null);
        zip.add(path("src"), null, null, null);
        // The folder in the archive may carry leading and trailing separators; c.txt lands under
        // src/sub/, and NO_COMPRESSION stores it, so its compressed size equals its five bytes.
        zip.add(path("c.txt"), G5ZipCompressionLevel.NO_COMPRESSION, "/src/sub/", null);
        // Adding a folder adds a directory entry ending with a slash for the folder and for its
        // subfolders, the empty one included.
        assertEquals(List.of("src/", "src/a.txt", "src/empty/", "src/sub/", "src/sub/b.txt", "src/sub/c.txt"),
            paths(zip));
        G5ZipEntry stored = zip.find("src/sub/c.txt").get(0);
        assertFalse(stored.isCompressed());
        assertEquals(5, stored.compressedSize());

        // A target naming an existing file entry, here written with a backslash, is refused with
        // the folder message.
        G5InputOutputException e = assertThrows(G5InputOutputException.class,
            () -> zip.add(path("c.txt"), null, "src\\a.txt", null));
        assertEquals("The path in the archive should be a folder", e.getMessage());
    }

    @Test
    void encryptsWithZip20UnlessAnotherMethodIsAskedAndOnlyWithPassword() throws IOException {
        // With a password and no method ZIP20 is used, which zip4j reports as ZIP_STANDARD; the
        // AES methods set the key strength, and files added without a folder sit at the root,
        // hence a.txt.
        G5ZipFile zip = zip("pw");
        zip.add(path("c.txt"), null, null, null);
        zip.add(path("src/a.txt"), null, null, G5ZipEncryptionMethod.AES128);
        zip.add(new ByteArrayInputStream(new byte[] {1}), "s.bin", null, G5ZipEncryptionMethod.AES256, 0);
        try (ZipFile raw = new ZipFile(archive.toFile())) {
            assertEquals(EncryptionMethod.ZIP_STANDARD, raw.getFileHeader("c.txt").getEncryptionMethod());
            assertEquals(AesKeyStrength.KEY_STRENGTH_128,
                raw.getFileHeader("a.txt").getAesExtraDataRecord().getAesKeyStrength());
            assertEquals(AesKeyStrength.KEY_STRENGTH_256,
                raw.getFileHeader("s.bin").getAesExtraDataRecord().getAesKeyStrength());
        }

        // An empty password counts as none: entries are written unencrypted, and asking for any
        // method throws before anything is added, so only c.txt remains.
        G5ZipFile plain = G5ZipFile.create(path("plain.zip"), "", provider);
        plain.add(path("c.txt"), null, null, null);
        assertFalse(plain.getEntries().get(0).isEncrypt());
        InvalidEncryptionMethodException e = assertThrows(InvalidEncryptionMethodException.class,
            () -> plain.add(path("c.txt"), null, "dir", G5ZipEncryptionMethod.ZIP20));
        assertEquals("An encryption method is set, but the password is not set", e.getMessage());
        assertThrows(InvalidEncryptionMethodException.class,
            () -> plain.add(new ByteArrayInputStream(new byte[0]), "s", null, G5ZipEncryptionMethod.AES128, 0));
        assertEquals(List.of("c.txt"), paths(plain));
    }

    @Test
    void addsStreamUnderRelativeUnixPathKeepingTime() throws IOException {
        long time = 1_600_000_000_000L;
        G5ZipFile zip = zip(null);
        // Backslashes become slashes and the leading separator is dropped, so the entry is
        // dir/d.txt and extracts into out/dir.
        zip.add(new ByteArrayInputStream("delta".getBytes(StandardCharsets.UTF_8)), "\\dir\\d.txt", null, null,
            time);
        G5ZipEntry entry = zip.getEntries().get(0);
        assertEquals("dir/d.txt", entry.pathInArchive());
        assertEquals(time, entry.modifyEpochTimeInMillis());
        zip.extractAll(path("out"), true);
        assertEquals("delta", Files.readString(temp.resolve("out/dir/d.txt")));
    }

    @Test
    void listsEntriesWithTheirProperties() {
        G5ZipFile zip = zip(null);
        // Entries are expected back in the order they were added; a thousand zero bytes at MAXIMUM
        // shrink below 100, which shows compression took place.
        zip.add(new ByteArrayInputStream(new byte[1000]), "dir/file.tar.gz", G5ZipCompressionLevel.MAXIMUM, null,
            0);
        zip.add(path("src/empty"), null, null, null);
        zip.add(new ByteArrayInputStream(new byte[1]), "readme", null, null, 0);
        List<G5ZipEntry> entries = zip.getEntries();

        G5ZipEntry file = entries.get(0);
        // Only the last dot splits the name: file.tar.gz gives base file.tar and extension gz, and
        // a name with no dot gets an empty extension.
        assertEquals("file.tar.gz", file.nameWithExtension());
        assertEquals("file.tar", file.nameWithoutExtension());
        assertEquals("gz", file.extension());
        assertEquals("dir/file.tar.gz", file.toString());
        assertFalse(file.isDirectory() || file.isEncrypt());
        assertTrue(file.isCompressed());
        assertEquals(1000, file.uncompressedSize());
        assertTrue(file.compressedSize() < 100);

        assertTrue(entries.get(1).isDirectory());
        assertEquals("empty", entries.get(1).nameWithExtension());
        assertEquals("readme", entries.get(2).nameWithExtension());
        assertEquals("", entries.get(2).extension());
    }

    @Test
    void readsCp866NameStoredWithoutUtf8Flag() throws IOException {
        // Writes a Cyrillic name in Cp866 with the UTF-8 language flag off, so G5ZipFile must pick
        // that charset itself to read it.
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive.toFile())) {
            out.setEncoding("Cp866");
            out.setUseLanguageEncodingFlag(false);
            out.putArchiveEntry(new ZipArchiveEntry("папка/файл.txt"));
            out.write(1);
            out.closeArchiveEntry();
        }
        G5ZipEntry entry = zip(null).getEntries().get(0);
        assertEquals("папка/файл.txt", entry.pathInArchive());
        assertEquals("файл", entry.nameWithoutExtension());
    }

    @Test
    void findsEntriesByPartOfPath() {
        G5ZipFile zip = zip(null);
        zip.add(path("src"), null, null, null);
        // The part is normalised first: src/sub picks the folder and its file, the empty string
        // all five entries, an unmatched part none.
        assertEquals(List.of("src/sub/", "src/sub/b.txt"), paths(zip.find("\\src\\sub")));
        assertEquals(5, zip.find("").size());
        assertTrue(zip.find("nothing").isEmpty());
    }

    @Test
    void removesEntryAndRejectsBlankOrUnknownPath() {
        G5ZipFile zip = zip(null);
        zip.add(path("src"), null, null, null);
        zip.remove("src/a.txt");
        assertEquals(List.of("src/", "src/empty/", "src/sub/", "src/sub/b.txt"), paths(zip));

        // A blank path and an unknown one fail with different messages, the second naming the
        // path.
        assertEquals("The path in the archive must not be empty",
            assertThrows(G5InputOutputException.class, () -> zip.remove(" ")).getMessage());
        assertEquals("Entry src/x is not found in the archive",
            assertThrows(G5InputOutputException.class, () -> zip.remove("src/x")).getMessage());
    }

    @Test
    void findsExactEntryWithOrWithoutLeadingAndTrailingSeparator() throws IOException {
        G5ZipFile zip = zip(null);
        for (String dir : new String[] {"d1", "d2", "d3"}) {
            Files.createDirectories(temp.resolve(dir));
            zip.add(path(dir), null, null, null);
        }
        // Directory entries are stored with a trailing slash, yet the bare name, a leading slash
        // or a trailing one each finds it.
        zip.remove("d1");
        zip.remove("/d2");
        zip.remove("d3/");
        assertTrue(zip.getEntries().isEmpty());
    }

    @Test
    void tellsEncryptionFromFileEntriesOnly() throws IOException {
        assertFalse(zip("pw").isEncrypted());
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(archive.toFile())) {
            out.putArchiveEntry(new ZipArchiveEntry("dir/"));
            out.closeArchiveEntry();
        }
        // Sets the encryption bit of the directory entry's flags in its local and central headers.
        byte[] bytes = Files.readAllBytes(archive);
        bytes[6] |= 1;
        // ISO-8859-1 maps each byte to one char, so the index of the central header signature is
        // its byte offset in the file.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("PK\1\2") + 8] |= 1;
        Files.write(archive, bytes);
        G5ZipFile zip = zip("pw");
        // The flagged directory reads as encrypted, yet isEncrypted stays false until an encrypted
        // file entry is added.
        assertTrue(zip.getEntries().get(0).isEncrypt());
        assertFalse(zip.isEncrypted());
        zip.add(path("c.txt"), null, null, null);
        assertTrue(zip.isEncrypted());

        G5ZipFile plain = G5ZipFile.create(path("plain.zip"), null, provider);
        plain.add(path("c.txt"), null, null, null);
        assertFalse(plain.isEncrypted());
    }

    @Test
    void extractsOneFileOrOneFolderWithItsContent() throws IOException {
        file("src/sub2/d.txt", "delta");
        G5ZipFile zip = zip(null);
        zip.add(path("src"), null, null, null);

        zip.extract("src/sub/b.txt", path("one"));
        assertEquals(List.of("one/src/sub/b.txt"), files("one"));
        // Naming a folder extracts only the entries under it, with their full paths; a leading
        // slash is accepted.
        zip.extract("/src/sub/", path("folder"));
        assertEquals(List.of("folder/src/sub/b.txt"), files("folder"));
        zip.extract("src/", path("prefix"));
        assertEquals(List.of("prefix/src/a.txt", "prefix/src/empty", "prefix/src/sub/b.txt", "prefix/src/sub2/d.txt"),
            files("prefix"));
        // An unknown path extracts nothing and does not even create the destination.
        zip.extract("missing", path("none"));
        assertFalse(Files.exists(temp.resolve("none")));
    }

    @Test
    void extractsAllFlattenedOrWithFolders() throws IOException {
        G5ZipFile zip = zip(null);
        zip.add(path("src"), null, null, null);

        zip.extractAll(path("tree"), true);
        assertEquals(List.of("tree/src/a.txt", "tree/src/empty", "tree/src/sub/b.txt"), files("tree"));
        // Flattened, files land directly in the destination and directory entries are skipped, so
        // no empty folder appears.
        zip.extractAll(path("flat"), false);
        assertEquals(List.of("flat/a.txt", "flat/b.txt"), files("flat"));
        assertEquals("beta", Files.readString(temp.resolve("flat/b.txt")));
    }

    @Test
    void setsCommentAndKeepsItOnBlank() {
        G5ZipFile zip = zip(null);
        zip.add(path("c.txt"), null, null, null);
        zip.setComment("first");
        // A blank comment keeps the stored one; reopening shows the comment reached the archive
        // file.
        zip.setComment(" ");
        assertEquals("first", zip(null).getComment());
    }

    @Test
    void refusedPermissionStopsEveryOperation() throws IOException {
        G5ZipFile zip = zip(null);
        zip.add(path("c.txt"), null, null, null);
        // Refusing the whole temp folder covers the archive, every source and every destination,
        // so each listed operation must throw.
        refusedPrefix = temp.toString();
        List<Executable> operations = List.of(
            () -> G5ZipFile.create(archive.toString(), null, provider),
            () -> zip.add(path("src"), null, null, null),
            () -> zip.add(new ByteArrayInputStream(new byte[1]), "s", null, null, 0),
            zip::getEntries,
            () -> zip.find("c"),
            () -> zip.remove("c.txt"),
            zip::isEncrypted,
            () -> zip.extract("c.txt", path("out")),
            () -> zip.extractAll(path("out"), true),
            () -> zip.setComment("comment"),
            zip::getComment);
        for (Executable operation : operations) {
            assertThrows(FilePermissionException.class, operation);
        }
        // Refusing only the source folder still stops add, which checks the folder it reads.
        refusedPrefix = path("src");
        assertThrows(FilePermissionException.class, () -> zip.add(path("src"), null, null, null));
        // With access back, the entries, the empty comment and the missing out folder show no
        // refused call changed anything.
        refusedPrefix = null;
        assertEquals(List.of("c.txt"), paths(zip));
        assertEquals("", zip.getComment());
        assertFalse(Files.exists(temp.resolve("out")));
    }

    @Test
    void destinationUnderTempSkipsWriteCheck() throws IOException {
        G5ZipFile zip = zip(null);
        zip.add(path("c.txt"), null, null, null);
        // The destination matches the refused prefix, yet extraction succeeds, since the TempDir
        // lies under java.io.tmpdir.
        refusedPrefix = path("out");
        zip.extract("c.txt", path("out/one"));
        zip.extractAll(path("out/all"), true);
        assertEquals(List.of("out/all/c.txt", "out/one/c.txt"), files("out"));

        // A destination under target in the working directory, outside java.io.tmpdir, is checked
        // and refused.
        refusedPrefix = Paths.get("target", "outside-temp").toAbsolutePath().toString();
        assertThrows(FilePermissionException.class, () -> zip.extract("c.txt", refusedPrefix));
    }

    /**
     * Each call makes a fresh G5ZipFile on the same archive, so it sees what earlier calls wrote
     * to disk.
     */
    private G5ZipFile zip(String password) {
        return G5ZipFile.create(archive.toString(), password, provider);
    }

    private String path(String relative) {
        return temp.resolve(relative).toString();
    }

    private void file(String relative, String text) throws IOException {
        Files.createDirectories(temp.resolve(relative).getParent());
        Files.writeString(temp.resolve(relative), text);
    }

    private static List<String> paths(G5ZipFile zip) {
        return paths(zip.getEntries());
    }

    private static List<String> paths(List<G5ZipEntry> entries) {
        return entries.stream().map(G5ZipEntry::pathInArchive).sorted().collect(Collectors.toList());
    }

    // The files and empty folders under a folder of temp, relative to temp.
    private List<String> files(String folder) throws IOException {
        try (Stream<Path> walk = Files.walk(temp.resolve(folder))) {
            // A path with no children counts as an empty folder; isRegularFile runs first, so list
            // is only reached for non-files.
            return walk.filter(p -> Files.isRegularFile(p) || p.toFile().list().length == 0)
                .map(p -> temp.relativize(p).toString())
                .sorted().collect(Collectors.toList());
        }
    }
}
