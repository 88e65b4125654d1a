/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
