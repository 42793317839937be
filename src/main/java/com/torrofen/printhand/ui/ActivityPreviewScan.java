package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.libpack.Printer;

import java.io.File;
import java.util.ArrayList;

/**
 * The scan preview that the dashboard's Scan source opens: Scan takes a page from the current
 * printer's scanner, with the options of the scan options screen, into the scan folder
 * (PrintHand.getScanPath()), and the pages scanned are shown as images.
 */
public class ActivityPreviewScan extends ActivityPreviewRendered {

	/** The files of the pages scanned so far. */
	private final ArrayList<String> pages = new ArrayList<String>();

	private final ScanListener scanListener = new ScanListener() {
		@Override
		public void onProgress(int progress) {
			updateProgress(progress);
		}

		@Override
		public void onImage(Bitmap image) {
		}

		@Override
		public void onFile(String path, int error) {
			dismissProgress();
			// A failed scan adds no page; the count stays as it was.
			if (error != 0 || path == null) {
				showErrorText(getString(R.string.error_scanning));
				return;
			}
			pages.add(path);
			// The renderer was given this same list in onCreate, so the new file becomes the last
			// page.
			maxPages = pages.size();
			dismissDialogs();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it already holds during the base class's setup.
		isScan = true;
		super.onCreate(savedInstanceState);
		ActivityPreviewImages.Renderer renderer = new ActivityPreviewImages.Renderer(this);
		renderer.setData(false, null, pages, null, null);
		source = renderer;
		// The preview starts with no pages; each successful scan adds one.
		showPages(0, null, null, null);
	}

	@Override
	protected void bindPrintButton(ViewGroup group) {
		super.bindPrintButton(group);
		Button scan = (Button) group.findViewById(R.id.button_scanimage);
		scan.setText(R.string.btn_scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (writeFontsVersionFile() && PrintHand.printerManager.getCurrentPrinter() != null) {
					scanPage((Printer) PrintHand.printerManager.getCurrentPrinter());
				}
			}
		});
	}

	private void scanPage(final Printer printer) {
		// The timestamp keeps scans apart in the scan folder; the one-element array is the form
		// scanPages takes.
		final String[] file = {new File(PrintHand.getScanPath(), "Scan_" + System.currentTimeMillis() + ".png").getPath()};
		showProgressMessage(getString(R.string.label_scan_page));
		// Scanning runs off the UI thread; the progress and result come back through scanListener.
		new Thread() {
			@Override
			public void run() {
				// SANE is started again after its connection dropped, and the scanner's options
				// are read before its first scan (the driver scans nothing without them).
				if (SaneNative.libStatus() != SaneNative.LS_OK) {
					PrintHand.printService.initSane();
				}
				// When the scanner is not ready or scanPages refuses, the UI thread gets
				// onFile(null, -1), which shows the scan error.
				if ((printer.getScanOptions() == null && !printer.isReady()) || !printer.scanPages(scanListener, file, 0, 0, false)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							scanListener.onFile(null, -1);
						}
					});
				}
			}
		}.start();
	}
}
