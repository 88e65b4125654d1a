/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens the edit form of a base-data record. */
public class BaseShowParameter extends BillShowParameter {
}
