package com.miralin.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralin.mp_android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages Download of wave files to a private app storage
 * Singleton.
 * Responsible for resuming download sessions after activity interrupts
 * (specifically pause / resume due to rotation). Does not resume download session
 * in the cases of app/activity exit
 *
 */
public class MPWavFileManager {
	/** 
	 * Status of file download indicating various states e.g. complete, failed etc  
	 */
	public enum MPFileDownloadStatus { 		
			FILE_DOWNLOAD_SUCCESSFUL,
			FILE_ALREADY_DOWNLOADED, // no action
			FILE_DOWNLOAD_CANCELED,
			FILE_DOWNLOAD_FAILED,
			FILE_DOWNLOAD_FAILED_FILE_NOT_FOUND,
			FILE_DOWNLOAD_FAILED_NETWORK_ERROR,
			FILE_DOWNLOAD_FAILED_INSUFFICIENT_SPACE,
			FILE_DOWNLOAD_FAILED_CANNOT_RESUME,
			FILE_DOWNLOAD_FAILED_UNHANDLED_HTTP_CODE
	};
	

	/**
	 * Wrapper object for each *.wav file.
	 * Held Informations includes:
	 * - base filename
	 * - file URI on the server
	 * - known file length (I am assuming that the wav file on the server does not change; hence this pre-knownLength is valid on any user's deployment)
	 * - file length that has been downloaded so far
	 * - file length reported by the server for the same file  
	 *
	 */
	public static class MPWavFileInfo {
		private long alreadyDownloadedLength = 0; // length of this file that has already been downloaded(if any)
		/**
		 * The following property is for instrumentation / monitoring only. 
		 * The file-length reported by the server is only accurate when the downloaded file completely
		 * started from offset=0.
		 */
		private long serverReportedLength = 0; 
		final private String baseFilename; // also used as the local filename
		final private String uri;
		final private long preKnownLength;
		
		public MPWavFileInfo(String baseFilename, String uri, long knownLength) {
			this.baseFilename = baseFilename;
			this.uri = uri;
			this.preKnownLength = knownLength;
		}
		/**
		 * @return the remote IRI of the file to download
		 */
		public String getUri() {
			return uri;
		}
		/**
		 * @return The base filename, also used as the downloaded local filename
		 */
		public String getBaseFilename() {
			return baseFilename;
		}
		/**
		 * @return the pre-known file length in bytes. May differ from the actual downloaded local file
		 */
		public long getPreKnownLength() {
			return preKnownLength;
		}
		
		/**
		 * @return the length that has been downloaded so far (if any)
		 */
		public long getAlreadyDownloadedLength() {
			return alreadyDownloadedLength;
		}
		/**
		 * @param actualLength is length already downloaded (if any)
		 */
		public void setAlreadyDownloadedLength(long actualLength) {
			this.alreadyDownloadedLength = actualLength;
		}
		public String toString() {
			// Formats as name[preKnown:alreadyDownloaded], for example "perc.wav[3528044:0]".
			return baseFilename + '[' + preKnownLength + ':' + alreadyDownloadedLength + ']';
		}
		/**
		 * @return The file length in bytes as reported by the HTTP response.
		 * Only accurate when "alreadyDownloadedLength"==0 {get from the beginning} 
		 */
		public long getServerReportedLength() {
			return serverReportedLength;
		}
		/**
		 * @param serverReportedLength file length as reported by the server
		 */
		public void setServerReportedLength(long serverReportedLength) {
			this.serverReportedLength = serverReportedLength;
		}
	}
	
	
	/**
	 * A simple wrapper encapsulating the ProgressDialog logic
	 * Can be safely resumed using a different activity
	 *
	 */
	public class MPWavDownloadProgressDialogWrapper {
		private Dialog dialog;
		private Handler progressHandler;
		private ProgressBar progressBar;
		private TextView progressText;
		/**
		 * A weak reference, because the wrapper lives in the singleton and must not keep a
		 * destroyed activity alive.
		 */
		private WeakReference<Activity> ctx;
		
		public MPWavDownloadProgressDialogWrapper(Activity context) {
			this.ctx = new WeakReference<Activity>(context);
		}

