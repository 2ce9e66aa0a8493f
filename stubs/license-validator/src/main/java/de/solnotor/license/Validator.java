/*
 * STAND-IN: the maker's licence validator can't be had. This replacement has only the members that
 * LicenseServiceImpl calls and always refuses: no licence file is ever valid.
 */
package de.solnotor.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

public class Validator {

    public Validator(URL publicKey) {
    }

    /**
     * Never valid. A missing file is reported as such.
     */
    public boolean isValid(File licenseFile) throws FileNotFoundException {
        if (!licenseFile.isFile()) {
            throw new FileNotFoundException(licenseFile.getPath());
        }
        return false;
    }
}
