/*
 * Supplies the Karaf JAAS backing engine for InubitLoginModule: getModuleClass ties this factory
 * to that login module's class name, and build creates a new InubitBackingEngine from the module
 * options on each call.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import java.util.Map;
import java.util.logging.Logger;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;

public class InubitBackingEngineFactory implements BackingEngineFactory {
    private static final Logger LOG = Logger.getLogger(InubitBackingEngineFactory.class.getName());

    public String getModuleClass() {
        return InubitLoginModule.class.getName();
    }

    @Override
    public BackingEngine build(Map<String, ?> options) {
        return new InubitBackingEngine(options);
    }
}
