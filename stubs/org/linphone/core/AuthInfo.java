// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// a user's credentials for the digest challenges of one domain (realm).
package org.linphone.core;

public class AuthInfo {
    final String username, password, domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
