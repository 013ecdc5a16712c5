// Stand-in for the HR platform layer (kd.hr.hbp): org team classes (otclassify).
package kd.hr.hbp.common.constants.org;

public interface TreeTemplateConstants {
    Long OT_CLASS_ADMIN = 1010L;
    Long OT_CLASS_PRO = 1020L;
}
