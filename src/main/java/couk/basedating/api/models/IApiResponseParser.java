package couk.basedating.api.models;

import java.util.Map;

/**
 * Custom api model parser interface
 */
public interface IApiResponseParser {

    /**
     * Parse custom api object from the input
     *
     * @param response    The parsed response data to read
     *
     * @return      An object of a custom type
     */
    Object fromApiResponse(Map<String, Object> response);
}
