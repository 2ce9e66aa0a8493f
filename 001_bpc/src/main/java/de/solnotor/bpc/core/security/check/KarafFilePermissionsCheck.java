/*
 * Scores how tightly the Karaf installation's sensitive files are locked down and publishes the
 * score as a security check result. A single-thread scheduled executor runs performCheck as soon
 * as the core is ready, then again two hours after each run ends. Configuration changes queue an
 * extra run on the same executor, so runs never overlap. Each run reloads the allowGroupAccess
 * flag and checks four parts, one point each out of four: the Pax-Web keystore and truststore
 * under strict rules, and the etc and deploy trees under write-only rules. POSIX permissions are
 * used where the filesystem offers them, otherwise the ACL view.
 */
package de.solnotor.bpc.core.security.check;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.security.Check;
import de.solnotor.bpc.api.security.CheckResult;
import de.solnotor.bpc.api.security.CheckResultBuilder;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Periodic security check that turns four file-permission sub-checks into one scored CheckResult.
 * The result is handed to the storage service inherited from the base class.
 */
public class KarafFilePermissionsCheck extends AbstractBpcSecurityCheck implements Check {

	private static final Logger LOGGER = LogManager.getLogger(KarafFilePermissionsCheck.class);

	public static final String IDENTIFIER = "KarafFilePermissionsCheck";

	public static final String CHECK_RESULT_ID = "karaf-file-permissions-check";

	/**
	 * Pax-Web configuration PID and the two property keys in it whose values are the keystore and
	 * truststore file paths checked below.
	 */
	public static final String PAX_WEB_PID = "org.ops4j.pax.web";
	public static final String PAX_WEB_KEYSTORE_KEY = "org.ops4j.pax.web.ssl.keystore";
	public static final String PAX_WEB_TRUSTSTORE_KEY = "org.ops4j.pax.web.ssl.truststore";

	public static final String TAG_CORE_CONFIGURATION = "core-configuration";
	public static final String TAG_KARAF = "karaf";
	public static final String TAG_FILE_PERMISSIONS = "file-permissions";

	public static final String TAG_TLS = "tls";
	public static final String TAG_KEYSTORE = "keystore";

	public static final String DOCUMENTATION_PATH = "core/admin/operation/security-checks/karaf-file-permissions-check.html";

	/**
	 * Configuration property; when true, group write on ordinary files and group read or write on
	 * key stores are tolerated.
	 */
	public static final String PROP_ALLOW_GROUP_ACCESS = "allowGroupAccess";

	/**
	 * Delay between the end of one scheduled run and the start of the next; it is not a fixed
	 * rate.
	 */
	public static final int CHECK_INTERVAL_HOURS = 2;

	/**
	 * Single worker thread shared by scheduled and on-demand runs, so performCheck never runs
	 * concurrently with itself.
	 */
	private final ScheduledExecutorService checkExecutorService;
	/**
	 * Null until coreReady schedules the task and again after shutdown; the null test in coreReady
	 * keeps repeated calls from scheduling a second periodic task.
	 */
	private ScheduledFuture<?> checkerHandle;

	/**
	 * Volatile because modified writes it on a configuration thread while the checks read it on
	 * the executor thread.
	 */
	private volatile boolean groupAccessAllowed = false;

	/**
	 * Outcome of one sub-check; passed decides the point and message becomes that part's line in
	 * the detail text.
	 */
	public record FileCheckResult(
			boolean passed,
			String message
	) {

	}

	public KarafFilePermissionsCheck(BundleContext bundleContext) {
		super(bundleContext);
		this.checkExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-karaf-file-permissions-check"));
		// Reads the flag right away so that a direct call to a checker method before the first run
		// already sees the configured value.
		loadConfiguration(getProperties());
		LOGGER.info("KarafFilePermissionsCheck check activated");
	}

