/*
 * Contract between the websocket listener and the component that owns plugin state: it tracks
 * plugin and websocket state, collects errors and supplies the websocket URL. It also covers
 * plugin config, filter registration and connected servers. Each of these comes in two forms, one
 * that looks up the needed service itself and can throw ServiceNotFoundException, and one that
 * takes that service as a parameter.
 */
package de.solnotor.bpc.core.es.plugin;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.service.ElasticsearchService;
import de.solnotor.bpc.core.es.plugin.response.Config;
import de.solnotor.bpc.core.es.plugin.response.ConnectedServers;
import de.solnotor.bpc.core.es.plugin.response.Filter;
import de.solnotor.bpc.core.es.plugin.response.Filters;
import de.solnotor.bpc.core.exception.ServiceNotFoundException;

import java.util.List;

public interface ElasticsearchBpcPluginManager {
	public enum PluginState {
		UNKNOWN,
		ACCESSIBLE,
		NOT_ACCESSIBLE,
		ERRORS
	}

	/**
	 * The listener sets CONNECTED on connect, DISCONNECTED on close or interruption, and ERROR
	 * when the connection cannot be established.
	 */
	public enum WebsocketState {
		CONNECTED,
		DISCONNECTED,
		ERROR
	}

	PluginState getPluginState();

	WebsocketState getWebsocketState();

	void setWebsocketState(WebsocketState websocketState);

	List<ElasticsearchBpcPluginError> getErrors();

	void addError(String msg, Throwable t);

	/**
	 * The listener parses the result as a java.net.URI before connecting.
	 */
	String getElasticsearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException;

	Config getElasticsearchBpcPluginConfig() throws ServiceNotFoundException;

	Config getElasticsearchBpcPluginConfig(ElasticsearchService elasticsearchService);

	Filters getRegisteredFilters() throws ServiceNotFoundException;

	Filters getRegisteredFilters(ElasticsearchService elasticsearchService);

	int registerFilter(Filter filter) throws ServiceNotFoundException;

	int registerFilter(ElasticsearchService elasticsearchService, Filter filter);

	int unregisterFilter(Filter filter) throws ServiceNotFoundException;

	int unregisterFilter(ElasticsearchService elasticsearchService, Filter filter);

	int unregisterAllFilters() throws ServiceNotFoundException;

	int unregisterAllFilters(ElasticsearchService elasticsearchService);

	void registerFilters(Filters filters) throws ServiceNotFoundException;

	void registerFilters(ElasticsearchService elasticsearchService, Filters filters);

	ConnectedServers getConnectedServers() throws ServiceNotFoundException;

	ConnectedServers getConnectedServers(ElasticsearchService elasticsearchService);
}
