package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.util.StringUtil;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Class holding all possible user information to identify a user and uniquely distinguish them from others.
 *
 * <p>
 * No concrete logic, only encapsulating all the data points for following users.
 */
public class UserIdentification {

    private final String remoteHost;

    /**
     * IP address of the directly connected client.
     */
    private final String remoteAddress;

    /**
     * Original caller address forwarded by e.g. a local reverse proxy.
     */
    private final String forwardedForAddress;

    /**
     * Name of a http header carrying an original caller address.
     */
    private final String forwardedForHttpHeaderName;

    public UserIdentification(HttpServletRequest httpServletRequest, String forwardedForHttpHeaderName) {
        this.remoteHost = httpServletRequest.getRemoteHost();
        this.remoteAddress = httpServletRequest.getRemoteAddr();

        this.forwardedForHttpHeaderName = forwardedForHttpHeaderName;
        // When the request lacks this header, forwardedForAddress stays null and equality falls
        // back to host and address.
        this.forwardedForAddress = httpServletRequest.getHeader(forwardedForHttpHeaderName);
    }

    @JsonProperty("host")
    public String getRemoteHost() {
        return remoteHost;
    }

    @JsonProperty("address")
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @JsonProperty("forwardedFor")
    public String getForwardedForAddress() {
        return forwardedForAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserIdentification that = (UserIdentification) o;

        // A non-empty forwarded address on either side decides equality alone, and host and address
        // are then ignored. Otherwise both host and address must match.
        if(!StringUtil.isNullOrEmpty(forwardedForAddress) || !StringUtil.isNullOrEmpty(that.forwardedForAddress)) {
            return Objects.equals(forwardedForAddress, that.forwardedForAddress);
        }

        return remoteHost.equals(that.remoteHost) && remoteAddress.equals(that.remoteAddress);
    }

    @Override
    public int hashCode() {
        if(!StringUtil.isNullOrEmpty(forwardedForAddress)) {
            return Objects.hash(forwardedForAddress);
        }
        return Objects.hash(remoteHost, remoteAddress);
    }

    @Override
    public String toString() {
        return "[host:" + remoteHost + "] [ip:" + remoteAddress + "] [" + forwardedForHttpHeaderName + ":" + forwardedForAddress + "]";
    }
}
