package kd.epm.epbs.business.model.bizmodel.er;

/**
 * The outcome of a check of the fields of a data model: whether something repeats, and what.
 */
public class BizModelErServiceResult {
    private boolean hasDuplicates;
    private final StringBuilder errorMessage = new StringBuilder();

    public boolean isHasDuplicates() {
        return hasDuplicates;
    }

    public void setHasDuplicates(boolean hasDuplicates) {
        this.hasDuplicates = hasDuplicates;
    }

    public StringBuilder getErrorMessage() {
        return errorMessage;
    }
}
