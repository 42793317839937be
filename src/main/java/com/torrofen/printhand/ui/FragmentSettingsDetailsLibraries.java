/*
 * Builds the list of installable libraries shown on a settings detail screen. onCreateView
 * inflates a layout whose root is the ListView. onActivityCreated then fills `libraries` with one
 * Library per category that SettingsManager allows: the rendering library, extra fonts, each print
 * driver library and each scan driver pack. Sizes come from integer resources through
 * getLibSizeKb, and the list goes to a LibrariesAdapter. onActivityCreated relies on mList having
 * been set by onCreateView.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.SettingsManager;
import com.torrofen.printhand.ui.widget.LibrariesAdapter;
import com.torrofen.printhand.ui.widget.Library;
import com.torrofen.printservice.core.driverpack.DriverPackSANE;
import com.google.android.collect.Lists;

import java.io.IOException;
import java.util.List;

public class FragmentSettingsDetailsLibraries extends FragmentSettingsDetails {

	private ListView mList;
	List<Library> libraries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
		// The layout's root element itself must be a ListView, because the inflated root is cast
		// to one.
		mList = (ListView) root;
		return root;
	}
	
	/**
	 * Looks up the integer resource named "size_<name>" or "size_<name>_<abi>" and returns its
	 * value divided by 1024, so 2048000 gives 2000.0. Any exception while resolving or reading the
	 * resource is printed, and the method returns 0.
	 */
	private double getLibSizeKb(String name, String abi) {
		StringBuilder sb = new StringBuilder();
		sb.append("size_").append(name);
		// A null or empty abi drops the suffix, so the fonts entry reads "size_extra_fonts".
		if (abi != null && !abi.equals("")) {
			sb.append("_").append(abi);
		}
		
		double res = 0;
		int size;
		try {
			int sizeId = getResources().getIdentifier(sb.toString(), "integer", getActivity().getPackageName());
			size = getResources().getInteger(sizeId);
			res = size / 1024.;
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return res;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		libraries = Lists.newArrayList();

		if (SettingsManager.isRenderingLibraryManageAvailable()) {
			double size = getLibSizeKb("k2render", PrintHand.getCPUABI(PrintHand.getContext(), true, false));
			boolean inMb = false;
			// Sizes above 1024 KB are converted to MB and flagged, so 3072 becomes 3.0 with inMb
			// true. Exactly 1024 stays in KB.
			if (size > 1024) {
				size /= 1024.;
				inMb = true;
			}
			libraries.add(new Library("lib_k2render|1.21|libk2renderJNI.so",
					getString(R.string.settings_button_library_render),
					size, inMb, true, getActivity()));
		}

		if (SettingsManager.isFontsArchiveManageAvailable()) {
			double size = getLibSizeKb("extra_fonts", null);
			boolean inMb = false;
			if (size > 1024) {
				size /= 1024.;
				inMb = true;
			}
			libraries.add(new Library("lib_extra_fonts|1.0.1",
					getString(R.string.settings_button_library_fonts),
					size, inMb, false, getActivity()));
		}

		if (SettingsManager.isPrintLibrariesManageAvailable()) {
			List<String> drvLibsList = PrintHand.printersManager.getDrvLibsList();
			for (String drvLib : drvLibsList) {
				// Each entry must contain "|" and an underscore in its first segment. For
				// "lib_cups|2.0|libx.so", the id keeps everything before the last "|"
				// ("lib_cups|2.0") and the name is "cups".
				String id = drvLib.substring(0, drvLib.lastIndexOf("|"));
				String name = drvLib.split("\\|")[0].split("_")[1];
				double size = getLibSizeKb(name, PrintHand.getCPUABI(PrintHand.getContext(), false, true));
				boolean inMb = false;
				if (size > 1024) {
					size /= 1024.;
					inMb = true;
				}
				try {
					// Reflection looks up the R.string field "settings_button_library_<name>". If
					// there is none, the exception is printed and the short name from the id is
					// shown as the label.
					name = getResources().getString(R.string.class.getField("settings_button_library_" + name).getInt(null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				libraries.add(new Library(id, name, size, inMb, true, getActivity()));
			}
		}

		if (SettingsManager.isScanLibrariesManageAvailable()) {
			try {
				List<DriverPackSANE> dps_list = DriverPackSANE.getAvailableLibs(getActivity());
				for (final DriverPackSANE dpack : dps_list) {
					// Scan pack ids start with "SANE|" and join the public name, driver pack and
					// pack id with "|". The pack's own size is passed unchanged with inMb false.
					final String mid = "SANE|" + dpack.getPublicName() + "|" + dpack.getPrinterDriverPack() + "|" + dpack.getId();
					final String libName = String.format(getResources().getString(dpack.isBasic() ? R.string.label_scan_library : R.string.label_scan_driver), dpack.getPublicName());

					libraries.add(new Library(mid, libName, dpack.getSize(), false, true, getActivity()));
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// The host activity must be an ActivityBase, or this cast fails.
		LibrariesAdapter adapter = new LibrariesAdapter((ActivityBase) getActivity(), libraries);
		mList.setAdapter(adapter);
	}

}
