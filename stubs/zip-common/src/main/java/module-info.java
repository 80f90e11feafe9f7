// Stand-in for the runtime platform's zip types module.
module com.e1c.g5rt.appliedobjects.zip.common {
    requires transitive com.e1c.g5rt.base;

    exports com.e1c.g5rt.appliedobjects.zip.common;
}
