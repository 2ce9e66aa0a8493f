package de.solnotor.bpc.status.reporter;

/**
 * Operating system, JVM and user of this server, as the report's template shows them.
 */
public record SystemInfo(String osName, String osVersion, String osArch, String jvmName, String jvmVersion, String jvmVendor, String userName) {

  /**
   * Reads the values from the system properties of the running JVM.
   */
  public static SystemInfo current() {
    return new SystemInfo(
        System.getProperty("os.name"),
        System.getProperty("os.version"),
        System.getProperty("os.arch"),
        System.getProperty("java.vm.name"),
        System.getProperty("java.vm.version"),
        System.getProperty("java.vm.vendor"),
        System.getProperty("user.name"));
  }
}
