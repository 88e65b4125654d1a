package kd.epm.epbs.common.model;

/**
 * Marks plug-ins that work on the suite's metadata entities.
 */
public interface IMetaDataEntity {
}
