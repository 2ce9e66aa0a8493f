/*
 * Keeps a registry of connection testers, at most one per runtime class, and runs a module
 * instance's connection test through the first tester that accepts it. set swaps out any tester of
 * the same class and appends the new one; remove drops by class; destroy shuts every tester down
 * and empties the list. performConnectionTest walks a copy taken by getAll, so the order of set
 * calls decides which tester wins when more than one accepts an instance.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionTesters {

    private static final Logger LOGGER = LogManager.getLogger(ConnectionTesters.class);

    /**
     * Holds testers in the order they were set, which is also the lookup order; set keeps each
     * class name here at most once.
     */
    private final List<ConnectionTester> connectionTesters = new ArrayList<>();

    public void destroy() {
        LOGGER.info("destroy");

        // Each tester's own destroy runs before the list is cleared.
        for (ConnectionTester connectionTester : connectionTesters)
            connectionTester.destroy();

        connectionTesters.clear();
    }

    public List<ConnectionTester> getAll() {
        // Returns a copy, so callers, and the test loop below, can't change the registry by
        // changing the list.
        return new ArrayList<>(connectionTesters);
    }

    public void set(ConnectionTester connectionTester) {
        LOGGER.info("set connectionTester={}", connectionTester);

        // A null tester is ignored without any error.
        if (connectionTester != null) {
            final String newConnectionTesterClassName = connectionTester.getClass().getName();

            // remove old connection tester from list
            connectionTesters.removeIf(new Predicate<ConnectionTester>() {
                @Override
                public boolean test(ConnectionTester connectionTester) {
                    return newConnectionTesterClassName.equals(connectionTester.getClass().getName());
                }
            });

            // Example: setting A1 and then A2 of the same class leaves only A2, now at the end of
            // the list; A1 is dropped without its destroy being called.
            connectionTesters.add(connectionTester);
        }
    }

    public void remove(ConnectionTester connectionTester) {
        LOGGER.info("remove connectionTester={}", connectionTester);

        if (connectionTester != null) {
            // Matching is by class name, not by identity, so any instance of the same class
            // removes the registered one; the removed tester is not destroyed here.
            final String newConnectionTesterClassName = connectionTester.getClass().getName();

            // remove connection tester from list
            connectionTesters.removeIf(new Predicate<ConnectionTester>() {
                @Override
                public boolean test(ConnectionTester connectionTester) {
                    return newConnectionTesterClassName.equals(connectionTester.getClass().getName());
                }
            });
        }
    }

    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData)
            throws NoSuitableConnectionTesterFoundException, ConnectionTestException {

        LOGGER.info("performConnectionTest moduleInstance=..., testData=...");

        boolean connectionTesterExists = false;

        List<ConnectionTester> connectionTesters = getAll();

        for(ConnectionTester connectionTester : connectionTesters) {

            // Only the first accepting tester runs, and the break stops the search.
            if (connectionTester.canBeUsedToPerformConnectionTest(moduleInstance)) {
                connectionTesterExists = true;

                // A ConnectionTestException from the tester propagates at once, and no other
                // tester is tried.
                connectionTester.performConnectionTest(moduleInstance, testData);
                break;
            }
        }

        // This is also thrown when no testers are registered at all.
        if (!connectionTesterExists)
            throw new NoSuitableConnectionTesterFoundException(moduleInstance);

    }
}
