package kd.epm.epbs.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * The rule for numbers that reach the multidimensional database: half-width digits, letters, dots and
 * hyphens, not starting with a dot or hyphen, no two dots in a row, not a reserved word (all, other,
 * none, in any case), at most 50 characters.
 */
public class NumberRuleUtils {
    private static final Pattern RULE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9.\\-]{0,49}");

    public static boolean checkNumberV2(String number) {
        return number != null && RULE.matcher(number).matches() && !number.contains("..")
                && !"all".equalsIgnoreCase(number) && !"other".equalsIgnoreCase(number) && !"none".equalsIgnoreCase(number);
    }

    public static String getMessageV2() {
        return ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。",
                "NumberRuleUtils_0", "epm-epbs-common");
    }
}
