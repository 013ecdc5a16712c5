// Stand-in for the host platform (kd.bos): the orgs a user may work in, or all of them.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    boolean isHasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
