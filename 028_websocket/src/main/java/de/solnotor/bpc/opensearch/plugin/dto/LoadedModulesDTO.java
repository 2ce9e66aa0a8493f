/*
 * Collects LoadedModuleDTO entries in insertion order, added one by one or built from a list of
 * parsed JSON objects, and finds them by id with a scan. It is not an OpenSearchPluginDTO, so it
 * defines its own equality, hash and text over the list.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The modules a BPC server has loaded; written as a JSON array of LoadedModuleDTO objects.
 */
public class LoadedModulesDTO implements Iterable<LoadedModuleDTO> {

    private final List<LoadedModuleDTO> loadedModules = new ArrayList<>();

    public LoadedModulesDTO() {
    }

    public LoadedModulesDTO(List<Map<String, Object>> loadedModulesAsList) {
        // Each map goes through the LoadedModuleDTO map constructor in list order; an empty list
        // gives no modules and a null list throws.
        loadedModulesAsList.forEach(loadedModule -> addLoadedModule(new LoadedModuleDTO(loadedModule)));
    }

    public void addLoadedModule(LoadedModuleDTO loadedModule) {
        loadedModules.add(loadedModule);
    }

    /**
     * The loaded module with that id, or null.
     */
    public LoadedModuleDTO getLoadedModule(String id) {
        // The earliest match wins when ids repeat, and Objects.equals lets a null id match a
        // module whose id is null.
        return loadedModules.stream().filter(loadedModule -> Objects.equals(loadedModule.getId(), id)).findFirst().orElse(null);
    }

    public int size() {
        return loadedModules.size();
    }

    @Override
    public Iterator<LoadedModuleDTO> iterator() {
        return loadedModules.iterator();
    }

    @Override
    public boolean equals(Object o) {
        // List equality is order-sensitive, so the same modules in another order are not equal.
        return o instanceof LoadedModulesDTO && loadedModules.equals(((LoadedModulesDTO) o).loadedModules);
    }

    @Override
    public int hashCode() {
        return loadedModules.hashCode();
    }

    @Override
    public String toString() {
        return "LoadedModulesDTO" + loadedModules;
    }
}
