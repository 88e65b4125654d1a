/*
 * Joins strings with a separator, by default a comma, and can tag each string with a member range.
 * A range other than ONLY adds a localized connector and the range name, so each item reads as the
 * string plus its range. Trailing separators are trimmed when the text is read back.
 */
package kd.epm.epbs.formplugin.model.memberf7.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;

public class MemStringBuilder {
    private StringBuilder sb= new StringBuilder();
    private String split;
    /**
     * Created lazily on first use and shared by all instances.
     */
    private static MultiLangEnumBridge msg;
    private static MultiLangEnumBridge getMsg(){
        if(msg==null){
            msg = new MultiLangEnumBridge("的","MultiF7Result_1","epm-epbs-formplugin");
        }
        return msg;
    }
    public MemStringBuilder(){
        this(",");
    }
    public MemStringBuilder(String split){
        this.split = split;
    }
    public MemStringBuilder append(String str,int rangeValue){
        return append(str, RangeEnum.getRangeByVal(rangeValue));
    }
    public MemStringBuilder append(String str){
        sb.append(str).append(split);
        return this;
    }
    /**
     * A null range or RangeEnum.ONLY adds just the string. Any other range adds the string, the
     * connector text from MultiF7Result_1, the range name and then the separator.
     */
    public MemStringBuilder append(String str,RangeEnum rangeEnum){
        if(rangeEnum==null||rangeEnum==RangeEnum.ONLY){
            return append(str);
        }
        sb.append(str).append(getMsg().loadKDString()).append(rangeEnum.getName()).append(split);
        return this;
    }
    @Override
    public String toString() {
        // Every append ends with the separator, so the last character is dropped. With the default
        // comma, appending "a" and "b" gives "a,b," and this returns "a,b".
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }
}