	void loadConfiguration(Map<String, Object> properties) {
		// A null map leaves the previous flag untouched rather than resetting it to false.
		if (properties == null) {
			return;
		}
		this.groupAccessAllowed = MapUtil.getValueAsBoolean(properties, PROP_ALLOW_GROUP_ACCESS, false);
	}

	/**
	 * Prefers the karaf.etc system property, but only when it names an existing path; otherwise it
	 * falls back to the generic sub-directory lookup for "etc".
	 */
	public File getKarafEtcDirectory() {
		var karafEtc = System.getProperty("karaf.etc");
		if (karafEtc != null && !karafEtc.isBlank()) {
			var etcDir = new File(karafEtc);
			if (etcDir.exists()) {
				return etcDir;
			}
		}
		return getKarafSubDir("etc");
	}

	/**
	 * The deploy folder comes from the Felix fileinstall configuration rather than from Karaf
	 * system properties. Lookup failures surface as the declared exceptions.
	 */
	public File getKarafDeployDirectory() throws ServiceNotFoundException, InvalidSyntaxException, IOException {
		return FelixFileinstallUtil.getDeployFolder(this.bundleContext);
	}

	/**
	 * Tries karaf.base, then karaf.home, then the working directory, and returns the first
	 * candidate that exists. If none exists, the result is the path under karaf.base when that
	 * property is set, else the relative path. Such a missing folder later counts as a pass in
	 * checkDirectory.
	 */
	private File getKarafSubDir(String dirName) {
		var karafBase = System.getProperty("karaf.base");
		if (karafBase != null && !karafBase.isBlank()) {
			var subDir = new File(karafBase, dirName);
			if (subDir.exists()) {
				return subDir;
			}
		}
		var karafHome = System.getProperty("karaf.home");
		if (karafHome != null && !karafHome.isBlank()) {
			var subDir = new File(karafHome, dirName);
			if (subDir.exists()) {
				return subDir;
			}
		}
		var subDir = new File(dirName);
		if (subDir.exists()) {
			return subDir;
		}
		return (karafBase != null) ? new File(karafBase, dirName) : subDir;
	}

	@Override
	protected void coreReady() {
		if (this.checkerHandle == null) {
			// Initial delay 0 runs the first check immediately, then every two hours after
			// completion.
			this.checkerHandle = this.checkExecutorService.scheduleWithFixedDelay(this::performCheckSafely, 0, CHECK_INTERVAL_HOURS, TimeUnit.HOURS);
		}
	}

	@Override
	public void modified(Map<String, Object> properties) {
		// Stores the new properties in the base class first; the call after this re-reads the flag
		// from the given map. performCheck reloads it through getProperties anyway.
		super.modified(properties);
		loadConfiguration(properties);
		performCheckAsync();
	}

	@Override
	public void shutdownService() {
		super.shutdownService();
		if (this.checkerHandle != null) {
			// Cancelling with interrupt stops a run in progress. shutdownNow also drops any queued
			// on-demand run. Any run that still reaches storeResult is dropped there by the
			// isShutdown test.
			this.checkerHandle.cancel(true);
			this.checkerHandle = null;
		}
		this.checkExecutorService.shutdownNow();
	}

	@Override
	public String getDescription() {
		return "Checks file permissions of Karaf keystore, truststore, etc files, and deploy folder.";
	}

