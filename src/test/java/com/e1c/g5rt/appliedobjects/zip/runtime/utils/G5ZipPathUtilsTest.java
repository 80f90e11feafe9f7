/*
 * Checks the static path helpers of G5ZipPathUtils: recovering Cp866 names, turning separators
 * into the platform's or Unix form, trimming separators, and splitting names from extensions.
 */
package com.e1c.g5rt.appliedobjects.zip.runtime.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class G5ZipPathUtilsTest {

    @Test
    void readsNameAsCp866OnlyWithoutUtf8Flag() {
        // Cp866 bytes decoded as Cp437 give the text a Cp437 reader would see; only flags {0, 0},
        // without the UTF-8 bit, lead to re-reading it as Cp866.
        String cp437Read = new String("папка/файл".getBytes(Charset.forName("Cp866")), Charset.forName("Cp437"));
        assertEquals("папка/файл", G5ZipPathUtils.getFullPathWithEncoding(cp437Read, new byte[] {0, 0}));
        assertEquals(cp437Read, G5ZipPathUtils.getFullPathWithEncoding(cp437Read, new byte[] {0, 8}));
        assertEquals(cp437Read, G5ZipPathUtils.getFullPathWithEncoding(cp437Read, null));
    }

    @Test
    void convertsSeparators() {
        String s = File.separator;
        assertEquals("a" + s + "b" + s + "c", G5ZipPathUtils.canonize("a\\b/c"));
        assertEquals("a" + s + "b" + s + "c", G5ZipPathUtils.canonize("a\\b/c", new byte[] {0, 8}));
        assertEquals("/a/b", G5ZipPathUtils.toUnixStyle("\\a\\b"));
        // Only one separator of either kind is removed from each end, so a doubled one leaves one
        // behind.
        assertEquals("/a", G5ZipPathUtils.deleteFirstSeparator("//a"));
        assertEquals("a", G5ZipPathUtils.deleteFirstSeparator("\\a"));
        assertEquals("a/", G5ZipPathUtils.deleteLastSeparator("a//"));
        assertEquals("a", G5ZipPathUtils.deleteLastSeparator("a\\"));
    }

    @Test
    void splitsFileNameAddingDotOnlyWithExtension() {
        assertEquals("readme", G5ZipPathUtils.getFileName("dir\\readme"));
        assertEquals("a.tar.gz", G5ZipPathUtils.getFileName("dir/a.tar.gz"));
        assertEquals("a.tar", G5ZipPathUtils.getBaseName("dir/a.tar.gz", null));
        assertEquals("gz", G5ZipPathUtils.getExtension("dir/a.tar.gz", null));
    }
}
