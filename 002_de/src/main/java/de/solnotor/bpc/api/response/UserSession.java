/*
 * Describes what the rest of the code can ask of the current user's session: the user's names and
 * email, the roles, rights, active and inactive organisations and principals attached to it,
 * yes/no checks on rights, roles, organisations, modules, module instances and settings, an
 * expiration date, custom data, and destroy. Session id and sensitive custom data are marked
 * @JsonIgnore, so Jackson leaves them out when an implementation is serialised.
 */
package de.solnotor.bpc.api.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.auth.InactiveOrganisation;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.Role;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface that represents the current user session.
 */
public interface UserSession {

    @JsonIgnore
    String getSessionId();

    String getFirstName();

    String getLastName();

    String getLoginName();

    String getEmail();

    public List<Role> getRoles();

    public List<Right> getRights();

    public List<Organisation> getOrganisations();

    public List<InactiveOrganisation> getInactiveOrganisations();

    /**
     * Principals are grouped under string keys, each key mapping to a list of string values.
     */
    public Map<String, List<String>> getPrincipals();

    boolean hasRight(String rightName);

    boolean hasRole(String roleName);

    boolean hasOrganisation(String orgName);

    boolean hasLoadModuleRight(Module module);

    boolean hasLoadModuleRight(String moduleName);

    boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance);

    /**
     * This overload takes the module and an instance name separately, so the check does not need a
     * ModuleInstance object.
     */
    boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceName);

    boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance);

    boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceName);

    boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule);

    boolean hasReadAccessToSettings(Module module, List<? extends Setting> settings);

    boolean hasReadAccessToSetting(Module module, Setting setting);

    boolean hasWriteAccessToSettings(Module module, List<? extends Setting> settings);

    boolean hasWriteAccessToSetting(Module module, Setting setting);

    Date getExpirationDate();

    void destroy();

    Map<String, Object> getCustomData();

    @JsonIgnore
    Map<String, Object> getSensitiveCustomData();

}
