package kd.epm.epbs.common.util;

/**
 * Marks a value that may be kept compressed.
 */
public interface ISupportGZip {
}
