package de.solnotor.bpc.core.bom;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.exception.BomException;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Implementation of the interface {@link BomCollectorService}.
 */
public class BomCollectorServiceImpl implements BomCollectorService, BpcService, BundleListener {

	private static final Logger LOGGER = LogManager.getLogger(BomCollectorServiceImpl.class);

	/**
	 * Static lock shared by every read and write of boms in this class, including the lazy full
	 * load and the updates from bundle events.
	 */
	private static final Object BOMS_LOCK = new Object();

	private final BundleContext bundleContext;

	/**
	 * Null means the BOMs are not loaded yet; the next read fills it from all bundles. Keys are
	 * lowercased symbolic names.
	 */
	private Map<String, Map<String, Object>> boms;

	/**
	 * Constructor.
	 * It adds itself to the bundle listeners.
	 *
	 * @param bundleContext the bundle context
	 */
	public BomCollectorServiceImpl(final BundleContext bundleContext) {
		LOGGER.info("BomCollectorServiceImpl bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
		this.boms = null;
		// From here on, STARTED and STOPPED events keep the cache in step with bundles, but only
		// once the cache has been loaded.
		this.bundleContext.addBundleListener(this);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOGGER.debug("shutdownService");
		if (bundleContext != null) {
			bundleContext.removeBundleListener(this);
		}
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public void bundleChanged(final BundleEvent event) {
		LOGGER.info("bundleChanged event={}", event);
		synchronized (BOMS_LOCK) {
			// Before the first load there is nothing to patch. The full scan on the first read
			// sees the bundles as they are at that point.
			if (boms == null) {
				LOGGER.info("Nothing to do until the BOMs are loaded once");
			} else {
				// All other event types leave the cache unchanged.
				switch (event.getType()) {
					case BundleEvent.STARTED:
						_loadBomFromBundle(event.getBundle());
						break;
					case BundleEvent.STOPPED:
						_removeBom(event.getBundle());
						break;
				}
			}
		}
	}

	/**
	 * Reads the BOMs from all BPC bundles and stores it in cache.
	 * Should only be called, if the member {@link BomCollectorServiceImpl#boms} is null, and in a locked state.
	 */
	private void _loadBomsFromAllBundles() {
		LOGGER.info("_loadBomsFromAllBundles");
		// An existing map is kept, so a scan over a filled cache adds to and overwrites its
		// entries rather than replacing the map.
		if (boms == null) {
			boms = new HashMap<>();
		}
		for (Bundle bundle : bundleContext.getBundles()) {
			_loadBomFromBundle(bundle);
		}
	}

	/**
	 * Read the BOM from a given BPC bundle and store it in cache.
	 * Precondition: A lock must be acquired for {@link BomCollectorServiceImpl#BOMS_LOCK}.
	 *
	 * @param bundle the bundle from which the BOM should be read
	 */
	private void _loadBomFromBundle(final Bundle bundle) {
		LOGGER.info("_loadBomFromBundle bundle={}", bundle);
		if (bundle == null) {
			return;
		}

		// get the symbolic name to identify the bundle
		final String symbolicBundleName = bundle.getSymbolicName();
		if (StringUtil.isNullOrEmpty(symbolicBundleName)) {
			LOGGER.info("The bundle '{}' does not provide a symbolic name.", bundle);
			return;
		}

		// only read, if it is a BPC bundle
		if (!BpcBundleUtil.isBpcBundle(bundle)) {
			LOGGER.info("The bundle '{}' is not a BPC bundle and can be safely ignored.", symbolicBundleName);
			return;
		}

		// check, if a BOM file is embedded in the bundle
		final URL bomFileUrl = BpcBundleUtil.getFileInBundleAtSpecificFolder(bundle, "/META-INF", "bom.json");
		if (bomFileUrl == null) {
			LOGGER.info("The bundle '{}' does not have an embedded 'bom.json' file.", symbolicBundleName);
		} else {
			// read the BOM file and store it in cache
			final String filePath = bomFileUrl.getFile();
			Map<String, Object> bomMap = JsonDefaultsUtil.loadJsonFileAsMap(bundle, filePath);
			if (bomMap != null) {
				// Lowercased so lookups ignore case: "De.Foo" and "de.foo" share one entry. A
				// later bundle with the same lowercased name overwrites the earlier one. A null
				// bomMap leaves any existing entry as it was.
				boms.put(symbolicBundleName.toLowerCase(), bomMap);
			}
		}
	}


	private void _removeBom(final Bundle bundle) {
		LOGGER.info("_removeBom bundle={}", bundle);
		if (boms == null || bundle == null) {
			return;
		}

		final String symbolicBundleName = bundle.getSymbolicName();
		if (StringUtil.isNullOrEmpty(symbolicBundleName)) {
			return;
		}

		// Lowercased to match the key written by _loadBomFromBundle.
		boms.remove(symbolicBundleName.toLowerCase());
	}

	@Override
	public void forceReload() {
		LOGGER.info("forceReload");
		synchronized (BOMS_LOCK) {
			// Only drops the cache. The rescan happens on the next read, and bundle events are
			// ignored until then.
			this.boms = null;
		}
	}

	@Override
	public Map<String, Map<String, Object>> getAllBoms() {
		LOGGER.info("getAllBoms");
		synchronized (BOMS_LOCK) {
			if (boms == null) {
				_loadBomsFromAllBundles();
			}
			// Returns a copy of the cache map, taken under the lock.
			return new HashMap<>(boms);
		}
	}

	@Override
	public Set<String> getSymbolicNamesOfBundles() {
		LOGGER.info("getSymbolicNamesOfBundles");
		synchronized (BOMS_LOCK) {
			if (boms == null) {
				_loadBomsFromAllBundles();
			}
			// Returns a copy of the key set, taken under the lock.
			return new HashSet<>(boms.keySet());
		}
	}

	@Override
	public Map<String, Object> getBom(final String symbolicNameOfBundle) throws BomException {
		LOGGER.info("getBom symbolicNameOfBundle={}", symbolicNameOfBundle);
		if (StringUtil.isNullOrEmpty(symbolicNameOfBundle)) {
			throw new BomException(CoreErrorCode.BOM_MISSING_INPUT, "Symbolic name of bundle not provided.");
		}
		synchronized (BOMS_LOCK) {
			// make sure that the cache is filled
			if (boms == null) {
				_loadBomsFromAllBundles();
			}
			// try to get the BOM
			final Map<String, Object> bom = boms.get(symbolicNameOfBundle.toLowerCase());
			if (bom == null) {
				throw new BomException(CoreErrorCode.BOM_NOT_FOUND,
					"No BOM found for the bundle with the symbolic name: ${symbolicBundleName}", Map.of("symbolicBundleName", symbolicNameOfBundle.toLowerCase()));
			}
			return bom;
		}
	}

	@Override
	public StreamingOutput downloadBom(final String symbolicNameOfBundle) throws BomException {
		LOGGER.info("downloadBom symbolicNameOfBundle={}", symbolicNameOfBundle);

		if (StringUtil.isNullOrEmpty(symbolicNameOfBundle)) {
			throw new BomException(CoreErrorCode.BOM_MISSING_INPUT, "Symbolic name of bundle not provided.");
		}

		synchronized (BOMS_LOCK) {
			if (boms == null) {
				_loadBomsFromAllBundles();
			}

			final Map<String, Object> bom = boms.get(symbolicNameOfBundle.toLowerCase());
			if (bom == null) {
				throw new BomException(CoreErrorCode.BOM_NOT_FOUND,
					"No BOM found for the bundle with the symbolic name: ${symbolicBundleName}", Map.of("symbolicBundleName", symbolicNameOfBundle.toLowerCase()));
			}

			// The lookup runs under the lock, so an unknown name fails here, before any response
			// exists. Serialization runs later, when the caller invokes write, and by then the
			// lock is no longer held.
			return new StreamingOutput() {
				public void write(final OutputStream outputStream) throws IOException, WebApplicationException {
					// The JSON is written as UTF-8.
					// Closing the writer also closes the given output stream.
					try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
						final ObjectMapper objectMapper = ObjectMapperPool.createCustomizedObjectMapper();
						// Indents only the downloaded file. getBom returns the map and leaves
						// serialization to the caller.
						objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
						final String json = objectMapper.writeValueAsString(bom);
						writer.write(json);
					}
				}
			};
		}
	}
}
