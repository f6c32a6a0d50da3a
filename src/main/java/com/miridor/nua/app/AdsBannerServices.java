/*
 * Keeps banner images on the device in step with an FTP server. It runs as a started service that
 * works on a background executor and stops itself when done. onStart picks one task. With a
 * "string" extra, FileDownloadRunnable fetches that single file. Otherwise BannerUpdateRunnable
 * reads the small and big banner descriptors, compares their dates with those kept in the
 * "radioadds" preferences, and fetches the listed images into banner/smallbanner and
 * banner/bigbanner under the app's files directory. getString and getfiledownload each open, use
 * and close their own FTP connection, with host and port taken from the same preferences.
 */
package com.miridor.nua.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsBannerServices extends Service {

	private Runnable worker;
	private ExecutorService executor;
	private Future<?> future;
	/**
	 * Set by the first onStart that launches a task and never cleared in this instance, so later
	 * start requests on a running instance launch nothing new.
	 */
	private boolean start = false;
	/**
	 * Connectivity as sampled once when the service is created; a change afterwards is not seen by
	 * onStart.
	 */
	private boolean net = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application object must be a SystemClass, otherwise this cast throws.
		net = ((SystemClass) getApplicationContext()).isOnLine();

		Log.e("server", "created");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Needs all of these: an intent carrying "string", no task started yet, and the device
		// online at creation. "string1" and "string2" give the remote file name and the local
		// path.
		if (intent != null && intent.hasExtra("string") && !start && net) {
			start = true;
			executor = Executors.newFixedThreadPool(10);
			worker = new FileDownloadRunnable(intent.getStringExtra("string"),
					intent.getStringExtra("string1"),
					intent.getStringExtra("string2"));
			future = executor.submit(worker);

		} else if (!start && net) {
			Log.e("server", "start");
			start = true;
			if (executor == null && worker == null) {
				executor = Executors.newFixedThreadPool(10);
				worker = new BannerUpdateRunnable();
				future = executor.submit(worker);
			}
		} else if (executor == null && worker == null){
			stopSelf();
		}
	}

	/**
	 * Fetches one file and stops the service afterwards. The result is null only when folder is
	 * null and the connection or transfer threw, and in that case the service keeps running.
	 */
	public class FileDownloadRunnable implements Runnable {

		private String folder;
		private String filename;
		private String filepath;

		public FileDownloadRunnable(String folder, String filename,
				String filepath) {
			this.folder = folder;
			this.filename = filename;
			this.filepath = filepath;
		}

		@Override
		public void run() {
			String result = getfiledownload(folder, filename, filepath);
			if (result != null) {
				AdsBannerServices.this.stopSelf();
			}
		}

	}

	/**
	 * Refreshes both banner sets. The preferences are taken when this runnable is built in
	 * onStart, on the calling thread, while run executes on the executor thread.
	 */
	public class BannerUpdateRunnable implements Runnable {
		SharedPreferences ads = getApplicationContext().getSharedPreferences(
				"radioadds", MODE_PRIVATE);

		@Override
		public void run() {
			
			SharedPreferences.Editor editads = ads.edit();
			Date fromdate = null;
			Date todate = null;
			SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
			JSONObject jsonobj;

			// Both reads happen before any parsing, each on its own FTP connection; null means
			// that file could not be fetched.
			String jsondata = getString("smallbanner.txt");
			String jsondata2 = getString("bigbanner.txt");
			// Today's date as dd/MM/yyyy, stored under "update" as the time of the last check
			// whatever the outcome.
			String c_date = date.format(System.currentTimeMillis());

			try {

				// Both banners are handled only when the small-banner text arrived, the big one
				// only when its own text arrived too.
				if (jsondata != null) {

					jsonobj = new JSONObject(jsondata);
					// Compare the stored banner date with the one on the server
					if (ads.contains("supdate")) {
						// The stored and server values are both the server's own date strings,
						// parsed the same way so they compare alike. For example, if they are
						// equal, after() is false and only "update" is rewritten, with no
						// download.
						fromdate = new Date(ads.getString("supdate", c_date));
						todate = new Date(jsonobj.getString("date"));

						// The descriptor is replaced and images fetched only when the server date
						// is after the stored date. Otherwise just "update" is recorded.
						if (todate.after(fromdate)) {
							// The commit comes before downloadSmallBanner because that method
							// reads the descriptor back from "smalljson".
							editads.putString("smalljson", jsondata);
							editads.putString("supdate",
									jsonobj.getString("date"));
							editads.putString("update", c_date);
							editads.commit();
							downloadSmallBanner();
						} else {
							editads.putString("update", c_date);
							editads.commit();
						}
					} else {
						// First run: nothing is stored yet, so the descriptor is saved and all
						// listed images are fetched.
						editads.putString("smalljson", jsondata);
						editads.putString("supdate", jsonobj.getString("date"));
						editads.putString("update", c_date);
						editads.commit();
						downloadSmallBanner();
					}

					if (jsondata2 != null) {
						jsonobj = new JSONObject(jsondata2);
						if (ads.contains("bupdate")) {
							fromdate = new Date(ads.getString("bupdate", c_date));
							todate = new Date(jsonobj.getString("date"));

							if (todate.after(fromdate)) {

								editads.putString("bigjson", jsondata2);
								editads.putString("bupdate",
										jsonobj.getString("date"));
								editads.putString("update", c_date);
								editads.commit();
								downloadbigBanner();
							} else {
								editads.putString("update", c_date);
								editads.commit();
							}
						} else {
							editads.putString("bigjson", jsondata2);
							editads.putString("bupdate", jsonobj.getString("date"));
							editads.putString("update", c_date);
							editads.commit();
							downloadbigBanner();
						}
					}
				}
			} catch (JSONException e) {
				// One try covers both banners, so a malformed small descriptor or a missing "date"
				// also skips the big one.
				e.printStackTrace();
			}

			// Stopping here runs onDestroy, which shuts down the executor; this task is already at
			// its end.
			AdsBannerServices.this.stopSelf();
		}

		/**
		 * Fetches each image named in the stored big descriptor's "images" array from
		 * Android/Radio/BigBanner into banner/bigbanner. The parent and the child folder are
		 * created one at a time because mkdir makes only the last level. A missing "images" or
		 * "name" throws JSONException and ends the pass. A failed single download does not end it,
		 * since getfiledownload's result is ignored.
		 */
		private void downloadbigBanner() {

				JSONArray Arrayobj;
				try {
					Arrayobj = new JSONObject(ads.getString(
							"bigjson", null)).getJSONArray("images");
					
					File file = new File(getFilesDir(), "banner");

					if (!file.exists()) {
						file.mkdir();
					}

					File file1 = new File(file, "bigbanner");

					if (!file1.exists()) {
						file1.mkdir();
					}
					
					if (Arrayobj != null && Arrayobj.length() > 0) {
						for (int i = 0; i < Arrayobj.length(); i++) {
							Log.e("bigimages", Arrayobj.getJSONObject(i).getString(
									"name"));
							// Names that resolve outside the target folder, such as "../x", are
							// skipped rather than written.
							if (!isInsideFolder(file1, Arrayobj.getJSONObject(i)
									.getString("name"))) {
								continue;
							}
							getfiledownload("Android/Radio/BigBanner",
									Arrayobj.getJSONObject(i).getString(
											"name"), file1.getAbsolutePath()
											+ "/"
											+ Arrayobj.getJSONObject(i)
													.getString("name"));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}


		}

		/**
		 * Same steps as downloadbigBanner, using the small descriptor, Android/Radio/SmallBanner
		 * and banner/smallbanner.
		 */
		private void downloadSmallBanner() {
		
				JSONArray Arrayobj;
				try {
					Arrayobj = new JSONObject(ads.getString(
							"smalljson", null)).getJSONArray("images");

					
					File file = new File(getFilesDir(), "banner");

					if (!file.exists()) {
						file.mkdir();
					}

					File file1 = new File(file, "smallbanner");

					if (!file1.exists()) {
						file1.mkdir();
					}
					
					if (Arrayobj != null && Arrayobj.length() > 0) {
						for (int i = 0; i < Arrayobj.length(); i++) {
							Log.e("samallimages", Arrayobj.getJSONObject(i).getString(
									"name"));
							if (!isInsideFolder(file1, Arrayobj.getJSONObject(i)
									.getString("name"))) {
								continue;
							}
							getfiledownload("Android/Radio/SmallBanner",
									Arrayobj.getJSONObject(i).getString(
											"name"), file1.getAbsolutePath()
											+ "/"
											+ Arrayobj.getJSONObject(i)
													.getString("name"));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

		

		}

		/**
		 * Canonical paths resolve "..", "." and links before the prefix test. The trailing
		 * separator stops a sibling such as smallbanner2 from matching smallbanner. Any
		 * IOException counts as outside.
		 */
		private boolean isInsideFolder(File folder, String name) {
			try {
				String base = folder.getCanonicalPath() + File.separator;
				return new File(folder, name).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

	}

	// Returns "success", or "not" when the greeting was not positive or the transfer failed, or the
	// folder name if the transfer failed with an exception
	public String getfiledownload(String folder, String filename,
			String filepath) {

		String result = folder;

		// Lets network and disk access on the calling thread pass the thread policy.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		FTPClient mFTPClient = new FTPClient();
		try {

			// The server's address is a setting, so that it can point at another machine.
			SharedPreferences ads = getSharedPreferences("radioadds", MODE_PRIVATE);
			// connect throws on an unreachable host, which jumps to the catch with result still
			// equal to folder.
			mFTPClient.connect(ads.getString("ftphost", "203.0.113.10"), ads.getInt("ftpport", FTP.DEFAULT_PORT));

			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				// The return values of login, the directory change and the mode calls are not
				// checked here; only retrieveFile's outcome sets the result.
				mFTPClient.login("FTP_USER", "FTP_PASSWORD");
				mFTPClient.enterLocalPassiveMode();
				mFTPClient.changeWorkingDirectory(folder);
				// Binary type copies image bytes unchanged, with no line-ending conversion.
				mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				mFTPClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

				// The local file is created before the transfer. Its folder must exist, or this
				// throws and result stays the folder name.
				FileOutputStream desFileStream = new FileOutputStream(filepath);

				boolean done = mFTPClient.retrieveFile(filename, desFileStream);
				desFileStream.flush();

				File file1 = new File(filepath);
				if (file1.exists()) {
					Log.e("file size", file1.getAbsolutePath()
							+ file1.length());
				}
				desFileStream.close();
				// A failed transfer leaves no empty file behind.
				if (!done) {
					file1.delete();
				}

				result = done ? "success" : "not";
				mFTPClient.logout();

			} else {
				result = "not";
			}

			// Reached after both outcomes of the greeting check, so the connection is closed
			// unless an exception was thrown.
			mFTPClient.disconnect();

		} catch (SocketException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return result;

	}

	public String getString(String string) {

		StringBuilder total = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		FTPClient mFTPClient = new FTPClient();
		try {

			// The server's address is a setting, so that it can point at another machine.
			SharedPreferences ads = getSharedPreferences("radioadds", MODE_PRIVATE);
			mFTPClient.connect(ads.getString("ftphost", "203.0.113.10"), ads.getInt("ftpport", FTP.DEFAULT_PORT));

			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				mFTPClient.login("FTP_USER", "FTP_PASSWORD");
				mFTPClient.enterLocalPassiveMode();
				// Descriptors live in Android/Radio, the parent of the SmallBanner and BigBanner
				// image folders used by getfiledownload.
				mFTPClient.changeWorkingDirectory("Android/Radio");
				mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				mFTPClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

				// Lines are trimmed and joined with no separator, so a JSON document split over
				// lines becomes one string.
				// Null when the file is missing or the transfer is refused.
				InputStream stream = mFTPClient.retrieveFileStream(string);
				if (stream != null) {
					// Decoded with the platform default charset.
					BufferedReader r = new BufferedReader(new InputStreamReader(stream));

					total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
						total.append(line.trim());
					}
					r.close();
				}

				mFTPClient.logout();

			}
			mFTPClient.disconnect();

		} catch (SocketException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Null when the connection failed, the greeting was not positive or the file could not be
		// read. An empty remote file gives "".
		return total == null ? null : total.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown stops new tasks but does not interrupt one still running.
		if (executor != null) {
			executor.shutdown();
		}
		executor = null;
		worker = null;
		future = null;

		Log.e("server", "destoryed");

	}

}
