package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.excelimport.POIUtils;

/**
 * The files a user uploaded for an import, opened for reading.
 */
public class ImportUtil {
    /**
     * Opens the uploaded files in the order given: an address with a scheme (file:, http:, ...) or a
     * local path. When one cannot be opened, those already opened are closed and the upload counts as
     * expired (KDBizException).
     */
    public static List<InputStream> getImportStreams(List<String> urls) {
        List<InputStream> streams = new ArrayList<>(urls.size());
        for (String url : urls) {
            try {
                streams.add(open(url));
            } catch (IOException | IllegalArgumentException e) {
                POIUtils.safeClose(streams);
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "ImportUtil_0", "epm-epbs-common"));
            }
        }
        return streams;
    }

    private static InputStream open(String url) throws IOException {
        int colon = url.indexOf(':');
        if (colon > 1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.\\-]*")) {
            return URI.create(url).toURL().openStream();
        }
        return Files.newInputStream(Path.of(url));
    }
}
