/*
 * Base class for page renderers, holding the name, context, options, page layout, listeners, error
 * reporter and options manager that subclasses draw on. RenderingBuilder chooses a concrete
 * renderer from a type string, and librariesFor reports the libraries each type needs. Options are
 * kept in sync with the options manager: addOption loads saved values and applyOption saves them
 * and fires the start listener. Parcelling carries options, page size, margins and the options
 * manager only. Context, listeners and error reporter must be set again after unparcelling.
 * collectGarbage and createDefaultPaint are shared helpers used during drawing.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.IOptionsManager;
import com.torrofen.printhand.rendering.options.OptionFactory;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.Library;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class to work with page rendering
 */
public abstract class RenderingV2 implements Parcelable {
	
	/**
	 * Renderer type key, the same string RenderingBuilder switches on; returned by getName2.
	 */
	protected String name;
	
	protected Context context;
	
	/**
	 * May be null until a subclass or the parcel constructor creates it; setContext, removeOption
	 * and hasOption check for null, but addOption does not.
	 */
	protected ArrayList<Option> options;
	
	protected int pageWidth;
	
	protected int pageHeight;
	
	/**
	 * Set through setPageLayout and carried through parcelling along with the page size.
	 */
	protected Rect pageMargins;
	
	/**
	 * Fired by applyOption after an option value is saved.
	 */
	protected StateListener startListener;
	
	protected StateListener finishListener;
	
	/**
	 * Used by subclasses to report failures.
	 */
	protected ErrorReporter errorReporter;
	
	protected IOptionsManager optionsManager;

	public static class RenderingBuilder {

		private String rendererType;
		private String firstArgument;
		private String secondArgument;
		private String thirdArgument;
		private String fourthArgument;

		public RenderingBuilder() {}

		public RenderingBuilder setRendererType(String rendererType) {
			this.rendererType = rendererType;
			return this;
		}

		public RenderingBuilder setFirstArgument(String firstArgument) {
			this.firstArgument = firstArgument;
			return this;
		}

		public RenderingBuilder setSecondArgument(String secondArgument) {
			this.secondArgument = secondArgument;
			return this;
		}

		public RenderingBuilder setThirdArgument(String thirdArgument) {
			this.thirdArgument = thirdArgument;
			return this;
		}

		public RenderingBuilder setFourthArgument(String fourthArgument) {
			this.fourthArgument = fourthArgument;
			return this;
		}

		public RenderingV2 build() {
			RenderingV2 rendering = null;
			// A null rendererType throws NullPointerException from the string switch; an unknown
			// type returns null.
			switch (rendererType) {
				case "k2render":
					rendering = new RenderingK2RenderV2(firstArgument, secondArgument, thirdArgument, fourthArgument);
					break;
				case "testpage":
					// The test page takes no arguments, so the four argument strings are ignored
					// for this type.
					rendering = new RenderingTestPageV2();
					break;
			}
			return rendering;
		}

	}
	
	/**
	 * Returns a new list each call: the two k2render libraries for "k2render", empty for any other
	 * name, including null.
	 */
	public static List<Library> librariesFor(String rendererName) {
		List<Library> libraries = new ArrayList<Library>();
		if ("k2render".equals(rendererName)) {
			libraries.add(RenderingK2RenderV2.k2renderLibrary);
			libraries.add(RenderingK2RenderV2.extraFontsLibrary);
		}
		return libraries;
	}

	public interface StateListener {
		void onStateChanged();
	}
	
	public interface RenderCallback {
		void onProgress(int pageNumber);
		void onRenderDone();
		void onLibrariesLoaded(Library[] libraries);
		void onMessage(String... text);
	}
	
	/**
	 * Pushes the context into every existing option and into the options manager. Options added
	 * later get it through OptionFactory in addOption.
	 */
	public void setContext(Context context) {
		this.context = context;
		if (options != null) {
			for (Option o : options) {
				o.setContext(context);
			}
		}
		if (optionsManager != null) {
			optionsManager.setContext(context);
		}
	}

	public void setListeners(final StateListener startListener, final StateListener finishListener) {
		this.startListener = startListener;
		this.finishListener = finishListener;
	}
	
