package kd.epm.epbs.business.model.view.context;

/**
 * What an import does with a record whose number already exists: ADD refuses the row, ADD_AND_UPDATE
 * updates the record from it. New numbers are added either way.
 */
public enum MemberOperEnum {
    ADD,
    ADD_AND_UPDATE
}
