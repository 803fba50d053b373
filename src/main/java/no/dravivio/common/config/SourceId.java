package no.dravivio.common.config;

/**
 * Identifies a config source by id, subid, version, type and extension. Its file name is
 * <code>[&lt;id&gt;[.&lt;subid&gt;][@&lt;version&gt;].]&lt;type&gt;.&lt;ext&gt;</code>, e.g.
 * <code>server.services.xml</code> or <code>DEFAULT@2.constraints.xml</code>. A null field
 * is a wildcard in {@link #matches(SourceId)}.
 */
public class SourceId {

    private String id;
    private String subid;
    private String version;
    private String type;
    private String ext;

    /**
     * @param fileName a file name in the form given above
     */
    public SourceId(String fileName) {
        String rest = fileName;
        int idx = rest.lastIndexOf('.');
        if (idx >= 0) {
            ext = rest.substring(idx + 1);
            rest = rest.substring(0, idx);
        }
        idx = rest.lastIndexOf('.');
        type = rest.substring(idx + 1);
        if (idx >= 0) {
            setIds(rest.substring(0, idx));
        }
    }

    public SourceId(String id, String type, String ext) {
        this(id, null, null, type, ext);
    }

    public SourceId(String id, String subid, String version, String type, String ext) {
        this.id = id;
        this.subid = subid;
        this.version = version;
        this.type = type;
        this.ext = ext;
    }

    /**
     * @param template gives the fields that name does not
     * @param name null, a file name of the template's type, or the ids
     *            <code>&lt;id&gt;[.&lt;subid&gt;][@&lt;version&gt;]</code>
     */
    public SourceId(SourceId template, String name) {
        this(template.id, template.subid, template.version, template.type, template.ext);
        if (name != null) {
            String suffix = type + "." + ext;
            if (name.equals(suffix) || name.endsWith("." + suffix)) {
                SourceId parsed = new SourceId(name);
                id = parsed.id;
                subid = parsed.subid;
                version = parsed.version;
            } else {
                subid = null;
                setIds(name);
            }
        }
    }

    /**
     * Null arguments take the template's values.
     */
    public SourceId(SourceId template, String id, String subid, String version, String type, String ext) {
        this(id != null ? id : template.id, subid != null ? subid : template.subid,
                version != null ? version : template.version, type != null ? type : template.type,
                ext != null ? ext : template.ext);
    }

    private void setIds(String ids) {
        int idx = ids.indexOf('@');
        if (idx >= 0) {
            version = ids.substring(idx + 1);
            ids = ids.substring(0, idx);
        }
        idx = ids.indexOf('.');
        id = idx < 0 ? ids : ids.substring(0, idx);
        if (idx >= 0) {
            subid = ids.substring(idx + 1);
        }
    }

    public String getId() {
        return id;
    }

    public String getSubid() {
        return subid;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return <code>&lt;id&gt;[.&lt;subid&gt;]</code>, or null without an id
     */
    public String getIds() {
        return id == null ? null : subid == null ? id : id + "." + subid;
    }

    /**
     * @return true if every field that the pattern sets is equal here
     */
    public boolean matches(SourceId pattern) {
        return match(pattern.id, id) && match(pattern.subid, subid) && match(pattern.version, version)
                && match(pattern.type, type) && match(pattern.ext, ext);
    }

    private static boolean match(String pattern, String value) {
        return pattern == null || pattern.equals(value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SourceId)) {
            return false;
        }
        SourceId o = (SourceId) obj;
        return toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * @return the file name
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (id != null) {
            sb.append(getIds());
            if (version != null) {
                sb.append('@').append(version);
            }
            sb.append('.');
        }
        sb.append(type);
        if (ext != null) {
            sb.append('.').append(ext);
        }
        return sb.toString();
    }
}
