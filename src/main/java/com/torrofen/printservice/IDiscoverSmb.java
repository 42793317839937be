/*
 * Browses SMB shares by logging in, moving into an entry, listing names in the current path and
 * moving up.
 */
package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverSmb {

	void login(String name, String password);

	void move(ISmbFile smbFile);

	List<String> getPathFilesName();

	void moveUp();

}
