package de.solnotor.bpc.module.analysis.security;

import java.net.URL;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Security policy installed with the SecurityManager when the analysis resource starts. Classes
 * compiled from the text of a Groovy modifier script (GroovyShell gives them a code source under
 * file:/groovy/) get no permission, so a script cannot read files, open connections, start
 * processes, read system properties or stop the VM. All other code keeps every permission.
 */
public class AnalysisPolicy extends Policy {

    private static final String SCRIPT_CODE_BASE_PREFIX = "/groovy/";

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        return !isScript(domain);
    }

    private static boolean isScript(ProtectionDomain domain) {
        CodeSource codeSource = domain.getCodeSource();
        URL location = (codeSource != null) ? codeSource.getLocation() : null;
        return (location != null) && "file".equals(location.getProtocol())
                && location.getPath().startsWith(SCRIPT_CODE_BASE_PREFIX);
    }
}
