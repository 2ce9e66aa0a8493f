/*
 * Checks whether a deployment target connection works by logging in with the instance's configured
 * settings and logging out again. canBeUsedToPerformConnectionTest picks the instances this tester
 * handles. performConnectionTest builds a DeploymentTarget with side Unknown, calls login, and
 * turns any failure into a ConnectionTestException; logout runs in finally so that a session
 * opened by a successful login is closed.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.ModuleInstance;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This backendconnection connection tester is used for tests to the deployment target.
 */
public class DeploymentTargetConnectionTester implements ConnectionTester {

  private static final Logger LOG = Logger.getLogger(DeploymentTargetConnectionTester.class.getName());

  @Override
  public void destroy() {
    LOG.info("destroy");
  }

  @Override
  public boolean canBeUsedToPerformConnectionTest(ModuleInstance moduleInstance) {
    LOG.info("canBeUsedToPerformConnectionTest moduleInstance=...");

    // True only for a non-null instance whose parent module id is backendconnection and whose
    // instance type is deployment_target, both compared ignoring case.
    if (moduleInstance != null &&
        "backendconnection".equalsIgnoreCase(moduleInstance.getParentModule().getModuleId()) &&
        "deployment_target".equalsIgnoreCase(moduleInstance.getInstanceType())) {

      return true;
    }

    return false;
  }

  @Override
  public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
    LOG.info("performConnectionTest moduleInstance=..., testData=...");

    DeploymentTarget deploymentTarget = null;

    try {
      deploymentTarget = new DeploymentTarget(DeploymentSide.Unknown, moduleInstance.getConfiguration().getSettings());
      deploymentTarget.login();
    } catch (Exception ex) {
      // Any exception from construction or login, runtime ones included, is wrapped with its cause
      // kept.
      throw new ConnectionTestException(ex);
    } finally {
      if (deploymentTarget != null) {
        try {
          deploymentTarget.logout();
        } catch (Exception ex) {
          // A logout failure is only logged, so it never replaces the login exception or fails a
          // test whose login succeeded.
          LOG.log(Level.WARNING, "Failed to logout from the deployment target. This could leak a user session.", ex);
        }
      }
    }
  }
}
