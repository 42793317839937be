package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.rendering.Rendering;
import com.torrofen.printhand.rendering.RenderingFiles;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Preview and print of a document ("path", or the data of an ACTION_VIEW) through RenderingFiles.
 * The pages are counted once the document is open.
 */
public class ActivityPreviewFiles extends ActivityPreviewRendered {

	/** A document page picture that the zoom view can draw at full page resolution. */
	public static class PreviewPicture extends Picture {

		private final RenderingFiles.DocPicture page;

		PreviewPicture(RenderingFiles.DocPicture page) {
			this.page = page;
		}

		public void drawPreview(Canvas canvas, boolean limitToPageDpi) {
			page.draw(canvas, limitToPageDpi);
		}

		public int[] getBitmapSize() {
			return page.getSize();
		}

		@Override
		public int getWidth() {
			return page.getWidth();
		}

		@Override
		public int getHeight() {
			return page.getHeight();
		}

		@Override
		public void draw(Canvas canvas) {
			page.draw(canvas);
		}
	}

	static class Renderer extends RenderingFiles implements PageSource {

		Renderer(String path, Context context) {
			super(path, context);
		}

		int getPageCount() {
			// Valid once setData has reported ready.
			return numItems;
		}

		@Override
		public IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
			return createPage(pageNum, paperWidth, paperHeight, hRes, vRes);
		}

		@Override
		public IPage previewPage(int pageNum, int width, int height, int quality) {
			return createPreviewPage(pageNum, width, height, quality);
		}
	}

	/**
	 * What the renderer asks its host while a document opens (the intent API sets the calling app's
	 * callback; here the preview answers): the password is asked of the user, and the render
	 * library is not downloaded from here (the libraries page installs it).
	 */
	class OpenCallback extends IServiceCallback.Stub {
		@Override public void onFileOpen(int page, int completed) {}
		@Override public boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) { return false; }
		@Override public void onLibraryDownload(int percent) {}

		/** Asked on the renderer's thread, which waits until the dialog closes: the field's text, or null when cancelled. */
		@Override
		public String onPasswordRequired() {
			// One-element array, because the dialog's listener must write into a final local.
			final String[] password = new String[1];
			// Counted down on every dismissal, whether OK, Cancel or back. OK has filled in the
			// password by then.
			final CountDownLatch answered = new CountDownLatch(1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final View view = getLayoutInflater().inflate(R.layout.dialog_authorization, null);
					new AlertDialog.Builder(ActivityPreviewFiles.this)
							.setTitle(R.string.mail_auth_password)
							.setView(view)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									password[0] = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
								}
							})
							.setNegativeButton(R.string.button_cancel, null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									answered.countDown();
								}
							})
							.show();
				}
			});
			try {
				// Must not run on the UI thread: the dialog is shown there, so it could never
				// close while this waits.
				answered.await();
			} catch (InterruptedException e) {
				// An interrupted wait counts as cancelled.
				return null;
			}
			return password[0];
		}
	}

	protected String path;

	protected String getDocumentPath() {
		// The "path" extra comes before the intent data, and the data comes before EXTRA_STREAM.
		String path = getIntent().getStringExtra("path");
		if (path == null && getIntent().getData() != null) {
			path = pathOf(getIntent().getData());
		} else if (path == null && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			// a document another app shares (ACTION_SEND)
			path = pathOf((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		}
		return path;
	}

	/** The file path of a document URI; content is copied to a cache file first. Null when it cannot be read. */
	private String pathOf(Uri uri) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// A file URI is used in place.
			return uri.getPath();
		}
		// Used when the provider reports no display name.
		String name = uri.getLastPathSegment();
		try {
			Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && cursor.getString(0) != null) {
						name = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SecurityException e) {
			// Null when this app may not read the URI.
			return null;
		}
		return copyToCache(this, uri, name);
	}

	/**
	 * Copies a content URI's document to a cache file under the given name, whose extension tells
	 * the renderer the format. The file's path, or null when the content cannot be read.
	 */
	public static String copyToCache(Context context, Uri uri, String name) {
		try {
			// Only the last part of the name is kept, so the copy stays in the cache folder.
			// Example: "a/b/report.pdf" gives "report.pdf". A later copy under the same name
			// overwrites it.
			File file = new File(context.getCacheDir(), new File(name != null ? name : "document").getName());
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return file.getPath();
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	protected String getDocumentTitle() {
		String title = getIntent().getStringExtra("doc_title");
		// The "doc_title" extra comes first, then the file's name, then "".
		return title != null ? title : path != null ? new File(path).getName() : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getDocumentPath();
		// Nothing is opened without a path.
		if (path == null) {
			showErrorResource(R.string.error_file_open);
			return;
		}
		open();
	}

	/** Opens the document in the background and shows its pages when it is ready. */
	protected void open() {
		final Renderer renderer = new Renderer(path, this);
		// Set before opening, so the pages come from this renderer.
		source = renderer;
		showProgressMessage(getString(R.string.label_processing));
		// Set before setData, so a password question during opening reaches this preview.
		Rendering.setServiceCallback(new OpenCallback());
		renderer.setData(Uri.fromFile(new File(path)), null, new RenderingFiles.ISetDataCallback() {
			@Override
			public void ready() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						showDocument(renderer.getPageCount());
					}
				});
			}

			@Override
			public void error(Result result) {
				// a refused password is told in the renderer's words, read now (the type is shared)
				final String refusal = result.getType() == ResultType.ERROR_PASSWORD ? result.getType().getMessage() : null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						if (refusal != null) {
							showErrorWithText(R.string.error_file_open, refusal);
						} else {
							showErrorResource(R.string.error_file_open);
						}
					}
				});
			}
		});
	}

	protected void showDocument(int pages) {
		String prefix = getIntent().getStringExtra("doc_type");
		showPages(pages, prefix != null ? prefix : "", getDocumentTitle(), getString(R.string.label_n_pages, pages));
	}

	@Override
	protected Page wrap(IPage page) {
		final Page wrapped = super.wrap(page);
		if (wrapped == null) {
			return null;
		}
		return new Page() {
			@Override
			public android.graphics.Bitmap getBitmap(android.graphics.Rect rect) {
				return wrapped.getBitmap(rect);
			}

			@Override
			public Picture getPicture() {
				Picture picture = wrapped.getPicture();
				// Only document pictures are wrapped, so the zoom view can draw them at full page
				// resolution. Other pictures pass through as they are.
				return picture instanceof RenderingFiles.DocPicture ? new PreviewPicture((RenderingFiles.DocPicture) picture) : picture;
			}
		};
	}
}
