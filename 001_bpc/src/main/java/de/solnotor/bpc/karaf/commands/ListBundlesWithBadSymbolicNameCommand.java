package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * List all bundles with a bad symbolic name, that is a Bundle-SymbolicName header with ";" directives after the name.
 * 
 */
@Command(scope = "bundle", name = "list-all-with-bad-symbolic-name", description = "List all bundles with a bad symbolic name. This is to test if BPC-8482 is the cause of BPC-7945.")
@Service
public class ListBundlesWithBadSymbolicNameCommand implements Action {

  @Reference
  private BundleContext bundleContext;

  /**
   * Fields hold the raw manifest header values and are null when a header is missing.
   */
  public record BundleInfo(long id, String version, String name, String manifestSymbolicName) {
  }

  @Override
  public Object execute() throws Exception {
    List<BundleInfo> bundleInfos = getAllBundlesInfos(bundleContext);
    // Sorted before filtering, so the printed rows keep ascending bundle id order.
    sortByBundleId(bundleInfos);
    bundleInfos = filterThoseWithBadSymbolicName(bundleInfos);
    // With no matches, only a message is printed and no empty table.
    if (bundleInfos.isEmpty()) {
      System.out.println("No bundles with bad symbolic name found.");
      return null;
    }

    ShellTable table = new ShellTable();
    table.column("ID");
    table.column("Version");
    table.column("Name");
    table.column("MANIFEST.MF Symbolic Name");

    for (BundleInfo bundleInfo : bundleInfos) {
      table.addRow().addContent(new Object[] { bundleInfo.id(), bundleInfo.version(), bundleInfo.name(), bundleInfo.manifestSymbolicName() });
    }
    table.print(System.out);
    return null;
  }

  /**
   * Returns all bundles with their infos.
   * 
   * @param bundleContext
   *          the OSGi bundle context
   * @return all bundles with their infos
   */
  private List<BundleInfo> getAllBundlesInfos(BundleContext bundleContext) {
    List<BundleInfo> result = new ArrayList<>();
    Bundle[] bundles = bundleContext.getBundles();
    for (Bundle bundle : bundles) {
      // Headers are read as raw strings. The symbolic name keeps any ";" directives, which the
      // filter below depends on.
      result.add(new BundleInfo(bundle.getBundleId(), bundle.getHeaders().get("Bundle-Version"), bundle.getHeaders().get("Bundle-Name"),
          bundle.getHeaders().get("Bundle-SymbolicName")));
    }
    return result;
  }

  /**
   * Sorts the provide bundle infos in place by bundle ID.
   * 
   * @param bundleInfos
   *          the bundle infos
   */
  private void sortByBundleId(List<BundleInfo> bundleInfos) {
    // Long.compareTo avoids the overflow that subtracting two long ids could cause.
    bundleInfos.sort(new Comparator<BundleInfo>() {
      @Override
      public int compare(BundleInfo bi1, BundleInfo bi2) {
        Long id1 = bi1.id;
        Long id2 = bi2.id;
        return id1.compareTo(id2);
      }
    });
  }

  /**
   * Checks all for a bad symbolic name.
   * <p>
   * If the symbolic name from the manifest consists of more than one string separated by ; then it is treated as a bad symbolic name.
   * </p>
   * 
   * @param bundleInfos
   *          the bundle infos
   * @return all bundles with a bad symbolic name
   */
  private List<BundleInfo> filterThoseWithBadSymbolicName(List<BundleInfo> bundleInfos) {
    List<BundleInfo> result = new ArrayList<>();
    for (BundleInfo bundleInfo : bundleInfos) {
      String bundleSymbolicName = bundleInfo.manifestSymbolicName();
      // Bundles without a symbolic name header are never reported.
      if (!StringUtil.isNullOrEmpty(bundleSymbolicName)) {
        List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
        // Any text after a ";" marks the name as bad. For example "a.b;singleton:=true" gives two
        // parts and is listed, while "a.b" is not.
        if (exploded.size() > 1) {
          result.add(bundleInfo);
        }
      }
    }
    return result;
  }
}
