/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
