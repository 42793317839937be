/*
 * Fills a settings list with downloadable libraries for LibraryAdapter. Three entries are always
 * added (render, extra fonts and PDF), then driver libraries and SANE scan drivers when their
 * feature flags are on. Each library's size is read by LibrarySize from an integer resource named
 * from the library key and, for native libraries, the device architecture.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.LibraryStrings;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.FeatureFlags;
import com.torrofen.printhand.ui.widget.LibraryAdapter;
import com.torrofen.printhand.ui.widget.LibraryEntry;
import com.torrofen.printservice.internaldrivers.SaneDriver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LibrariesFragment extends SettingsPageFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is itself the ListView; it is kept so the adapter can be set once the
		// activity exists.
		listView = (ListView) inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		List<LibraryEntry> libraryList = new ArrayList<LibraryEntry>();		
		
		// "lib_k2render" becomes "k2render", so LibrarySize looks up "size_k2render_" followed by
		// the architecture.
		String libName1 = "lib_k2render".replace("lib_", "");
		LibrarySize librarySize1 = new LibrarySize(libName1, PrintHand.getArchitecture(PrintHand.getContext(), true, false));
		libraryList.add(new LibraryEntry("lib_k2render|1.25|libk2renderJNI.so", getString(R.string.settings_button_library_render), librarySize1.size, librarySize1.large, true, getActivity()));
		
		String libName2 = "lib_extra_fonts".replace("lib_", "");
		// A null architecture leaves off the suffix, so the resource looked up is
		// "size_extra_fonts".
		LibrarySize librarySize2 = new LibrarySize(libName2, null);
		libraryList.add(new LibraryEntry("lib_extra_fonts|1.0.1", getString(R.string.settings_button_library_fonts), librarySize2.size, librarySize2.large, false, getActivity()));
		
		String libName3 = ActivityPreviewFilesPDF.pdfLibName.replace("lib_", "");
		LibrarySize librarySize3 = new LibrarySize(libName3, PrintHand.getArchitecture(PrintHand.getContext(), true, false));
		libraryList.add(new LibraryEntry(ActivityPreviewFilesPDF.pdfLibName + "|" + ActivityPreviewFilesPDF.pdfLibVersion + "|libpdfrenderJNI.so", getString(R.string.advanced_parameter_pdf_render_lib) + " " + "(Pdfium)", librarySize3.size, librarySize3.large, true, getActivity()));
		
		if(FeatureFlags.isDriverLibrariesEnabled()) {
			for (String libUrl : PrintHand.printService.getDrvLibsList()) {
				// Each libUrl must hold a "|" and a "_" in its first field; for example,
				// "lib_abc|2.0|libabc.so" gives libName "lib_abc|2.0" and libKey "abc".
				String libName = libUrl.substring(0, libUrl.lastIndexOf("|"));
				String libKey = libUrl.split("\\|")[0].split("_")[1];
				LibrarySize librarySize = new LibrarySize(libKey, PrintHand.getArchitecture(PrintHand.getContext(), false, true));
				try {
					// The string resource id is read by reflection from a LibraryStrings field
					// named after the key; if that fails, the raw key stays as the label.
					Field field = LibraryStrings.class.getField("settings_button_library_" + libKey);
					libKey = getResources().getString(field.getInt(null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				libraryList.add(new LibraryEntry(libName, libKey, librarySize.size, librarySize.large, true, getActivity()));
			}
		}

		if(FeatureFlags.isScanEnabled()) {
			try {
				for (SaneDriver driver : SaneDriver.loadAll(getActivity())) {
					// The entry name packs the library, key and printer name behind a "SANE"
					// prefix, separated by "|".
					String name = "SANE|" + driver.getLibName() + "|" + driver.getKey() + "|" + driver.getPrinterName();
					String label = String.format(getResources().getString(driver.isBasic() ? R.string.label_scan_library : R.string.label_scan_driver), driver.getLibName());
					libraryList.add(new LibraryEntry(name, label, driver.getSize(), false, true, getActivity()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		listView.setAdapter(new LibraryAdapter((ActivityBase)getActivity(), libraryList));
	}
	
	/**
	 * Turns a size resource into a display number: the value is divided by 1024, and if the result
	 * is over 1024 it is divided again and marked large. For example, 3145728 gives 3072, then 3.0
	 * with large true, and 512000 gives 500.0 with large false.
	 */
	private class LibrarySize {
		
		final double size;
		final boolean large;

		LibrarySize(String name, String architecture) {
			StringBuilder sb = new StringBuilder();
			sb.append("size_").append(name);
			if (!TextUtils.isEmpty(architecture)) {
				sb.append("_").append(architecture);
			}

			int sizeInt = 0;
			try {
				// A missing resource makes getInteger throw; the exception is caught, so the size
				// stays 0.
				int sizeId = getResources().getIdentifier(sb.toString(), "integer", getActivity().getPackageName());
				sizeInt = getResources().getInteger(sizeId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			double sizeDouble = sizeInt;
			sizeDouble = sizeDouble / 1024;

			large = sizeDouble > 1024 ? true : false;
			size = large ? sizeDouble / 1024 : sizeDouble;
		}
	}
	
}
