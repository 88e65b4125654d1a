/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

/** How numbers are formatted when data is exported. */
public class NumberFormatProvider {
}
