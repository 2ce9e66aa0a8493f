package de.solnotor.bpc.api.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A UserSession object represents a user session.
 *
 */

public interface UserSession {

    /**
     * Returns the session id.
     * The session id will added to the cookie.
     *
     * @return The session id.
     */
    @JsonIgnore
    String getSessionId();

    /**
     * Returns the first name of the user.
     *
     * @return The first name or <code>null</code> if it is not available.
     */

    String getFirstName();

    /**
     * Returns the last name of the user.
     *
     * @return The last name or <code>null</code> if it is not available.
     */

    String getLastName();

    /**
     * Returns the (unique) login name of the user.
     *
     * @return The login name.
     */

    String getLoginName();

    /**
     * Returns the E-Mail of the user.
     *
     * @return The E-Mail or <code>null</code> if it is not available.
     */

    String getEmail();

    /**
     * Returns a List of {@link Role}s of the user.
     *
     * @return A List of {@link Role}s containing the roles of the user or null if the roles are not available.
     */

    List<Role> getRoles();

    /**
     * Returns a List of {@link Right}s of the user.
     *
     * @return A List of {@link Right}s containing the rights of the user or null if the rights are not available.
     */

    List<Right> getRights();

    /**
     * Returns a List of {@link Organisation}s of the user.
     *
     * @return A List of {@link Organisation}s containing the organisations to which the user belongs or null if the organisations are not available.
     */
    List<Organisation> getOrganisations();

    /**
     * Returns a list of {@link InactiveOrganisation}s of the user.
     *
     * @return A list of {@link InactiveOrganisation}s containing the organisations to which the user belongs and which are inactive or null if the organisations are not available.
     */
    List<InactiveOrganisation> getInactiveOrganisations();

    /**
     * Returns a map of the users principals.
     * The data is generated when the HTML login is performed.
     *
     * @return
     */
    Map<String, List<String>> getPrincipals();

    /**
     * Returns <code>true</code> if the user has the given right.
     *
     * @param right  The right s name.
     * @return Returns <code>true</code> if the user has the given right or <code>false</code> if not or if the rights are not available.
     */

    boolean hasRight(String right);

    /**
     * Returns <code>true</code> if one or more elements of the supplied set of rights exists in the list of user rights.
     *
     * @param rights  The name of any right.
     * @return Returns <code>true</code> if the user has any of the given rights or <code>false</code> if not or if the rights are not available.
     */

    boolean hasAnyRight(Set<String> rights);

    /**
     * Returns <code>true</code> if all elements of the supplied set of rights exist in the list of user rights.
     *
     * @param rights  The name of all rights.
     * @return Returns <code>true</code> if the user has all given rights or <code>false</code> if not or if the rights are not available.
     */

    boolean hasAllRights(Set<String> rights);

    /**
     * Returns <code>true</code> if the user has the given role.
     *
     * @param role  The role s name.
     * @return Returns <code>true</code> if the user has the given role or <code>false</code> if not or if the roles are not available.
     */

    boolean hasRole(String role);

    /**
     * Returns <code>true</code> if one or more elements of the supplied set of roles exists in the list of user roles.
     *
     * @param roles  The name of any role.
     * @return Returns <code>true</code> if the user has any of the given roles or <code>false</code> if not or if the roles are not available.
     */

    boolean hasAnyRole(Set<String> roles);

    /**
     * Returns <code>true</code> if all elements of the supplied set of roles exist in the list of user roles.
     *
     * @param roles  The name of all roles.
     * @return Returns <code>true</code> if the user has all given roles or <code>false</code> if not or if the roles are not available.
     */

    boolean hasAllRoles(Set<String> roles);

    /**
     * Returns <code>true</code> if the user is an active member of the given organisation.
     *
     * @param organisation  The organisation s unique name.
     * @return Returns <code>true</code> if the user has the given organisation or <code>false</code> if not or if the organisations are not available.
     */