	@Override
	public int getMaximumScore() {
		// One point per sub-check: keystore, truststore, etc and deploy.
		return 4;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * Catches everything because an exception escaping a scheduleWithFixedDelay task would
	 * silently suppress all later executions.
	 */
	private void performCheckSafely() {
		try {
			performCheck();
		} catch (Throwable t) {
			LOGGER.error("Failed to perform karaf file permissions security check.", t);
		}
	}

	public void performCheckAsync() {
		// Queued on the same executor as the periodic task, so it waits behind a running check
		// instead of overlapping it. Failures are only logged.
		CompletableFuture.runAsync(this::performCheck, this.checkExecutorService)
				.exceptionally(ex -> {
					LOGGER.error("Failed to perform karaf file permissions security check asynchronously.", ex);
					return null;
				});
	}

	void performCheck() {
		// Reloaded on every run so scheduled runs pick up configuration changes even without a
		// modified callback.
		loadConfiguration(getProperties());

		var keyStoreResult = checkKeystore();
		var trustStoreResult = checkTruststore();
		var etcResult = checkEtcFiles();
		var deployResult = checkDeployFolder();

		int keyStorePoints = keyStoreResult.passed() ? 1 : 0;
		int trustStorePoints = trustStoreResult.passed() ? 1 : 0;
		int etcPoints = etcResult.passed() ? 1 : 0;
		int deployPoints = deployResult.passed() ? 1 : 0;

		// Example: keystore passes, truststore path not configured, etc and deploy pass, so 1 + 0
		// + 1 + 1 = 3 of 4 points.
		int totalPoints = keyStorePoints + trustStorePoints + etcPoints + deployPoints;

		// One line per sub-check, showing its message and the point it earned, in fixed order.
		String detailMessage = "- Keystore: " + keyStoreResult.message() + " (" + (keyStorePoints > 0 ? "+1" : "+0") + ")\n" +
				"- Truststore: " + trustStoreResult.message() + " (" + (trustStorePoints > 0 ? "+1" : "+0") + ")\n" +
				"- etc/ files: " + etcResult.message() + " (" + (etcPoints > 0 ? "+1" : "+0") + ")\n" +
				"- deploy/ files: " + deployResult.message() + " (" + (deployPoints > 0 ? "+1" : "+0") + ")";

		storeResult(buildCheckResult(totalPoints, detailMessage));
	}

	/**
	 * Returns null, rather than throwing, when ConfigurationAdmin is missing, the configuration is
	 * absent or reading fails. Both store checks then report the Pax-Web configuration as not
	 * found.
	 */
	Dictionary<String, Object> getPaxWebProperties() {
		ConfigurationAdmin configAdmin;
		try {
			configAdmin = this.configurationAdminTracker.getService();
		} catch (ServiceNotFoundException e) {
			LOGGER.error("ConfigurationAdmin service not found.", e);
			return null;
		}
		try {
			var paxWebConf = configAdmin.getConfiguration(PAX_WEB_PID, null);
			if (paxWebConf == null) {
				return null;
			}

			// Uses the processed view of the properties first and falls back to the raw dictionary
			// when that yields null.
			Dictionary<String, Object> props = paxWebConf.getProcessedProperties(null);
			if (props == null) {
				props = paxWebConf.getProperties();
			}
			return props;
		} catch (Exception e) {
			LOGGER.error("Failed to read the Pax-Web configuration.", e);
			return null;
		}
	}

	private FileCheckResult checkKeystore() {
		return checkKeystoreFile(PAX_WEB_KEYSTORE_KEY, "Keystore");
	}

	public FileCheckResult checkTruststore() {
		return checkKeystoreFile(PAX_WEB_TRUSTSTORE_KEY, "Truststore");
	}

	/**
	 * Shared by both store checks: gets the path from Pax-Web, resolves it against the Karaf
	 * directories, rejects missing files and directories, then applies the strict key-store
	 * permission rules. Each failure before the permission test costs the point.
	 */
	private FileCheckResult checkKeystoreFile(String paxWebStoreKey, String label) {
		Dictionary<String, Object> props = getPaxWebProperties();
		if (props == null) {
			return new FileCheckResult(false, "Pax-Web configuration (" + PAX_WEB_PID + ") not found or has no properties.");
		}

		Object pathObj = props.get(paxWebStoreKey);
		// The value is trimmed, so a whitespace-only setting counts as not configured.
		String path = (pathObj != null) ? pathObj.toString().trim() : null;
		
		if (path == null || path.isEmpty()) {
			return new FileCheckResult(false, label + " file path is not configured in Pax-Web (" + paxWebStoreKey + ").");
		}

		File file = resolveFile(path);
		if (file == null || !file.exists()) {
			return new FileCheckResult(false, label + " file does not exist: " + (file != null ? file.getAbsolutePath() : path));
		}

		if (file.isDirectory()) {
			return new FileCheckResult(false, label + " path is a directory, not a file: " + file.getAbsolutePath());
		}

		return checkKeystoreFilePermissions(file);
	}

	/**
	 * The whole etc tree is checked with the ordinary write-only rules.
	 */
	public FileCheckResult checkEtcFiles() {
		return checkDirectory(getKarafEtcDirectory(), "etc");
	}

	/**
	 * A failed lookup of the deploy folder fails this part, whereas a folder that does not exist
	 * passes.
	 */
	public FileCheckResult checkDeployFolder() {
		File deployDir;
		try {
			deployDir = getKarafDeployDirectory();
		} catch (ServiceNotFoundException | InvalidSyntaxException | IOException e) {
			LOGGER.error("Failed to retrieve Karaf deploy folder: {}", e.getMessage());
			return new FileCheckResult(false, "Failed to retrieve Karaf deploy folder.");
		}
		return checkDirectory(deployDir, "deploy");
	}

	/**
	 * Checks the folder itself and every regular file below it at any depth. A missing folder
	 * passes, since nothing there can be written to. The label capitalises the folder name, for
	 * example "deploy" becomes "Deploy", or is "Directory" when the name is empty.
	 */
	public FileCheckResult checkDirectory(File dir, String folderName) {
		String label = (folderName != null && !folderName.isEmpty()) ? Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1) : "Directory";
		if (dir == null || !dir.exists()) {
			return new FileCheckResult(true, label + " folder does not exist: " + (dir != null ? dir.getAbsolutePath() : "null") + " (cannot be written to).");
		}

		if (!dir.isDirectory()) {
			return new FileCheckResult(false, label + " path is not a directory: " + dir.getAbsolutePath());
		}

		FileCheckResult dirResult = checkFilePermissions(dir);

		List<Path> files;
		// Files.walk recurses into sub-directories and includes the start directory, which the
		// regular-file filter removes. Sorting makes the list of insecure files come out in a
		// stable path order.
		try (var stream = Files.walk(dir.toPath())) {
			files = stream
					.filter(Files::isRegularFile)
					.sorted()
					.toList();
		} catch (IOException | UncheckedIOException e) {
			LOGGER.error("Failed to scan {} directory: {}", folderName, dir.getAbsolutePath(), e);
			return new FileCheckResult(false, "Failed to scan " + folderName + " directory '" + dir.getAbsolutePath() + "': " + e.getMessage());
		}

		List<String> insecureFiles = new ArrayList<>();
		for (Path filePath : files) {
			File file = filePath.toFile();
			FileCheckResult fileResult = checkFilePermissions(file);
			if (!fileResult.passed()) {
				insecureFiles.add(fileResult.message());
			}
		}

		// Both failures are merged into one message. Otherwise whichever single failure exists is
		// reported.
		if (!dirResult.passed() && !insecureFiles.isEmpty()) {
			return new FileCheckResult(false, "Folder has insecure permissions: " + dirResult.message() + "\n" +
					"and " + insecureFiles.size() + " file(s) have insecure permissions:\n" + String.join("\n", insecureFiles));
		}
		if (!dirResult.passed()) {
			return dirResult;
		}
		if (!insecureFiles.isEmpty()) {
			return new FileCheckResult(false, insecureFiles.size() + " file(s) have insecure permissions:\n" + String.join("\n", insecureFiles));
		}

		// With no files at all, the folder's own result, a pass at this point, is the answer.
		if (files.isEmpty()) {
			return dirResult;
		}

		return new FileCheckResult(true, "All " + files.size() + " file(s) have secure permissions.");
	}

