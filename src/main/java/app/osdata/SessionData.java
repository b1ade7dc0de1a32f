package app.osdata;

/**
 * Stands for Crashlytics' StaticSessionData (internal there, with other member names): the OS
 * details OsData holds.
 */
abstract class SessionData {
    /**
     * Holds the OS release, the code name and a rooted flag. Each implementation supplies all
     * three.
     */
    abstract static class OsInfo {
        public abstract String getOsRelease();

        public abstract String getOsCodeName();

        public abstract boolean isRooted();
    }
}
