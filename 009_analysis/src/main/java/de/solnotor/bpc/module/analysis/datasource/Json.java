/*
 * Returns the data set's inline jsonData value serialized back to a JSON string with Jackson; the
 * variables argument is unused.
 */
package de.solnotor.bpc.module.analysis.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class Json implements DataSource {

    @Override
    public String getData(Map dataSetConfig, Map variables) throws IOException {
        // Get json data
        Object jsonData = dataSetConfig.get("jsonData");
        ObjectMapper objectMapper = new ObjectMapper();
        // Serialize json data as string
        return objectMapper.writeValueAsString(jsonData);
    }

}
