package kd.epm.epbs.business.model.bizmodel;

/**
 * Brings the cubes of business models in line with the structure of their dimensions.
 * <p>
 * No multidimensional database server is reached from here (see OlapServiceHelper: no cube exists), so
 * there is no cube whose base structure could be brought up to date: updating it records nothing and
 * returns. The members changed stay in the store as they were saved.
 */
public class BizModelInitHelper {
    /** Brings the base structure of the cubes using the dimension's view group up to date: nothing to do without a cube. */
    public static void updateOLAPBase(long modelId, Long dimId, long viewGpId) {
    }
}
