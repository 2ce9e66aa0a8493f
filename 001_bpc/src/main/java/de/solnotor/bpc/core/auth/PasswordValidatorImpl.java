/*
 * Accepts or rejects a password against an optional regular expression, given either directly or
 * through the identity-provider configuration. A null or empty password is always rejected;
 * without a pattern, every other password is accepted.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordValidatorImpl implements PasswordValidator {
    private final static Logger LOGGER = LogManager.getLogger(PasswordValidatorImpl.class);

    private final String passwordPattern;

    public PasswordValidatorImpl(String passwordPattern) {
        this.passwordPattern = passwordPattern;
    }

    public PasswordValidatorImpl(IdentityProviderConfiguration idpConfiguration) {
        if (idpConfiguration == null) {
            // A missing configuration means no pattern, so only the empty-password rule applies.
            this.passwordPattern = null;
        } else {
            this.passwordPattern = idpConfiguration.getPasswordValidationRegExp();
        }
    }


    @Override
    public boolean isValid(String password) {
        LOGGER.info("isValid password=...");

        if (StringUtil.isNullOrEmpty(password)) {
            return false;
        }
        if (!StringUtil.isNullOrEmpty(passwordPattern)) {
            LOGGER.info("Using the password pattern: {}", passwordPattern);
            // String.matches must match the whole password: with the pattern ".{8,}", "abcdefgh"
            // passes and "abc" fails. An invalid pattern throws PatternSyntaxException here, not
            // at construction.
            return password.matches(passwordPattern);
        }
        LOGGER.info("No password pattern set.");
        return true;
    }
}
