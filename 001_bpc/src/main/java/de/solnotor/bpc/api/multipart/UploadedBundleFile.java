/*
 * An uploaded file that can also read an OSGi bundle symbolic name.
 */
package de.solnotor.bpc.api.multipart;

import java.io.IOException;

import org.osgi.framework.BundleException;

public interface UploadedBundleFile extends UploadedFile{

    String getSymbolicName() throws IOException, BundleException;
}
