// Stand-in for the HR platform layer (kd.hr.hbp): base of dynamic form plugins; no work of its own.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
