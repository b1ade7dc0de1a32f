/*
 * Immutable value holding an OS release, its code name and a rooted flag, as the concrete
 * SessionData.OsInfo. The constructor rejects null strings. equals compares against any OsInfo
 * through its getters, so it matches other implementations carrying the same three values.
 */
package app.osdata;

final class OsData extends SessionData.OsInfo {
    private final String osRelease;
    private final String osCodeName;
    private final boolean isRooted;

    OsData(String osRelease, String osCodeName, boolean isRooted) {
        if (osRelease == null) {
            throw new NullPointerException("Null osRelease");
        } else {
            this.osRelease = osRelease;
            if (osCodeName == null) {
                throw new NullPointerException("Null osCodeName");
            } else {
                this.osCodeName = osCodeName;
                this.isRooted = isRooted;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SessionData.OsInfo)) {
            return false;
        } else {
            SessionData.OsInfo that = (SessionData.OsInfo)o;
            return this.osRelease.equals(that.getOsRelease()) && this.osCodeName.equals(that.getOsCodeName()) && this.isRooted == that.isRooted();
        }
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and XOR-ing its hash. The boolean
        // contributes 1231 or 1237, the values Boolean.hashCode uses, which keeps the hash
        // consistent with equals.
        int h = 1;
        h *= 1000003;
        h ^= this.osRelease.hashCode();
        h *= 1000003;
        h ^= this.osCodeName.hashCode();
        h *= 1000003;
        h ^= this.isRooted ? 1231 : 1237;
        return h;
    }

    @Override
    public boolean isRooted() {
        return this.isRooted;
    }

    @Override
    public String getOsCodeName() {
        return this.osCodeName;
    }

    @Override
    public String getOsRelease() {
        return this.osRelease;
    }

    @Override
    public String toString() {
        return "OsData{osRelease=" + this.osRelease + ", osCodeName=" + this.osCodeName + ", isRooted=" + this.isRooted + "}";
    }
}
