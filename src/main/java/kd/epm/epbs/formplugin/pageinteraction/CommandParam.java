/*
 * Serializable message object that carries an operation name, its argument list, and sender and
 * receiver keys. It also holds flags for module, reflection and main-page handling, and records
 * which receivers have already handled it.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class CommandParam implements Serializable {
    private String operation;
    private List<Object> param;
    private String sender;
    private String receiver;
    private boolean isModule;
    private boolean reFlect;
    private boolean asMainPage;
    /**
     * Receivers that have handled this command; a receiver added twice is stored once.
     */
    private Set<String> receiverList = new HashSet<>(3);

    public CommandParam(String sender, String receiver, String operation, Object... param) {
        this.operation = operation;
        // Copies the varargs into an ArrayList so that the parameter list can later grow or
        // shrink; a list from Arrays.asList alone has a fixed size.
        this.param = new ArrayList<>(Arrays.asList(param));
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }

    public void setModule(boolean module) {
        isModule = module;
    }

    public boolean isModule() {
        return isModule;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }

    /**
     * 记录已处理指令的接收方，用于运行时判断指令有没有作用上
     */
    public boolean addCompletedReceiver(String receiver) {
        // Returns false when the receiver was already recorded, which lets a caller tell a repeat
        // delivery from the first one.
        return this.receiverList.add(receiver);
    }
}