		protected void initNewProgressDialog() {
			// A dialog is built only for a live, non-finishing, visible activity. Otherwise the
			// previous fields are left unchanged.
			if (ctx.get() != null && !ctx.get().isFinishing() && activityVisible) {
				Dialog dialog = new Dialog(ctx.get(),android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.progress_dialog);
		        dialog.setCancelable(false);

		        progressBar = dialog.findViewById(R.id.downloadProgress);
		        progressText = dialog.findViewById(R.id.downloadProgressText);
		        progressText.setText(R.string.message_progress);
		        progressBar.setMax(100);
		        progressBar.setProgress(0);

		        //  window styling; dialog does not intercept any touch event
		        Window window = dialog.getWindow();
		        // These flags let touches and focus pass through to the activity underneath, so
		        // the user can keep working while the download runs.
		        int masks = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		        window.setFlags(masks, masks);
		        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // no dimming behind the dialog
		        window.setGravity(Gravity.TOP | Gravity.RIGHT);
		        
		        this.dialog = dialog;
		        progressHandler = new Handler();
			} else {
				Log.d(LOG_TAG, "Cannot initiate a new dialog.. Activity is gone, finishing or not yet visible.");
			}
		}

		/**
		 * @param act activity to resume
		 */
		protected void resumeDialog(Activity act) {
			if (act != null) {
				this.ctx = new WeakReference<Activity>(act);
			}
			initNewProgressDialog();
			showDialog();
		}

		/**
		 * @param progress see {@link ProgressBar#setProgress(int)}
		 */
		protected void publishProgress(final int progress) {
			// Both are null after unlinkDialog. This rebuilds the dialog for the stored activity,
			// which succeeds only while that activity is visible.
			if (progressHandler == null && dialog == null) {
				resumeDialog(null);
			}
			if(progressHandler != null) {
					// Runs on the thread whose Handler was created in initNewProgressDialog.
					progressHandler.post(
						new Runnable() {
							public void run() {
								// The bar may be cleared by unlinkDialog between posting and
								// running.
								if (MPWavDownloadProgressDialogWrapper.this.progressBar != null)
									progressBar.setProgress(progress);
							}
						}
					);
			}
		}
		
		protected void showDialog() {
			if (ctx.get() != null && !ctx.get().isFinishing() && dialog != null && activityVisible) {
				dialog.show();
			}
		}
		
		protected void dissmissDialog() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		
		protected void unlinkDialog() {
			dissmissDialog();
			progressHandler = null;
			dialog = null;
			progressBar = null;
			progressText = null;
		}
		
		
		/** 
		 * @return the context (activity) of this progress dialog
		 */
		public Activity getContext() {
			return ctx != null ? ctx.get() : null;
		}

		/**
		 * @param context synchronize dialog with this activity
		 */
		public void setContext(Activity context) {
			this.ctx = new WeakReference<Activity>(context);
		}		
	}

	/**
	 * An asynctask wrapper to  manage wav file downloads in the background while providing: 
	 * - On UI thread progress updates
	 * - Task can be cancelled
	 */
	public class MPDownloadWavFileTask extends AsyncTask<List<MPWavFileInfo>, Integer, Map<MPWavFileInfo, MPFileDownloadStatus>> {
	    static public final int BUFFER_SIZE = 8192;

	    private MPWavDownloadProgressDialogWrapper progressDialogManager;
	    private Map<MPWavFileInfo, MPFileDownloadStatus> filesDownloaded;
	    private boolean isFinished = false;
	    private long totalBytesToDownload;
	    private long completedFilesDownloadedBytesSoFar;
	    private int prevPercent;
		private List<MPWavFileInfo> filesToDownload;

	    
	    public MPDownloadWavFileTask(Context context, MPWavDownloadProgressDialogWrapper mpWavDownloadProgressDialogWrapper) {
	    	this.filesDownloaded 				= new HashMap<MPWavFileInfo, MPFileDownloadStatus>();
	    	this.totalBytesToDownload 			= 0;
	    	this.completedFilesDownloadedBytesSoFar 	= 0;
	    	this.prevPercent 					= 0;
	    	
	    	this.progressDialogManager = mpWavDownloadProgressDialogWrapper; 
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	// just cleanup
	        isFinished = true;
	    }
	    
	    private long computeTotalBytesToDownload(List<MPWavFileInfo> files) {
	    	long result = 0;
	    	for(MPWavFileInfo f : files) {
	    		result += f.getPreKnownLength();
	    	}
	    	
	    	return result;
	    }
	    
