package kd.hrmp.hbpm.common.constants;

import kd.bos.orm.query.QFilter;

/**
 * Constants of project roles: shared filters, role sources and change types.
 */
public interface ProjectRoleConstants {
    /** Current versions only. */
    QFilter FILTER_IS_CURRENT_VERSION = new QFilter("iscurrentversion", "=", "1");

    /** Enabled rows only. */
    QFilter Q_FILTER_ENABLE = new QFilter("enable", "=", "1");

    /** rolesourcetype of roles that an administrative org brings. */
    String ROLE_SOURCE_ADMIN = "1";

    /** rolesourcetype of roles set up for a project team. */
    String ROLE_SOURCE_PROJECT = "2";

    /** Change type of a modification. */
    Long CHANGEOPER_MODIFY = 1020L;
}
