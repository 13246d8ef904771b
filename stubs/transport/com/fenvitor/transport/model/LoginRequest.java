// Stand-in for the maker's transport SDK: login to a node (the token travels in the header).
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class LoginRequest {
}
