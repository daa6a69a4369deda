/*
 * Downloads a list of URLs one after another into the external cache directory on an AsyncTask,
 * reporting per-file percent progress and a final success flag through FilesDownloadListener.
 * downloadContent stores the listener in a field the task reads, starts the task, then reports 0%
 * for the first URL. cancelDownloadContent only works after that call. Each target file is named
 * by the URL's last path segment via getFile, so fileExists can check for an earlier download.
 */
package pl.elnobex.lbx_android.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FilesDownloadManager {

	private Context context;
	private FilesDownloadListener filesDownloadListener;
	private DownloadFileAsync downloadFileAsync;
	
	/**
	 * Walks files in order with current as the cursor. Once any file fails, failed stays true, so
	 * onPostExecute reports success only when every URL downloaded.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		int current = 0;
		int rows = 0;
		boolean show = false;
		boolean failed = false;
		private String name;
		ArrayList<String> files;
		private File mediaFile;

		public DownloadFileAsync(ArrayList<String> files) {
			super();
			this.files = files;
			this.rows = files.size();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			while (current< rows) {
				if(isCancelled()) break;
				// May be null without mounted storage; the FileOutputStream then throws, and the
				// catch marks this file as failed.
				mediaFile = getFile(context, files.get(current));
				try {
					URL url = new URL(files.get(current));
					name = Uri.parse(files.get(current)).getLastPathSegment();
					URLConnection connection = url.openConnection();
					connection.connect();
					// The length comes from this connection, while the bytes are read from a
					// second stream opened by openStream.
					int lengthOfFile = connection.getContentLength();

					// Both streams close on a failed read or write too.
					try (InputStream input = new BufferedInputStream(url.openStream(), 1024);
						OutputStream output = new FileOutputStream(mediaFile)) {

						byte data[] = new byte[1024];

						long total = 0;

						int count;
						while ((count = input.read(data)) != -1) {
							if(isCancelled()) break;
							total += count;
							// Percent of this file's bytes so far, e.g. 512 of 2048 bytes gives
							// 25.
							int percent = (int) (total * 100 / lengthOfFile);
							publishProgress("" + percent);
							output.write(data, 0, count);
						}
						show = true;
						output.flush();
						output.close();
						input.close();
					}
					current++;
				} catch (Exception e) {
					// a failed file is removed and skipped
					failed = true;
					if(mediaFile != null && mediaFile.exists()) mediaFile.delete();
					if(current == rows) {
						filesDownloadListener.onFileDownloadEnd(false);
						break;
					}
					current++;
				}
			}	
			// Only the file being written when the loop stopped is removed; files finished before
			// cancellation stay.
			if(isCancelled() && mediaFile != null && mediaFile.exists()) {
				mediaFile.delete();
			}
			return null;

		}

		protected void onProgressUpdate(String... progress) {
			if(filesDownloadListener !=null) {
				filesDownloadListener.onFileDownloadProgress(Integer.parseInt(progress[0]), name);
			}
		}

		/**
		 * AsyncTask skips this after cancel, so a cancelled download gets no end callback.
		 */
		@Override
		protected void onPostExecute(String unused) {
			filesDownloadListener.onFileDownloadEnd(current == files.size() && !failed);
		}
	}

	public FilesDownloadManager(Context context) {
		this.context=context;
	}

	public void  downloadContent (@NonNull FilesDownloadListener filesDownloadListener, ArrayList<String> fileUrls) {
		this.filesDownloadListener = filesDownloadListener;
		downloadFileAsync = new DownloadFileAsync(fileUrls);
		downloadFileAsync.execute();

		// Reads the first URL, so fileUrls must be non-empty.
		filesDownloadListener.onFileDownloadProgress(0, Uri.parse(fileUrls.get(0)).getLastPathSegment()); 
	}


	public void cancelDownloadContent() {
		// Requires an earlier downloadContent. Passing true lets the task's thread be interrupted,
		// and the read loop also checks isCancelled between chunks.
		downloadFileAsync.cancel(true);
	}	

	public static File createDir (Context context) {
		File directory = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			directory =context.getExternalCacheDir();
			// mkdirs returns false when the directory already exists, so exists() tells that case
			// apart from a real failure.
			if ((directory != null) && !directory.mkdirs() && !directory.exists()) {               
				return null;
			}
		}
		return directory;
	}
	/**
	 * Returns null without mounted external storage, when createDir gives no directory.
	 */
	public static File getFile (Context context, String pictureUrl) {
		// Two URLs with the same last path segment map to the same file.
		String fileName = Uri.parse(pictureUrl).getLastPathSegment() ;	
		File dir = FilesDownloadManager.createDir(context);
		if (dir == null) return null;
		return  new File(dir.getPath() + File.separator + fileName);
	}

	public static boolean fileExists(Context context, String pictureUrl) {
		File file = getFile(context, pictureUrl);
		return file != null && file.exists();
	}


	public interface FilesDownloadListener {
		void onFileDownloadProgress(int progress, String fileName);
		void onFileDownloadEnd(boolean fileDownloaded);
	}
	
}
