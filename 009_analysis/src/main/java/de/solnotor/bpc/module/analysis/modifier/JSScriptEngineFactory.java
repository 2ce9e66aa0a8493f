package de.solnotor.bpc.module.analysis.modifier;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;

public class JSScriptEngineFactory {

    private Engine engine;

    public GraalJSScriptEngine createSecureJsScriptEngine() {
        // One Engine is created lazily and shared by every script engine returned. destroy closes
        // it.
        if (this.engine == null) {
            this.engine = Engine.newBuilder()
                    .allowExperimentalOptions(true)
                    .build();
        }
        // Each call builds a new context on the shared Engine.
        return GraalJSScriptEngine.create(engine, Context.newBuilder("js")
                .allowAllAccess(false)
                .option("js.ecmascript-version", "2021"));
    }

    public void destroy() {
        if (this.engine != null) {
            this.engine.close();
        }
    }
}
