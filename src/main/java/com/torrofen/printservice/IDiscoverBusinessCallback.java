/*
 * Callback for business printer discovery that adds token refresh and delivery of groups.
 */
package com.torrofen.printservice;

import java.util.Map;

public interface IDiscoverBusinessCallback extends IDiscoverCallback {

    void refreshToken(String token);

    void groupsReceived(Map groups);
}
