/*
 * Turns the forced use of the local identity provider on or off, or reports its current state,
 * based on a single "on", "off" or "status" argument. Changes go through the core bundle
 * configuration and each change is recorded in the system audit log; a status query only reads the
 * setting.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.core.CoreBundleConfiguration;

import java.io.IOException;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "bpc", name = "force-local-idp", description = "Enable/disable the forced use of the local identity provider.")
@Service
public class ForceLocalIdpCommand implements Action 
{
	/**
	 * These strings double as switch case labels, so they must stay compile-time constants.
	 */
	private static final String ACTION_ENABLE = "on";
	private static final String ACTION_DISABLE = "off";
	private static final String ACTION_GET_STATUS = "status";
	
	/**
	 * Package-private instead of private like the other argument fields; Karaf injects it by
	 * reflection either way.
	 */
	@Argument(index = 0, name = "action", description = "on/off/status to enable, disable and get status", required = true, multiValued = false)
	String action;

	@Reference
	private CoreBundleConfiguration coreBundleConfiguration;

	@Override
	public Object execute() throws Exception 
	{
		// Matching is exact and case-sensitive, so "ON" or "Status" fall through to the usage
		// message and change nothing.
		switch(action)
		{
			case ACTION_ENABLE: this.doEnableForceLocalIdp(); break;
		
			case ACTION_DISABLE: this.doDisableForceLocalIdp(); break;
			
			case ACTION_GET_STATUS: this.doGetForceLocalIdpStatus(); break;
			
			default: System.out.println("Argument \"action\" just takes the values: on/off/status") ; break;
		}
		
		return null;
	}
	
	private void doEnableForceLocalIdp() throws IOException
	{
		// If the setter throws IOException, neither the confirmation nor the audit entry follows,
		// and the exception reaches the shell.
		coreBundleConfiguration.setForceLocalIdentityProviderEnabled(true);
		System.out.println("Force local identity provider enabled.");
		// Both enable and disable log an audit event tagged as a Karaf console request.
		SystemAuditLog.info("ForceLocalIdpEnabled", "Requested from Karaf console");
	}
	
	private void doDisableForceLocalIdp() throws IOException
	{
		coreBundleConfiguration.setForceLocalIdentityProviderEnabled(false);
		System.out.println("Force local identity provider disabled.");
		SystemAuditLog.info("ForceLocalIdpDisabled", "Requested from Karaf console");
	}
	
	private void doGetForceLocalIdpStatus()
	{
		// Reading the status writes no audit entry and changes no state.
		if(coreBundleConfiguration.isForceLocalIdentityProviderEnabled()) {
			System.out.println("Force local identity provider is enabled.");
		} 
		else {
			System.out.println("Force local identity provider is disabled.");
		}
	}
}
