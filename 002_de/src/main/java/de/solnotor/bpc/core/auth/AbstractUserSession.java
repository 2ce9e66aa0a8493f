/*
 * Base user session that answers permission questions from lazily filled sets of organisations,
 * roles and rights. Subclasses supply those sets through the three getConverted methods. The first
 * query method runs init, which merges them in. Inside an OSGi bundle that has an identity
 * provider configuration, init then applies additional identity provider info and configured
 * mappings to the same sets. The module checks build on one another: create, use and delete checks
 * first require the load-module right, then let the bpcadmin role pass, then look for prefixed
 * right names. Setting checks test the module's default setting, when it is restricted, against
 * the session's roles.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.auth.InactiveOrganisation;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;
import de.solnotor.bpc.backendconnections.BackendConnections;
import de.solnotor.bpc.core.es.ModuleConfigurationImpl;
import de.solnotor.bpc.core.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.utils.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Abstract impl for a user session
 */
public abstract class AbstractUserSession implements UserSession {
    private static final Logger LOG = Logger.getLogger(AbstractUserSession.class.getName());

    /**
     * Set only at the end of a completed init pass. It stays false when init leaves early because
     * there is no bundle, module manager or core module, so such a session retries init on every
     * later query.
     */
    private boolean isInitialised = false;
    protected Set<Organisation> organisations = new HashSet<>();
    /**
     * init does not touch this set, so only subclasses can fill it.
     */
    protected Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();

    protected Set<Role> roles = new HashSet<>();
    protected Set<Right> rights = new HashSet<>();
    /**
     * Maps a principal name to its values; the constructor stores the CSRF token here under
     * X-Csrf-Token as a one-element list.
     */
    protected Map<String, List<String>> principals = new HashMap<>();

    protected LoginContext loginContext;

    /**
     * Returned by reference from its getter, so callers change this session's map directly; the
     * same holds for the sensitive map below.
     */
    protected Map<String, Object> customData = new HashMap<>();

    protected Map<String, Object> sensitiveCustomData = new HashMap<>();


    /**
     * Every new session starts with a fresh CSRF token and the BPC user role before init merges in
     * any subclass data.
     */
    public AbstractUserSession() {
        List<String> tokenList = new ArrayList<>();
        tokenList.add(generateRandomBase64Token(128));
        this.principals.put("X-Csrf-Token", tokenList);
        this.roles.add(RolesFactory.getBpcUserRole());
    }