	/**
	 * Used for ordinary files and folders. The POSIX view wins whenever available; the ACL view is
	 * the fallback, and a filesystem with neither fails.
	 */
	public FileCheckResult checkFilePermissions(File file) {
		if (file == null || !file.exists()) {
			return new FileCheckResult(false, "File does not exist: " + (file != null ? file.getAbsolutePath() : "null"));
		}

		Path path = file.toPath();
		try {
			PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
			if (posixView != null) {
				Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
				return checkPosixPermissions(file.getName(), perms);
			} else {
				AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
				if (aclView != null) {
					UserPrincipal owner = aclView.getOwner();
					List<AclEntry> acl = aclView.getAcl();
					return checkAclPermissions(file.getName(), owner, acl);
				} else {
					return new FileCheckResult(false, "File '" + file.getName() + "' is on a filesystem that supports neither POSIX nor ACL file attributes.");
				}
			}
		} catch (IOException e) {
			LOGGER.error("Failed to read file permissions for {}", file.getAbsolutePath(), e);
			return new FileCheckResult(false, "Failed to read file permissions for '" + file.getName() + "': " + e.getMessage());
		}
	}

	/**
	 * Only write access matters here, and reading by group or others is never flagged. Example:
	 * rw-rw-r-- fails with "group write" when group access is not allowed and passes when it is.
	 * rw-rw-rw- always fails on "others write".
	 */
	public FileCheckResult checkPosixPermissions(String fileName, Set<PosixFilePermission> perms) {
		if (perms == null) {
			return new FileCheckResult(false, "Could not determine POSIX permissions for '" + fileName + "'.");
		}

		String permString = PosixFilePermissions.toString(perms);

		boolean groupWrite = perms.contains(PosixFilePermission.GROUP_WRITE);
		boolean othersWrite = perms.contains(PosixFilePermission.OTHERS_WRITE);

		boolean ownerRead = perms.contains(PosixFilePermission.OWNER_READ);

		// Missing owner read fails at once, before any other permission is looked at.
		if (!ownerRead) {
			return new FileCheckResult(false, "File '" + fileName + "' (" + permString + ") is not readable by owner.");
		}

		List<String> violations = new ArrayList<>();
		if (groupWrite && !this.groupAccessAllowed) {
			violations.add("group write");
		}
		if (othersWrite) {
			violations.add("others write");
		}

		if (!violations.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' (" + permString + ") has insecure permissions: " +
					String.join(" and ", violations) + " granted. It should not be writable by group and other.");
		}

