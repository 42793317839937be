/*
 * Holds process-wide static state: the display density and one shared PictureLoader and
 * ThumbnailLoader. The constructor fills these eagerly, and the getters create them lazily.
 * LicenseCheckThread checks the license off the calling thread. It reports start to an optional
 * ISetLicenseCallback and, when CampaignUtils reports a partner build, pings a status host and may
 * record an offline license mode in the default SharedPreferences. It then asks LicensingClient
 * for the license and reports the outcome through the callback and a Handler message: what 0 on
 * success, 1 on failure. forceGarbageCollection is called by render code after an
 * OutOfMemoryError.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.billing.BillingManager;
import com.torrofen.printhand.services.PictureLoader;
import com.torrofen.printhand.services.ThumbnailLoader;
import com.torrofen.printhand.util.CampaignUtils;

import app.crash.CrashReporter;
import app.common.LicensingClient;
import app.common.net.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;

public class AppEnvironment {

	/**
	 * Shared loader; the constructor replaces it with a new instance, so a reference taken before
	 * construction can differ from the one used afterwards.
	 */
	public static PictureLoader mainService;
	public static ThumbnailLoader secondaryService;
	/**
	 * Set only by the constructor, so it stays 0 until an AppEnvironment has been built.
	 */
	public static float density;
	public static BillingManager billingManager;

	/**
	 * Returns the shared loader, creating one on the first call when the constructor has not run
	 * yet.
	 */
	public static ThumbnailLoader getSecondaryService() {
		if(secondaryService == null) {
			secondaryService = new ThumbnailLoader();
		}
		return secondaryService;
	}

	public static PictureLoader getMainService() {
		if(mainService == null) {
			mainService = new PictureLoader();
		}
		return mainService;
	}

	/**
	 * Reads the default display's metrics for density, then creates both loaders anew, discarding
	 * any instances the getters created earlier.
	 */
	public AppEnvironment(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    density = metrics.density;
	    mainService = new PictureLoader();
	    secondaryService = new ThumbnailLoader();
	}

	/**
	 * Closed interval of license numbers; the one-argument form matches exactly that number.
	 */
	private static class LicenseRange {

		final long start;
		final long end;

		LicenseRange(long value) {

			start = value;
			end = value;
		}

		LicenseRange(long start, long end) {

			this.start = start;
			this.end = end;
		}

		boolean contains(long value) {

			// Both ends are inclusive: LicenseRange(871, 872) contains 871 and 872 but not 870 or
			// 873.
			return start <= value && value <= end;
		}

	}

	
	/**
	 * Requests collection and finalization, sleeps 100 ms, collects again, sleeps another 100 ms,
	 * then collects a third time. This gives finalizers time to release memory, and it blocks the
	 * caller for at least 200 ms.
	 */
	public static void forceGarbageCollection() {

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

	/**
	 * Construct it with the license id to check and an optional callback and handler, then start()
	 * it. run() performs the whole check once on this thread.
	 */
	public static class LicenseCheckThread extends Thread {

		/**
		 * License numbers accepted offline by the serial-restricted build. isInRanges only tests
		 * membership, so the order of the entries does not change the result.
		 */
		private static final LicenseRange[] licenseRanges = new LicenseRange[] {

			new LicenseRange(158),
			new LicenseRange(208),
			new LicenseRange(820),
			new LicenseRange(865),
			new LicenseRange(869),
			new LicenseRange(871, 872),
			new LicenseRange(875),
			new LicenseRange(881),
			new LicenseRange(885, 886),
			new LicenseRange(901),
			new LicenseRange(911),
			new LicenseRange(923),
			new LicenseRange(934),
			new LicenseRange(940),
			new LicenseRange(951),
			new LicenseRange(957),
			new LicenseRange(963),
			new LicenseRange(970),
			new LicenseRange(975),
			new LicenseRange(986),
			new LicenseRange(993),
			new LicenseRange(1055, 1223),
			new LicenseRange(1554, 1558),
			new LicenseRange(1560),
			new LicenseRange(1565),
			new LicenseRange(1568),
			new LicenseRange(1570, 1571),
			new LicenseRange(1576),
			new LicenseRange(1578),
			new LicenseRange(1582),
			new LicenseRange(1588),
			new LicenseRange(1689),
			new LicenseRange(1792),
			new LicenseRange(2337, 2586),
			new LicenseRange(2607, 3056),
			new LicenseRange(3436),
			new LicenseRange(4521),
			new LicenseRange(9725),
			new LicenseRange(9900),
			new LicenseRange(9937),
			new LicenseRange(9945),
			new LicenseRange(10008),
			new LicenseRange(10054),
			new LicenseRange(10104),
			new LicenseRange(10167),
			new LicenseRange(10251),
			new LicenseRange(10283),
			new LicenseRange(10393),
			new LicenseRange(10486),
			new LicenseRange(10496),
			new LicenseRange(10507),
			new LicenseRange(10513),
			new LicenseRange(10528),
			new LicenseRange(10586),
			new LicenseRange(10608),
			new LicenseRange(10620),
			new LicenseRange(10640),
			new LicenseRange(10676),
			new LicenseRange(10682, 10683),
			new LicenseRange(10720),
			new LicenseRange(10725),
			new LicenseRange(10760),
			new LicenseRange(10791, 10792),
			new LicenseRange(10795),
			new LicenseRange(10809),
			new LicenseRange(10819),
			new LicenseRange(10830),
			new LicenseRange(10840),
			new LicenseRange(10847),
			new LicenseRange(10900),
			new LicenseRange(10955),
			new LicenseRange(11442, 11446),
			new LicenseRange(11448, 11458),
			new LicenseRange(11460),
			new LicenseRange(11462, 11488),
			new LicenseRange(11490, 11493),
			new LicenseRange(11496, 11501),
			new LicenseRange(11503, 11515),
			new LicenseRange(11517, 11534),
			new LicenseRange(11536),
			new LicenseRange(11538, 11544),
			new LicenseRange(11546, 11553),
			new LicenseRange(11556, 11560),
			new LicenseRange(11562, 11566),
			new LicenseRange(11568, 11587),
			new LicenseRange(11589, 11628),
			new LicenseRange(11630, 11645),
			new LicenseRange(11647, 11648),
			new LicenseRange(11651, 11652),
			new LicenseRange(11654),
			new LicenseRange(11656, 11660),
			new LicenseRange(11663, 11667),
			new LicenseRange(11669, 11671),
			new LicenseRange(11673, 11676),
			new LicenseRange(11678, 11682),
			new LicenseRange(11684, 11720),
			new LicenseRange(11722, 11753),
			new LicenseRange(11755, 11760),
			new LicenseRange(11762),
			new LicenseRange(11764, 11769),
			new LicenseRange(11771, 11772),
			new LicenseRange(11774, 11786),
			new LicenseRange(11788, 11794),
			new LicenseRange(11796, 11798),
			new LicenseRange(11800, 11805),
			new LicenseRange(11807, 11810),
			new LicenseRange(11812, 11814),
			new LicenseRange(11817, 11829),
			new LicenseRange(11833, 11835),
			new LicenseRange(11838, 11839),
			new LicenseRange(11841, 11843),
			new LicenseRange(11846),
			new LicenseRange(11849),
			new LicenseRange(11851, 11852),
			new LicenseRange(11854, 11856),
			new LicenseRange(11859, 11860),
			new LicenseRange(11863),
			new LicenseRange(11865, 11866),
			new LicenseRange(12263),
			new LicenseRange(12286),
			new LicenseRange(12301),
			new LicenseRange(12310),
			new LicenseRange(12314),
			new LicenseRange(12323),
			new LicenseRange(12332),
			new LicenseRange(12379),
			new LicenseRange(12388),
			new LicenseRange(12407),
			new LicenseRange(12445),
			new LicenseRange(12477),
			new LicenseRange(12484),
			new LicenseRange(12487),
			new LicenseRange(12491),
			new LicenseRange(12507),
			new LicenseRange(12527),
			new LicenseRange(12575),
			new LicenseRange(12601),
			new LicenseRange(49712361010969L),
			new LicenseRange(49712361011019L),
			new LicenseRange(49712361011046L),
			new LicenseRange(49712361011064L, 49712361011065L),
			new LicenseRange(49712361011072L),
			new LicenseRange(49712361011086L),
			new LicenseRange(49712361011105L),
			new LicenseRange(49712361011113L),
			new LicenseRange(49712361011447L),
			new LicenseRange(49712361011459L),
			new LicenseRange(49712361011545L),
			new LicenseRange(49712361011555L),
			new LicenseRange(49712361011561L),
			new LicenseRange(49712361011567L),
			new LicenseRange(49712361011629L),
			new LicenseRange(49712361011646L),
			new LicenseRange(49712361011653L),
			new LicenseRange(49712361011655L),
			new LicenseRange(49712361011661L, 49712361011662L),
			new LicenseRange(49712361011672L),
			new LicenseRange(49712361011683L),
			new LicenseRange(49712361011761L),
			new LicenseRange(49712361011773L),
			new LicenseRange(49712361011787L),
			new LicenseRange(49712361011795L),
			new LicenseRange(49712361011815L),
			new LicenseRange(49712361011816L),
			new LicenseRange(49712361011830L, 49712361011831L),
			new LicenseRange(49712361011840L),
			new LicenseRange(49712361011844L, 49712361011845L),
			new LicenseRange(49712361011847L),
			new LicenseRange(49712361011850L),
			new LicenseRange(49712361011853L),
			new LicenseRange(49712361011857L),
			new LicenseRange(49712361011862L),
			new LicenseRange(49712361011894L, 49712361011895L),
			new LicenseRange(49712361011898L, 49712361011899L),
			new LicenseRange(49712361011900L, 49712361011902L),
			new LicenseRange(49712361011904L),
			new LicenseRange(49712361011906L),
			new LicenseRange(49712361011911L),
			new LicenseRange(49712361011917L),
			new LicenseRange(49712361011920L),
			new LicenseRange(49712361011927L, 49712361011928L),
			new LicenseRange(49712361011931L),
			new LicenseRange(49712361011940L),
			new LicenseRange(49712361013059L, 49712361013060L),
			new LicenseRange(2497123610002567L),
			new LicenseRange(2497123610003080L),
			new LicenseRange(2497123610003135L),
			new LicenseRange(2497123610003144L),
			new LicenseRange(2497123610003195L),
			new LicenseRange(2497123610003209L),
			new LicenseRange(2497123610003218L),
			new LicenseRange(2497123610003220L),
			new LicenseRange(2497123610003247L),
			new LicenseRange(2497123610003426L, 2497123610003427L),
			new LicenseRange(2497123610003440L),
			new LicenseRange(2497123610003460L)

		};
		/**
		 * License id under check. It is set to an empty string after a successful online ping, and
		 * requestLicense in run() then receives that empty value.
		 */
		private String expectedId;
		/**
		 * Receives what 0 on success or 1 on failure. It is nulled once the offline branch has
		 * reported, so run() skips it afterwards.
		 */
		private Handler resultHandler;
		private ISetLicenseCallback licenseCallback;

		/**
		 * Linear scan that skips null entries; an empty array returns false.
		 */
		private boolean isInRanges(LicenseRange[] ranges, long licenseNumber) {

			for (LicenseRange licenseRange : ranges) {

				if (licenseRange != null && licenseRange.contains(licenseNumber)) {

					return true;
				}
			}

			return false;
		}

		/**
		 * Pings a status host with a 3-second timeout, and the result chooses online or offline
		 * mode, stored under the preference key name. This happens only when the current license
		 * id equals expectedId, ignoring case. Otherwise offline mode is switched off and the key
		 * is removed.
		 */
		private void checkLicenseMode(String name, LicenseRange[] ranges) {
			boolean successfulPing = false;
			HttpRequest httpRequest = null;
			try {
				httpRequest = new HttpRequest(PrintHand.getContext());
				httpRequest.setTimeout(3000);
				httpRequest.setUserAgent("Test");
				httpRequest.addHeader("Connection", "close");
				httpRequest.get(app.common.net.ServiceHost.resolve("https://status.example"));
				httpRequest.fetchResponse();
				// HttpRequest reports a failed connection as no response code.
				successfulPing = httpRequest.getResponseCode() > 0;
			} catch(RuntimeException e) {
				// Only RuntimeException is caught here; the finally block disconnects in every
				// case.
				e.printStackTrace();
			} finally {
				if (httpRequest != null) {
					httpRequest.disconnect();
				}
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());

			// A null expectedId never matches, which leads to the else branch that clears the
			// stored mode.
			if (PrintHand.getLicenseId().equalsIgnoreCase(expectedId)) {
				if (successfulPing) {
					preferences.edit().putString(name, "online").apply();
					PrintHand.setOfflineLicense(false);
					expectedId = "";
				} else {
					// Offline path: with null ranges every license passes. Otherwise the parsed
					// number must fall in a range; for example, 11470 lies in 11462..11488 and
					// passes.
					boolean isLicensed = ranges == null || isInRanges(ranges, readLicenseNumber());
					if (isLicensed) {
						preferences.edit().putString(name, "offline").apply();
						PrintHand.setOfflineLicense(true);
					}

					// The callback is finished with OK even when isLicensed is false; only the
					// handler message (0 or 1) carries the actual outcome.
					if (licenseCallback != null) {
						try {
							licenseCallback.finish(Result.OK);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// Nulling both listeners makes run() skip its own later reports, so they see
					// only the offline result.
					licenseCallback = null;

					if (resultHandler != null) {
						resultHandler.sendEmptyMessage(isLicensed ? 0 : 1);
					}

					resultHandler = null;
				}
			} else {
				PrintHand.setOfflineLicense(false);
				preferences.edit().remove(name).apply();
			}
		}

		// Digits before the first '*' of the license info form the license number
		private long readLicenseNumber() {
			// For "12-34*x", the text before '*' is "12-34", and stripping non-digits gives 1234.
			// With no '*', indexOf returns -1 and substring throws an exception that this catch
			// does not handle.
			try {
				String licenseString = PrintHand.getLicenseInfo();
				return Long.parseLong(licenseString.substring(0, licenseString.indexOf("*")).replaceAll("[\\D]", ""));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				CrashReporter.reportException(e);
			}
			// Reached when no digits remain (parseLong("") fails); 0 lies in no range, so the
			// license counts as not licensed offline.
			return 0;
		}

		/**
		 * Only stores the arguments; nothing is checked until start() runs run().
		 */
		public LicenseCheckThread(String expectedIdd, ISetLicenseCallback licenseCallback, Handler resultHandler) {
			this.expectedId = expectedIdd;
			this.licenseCallback = licenseCallback;
			this.resultHandler = resultHandler;
		}

		/**
		 * Order is fixed: start callback, partner checks, serverCheck callback, then the licensing
		 * request. If both build flags are set, both checks run on the same preferences and
		 * listeners.
		 */
		@Override
		public void run() {
			if (licenseCallback != null) {
				try {
					licenseCallback.start();
				} catch (RemoteException e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
			// The unrestricted build passes null ranges, so any license number is accepted
			// offline.
			if (CampaignUtils.isUnrestrictedPartnerBuild()) {
				checkLicenseMode("denovix", null);
			}
			if (CampaignUtils.isSerialRestrictedPartnerBuild()) {
				checkLicenseMode("aselsan", licenseRanges);
			}
			if (licenseCallback != null) {
				try {
					licenseCallback.serverCheck();
				} catch (RemoteException e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
			LicensingClient licensingClient = new LicensingClient(PrintHand.getContext());
			// A null pair means no answer came back. First is the result code, and 100 means
			// success; the second value is the device id.
			Pair<Integer, String> r = licensingClient.requestLicense(expectedId);
			if (r != null) {
				int result = r.first;
				String deviceId = r.second;
				if (result == 100) {
					// Persists the returned device id under "device_id" only on success.
					PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("device_id", deviceId).apply();
					if (licenseCallback != null) {
						try {
							Result licenseActiveResult = Result.OK;
							licenseActiveResult.setType(ResultType.OK);
							licenseCallback.finish(licenseActiveResult);
						} catch (RemoteException e) {
							CrashReporter.reportException(e);
							e.printStackTrace();
						}
					}
					if (resultHandler != null) {
						resultHandler.sendEmptyMessage(0);
					}
				} else {
					if (licenseCallback != null) {
						try {
							Result licenseActiveResult = Result.LICENSE_ERROR;
							ResultType resultType = ResultType.ERROR_LICENSE_CHECK;
							// Any code other than 100 is passed to the callback as the message
							// text, e.g. "403" for 403.
							resultType.setMessage(String.valueOf(result));
							licenseActiveResult.setType(resultType);
							licenseCallback.finish(licenseActiveResult);
						} catch (RemoteException e) {
							CrashReporter.reportException(e);
							e.printStackTrace();
						}
					}
					if (resultHandler != null) {
						Message message = new Message();
						// arg1 carries the raw result code, so the handler can tell failures
						// apart.
						message.what = 1;
						message.arg1 = result;
						resultHandler.sendMessage(message);
					}
				}
			} else {
				// No answer at all: the callback gets an empty message, and the handler gets what
				// 1 with no code.
				if (licenseCallback != null) {
					try {
						Result licenseResultUnknownError = Result.LICENSE_ERROR;
						ResultType resultType = ResultType.ERROR_LICENSE_CHECK;
						resultType.setMessage("");
						licenseResultUnknownError.setType(resultType);
						licenseCallback.finish(licenseResultUnknownError);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (resultHandler != null) {
					resultHandler.sendEmptyMessage(1);
				}
			}
		}
	}

}
