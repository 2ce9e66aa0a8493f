/*
 * Denies Nashorn scripts access to every Java class, whatever class name is requested.
 */
package de.solnotor.bpc.module.analysis.security;

import jdk.nashorn.api.scripting.ClassFilter;

public class NashornClassFilter implements ClassFilter {

    @Override
    public boolean exposeToScripts(String className) {
        return false;
    }
}
