/*
 * Lays text out into a list of recorded Picture pages, each split into columnCount columns of
 * contentRect. Callers run reset first. Then ensureSpace or advanceY detect overflow and set
 * newPageNeeded, so that startPage moves to the next column, or after the last column closes the
 * current Picture and opens a new one. finishPicture closes the final page. The canvas is
 * translated cumulatively as text is placed, and currentY tracks the scaled offset from the
 * current column's top, so every move must update both.
 */
package com.torrofen.printhand.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.crash.CrashReporter;
import com.torrofen.printhand.DrawPaint;

import java.util.Vector;

public abstract class PagedPrintLayout {

	protected int pageWidth;
	protected int pageHeight;
	protected int columnIndex = -1;
	protected float scale;
	protected float currentY;
	protected int columnCount;
	protected Picture picture;
	protected Canvas canvas;
	protected boolean newPageNeeded;
	protected Rect contentRect;
	protected float availableWidth = 0;
	/**
	 * Used as absolute page coordinates: right and bottom are positions where the outer bands
	 * begin, not widths.
	 */
	private Rect margins;
	boolean fillMarginsEnabled;

	private Vector<Picture> pictures;

	public PagedPrintLayout(
			int ph, int pw, int colCount, Rect contentRect, float scale, Rect margins, boolean fillMarginsEnabled) {
		this.pageWidth = pw;
		this.pageHeight = ph;
		this.columnCount = colCount;
		this.contentRect = contentRect;
		this.scale = scale;
		this.margins = margins;
		this.fillMarginsEnabled = fillMarginsEnabled;
	}

	/**
	 * Paints white over the four bands outside margins, hiding anything drawn past them; callers
	 * run it after canvas.restore, so the bands use page coordinates.
	 */
	private void fillMargins() {
		Paint paint = new DrawPaint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);

