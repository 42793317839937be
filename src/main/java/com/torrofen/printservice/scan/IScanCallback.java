/*
 * Receives a scan's preview image, progress updates, and final file name with error code.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;

public interface IScanCallback {
	
	public void finishPreview( final Bitmap bitmap );
	
	public void scanProgress( int prog );
	
	public void finishScan( String filename, int errorCode );
}
