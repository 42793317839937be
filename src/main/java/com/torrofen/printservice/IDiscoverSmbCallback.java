/*
 * Extends the discovery callbacks so SMB discovery can ask for credentials and deliver the SMB
 * entries it lists.
 */
package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverSmbCallback extends IDiscoverCallback {

	void showAuthorization();

	void smbFilesFound(List<ISmbFile> smbFiles);
}
