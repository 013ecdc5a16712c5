package kd.hrmp.hbpm.business.ext;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Extension point: which admin orgs the position F7 tree may offer. A subclass registered through
 * java.util.ServiceLoader (META-INF/services) takes the place of this default, which sets no limit.
 */
public class PositionF7TreeOrgTreeIdsServiceExt {
    public static PositionF7TreeOrgTreeIdsServiceExt getInstance() {
        // Looked up again on every call. The first registered subclass is used, and without one
        // the default applies.
        Iterator<PositionF7TreeOrgTreeIdsServiceExt> found = ServiceLoader.load(PositionF7TreeOrgTreeIdsServiceExt.class).iterator();
        return found.hasNext() ? found.next() : new PositionF7TreeOrgTreeIdsServiceExt();
    }

    /** The admin org ids the tree is limited to; null for no limit. */
    public List<Long> getPositionF7TreeOrgIds() {
        // null, not an empty list, is what means no limit here.
        return null;
    }
}
