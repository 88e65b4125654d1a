package kd.epm.epbs.business.log;

/**
 * How an app's multidimensional log is shown: the text of an operation type and of an operation target,
 * and the member number a cell of the log is looked up by.
 */
public interface IOlapLogListFunction {
    String getOpTypeDesc(String opType, String transactionType);

    String getOpTargetDesc(String opTarget);

    String dealMemberNumber(String dimNumber, String memberNumber);
}
