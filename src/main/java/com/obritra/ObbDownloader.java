/*
 * Makes sure the game's main and patch expansion (OBB) files are on disk and intact, then unpacks
 * them into the resource directory. download() checks that both files exist at their expected
 * sizes. If they don't, it starts the downloader service and binds a client stub, and the service
 * then drives onServiceConnected, onDownloadStateChanged and onDownloadProgress. Once the files
 * are present, or the download reports completion, verifyObb runs a background CRC check and ends
 * in startOrigin on the activity. unpack is a separate background task that extracts entries,
 * deletes files not named in filelist.txt and also ends in startOrigin. Marker files named from
 * each OBB's name and modification time record that verifying or unpacking is done, so later runs
 * skip that work.
 */
package com.obritra;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Acts as the downloader service's client and gets its callbacks once download() binds
 * mDownloaderClientStub. All screen output goes through static members of OriginNativeActivity, so
 * nativeActivity must be set before any method here runs.
 */
public class ObbDownloader implements IDownloaderClient 
{
	public static final String TAG = "obb";

	/**
	 * One row of version numbers and byte sizes for the main and patch OBB, one row per AppVars
	 * variant.
	 */
	private static class OBBFile {
		public OBBFile(int mainVersion, long mainSize, int patchVersion, long patchSize)
		{
			this.mainVersion = mainVersion;
			this.mainSize = mainSize;
			this.patchVersion = patchVersion;
			this.patchSize = patchSize;
		}
		
		public final int mainVersion;
		public final long mainSize;
		public final int patchVersion;
		public final long patchSize;
	}

