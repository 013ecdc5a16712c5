// Stand-in for the host platform (kd.bos): code rules from rows of bos_coderule (entity, org, prefix,
// length, modifiable, sequence, entry recycledentry(number)). The rule of an org is preferred to a
// rule without org. A number is prefix + the sequence padded to length; recycled numbers go first.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    /** The rule row for the entity and org, or null. */
    public static DynamicObject getCodeRule(String entityNumber, String orgId) {
        DynamicObject ruleForAny = null;
        for (DynamicObject rule : RULES.query("", new QFilter[]{new QFilter("entity", "=", entityNumber)}, "id")) {
            long org = DynamicObject.toLong(rule.getRaw("org"));
            if (org != 0L && String.valueOf(org).equals(orgId)) {
                return rule;
            }
            if (org == 0L && ruleForAny == null) {
                ruleForAny = rule;
            }
        }
        return ruleForAny;
    }

    public static boolean isExist(String entityNumber, String orgId) {
        return getCodeRule(entityNumber, orgId) != null;
    }

    /** Whether the rule lets users change the numbers it gives; false without a rule. */
    public static boolean isModifiable(String entityNumber, String orgId) {
        DynamicObject rule = getCodeRule(entityNumber, orgId);
        return rule != null && rule.getBoolean("modifiable");
    }

    /** count numbers of the rule, recycled ones first; an empty array without a rule. */
    public static synchronized String[] getBatchNumber(String entityNumber, String orgId, int count) {
        DynamicObject rule = getCodeRule(entityNumber, orgId);
        if (rule == null) {
            return new String[0];
        }
        String[] numbers = new String[count];
        DynamicObjectCollection recycled = rule.getDynamicObjectCollection("recycledentry");
        long sequence = rule.getLong("sequence");
        for (int i = 0; i < count; i++) {
            if (!recycled.isEmpty()) {
                numbers[i] = recycled.remove(0).getString("number");
            } else {
                sequence++;
                numbers[i] = format(rule, sequence);
            }
        }
        rule.set("sequence", sequence);
        RULES.saveOne(rule);
        return numbers;
    }

    /** Gives numbers back to the rule, to be handed out again. */
    public static synchronized void recycleNumbers(String entityNumber, String orgId, List<String> numbers) {
        DynamicObject rule = getCodeRule(entityNumber, orgId);
        if (rule == null || numbers.isEmpty()) {
            return;
        }
        DynamicObjectCollection recycled = rule.getDynamicObjectCollection("recycledentry");
        List<String> known = new ArrayList<>();
        recycled.forEach(row -> known.add(row.getString("number")));
        numbers.stream().filter(number -> number != null && !known.contains(number))
                .forEach(number -> recycled.addNew().set("number", number));
        RULES.saveOne(rule);
    }

    private static String format(DynamicObject rule, long sequence) {
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        StringBuilder digits = new StringBuilder(String.valueOf(sequence));
        while (digits.length() < rule.getInt("length")) {
            digits.insert(0, '0');
        }
        return prefix + digits;
    }
}
