// Stand-in for the runtime platform's stream module.
module com.e1c.g5rt.appliedobjects.stream.runtime {
    exports com.e1c.g5rt.appliedobjects.stream.runtime;
}
