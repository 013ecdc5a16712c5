// Stand-in for the HR platform layer (kd.hr.hbp): base of list plugins; no work of its own.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
