/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo;

/** The type of a column of a data set. */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType, AnyType
}
