/*
 * Checks ZipUtils and G5BothZip4jConverter, which turn the platform's compression levels and
 * encryption methods into zip4j parameters and Deflater levels, decide when encryption applies,
 * and map zip4j's unknown-method error to the module's message.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipCompressionLevel;
import com.e1c.g5rt.appliedobjects.zip.common.G5ZipEncryptionMethod;
import com.e1c.g5rt.utils.common.collections.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.Test;

class ZipUtilsTest {

    @Test
    void buildsZip4jParametersLeavingTheBaseUnchanged() {
        // NO_COMPRESSION maps to the STORE method and AES256 to AES with a 256-bit key.
        ZipParameters aes = ZipUtils.constructZip4jParameterFrom(G5ZipEncryptionMethod.AES256,
            G5ZipCompressionLevel.NO_COMPRESSION);
        assertEquals(EncryptionMethod.AES, aes.getEncryptionMethod());
        assertEquals(AesKeyStrength.KEY_STRENGTH_256, aes.getAesKeyStrength());
        assertEquals(CompressionMethod.STORE, aes.getCompressionMethod());

        // Deriving from a base returns new parameters: aes keeps STORE while the copy gets DEFLATE
        // at ULTRA.
        ZipParameters deflated = ZipUtils.constructZip4jParameterFrom(aes, G5ZipCompressionLevel.MAXIMUM);
        assertEquals(CompressionLevel.ULTRA, deflated.getCompressionLevel());
        assertEquals(CompressionMethod.STORE, aes.getCompressionMethod());

        // The cast picks the encryption overload, which a bare null could not; a null method
        // clears encryption and key strength in the copy only.
        ZipParameters plain = ZipUtils.constructZip4jParameterFrom(deflated, (G5ZipEncryptionMethod) null);
        assertEquals(EncryptionMethod.NONE, plain.getEncryptionMethod());
        assertNull(plain.getAesKeyStrength());
        assertEquals(CompressionMethod.DEFLATE, plain.getCompressionMethod());
        assertEquals(EncryptionMethod.AES, deflated.getEncryptionMethod());

        // Switching to ZIP20 also drops the key strength inherited from the AES base.
        ZipParameters zip20 = ZipUtils.constructZip4jParameterFrom(deflated, G5ZipEncryptionMethod.ZIP20);
        assertEquals(EncryptionMethod.ZIP_STANDARD, zip20.getEncryptionMethod());
        assertNull(zip20.getAesKeyStrength());
    }

    @Test
    void converterMapsLevelsOneToOneAndUnknownToNull() {
        // FAST maps to DEFLATE with zip4j's FAST level; null for either kind of parameter gives
        // null, not a default.
        assertEquals(new Pair<>(CompressionMethod.DEFLATE, CompressionLevel.FAST),
            G5BothZip4jConverter.getCompressionParamsFrom(G5ZipCompressionLevel.FAST));
        assertNull(G5BothZip4jConverter.getCompressionParamsFrom(null));
        assertNull(G5BothZip4jConverter.getEncryptionParametersFrom(null));
    }

    @Test
    void needsEncryptionOnlyWithNonEmptyPasswordAndMethod() {
        // Encryption needs a non-empty password and, in the two-argument form, a method too.
        assertTrue(ZipUtils.isEncryptionNeed("pw"));
        assertFalse(ZipUtils.isEncryptionNeed(""));
        assertFalse(ZipUtils.isEncryptionNeed(null));
        assertTrue(ZipUtils.isEncryptionNeed(G5ZipEncryptionMethod.AES128, "pw"));
        assertFalse(ZipUtils.isEncryptionNeed(null, "pw"));
        assertFalse(ZipUtils.isEncryptionNeed(G5ZipEncryptionMethod.AES128, ""));
    }

    @Test
    void convertsLevelsToDeflaterLevels() {
        // values() runs NO_COMPRESSION, FASTEST, FAST, NORMAL, MAXIMUM, so FASTEST and FAST share
        // Deflater level 1, NORMAL is 8 and MAXIMUM 9; null throws rather than picking a level.
        assertEquals("0 1 1 8 9", Arrays.stream(G5ZipCompressionLevel.values())
            .map(level -> String.valueOf(ZipUtils.convertToDeflaterCompressionLevel(level)))
            .collect(Collectors.joining(" ")));
        assertThrows(NullPointerException.class, () -> ZipUtils.convertToDeflaterCompressionLevel(null));
        assertTrue(ZipUtils.isParallelZipAvailable());
    }

    @Test
    void turnsOnlyUnknownCompressionMethodIntoG5Error() {
        // Only a ZipException of type UNKNOWN_COMPRESSION_METHOD becomes a G5InputOutputException
        // with the module's text; other zip4j errors and plain IOExceptions return normally,
        // leaving them to the caller.
        G5InputOutputException e = assertThrows(G5InputOutputException.class,
            () -> ZipUtils.throwIfUnknownCompressionMethod(
                new ZipException("method 99", ZipException.Type.UNKNOWN_COMPRESSION_METHOD)));
        assertEquals("Cannot read the entry: its compression method is not supported", e.getMessage());
        ZipUtils.throwIfUnknownCompressionMethod(new ZipException("wrong password", ZipException.Type.WRONG_PASSWORD));
        ZipUtils.throwIfUnknownCompressionMethod(new IOException());
    }
}