	public void setErrorReporter(ErrorReporter errorReporter) {
		this.errorReporter = errorReporter;
	}
	
	public void setPageLayout(int pageWidth, int pageHeight, Rect pageMargins) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.pageMargins = pageMargins;
	}

	public void setOptionsManager(final IOptionsManager optionsManager) {
		this.optionsManager = optionsManager;
	}
	
	public abstract void startRender(RenderCallback renderCallback, boolean convertPdf);

	public abstract void setSourceName(String sourceName);

	public abstract int getPageCount();

	public abstract void setTargetName(String targetName);

	public abstract Library[] getLibraries();

	public abstract Pair<Integer, Integer> getPageDimensions(int pageNum, int dbDPI);

	public abstract PageRenderer createPageRenderer(int pageNum, int dbDPI, int imageWidth, int imageHeight);

	public abstract PageRenderer createPreviewRenderer(int dbDPI, int imageWidth, int imageHeight, int imageOrientation, int defaultOption);

	public abstract void release();
	
	public String getName2() {
		return name;
	}
	
	public List<Option> getOptions() {
		return options;
	}

	/**
	 * Needs optionsManager and startListener set. The value is saved before the listener fires, so
	 * a re-render sees the new value.
	 */
	public void applyOption(Option option, int value) {
		option.setValueIndex(value);
		optionsManager.saveOption(option);
		startListener.onStateChanged();
	}

	/**
	 * Removes only the first option whose id matches and reports whether one was found.
	 */
	protected boolean removeOption(String name) {
		if (options != null) {
			for (Iterator<Option> it = options.iterator(); it.hasNext();) {
				Option option = it.next();
				if (option.getId().equals(name)) {
					it.remove();
					return true;
				}
			}			
		}
		return false;
	}
	
	protected boolean hasOption(String name) {
		if (options != null) {
			for (Option option : options) {
				if (option.getId().equals(name)) {
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Requires options, context and optionsManager to be set. With no saved value the option falls
	 * back to index 0; otherwise the saved string is applied.
	 */
	protected void addOption(String name) {
		Option option = OptionFactory.createOption(name, context);
		String value = optionsManager.getSavedValue(option);
		if (value == null) {
			// set default value
			option.setValueIndex(0);
		} else {
			option.setValue(value);
		}
		options.add(option);
	}
	
	/* ##################################
	 * Utils
	 * ################################## */
	
	public static void collectGarbage() {
		// The reflective VMRuntime calls are skipped on runtimes without that class; the standard
		// gc and finalization calls below always run. The two sleeps block the caller for at least
		// 200 ms.
		Class cl = null;
		try {
			cl = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
			;
		}

		if (cl != null) {
			try {
				Method m = cl.getMethod("getRuntime");
				Object o = m.invoke(null);

				m = cl.getMethod("gcSoftReferences");
				m.invoke(o);

				m = cl.getMethod("runFinalizationSync");
				m.invoke(o);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.gc();
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.gc();
	}
	
	protected static Paint createDefaultPaint() {
		// Anti-aliasing and dithering are off, while bitmap filtering is on so scaled images are
		// smoothed.
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setLinearText(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		return paint;
	}

	// ---------------------------------------------------------------------
	// Parcelable
	// ---------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads these fields back in exactly this order, so the two must
		// change together.
		dest.writeList(options);
		dest.writeInt(pageWidth);
		dest.writeInt(pageHeight);
		dest.writeParcelable(pageMargins, flags);
		dest.writeParcelable(optionsManager, flags);
	}

	public RenderingV2() {
	}

	protected RenderingV2(Parcel in) {
		options = new ArrayList<Option>();
		// The options list is always created here, so an unparcelled renderer has a non-null,
		// possibly empty, list.
		in.readList(options, getClass().getClassLoader());
		this.pageWidth = in.readInt();
		this.pageHeight = in.readInt();
		this.pageMargins = in.readParcelable(Rect.class.getClassLoader());
		this.optionsManager = in.readParcelable(IOptionsManager.class.getClassLoader());
	}

}
