/*
 * Runs a JavaScript modifier step. The user script must define modify(dataObj, vars). A wrapper
 * function is appended that parses the JSON data string, calls modify, and turns object results
 * back into JSON text. Variables come from AnalysisUtil.getVarsForModifier using the data set
 * config.
 */
package de.solnotor.bpc.module.analysis.modifier;

import de.solnotor.bpc.module.analysis.util.AnalysisUtil;

import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class JavascriptModifier implements Modifier {

    private final ScriptEngine jsScriptEngine;
    private final Map dataSetConfig;

    public JavascriptModifier(ScriptEngine jsScriptEngine, Map dataSetConfig) {
        this.jsScriptEngine = jsScriptEngine;
        this.dataSetConfig = dataSetConfig;
    }

    @Override
    public Object modify(String data, String modifier, Map<String, List<String>> variables) throws ScriptException, NoSuchMethodException {
        Map<String, Object> vars = AnalysisUtil.getVarsForModifier(dataSetConfig, variables);
        modifier = adjustModifier(modifier);

        // Evaluating the script defines the user's modify and the appended wrapper in the engine
        // scope, so invokeFunction below can call the wrapper by name.
        jsScriptEngine.eval(modifier);
        Invocable inv = (Invocable) jsScriptEngine;
        return inv.invokeFunction("getModifiedData", data, vars);
    }

    private String adjustModifier(String sourceModifier) {
        // The leading newline and semicolon end the user script's last statement before the
        // wrapper begins. For example, a result {mass: 12} comes back as the string {"mass":12},
        // while a number is returned unchanged.
        return sourceModifier.concat("\n;" +
                "function getModifiedData (data, vars) {\n" +
                "   const dataObj = JSON.parse(data);\n" +
                "   const result = modify(dataObj, vars);\n" +
                "   if (typeof result === 'object') {\n" + // E.g. if the modifier return the object { mass: 12 + vars.age }
                "       return JSON.stringify(result);\n" +
                "   } else {\n" +
                "       return result;\n" +
                "   }\n" +
                "}\n");
    }
}
