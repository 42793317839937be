package com.torrofen.printservice.core.printerparameters;

import android.graphics.Rect;

import com.torrofen.printservice.DriverConfig;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The options of a driver for one kind of content (documents, images or the default), and the
 * page geometry they give: the selected "paper" value gives the sheet and its image area in
 * points, the selected "printoutmode" value gives the resolution as "HxV" (or one number for
 * both) in dots per inch.
 */
public class ParameterSet implements DriverConfig, Serializable {
	public static final String PAPER = "paper";
	public static final String PRINTOUTMODE = "printoutmode";

	/**
	 * The resolution when the print-out mode names none.
	 */
	private static final int DEFAULT_RESOLUTION = 100;

	/**
	 * Order of addition is kept, and setValue(int, int) indexes into it.
	 */
	private final List<ListParameter> parameters = new ArrayList<ListParameter>();

	public ParameterSet() {
	}

	/**
	 * Adds an option; an option with the same id is replaced in place.
	 */
	public void addParameter(ListParameter parameter) {
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).getId().equals(parameter.getId())) {
				// Replacing keeps the option's position, so existing indexes stay valid.
				parameters.set(i, parameter);
				return;
			}
		}
		parameters.add(parameter);
	}

	@Override
	public List<Option> getOptions() {
		// The list is a copy, but the options in it are shared.
		return new ArrayList<Option>(parameters);
	}

	public ListParameter getParameter(String id) {
		for (ListParameter parameter : parameters) {
			if (parameter.getId().equals(id)) {
				return parameter;
			}
		}
		return null;
	}

	public ListParameter getOption(String id) {
		return getParameter(id);
	}

	public ListParameter getListParameter(String id) {
		return getParameter(id);
	}

	public ListParameter getPaper() {
		return getParameter(PAPER);
	}

	public ListParameter getPaperParameter() {
		return getPaper();
	}

	public ListParameter getPaperSizeParameter() {
		return getPaper();
	}

	/**
	 * Selects value number value of option number key, as the driver's setting (not a choice of
	 * the user).
	 */
	public void setValue(int key, int value) {
		// An index out of range throws; the chosen value always comes from the option's own list.
		ListParameter parameter = parameters.get(key);
		parameter.setValue(parameter.getValuesList().get(value), false);
	}

	private PaperSizeParameter currentPaper() {
		ListParameter paper = getPaper();
		// The cast needs the selected paper value to be a PaperSizeParameter.
		return paper == null ? null : (PaperSizeParameter) paper.getValue();
	}

	@Override
	public int getPaperWidth() {
		// Needs a "paper" option with a value.
		return currentPaper().width;
	}

	@Override
	public int getPaperHeight() {
		return currentPaper().height;
	}

	@Override
	public Rect getImageArea() {
		Rect area = currentPaper().imageArea;
		// Returns a copy, so callers can change the Rect without altering the paper.
		return new Rect(area.left, area.top, area.right, area.bottom);
	}

	@Override
	public int getHResolution() {
		String[] resolution = resolution();
		return resolution == null ? DEFAULT_RESOLUTION : Integer.parseInt(resolution[0].trim());
	}

	@Override
	public int getVResolution() {
		String[] resolution = resolution();
		// With a single number, the last index is 0, so both resolutions are the same.
		return resolution == null ? DEFAULT_RESOLUTION : Integer.parseInt(resolution[resolution.length - 1].trim());
	}

	/**
	 * The "HxV" text of the selected print-out mode split in two (or one part), or null.
	 */
	private String[] resolution() {
		ListParameter mode = getParameter(PRINTOUTMODE);
		Parameter value = mode == null ? null : mode.getValue();
		if (!(value instanceof PrintoutModeParameter)) {
			return null;
		}
		// The resolution text is read from the value's displayName.
		String text = ((PrintoutModeParameter) value).displayName;
		// Spaces are allowed: "300 x 600" splits into "300 " and " 600", which are trimmed later.
		// An uppercase X or any other text gives null, and so 100 dpi.
		if (text == null || !text.matches("\\s*\\d+\\s*(x\\s*\\d+\\s*)?")) {
			return null;
		}
		return text.split("x");
	}
}
