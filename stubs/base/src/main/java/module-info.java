// Stand-in for the runtime platform's annotations, types and utils, handing on Guava and
// streamsupport as the platform does.
module com.e1c.g5rt.base {
    requires transitive com.google.common;
    requires transitive streamsupport;

    exports com.e1c.annotations;
    exports com.e1c.g5rt.types;
    exports com.e1c.g5rt.types.vals;
    exports com.e1c.g5rt.utils.common;
    exports com.e1c.g5rt.utils.common.collections;
}
