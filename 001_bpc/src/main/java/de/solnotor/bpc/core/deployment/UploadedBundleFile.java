/*
 * Wraps an uploaded multipart attachment as a bundle file and reads its OSGi symbolic name once,
 * at construction, from the JAR manifest. The name is kept in a final field that getSymbolicName
 * and toString share.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.BundleException;

public class UploadedBundleFile extends UploadedFile {

    /**
     * The symbolic name of the uploaded bundle file
     */
    private final String symbolicName;

    public UploadedBundleFile(Attachment root) throws IOException, BundleException {
        super(root);
        // Whichever overload the content type selects, parsing ends in the JarInputStream reader
        // below, so a missing manifest makes the constructor throw BundleException.
        symbolicName = getSymbolicNameOfBundle(getInputStream());
    }

    /**
     * Returns the symbolic name of the given bundle
     */
    private String getSymbolicNameOfBundle(final byte[] content) throws IOException, BundleException {
        if (content != null) {
            return getSymbolicNameOfBundle(new ByteArrayInputStream(content));
        }
        // Null content gives a null symbolic name rather than an error.
        return null;
    }

    /**
     * Returns the symbolic name of the given bundle
     */
    private String getSymbolicNameOfBundle(final InputStream inputStream) throws IOException, BundleException {
        // try-with-resources closes the JarInputStream, and with it the stream it wraps.
        try (JarInputStream jar = new JarInputStream(inputStream)) {
            Manifest m = jar.getManifest();

            if (m == null) {
                throw new BundleException("The uploaded bundle file " + getFileName() + " does not have a META-INF/MANIFEST.MF!");
            }

            String bundleSymbolicName = m.getMainAttributes().getValue("Bundle-SymbolicName");

            // A missing or empty Bundle-SymbolicName header is not an error here; the name is
            // simply null.
            if (StringUtil.isNullOrEmpty(bundleSymbolicName)) {
                return null;
            }

            // take everything and skip parameters like "singleton:='true'"
            List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
            // Only the first ';'-separated piece is kept, so "a.b;singleton:=true" yields "a.b".
            String bundleSymbolicNameWithoutParameters = exploded.get(0);

            return bundleSymbolicNameWithoutParameters;
        }
    }

    /**
     * Returns the symbolic name of the uploaded bundle file
     */
    public String getSymbolicName() {
        return symbolicName;
    }

    @Override
    public String toString() {
        return "UploadedBundleFile{" +
                "fileName='" + fileName + '\'' +
                ", contentType=" + contentType +
                ", symbolicName='" + symbolicName + '\'' +
                '}';
    }
}
