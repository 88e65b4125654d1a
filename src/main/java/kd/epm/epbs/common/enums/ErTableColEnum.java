package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The columns every table of a relation business model has of its own: a field of the model cannot take
 * one of these numbers (in any case).
 */
public enum ErTableColEnum {
    ID("id"),
    MODEL("model"),
    BIZMODEL("bizmodel"),
    CREATOR("creator"),
    CREATETIME("createtime"),
    MODIFIER("modifier"),
    MODIFYTIME("modifytime");

    private final String code;

    ErTableColEnum(String code) {
        this.code = code;
    }

    /** The numbers given that are reserved columns (any case), joined by ","; "" when none is. */
    public static String getMatchingCodes(List<String> numbers) {
        List<String> matching = new ArrayList<>();
        for (String number : numbers) {
            if (number == null) {
                continue;
            }
            for (ErTableColEnum col : values()) {
                if (col.code.equals(number.toLowerCase(Locale.ENGLISH))) {
                    matching.add(number);
                    break;
                }
            }
        }
        return String.join(",", matching);
    }
}
