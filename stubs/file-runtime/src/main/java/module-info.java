// Stand-in for the runtime platform's file module.
module com.e1c.g5rt.appliedobjects.file.runtime {
    exports com.e1c.g5rt.appliedobjects.file.runtime;
}
