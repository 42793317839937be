package com.torrofen.printservice;

/** The SMB browse that PrintersManager.discoverSmb hands out. */
public interface SmbBrowser extends Discoverer {
}
