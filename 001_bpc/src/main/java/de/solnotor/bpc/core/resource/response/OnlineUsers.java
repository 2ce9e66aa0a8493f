/*
 * Builds the list of online users for a JSON response. Each client session becomes an OnlineUser,
 * the users are collapsed to one per login name, and the result is sorted. The list is exposed
 * under "users" and its size under "count".
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.ClientSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OnlineUsers {
    private final List<OnlineUser> onlineUsers;

    /**
     * A null collection gives an empty list, so count is 0 rather than failing.
     */
    public OnlineUsers(Collection<ClientSession> clientSessionList) {
        if (clientSessionList == null) {
            this.onlineUsers = new ArrayList<>();
        } else {
            HashMap<String, OnlineUser> onlineUserMap = getUniqueOnlineUsersMap(clientSessionList);
            Comparator<String> missingLast = Comparator.nullsLast(Comparator.naturalOrder());
            // Active users come first because reversed puts true before false. Ties are broken by
            // first name, last name, login name and email, a missing value after a given one.
            this.onlineUsers = onlineUserMap.values().stream()
                    .sorted(Comparator.comparing(OnlineUser::isActive).reversed()
                            .thenComparing(OnlineUser::getFirstName, missingLast)
                            .thenComparing(OnlineUser::getLastName, missingLast)
                            .thenComparing(OnlineUser::getLoginName, missingLast)
                            .thenComparing(OnlineUser::getEmail, missingLast))
                    .toList();
        }
    }

    @NotNull
    private static HashMap<String, OnlineUser> getUniqueOnlineUsersMap(Collection<ClientSession> clientSessionList) {
        // The map is keyed by login name, and HashMap accepts a null key, so sessions without a
        // user collapse into a single entry.
        HashMap<String, OnlineUser> onlineUserMap = new HashMap<>();
        for (ClientSession clientSession : clientSessionList) {
            OnlineUser onlineUser = new OnlineUser(clientSession);
            // The first session for a login name is kept unless a later one is active while the
            // kept one is not; for sessions inactive, active, inactive with one login, the second
            // is kept.
            if (!onlineUserMap.containsKey(onlineUser.getLoginName())) {
                onlineUserMap.put(onlineUser.getLoginName(), onlineUser);
            } else {
                if (!onlineUserMap.get(onlineUser.getLoginName()).isActive() && onlineUser.isActive()) {
                    onlineUserMap.put(onlineUser.getLoginName(), onlineUser);
                }
            }
        }
        return onlineUserMap;
    }


    /**
     * Counts distinct login names after collapsing, not client sessions.
     */
    @JsonProperty("count")
    public int count() {
        return onlineUsers.size();
    }

    @JsonProperty("users")
    public List<OnlineUser> getOnlineUsers() {
        return onlineUsers;
    }
}
