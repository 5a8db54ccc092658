/*
 * Holds an immutable username and password pair, with a validity check for subclasses and package
 * code.
 */
package com.lorsara.util.connect;

public class LoginProfileBase {
    public final String username;
    public final String password;

    protected LoginProfileBase(String username, String passwd) {
        this.username = username;
        this.password = passwd;
    }

    /**
     * A profile is valid when both values are non-null and the username is non-empty; an empty
     * password still counts as valid.
     */
    protected boolean isValid() {
        return (this.username != null && this.password != null && !this.username.isEmpty());
    }

    protected static boolean isValidProfile(final LoginProfileBase profile) {
        return (profile != null && profile.isValid());
    }
}
