/*
 * Uses the org-permission list filtering of AbstractBUListPlugin unchanged.
 */
package kd.hrmp.hbpm.formplugin.web.position;

public class BasePositionBuListPlugin extends AbstractBUListPlugin {
}
