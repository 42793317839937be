package com.torrofen.printhand.ui;

/**
 * Base of the screens that host a Facebook album (FacebookAlbumFragment closes it when the
 * Facebook session has ended).
 */
public class ActivityFacebook extends ActivityBase {
}
