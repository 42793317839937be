/*
 * Drives a SANE scanner through SaneNative. It reads a fixed subset of device options into a map,
 * lets callers change the cached values, and runs scans or previews on a worker thread.
 * readOptions must succeed first so that options is filled. Each scan opens the device again,
 * commits every cached option, scans into the given files, and posts bitmap, progress and finish
 * messages to mHandler on the main looper, which forwards them to the IScanCallback. The static
 * scanRunning flag refuses a new scan until the worker's finally block or the handler clears it.
 */
package com.torrofen.printservice.core.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.printerparameters.IScannerOptionValue;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.IScanCallback;
import com.torrofen.printservice.core.scan.IScannerOption;
import com.torrofen.printservice.core.scan.ReadOptionsCallback;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanDriverSane extends ScanDriver {
	
	
	
	public class ScanDriverErrorException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
	}
	
	
	/**
	 * For constraint type 1 this returns the id of constraint index 1. For type 2 it parses every
	 * constraint and returns the smallest, as an int when the option type is 1 and as a float
	 * otherwise. Example: int constraints "300","75","150" give "75"; as floats they give "75.0".
	 * Any other constraint type returns null.
	 */
	private static String getMinDPI(SaneOption opt)
	{
		String mindp = null;
		switch (opt.getConstraint_type())
		{
			case 1:
			{
				mindp = opt.getConstraint(1).getId();
			}
			break;
			case 2:
			{
				int type = opt.getType();
				if (type == 1)
				{
					int minInt = Integer.parseInt(opt.getConstraint(0).getId());
					for (int i = 1; i < opt.getConstraintCount(); i++)
					{
						int tempInt = Integer.parseInt(opt.getConstraint(i).getId());
						if(minInt > tempInt) minInt = tempInt;
					}
					mindp = String.valueOf(minInt);
				}
				else
				{
					float minFloat = Float.parseFloat(opt.getConstraint(0).getId());
					for (int i = 1; i < opt.getConstraintCount(); i++)
					{
						float tempFloat = Float.parseFloat(opt.getConstraint(i).getId());
						if(minFloat > tempFloat) minFloat = tempFloat;
					}
					mindp = String.valueOf(minFloat);
				}
			}
			break;
		}
		return mindp;
	}
	
	
	
	String vendor;
	String model;
	private IScanCallback scanHandle = null;
	/**
	 * Static, so one running scan blocks scan and scanPreview on every instance of this class, not
	 * just this one.
	 */
	private static volatile boolean scanRunning = false;
	
	private ScanThread scanThread = null;
	
	volatile ReadOptionsCallback readOptionsCallback;
	Handler mOptionsHandler;
	
	/**
	 * Stays null until readOptionsFunc succeeds, and readOptions resets it to null before each
	 * read.
	 */
	volatile Map<String,SaneOption> options;
	
	int dpi;
	int isPreviewMode;
	int topLeftX;
	int topLeftY;
	int bottomRightX;
	int bottomRightY;
	int mode;
	int depth;
	/**
	 * Set from the resolution option before its value is read, so it is filled even when that read
	 * fails; null when getMinDPI does not handle the constraint type.
	 */
	String minDpi;
	
	private void resetOptionsIndexes()
	{
		dpi          = -1;
		isPreviewMode =-1;
		topLeftX     = -1;
		topLeftY     = -1;
		bottomRightX = -1;
		bottomRightY = -1;
		mode         = -1;
		depth        = -1;
	}
	
	private void setInitParams()
	{
		options			= null;
		resetOptionsIndexes();
	}
	
	private ScanDriverSane()
	{
		setInitParams();
	}

	
	public ScanDriverSane(String vendor, String model)
	{
		setInitParams();
		this.vendor = vendor;
		this.model = model;		
	}
	
	/**
	 * Runs readOptionsFunc off the calling thread and hands its result code to callback.message on
	 * the main looper: 0 on success, 1 on failure.
	 */
	public void readOptions(ReadOptionsCallback callback)
	{
		options = null;
		readOptionsCallback = callback;
		Thread getOptionsThread = new Thread()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				msg.what = readOptionsFunc();
				mOptionsHandler.sendMessage(msg);
			}
		}; 
		// The handler is assigned before start(), because the worker reads mOptionsHandler only
		// when it finishes and would otherwise find an old or null handler.
		mOptionsHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Utils.scanDebugLog("TAG", " ReadOptionsCallback handle message");
				readOptionsCallback.message(msg.what);
			}
		};
		getOptionsThread.start();	
	}
	
	/**
	 * Blocking variant that reads the options on the caller's thread and reports success as true.
	 */
	public boolean readOptions()
	{
		return readOptionsFunc() == 0;
	}	
	
		
	/**
	 * Opens a session with the connection string minus its first seven characters. It reads option
	 * 0, whose value gives the option count, and walks indexes 1 through count-2; for example, a
	 * count of 10 visits 1..8. Only the eight ids in optionsNeeded whose readValue returns 0 are
	 * kept. It returns 0 on success and 1 on any failure, and the finally block calls close
	 * whatever sid ended up as.
	 */
	private int readOptionsFunc()
	{
			int ret = 1;
			Set<String> optionsNeeded = new HashSet<String>(Arrays.asList(new String[] {"resolution", "preview", "tl-x", 
					"tl-y", "br-x", "br-y", "mode", "depth"}));
			int sid = -1;
			try
			{
				String connString = getTransport().getConnectionString().substring(7);
				Utils.scanDebugLog("TAG", "!!! getOptionsThread open device, connString=" + connString + ", transport=" + getTransport().getId() + ", connectionString=" + getTransport().getConnectionString());
				sid = SaneNative.open(connString);
				Utils.scanDebugLog("TAG", " getOptionsThread post open device");
				if(sid >= 0)
				{
					Utils.scanDebugLog("TAG", " read options " + sid);
					SaneOption firstOpt = new SaneOption();
					SaneOption.initOption(sid, 0, firstOpt);
					if(firstOpt != null)
					{
						firstOpt.readValue(sid);
						String val = firstOpt.getValue().getId();
						int optsCount = Integer.parseInt(val);			
						Map<String, SaneOption> opts = new HashMap<String, SaneOption>();
						resetOptionsIndexes();
						for (int i = 1; i < optsCount - 1; i++)
						{
									SaneOption newOption = new SaneOption();
									SaneOption.initOption(sid, i, newOption);							
									if (!optionsNeeded.contains(newOption.getId())) continue;
									
									if(newOption.getId().equals("resolution"))
									{
										minDpi = getMinDPI(newOption);
									}
									int res = newOption.readValue(sid);
									
									
									if(res == 0)
									{
										// getBackend returns the whole connection string, so this
										// test matches when "pixma" appears anywhere in it.
										if(this.getBackend().contains("pixma") && newOption.getId().equals("resolution")) 
										{
											if(newOption.getConstraint_type() != 2 && newOption.getConstraint_type() != 3)
											{
												Utils.scanDebugLog("TAG", "!!! resolution option constraints is not list");
											}
											else
											{
												// exclude resolutions of 1200 and above from the end of the list
												for(int m = newOption.getConstraintCount() - 1; m >= 0; m--)
												{
													// Walking backwards stops at the first value below
													// 1200. For a list 75,150,300,600,1200,2400, the
													// values 2400 and 1200 are marked and 600 ends the
													// loop.
													if(Integer.valueOf(newOption.getConstraint(m).getId()) < 1200) break;
													newOption.addConstraintException(newOption.getConstraint(m).getId());	
												}
											}
										}
										
										// Options whose value could not be read are left out, so
										// getOption returns null for them later.
										opts.put(newOption.getId(), newOption);
									}
						}
						// The map is published only after the loop, so readers see either null or
						// the complete set.
						options = opts;
						Utils.scanDebugLog("TAG", " get options ok " + sid);
						ret = 0;
					}
				}
				else
				{
					Utils.scanDebugLog("TAG", " open error " + sid);
				}
			}					
			catch (Exception e)
			{
				Utils.scanDebugLog("TAG", " get options error " + sid);
				e.printStackTrace();
			}
			finally
			{
				SaneNative.close(sid);
			}
			return ret;		
		}
	
	public String getId()
	{
		return getTransport().getConnectionString();
	}

	@Override
	public String getName() 
	{
		return getTransport().getId();
	}
	
	/**
	 * Returns null before the options have been read; otherwise returns a new list of the cached
	 * options in HashMap iteration order, which is not fixed.
	 */
	@Override
	public List<IScannerOption> getOptions()
	{
		ArrayList<IScannerOption> opts = new ArrayList<IScannerOption>();
		if(options == null) opts = null;
		else
		{
			Iterator<Map.Entry<String, SaneOption>> it = options.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, SaneOption> entry = it.next();
				opts.add(entry.getValue());
			}
		}
		return opts;
	}
	
	/**
	 * Changes only the cached values, which reach the device when a scan commits them. It needs
	 * options to be filled. One catch covers all three calls, so an exception skips the defaults
	 * after it.
	 */
	public void setDefaultOptions()
	{
		try
		{
			if (options.get("mode") != null) options.get("mode").SetValue("Color");
			if (options.get("resolution") != null) options.get("resolution").SetValue("75");
			if (options.get("depth") != null) 
			{
				Utils.scanDebugLog("TAG", "setting depth");
				options.get("depth").SetValue("8");
			}
			else
			{
				Utils.scanDebugLog("TAG", "depth == null");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (SaneNative.SaneException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works directly on an open session by fixed option indexes: each one is initialised, read,
	 * given a value and committed. The commit results are only logged. It returns true when sid is
	 * valid and no exception occurs; an exception skips the remaining indexes and returns false.
	 */
	public static boolean setDefaultOptionsNative(int sid)
	{
		boolean OK = false;
		try
		{
			if (sid >= 0)
			{
				Utils.scanDebugLog("TAG", " setting values");
				SaneOption opt = new SaneOption();
				SaneOption.initOption(sid, 2, opt);
				opt.readValue(sid);
				opt.SetValue("Color");
				Utils.scanDebugLog("TAG", " " +  String.valueOf(opt.commitValue(sid)));
				
				opt = new SaneOption();
				SaneOption.initOption(sid, 5, opt);
				opt.readValue(sid);
				opt.SetValue("None"); 
				Utils.scanDebugLog("TAG", " " +  String.valueOf(opt.commitValue(sid)));
				
				opt = new SaneOption();
				SaneOption.initOption(sid, 8, opt);
				opt.readValue(sid);
				opt.SetValue("User defined (Gamma=1.0)"); 
				Utils.scanDebugLog("TAG", " " +  String.valueOf(opt.commitValue(sid)));
				
				opt = new SaneOption();
				SaneOption.initOption(sid, 10, opt);
				opt.readValue(sid);
				opt.SetValue("75"); 
				Utils.scanDebugLog("TAG", " " +  String.valueOf(opt.commitValue(sid)));
				OK = true;
			}
			else
			{
				Utils.scanDebugLog("TAG", " setopt error");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (SaneNative.SaneException e)
		{
			e.printStackTrace();
		}
		return OK;
	}
	
	
	/**
	 * Searches the cached options linearly by getID and changes only the cached value. It returns
	 * false when no option matches and needs options to be filled.
	 */
	public boolean setOption(String optionID, IScannerOptionValue value) throws Exception
	{
		boolean ret = false;
				
		Iterator<Map.Entry<String, SaneOption>> it = options.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, SaneOption> entry = it.next();
			if(entry.getValue().getID().equals(optionID)) 
			{
				entry.getValue().SetValue(value.getId());
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	@Override
	public String getDeviceId() {
		return getTransport().getConnectionString();
	}

	/**
	 * Refuses with false when handle is null or a scan is already running; otherwise it starts a
	 * full-resolution scan whose results reach handle through mHandler.
	 */
	@Override
	public boolean scan(IScanCallback handle, String[] fileNames,
			int previewMaxWidth, int previewMaxHeight, boolean returnBitmap) 
	{
		boolean ret = false;
		if(handle != null && !scanRunning)
		{
			scanHandle = handle;
			scanThread = new ScanThread(mHandler, fileNames, false, previewMaxWidth, previewMaxHeight, returnBitmap);
			scanThread.start();
			scanRunning = true;
			ret = true;
		}
		return ret;
	}

	/**
	 * Same as scan but passes true for preview, so the worker lowers the resolution and sets the
	 * preview option.
	 */
	@Override
	public boolean scanPreview(IScanCallback handle, String[] fnames, int maxWidth, int maxHeight, boolean returnBitmap) 
	{
		boolean ret = false;
		if(handle != null && !scanRunning)
		{
			scanHandle = handle;
			scanThread = new ScanThread(mHandler, fnames, true, maxWidth, maxHeight, returnBitmap);
			scanThread.start();
			scanRunning = true;
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Searches linearly by getId and returns null when no cached option has that id.
	 */
	public IScannerOptionValue getOptionValue(String optionID)
	{
		IScannerOptionValue ret = null;
		Iterator<Map.Entry<String, SaneOption>> it = options.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, SaneOption> entry = it.next();
			if(entry.getValue().getId().equals(optionID)) 
			{
				ret = entry.getValue().getScannerOptionValue();
				break;
			}
			
		}
		return ret;
	}
	
	public IScannerOption getOption(String optionID)
	{
		return options != null ? options.get(optionID) : null;
	}
	
	/**
	 * The worker's SaneHandle returns this flag to the native scan on each progress callback, and
	 * the worker checks it again before decoding a bitmap.
	 */
	@Override
	public void cancelScan() 
	{
		scanThread.continueScan = false;
		Utils.scanDebugLog("TAG", "set continuescan = false");
	}

	@Override
	public String getVendor() 
	{
		return new String(vendor);
	}

	@Override
	public String getModel() 
	{
		return new String(model);
	}
	
	@Override
	public String getBackend()
	{
		return new String(getTransport().getConnectionString());
	}
	
	/**
	 * Runs one scan: it opens its own session, commits the cached options, scans into fileNames,
	 * and always ends by posting MSG_FINISH to h.
	 */
	private class ScanThread extends Thread
	{
		
		/**
		 * Written by cancelScan and the finally block, and read from native progress callbacks,
		 * hence volatile.
		 */
		public volatile boolean continueScan = true;
		
		public static final int MSG_BITMAP = 1;
		public static final int MSG_PROGRESS = 2;
		public static final int MSG_FINISH = 3;
		
		private volatile Handler h;
		private String[] previewFileName;
		int previewMaxWidth;
		int previewMaxHeight;
		private String[] fileNames;
		boolean isPreview;
		boolean returnBitmap;
		
		public ScanThread(Handler msgHandler, String[] scanFileNames, boolean isPreviewSettings, int previewMaxWidth, int previewMaxHeight, boolean returnBitmap)
		{
			super();
			h = msgHandler;
			fileNames = scanFileNames;
			isPreview = isPreviewSettings;
			this.previewMaxWidth = previewMaxWidth;
			this.previewMaxHeight = previewMaxHeight;
			this.returnBitmap = returnBitmap;
		}
		
		
		@Override
		public void run()
		{
			Looper.prepare();
			
			boolean scanDone = false;
			Utils.scanDebugLog("TAG", "  THREAD SCAN RUN");
			// Registered before the scan so that native progress reports reach this thread's
			// SaneHandle.
			SaneNative.setScanHandle(new SaneHandle());
			
			String devName = getTransport().getConnectionString().substring(7);
			Utils.scanDebugLog("TAG", "try open deviceID " + devName);
			int sid = SaneNative.open(devName);
			String fileName = null;
			try
			{
			if(sid >= 0)
			{
					Utils.scanDebugLog("TAG", "try starts");
						SaneOption resolution = (SaneOption)getOption("resolution");
						SaneOption preview = (SaneOption)getOption("preview");
						String tmpDpi = null;
						// Saves the cached resolution so it can be put back after a preview
						// commits a lowered one.
						if(resolution != null) tmpDpi = new String(resolution.getScannerOptionValue().getId());
						Bitmap b = null;
						if(isPreview)
						{
							if(resolution != null)
							{
										// A preview commits the lowest allowed resolution in place
										// of the saved value.
										resolution.SetValue(resolution.getMinConstraintValue().getId());
										resolution.SetValue(resolution.getValue().getId());
										setOption(resolution.getId(), resolution.getScannerOptionValue());
							}
							if(preview != null)
							{
								preview.SetValue("true");
								setOption(preview.getId(), preview.getScannerOptionValue());
							}
						}
						else 
						{
							if(preview != null)
							{
								 preview.SetValue("false");	
								setOption(preview.getId(), preview.getScannerOptionValue());
							}
						}
						// When options were never read, nothing is committed and no scan runs, but
						// the finally block still sends MSG_FINISH.
						if(options != null)
						{
							Iterator<Map.Entry<String, SaneOption>> it = options.entrySet().iterator();
							while(it.hasNext())
							{
								Map.Entry<String, SaneOption> entry = it.next();
								Utils.scanDebugLog("TAG", " commit value = " + entry.getValue().getValue(0));
								// Every cached option is sent to the device, including the preview
								// and resolution changes made just above.
								entry.getValue().commitValue(sid);
							}
							
							// restore the resolution value saved before committing
							if(resolution != null)
							{
								// Putting the saved value back keeps a preview's low resolution
								// out of the cache used by the next full scan.
								resolution.SetValue(tmpDpi);
								setOption(resolution.getId(), resolution.getScannerOptionValue());
							}
							
							SaneNative.scan(sid, fileNames);
							
							// The first requested name that exists after the scan becomes the
							// result file; it stays null if none exists.
							for(String fname:fileNames)
							{
								File f = new File(fname);
								if(f.exists())
								{
									fileName = fname;
									break;
								}
							}
							
							Utils.scanDebugLog("TAG", " continueScan = " + continueScan);	
							if(SaneNative.getSaneError() == 0 && continueScan)
							{
								if(returnBitmap)
								{
									// Integer division gives the shrink factor, and inSampleSize
									// doubles until it reaches that factor. Example: a 2480x3508
									// scan with a 400x600 maximum gives factors 6 and 5, so
									// sizeDiv is 6 and inSampleSize goes 1, 2, 4, 8, decoding
									// about 310x438. A zero maximum throws ArithmeticException,
									// which the general catch handles, so no bitmap message is
									// sent.
									int div1 = SaneNative.getScanImageWidth() / previewMaxWidth;
									int div2 = SaneNative.getScanImageHeight()/ previewMaxHeight;
									int sizeDiv = div1 > div2 ? div1 : div2;
													
										BitmapFactory.Options opts = new BitmapFactory.Options();
										opts.inSampleSize = 1;
										while(opts.inSampleSize < sizeDiv) opts.inSampleSize *= 2;
										boolean image_not_ready = true;
										int ntryes = 5;
										// Up to five attempts, but the loop stops at the first
										// call that does not throw, even if decodeFile returned
										// null.
										while(image_not_ready && ntryes > 0)
										{
											try
											{
												b = BitmapFactory.decodeFile(fileName, opts);
												image_not_ready = false;
												if(isPreview) 
												{
													File ff = new File(fileName);
													ff.delete();
												}
											}
											catch (Exception e)
											{
												//do nothing
											}
											ntryes--;
										}
										// Sent whenever returnBitmap is set, so finishPreview can
										// receive null.
										Message msg1 = h.obtainMessage();
										msg1.what = MSG_BITMAP;
										msg1.obj = b;
										Utils.scanDebugLog("TAG", " send preview message");
										h.sendMessage(msg1);
										
								}
							scanDone = true;	
							}
						}								
			}
			}
				catch (SaneNative.SaneException e)
				{
					Utils.scanDebugLog("TAG", " SaneException");
					e.printStackTrace();
					
				}
				catch (UnsupportedEncodingException e)
				{
					Utils.scanDebugLog("TAG", " UnsupportedEncodingException");
					e.printStackTrace();
				}
				catch (Exception e)
				{
					Utils.scanDebugLog("TAG", " Exception");
					e.printStackTrace();
				}
				finally
				{
					Utils.scanDebugLog("TAG", " thread scan run finally");
					
					SaneNative.close(sid);
					continueScan = false;
					ScanDriverSane.scanRunning = false;
			
					if(scanDone && fileNames != null)
					{
					}
					Message msg = h.obtainMessage();
					msg.what = MSG_FINISH;
					Bundle bundle = new Bundle(2);
					int error = sid < 0 ? 9 : SaneNative.getSaneError(); 
					bundle.putInt("error", error);
					bundle.putString("fname", fileName);
					msg.setData(bundle);
					h.sendMessage(msg);
				}
		}
		
		/**
		 * Progress callback from the native scan. Reports with error -1 are not forwarded, and the
		 * returned flag lets cancelScan stop the scan at the next callback.
		 */
		private class SaneHandle implements SaneNative.ScanHandle
		{
			@Override
			public boolean scanMessage(int bytesNeeded, int bytesReceived, int error) 
			{
				if(error != -1)
				{
					Message msg = h.obtainMessage();
					msg.what = MSG_PROGRESS;
					Utils.scanDebugLog("TAG", " ScanDriverSane.SaneHandle.scanMessage, needed=" + bytesNeeded + " , received=" + bytesReceived + " , error=" + error + ", continueScan=" + continueScan);
					Bundle bundle = new Bundle(3);
					bundle.putInt("needed", bytesNeeded);
					bundle.putInt("recvd", bytesReceived);
					bundle.putInt("error", error);
					msg.setData(bundle);
					h.sendMessage(msg);
				}
				return continueScan;
			}
		}
	}
	
	
	/**
	 * Runs on the main looper. MSG_BITMAP calls finishPreview and MSG_FINISH calls finishScan, so
	 * a scan that returns a bitmap triggers both callbacks, each clearing scanRunning.
	 */
	final Handler mHandler =  new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ScanThread.MSG_BITMAP:
					Utils.scanDebugLog("TAG", " MSG_BITMAP");
					scanHandle.finishPreview((Bitmap)msg.obj);
					ScanDriverSane.scanRunning = false;
					break;
				case ScanThread.MSG_PROGRESS:
					Bundle b = msg.getData();
					int bytes_needed = b.getInt("needed");
					int bytes_received = b.getInt("recvd");
					int error = b.getInt("error");
					if(error == 0)
					{
						// The float cast avoids integer division. Example: 250000 of 1000000 bytes
						// gives 25. Progress is reported only when error is 0.
						int progress = (int)((float)bytes_received / bytes_needed * 100.0);
						scanHandle.scanProgress(progress);
					}
					else Utils.scanDebugLog("TAG", " Driver handler error " + error);
					break;
				case ScanThread.MSG_FINISH:
					Bundle bundle = msg.getData();
					ScanDriverSane.scanRunning = false;
					scanHandle.finishScan(bundle.getString("fname"), bundle.getInt("error"));
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	
}