	/**
	 * One expansion file as the downloader helpers need it: main (true) or patch (false), the
	 * version it was uploaded against, and the byte length passed to Helpers.doesFileExist.
	 */
	private static class XAPKFile {
		public XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			this.mIsMain = isMain;
			this.mFileVersion = fileVersion;
			this.mFileSize = fileSize;
		}
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
	}
	
	/**
	 * Each row holds both files' data for one variant; the static fields below copy one row out,
	 * so the rest of the class never indexes this array again.
	 */
	private static final OBBFile[] obbFiles = new OBBFile[] 
	{
		new OBBFile(AppVars.mainObbVersion_astc, AppVars.mainObbSize_astc, AppVars.patchObbVersion_astc, AppVars.patchObbSize_astc),
		new OBBFile(AppVars.mainObbVersion_pvr, AppVars.mainObbSize_pvr, AppVars.patchObbVersion_pvr, AppVars.patchObbSize_pvr),
		new OBBFile(AppVars.mainObbVersion_etc2, AppVars.mainObbSize_etc2, AppVars.patchObbVersion_etc2, AppVars.patchObbSize_etc2),
		new OBBFile(AppVars.mainObbVersion_atc, AppVars.mainObbSize_atc, AppVars.patchObbVersion_atc, AppVars.patchObbSize_atc),
		new OBBFile(AppVars.mainObbVersion_dxt, AppVars.mainObbSize_dxt, AppVars.patchObbVersion_dxt, AppVars.patchObbSize_dxt),
		new OBBFile(AppVars.mainObbVersion_etc, AppVars.mainObbSize_etc, AppVars.patchObbVersion_etc, AppVars.patchObbSize_etc),
	};

	/**
	 * Only the row of AppVars.OBB_TYPE_TO_USE is used; the rows stand in the order of the
	 * AppVars.OBB_TYPE_ indices.
	 */
	private static final int obbMainVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].mainVersion;
	private static final long obbMainSize = obbFiles[AppVars.OBB_TYPE_TO_USE].mainSize;
	private static final int obbPatchVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].patchVersion;
	private static final long obbPatchSize = obbFiles[AppVars.OBB_TYPE_TO_USE].patchSize;	

	/**
	 * Index 0 is the main file and index 1 the patch. The verify loops walk them in that order, so
	 * the index i in their error strings is 0 for main and 1 for patch.
	 */
	private static final XAPKFile[] xAPKS = new XAPKFile[] {
				new XAPKFile(
                        true, // true signifies a main file
                        obbMainVersion, // the version of the APK that the file was uploaded against
                        obbMainSize // the length of the file in bytes
                        ),
				new XAPKFile(
                        false, // false signifies a patch file
                        obbPatchVersion, // the version of the APK that the patch file was uploaded
                                        // against
                        obbPatchSize // the length of the patch file in bytes
                        )
    };

	/**
	 * Proxy to the downloader service; this class sets it only in onServiceConnected, so it is
	 * null until the service binds.
	 */
	public IDownloaderService mRemoteService;
	/**
	 * Created in download() when a download starts; onServiceConnected reads its messenger, so
	 * that callback depends on download() having run first.
	 */
	public IStub mDownloaderClientStub;
	/**
	 * Weight of the newest sample in the moving average of verify speed; e.g. an average of 10 and
	 * a sample of 20 give 0.005*20 + 0.995*10 = 10.05.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	
	/**
	 * Checked after every buffer read during verification; when true, the task stops and returns
	 * an empty result.
	 */
	private boolean mCancelValidation = false;

	/**
	 * Latches on the first STATE_COMPLETED so that repeated completion callbacks start only one
	 * verification task.
	 */
	private boolean downloadFinished = false;

	
	/**
	 * Reads the static activity, so it throws if nativeActivity has not been set yet.
	 */
	public Context getApplicationContext()
	{
		return OriginNativeActivity.nativeActivity.getApplicationContext();
	}
	
	/**
	 * Asks the library for the expansion file name of xAPKS[0], then turns that name into its full
	 * save path for this app.
	 */
	public String getMainObb()
	{
		XAPKFile xf = xAPKS[0];
		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
		return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	}

	/**
	 * Same as getMainObb, but for the patch entry xAPKS[1].
	 */
	public String getPatchObb()
	{
		XAPKFile xf = xAPKS[1];
		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
		return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	}
	
	/**
	 * Returns true when the files are already present (verification is then started) or when the
	 * service was started and bound. Returns false when the service needs no download yet files
	 * are missing, or when the package lookup throws.
	 */
	public boolean download()
	{
		boolean filesDelivered = expansionFilesDelivered();
		if(!filesDelivered)
		{
			Log.e(TAG, "expansion files do not exist");
			try
			{
				OriginNativeActivity.showObbMessage(AppVars.getString(getApplicationContext(),AppVars.TextIds.LABEL_INITIALIZING));
				Intent launchIntent = 
                        OriginNativeActivity.nativeActivity.getIntent();
				
				// The pending intent handed to the service reopens this same activity with the
				// launch intent's action and categories; NEW_TASK with CLEAR_TOP brings back the
				// existing task and drops any activities above it.
				Intent intentToLaunchThisActivityFromNotification = 
						new Intent(OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				// getCategories is null when the launch intent has none, and then copying is
				// skipped and only logged.
				if(null != launchIntent.getCategories())
				{
					for(String next : launchIntent.getCategories())
					{
						intentToLaunchThisActivityFromNotification.addCategory(next);
					}
				}
				else
				{
					Log.e(TAG, "launchIntent.getCategories() is null");
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(
						OriginNativeActivity.nativeActivity, 
						0,
						intentToLaunchThisActivityFromNotification, 
						PendingIntent.FLAG_UPDATE_CURRENT);
	
				// Request to start the download
				Log.d(TAG, "start the downloader service");
				// Returns NO_DOWNLOAD_REQUIRED when the service sees nothing to fetch; any other
				// value means it is starting or resuming a download.
				int startDownloadResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
						OriginNativeActivity.nativeActivity, 
						pendingIntent,
						FMDownloaderService.class
						);
				Log.d(TAG, "done starting the downloader service");
				// This branch is reached only with files missing, so NO_DOWNLOAD_REQUIRED here is
				// treated as the files being unavailable for now.
				if (startDownloadResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
				{
					Log.d(TAG, "connect download service");

					// Dismissed because a download is now under way; this call needs
					// obbTryAgainDialog to be non-null.
					OriginNativeActivity.obbTryAgainDialog.dismiss();
					
					// The DownloaderService has started downloading the files, so bind to it.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
							this, 
							FMDownloaderService.class
							);
					// Connecting binds to the service; the binding arrives later in
					// onServiceConnected.
					mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);
					Log.d(TAG, "done with mDownloaderClientStub.connect call");
					return true;
				} 
				else
				{
					Log.d(TAG, "New expansion files are needed, but are currently unavailable for download. Please try again later.");
					OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
					return false;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Any NameNotFoundException from the calls above falls through to the false return
				// at the end.
				Log.e(TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
			
		}
		else
		{
			// Files already present go straight to verification; true here doesn't mean the files
			// are valid, because that check runs asynchronously.
			verifyObb();
			return true;
		}
        return false;
	}
	
	//////////
	// Verify OBB files
	//////////
	public void verifyObb()
	{
		// Presence is checked again because this runs both from download() and from the COMPLETED
		// callback; the screen then shows download 100% and verify 0% while the CRC work runs in
		// the background.
		if (!expansionFilesDelivered()) {
			OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_NOT_ALL_OBBS_DOWNLOADED));
			return;
		}

		OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
		
		// The task returns "" for valid files or nothing to do, "REQUEST_READ_PERMISSION" when a
		// zip can't be opened before read access was requested, and any other text as an error
		// detail for onPostExecute.
		AsyncTask<Object, DownloadProgressInfo, String> checkVerify = new AsyncTask<Object, DownloadProgressInfo, String>() {
			@Override
			protected String doInBackground(Object... params) {
				Log.d(TAG, "verifying obb with better error message");
				
				// If every expansion file already has a verify marker, both were checked before
				// and the task ends at once with success.
				if(!checkIfVerifyNeeded())
					return "";
				
				// check if all file exist
				int i = 0;

				// check sizes
				int totalFilesToVerify = 0;
				// First pass: confirm each file again and count the zip entries of files not yet
				// verified, giving the progress total; e.g. a main file with 300 entries and an
				// already verified patch give 300.
				for(XAPKFile xDownload : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, 
							xDownload.mIsMain, xDownload.mFileVersion);
					// The index i in the message names the file that failed: 0 for main, 1 for
					// patch.
					if(!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xDownload.mFileSize, false))
						return "files do not exist first: " + i;
					
					// count the total number of files to verify
					String fileNameObb = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
					File testObbLog = new File(getVerifyLogFilename(fileNameObb));
		            // A file with a marker was verified before and adds nothing to the count.
		            if(!testObbLog.exists())
		            {
                        try 
                        {
                        	ZipFile currentZipFile = new ZipFile( fileNameObb );
                            Enumeration<?> zipEntries = currentZipFile.entries();
                            
                            while(zipEntries.hasMoreElements())
                            {
                	            zipEntries.nextElement();
                            	totalFilesToVerify++;
                            }
            	            
                            currentZipFile.close();
                        }
                        catch(IOException e) 
                        {
                            e.printStackTrace();
                        	// An open failure counts as missing storage access while read
                        	// permission has not been requested yet, so onPostExecute can ask for
                        	// it and retry.
                        	if(OriginNativeActivity.requestedObbReadPermissions)
                        		return "zip file exception first: " + e.getMessage() + ": " + i;
                        	else
                        		return "REQUEST_READ_PERMISSION";
                        }
		            }
		        	
					i++;
				}

				// check if all file exist
				i = 0;
				int filesVerified = 0;
				// Second pass: CRC-check every entry of each unverified file, then create its
				// marker.
				for(XAPKFile xDownload : xAPKS) 
				{
					// Checked again before each file; once all markers exist, the task ends with
					// success.
					if(!checkIfVerifyNeeded())
						return "";

					String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, 
							xDownload.mIsMain, xDownload.mFileVersion);
					if(!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xDownload.mFileSize, false))
						return "files do not exist second: " + i;
					
					// need to open and check the files
					String fileNameObb = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
					File testObbLog = new File(getVerifyLogFilename(fileNameObb));
		            if(!testObbLog.exists())
		            {
						// One 256 KiB buffer is reused for every entry of this file.
						byte[] buf = new byte[1024 * 256];
			            try {
	                        // only verify while some OBB still needs unpacking
		            		if(checkIfUnpackNeeded())
		            		{
				                // ZipResourceFile exposes each entry's stored CRC32 and lengths,
				                // which the loop below checks against the data it reads.
				                ZipResourceFile expFile = new ZipResourceFile(fileNameObb);
				                ZipResourceFile.ZipEntryRO[] zipfileEntries = expFile.getAllEntries();
				                // Starts as the sum of compressed sizes and is lowered by each
				                // chunk read, giving the remaining work for the time estimate.
				                long totalCompressedLength = 0;
				            
				                for (ZipResourceFile.ZipEntryRO entry : zipfileEntries) 
				                {
				                    totalCompressedLength += entry.mCompressedLength;
				                }
				                // Bytes per millisecond, carried across all entries of this file;
				                // 0 means no sample has been taken yet.
				                float averageVerifySpeed = 0;
				                
				                for (ZipResourceFile.ZipEntryRO entry : zipfileEntries) 
				                {
				                	// Counted before the CRC check, so entries without a CRC still
				                	// advance progress; the count runs on across both files to
				                	// match totalFilesToVerify.
				                	filesVerified++;
				                	
				                    // A CRC of -1 marks an entry with no stored checksum, and that
				                    // entry is not read.
				                    if (-1L != entry.mCRC32) 
				                    {
				                        long length = entry.mUncompressedLength;
				                        CRC32 crc = new CRC32();
				                        DataInputStream dis = null;
				                        try {
				                        	dis = new DataInputStream(expFile.getInputStream(entry.mFileName));
				                            
				                            long timeCheckInterval = SystemClock.uptimeMillis();
				                            long timeStampAfterDownload;
				            
				                            while(length > 0) {
				                                // Reads at most one buffer per step; e.g. 600 KiB
				                                // left is read as 256, 256, then 88 KiB.
				                                int seek = (int) (length > buf.length ? buf.length : length);
				                                // readFully either fills seek bytes or throws, so a
				                                // truncated entry ends in the IOException caught
				                                // below.
				                                dis.readFully(buf, 0, seek);
				                                crc.update(buf, 0, seek);
				                                length -= seek;

				                                timeStampAfterDownload = SystemClock.uptimeMillis();
				                                long interval = timeStampAfterDownload - timeCheckInterval;
				                                // Samples with zero elapsed milliseconds are skipped
				                                // so the speed never divides by zero.
				                                if (interval > 0) 
				                                {
				                                    // e.g. 262144 bytes in 20 ms gives 13107.2 bytes per
				                                    // ms.
				                                    float currentVerifySpeed = (float) seek / (float) interval;
				                    
				                                    if (0 != averageVerifySpeed) 
				                                    {
				                                    	averageVerifySpeed = SMOOTHING_FACTOR * currentVerifySpeed + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
				                                    } 
				                                    else 
				                                    {
				                                    	// The first sample seeds the average directly
				                                    	// instead of being blended with 0.
				                                    	averageVerifySpeed = currentVerifySpeed;
				                                    }
				                                    totalCompressedLength -= seek;
				                                    // Carries total and done entry counts plus remaining
				                                    // bytes over speed, an estimate in milliseconds;
				                                    // onVerifyProgress uses only the counts.
				                                    publishProgress(new DownloadProgressInfo(totalFilesToVerify, filesVerified, (long) (totalCompressedLength / averageVerifySpeed), averageVerifySpeed));
				                                }
				                                // Restarting the interval here means each sample
				                                // times one read plus its CRC update.
				                                timeCheckInterval = timeStampAfterDownload;
				                                
				                                // Check, if we were cancelled
				                                if (mCancelValidation)
				                                    return "";
				                            }
				                	
				                            // A mismatch stops the whole check with the file
				                            // index, e.g. "crc mismatch: 1" for the patch.
				                            if (crc.getValue() != entry.mCRC32) 
				                            {
				                                Log.e(TAG, "CRC does not match for entry: " + entry.mFileName);
				                                Log.e(TAG, "In file: " + entry.getZipFileName());
				                
				                                return "crc mismatch: " + i;
				                            }
				                		}
				                		finally
				                		{
				                			// Runs on every exit from the read loop, including the
				                			// cancel return and a CRC mismatch.
				                			if(dis != null)
				                	        	dis.close();
				                		}
				                	}
				                	//success - do nothing
				                }
		            		}
		            		else
		            			return "";
			            	 
			            } 
			            catch(IOException e) 
			            {
			                e.printStackTrace();
			                return "zip file exception second: " + e.getMessage() + ": " + i;
			            }

			        }
		            
		            // Reached after a passing check and when the file already had a marker;
		            // createNewFile leaves an existing file in place, and a failure is only
		            // logged, so the next run checks this file again.
		            testObbLog = new File(getVerifyLogFilename(fileNameObb));
		            Log.d(TAG, "creating verify log file: " + getVerifyLogFilename(fileNameObb));
                	try {
                		testObbLog.createNewFile();
                	} catch(IOException e) {
                		Log.e(TAG, "error creating verify log file: " + getVerifyLogFilename(fileNameObb));
                	}
					
					i++;
				}

				return "";
			}
			
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// values[0] is the single object that each publishProgress call passes.
				onVerifyProgress(values[0]);
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// An empty result means verified, verified earlier, or stopped early, and the game
				// starts in each case.
				if (result.length() == 0) 
				{
					Log.e(TAG, "obbs are valid");
					
					OriginNativeActivity.nativeActivity.startOrigin();
				} 
				else if(result.equals("REQUEST_READ_PERMISSION"))
				{
					// Asks for read access, after which verification is tried again.
					OriginNativeActivity.requestReadFilesAndTryVerifyAgain();
				}
				else 
				{
					Log.e(TAG, "obb is invalid");
					// The shown text is the localized message followed by the detail, e.g. the
					// message then "crc mismatch: 0".
					OriginNativeActivity.showObbTryAgainMessage(
		        		AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_OBB_VERIFICATION)
		        		+ result);
					
				}
				super.onPostExecute(result);
			}
			
		};
		
		// The argument is ignored by doInBackground.
		checkVerify.execute(new Object());	
	}
	
	/**
	 * Returns true as soon as one expansion file from FMHelpers lacks a verify marker, and false
	 * when all have one, including when the list is empty.
	 */
	public boolean checkIfVerifyNeeded()
	{
		// loop through all the obb files and see if any need verifying
		String[] downloadFiles = 
			FMHelpers.getAPKExpansionFiles(
					OriginNativeActivity.nativeActivity.getApplicationContext(), 
					obbMainVersion, 
					obbPatchVersion);
		int count = downloadFiles.length;
            
		for(int i=0; i<count; i++)
		{
			File testObbLog = new File(getVerifyLogFilename(downloadFiles[i]));
			Log.v(TAG, "testing if file is verified: " + testObbLog + " " + (testObbLog.exists()?"yes":"no"));
            if(!testObbLog.exists())
				return true;
		}
		return false;
	}

	/**
	 * Same as checkIfVerifyNeeded, but for unpack markers; both the verify pass and unpack consult
	 * it.
	 */
	public boolean checkIfUnpackNeeded()
	{
		// loop through all the obb files and see if any need unpacking
		String[] downloadFiles = 
			FMHelpers.getAPKExpansionFiles(
					OriginNativeActivity.nativeActivity.getApplicationContext(), 
					obbMainVersion, 
					obbPatchVersion);
		int count = downloadFiles.length;
            
		for(int i=0; i<count; i++)
		{
			File testObbLog = new File(getUnpackLogFilename(downloadFiles[i]));
			Log.v(TAG, "testing if file is unpacked: " + testObbLog + " " + (testObbLog.exists()?"yes":"no"));
            if(!testObbLog.exists())
				return true;
		}
		return false;
	}
	
	
	//////////
	// Unpack OBB files
	//////////
	
	public void unpack()
	{
		// Starts a background task that counts entries of OBBs without an unpack marker, extracts
		// and marks each one, deletes files not listed in filelist.txt, then keeps the screen for
		// at least two seconds.
		OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
		
		AsyncTask<Object, DownloadProgressInfo, Boolean> doUnpackZipFile = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
					long startTime = System.currentTimeMillis();
					
					// Build the full path to the app's expansion files
					
					String[] downloadFiles = 
						FMHelpers.getAPKExpansionFiles(
								OriginNativeActivity.nativeActivity.getApplicationContext(), 
								obbMainVersion, 
								obbPatchVersion);
					
					// Entry names and "filelist.txt" are appended straight to this path, so it is
					// expected to end with a separator.
					String targetDirectory = OriginNativeActivity.getResourceDir();
					int count = downloadFiles.length;
                        
                    // first pass through zip files to acquire num entries
					int totalFilesToUnpack = 0;

					// First pass only counts entries of files not yet unpacked, for the progress
					// total; any zip that can't be opened fails the whole unpack.
					for(int i=0; i<count; i++)
					{
			            String fileNameObb = downloadFiles[i];
			            File testObbLog = new File(getUnpackLogFilename(fileNameObb));
			            if(!testObbLog.exists())
			            {

		                    try 
		                    {
		                    	ZipFile currentZipFile = new ZipFile( fileNameObb );
		                        Enumeration<?> zipEntries = currentZipFile.entries();
		                        
		                        while(zipEntries.hasMoreElements())
		                        {
		                	        zipEntries.nextElement();
		                        	totalFilesToUnpack++;
		                        }
            		            
		                        currentZipFile.close();
		                    }
		                    catch(IOException e) 
		                    {
		                        e.printStackTrace();
            		            return false;
		                    }
			            }
		        	}
					
					
                    for(int i=0; i<count; i++)
                    {
                    	// If every marker now exists, the loop stops early.
                    	if(!checkIfUnpackNeeded())
                    		break;
			            
			            // extract obb files
			            boolean doUnpack = !new File(getUnpackLogFilename(downloadFiles[i])).exists();
			            String fileNameObb = downloadFiles[i];
			            Log.v(TAG, "looking at obb file: " + fileNameObb + ", already unpacked: " + (doUnpack?"no":"yes"));
			            if(doUnpack)
			            {
			                // The stream walks the entries in archive order and yields each
			                // entry's data in turn, so entries are written one after another.
			                try (ZipInputStream zipinputstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileNameObb))))
			                {
                    

			                    ZipEntry zipentry;
			                    // A 1 KiB copy buffer reused for every entry.
			                    byte[] buffer = new byte[1024];
			                    int filesUnpacked = 0;

			                    while((zipentry = zipinputstream.getNextEntry()) != null) 
			                    {

				                	filesUnpacked++;
				                	// Progress is posted for each entry before its data is
				                	// written.
				                	publishProgress(new DownloadProgressInfo(totalFilesToUnpack, filesUnpacked, 0, 0));
			                    	
			                    	
			                        String entryPath = zipentry.getName();

			                        if(!zipentry.isDirectory()) 
			                        {
			                        	Log.v(TAG, "unpack: " + entryPath);
			                    
			                        	// an entry's folders are made even when the archive has no
			                        	// entry of their own
			                        	File entryFile = resolveEntryFile(targetDirectory, entryPath);
			                        	entryFile.getParentFile().mkdirs();
    
			                        	// The file is created or overwritten; read returns -1 at
			                        	// the end of the current entry, which ends the copy.
			                        	try (FileOutputStream fileoutputstream = new FileOutputStream(entryFile))
			                        	{
				                            int n;

				                            while ((n = zipinputstream.read(buffer)) > 0) 
				                            {
				                            	fileoutputstream.write(buffer, 0, n);
				                            }
			                        	}
			                        }
			                        else
			                        {
			                        	Log.v(TAG, "unpack - make dir: " + entryPath);
			                        	
			                        	resolveEntryFile(targetDirectory, entryPath).mkdirs();
			                        }
			                    }                    

			                    zipinputstream.closeEntry();
			                } 
			                catch(IOException e) 
			                {
			                    e.printStackTrace();
			                    return false;
			                }
                        
			                // write log file to indicate this obb has been unpacked
			                try
			                {
				                // The marker name includes the OBB's modification time, so a
				                // replaced OBB no longer matches and is unpacked again.
				                File testObbLog = new File(getUnpackLogFilename(fileNameObb));
	                            Log.d(TAG, "creating unpack log file: " + getUnpackLogFilename(fileNameObb));
				                testObbLog.createNewFile();
			                }
			                catch(IOException e)
			                {
			                	Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
			    				
			    				OriginNativeActivity.showObbTryAgainMessage(
				                		AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_CREATING_UNPACK_LOG));
			                	
			                	// Returning false here skips the remaining OBBs, the cleanup and
			                	// the wait.
			                	return false;
			                }
			                
			            } 
			        }

                    // go through the target directory and delete all the files that aren't needed
                    
                    // a list of all the files needed by this game
                    HashSet<String> neededAssets = new HashSet<String>();
                    
                    // add all the asset filenames used by the current game to our list of needed files
                    BufferedReader stream = null;
                    try
                    {
                		// Each trimmed line is one needed file name. If the list cannot be read
                		// nothing is known to be unused, so nothing is deleted below.
                		stream = new BufferedReader(new FileReader(new File(targetDirectory + "filelist.txt")));

                        String s;
                        while ((s = stream.readLine()) != null)
                        {
                        	neededAssets.add(s.trim());
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // null means the list is unknown; the delete check below tests for it.
                        neededAssets = null;
                    }
                	finally
                    {
                		try
                		{
                        	if(stream != null)
                        		stream.close();
                		}
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                	File dir = new File(targetDirectory);
                	// Only regular files directly in the directory are looked at; folders and
                	// their contents are never deleted.
                	File[] files = dir.listFiles();
                	for(int i=0; i<files.length; i++)
                	{
            			if(files[i].isFile())
            			{
            				String name = files[i].getName();
            				// Takes the text after the last dot; a name with no dot yields the
            				// whole name, e.g. "data" stays "data".
            				String extension = name.substring(name.lastIndexOf('.') + 1);
            				
            				if(name.equals("filelist.txt") || extension.equals("log"))
            				{
            					// always keep the filelist.txt file and any log files
            				}
            				else
            				{
                				// check if the file has some information tagged on to the end of it - take off the tag so filenames match what's in the needed assets list
                				int idx = name.lastIndexOf(".pvr");
                				// Only names with text after ".pvr" are cut, e.g. "hero.pvr.1234"
                				// becomes "hero.pvr", while "hero.pvr" stays as it is.
                				if(idx != -1)
                				{
                					idx += 4;
	                				if(idx < name.length())
	                				{
	                					name = name.substring(0, idx);
	                				}
                				}
            				
                				// With neededAssets null, nothing is deleted.
                				if(neededAssets != null && !neededAssets.contains(name))
                				{
                					Log.v(TAG, "deleting unused asset file: " + files[i].getName());
                					
                					files[i].delete();
                				}
            				}
            			}
                	}
                	
                    // wait for at least 2 seconds
                    long unpackTime = System.currentTimeMillis() - startTime;
                    // e.g. unpacking took 500 ms, so the task sleeps 1500 ms; an interrupt only
                    // shortens the wait.
                    if(unpackTime < 2000)
                    {
		                try {
			                Thread.sleep(2000 - unpackTime);
		                } catch (InterruptedException e) {
			                e.printStackTrace();
		                }
		                
                    }
				
				// The cleanup and the wait never change the result once extraction has succeeded.
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onUnpackProgress(values[0]);
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) 
				{
					Log.v(TAG, "done unpacking");
					OriginNativeActivity.nativeActivity.startOrigin();
					
				} 
				else 
				{
					Log.e(TAG, "error unpacking");
					OriginNativeActivity.showObbTryAgainMessage(
	                		AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_UNPACKING_FILES));
				}
				super.onPostExecute(result);
			}
		};
		
		doUnpackZipFile.execute(new Object());
	}
	
	/**
	 * True only when both the main and the patch file pass doesFileExist with their expected
	 * sizes; returns false at the first one that fails.
	 */
	public boolean expansionFilesDelivered() 
	{
		for (XAPKFile xf : xAPKS) 
		{
			String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
			boolean fileExists = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
			Log.v(TAG, "testing if obb file exists: " + fileName + ", size: " + xf.mFileSize + ", exists: " + fileExists);
			if (!fileExists)
				return false;
		}
		return true;
	}

	
	// IDownloaderClient handlers
	
	@Override
	public void onServiceConnected(Messenger m) 
	{
		// Wraps the service messenger in a proxy and sends back the client's messenger, so the
		// service can deliver state and progress callbacks; this relies on download() having
		// created the stub.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		// Once the files are on disk, every state except COMPLETED is ignored, so pause or failure
		// messages never replace a finished download.
		if(expansionFilesDelivered() && newState != IDownloaderClient.STATE_COMPLETED)
			return;
		
		// The state is mapped to a string resource only for this log line.
		Log.i(TAG, "set state: " + newState + " " + 
				OriginNativeActivity.nativeActivity.getApplicationContext().getResources().
				getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
		
		switch (newState) 
		{
			case IDownloaderClient.STATE_IDLE:
				// STATE_IDLE means the service is listening, so it's
				// safe to start making calls via mRemoteService.
				Log.i(TAG, "set download state: idle");
				break;
			case IDownloaderClient.STATE_CONNECTING:
				OriginNativeActivity.showObbMessage("Connecting...");
				Log.i(TAG, "set download state: connecting");
				break;
			
			case IDownloaderClient.STATE_FETCHING_URL:
				Log.i(TAG, "set download state: fetching url");
				break;
			
			case IDownloaderClient.STATE_DOWNLOADING:
				Log.i(TAG, "set download state: downloading");
				break;
				
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				Log.i(TAG, "set download state: paused roaming");
				// Pause and failure states show the generic error followed by the numeric state.
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				break;
				
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				Log.i(TAG, "set download state: sdcard unavailable");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				break;
				
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				Log.i(TAG, "set download state: network unavailable");
				// Network loss shows its own message without the state number.
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_WIFI_REQUIRED));
				break;
				
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				Log.i(TAG, "set download state: paused");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				break;
				
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				Log.i(TAG, "set download state: need permission");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				break;
				
			case IDownloaderClient.STATE_COMPLETED:
				Log.i(TAG, "set download state: done downloading");
				if(!downloadFinished)
				{
					downloadFinished = true;
					
					verifyObb();
				}
				break;
				
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				
				break;
				
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				break;
				
			case IDownloaderClient.STATE_FAILED:
				Log.i(TAG, "set download state: STATE_FAILED");
				// A failure before read permission was requested leads to requesting it and
				// retrying; once it has been requested, the failure is shown with the state
				// number.
				if(OriginNativeActivity.requestedObbReadPermissions)
				{
					OriginNativeActivity.showObbTryAgainMessage(
							AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
		            		+ newState);
				}
				else
				{
					OriginNativeActivity.requestReadFilesAndTryObbAgain();
				}
				break;
				
			case IDownloaderClient.STATE_FAILED_CANCELED:
				Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
				OriginNativeActivity.showObbTryAgainMessage(
						AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + " "
	            		+ newState);
				
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
		// Whole percent by integer division, e.g. 150 of 400 MB gives 15000 / 400 = 37.
		OriginNativeActivity.showObbMessage(getProgressString(progress.mOverallProgress * 100 / progress.mOverallTotal, 0, 0));
		Log.v(TAG, AppVars.getString(getApplicationContext(),AppVars.TextIds.ERROR_GENERIC) + 
				Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "% " + 
				progress.mOverallTotal/(1024*1024) + " MB");
	}
	
	/**
	 * A null progress keeps verify at 0%; otherwise the percent is entries checked over total,
	 * e.g. 45 of 300 gives 15.
	 */
	private void onVerifyProgress(DownloadProgressInfo progress)
    {    
	    if(progress == null)
	    {
	    	OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
	    }
	    else
	    {
	    	OriginNativeActivity.showObbMessage(getProgressString(100, progress.mOverallProgress * 100 / progress.mOverallTotal, 0));
	    }
    }

	/**
	 * A null progress shows 0% for the unpack value; otherwise it is entries done over total, e.g.
	 * 30 of 120 gives 25.
	 */
	private void onUnpackProgress(DownloadProgressInfo progress)
    {    
	    if(progress == null)
	    {
	    	OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
	    }
	    else
	    {
	    	OriginNativeActivity.showObbMessage(getProgressString(100, 100, progress.mOverallProgress * 100 / progress.mOverallTotal));
	    }
    }
	
	/**
	 * Builds two lines, download then verify, each a localized label followed by a whole percent
	 * and a newline.
	 */
	private String getProgressString(long downloadPercent, long verifyPercent, long unpackPercent)
	{
    	String result = 
    			AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_DOWNLOADING_FILES) + 
    			downloadPercent + "%\n";
    	result += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_VERIFYING_FILES) + 
    			verifyPercent + "%\n";

    	return result;
	}
	
	/**
	 * Canonicalizes the target directory and the directory plus entry name, so ".." parts are
	 * resolved, and throws unless the result is the directory itself or lies under it; e.g. base
	 * /res with entry "../x" resolves to /x and throws, which fails the unpack.
	 */
	private static File resolveEntryFile(String targetDirectory, String entryPath) throws IOException
	{
		File base = new File(targetDirectory.length() == 0 ? "." : targetDirectory).getCanonicalFile();
		File target = new File(targetDirectory + entryPath).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException("zip entry outside target directory: " + entryPath);
		return target;
	}

	/**
	 * Marker path in the resource directory: the OBB's file name, its modification time in ms,
	 * then ".verified"; e.g. main.1.obb modified at 1000 gives main.1.obb1000.verified.
	 * lastModified is 0 for a file that doesn't exist.
	 */
	private String getVerifyLogFilename(String obbFilename)
	{
		File f = new File(obbFilename);
		
		return
				OriginNativeActivity.getResourceDir() + f.getName() +
				f.lastModified() + ".verified";
	}

	/**
	 * Same scheme as the verify marker but ending in ".log", which also makes the unpack cleanup
	 * keep it.
	 */
	private String getUnpackLogFilename(String obbFilename)
	{
		File f = new File(obbFilename);
		
		return 
				OriginNativeActivity.getResourceDir() + f.getName() +
				f.lastModified() + ".log";
	}
	
	
}
