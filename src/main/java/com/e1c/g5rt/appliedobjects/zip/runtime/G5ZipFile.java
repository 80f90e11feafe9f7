/*
 * Opens a zip archive through zip4j and offers add, list, find, remove, extract and comment
 * operations on it. Every operation that touches the archive first asks the permission provider
 * for read or write access to the archive file, and the file-based add also checks the source
 * path. Whether new entries get encrypted is fixed once at creation by the password. Per-call
 * parameters start from defaults built at that point and are then adjusted for compression level
 * and encryption method. Entries are located by comparing canonized, separator-trimmed paths, and
 * zip4j failures surface as G5InputOutputException or FilePermissionException.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.file.runtime.FilePermissionException;
import com.e1c.g5rt.appliedobjects.file.runtime.G5File;
import com.e1c.g5rt.appliedobjects.file.runtime.IFileSystemPermissionProvider;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipCompressionLevel;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEncryptionMethod;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipFileType;
import com.e1c.g5rt.appliedobjects.zip.runtime.utils.G5ZipPathUtils;
import com.e1c.g5rt.appliedobjects.zip.runtime.utils.ZipUtils;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.utils.common.G5Strings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import java8.util.function.Supplier;
import java8.util.stream.StreamSupport;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public final class G5ZipFile implements IG5TypeHolder {

    /**
     * Used only when the archive is opened with a password that ZipUtils accepts. The method it
     * holds is also what resultZipEncryptionMethod falls back to.
     */
    private static final G5ZipEncryptionMethod DEFAULT_G5_ENCRYPTION = G5ZipEncryptionMethod.ZIP20;
    private static final G5ZipCompressionLevel DEFAULT_G5_LEVEL = G5ZipCompressionLevel.NORMAL;
    /**
     * The zip4j handle. It holds the password when one was given, and every operation below runs
     * against it.
     */
    private final ZipFile zipFile;
    /**
     * The base parameters for every add. The add methods wrap it in the copy constructor or pass
     * it to the ZipUtils builders rather than calling its setters directly.
     */
    private final ZipParameters defaultZipParameters;
    /**
     * True only when creation saw a password that ZipUtils.isEncryptionNeed accepted. It decides
     * what resultZipEncryptionMethod returns or rejects.
     */
    private final boolean shouldEncryptEntries;
    private final IFileSystemPermissionProvider permissionProvider;


    public static G5ZipFile create(@Nonnull String archive, @Nullable String password,
        IFileSystemPermissionProvider permissionProvider) {
        // The read check runs before any zip4j object is built, so a denied archive path fails
        // early.
        permissionProvider.checkFileSystemRead(archive);
        ZipParameters zip4jParameters;
        boolean shouldEncryptEntries;
        ZipFile zipFile;
        try {
            // With an accepted password, the defaults carry ZIP20 encryption with encryptFiles
            // switched on, and zip4j receives the password as characters. Otherwise the defaults
            // are a fresh ZipParameters at the NORMAL level and the archive is opened without a
            // password.
            if (ZipUtils.isEncryptionNeed(password)) {
                zip4jParameters = ZipUtils.constructZip4jParameterFrom(DEFAULT_G5_ENCRYPTION, DEFAULT_G5_LEVEL);
                zip4jParameters.setEncryptFiles(true);
                shouldEncryptEntries = true;
                zipFile = new ZipFile(archive, password.toCharArray());
            } else {
                zip4jParameters = ZipUtils.constructZip4jParameterFrom(new ZipParameters(), DEFAULT_G5_LEVEL);
                zipFile = new ZipFile(archive);
                shouldEncryptEntries = false;
            }
            return new G5ZipFile(zipFile, zip4jParameters, shouldEncryptEntries, permissionProvider);
        } catch (SecurityException se) {
            // A SecurityException raised while building becomes FilePermissionException naming the
            // archive path.
            throw new FilePermissionException(archive, se);
        }
    }

    /**
     * Only stores its arguments. All checks and zip4j setup happen in create.
     */
    private G5ZipFile(@Nonnull ZipFile zipFile, @Nonnull ZipParameters defaultZipParameters,
        boolean shouldEncryptEntries, IFileSystemPermissionProvider permissionProvider)
        throws G5InputOutputException, FilePermissionException {

        this.zipFile = zipFile;
        this.defaultZipParameters = defaultZipParameters;
        this.shouldEncryptEntries = shouldEncryptEntries;
        this.permissionProvider = permissionProvider;
    }

    public void add(@Nonnull String path, @Nullable G5ZipCompressionLevel compressionLevel,
        @Nullable String pathInArchive, @Nullable G5ZipEncryptionMethod encryptionMethod)
        throws FilePermissionException, G5InputOutputException, InvalidEncryptionMethodException {
        // Adding needs write access to the archive and read access to the source path, and both
        // checks run before any parameters are built.
        permissionProvider.checkFileSystemWrite(zipFile.getFile().getAbsolutePath());
        permissionProvider.checkFileSystemRead(path);
        ZipParameters parameters;

        // With no level given, the defaults are wrapped in zip4j's copy constructor. Otherwise
        // ZipUtils builds the parameters from the defaults and the requested level.
        if (compressionLevel == null) {
            parameters = new ZipParameters(defaultZipParameters);
        } else {
            parameters = ZipUtils.constructZip4jParameterFrom(defaultZipParameters, compressionLevel);
        }

        // Encryption is applied after the level. Because resultZipEncryptionMethod can throw
        // InvalidEncryptionMethodException, a method requested without a password fails before the
        // archive is touched.
        parameters = ZipUtils.constructZip4jParameterFrom(parameters, resultZipEncryptionMethod(encryptionMethod));
        G5File source  = new G5File(permissionProvider, path);

        try {
            // A non-blank pathInArchive names the folder to put the source under. An existing
            // entry at exactly that path must be a directory, while a path matching no entry is
            // allowed and becomes the root folder name.
            if (!G5Strings.isNullOrBlank(pathInArchive)) {
                FileHeader entry = getExactEntry(pathInArchive);
                if (entry != null && !entry.isDirectory()) {
                    throw new G5InputOutputException(IMessageList.MESSAGES.path_in_archive_should_be_a_folder());
                }
                // zip4j entry names are relative and use '/' separators, so, as getExactEntry
                // does, a leading separator is dropped.
                parameters.setRootFolderNameInZip(G5ZipPathUtils.deleteFirstSeparator(
                    G5ZipPathUtils.toUnixStyle(pathInArchive)));
            }

            // A directory source goes through zip4j's addFolder and anything else through addFile,
            // both using the same parameters.
            if (source.isDirectory()) {
                zipFile.addFolder(source.getFilePath().toFile(), parameters);
            } else {
                zipFile.addFile(source.getFilePath().toFile(), parameters);
            }
        } catch (SecurityException se) {
            // Here a SecurityException is reported as an archiving error naming the archive and
            // the source, not as FilePermissionException.
            throw new G5InputOutputException(IMessageList.MESSAGES.archiving_error(zipFile.getFile().getAbsolutePath(),
                source.getPath()));
        } catch (ZipException e) {
            // ZipUtils gets the first chance to throw its own exception for an unsupported
            // compression method. Only otherwise does the generic archiving error follow.
            ZipUtils.throwIfUnknownCompressionMethod(e);
            throw new G5InputOutputException(IMessageList.MESSAGES.archiving_error(zipFile.getFile().getAbsolutePath(),
                source.getPath()),e);
        }
    }

    /**
     * Only the archive's write permission is checked, because the content comes from an already
     * open stream. Exceptions are thrown from inside a java8 Supplier, which cannot declare
     * checked ones, so G5InputOutputException must be unchecked.
     */
    public void add(@Nonnull InputStream inputStream, @Nonnull String pathInArchive,
        @Nullable G5ZipCompressionLevel compressionLevel, @Nullable G5ZipEncryptionMethod encryptionMethod,
        long lastModifyTime)
        throws G5InputOutputException, FilePermissionException, InvalidEncryptionMethodException {
        permissionProvider.checkFileSystemWrite(zipFile.getFile().getAbsolutePath());
        doWithAccessControl(() -> {
            try {
                ZipParameters parameters;

                if (compressionLevel == null) {
                    parameters = new ZipParameters(defaultZipParameters);
                } else {
                    parameters = ZipUtils.constructZip4jParameterFrom(defaultZipParameters, compressionLevel);
                }

                parameters = ZipUtils.constructZip4jParameterFrom(parameters,
                    resultZipEncryptionMethod(encryptionMethod));
                // The entry name is converted to unix style with its leading separator removed,
                // the same normalisation the folder variant applies to its root folder name.
                parameters.setFileNameInZip(G5ZipPathUtils.deleteFirstSeparator(
                    G5ZipPathUtils.toUnixStyle(pathInArchive)));
                // The caller's lastModifyTime is passed to zip4j unchanged. This method does not
                // convert it in any way.
                parameters.setLastModifiedFileTime(lastModifyTime);

                zipFile.addStream(inputStream, parameters);
            } catch (ZipException e) {
                throw new G5InputOutputException(IMessageList.MESSAGES.zip_writing_error(), e);
            }
            // The Supplier must return a value, so null stands in for a void action.
            return null;
        });
    }

    public List<G5ZipEntry> getEntries()
        throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        // A null filter means every header is wrapped, in the order zip4j lists them.
        return getFilteredEntries(null);
    }

    public List<G5ZipEntry> find(@Nonnull String pathPart)
        throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        // The query is normalised like entry names and then matched as a substring anywhere in the
        // path, not as a prefix. For example, "b/c" matches both "a/b/c.txt" and "b/cd".
        return getFilteredEntries(G5ZipPathUtils.deleteFirstSeparator(G5ZipPathUtils.toUnixStyle(pathPart)));
    }

    public void remove(String pathInArchive) throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemWrite(zipFile.getFile().getAbsolutePath());
        doWithAccessControl(() -> {
            // A blank path is rejected before the archive is read.
            if (G5Strings.isNullOrBlank(pathInArchive)) {
                throw new G5InputOutputException(IMessageList.MESSAGES.no_empty_path_in_archive());
            }

            try {
                // Only an exact path match is removed; partial paths are never expanded. A missing
                // entry gives entry_not_found rather than doing nothing.
                FileHeader entryToRemove = getExactEntry(pathInArchive);
                if (entryToRemove == null) {
                    throw new G5InputOutputException(IMessageList.MESSAGES.entry_not_found(pathInArchive));
                }
                zipFile.removeFile(entryToRemove);
            } catch (ZipException e) {
                ZipUtils.throwIfUnknownCompressionMethod(e);
                throw new G5InputOutputException(IMessageList.MESSAGES.zip_writing_error(), e);
            }
            return null;
        });
    }

    public boolean isEncrypted() throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        return doWithAccessControl(() -> {
            try {
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                for (FileHeader fh : fileHeaders) {
                    // Directory headers are skipped. So the result is true only if at least one
                    // file entry is encrypted, and an empty archive gives false.
                    if (!fh.isDirectory() && fh.isEncrypted()) {
                        return true;
                    }
                }
            } catch (ZipException e) {
                ZipUtils.throwIfUnknownCompressionMethod(e);
                throw new G5InputOutputException(IMessageList.MESSAGES.zip_reading_error(), e);
            }
            return false;
        });
    }

    /**
     * The destination write check is skipped for temp files. If path names a file, only that entry
     * is extracted. Otherwise every entry inside the folder it names is extracted, and a path
     * matching nothing extracts nothing without error.
     */
    public void extract(@Nonnull String path, @Nonnull String destination) throws G5InputOutputException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        // The destination is resolved first, so the temp-file test and the write check both see
        // the resolved path.
        String destinationPath = G5File.resolveRelativePath(destination);
        if (!G5File.isTempFile(destinationPath)) {
            permissionProvider.checkFileSystemWrite(destinationPath);
        }
        // Ending the prefix with exactly one platform separator keeps a folder such as "docs" from
        // matching entries under a sibling folder like "docs2".
        String canonicalPath = G5ZipPathUtils.deleteLastSeparator(G5ZipPathUtils.canonize(path)) + File.separator;
        try {
            FileHeader header = getExactEntry(path);
            // A file match goes to the else branch and is extracted alone. A directory match or no
            // match falls through to the prefix scan.
            if (header == null || header.isDirectory()) {
                for (FileHeader fh : zipFile.getFileHeaders()) {
                    G5ZipEntry e = G5ZipEntry.createFromZip4j(fh);
                    // The prefix is tried both with and without its leading separator. A directory
                    // entry is skipped unless isEmptyDirectory finds no file beneath it, because
                    // non-empty folders are created by extracting their files.
                    if ((e.pathInArchive().startsWith(canonicalPath) ||
                        e.pathInArchive().startsWith(G5ZipPathUtils.deleteFirstSeparator(canonicalPath)))
                        && !(e.isDirectory() && !isEmptyDirectory(e.pathInArchive()))) {
                        zipFile.extractFile(fh, destinationPath,
                            G5ZipPathUtils.toUnixStyle(e.pathInArchive()));
                    }
                }
            } else {
                G5ZipEntry entry = G5ZipEntry.createFromZip4j(header);
                // A single file keeps its full archive path under the destination.
                zipFile.extractFile(header, destinationPath, entry.pathInArchive());
            }
        } catch (SecurityException se) {
            // A SecurityException during extraction is reported as an extraction error naming the
            // archive and the destination.
            throw new G5InputOutputException(IMessageList.MESSAGES.extraction_error(zipFile.getFile().getAbsolutePath(),
                destinationPath));
        } catch (ZipException e) {
            ZipUtils.throwIfUnknownCompressionMethod(e);
            throw new G5InputOutputException(IMessageList.MESSAGES.zip_reading_error(), e);
        }
    }

    public void extractAll(@Nonnull String destination, boolean restoreDirectories) throws G5InputOutputException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        String destinationPath = G5File.resolveRelativePath(destination);
        if (!G5File.isTempFile(destinationPath)) {
            permissionProvider.checkFileSystemWrite(destinationPath);
        }
        try {
            // With restoreDirectories set, files are written at their full archive paths and only
            // empty directories are created explicitly. Without it, directories are skipped and
            // each file is written under its bare name, so files with the same name from different
            // folders map to the same destination path.
            for (FileHeader fh : zipFile.getFileHeaders()) {
                G5ZipEntry entry = G5ZipEntry.createFromZip4j(fh);
                if (restoreDirectories && (!entry.isDirectory() || isEmptyDirectory(entry.pathInArchive()))) {
                    zipFile.extractFile(fh,
                        destinationPath,
                        G5ZipPathUtils.toUnixStyle(entry.pathInArchive()));
                } else if (!restoreDirectories && !entry.isDirectory()) {
                    zipFile.extractFile(fh,
                        destinationPath,
                        G5ZipPathUtils.toUnixStyle(entry.nameWithExtension()));
                }
            }
        } catch (ZipException e) {
            ZipUtils.throwIfUnknownCompressionMethod(e);
            throw new G5InputOutputException(IMessageList.MESSAGES.zip_reading_error(), e);
        } catch (SecurityException se) {
            throw new G5InputOutputException(IMessageList.MESSAGES.extraction_error(zipFile.getFile().getAbsolutePath(),
                destinationPath));
        }

    }

    public void setComment(String comment) throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemWrite(zipFile.getFile().getAbsolutePath());
        doWithAccessControl(() -> {
            // A null or blank comment is ignored and leaves the stored comment as it was.
            if (!G5Strings.isNullOrBlank(comment)) {
                try {
                    zipFile.setComment(comment);
                } catch (ZipException e) {
                    ZipUtils.throwIfUnknownCompressionMethod(e);
                    throw new G5InputOutputException(IMessageList.MESSAGES.error_comment_setting(), e);
                }
            }
            return null;
        });
    }

    public String getComment() throws G5InputOutputException, FilePermissionException {
        permissionProvider.checkFileSystemRead(zipFile.getFile().getAbsolutePath());
        return doWithAccessControl(() -> {
            try {
                // The stored comment is returned as zip4j reads it.
                return zipFile.getComment();
            } catch (ZipException e) {
                ZipUtils.throwIfUnknownCompressionMethod(e);
                throw new G5InputOutputException(IMessageList.MESSAGES.zip_reading_error(), e);
            }
        });
    }

    @Override
    public IG5Type getG5Type() {
        return G5ZipFileType.INSTANCE;
    }

    @Nullable
    private FileHeader getExactEntry(String pathInArchive) throws ZipException {
        List<FileHeader> fileHeaders = zipFile.getFileHeaders();
        // Both the query and each entry path are canonized and trimmed of one leading and one
        // trailing separator before comparison. The scan returns the first header in zip4j order
        // that matches, or null.
        String comparablePath =
            G5ZipPathUtils.deleteFirstSeparator(G5ZipPathUtils.deleteLastSeparator(
                G5ZipPathUtils.canonize(pathInArchive)));
        for (FileHeader fh : fileHeaders) {
            G5ZipEntry entry = G5ZipEntry.createFromZip4j(fh);
            if (comparablePath.equals(
                G5ZipPathUtils.deleteFirstSeparator(G5ZipPathUtils.deleteLastSeparator(entry.pathInArchive())))) {
                return fh;
            }
        }
        return null;
    }

    private G5ZipEncryptionMethod resultZipEncryptionMethod(
        @Nullable G5ZipEncryptionMethod encryptionMethod) throws InvalidEncryptionMethodException {
        // With no method requested, a password-opened archive gets ZIP20 and one opened without a
        // password gets null. A requested method is accepted only with a password; for example,
        // asking for a method on an archive opened without one throws
        // InvalidEncryptionMethodException.
        if (encryptionMethod == null) {
            if (shouldEncryptEntries) {
                return G5ZipEncryptionMethod.ZIP20;
            } else {
                return null;
            }
        } else {
            if (shouldEncryptEntries) {
                return encryptionMethod;
            } else {
                throw new InvalidEncryptionMethodException(
                    IMessageList.MESSAGES.encryption_method_is_set_but_password_isnot_set());
            }
        }
    }

    private List<G5ZipEntry> getFilteredEntries(@Nullable String pathPart)
        throws G5InputOutputException, FilePermissionException {
        // A null or empty filter keeps every entry; otherwise an entry is kept when its unix-style
        // path contains the filter. SecurityException becomes FilePermissionException through the
        // wrapper.
        return doWithAccessControl(() -> {
            try {
                List<G5ZipEntry> entries = new ArrayList<>();
                for (FileHeader fh : zipFile.getFileHeaders()) {
                    G5ZipEntry entry = G5ZipEntry.createFromZip4j(fh);
                    if (G5Strings.isNullOrEmpty(pathPart)) {
                        entries.add(entry);
                    } else if (G5ZipPathUtils.toUnixStyle(entry.pathInArchive()).contains(pathPart)) {
                        entries.add(entry);
                    }
                }
                return entries;
            } catch (ZipException e) {
                ZipUtils.throwIfUnknownCompressionMethod(e);
                throw new G5InputOutputException(IMessageList.MESSAGES.zip_reading_error(), e);
            }
        });
    }

    /**
     * True when every entry whose path starts with pathPart is a directory. The directory's own
     * entry always passes, and no matches also yields true.
     */
    private boolean isEmptyDirectory(@Nullable String pathPart) {
        // Example: with "a/" and entries "a/", "a/b/", "a/x.txt" and "ba/y", the filter keeps all
        // four because each contains "a/". Then "a/x.txt" is a file whose path starts with "a/",
        // so the result is false. "ba/y" would pass because it does not start with "a/".
        String directoryPath = G5ZipPathUtils.deleteFirstSeparator(G5ZipPathUtils.toUnixStyle(pathPart));
        return StreamSupport.stream(getFilteredEntries(directoryPath)).allMatch(entry -> entry.isDirectory()
                || !G5ZipPathUtils.toUnixStyle(entry.pathInArchive()).startsWith(directoryPath));
    }

    /**
     * Only SecurityException is converted, to FilePermissionException naming the archive. Every
     * other runtime exception from the supplier passes through unchanged.
     */
    private <T> T doWithAccessControl(Supplier<T> resultSupplier) {
        try {
            return resultSupplier.get();
        } catch (SecurityException se) {
            throw new FilePermissionException(zipFile.getFile().getAbsolutePath(), se);
        }
    }

    @Override
    public String toString() {
        // A localized label followed by the archive file path.
        return IMessageList.MESSAGES.zipFile() + " " + zipFile.getFile();
    }
}
