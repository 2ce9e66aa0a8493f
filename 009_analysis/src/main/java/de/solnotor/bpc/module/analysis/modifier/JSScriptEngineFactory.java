/*
 * Builds GraalJS script engines that share one polyglot Engine, created lazily. Each call gets a
 * fresh context with all access off, except that host maps can be read. destroy closes the shared
 * Engine.
 */
package de.solnotor.bpc.module.analysis.modifier;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;

public class JSScriptEngineFactory {

    private Engine engine;

    public GraalJSScriptEngine createSecureJsScriptEngine() {
        // The Engine is created on the first call only, then shared by every script engine this
        // factory returns.
        if (this.engine == null) {
            this.engine = Engine.newBuilder()
                    .allowExperimentalOptions(true)
                    .build();
        }
        return GraalJSScriptEngine.create(engine, Context.newBuilder("js")
                .allowAllAccess(false)
                // The vars map handed to modify(data, vars) is read like a script object.
                .allowHostAccess(HostAccess.newBuilder(HostAccess.EXPLICIT).allowMapAccess(true).build())
                .option("js.ecmascript-version", "2021"));
    }

    public void destroy() {
        if (this.engine != null) {
            this.engine.close();
        }
    }
}