		return new FileCheckResult(true, "File '" + fileName + "' (" + permString + ") has secure permissions.");
	}

	/**
	 * Only ALLOW entries are examined, so DENY entries neither fail nor rescue a file. The owner
	 * must be granted READ_DATA by at least one entry. SYSTEM and administrator principals are
	 * ignored. Any other principal holding WRITE_DATA or APPEND_DATA is reported, unless group
	 * access is allowed and it is not an everyone-type principal.
	 */
	public FileCheckResult checkAclPermissions(String fileName, UserPrincipal owner, List<AclEntry> aclEntries) {
		if (owner == null) {
			return new FileCheckResult(false, "File '" + fileName + "' has no owner defined in ACL.");
		}

		if (aclEntries == null || aclEntries.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' has an empty ACL.");
		}

		boolean ownerHasRead = false;
		List<String> unauthorizedEntries = new ArrayList<>();

		for (AclEntry entry : aclEntries) {
			if (entry.type() == AclEntryType.ALLOW) {
				Set<AclEntryPermission> perms = entry.permissions();
				UserPrincipal principal = entry.principal();
				if (isOwner(principal, owner)) {
					if (perms.contains(AclEntryPermission.READ_DATA)) {
						ownerHasRead = true;
					}
				} else if (isSystemOrAdmin(principal)) {
					LOGGER.debug("Allowed system/admin principal: {}", principal.getName());
				} else {
					boolean hasWriteAccess = perms.contains(AclEntryPermission.WRITE_DATA) ||
							perms.contains(AclEntryPermission.APPEND_DATA);

					if (hasWriteAccess) {
						if (this.groupAccessAllowed && !isEveryone(principal)) {
							LOGGER.debug("Allowed group write principal: {}", principal.getName());
						} else {
							// A principal listed in several write-granting entries is added once
							// per entry.
							unauthorizedEntries.add(principal.getName());
						}
					}
				}
			}
		}

		// The owner check comes before the write-access check, so a file failing both reports only
		// the missing owner read.
		if (!ownerHasRead) {
			return new FileCheckResult(false, "File '" + fileName + "' does not grant read access to owner (" + owner.getName() + ").");
		}

		if (!unauthorizedEntries.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' grants write access to unauthorized principal(s): " +
					String.join(", ", unauthorizedEntries) + ". It should not be writable by group and other.");
		}

		return new FileCheckResult(true, "File '" + fileName + "' has secure ACL permissions.");
	}

	/**
	 * Same dispatch as checkFilePermissions, but it applies the stricter key-store rules.
	 */
	public FileCheckResult checkKeystoreFilePermissions(File file) {
		if (file == null || !file.exists()) {
			return new FileCheckResult(false, "File does not exist: " + (file != null ? file.getAbsolutePath() : "null"));
		}

		Path path = file.toPath();
		try {
			PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class);
			if (posixView != null) {
				Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
				return checkKeystorePosixPermissions(file.getName(), perms);
			} else {
				AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
				if (aclView != null) {
					UserPrincipal owner = aclView.getOwner();
					List<AclEntry> acl = aclView.getAcl();
					return checkKeystoreAclPermissions(file.getName(), owner, acl);
				} else {
					return new FileCheckResult(false, "File '" + file.getName() + "' is on a filesystem that supports neither POSIX nor ACL file attributes.");
				}
			}
		} catch (IOException e) {
			LOGGER.error("Failed to read file permissions for {}", file.getAbsolutePath(), e);
			return new FileCheckResult(false, "Failed to read file permissions for '" + file.getName() + "': " + e.getMessage());
		}
	}

	/**
	 * Any access by others fails. Group access of any kind fails unless group access is allowed,
	 * and even then group execute fails. Example: rw-r----- fails with "group read" by default and
	 * passes with group access allowed. rw-r--r-- always fails with "others read".
	 */
	public FileCheckResult checkKeystorePosixPermissions(String fileName, Set<PosixFilePermission> perms) {
		if (perms == null) {
			return new FileCheckResult(false, "Could not determine POSIX permissions for '" + fileName + "'.");
		}

		String permString = PosixFilePermissions.toString(perms);

		boolean groupRead = perms.contains(PosixFilePermission.GROUP_READ);
		boolean groupWrite = perms.contains(PosixFilePermission.GROUP_WRITE);
		boolean groupExec = perms.contains(PosixFilePermission.GROUP_EXECUTE);

		boolean othersRead = perms.contains(PosixFilePermission.OTHERS_READ);
		boolean othersWrite = perms.contains(PosixFilePermission.OTHERS_WRITE);
		boolean othersExec = perms.contains(PosixFilePermission.OTHERS_EXECUTE);

		boolean ownerRead = perms.contains(PosixFilePermission.OWNER_READ);

		if (!ownerRead) {
			return new FileCheckResult(false, "File '" + fileName + "' (" + permString + ") is not readable by owner.");
		}

		List<String> violations = new ArrayList<>();
		// When group access is allowed, only the execute bit is still flagged for the group.
		if (!this.groupAccessAllowed && (groupRead || groupWrite || groupExec)) {
			List<String> g = new ArrayList<>();
			if (groupRead) g.add("read");
			if (groupWrite) g.add("write");
			if (groupExec) g.add("execute");
			violations.add("group " + String.join("/", g));
		} else if (this.groupAccessAllowed && groupExec) {
			violations.add("group execute");
		}

		if (othersRead || othersWrite || othersExec) {
			List<String> o = new ArrayList<>();
			if (othersRead) o.add("read");
			if (othersWrite) o.add("write");
			if (othersExec) o.add("execute");
			violations.add("others " + String.join("/", o));
		}

		if (!violations.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' (" + permString + ") has insecure permissions: " +
					String.join(" and ", violations) + " granted. " + (groupAccessAllowed ? "Others should not have access." : "Only the file owner should have access (e.g. 0600 or 0400)."));
		}

		return new FileCheckResult(true, "File '" + fileName + "' (" + permString + ") is accessible only by authorized principals.");
	}

	/**
	 * Unlike the ordinary ACL rule, reading or executing also counts as access: any ALLOW entry
	 * granting READ_DATA, WRITE_DATA, APPEND_DATA or EXECUTE is judged. Owner, SYSTEM and
	 * administrators are accepted. With group access allowed, any principal that is not
	 * everyone-type is accepted as well.
	 */
	public FileCheckResult checkKeystoreAclPermissions(String fileName, UserPrincipal owner, List<AclEntry> aclEntries) {
		if (owner == null) {
			return new FileCheckResult(false, "File '" + fileName + "' has no owner defined in ACL.");
		}

		if (aclEntries == null || aclEntries.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' has an empty ACL.");
		}

		boolean ownerHasRead = false;
		List<String> unauthorizedEntries = new ArrayList<>();

		for (AclEntry entry : aclEntries) {
			if (entry.type() == AclEntryType.ALLOW) {
				Set<AclEntryPermission> perms = entry.permissions();

				boolean hasDataAccess = perms.contains(AclEntryPermission.READ_DATA) ||
						perms.contains(AclEntryPermission.WRITE_DATA) ||
						perms.contains(AclEntryPermission.APPEND_DATA) ||
						perms.contains(AclEntryPermission.EXECUTE);

				if (hasDataAccess) {
					UserPrincipal principal = entry.principal();
					if (isOwner(principal, owner)) {
						if (perms.contains(AclEntryPermission.READ_DATA)) {
							ownerHasRead = true;
						}
					} else if (isSystemOrAdmin(principal)) {
						LOGGER.debug("Allowed system/admin principal: {}", principal.getName());
					} else if (this.groupAccessAllowed && !isEveryone(principal)) {
						LOGGER.debug("Allowed group principal: {}", principal.getName());
					} else {
						unauthorizedEntries.add(principal.getName());
					}
				}
			}
		}

		if (!ownerHasRead) {
			return new FileCheckResult(false, "File '" + fileName + "' does not grant read access to owner (" + owner.getName() + ").");
		}

		if (!unauthorizedEntries.isEmpty()) {
			return new FileCheckResult(false, "File '" + fileName + "' grants access to non-owner principal(s): " +
					String.join(", ", unauthorizedEntries) + ". " + (groupAccessAllowed ? "Everyone/world should not have access." : "Only the file owner should have access."));
		}

		return new FileCheckResult(true, "File '" + fileName + "' has secure ACL permissions.");
	}

	/**
	 * Matches by equality, then by case-insensitive name, then by the name after the last
	 * backslash. For example "HOST\karaf" and "karaf" count as the same owner.
	 */
	boolean isOwner(UserPrincipal principal, UserPrincipal owner) {
		if (principal == null || owner == null) {
			return false;
		}
		
		if (principal.equals(owner)) {
			return true;
		}
		
		String pName = principal.getName();
		String oName = owner.getName();
		
		if (pName.equalsIgnoreCase(oName)) {
			return true;
		}
		
		String simpleP = pName.contains("\\") ? pName.substring(pName.lastIndexOf('\\') + 1) : pName;
		String simpleO = oName.contains("\\") ? oName.substring(oName.lastIndexOf('\\') + 1) : oName;
		
		return simpleP.equalsIgnoreCase(simpleO);
	}

	/**
	 * Recognises SYSTEM and Administrators by bare or fully qualified name, in the English and
	 * German spellings listed, case-insensitively.
	 */
	boolean isSystemOrAdmin(UserPrincipal principal) {
		if (principal == null) {
			return false;
		}
		String name = principal.getName();
		String simpleName = name.contains("\\") ? name.substring(name.lastIndexOf('\\') + 1) : name;
		
		return simpleName.equalsIgnoreCase("SYSTEM") ||
				simpleName.equalsIgnoreCase("Administrators") ||
				simpleName.equalsIgnoreCase("Administratoren") ||
				name.equalsIgnoreCase("NT AUTHORITY\\SYSTEM") ||
				name.equalsIgnoreCase("BUILTIN\\Administrators") ||
				name.equalsIgnoreCase("VORDEFINIERT\\Administratoren") ||
				name.equalsIgnoreCase("NT-AUTORITÄT\\SYSTEM");
	}

	/**
	 * Compares only the part after the last backslash, so any domain prefix is ignored.
	 */
	boolean isEveryone(UserPrincipal principal) {
		if (principal == null) return false;
		String name = principal.getName();
		String simpleName = name.contains("\\") ? name.substring(name.lastIndexOf('\\') + 1) : name;
		return simpleName.equalsIgnoreCase("Everyone") ||
				simpleName.equalsIgnoreCase("Jeder") ||
				simpleName.equalsIgnoreCase("WORLD") ||
				simpleName.equalsIgnoreCase("ANONYMOUS LOGON");
	}

	/**
	 * Absolute paths, and relative paths that exist from the working directory, are used as given.
	 * Otherwise it tries karaf.base, then karaf.home, and returns the first candidate that exists.
	 * When none exists it returns the original relative path, which the caller reports as missing.
	 * Example: "etc/keystore.p12" with karaf.base set to /opt/karaf resolves to
	 * /opt/karaf/etc/keystore.p12 if that file exists.
	 */
	protected File resolveFile(String pathStr) {
		if (pathStr == null || pathStr.isBlank()) {
			return null;
		}

		File file = new File(pathStr);
		if (file.isAbsolute() || file.exists()) {
			return file;
		}

		// 1. Try relative to Karaf Base
		var karafBase = System.getProperty("karaf.base");
		if (karafBase != null) {
			File baseFile = new File(karafBase, pathStr);
			if (baseFile.exists()) {
				return baseFile;
			}
		}

		// 2. Try relative to Karaf Home
		var karafHome = System.getProperty("karaf.home");
		if (karafHome != null) {
			File homeFile = new File(karafHome, pathStr);
			if (homeFile.exists()) {
				return homeFile;
			}
		}

		return file;
	}

	/**
	 * The maximum comes from getMaximumScore, so the points from performCheck stay within 0 to 4.
	 */
	private CheckResult buildCheckResult(int points, String detailMessage) {
		return new CheckResultBuilder()
				.withCheckId(this.getIdentifier())
				.withCheckResultId(CHECK_RESULT_ID)
				.withMaxPoints(this.getMaximumScore())
				.withPoints(points)
				.withDetailMessage(detailMessage)
				.withTags(List.of(TAG_CORE_CONFIGURATION, TAG_KARAF, TAG_FILE_PERMISSIONS, TAG_TLS, TAG_KEYSTORE))
				.withDocumentationPath(DOCUMENTATION_PATH)
				.build();
	}

	private void storeResult(CheckResult checkResult) {
		// Results produced after shutdown are discarded. A missing storage service is logged and
		// the result is lost.
		if (!isShutdown()) {
			try {
				this.checkResultStorageServiceTracker.getService().storeCheckResult(checkResult);
			} catch (ServiceNotFoundException e) {
				LOGGER.error("CheckResultStorageService not found", e);
			}
		}
	}
}
