package kd.epm.epbs.business.olap;

import java.io.File;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * Cubes of business models in the multidimensional database. No such database server is reached from
 * here: no cube exists, and backing up or restoring one is refused.
 */
public class OlapServiceHelper {
    public static boolean isDirectExistCube(BizModelBean bizModel) {
        return false;
    }

    public static void backupCube(String cube, Long modelId, File target, String modelShowNumber) {
        throw new KDBizException("no multidimensional database holds cube " + cube);
    }

    public static void restoreCubeFromFile(String cube, Long modelId, File source, boolean replace) {
        throw new KDBizException("no multidimensional database holds cube " + cube);
    }
}
