/**
 * Zip runtime module: passes the zip, stream and file runtimes, zip4j and Commons Compress on to
 * readers, and opens its package to the i18n module.
 */
module com.e1c.g5rt.appliedobjects.zip.runtime {
    requires transitive com.e1c.g5rt.appliedobjects.zip.common;
    requires transitive com.e1c.g5rt.appliedobjects.stream.runtime;
    requires transitive com.e1c.g5rt.appliedobjects.file.runtime;
    requires com.e1c.g5i18n;
    requires transitive zip4j;
    requires transitive org.apache.commons.compress;

    exports com.e1c.g5rt.appliedobjects.zip.runtime;
    opens com.e1c.g5rt.appliedobjects.zip.runtime to com.e1c.g5i18n;
}
