// Stand-in for the Star Micronics StarIO SDK printer status (the fields the app reads).
package com.starmicronics.stario;

public class StarPrinterStatus {
	public boolean offline;
	public boolean coverOpen;
	public boolean receiptPaperEmpty;
}
