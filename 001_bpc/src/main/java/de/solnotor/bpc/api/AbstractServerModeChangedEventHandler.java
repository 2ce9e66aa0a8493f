/*
 * Builds a ServerModeOfThisServerChangedEvent from an event and calls the subclass method for
 * master or for slave. The object compares this server's UUID with the master UUID: equal strings
 * mean master, and anything else means slave.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.util.MapUtil;

import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

public abstract class AbstractServerModeChangedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractServerModeChangedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

        ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent = new ServerModeOfThisServerChangedEvent(event);

        // isNowASlave is the negation of isNowTheMaster, so exactly one of the two branches runs
        // for each event.
        if (serverModeOfThisServerChangedEvent.isNowTheMaster()) {
            processThisIsNowTheMasterServer(serverModeOfThisServerChangedEvent);
        } else if (serverModeOfThisServerChangedEvent.isNowASlave()) {
            processThisIsNowASlaveServer(serverModeOfThisServerChangedEvent);
        }
    }

    public abstract void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeEvent);
    public abstract void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeEvent);

    public static class ServerModeOfThisServerChangedEvent implements EventHandlerEvent {

        private final String thisServerUUID;
        private final String masterServerUUID;

        public ServerModeOfThisServerChangedEvent(String thisServerUUID, String masterServerUUID) {
            // The NullPointerException thrown here for a missing own UUID is caught and logged by
            // AbstractEventHandler, so neither process method runs.
            Objects.requireNonNull(thisServerUUID, "thisServerUUID cannot be null");
            this.thisServerUUID = thisServerUUID;
            this.masterServerUUID = masterServerUUID;
        }

        public ServerModeOfThisServerChangedEvent(Event event) {
            // A missing property stays null, so the null check above applies and a missing
            // master UUID gives slave.
            this(Objects.toString(event.getProperty("thisServerUUID"), null), Objects.toString(event.getProperty("masterServerUUID"), null));
        }

        @Override
        public Map<String, Object> asMap() {
            // serverMode is derived rather than stored. For example, thisServerUUID "a" with
            // masterServerUUID "a" gives "master", while "a" with "b" gives "slave".
            return MapUtil.mapOf(
                    "serverMode", isNowTheMaster() ? "master" : "slave",
                    "thisServerUUID", thisServerUUID,
                    "masterServerUUID", masterServerUUID);
        }

        public boolean isNowTheMaster() {
            // Objects.equals makes a null master UUID compare unequal instead of throwing.
            return Objects.equals(thisServerUUID, masterServerUUID);
        }

        public boolean isNowASlave() {
            return !isNowTheMaster();
        }

        public String getThisServerUUID() {
            return thisServerUUID;
        }

        public String getMasterServerUUID() {
            return masterServerUUID;
        }

    }

}
