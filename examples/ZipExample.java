import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.zip.runtime.G5ZipEntry;
import com.e1c.g5rt.appliedobjects.zip.runtime.G5ZipFile;

/**
 * Plays the runtime host: hands the zip runtime a permission provider that allows every access,
 * adds the files and folders named to the archive, lists its entries and extracts them all with
 * their folders.
 *
 * Usage: ZipExample archive.zip destination [--password PASSWORD] file-or-folder...
 */
public class ZipExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: ZipExample archive.zip destination [--password PASSWORD] file-or-folder...");
            System.exit(2);
        }
        int first = 2;
        String password = null;
        if (args.length > 3 && args[2].equals("--password")) {
            password = args[3];
            first = 4;
        }

        IFileSystemPermissionProvider allowAll = new IFileSystemPermissionProvider() {
            @Override
            public void checkFileSystemRead(String path) {
            }

            @Override
            public void checkFileSystemWrite(String path) {
            }
        };

        G5ZipFile zip = G5ZipFile.create(args[0], password, allowAll);
        for (int i = first; i < args.length; i++) {
            zip.add(args[i], null, null, null);
        }

        System.out.println(zip);
        for (G5ZipEntry entry : zip.getEntries()) {
            System.out.printf("%10d %10d  %s%n", entry.uncompressedSize(), entry.compressedSize(), entry.pathInArchive());
        }

        zip.extractAll(args[1], true);
        System.out.println("Extracted into " + args[1]);
    }
}