	    /**
	     * Used for downloading wave files to the device storage
	     * @param params list of files to download {@link List<MPWavFileInfo>}
	     */
	    @Override
	    protected Map<MPWavFileInfo, MPFileDownloadStatus> doInBackground( List<MPWavFileInfo>... params) {
	        // start downloading each file
	        this.filesToDownload = params[0];
	        // The progress denominator is the sum of the pre-known lengths, not lengths reported
	        // by the server.
	        this.totalBytesToDownload = computeTotalBytesToDownload(filesToDownload);
	        
	        Log.d(LOG_TAG, "Downloading files: "+statusToStr(filesToDownload));
	        
	        for(MPWavFileInfo wavToDownload : filesToDownload) {
		    	// Defaults to CANCELED so that files reached after cancellation are still recorded
		    	// in the result map.
		    	MPFileDownloadStatus curStatus = MPFileDownloadStatus.FILE_DOWNLOAD_CANCELED;
		    	if (!isCancelled()) {
		    		// download
		    		curStatus = downloadFile(wavToDownload);
		    	}
		    	Log.d(LOG_TAG, "File status - "+wavToDownload.getBaseFilename()+":"+curStatus.name());
		    	// Only successful files are added to the completed total, using the whole-file
		    	// length taken from the response. Other statuses contribute nothing to later
		    	// percentages.
		    	if (curStatus == MPFileDownloadStatus.FILE_DOWNLOAD_SUCCESSFUL) {
		    		completedFilesDownloadedBytesSoFar += wavToDownload.getServerReportedLength();
		    	}
		    	filesDownloaded.put(wavToDownload, curStatus);
	        }
	        
	        Log.i(LOG_TAG, "All wav files processed: \n"+statusToStr(filesDownloaded));
	        
	        return filesDownloaded;
	    }
	    
	    private String statusToStr(List<MPWavFileInfo> list) {
	    	StringBuilder sb = new StringBuilder();
	    	for (MPWavFileInfo f : list) {
	    		sb.append(f.getBaseFilename()).append("\n");
	    	}
	    	return sb.toString();
	    }
	    
	    private String statusToStr(Map<MPWavFileInfo, MPFileDownloadStatus> statusList) {
	    	StringBuilder sb = new StringBuilder();
	    	for (MPWavFileInfo f: statusList.keySet()) {
	    		MPFileDownloadStatus s = statusList.get(f);
	    		sb.append(f.getBaseFilename()).append(":").append(s != null ? s.name() : "").append("\n");
	    	}
	    	return sb.toString();
	    }

