package de.solnotor.bpc.core.multipart;

import de.solnotor.bpc.api.multipart.UploadedBundleFile;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.osgi.framework.BundleException;

/**
 * Wrapper for a REST API Attachment specifically for an uploaded bundle (*.jar) file.
 */
public class UploadedBundleFileImpl extends UploadedFileImpl implements UploadedBundleFile
{
    /**
     * The symbolic name of the uploaded bundle
     */
    private String symbolicName;

    /** flag just remembers already evaluated symbolic names */
    private boolean symbolicNameAlreadyEvaluated = false;


    // region [Constructors]

    /**
     * Creates an instance of an uploaded file based upon the given {@code attachment}.
     *
     * @param attachment
     *         the attachment (should refer to an uploaded bundle file like an *.jar file)
     *
     * @throws IOException
     *         thrown if the file could not be created or written
     */
    public UploadedBundleFileImpl(Attachment attachment)
            throws IOException
    {
        super(attachment);
    }

    /**
     * Creates an instance of an uploaded file based upon the given {@code UploadedFile}.
     *
     * @param uploadedFile
     *         file to wrap
     *
     * @throws IOException
     *         thrown if the file could not be created or written
     */
    public UploadedBundleFileImpl(UploadedFile uploadedFile)
            throws IOException
    {
        super(uploadedFile);
    }

    // endregion

    @Override
    public String getSymbolicName()
            throws IOException, BundleException
    {
        // Evaluate the symbolic name based on the temporary file and remember it for following calls
        if (!symbolicNameAlreadyEvaluated)
        {
            // The flag is set before the read, so if reading throws, later calls return null
            // without trying again.
            symbolicNameAlreadyEvaluated = true;
            // This opens a new stream on the temporary file each time; it needs the file, so it
            // has to run before cleanUp().
            symbolicName = getSymbolicNameOfBundle(getInputStream());
        }

        return symbolicName;
    }

    /**
     * Returns the symbolic name of the uploaded/given bundle (file).
     *
     * @param inputStream
     *         input stream pointing to the jar-bundle
     *
     * @return symbolic name of the uploaded/given bundle (file).
     *
     * @throws IOException
     *         thrown if reading the manifest throws an exception (reading from the stream failed)
     * @throws BundleException
     *         thrown if no manifest could be found
     */
    private String getSymbolicNameOfBundle(InputStream inputStream)
            throws IOException, BundleException
    {
        // Closing the JarInputStream also closes the stream passed in, so the caller does not
        // close it.
        try (JarInputStream jar = new JarInputStream(inputStream))
        {
            // JarInputStream only finds a manifest stored at the start of the archive; any other
            // case gives null here and the upload is rejected.
            Manifest m = jar.getManifest();

            if (m == null)
                throw new BundleException(
                        "The uploaded bundle file " + getFileName() + " does not have a META-INF/MANIFEST.MF!");

            // A missing or empty header is not an error: the method then returns null and
            // getSymbolicName() keeps returning null.
            String bundleSymbolicName = m.getMainAttributes().getValue("Bundle-SymbolicName");

            // early out if no symbolic name was set
            if (StringUtil.isNullOrEmpty(bundleSymbolicName))
                return null;

            // look if the symbolic name has a ";..." part -> remove it
            List<String> exploded        = StringUtil.explode(bundleSymbolicName, ";");
            // Only the part before the first ";" is kept, so directives such as singleton:=true
            // are dropped.
            String       bundleSymbolicNameWithoutParameters = exploded.get(0);

            return bundleSymbolicNameWithoutParameters;
        }
    }

    // region [Object Functions]

    @Override
    public String toString()
    {
        // This prints the cached name and never reads the jar, so the name shows as null until
        // getSymbolicName() has been called.
        return "UploadedBundleFileImpl{" +
               "symbolicNameAlreadyEvaluated=" + symbolicNameAlreadyEvaluated +
               ", attachmentName='" + attachmentName + '\'' +
               ", fileName='" + fileName + '\'' +
               ", contentType=" + contentType +
               ", symbolicName='" + symbolicName + '\'' +
               ", temporaryContentFile=" + temporaryContentFile +
               '}';
    }

    // endregion
}