		canvas.drawRect(new RectF(0, 0, pageWidth, margins.top), paint);
		canvas.drawRect(new RectF(0, margins.bottom, pageWidth, pageHeight), paint);
		canvas.drawRect(new RectF(0, 0, margins.left, pageHeight), paint);
		canvas.drawRect(new RectF(margins.right, 0, pageWidth, pageHeight), paint);
	}

	/**
	 * Needed once after the last drawing, since startPage closes a page only when it opens the
	 * next one; reset must have created the list first.
	 */
	protected void finishPicture() {
		if (picture != null) {
			canvas.restore();
			if (fillMarginsEnabled) fillMargins();
			picture.endRecording();
			pictures.add(picture);
		}
	}

	public Vector<Picture> getPictures() {
		return pictures;
	}

	/**
	 * Must run before layout: columnIndex -1 with newPageNeeded makes the first startPage open
	 * column 0 on a new Picture.
	 */
	protected void reset() {
		picture = null;
		canvas = null;
		columnIndex = -1;
		newPageNeeded = true;
		currentY = 0;
		pictures = new Vector<Picture>();
	}

	protected void startPage() {
		if (newPageNeeded) {
			newPageNeeded = false;
			// Step to the next column, using integer division of the content width; the Y move of
			// -currentY returns to the top of the content.
			float newCoordX = contentRect.width() / columnCount;
			float newCoordY = -currentY;
			columnIndex = (columnIndex + 1) % columnCount; 
			
			if (columnIndex == 0) {
				newCoordX = contentRect.left;
				newCoordY = contentRect.top;
				if (picture != null) {
					canvas.restore();
					if (fillMarginsEnabled) fillMargins();
					picture.endRecording();
					pictures.add(picture);
				}
				picture = new Picture();
	    		canvas = picture.beginRecording(pageWidth, pageHeight);
	    		canvas.save();
	    		canvas.drawColor(Color.WHITE);
			}
			
			// All columns but the last leave a gutter of 55 scaled units. For example, with width
			// 1000, two columns and scale 1, column 0 gets 445 and column 1 gets 500.
			availableWidth = contentRect.width() / columnCount -
					(columnIndex == columnCount - 1 ? 0 : 5.5f * 10 * scale);
			canvas.translate(newCoordX, newCoordY);
			currentY = 0;
		}
	}
	
	protected void fillRect(int color, int left, int top, int right, int bottom) {
		Paint paint = new DrawPaint();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		canvas.drawRect(new Rect(left, top, right, bottom), paint);
	}

	/**
	 * Follows the same wrapping as drawWrappedText without drawing, adding fontSize per line, so
	 * the result is a height rather than a line count. Breaks are tried at spaces, newlines and
	 * the last character. labelWidth always reduces the usable width, and indent reduces it only
	 * while lastSpace is 0.
	 */
	protected int measureLines(String text, int fontSize, boolean bold, float indent, int labelWidth) {
		String textWithoutTabs = text.replace("\r\n", "\n").replace("\t", " ");
		int visibleLines = 0;
		int lastSpace = 0;
		// measure text
		Paint paint = new DrawPaint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(fontSize * scale);
		float x = indent;
		float[] floats = new float[textWithoutTabs.length()];
		paint.getTextWidths(textWithoutTabs, 0, textWithoutTabs.length(), floats);
		float lastSpaceX = indent;
		for (int j = 0; j < floats.length; j++) {
			x += floats[j];
			if (textWithoutTabs.charAt(j) == ' '
				|| textWithoutTabs.charAt(j) == '\n'
				|| j == floats.length - 1
				) {
				float printWidth = availableWidth - labelWidth * scale - (lastSpace == 0 ? indent : 0);
				if (x < printWidth) {
					// line could have more characters
					lastSpace = j + 1;
					lastSpaceX = x;
					if (textWithoutTabs.charAt(j) == '\n'
							|| j == floats.length - 1
							) {
						// cut
						visibleLines += fontSize;
						x = 0;
						lastSpaceX = 0;
					}
				} else {
					// line is full
					if (lastSpaceX == 0) {
						// wow! that's very long word!
						// let's cut it better
						float wordWidth = 0;
						// No break point fits on this line, so the word is split. Characters are
						// added until printWidth is reached, the last is dropped if it overshoots,
						// and scanning resumes just after the cut.
						do {
							wordWidth += floats[lastSpace];
							lastSpace++;
						} while (lastSpace < floats.length && wordWidth < printWidth);
						if (wordWidth > printWidth) {
							lastSpace--;
							wordWidth -= floats[lastSpace];
						}
						visibleLines += fontSize;
						j = lastSpace - 1;
						lastSpace = j + 1;
						x = wordWidth;
					} else {
						// A break point fits, so the line ends there and scanning restarts after
						// it with x back at zero.
						visibleLines += fontSize;
						j = lastSpace - 1;
						x = lastSpaceX = 0;
					}
				}
			}
		}
		return visibleLines;
	}
	
	/**
	 * Draws with the same wrapping as measureLines. Each segment becomes a text path placed at
	 * lastSpaceX plus the scaled labelWidth, with the scaled maxLines value as its y. Each line
	 * moves down fontSize, switching column or page when it would overflow. Afterward it pads to
	 * minHeight when the text was shorter, otherwise it adds a 10-unit gap.
	 */
	protected void drawWrappedText(
			String text, int fontSize, boolean bold, float indent, int labelWidth, int maxLines, int minHeight, Paint paint
			) {
		String textWithoutTabs = text.replace("\r\n", "\n").replace("\t", " ");
		int visibleLines = 0;
		int lastSpace = 0;
		// measure text
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextSize(fontSize * scale);
		float x = indent;
		float[] floats = new float[textWithoutTabs.length()];
		paint.getTextWidths(textWithoutTabs, 0, textWithoutTabs.length(), floats);
		float lastSpaceX = indent;
		if (ensureSpace(0, fontSize)) startPage();
		for (int j = 0; j < floats.length; j++) {
			x += floats[j];
			if (textWithoutTabs.charAt(j) == ' '
				|| textWithoutTabs.charAt(j) == '\n'
				|| j == floats.length - 1
				) {
				float printWidth = availableWidth - labelWidth * scale - (lastSpace == 0 ? indent : 0);
				if (x < printWidth) {
					// line could have more characters
					if (ensureSpace(0, fontSize)) startPage();
					Path path = new Path();
					try {
						paint.getTextPath(textWithoutTabs, lastSpace, j + (textWithoutTabs.charAt(j) != '\n' && j != floats.length ? 1 : 0)
								, lastSpaceX + labelWidth * scale, maxLines * scale, path);
					} catch (StringIndexOutOfBoundsException e) {
						// The details are reported and the path stays empty, so nothing is drawn
						// for this segment.
						CrashReporter.reportExceptionWithInfo(e, textWithoutTabs + " startIndex: " + lastSpace + " i: " + j + " printWidth: " + printWidth);
					}
					canvas.drawPath(path, paint);
					lastSpace = j + 1;
					lastSpaceX = x;
					if (textWithoutTabs.charAt(j) == '\n'
							|| j == floats.length - 1
							) {
						// cut
						advanceY(fontSize);
						visibleLines += fontSize;
						x = 0;
						lastSpaceX = 0;
					}
				} else {
					// line is full
					x = 0;
					// Zero after a line cut, or at the start when there is no indent.
					if (lastSpaceX == 0) {
						if (ensureSpace(0, fontSize)) startPage();
						// wow! that's very long word!
						// let's cut it better
						int end = lastSpace;
						do {
							x += floats[end];
							end++;
						} while (end < floats.length && x < printWidth);
						if (x > printWidth) {
							end--;
							x -= floats[end];
						}
						Path path = new Path();
						paint.getTextPath(textWithoutTabs, lastSpace, end, labelWidth * scale, maxLines * scale, path);
						canvas.drawPath(path, paint);
						advanceY(fontSize);
						visibleLines += fontSize;
						j = end - 1;
						lastSpace = j + 1;
					} else {
						advanceY(fontSize);
						j = lastSpace - 1;
						visibleLines += fontSize;
						x = lastSpaceX = 0;
					}
				}
			}
		}
		if (visibleLines < minHeight) {
			canvas.translate(0, (minHeight - visibleLines) * scale);
			currentY += (minHeight - visibleLines) * scale;
		} else {
			canvas.translate(0, 10 * scale);
			currentY += scale * 10;
		}
	}

	/**
	 * Moves down by newCoord only when the column already holds something, so a column never
	 * starts with a gap, then checks whether minHeight more fits. With content height 1000,
	 * currentY 980, minHeight 30 and scale 1, it flags a new page and returns true; the caller
	 * then opens it with startPage.
	 */
	protected boolean ensureSpace(int newCoord, int minHeight) {
		if (currentY > 0) {
			canvas.translate(0, newCoord * scale);
			currentY += newCoord * scale;
		}
		if (currentY + minHeight * scale > contentRect.height()) {
			newPageNeeded = true;
			return true;
		}
		return false;
	}

	/**
	 * If the line would pass the content height, the next column or page opens and its top becomes
	 * the new line position.
	 */
	private void advanceY(int newCoordY) {
		if (currentY + newCoordY * scale > contentRect.height()) {
			newPageNeeded = true;
			startPage();
		} else {
			canvas.translate(0, newCoordY * scale);
			currentY += newCoordY * scale;
		}
	}

}