	    /**
	     * @return file download status
	     */
	    private  MPFileDownloadStatus downloadFile(MPWavFileInfo downloadThis) {
	        MPFileDownloadStatus status = MPFileDownloadStatus.FILE_DOWNLOAD_SUCCESSFUL;
	    	RandomAccessFile output = null; // RandomAccessFile allows for ease of resumption
	        BufferedInputStream bis = null;
	        long lengthFileDownloadedThisSession = 0; // tally for this file downloaded in the current session
	        long lengthPreviouslyDownloadedOfThisFile = downloadThis.getAlreadyDownloadedLength(); // get length of the file that has been downloaded during previous session (if any)
	        // A positive earlier length turns on resumption with a Range request.
	        boolean appendToFile = lengthPreviouslyDownloadedOfThisFile > 0;

	        Log.d(LOG_TAG, "Downloading file:"+downloadThis.getBaseFilename());
	    	
	        try {
	            final URL url = new URL(downloadThis.getUri());
	            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            if (appendToFile) {
		            /*
		             * Note that it session resumption is successfully made then the content returned its length will be downloaded remaining bytes: (downloadThisFile.length-downloadThis.getAlreadyDownloadedLength())
		             */
	            	connection.setRequestProperty("Range", "bytes="+lengthPreviouslyDownloadedOfThisFile+"-");
	            }
	            connection.connect();
	            final int responseCode = connection.getResponseCode();
	            // this will be useful to display download percentage
	            // might be -1: server did not report the length; then the pre-known length stands for the whole file
	            final long lengthContentToDownloadThisSession = connection.getContentLength(); 
	            // Total length of the file, not of this response. With no Content-Length (-1) the
	            // pre-known length stands in. Otherwise the previously downloaded bytes are added
	            // back, e.g. a 206 reply of 9000 bytes after 1000 local bytes gives 10000.
	            final long lengthOfTheWholeFile = lengthContentToDownloadThisSession < 0 ? downloadThis.getPreKnownLength() : lengthContentToDownloadThisSession+lengthPreviouslyDownloadedOfThisFile;
	            downloadThis.setServerReportedLength(lengthOfTheWholeFile); // for data monitoring

	            // 206 Partial Content confirms the Range request was honoured, so appendToFile
	            // stays true and writing continues at the old offset.
	            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {  // I got partial content request handled. This means I can resume download from last session
            		Log.i(LOG_TAG, "Resuming download for:"+downloadThis.getBaseFilename()+ " byte:"+ lengthPreviouslyDownloadedOfThisFile+ 
            				" onwards to " + lengthContentToDownloadThisSession + " remaining bytes.");

	            } else if (appendToFile && (responseCode == HttpURLConnection.HTTP_OK)) {
            		Log.i(LOG_TAG, "Server does not support partial file resumption. Starting from the beginning.");

	            	appendToFile = false;
	            }
	        	// regardless if the server enables resumption, downloaded content will be written to the same file
	            File wavDir = new File(context.getFilesDir(), WAV_FOLDER);
	            File outputFile = new File(wavDir, downloadThis.getBaseFilename());
	            
        		// check if i really need to download file. The check is before opening the stream because i don't want a 0 length in the output
	            if (lengthOfTheWholeFile == lengthPreviouslyDownloadedOfThisFile) {
            		return MPFileDownloadStatus.FILE_ALREADY_DOWNLOADED;
	            }
	            else if ( lengthOfTheWholeFile < lengthPreviouslyDownloadedOfThisFile ||
	            		responseCode == 416) { 
	            	
	            	final StringBuilder sb = new StringBuilder()
            			.append("Refeteching the whole file '")
            			.append(downloadThis.getBaseFilename()).append("' .Issues: ");
	            	if (lengthOfTheWholeFile < lengthPreviouslyDownloadedOfThisFile)
	            		sb.append("ServerReportedSize[").append(lengthOfTheWholeFile).append("] < PreviouslyDownloadedSize[").append(lengthPreviouslyDownloadedOfThisFile).append("]");
	            	else 
	            		sb.append("HTTP_RESPONSE_CODE=416; Server rejected partial download request"); //416=Requested Range Not Satisfiable	            	
            		// The restart is reached only when the delete succeeds. The recursive call
            		// resets the offset to 0, so it opens a new connection without a Range header.
            		if (outputFile.delete()) {
	            		Log.i(LOG_TAG, sb.toString());

	            		// Append=false
            			downloadThis.setAlreadyDownloadedLength(0);
    	            	return downloadFile(downloadThis);
            		}
	            }
	            
	            // Mode "rw" creates the file if it is absent and does not truncate an existing
	            // one.
	            output = new RandomAccessFile(outputFile, "rw");
	            if (appendToFile) {
		            // Positions the write just after the bytes kept from the earlier session.
		            output.seek(lengthPreviouslyDownloadedOfThisFile);
	            }	        	

	            // downloading
            	bis = new BufferedInputStream(connection.getInputStream());
                byte[] data = new byte[BUFFER_SIZE];
                int count;
                int i=0;
                boolean stillDownloading = true;
                while (stillDownloading) {
                	// Note that if reached connection TIMEOUT will throw SocketException: recvfrom failed: ETIMEDOUT (Connection timed out)
                	// read no more than the bytes still expected
                	byte[] buffer;
                	// Caps each read so the loop does not read past the computed whole-file
                	// length. For example, 10000 − 8000 = 2000 gives a 2000-byte buffer. The int
                	// cast is bounded by BUFFER_SIZE because this branch only runs when the
                	// difference is at most 8192.
                	if (lengthOfTheWholeFile - lengthFileDownloadedThisSession > BUFFER_SIZE) {
                		buffer = data;
                	} else {
                		buffer = new byte[(int) (lengthOfTheWholeFile - lengthFileDownloadedThisSession)];
                	}
                	count = bis.read(buffer);
                	if (count == -1) {
                		break;
                	}
                	output.write(buffer, 0, count);
                    lengthFileDownloadedThisSession += count;
                    // Leaves the loop as soon as the expected length is reached, so no further
                    // read is attempted. A final progress update is published first, because the
                    // every-tenth-chunk rule below may have skipped it.
                    if (lengthFileDownloadedThisSession >= lengthOfTheWholeFile) {
                    	publishComputedProgress(lengthFileDownloadedThisSession, lengthPreviouslyDownloadedOfThisFile);
                    	break;
                    }
                    // Publishes roughly every tenth chunk, about every 80 KiB when full buffers
                    // are read, to limit posts to the UI thread.
                    if (++i % 10 == 0) {
                    	
                    	publishComputedProgress(lengthFileDownloadedThisSession, lengthPreviouslyDownloadedOfThisFile);
                    }
                    
                    if (isCancelled()) {
                    	Log.i(LOG_TAG, "Downloaded cancelled. ");// Can log current position so i can resume downloading
                    	stillDownloading = false;
                    	status = MPFileDownloadStatus.FILE_DOWNLOAD_CANCELED;

                    	publishComputedProgress(lengthFileDownloadedThisSession, lengthPreviouslyDownloadedOfThisFile);// force latest progress update
                    }
                }
                Log.d(LOG_TAG, "Downloaded "+lengthFileDownloadedThisSession + " bytes for the file: "+downloadThis.getBaseFilename()+". Expected:"+lengthOfTheWholeFile);
	        }
	        catch (IOException e) {
	            Log.e(LOG_TAG, "While downloading file: "+downloadThis.getBaseFilename() + " - "+e.getMessage());
	            status = decodeException(e.getMessage());
	        }
            catch (Exception e) {
                Log.e(LOG_TAG, "While downloading file: "+downloadThis.getBaseFilename() + " - "+e.getMessage());
                status = decodeException(e.getMessage());
            }
            finally {
            	isFinished = true;
            	closeStreams(output, bis);
            }

	        return status;
	    }

