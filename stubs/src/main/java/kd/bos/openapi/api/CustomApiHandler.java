/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.openapi.api;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/** The server side of a custom web API: it answers a call with what its parameters ask for. */
public interface CustomApiHandler {
    CustomApiResult<Object> execute(Map<String, Object> params);
}
