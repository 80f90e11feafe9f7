/*
 * Wraps one zip4j file header as a runtime value and reads names, path, encryption, compression,
 * sizes, time and the directory flag straight from it. It keeps no state of its own, so each call
 * reflects the header as it is at that moment. The name and path accessors pass the raw entry name
 * together with the header's general purpose flag to the path helpers.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEntryType;
import com.e1c.g5rt.appliedobjects.zip.runtime.utils.G5ZipPathUtils;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

public final class G5ZipEntry implements IG5TypeHolder {

    /**
     * Never null: the factory swaps a null input for an empty local header.
     */
    private final AbstractFileHeader header;

    private G5ZipEntry()
    {
        // empty entry, used when no header is given
        header = new LocalFileHeader();
    }

    private G5ZipEntry(AbstractFileHeader fileHeader)
    {
        header = fileHeader;
    }

    /**
     * A null header still yields a usable entry backed by a blank LocalFileHeader, so callers
     * never receive null from here.
     */
    public static G5ZipEntry createFromZip4j(@Nullable AbstractFileHeader header) {
        if (header == null) {
            return new G5ZipEntry();
        }
        return new G5ZipEntry(header);
    }

    public String nameWithExtension() {
        return G5ZipPathUtils.getFileName(header.getFileName(), header.getGeneralPurposeFlag());
    }

    public String nameWithoutExtension() {
        return G5ZipPathUtils.getBaseName(header.getFileName(), header.getGeneralPurposeFlag());
    }

    public String extension() {
        return G5ZipPathUtils.getExtension(header.getFileName(), header.getGeneralPurposeFlag());
    }

    public String pathInArchive() {
        return G5ZipPathUtils.canonize(header.getFileName(), header.getGeneralPurposeFlag());
    }

    public boolean isEncrypt() {
        return header.isEncrypted();
    }

    public boolean isCompressed() {
        // Any method other than STORE counts as compressed.
        return header.getCompressionMethod() != CompressionMethod.STORE;
    }

    public long compressedSize() {
        return header.getCompressedSize();
    }

    public long uncompressedSize() {
        return header.getUncompressedSize();
    }

    public long modifyTime() {
        return header.getLastModifiedTime();
    }

    public long modifyEpochTimeInMillis() {
        // modifyTime is the packed DOS date/time from the header, and zip4j converts it to epoch
        // milliseconds.
        return Zip4jUtil.dosToExtendedEpochTme(modifyTime());
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    @Override
    public IG5Type getG5Type() {
        return G5ZipEntryType.INSTANCE;
    }

    @Override
    public String toString() {
        // The string form matches pathInArchive, so printing an entry shows its path inside the
        // archive.
        return pathInArchive();
    }
}