	    private void publishComputedProgress(long indFileDownloadedBytesSoFar, long previouslyDownloaded) {
		    // Overall percent across all files, not per file. For example, 40,000,000 completed
		    // plus 5,000,000 this session plus 5,000,000 from before, out of 100,000,000, gives
		    // 50.
		    final int latestPercent = (int)((completedFilesDownloadedBytesSoFar + indFileDownloadedBytesSoFar + previouslyDownloaded) * 100L / totalBytesToDownload);
		    // Progress is posted only when the integer percent changes, so the UI receives about
		    // 101 updates at most, whatever the file sizes.
		    if (prevPercent != latestPercent) {
		    	publishProgress(latestPercent);
            	if ((latestPercent % 5) == 0)
            		Log.d(LOG_TAG, "Reporting progress="+latestPercent+"%");		    			    	
		    }
		    prevPercent = latestPercent;
	    }

	    private void closeStreams(RandomAccessFile file, BufferedInputStream bis) {
	    	if (file != null) {
	    		// Close failures are logged and ignored, so the download status computed earlier
	    		// is returned unchanged.
	    		try { file.close(); } catch (Exception e) { Log.i(LOG_TAG, "Can ignore: "+e.getMessage());	} // ignore
	    	}
	    	if (bis != null) {
	    		try { bis.close(); } catch (Exception e) { Log.i(LOG_TAG, "Can ignore: "+e.getMessage());	} // ignore
	    	}
	    }
		
		private MPFileDownloadStatus decodeException(final String errorMessage) {
			// A null exception message maps to the generic failure status.
			if (errorMessage == null) return MPFileDownloadStatus.FILE_DOWNLOAD_FAILED;
			MPFileDownloadStatus status = MPFileDownloadStatus.FILE_DOWNLOAD_FAILED;
			final String tmpErrMsg = errorMessage.toLowerCase();
			
			// Case-insensitive match needing both "no" and "space" in the message. Any other
			// message maps to the generic FILE_DOWNLOAD_FAILED.
			if (tmpErrMsg.contains("no") && tmpErrMsg.contains("space")) { 
				// e.g. java.io.IOException: No space left on device
				status = MPFileDownloadStatus.FILE_DOWNLOAD_FAILED_INSUFFICIENT_SPACE;
			} 
			return status;
		}

        @Override
        protected void onProgressUpdate(Integer... percent) {
        	// Runs on the UI thread and forwards the percent to the dialog wrapper.
        	progressDialogManager.publishProgress(percent[0]);
        }
        
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialogManager.showDialog();
	    }

		@Override		
		protected void onPostExecute(Map<MPWavFileInfo, MPFileDownloadStatus> status) {
			progressDialogManager.dissmissDialog();
		}
		
