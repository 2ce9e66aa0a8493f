/*
 * Holds one user's organisations, roles, rights, principals and custom data, and answers
 * permission questions for modules, module instances and settings. The constructor seeds a CSRF
 * token principal and the bpcuser role; subclasses fill the sets. The first permission query or
 * list getter runs init, which normalises the built-in roles and then applies identity provider
 * data found through the OSGi bundle context. Module and instance checks funnel into
 * hasLoadModuleRight and the bpcadmin role, while setting checks compare each setting against the
 * module's default settings that are RestrictedSetting instances.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public abstract class AbstractUserSession implements UserSession {
    private static final Logger LOGGER = LogManager.getLogger(AbstractUserSession.class);

    /**
     * Set only at the end of init. It stays false when init leaves early (no bundle, missing
     * service or module), so init is tried again on every later query.
     */
    private boolean isInitialised = false;

    /**
     * Subclasses and the identity provider applyers in init add to these collections in place; the
     * list getters hand out copies, but the maps are returned live.
     */
    protected Set<Organisation> organisations = new HashSet<>();
    protected Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
    protected Set<Role> roles = new HashSet<>();
    protected Set<Right> rights = new HashSet<>();
    /**
     * Header-style map from principal name to values; the constructor always puts one X-Csrf-Token
     * entry here.
     */
    protected Map<String, List<String>> principals = new HashMap<>();
    protected Map<String, Object> customData = new HashMap<>();
    protected Map<String, Object> sensitiveCustomData = new HashMap<>();

    /**
     * The bpcuser role is added up front, and init adds or replaces it again, so every session
     * ends up carrying it.
     */
    public AbstractUserSession() {
        List<String> tokenList = new ArrayList<>();
        // 128 random bytes encode to 171 URL-safe Base64 characters without padding (42 full
        // 3-byte groups give 168 characters, plus 3 for the last 2 bytes).
        tokenList.add(generateRandomBase64Token(128));
        principals.put("X-Csrf-Token", tokenList);
        
        roles.add(RolesFactory.getBpcUserRole());
    }

    /**
     * Draws byteLength bytes from a fresh SecureRandom and encodes them with the URL-safe alphabet
     * and no '=' padding, so the token can travel in headers and URLs unchanged.
     */
    private String generateRandomBase64Token(int byteLength) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /**
     * Called at the start of most query methods; it makes the sets ready the first time, and the
     * flag turns later calls into no-ops.
     */
    private void init() {
        if (isInitialised) return;
        LOGGER.debug("init");

        // Check existing roles and change implementation class if role name is 'bpcadmin' or 'bpcuser'
        Role existingBpcAdminRole = null;
        // Finds the first role named bpcadmin in any letter case, as a subclass may have added a
        // plain Role with that name.
        for (Role role : roles) {
            if (role.getName().equalsIgnoreCase("bpcadmin")) {
                existingBpcAdminRole = role;
                break;
            }
        }
        // Swaps such a role for the factory's BpcAdminRole object, because hasRight and hasRole
        // look up the factory's objects in this set.
        if (existingBpcAdminRole != null && !(existingBpcAdminRole instanceof BpcAdminRole)) {
            roles.remove(existingBpcAdminRole);
            roles.add(RolesFactory.getBpcAdminRole());
        }
        Role existingBpcUserRole = null;
        for (Role role : roles) {
            if (role.getName().equalsIgnoreCase("bpcuser")) {
                existingBpcUserRole = role;
                break;
            }
        }
        // The bpcuser role is added when missing and replaced when it is not a BpcUserRole, so the
        // set always ends with the factory's user role.
        if (existingBpcUserRole == null) {
            roles.add(RolesFactory.getBpcUserRole());
        } else if (!(existingBpcUserRole instanceof BpcUserRole)) {
            roles.remove(existingBpcUserRole);
            roles.add(RolesFactory.getBpcUserRole());
        }

        // Apply user mapping information from identity provider
        try {
            // No bundle means the class is running outside an OSGi container; init returns without
            // marking itself done, after the role normalisation above has run.
            Bundle bundle = FrameworkUtil.getBundle(getClass());
            if (bundle == null) {
                LOGGER.warn("Bundle missing. Maybe a test");
                return;
            }
            BundleContext bundleContext = bundle.getBundleContext();
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);

            if (idpConfiguration != null) {
                // Additional info is applied first and may touch all five collections, including
                // customData; the mappings applied next only touch organisations, roles and
                // rights.
                if (idpConfiguration.isFetchAdditionalInfoEnabled()) {
                    IdentityProviderAdditionalInfoApplyer identityProviderAdditionalInfoApplyer = new IdentityProviderAdditionalInfoApplyer(organisations, inactiveOrganisations, roles, rights, customData);
                    // getLoginName is supplied by the concrete session and names the user whose
                    // additional info is fetched.
                    identityProviderAdditionalInfoApplyer.apply(idpConfiguration, getLoginName());
                }
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null) {
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(organisations, roles, rights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("ModuleManager missing. Maybe a test");
            return;
        } catch (ModuleNotFoundException ex) {
            LOGGER.warn("Core module missing. Maybe a test");
            return;
        } catch (Exception e) {
            LOGGER.error("Failed to initialize user session", e);
        }

        isInitialised = true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return sensitiveCustomData;
    }

    /**
     * Grants when the named right is in the set or the session holds the factory's bpcadmin role,
     * so an admin passes every right check.
     */
    @Override
    public boolean hasRight(String rightName) {
        LOGGER.debug("hasRight rightName:{}", rightName);
        init();
        return rights.contains(RightFactory.getRight(rightName)) || roles.contains(RolesFactory.getBpcAdminRole());
    }

    @Override
    public boolean hasAnyRight(Set<String> rightNames) {
        LOGGER.debug("hasAnyRight rightNames:{}", rightNames);
        init();
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (hasRight(rightName)) return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean hasAllRights(Set<String> rightNames) {
        LOGGER.debug("hasAllRights rightNames:{}", rightNames);
        init();
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (!hasRight(rightName)) return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean hasRole(String roleName) {
        LOGGER.debug("hasRole roleName:{}", roleName);
        init();
        return roles.contains(RolesFactory.getRole(roleName));
    }

    /**
     * Same null and empty rules as hasAnyRight: null or empty gives false.
     */
    @Override
    public boolean hasAnyRole(Set<String> roleNames) {
        LOGGER.debug("hasAnyRole roleNames:{}", roleNames);
        init();
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (hasRole(roleName)) return true;
            }
        }
        return false;
    }

    /**
     * Same null and empty rules as hasAllRights: null or empty gives true.
     */
    @Override
    public boolean hasAllRoles(Set<String> roleNames) {
        LOGGER.debug("hasAllRoles roleNames:{}", roleNames);
        init();
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (!hasRole(roleName)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasOrganisation(String orgName) {
        LOGGER.debug("hasOrganisation orgName:{}", orgName);
        init();
        return organisations.contains(OrganisationFactory.getOrganisation(orgName));
    }

    /**
     * Null or empty gives false; the first matching organisation ends the loop.
     */
    @Override
    public boolean hasAnyOrganisation(Set<String> orgNames) {
        LOGGER.debug("hasAnyOrganisation orgNames:{}", orgNames);
        init();
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (hasOrganisation(orgName)) return true;
            }
        }
        return false;
    }

    /**
     * Null or empty gives true; the first missing organisation ends the loop.
     */
    @Override
    public boolean hasAllOrganisations(Set<String> orgNames) {
        LOGGER.debug("hasAllOrganisations orgNames:{}", orgNames);
        init();
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (!hasOrganisation(orgName)) return false;
            }
        }
        return true;
    }

    @Override
    public final List<Role> getRoles() {
        LOGGER.debug("getRoles");
        init();
        return new ArrayList<>(roles);
    }

    @Override
    public final List<Right> getRights() {
        LOGGER.debug("getRights");
        init();
        return new ArrayList<>(rights);
    }

    @Override
    public List<Organisation> getOrganisations() {
        LOGGER.debug("getOrganisations {}", organisations.size());
        init();
        return new ArrayList<>(organisations);
    }

    @Override
    public List<InactiveOrganisation> getInactiveOrganisations() {
        LOGGER.debug("getInactiveOrganisations {}", inactiveOrganisations.size());
        init();
        return new ArrayList<>(inactiveOrganisations);
    }
    
    /**
     * Unlike the list getters, this returns the live map, so changes made by callers stay in the
     * session.
     */
    @Override
    public Map<String, List<String>> getPrincipals() {
        LOGGER.debug("getPrincipals {}", principals.size());
        init();
        return principals;
    }


    @Override
    public boolean hasLoadModuleRight(de.solnotor.bpc.api.Module module) {
        LOGGER.debug("hasLoadModuleRight module={}", module);
        init();
        if (module == null) {
            return false;
        }
        return hasLoadModuleRight(module.getModuleId());
    }

    @Override
    public boolean hasLoadModuleRight(String moduleId) {
        LOGGER.debug("hasLoadModuleRight moduleId={}", moduleId);
        init();
        if (StringUtil.isNullOrEmpty(moduleId)) {
            return false;
        }

        // Admin has all rights
        if (hasRole("bpcadmin")) {
            return true;
        }

        if ("_core".equals(moduleId)) {
            return true;
        }

        if (hasRight("loadModule_" + moduleId)) {
            LOGGER.debug("User '{}' is allowed to use module '{}'", getLoginName(), moduleId);
            return true;
        }
        LOGGER.debug("User '{}' is NOT allowed to use module '{}'", getLoginName(), moduleId);
        return false;
    }

    @Override
    public boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {
        LOGGER.debug("hasUseModuleInstanceRight moduleInstance={}", moduleInstance);
        init();
        if (moduleInstance == null) {
            return false;
        }
        return hasUseModuleInstanceRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOGGER.debug("hasUseModuleInstanceRight instantiableModule={}, moduleInstanceId={}", instantiableModule, moduleInstanceId);
        init();
        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }

        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        // Admin has all rights
        if (hasRole("bpcadmin")) {
            return true;
        }

        boolean moduleWithRestrictedAccess = (boolean) instantiableModule.getConfiguration().getSetting("module_restrictInstanceAccess").getValue();
        if (moduleWithRestrictedAccess) {
            // Scans every right named useModuleInstance_ plus an id and compares that id ignoring
            // case, so useModuleInstance_abc grants instance "ABC". Rights with the prefix but
            // another id are skipped.
            for (Right right : getRights()) {
                if (right.getName().startsWith("useModuleInstance_")) {
                    String moduleInstanceIdFromRight = right.getName().substring("useModuleInstance_".length());
                    if (moduleInstanceId.equalsIgnoreCase(moduleInstanceIdFromRight)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {
        LOGGER.debug("hasDeleteModuleInstanceRight moduleInstance={}", moduleInstance);
        init();
        if (moduleInstance == null) {
            return false;
        }
        return hasDeleteModuleInstancesRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOGGER.debug("hasDeleteModuleInstanceRight instantiableModule={}, moduleInstanceId={}", instantiableModule, moduleInstanceId);
        init();
        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }

        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        // Admin has all rights
        if (hasRole("bpcadmin")) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();
        for (Right right : getRights()) {
            if (right.getName().startsWith("deleteModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("deleteModuleInstances_".length());
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule) {
        LOGGER.debug("hasCreateModuleInstancesRight instantiableModule={}", instantiableModule);
        init();
        if (instantiableModule == null) {
            return false;
        }

        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        // Admin has all rights
        if (hasRole("bpcadmin")) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();
        for (Right right : getRights()) {
            if (right.getName().startsWith("createModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("createModuleInstances_".length());
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOGGER.debug("hasReadAccessToSetting targetModule={}, setting=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {
        LOGGER.debug("hasReadAccessToSetting targetModule={}, targetModuleDefaultSettings=..., setting=...", targetModule);
        init();
        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }


    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("hasReadAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasReadAccessToSettings(targetModule, targetModuleDefaultSettings, settings);
    }


    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultsSettings, List<? extends Setting> settings) {
        LOGGER.debug("hasReadAccessToSettings targetModule={}, targetModuleDefaultsSettings=..., settings=...", targetModule);
        init();
        for (Setting setting : settings) {
            Setting targetSetting = targetModuleDefaultsSettings.get(setting.getName());
            if (targetSetting instanceof RestrictedSetting restrictedTargetSetting) {
                if (!restrictedTargetSetting.isReadableByRoles(getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOGGER.debug("hasWriteAccessToSetting targetModule={}, setting=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, Setting setting) {
        LOGGER.debug("hasWriteAccessToSetting targetModule={}, targetModuleDefaultSettings=..., setting=...", targetModule);
        init();
        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, Settings settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> targetModuleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, targetModuleDefaultSettings, settings.asList());
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModule={}, settings=...", targetModule);
        init();
        Map<String, Setting> moduleDefaultSettings = getModuleDefaultSettings(targetModule);
        return hasWriteAccessToSettings(targetModule, moduleDefaultSettings, settings);
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, Map<String, Setting> targetModuleDefaultSettings, List<? extends Setting> settings) {
        LOGGER.debug("hasWriteAccessToSettings targetModule={}, targetModuleDefaultSettings=..., settings=...", targetModule);
        init();
        for (Setting setting : settings) {
            Setting targetSetting = targetModuleDefaultSettings.get(setting.getName());
            if (targetSetting instanceof RestrictedSetting restrictedTargetSetting) {
                if (!restrictedTargetSetting.isWriteableByRoles(getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasImpersonator() {
        return !StringUtil.isNullOrEmpty(getImpersonatorUsername());
    }

    @Override
    public String getImpersonatorUsername() {
        Map<String, Object> customData = getCustomData();
        if (customData != null && customData.containsKey("impersonator")) {
            Object impersonatorObject = customData.get("impersonator");
            if (impersonatorObject instanceof Map<?, ?>) {
                Map<?, ?> impersonator = (Map<?, ?>) impersonatorObject;
                if (impersonator.containsKey("username")) {
                    Object usernameObject = impersonator.get("username");
                    if (usernameObject != null) {
                        return String.valueOf(usernameObject);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        LOGGER.debug("toString");
        init();
        return "AbstractUserSession{" +
                "roles=" + roles +
                ", rightList=" + rights +
                '}';
    }



    /**
     * Static helper used by the setting checks. It returns the defaults only when the module's
     * configuration is a ModuleConfigurationImpl; any other configuration type, or none, is logged
     * as an error and gives null.
     */
    public static Map<String, Setting> getModuleDefaultSettings(de.solnotor.bpc.api.Module module) {
        LOGGER.debug("getModuleDefaultSettings module=...");

        ModuleConfiguration mc = module.getConfiguration();
        if (mc instanceof ModuleConfigurationImpl) {
            return ((ModuleConfigurationImpl) mc).getDefaultSettings();
        } else {
            LOGGER.error("Hi BPC devs, I have found a bug in your module model. The module '{}' uses an unexpected ModuleConfiguration implementation: '{}'. This must be fixed!", module, mc == null ? null : mc.getClass().getName());
            return null;
        }
    }

}
