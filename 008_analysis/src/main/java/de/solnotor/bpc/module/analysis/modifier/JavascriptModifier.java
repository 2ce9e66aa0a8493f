/*
 * Transforms a data set's output with a JavaScript function run in a Nashorn engine. The
 * constructor builds an ES6 engine with a class filter and replaces shell functions such as load,
 * print and exit with functions that throw. modify evaluates the script together with an appended
 * wrapper, then calls the wrapper getModifiedData with the data string and the variables chosen
 * for the data set. The script must define modify(dataObj, vars).
 */
package de.solnotor.bpc.module.analysis.modifier;

import de.solnotor.bpc.module.analysis.security.NashornClassFilter;
import de.solnotor.bpc.module.analysis.util.AnalysisUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class JavascriptModifier implements Modifier {
    private static final Logger LOG = Logger.getLogger(JavascriptModifier.class.getName());

    /**
     * The engine lives as long as this object, so globals set by the script in one modify call
     * stay visible in later calls on the same object. Each call evaluates the script again, which
     * redefines modify and getModifiedData.
     */
    private ScriptEngine jsScriptEngine;
    private Map dataSetConfig;

    public JavascriptModifier(Map dataSetConfig) throws ScriptException, EngineNotFoundException {
        this.dataSetConfig = dataSetConfig;
        this.jsScriptEngine = getSecureJsScriptEngine();
    }

    @Override
    public Object modify(String data, String modifier, Map<String, List<String>> variables) throws ScriptException, NoSuchMethodException {
        Map vars = AnalysisUtil.getVarsForModifier(dataSetConfig, variables);

        Object[] params = {data, vars};
        modifier = adjustModifier(modifier);
        jsScriptEngine.eval(modifier);
        Invocable inv = (Invocable) jsScriptEngine;
        Object result = inv.invokeFunction("getModifiedData", params);

        return result;
    }

    private ScriptEngine getSecureJsScriptEngine() throws EngineNotFoundException, ScriptException {
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();

        // The third argument is the Nashorn class filter, which decides which Java classes scripts
        // can reach. The class loader argument is null.
        ScriptEngine jsScriptEngine = factory.getScriptEngine(new String[]{"--language=es6"}, null, new NashornClassFilter());

        if (jsScriptEngine == null) {
            BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
            LOG.warning(bundleContext.getBundle().getSymbolicName() + "*** jsScriptEngine not found ***");
            throw new EngineNotFoundException("JS Engine not found");
        }

        // Overwrites these globals so that a script calling them gets a thrown string instead of
        // the shell behaviour.
        jsScriptEngine.eval("quit = function () { throw 'quit is not a function'};" +
                "exit = function () { throw 'exit is not a function'};" +
                "print = function () { throw 'print is not a function'};" +
                "loadWithNewGlobal = function () { throw 'loadWithNewGlobal is not a function'};" +
                "load = function () { throw 'load is not a function'};" +
                "readLine = function () { throw 'readLine is not a function' };" +
                "readFully = function () { throw 'readFully is not a function' };");

        return jsScriptEngine;
    }

    /**
     * "\n;" ends the user's last statement, even one with no semicolon or a trailing line comment.
     * Data that is not JSON makes JSON.parse throw, and that surfaces as ScriptException. Objects,
     * arrays and null (typeof null is 'object') come back as JSON text; other results are returned
     * as they are.
     */
    private String adjustModifier(String sourceModifier) {
        return sourceModifier.concat("\n;function getModifiedData (data, vars) {" +
                "   const dataObj = JSON.parse(data);" +
                "   const result = modify(dataObj, vars);" +
                "   if (typeof result === 'object') {" +
                "       return JSON.stringify(result);" +
                "   } else {" +
                "       return result;" +
                "   }" +
                "}");
    }
}