    boolean hasOrganisation(String organisation);

    /**
     * Returns <code>true</code> if the user is an active member of one or more organisations in the supplied set.
     *
     * @param organisations  The name of all organisations.
     * @return Returns <code>true</code> if the user has any of the given organisations or <code>false</code> if not or if the organisations are not available.
     */

    boolean hasAnyOrganisation(Set<String> organisations);

    /**
     * Returns <code>true</code> if the user is an active member of all organisations in the supplied set.
     *
     * @param organisations  The name of all organisations.
     * @return Returns <code>true</code> if the user has all given organisations or <code>false</code> if not or if the organisations are not available.
     */

    boolean hasAllOrganisations(Set<String> organisations);

    /**
     * Returns <code>true</code> if the user has the right to load the given module.
     *
     * @param module  The module.
     * @return Returns <code>true</code> if the user has the right to load the given module or <code>false</code> if not.
     */

    boolean hasLoadModuleRight(de.solnotor.bpc.api.Module module);

    /**
     * Returns <code>true</code> if the user has the right to load the given module.
     *
     * @param qualifiedModuleIdentifier  The module's qualified identifier.
     * @return Returns <code>true</code> if the user has the right to load the given module or <code>false</code> if not.
     */

    boolean hasLoadModuleRight(String qualifiedModuleIdentifier);

    /**
     * Returns <code>true</code> if the user has the right to execute an {@link Action} on the given module instance.
     *
     * @param moduleInstance  The module instance.
     * @return Returns <code>true</code> if the user has the right to execute an {@link Action} on the given module instance or <code>false</code> if not.
     */

    boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance);

    /**
     * Returns <code>true</code> if the user has the right to execute an {@link Action} on the given module instance.
     *
     * @param instantiableModule      The module.
     * @param instantiableModuleName  The name of the instantiable module.
     * @return Returns <code>true</code> if the user has the right to execute an {@link Action} on the given module instance or <code>false</code> if not.
     */

    boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String instantiableModuleName);

    /**
     * Returns <code>true</code> if the user has the right to delete the given module instance.
     *
     * @param moduleInstance  The module.
     * @return Returns <code>true</code> if the user has the right to delete the {@link ModuleInstance} of the given module or <code>false</code> if not.
     */

    boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance);

    /**
     * Returns <code>true</code> if the user has the right to delete the given module instance.
     *
     * @param instantiableModule      The module.
     * @param instantiableModuleName  The name of the instantiable module.
     * @return Returns <code>true</code> if the user has the right to delete the {@link ModuleInstance} of the given module or <code>false</code> if not.
     */

    boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String instantiableModuleName);

    /**
     * Returns <code>true</code> if the user has the right to create module instances of the given module.
     *
     * @param instantiableModule  The module.
     * @return Returns <code>true</code> if the user has the right to create a {@link ModuleInstance} of the given module or <code>false</code> if not.
     */

    boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule);

    /**
     * Returns <code>true</code> if the user has the right to read the value of the given {@link Setting} of the given {@link de.solnotor.bpc.api.Module}.
     *
     * @param module   The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param setting  The {@link Setting}.
     * @return Returns <code>true</code> if the user has the right to read the value of the given setting or <code>false</code> if not.
     */

    boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module module, Setting setting);

    /**
     * Returns <code>true</code> if the user has the right to read the value of the given {@link Setting} of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module          The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param otherSettings   A sibling {@link Map} of settings which will be used to replace some Java properties inside an {@link Expression}.
     * @param setting         The {@link Setting}.
     * @return                Returns <code>true</code> if the user has the right to read the value of the given setting or <code>false</code> if not.
     */

    boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module module, Map<String, Setting> otherSettings, Setting setting);


    /**
     * Returns <code>true</code> if the user has the right to read the values of the given {@link Setting}s of the given {@link de.solnotor.bpc.api.Module}.
     *
     * @param module    The {@link de.solnotor.bpc.api.Module} of the {@link Setting}s.
     * @param settings  A list of {@link Setting}s.
     * @return Returns <code>true</code> if the user has the right to read the values of the given {@link Setting}s or <code>false</code> if not.
     */

    boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module module, List<? extends Setting> settings);

    /**
     * Returns <code>true</code> if the user has the right to read the values of the given list of {@link Setting}s of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module          The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param otherSettings   A sibling {@link Map} of settings which will be used to replace some Java properties inside an {@link Expression}.
     * @param settings        A list of {@link Setting}s.
     * @return Returns <code>true</code> if the user has the right to read the value of the given {@link Setting} or <code>false</code> if not.
     */

    boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module module, Map<String, Setting> otherSettings, List<? extends Setting> settings);

    /**
     * Returns <code>true</code> if the user has the right to write the value of the given {@link Setting} of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module   The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param setting  The {@link Setting}.
     * @return Returns <code>true</code> if the user has the right to write the value of the given {@link Setting} or <code>false</code> if not.
     */

    boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module module, Setting setting);

    /**
     * Returns <code>true</code> if the user has the right to write the value of the given {@link Setting} of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module          The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param otherSettings   A sibling {@link Map} of settings which will be used to replace some Java properties inside an {@link Expression}.
     * @param setting         The {@link Setting}.
     * @return                Returns <code>true</code> if the user has the right to write the value of the given {@link Setting} or <code>false</code> if not.
     */

    boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module module, Map<String, Setting> otherSettings, Setting setting);

    /**
     * Returns <code>true</code> if the user has the right to write the values of the given {@link Setting}s of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module    The {@link de.solnotor.bpc.api.Module} of the {@link Setting}s.
     * @param settings  A {@link Settings} object.
     * @return Returns <code>true</code> if the user has the right to write the values of the given {@link Setting}s or <code>false</code> if not.
     */

    boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module module, Settings settings);


    /**
     * Returns <code>true</code> if the user has the right to write the values of the given {@link Setting}s of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module    The {@link de.solnotor.bpc.api.Module} of the {@link Setting}s.
     * @param settings  A list of {@link Setting}s.
     * @return Returns <code>true</code> if the user has the right to write the values of the given {@link Setting}s or <code>false</code> if not.
     */
    boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module module, List<? extends Setting> settings);

    /**
     * Returns <code>true</code> if the user has the right to write the values of the given list of {@link Setting}s of the {@link de.solnotor.bpc.api.Module}.
     *
     * @param module          The {@link de.solnotor.bpc.api.Module} of the {@link Setting}.
     * @param otherSettings   A sibling {@link Map} of settings which will be used to replace some Java properties inside an {@link Expression}.
     * @param settings        A list of {@link Setting}s.
     * @return                Returns <code>true</code> if the user has the right to write the value of the given {@link Setting} or <code>false</code> if not.
     */

    boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module module, Map<String, Setting> otherSettings, List<? extends Setting> settings);


    /**
     * Returns the date/time when this session expires or <code>null</code> if the session is no longer valid.
     *
     * @return The expiration date or <code>null</code> if the session is no longer valid.
     */

    Date getExpirationDate();

    /**
     * Stops the session.
     */

    void destroy();


    /**
     * Returns custom data attached to this session.
     *
     * @return The custom data.
     */
    Map<String, Object> getCustomData();

    /**
     * Returns sensitive custom data attached to this session; it is excluded from JSON serialization.
     *
     * @return The sensitive custom data.
     */
    @JsonIgnore
    Map<String, Object> getSensitiveCustomData();

    /**
     * Returns true if this sessions has set an impersonator.
     *
     * @return true if there is an impersonator.
     */
    boolean hasImpersonator();

    /**
     * Returns the login name of the impersonator of this session or null if there is no impersonator.
     *
     * @return The impersonator's username/login or null.
     */
    String getImpersonatorUsername();
}
