/*
 * Downloads audio files by url into the app's private files directory through one Fetch instance,
 * and reports each outcome to callers. setupFilesDir must run first, because it sets the directory
 * and creates the Fetch whose listener drives everything else. loadFile records a callback per url
 * and enqueues at most one Request per url. The Fetch listener then calls every recorded callback
 * and clears both maps for that url; on completion or error it also tells the app-wide listener.
 * Local file names are the url with ':' and '/' swapped for fixed letters, so getDownloads can
 * turn stored files back into urls.
 */
package taldevex.com.echo.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioStorage {

	/**
	 * Process-wide instance whose maps are plain HashMaps with no locking.
	 */
	static public AudioStorage shared = new AudioStorage();
	private File filesDir = null;
	private Fetch mainFetch;
	/**
	 * Active request per url; while an entry exists, loadFile skips a second enqueue, and
	 * getTasksSize reports the count.
	 */
	private HashMap<String, Request> tasks = new HashMap<>();
	/**
	 * Callbacks waiting on each url; several callers can wait on one download, and each is called
	 * once before the whole entry is dropped.
	 */
	private HashMap<String, ArrayList<LoadingHandler>> handlers = new HashMap<>();
	/**
	 * Told only about completion and error, never about cancel, remove or delete.
	 */
	private TotalLoadingListener listener;
	private String TAG = "DOWNLOAD MANAGER";

	enum AudioState {
		finished, inProgress, notLoaded
	}

	public void setupFilesDir(Context context) {
		filesDir = context.getFilesDir();
		// Retry on network gain is off, so a failed download is not restarted by itself when the
		// network returns.
		final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
				.enableLogging(true)
				.enableRetryOnNetworkGain(false)
				.build();
		mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
		final FetchListener fetchListener = new FetchListener() {
			@Override
			public void onQueued(Download download, boolean waitingNetwork) {
				Log.i(TAG, "onQueued");
			}

			@Override
			public void onWaitingNetwork(Download download) {
				Log.i(TAG, "onWaitingNetwork");
			}

			@Override
			public void onCompleted(Download download) {
				Log.i(TAG, "completed: " + download.getUrl());
				// Handlers must run before removeRequest, which drops this url's handler list; a
				// null error signals success.
				callHandlers(download.getUrl(), null);
				removeRequest(download.getUrl());
				if (listener != null) {
					listener.onLoadDidFinish(download.getUrl(), null);
				}
				Log.i(TAG, "size test completed: " + tasks.size());
			}

			@Override
			public void onError(Download download, Error error, Throwable throwable) {
				Log.i(TAG, "error: " + download.getUrl() + "|" + error.name() + "|" + (throwable != null ? throwable.getMessage() : null));
				callHandlers(download.getUrl(), "error");
				removeRequest(download.getUrl());
				if (listener != null) {
					listener.onLoadDidFinish(download.getUrl(), "error");
				}
				Log.i("TEST DOWNLOAD", "size test: " + tasks.size());
			}

			@Override
			public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
				Log.i(TAG, "download: " + download.getUrl() + "|" + etaInMilliSeconds);
			}

			@Override
			public void onPaused(Download download) {
				Log.i(TAG, "onPaused");
			}

			@Override
			public void onResumed(Download download) {
				Log.i(TAG, "onResumed");
			}

			@Override
			public void onCancelled(Download download) {
				Log.i(TAG, "onCandceled");
				// Cancel, remove and delete pass their own word as the error and, unlike
				// completion and error, skip the total listener.
				callHandlers(download.getUrl(), "canceled");
				removeRequest(download.getUrl());
			}

			@Override
			public void onRemoved(Download download) {
				Log.i(TAG, "onRemoved");
				callHandlers(download.getUrl(), "removed");
				removeRequest(download.getUrl());
			}

			@Override
			public void onDeleted(Download download) {
				Log.i(TAG, "onDeleted");
				callHandlers(download.getUrl(), "deleted");
				removeRequest(download.getUrl());
			}

			@Override
			public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

			}

			@Override
			public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
				Log.i(TAG, "on started: " + download.getUrl());
			}

			@Override
			public void onAdded(Download download) {
				Log.i(TAG, "add: " + download.getUrl());
			}


		};
		mainFetch.addListener(fetchListener);
	}

	public void setListener(TotalLoadingListener listener) {
		this.listener = listener;
	}

	public ArrayList<taldevex.com.echo.model.Download> getDownloads() {
		ArrayList<File> files = getListFiles(filesDir);
		ArrayList<taldevex.com.echo.model.Download> downloads = new ArrayList<>();

		for (File file: files) {
			String fileName = file.getName();
			String url = fileURL(fileName);
			String filePath = "file://" + filesDir.getAbsolutePath() + "/" + fileName;

			taldevex.com.echo.model.Download download = new taldevex.com.echo.model.Download();
			download.setUrl(url);
			download.setFilePath(filePath);
			downloads.add(download);
		}
		return downloads;
	}

	public void loadFile(final String url, LoadingHandler handler) {
		Log.i(TAG, "start download: " + url);
		// The handler is recorded even when this url is already downloading, so a second caller
		// just joins the wait and is told when that download ends.
		ArrayList<LoadingHandler> handlerBox = handlers.get(url);
		if (handlerBox == null) {
			handlerBox = new ArrayList<LoadingHandler>();
			handlers.put(url, handlerBox);
		}
		handlerBox.add(handler);

		if (tasks.containsKey(url)) {
			Log.e("TAG_ECHO_SERVICE", "AudioStorage: already contains task: " + url);
			return;
		}

		String fileName = fileName(url);
		if (fileName == null) {
			Log.e("TAG_ECHO_SERVICE", "Can't create fileName from " + url);
			return;
		}
		String filePath = filesDir.getAbsolutePath() + "/" + fileName;
		// Each file lands directly in the files directory under the flattened url, which is what
		// lets getDownloads recover the url later.
		final Request request = new Request(url, filePath);
		request.setPriority(Priority.HIGH);
		request.setNetworkType(NetworkType.ALL);
		mainFetch.enqueue(request, new Func<Request>() {
			@Override
			public void call(Request request) {
				Log.v(TAG, "Fetch enqueued new download");
			}
		}, new Func<Error>() {
			@Override
			public void call(Error error) {
				Log.e(TAG, error.toString());
				// A refused request never reports, so its callers hear of it here and the url can be
				// loaded again; the download that holds the same id goes on.
				callHandlers(url, "error");
				tasks.remove(url);
				handlers.remove(url);
				if (listener != null) {
					listener.onLoadDidFinish(url, "error");
				}
			}
		});

		// Keeping the request stops later loadFile calls for this url from enqueuing again until
		// an outcome removes it.
		tasks.put(url, request);
	}

	public void removeFile(String url) {
		String fileName = fileName(url);
		if (fileName == null) {
			Log.e("TAG_ECHO_SERVICE", "Can't create fileName from " + url);
			return;
		}
		// Deletes only the local copy under the flattened name; Fetch's record and any waiting
		// handlers are left alone, and a missing file just logs false.
		String filePath = filesDir.getAbsolutePath() + "/" + fileName;
		File file = new File(filePath);
		boolean result = file.delete();
		Log.v("TAG_ECHO_SERVICE", "Deleted result: " + result + " of " + url);
	}

	private void callHandlers(String url, String error) {
		Log.v("TAG_ECHO_SERVICE", "Call handler for " + url);
		// Handlers run only on the main thread; from any other thread they are skipped, yet the
		// caller still goes on to clear the url's entries.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.e("TAG_ECHO_SERVICE", "DAYMN THIS IS NO MAIN THREAD");
			return;
		}
		ArrayList<LoadingHandler> handlerBox = handlers.get(url);
		if (handlerBox == null) { return; }
		for (LoadingHandler handler: handlerBox) {
			handler.onLoadDidFinish(url, error);
		}
	}

	private void removeRequest(String url) {
		// Drops Fetch's own record of the download as well as both maps, so the url can be loaded
		// again; a later onRemoved for it finds no handlers left to call.
		Request request = tasks.get(url);
		if (request != null) {
			int id = request.getId();
			mainFetch.remove(id);
		}
		tasks.remove(url);
		handlers.remove(url);
	}


	private ArrayList<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		Queue<File> files = new LinkedList<File>();

		try {
			if (parentDir != null) {
				// listFiles returns null when the directory can't be read; Arrays.asList then
				// throws and the catch yields an empty list. Subdirectories are skipped, not
				// walked.
				files.addAll(Arrays.asList(parentDir.listFiles()));
				while (!files.isEmpty()) {
					File file = files.remove();
					if (file.isDirectory()) {
						continue;
					} else {
						inFiles.add(file);
					}
				}
			}
		}
		catch (Exception ex) { }

		return inFiles;
	}

	private String fileName(String url) {
		return url.replace(':', 'Д').replace('/', 'С');
	}

	private String fileURL(String fileName) {
		return fileName.replace('Д', ':').replace('С', '/');
	}

	public void cancelAll() {
		if (mainFetch != null) {
			mainFetch.cancelAll();
		}
		// Both maps are cleared without calling any handler, so waiting callers are never told;
		// cancel events that arrive afterwards find nothing to notify.
		tasks.clear();
		handlers.clear();
	}

	public int getTasksSize() {
		return tasks.size();
	}

	public interface LoadingHandler {
		/**
		 * error is null on success, otherwise a short word naming how the download ended.
		 */
		void onLoadDidFinish(String url, String error);
	}

	public interface TotalLoadingListener {
		void onLoadDidFinish(String url, String error);
	}

}
