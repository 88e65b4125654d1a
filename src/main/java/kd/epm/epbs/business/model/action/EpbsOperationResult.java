package kd.epm.epbs.business.model.action;

/**
 * What an action of the model domain (a save of a business model or domain, ...) gives back: whether it
 * succeeded and its message.
 */
public class EpbsOperationResult extends kd.epm.epbs.common.util.EpbsOperationResult {
    public EpbsOperationResult(boolean success, String msg) {
        super(success, msg, null);
    }
}