    /**
     * 128 random bytes encode to 171 URL-safe Base64 characters without padding: 42 full
     * three-byte groups give 168 characters and the last two bytes give 3 more.
     */
    private String generateRandomBase64Token(int byteLength) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /**
     * Converted sets are merged before the bundle lookup, so subclass data is visible even when
     * init leaves early. A retry adds them again without effect, because sets ignore duplicates.
     */
    private void init() {
        if (isInitialised) return;

        LOG.log(Level.FINEST, "init");
        try {
            Set<Organisation> convertedOrganisations = getConvertedOrganisations();
            if (convertedOrganisations != null) this.organisations.addAll(convertedOrganisations);

            Set<Role> convertedRoles = getConvertedRoles();
            if (convertedRoles != null) this.roles.addAll(convertedRoles);

            Set<Right> convertedRights = getConvertedRights();
            if (convertedRights != null) this.rights.addAll(convertedRights);

            // Outside an OSGi framework there is no bundle, so identity provider settings are
            // skipped.
            Bundle bundle = FrameworkUtil.getBundle(this.getClass());

            if (bundle == null) {
                LOG.log(Level.WARNING, "Bundle missing. Maybe a test");
                return;
            }
            BundleContext bundleContext = bundle.getBundleContext();
            ModuleConfiguration idpConfiguration = BackendConnections.getCurrentIdentityProviderConfiguration(bundleContext);
            if (idpConfiguration != null) {

                // Additional info is applied only when the setting is true, defaulting to false.
                // The applyer receives the session's own sets and the login name.
                if (idpConfiguration.getSettingValue("identityProvider.additionalInfoEnabled").asBoolean(false)) {
                    IdentityProviderAdditionalInfoApplyer identityProviderAdditionalInfoApplyer = new IdentityProviderAdditionalInfoApplyer(this.organisations, this.roles, this.rights);
                    identityProviderAdditionalInfoApplyer.apply(idpConfiguration, this.getLoginName());
                }

                // A missing mappings setting yields null and skips the mapping step.
                Map identityProviderMappingsMap = idpConfiguration.getSettingValue("identityProvider_mappings").asMap(null);
                if (identityProviderMappingsMap != null) {
                    IdentityProviderMappings identityProviderMappings = new IdentityProviderMappings(identityProviderMappingsMap);
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(this.organisations, this.roles, this.rights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (ServiceNotFoundException ex) {
            LOG.log(Level.WARNING, "ModuleManager missing. Maybe a test");
            return;
        } catch (ModuleNotFoundException ex) {
            LOG.log(Level.WARNING, "Core module missing. Maybe a test");
            return;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to initialize user session", e);
        }

        isInitialised = true;
    }

    public LoginContext getLoginContext() {
        return this.loginContext;
    }


    @Override
    public void destroy() {
        //Override if needed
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
     * Holding the admin role from RolesFactory grants every right, even one not in the set. The
     * lookup relies on factory-made rights being equal to the stored ones.
     */
    @Override
    public boolean hasRight(String rightName) {
        LOG.fine("hasRight rightName:" + rightName);
        init();
        return this.rights.contains(RightFactory.getRight(rightName)) ||
                this.roles.contains(RolesFactory.getBpcAdminRole());
    }

    @Override
    public boolean hasRole(String roleName) {
        LOG.fine("hasRole roleName:" + roleName);
        init();
        return this.roles.contains(RolesFactory.getRole(roleName));
    }

    @Override
    public boolean hasOrganisation(String orgName) {
        LOG.fine("hasOrganisation orgName:" + orgName);
        init();
        return this.organisations.contains(OrganisationFactory.getOrganisation(orgName));
    }

    /**
     * Returns a copy, so callers cannot alter the session's set through the list.
     */
    @Override
    public final List<Role> getRoles() {
        LOG.finest("getRoles");
        init();
        return new ArrayList<>(this.roles);
    }

    @Override
    public final List<Right> getRights() {
        LOG.finest("getRights");
        init();
        return new ArrayList<>(this.rights);
    }

    @Override
    public List<Organisation> getOrganisations() {
        LOG.finest("getOrganisations " + this.organisations.size());
        init();
        return new ArrayList<>(this.organisations);
    }

    @Override
    public List<InactiveOrganisation> getInactiveOrganisations() {
        LOG.finest("getInactiveOrganisations " + this.inactiveOrganisations.size());
        init();
        return new ArrayList<>(this.inactiveOrganisations);
    }


    /**
     * Unlike the list getters, this returns the live map, including the CSRF token entry.
     */
    @Override
    public Map<String, List<String>> getPrincipals() {
        LOG.finest("getPrincipals " + this.principals.size());
        init();
        return principals;
    }


    //region Rights for modules


    @Override
    public boolean hasLoadModuleRight(de.solnotor.bpc.api.Module module) {
        LOG.finest("hasLoadModuleRight module=" + module);
        init();
        if (module == null)
            return false;

        return hasLoadModuleRight(module.getModuleId());
    }

    /**
     * Checks run in this order: an empty id is refused, the bpcadmin role allows everything, _core
     * always passes, and otherwise the right loadModule_<id> is needed. For example, module id
     * reports needs loadModule_reports, which hasRight also grants to the admin role.
     */
    @Override
    public boolean hasLoadModuleRight(String moduleId) {
        LOG.finest("hasLoadModuleRight moduleId=" + moduleId);
        init();
        if (StringUtil.isNullOrEmpty(moduleId))
            return false;

        final String bpcadmin = "bpcadmin";
        if (hasRole(bpcadmin)) {
            return true;
        }

        if ("_core".equals(moduleId)) {
            //_core is always permitted
            return true;
        }

        if (hasRight("loadModule_" + moduleId)) {
            LOG.finest("User '" + this.getLoginName() + "' is allowed to use module '" + moduleId + "'");
            return true;
        }

        LOG.finest("User '" + this.getLoginName() + "' is NOT allowed to use module '" + moduleId + "'");
        return false;
    }


    @Override
    public boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {
        LOG.finest("hasUseModuleInstanceRight moduleInstance=" + moduleInstance);
        init();
        if (moduleInstance == null)
            return false;

        //now pass moduleId and InstantiableModule
        return hasUseModuleInstanceRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }


    /**
     * Checks run in order: load right on the parent module, then the bpcadmin role, then the
     * module_restrictInstanceAccess setting. When that setting is false, every user with the load
     * right may use any instance.
     */
    @Override
    public boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOG.finest("hasUseModuleInstanceRight instantiableModule=" + instantiableModule +
                ", moduleInstanceId=" + moduleInstanceId);
        init();
        if (instantiableModule == null
                || moduleInstanceId == null) {
            return false;
        }


        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        final String bpcadmin = "bpcadmin";
        if (hasRole(bpcadmin)) {
            return true;
        }


        // The value is cast and unboxed directly, so the setting must exist and hold a Boolean for
        // this line to succeed.
        boolean moduleWithRestrictedAccess =
                (Boolean) instantiableModule.getConfiguration().getSetting("module_restrictInstanceAccess").getValue();

        if (moduleWithRestrictedAccess) {
            // The part after the prefix is compared case-insensitively: right
            // useModuleInstance_Sales1 grants instance id sales1.
            for (Right right : this.getRights()) {
                if (!right.getName().startsWith("useModuleInstance_"))
                    continue;

                String moduleInstanceIdFromRight = right.getName().substring("useModuleInstance_".length());
                if (moduleInstanceId.equalsIgnoreCase(moduleInstanceIdFromRight)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {
        LOG.finest("hasDeleteModuleInstanceRight moduleInstance=" + moduleInstance);
        init();
        if (moduleInstance == null)
            return false;

        //now pass moduleId and InstantiableModule
        return hasDeleteModuleInstancesRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    /**
     * The right suffix is compared with the parent module's id, not with moduleInstanceId. So
     * deleteModuleInstances_<moduleId> allows deleting any instance of that module, and
     * moduleInstanceId only has to be non-null.
     */
    @Override
    public boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOG.finest("hasDeleteModuleInstanceRight instantiableModule=" + instantiableModule +
                ", moduleInstanceId=" + moduleInstanceId);
        init();
        if (instantiableModule == null
                || moduleInstanceId == null) {
            return false;
        }


        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        final String bpcadmin = "bpcadmin";
        if (hasRole(bpcadmin)) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();

        for (Right right : this.getRights()) {
            if (!right.getName().startsWith("deleteModuleInstances_"))
                continue;

            String moduleIdFromRight = right.getName().substring("deleteModuleInstances_".length());
            if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Follows the delete check, with the prefix createModuleInstances_ matched case-insensitively
     * against the module id.
     */
    @Override
    public boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule) {
        LOG.finest("hasCreateModuleInstancesRight instantiableModule=" + instantiableModule);
        init();
        if (instantiableModule == null)
            return false;

        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }

        final String bpcadmin = "bpcadmin";
        if (hasRole(bpcadmin)) {
            return true;
        }

        String moduleId = instantiableModule.getModuleId();

        for (Right right : this.getRights()) {
            if (!right.getName().startsWith("createModuleInstances_"))
                continue;

            String moduleIdFromRight = right.getName().substring("createModuleInstances_".length());
            if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                return true;
            }
        }

        return false;
    }


    //endregion


    @SuppressWarnings("deprecation")
    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOG.finest("hasReadAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();

        // Each setting is looked up by name among the target module's default settings. Only
        // defaults that are RestrictedSetting are checked against the session roles; unrestricted
        // defaults, and null lookups, pass. An empty list returns true, and the first unreadable
        // setting returns false.
        for (Setting setting : settings) {
            Setting targetSetting = getModuleDefaultSetting(targetModule, setting);

            if (targetSetting instanceof RestrictedSetting) {
                de.solnotor.bpc.api.RestrictedSetting restrictedTargetSetting = (de.solnotor.bpc.api.RestrictedSetting) targetSetting;

                if (!restrictedTargetSetting.isReadableByRoles(this.getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOG.finest("hasReadAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();
        // Wraps the single setting so the list check's rules apply unchanged.
        return hasReadAccessToSettings(targetModule, Collections.singletonList(setting));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOG.finest("hasWriteAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();

        // Same rules as the read check, using isWriteableByRoles on each restricted default.
        for (Setting setting : settings) {
            Setting targetSetting = getModuleDefaultSetting(targetModule, setting);

            if (targetSetting instanceof RestrictedSetting) {
                de.solnotor.bpc.api.RestrictedSetting restrictedTargetSetting = (RestrictedSetting) targetSetting;

                if (!restrictedTargetSetting.isWriteableByRoles(this.getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOG.finest("hasWriteAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();
        return hasWriteAccessToSettings(targetModule, Collections.singletonList(setting));
    }


    @Override
    public String toString() {
        LOG.finest("toString");
        // init runs first, so the printed roles and rights include converted and mapped entries.
        init();
        return "AbstractUserSession{" +
                "roles=" + this.roles +
                ", rightList=" + this.rights +
                '}';
    }


    /**
     * Inverts role entries into alias to role names. Entries {name A, aliases [x, y]} and {name B,
     * aliases [x]} give x -> {A, B} and y -> {A}. Entries without an aliases key add nothing.
     */
    private Map<String, Set<String>> getRoleAliasMap(List<Map<String, Object>> bpcRoles) {
        LOG.finest("getRoleAliasMap");
        Map<String, Set<String>> aliasMap = new HashMap<>();
        for (Map<String, Object> roleEntry : bpcRoles) {
            String roleName = (String) roleEntry.get("name");
            if (roleEntry.containsKey("aliases")) {
                LOG.finest("map aliases for " + roleName);
                List<String> aliasList = (List<String>) roleEntry.get("aliases");
                for (String aliasName : aliasList) {
                    LOG.finest("add alias " + aliasName);
                    if (!aliasMap.containsKey(aliasName)) {
                        aliasMap.put(aliasName, new HashSet<>());
                    }
                    aliasMap.get(aliasName).add(roleName);
                }
            }
        }
        return aliasMap;
    }


    /**
     * init calls these three once per completed pass and skips a null result; JsonIgnore keeps
     * them out of Jackson serialization.
     */
    @JsonIgnore
    protected abstract Set<Role> getConvertedRoles();

    @JsonIgnore
    protected abstract Set<Right> getConvertedRights();

    @JsonIgnore
    protected abstract Set<Organisation> getConvertedOrganisations();


    /**
     * Only ModuleConfigurationImpl exposes default settings here. For another configuration type,
     * or a null one, it logs and returns null, which the access checks treat as unrestricted.
     */
    private Setting getModuleDefaultSetting(de.solnotor.bpc.api.Module module, de.solnotor.bpc.api.Setting setting) {
        LOG.log(Level.FINEST, "getModuleDefaultSetting");

        ModuleConfiguration mc = module.getConfiguration();
        if (mc instanceof ModuleConfigurationImpl) {
            return (Setting) ((ModuleConfigurationImpl) mc).getDefaultSettings().get(setting.getName());
        } else {
            LOG.severe("Hi BPC devs, I have found a bug in your module model. The module '" + module + "' uses an unexpected ModuleConfiguration implementation: '" + (mc == null ? null : mc.getClass().getName()) + "'. This must be fixed!");
            return null;
        }
    }

}
