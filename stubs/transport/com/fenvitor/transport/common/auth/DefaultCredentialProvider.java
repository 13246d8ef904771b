// Stand-in for the maker's transport SDK: holds the credentials a client sends.
package com.fenvitor.transport.common.auth;

public class DefaultCredentialProvider {

    private volatile TokenCredentials credentials;

    public DefaultCredentialProvider(TokenCredentials credentials) {
        this.credentials = credentials;
    }

    public TokenCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(TokenCredentials credentials) {
        this.credentials = credentials;
    }
}