		/**
		 * @return true if the task has completed its processing
		 */
		public boolean isFinished() {
			return isFinished;
		}
		
		@Override
		protected void onCancelled(Map<MPWavFileInfo, MPFileDownloadStatus> result) {
			super.onCancelled(result);
			
	        progressDialogManager.dissmissDialog();
			isFinished = true;
		}
	}
	
	/**
	 * The lengths are expected byte counts, used both to detect complete files and as the progress
	 * total.
	 */
	private static final MPWavFileInfo [] wavFiles = {
		new MPWavFileInfo("acoustic_guitar.wav", "http://www.samples.example/download/Sample-wav/acoustic_guitar.wav", 23051900L),
		new MPWavFileInfo("acoustic_piano.wav", "http://www.samples.example/download/Sample-wav/acoustic_piano.wav",43041644L),
		new MPWavFileInfo("acoustic_piano_MIDI-1-108.wav", "http://www.samples.example/download/Sample-wav/acoustic_piano_MIDI-1-108.wav",76202672L),
		new MPWavFileInfo("electro_bass.wav", "http://www.samples.example/download/Sample-wav/electro_bass.wav",32462444L),
		new MPWavFileInfo("perc.wav", "http://www.samples.example/download/Sample-wav/perc.wav",3528044L),
		new MPWavFileInfo("sample_piano.wav", "http://www.samples.example/download/Sample-wav/sample_piano.wav",43404588L),
		new MPWavFileInfo("metro.wav", "http://www.samples.example/download/Sample-wav/metro.wav",607460L)
	};

	private static final String WAV_FOLDER = "Sample-wav";
	private static final String LOG_TAG = "MPWavFileManager";

	/**
	 * LinkedHashMap keeps the table order, which also sets the download order.
	 */
	private static final Map<String, MPWavFileInfo> mpWavFileMap = new LinkedHashMap<String, MPWavFileInfo>();
	static {// init map
		for(MPWavFileInfo f : wavFiles) {
			mpWavFileMap.put(f.getBaseFilename(), f);
		}
	}
	
	private static MPWavFileManager instance;
	private MPDownloadWavFileTask asyncTask;
	private boolean allDownloaded = false;
	private MPWavDownloadProgressDialogWrapper dialogManager; 
	private Activity context;
	private boolean activityVisible = false; // note that the activity can be visible even when the stop handler is unknown to me; e.g. when the screen is locked.

	private MPWavFileManager(Activity context) {
		this.context = context;
		this.dialogManager = new MPWavDownloadProgressDialogWrapper(context);
	}
	
	/**
	 * @param context used for accessing  progress via resources
	 * @return the singleton object
	 */
	public static MPWavFileManager getInstance(Activity context) {
		// The first caller's activity is kept. Later arguments are ignored here, and
		// activityResumed replaces the context instead.
		if (instance == null) { // first time
			instance = new MPWavFileManager(context);
		}
		
		return instance;
	}
	
	protected MPWavDownloadProgressDialogWrapper initDialogManager() {
		// Identity comparison: a new wrapper is created when the activity instance has changed.
		if (dialogManager.getContext() != context) {
			dialogManager = new MPWavDownloadProgressDialogWrapper(context);
		}
		dialogManager.initNewProgressDialog();
		return dialogManager;
	}
	
	/**
	 * Checks all missing files but resumes the current download session if it was previously interrupted due to activity pause/restart
	 * 
	 * @return true if all files are ready 
	 */
	public boolean isAllDownloaded() {
		if (!allDownloaded) {
			// check for events like screen rotation etc; maybe activity orientation changes interrupted downloading
			List<MPWavFileInfo> notYetDownloadedFiles = findWavFilesToDownload();		
			downloadWavFiles(notYetDownloadedFiles);
		}
		return allDownloaded;
	}
	
	/**
	 * Checks the device app storage for missing wave files and returns a fresh list of files to download
	 * Partial downloads are tagged to be resumed 
	 * This scan does nothing with already completely downloaded files
	 * 
	 * @return missing or partial wave files
	 */
	public List<MPWavFileInfo> findWavFilesToDownload() {
		List<MPWavFileInfo> list = new ArrayList<MPWavFileInfo>();
		Map<String, MPWavFileInfo> notFoundMap = new LinkedHashMap<String, MPWavFileInfo>();
		// Removals happen on this copy so the static map keeps every entry for later scans.
		notFoundMap.putAll(mpWavFileMap);// work on shallow clones
		
		File wavDir = new File(context.getFilesDir(), WAV_FOLDER);
		// mkdir returns false when the folder already exists, so existence is checked separately.
		wavDir.mkdir();
		if (wavDir.exists()) {
			File [] files = wavDir.listFiles();
			if (files != null && files.length > 0) {
				// some files have been downloaded
				for(File f : files) {	
					// Only names present in the table count; other files in the folder are
					// ignored. The shared MPWavFileInfo entries are updated in place with the
					// local length, so a partial file is resumed from that length.
					MPWavFileInfo found = mpWavFileMap.get(f.getName());
					if (found != null) {
						found.setAlreadyDownloadedLength(f.length());
						// Only an exact match with the pre-known length counts as complete.
						// Shorter or longer files stay in the list.
						if (f.length() == found.getPreKnownLength()) { // those with same length are already downloaded
							notFoundMap.remove(f.getName());
						}
					}
				}
			}
		}
		
		/*
		 *  Attempt to activate partial file download resumption.
		 *  Increases complexity since partial downloads need to be properly flagged but will significantly decrease the server and user data traffic   
		 */
		
		list.addAll(notFoundMap.values());
		return list;
	}

	/**
	 * Checks all missing files but resumes the current download session if it was previously interrupted due to activity pause/restart
	 */
	public void downloadWavFiles() {
		// The asyncTask check keeps a second download task from starting while one exists.
		if (!allDownloaded && asyncTask == null) { 
			// check for events like screen rotation etc; maybe activity orientation changes interrupted downloading
			List<MPWavFileInfo> notYetDownloadedFiles = findWavFilesToDownload();		
			downloadWavFiles(notYetDownloadedFiles);
		}		
	}
	
	/**
	 * Creates a new asyntask to download the missing files. Does nothing if asynctask already exists
	 */
	public void downloadWavFiles(List<MPWavFileInfo> notYetDownloadedFiles) {
		// An empty list is the only place allDownloaded becomes true. A finished task does not set
		// it; a later scan does.
		if (notYetDownloadedFiles.isEmpty()) {
			Log.d(LOG_TAG, "All .wav files exist");
			allDownloaded = true;
		} else {
			Log.d(LOG_TAG, "Need to download wav files");
			// start downloading each file in a background task
			if (asyncTask == null) {
				// The dialog wrapper is bound to the current activity before the task starts,
				// because onPreExecute shows it.
				asyncTask = new MPDownloadWavFileTask(context, initDialogManager());				
				asyncTask.execute(notYetDownloadedFiles);
			}
		}
	}
	
	/**
	 * Call this method from within a handler
	 * @param ctx the activity being destroyed
	 */
	public void activityDestroyed(Activity ctx) {
		activityVisible = false;
		// The dialog is detached before cancelling so that the cancel callbacks find nothing to
		// dismiss on a dead window.
		dialogManager.unlinkDialog();
		interruptDownloads();
	}
	
	/**
	 * Call this method from within the handler
	 * @param ctx activity being stopped (note that this may also be called when the phone goes in sleep mode)
	 */
	public void activityStopped(Activity ctx) {
		dialogManager.unlinkDialog();
		activityVisible = false;
	}

	/**
	 * Call this method from within the handler
	 * @param ctx activity paused (note that the activity may be visible)
	 */
	public void activityPaused(Activity ctx) {
		activityStopped(ctx);
	}
	
	/**
	 * Call this method within the handler
	 * @param ctx activity
	 */
	public void activityResumed(Activity ctx) {
		// Replaces the activity so that new dialogs and file paths use the live one.
		context = ctx; // e.g. the activity recreated after a rotation
		activityVisible = true;
		// The dialog is rebuilt only while a task is still running.
		if (asyncTask != null && !asyncTask.isFinished()) {
			dialogManager.resumeDialog(ctx);
		}
		
		if (!allDownloaded && asyncTask == null) {
			downloadWavFiles(); // run current download session
		}

		
	}

	/**
	 * Cancel any on-going download threads
	 */
	public void interruptDownloads() {
		if (asyncTask != null) {
			// cancel(true) may interrupt the worker thread. Nulling the field lets the next resume
			// rescan and start a new task, which picks up partial files via Range.
			asyncTask.cancel(true);
			asyncTask = null;
		}
	}
	

}
