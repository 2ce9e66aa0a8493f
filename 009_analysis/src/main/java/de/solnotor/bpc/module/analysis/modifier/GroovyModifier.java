package de.solnotor.bpc.module.analysis.modifier;

import de.solnotor.bpc.module.analysis.util.AnalysisUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.List;
import java.util.Map;

/**
 * Runs one Groovy modifier step in a new shell whose binding holds dataString and vars; the
 * AnalysisPolicy gives the script no permissions.
 */
public class GroovyModifier implements Modifier {

    private Map dataSetConfig;

    public GroovyModifier(Map dataSetConfig) {
        this.dataSetConfig = dataSetConfig;
    }

    @Override
    public Object modify(String data, String modifier, Map<String, List<String>> variables) {
        Binding binding = new Binding();
        binding.setVariable("dataString", data);
        Map<String, Object> vars = AnalysisUtil.getVarsForModifier(dataSetConfig, variables);
        binding.setVariable("vars", vars);

        GroovyShell shell = new GroovyShell(binding);
        // Prepended so that the modifier script can use data, the parsed JSON of dataString. The
        // value of the script's last statement is returned.
        String importJsonCode = "def jsonParser = new groovy.json.JsonSlurperClassic();" +
                "def data = jsonParser.parseText(dataString);";
        return shell.evaluate(importJsonCode.concat(modifier));
    }
}
