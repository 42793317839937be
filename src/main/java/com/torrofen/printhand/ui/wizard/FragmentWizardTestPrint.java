/*
 * Offers to skip or print a one-page test image, then passes this step's value on to the result
 * step. print() checks that the printer's Wi-Fi or Bluetooth link is on, builds an IPage and
 * starts the job with printCallback. The callback turns each progress event into a coded message
 * for handler, which drives the activity's status dialog and, when the job ends, opens
 * "print_result". The page is drawn either as one Picture or as bitmap bands. The band path keeps
 * a source row between calls, so bands must be requested from the top down.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPreview;
import com.torrofen.printhand.ui.FragmentOptions;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;

import java.util.Vector;

public class FragmentWizardTestPrint extends FragmentWizard {

	protected View buttonSkip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);
		
		textStep.setText("#4.3");
		
		final RadioButton radio_button_skip = (RadioButton) root.findViewById(R.id.skip);
		final RadioButton radio_button_print_test = (RadioButton) root.findViewById(R.id.print_test);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (radio_button_skip.isChecked()) {
					mActivity.showWizardStep("finish");
				} else if (radio_button_print_test.isChecked()) {
					print();
				} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

    	FragmentOptions options = (FragmentOptions) getFragmentManager().findFragmentById(R.id.options);
    	// Puts a new options panel for the wizard's image context into R.id.options, through the
    	// parent fragment manager. commitAllowingStateLoss lets the swap go ahead even after the
    	// activity's state has been saved.
    	FragmentOptions newOptions = FragmentOptions.newInstance("wizard", null, ContextType.IMAGES);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.options, newOptions);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();

		return root;
	}
	
	/**
	 * Codes: 0 closes the dialog; 1 opens it with the processing label; 2 closes it and opens
	 * "print_result"; 3 and 6 show page progress from the bundle; 4 and 5 mark the job as starting
	 * or finishing. Other codes are ignored. The Handler is bound to the looper of the thread that
	 * builds the fragment.
	 */
	private Handler handler = new Handler () {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mActivity.stopStatusDialog();
				break;
			case 1:
				mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
				break;
			case 2:
				mActivity.stopStatusDialog();
				mActivity.showWizardStep("print_result", getValue());
				break;
			case 3:
				mActivity.updateStatusDialog(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
				break;
			case 4:
				mActivity.updateStatusDialogPrintJob(true);
				break;
			case 5:
				mActivity.updateStatusDialogPrintJob(false);
				break;
			case 6:
				mActivity.updateStatusDialogPreparePage(msg.getData().getInt("pageNum"));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Each callback only posts a message, so the dialog is updated on the handler's thread, not
	 * the one the printer calls back on.
	 */
	private IPrintCallback printCallback = new IPrintCallback() {
		@Override
		public void start() {
			handler.sendEmptyMessage(1);
		}
		@Override
		public void startingPrintJob() {
			handler.sendEmptyMessage(4);
		}
		@Override
		public void preparePage(int pageNum) {
			Message msg = handler.obtainMessage();
			
			Bundle b = new Bundle();
			// The dialog gets pageNum + 1, so a callback for page 0 is shown as page 1.
			b.putInt("pageNum", pageNum + 1);
			
			msg.setData(b);
			msg.what = 6;
			handler.sendMessage(msg);
		}
		@Override
		public void sendingPage(int pageNum, int progress) {
			try {
				Message msg = handler.obtainMessage();
				
				Bundle b = new Bundle();
				b.putInt("pageNum", pageNum + 1);
				b.putInt("percent", progress);
				
				msg.setData(b);
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
		}
		@Override
		public boolean needCancel() {
			return false;
		}
		@Override
		public void finishingPrintJob() {
			handler.sendEmptyMessage(5);
		}
		@Override
		public void finish(Result result, int pagesCount, int pagesPrinted) {
			// The result and the page counts are dropped, so any finish, failed or not, leads to
			// the result step, where the user judges the page.
			handler.sendEmptyMessage(2);
		}
	};

	private void print() {
		IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		
		// When the link is off, the check has already shown its dialog and nothing prints, so the
		// user has to press Next again.
		if (printer != null && isPrinterConnectionActivated(printer.getType())) {			
			Vector<IPage> pages = new Vector<IPage>(1);			
			pages.add(createTestPage());
			printer.print("PH test page", pages, 1, printCallback);
		}
	}
	
	protected IPage createTestPage() {
    	return new IPage() {
            // Source row of the test image where the previous band ended. Only getBitmapFragment
            // reads or writes it.
            private float i_top;
            
			@Override
			public Picture getPicture() {
				int pageWidth = ActivityPreview.defaultPaperWidthPt;
		        int pageHeight = ActivityPreview.defaultPaperHeigthPt;
		        
		        Bitmap bmp = Kernel.getImageService().getTestImage();
		        
		    	int m = 75;
		    	int p_width = pageWidth;
		    	int p_height = pageHeight;
		    	IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		    	if (printer != null) {
		    		try {				
		    			// The paper size in points is scaled to 300 dpi pixels, so 612 pt becomes
		    			// 2550. The default size, unscaled, is used only when there is no printer.
		    			p_width = printer.getContext().getPaperWidth() * 300 / 72;
		    			p_height = printer.getContext().getPaperHeight() * 300 / 72;
		    		} catch (Exception e) {
		    			UEH.reportThrowable(e);
		    			e.printStackTrace();
		    		}
		    	}
		    	
		    	int image_width = 0;
		    	int image_height = 0;
		    	if (bmp != null) {
		    		image_width = bmp.getWidth();
		    		image_height = bmp.getHeight();
		    	}
		    	// filling drawing rect
		    	int f_width = image_width;
		    	int f_height = image_height;
		    	// Trims the source width by the gap between the image width scaled to the frame
		    	// height and the frame width, kept even by /2*2. With the frame equal to a
		    	// 1200x800 image, r_width is 1200 and d is 0, so nothing is trimmed.
		    	if (f_width > f_height && (double) f_width/f_height <= (double) image_width/image_height) {
		    		int r_width = image_width * f_height / image_height;
		    		int d = r_width - f_width;
		    		image_width = image_width - (d * image_height / f_height / 2 * 2);
		    	} else if (f_width <= f_height && (double) f_width/f_height <= (double) image_width/image_height) {
		    		int r_width = image_width * f_height / image_height;
		    		int d = r_width - f_width;
		    		image_width = image_width - (d * image_height / f_height / 2 * 2);
		    	} else {
		    		int r_height = image_height * f_width / image_width;
		    		int d = r_height - f_height;
		    		image_height = image_height - (d * image_width / f_width / 2 * 2);
		    	}
		    	// center rect
		    	int f_x = f_width - (p_width - 2 * m);
		    	if (f_x < 0) {
		    		f_x = 0;
		    	} else {
		    		f_x = -f_x / 2;
		    	}
		    	int f_y = f_height - (p_height - 2 * m);
		    	if (f_y < 0) {
		    		f_y = 0;
		    	} else {
		    		f_y = -f_y / 2;
		    	}

		    	Picture page = new Picture();
		    	Paint p = ActivityPreview.newPaint();
		    	Canvas canvas = page.beginRecording(p_width, p_height);
		    	canvas.drawColor(Color.WHITE);
		    	canvas.save();
		    	canvas.drawBitmap(bmp, new Rect(0, 0, image_width, image_height), new Rect(m + f_x, m + f_y, m + f_x + f_width, m + f_y + f_height), p);
		    	canvas.restore();
		    	
		    	// paint around
		    	Paint rp = ActivityPreview.newPaint();
		    	rp.setColor(Color.WHITE);
		    	rp.setStyle(Paint.Style.FILL);
		    	canvas.drawRect(new Rect(0, 0, p_width, m), rp);
		    	canvas.drawRect(new Rect(0, p_height - m, p_width, p_height), rp);
		    	canvas.drawRect(new Rect(0, 0, m, p_height), rp);
		    	canvas.drawRect(new Rect(p_width - m, 0, p_width, p_height), rp);
		    	
		    	page.endRecording();
		    	
				return page;
			}
			
			// Draws one rectangle of the page into a new white bitmap of that size, at the
			// printer's resolution. If the printer context can't be read, it falls back to 300 dpi
			// and the default size. The margin is a quarter of the horizontal dpi, and the image
			// is centred as in getPicture but without the border bands.
			public Bitmap getBitmapFragment(Rect fragmentP) {		
		        Rect fragment = new Rect(fragmentP);

		        Bitmap xbmp = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
		        
		        int pageWidth = ActivityPreview.defaultPaperWidthPt;
		        int pageHeight = ActivityPreview.defaultPaperHeigthPt;
		        int x_dpi = 300;
		        Bitmap bmp = Kernel.getImageService().getTestImage();
		    	
		        int m = x_dpi / 4;
		    	int p_width = pageWidth;
		    	int p_height = pageHeight;
		    	IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		    	if (printer != null) {
		    		try {
		    			x_dpi = printer.getContext().getHResolution();
		    			int y_dpi = printer.getContext().getVResolution();
		    			p_width = printer.getContext().getPaperWidth() * x_dpi / 72;
		    			p_height = printer.getContext().getPaperHeight() * y_dpi / 72;
						m = x_dpi / 4;
		    		} catch (Exception e) {
		    			UEH.reportThrowable(e);
		    			e.printStackTrace();
		    		}
		    	}
		        
		        int image_width = 0;
		        int image_height = 0;
		        if (bmp != null) {
		        	image_width = bmp.getWidth();
		        	image_height = bmp.getHeight();
		        }
		    	
		    	int f_x = image_width - (p_width - m * 2);
		    	if (f_x < 0) {
		    		f_x = 0;
		    	} else {
		    		f_x = -f_x / 2;
		    	}
		    	int f_y = image_height - (p_height - m * 2);
		    	if (f_y < 0) {
		    		f_y = 0;
		    	} else {
		    		f_y = -f_y / 2;
		    	}
	
		        Paint p = ActivityPreview.newPaint();

		        Canvas canvas = new Canvas(xbmp);
		        canvas.drawColor(Color.WHITE);
		        
		        RectF dst = new RectF(m + f_x, m + f_y, m + f_x + image_width, m + f_y + image_height);
		        // Before the intersection, dst has the image's own height, so aspect is 1 for a
		        // non-empty image and source rows map one to one onto page rows.
		        float aspect = (image_height) / dst.height();
		        if (dst.intersect(new RectF(fragment))) {
		        	// A band starting at row 0 resets the offset. With the image top at 75 and
		        	// band 0–1000, source rows are 0–925 and i_top becomes 925. The next band,
		        	// 1000–2000, starts at source row 925.
		        	if (fragment.top == 0) {
		        		i_top = 0;
		        	}
		        	float i_left = 0;
		        	float i_right = image_width;
		        	float i_bottom = i_top + dst.height()*aspect;
		        	RectF source = new RectF(i_left, i_top, i_right, i_bottom);
		        	i_top = i_bottom;
			        // Moves dst into band coordinates, since the origin of xbmp is the band's
			        // top-left corner.
			        dst.offsetTo(dst.left - fragment.left, dst.top - fragment.top);
					Matrix matrix = new Matrix();
			        matrix.setRectToRect(source, dst, Matrix.ScaleToFit.FILL);
		
		    	    canvas.drawBitmap(bmp, matrix, p);
				}
		        
		        return xbmp;
			}
    	};
    }
    
    /**
     * Returns false if the needed link is off, without waiting on the dialog it shows. Printer
     * types other than these four pass unchecked.
     */
    private boolean isPrinterConnectionActivated(int type) {
        boolean activated = true;
        
        // printer types 9, 0 and 10 need Wi-Fi, type 1 needs Bluetooth
        if (((type == 9) || (type == 0) || (type == 10)) && (!Utils.isWifiActivated(mActivity))) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder
				.setMessage(getResources().getString(R.string.label_wifi_required))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
			activated = false;
        }
        
        if ((type == 1) && (!Utils.isBluetoothActivated(mActivity))) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder
				.setMessage(getResources().getString(R.string.label_bluetooth_required))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(PrintHand.getCampaignID().equals("enginasion") ? R.string.button_ok : R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
        	if (!PrintHand.getCampaignID().equals("enginasion")) {
        		builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int id) {
        				startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        			}
        		});
        	}
			AlertDialog alert = builder.create();
			alert.show();
			activated = false;
        }
        
        return activated;
    }

}
