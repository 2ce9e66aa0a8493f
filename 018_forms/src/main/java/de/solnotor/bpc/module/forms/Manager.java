package de.solnotor.bpc.module.forms;

import java.util.Map;
import java.util.Set;

/**
 * Access to versioned form records. The single-id getForm and getForms return only the latest
 * version, while getFormHistory returns all versions of one id. Results come as Sets, so no order
 * is promised. deleteFormVersion removes one version and deleteForm removes every version. Lookups
 * of an unknown id or version throw NoFormFoundException, and addForm throws
 * InvalidFormConfigException for a rejected config.
 */
public interface Manager {

    /**
     * Returns the last version of the form with the specified id.
     * @param formId
     * @throws NoFormFoundException
     * @throws PersistenceLayerException
     */
    public Form getForm(String formId) throws NoFormFoundException, PersistenceLayerException;

    /**
     * Returns the form with the specified id and version.
     * @param formId
     * @param formVersion
     * @throws NoFormFoundException
     * @throws PersistenceLayerException
     */
    public Form getForm(String formId, int formVersion) throws NoFormFoundException, PersistenceLayerException;

    /**
     * Returns the last version of all forms.
     * @throws PersistenceLayerException
     */
    public Set<Form> getForms() throws PersistenceLayerException;

    /**
     * Returns all versions of the form with the specified id.
     * @param formId
     * @throws NoFormFoundException
     * @throws PersistenceLayerException
     */
    public Set<Form> getFormHistory(String formId) throws NoFormFoundException, PersistenceLayerException;

    /**
     * Adds a new form or updates/changes the form with the given formId.
     * @param formId
     * @param formName
     * @param config
     * @throws InvalidFormConfigException
     * @throws PersistenceLayerException
     */
    public Form addForm(String formId, String formName, Map<String, Object> config) throws InvalidFormConfigException, PersistenceLayerException;

    /**
	 * Delete information of the form with the specified version.
     * @param formId
     * @param formVersion
     * @throws NoFormFoundException
     * @throws PersistenceLayerException
     */
    public void deleteFormVersion(String formId, int formVersion) throws NoFormFoundException, PersistenceLayerException;

    /**
	 * Delete information of all versions of the specified form.
     * @param formId
     * @throws NoFormFoundException
     * @throws PersistenceLayerException
     */
    public void deleteForm(String formId) throws NoFormFoundException, PersistenceLayerException;

}
