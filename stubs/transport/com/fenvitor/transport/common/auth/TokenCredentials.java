// Stand-in for the maker's transport SDK: a token sent in the named request header.
package com.fenvitor.transport.common.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TokenCredentials {

    private final String header;

    private final String token;
}
