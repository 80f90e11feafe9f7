// Stand-in for the runtime platform's i18n module.
module com.e1c.g5i18n {
    exports com.e1c.g5i18n;
}
