/*
 * Fetches a data set with an HTTP GET and returns the response body as a string. The config map
 * supplies the url and a list of name/value maps that become query parameters; the variables
 * argument is not read. Hosts that resolve to a loopback, wildcard or local-interface address are
 * refused with LocalHostAccessDenied, and the client is closed whenever it was created.
 */
package de.solnotor.bpc.module.analysis.datasource;

import de.solnotor.bpc.module.analysis.exceptions.LocalHostAccessDenied;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.client.WebClient;

/**
 * Http GET Request
 */
public class Http implements DataSource {

    @Override
    public String getData(Map dataSetConfig, Map variables) throws IOException, LocalHostAccessDenied {
        // Get Url
        String urlString = (String) dataSetConfig.get("url");
        // Parsing the URL first makes a malformed url fail with an IOException before any client
        // exists.
        URL url = new URL(urlString);
        WebClient webClient = null;

        try {
            webClient = WebClient.create(urlString)
                    .accept("application/json");

            // Zugriff auf localhost ist nicht erlaubt
            if(isLocalHost(url.getHost())){
                throw new LocalHostAccessDenied("You are not able to access localhost");
            }

            // Apply Url query parameters
            List<Map> vars = (ArrayList<Map>) dataSetConfig.get("variables");
            for(Map<String, Object> param : vars){
                webClient.query((String)param.get("name"), param.get("value"));
            }

            return webClient.get(String.class);
        }
        catch (Exception e){
            throw e;
        }
        finally {
            if(webClient != null){
                // CloseConnection
                webClient.close();
            }
        }
    }

    private static boolean isLocalHost(String host) throws IOException {
        // Every resolved address is checked, so one local address among several public ones is
        // enough to return true; a host that cannot be resolved throws instead of returning false.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null) {
                return true;
            }
        }
        return false;
    }
}
