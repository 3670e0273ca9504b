// Stand-in for the download library's downloader: the Fetch that Fetch.Impl.getInstance returns.
// Downloads each request's url with OkHttp on a background thread into a temporary file (in a hidden
// folder next to the target) and moves it into place only when the whole body arrived with a 2xx status.
// Listener events and enqueue callbacks are posted to the main looper in the order
// onAdded, onQueued, onStarted, onProgress..., then onCompleted or onError (or onCancelled / onRemoved).
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class FetchImpl implements Fetch {

    private static final String TAG = "Fetch";
    private static final String PARTIAL_DIR = ".fetch-partial";
    private static final long PROGRESS_INTERVAL_NANOS = 500L * 1000 * 1000;

    private final boolean logging;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each enqueued request starts at once on its own thread, with no limit on how many run
     * together, unlike Fetch, which holds downloads past its concurrent limit in a queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "fetch-download");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final OkHttpClient client = new OkHttpClient();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong partialCounter = new AtomicLong();

    // Everything below is guarded by lock; events that depend on a task's state are posted while holding it,
    // so a stopped task never reports anything after its onCancelled / onRemoved.
    private final Object lock = new Object();
    /**
     * Downloads are kept only in this in-memory map, so they are forgotten when the process ends,
     * unlike Fetch, which keeps them in a database.
     */
    private final Map<Integer, Task> downloads = new HashMap<>();

    private static final class Task implements Download {
        final Request request;
        volatile boolean stopped;
        boolean finished;
        Call call;
        File partialFile;

        Task(Request request) {
            this.request = request;
        }

        @Override
        public int getId() {
            return request.getId();
        }

        @Override
        public String getUrl() {
            return request.getUrl();
        }

        @Override
        public String getFile() {
            return request.getFile();
        }
    }

    private interface Event {
        void deliver(FetchListener listener);
    }

    FetchImpl(FetchConfiguration configuration) {
        this.logging = configuration.loggingEnabled;
        if (configuration.retryOnNetworkGain) {
            Log.w(TAG, "retry on network gain is not supported: failed downloads are not retried");
        }
    }

    @Override
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    @Override
    public void enqueue(final Request request, final Func<Request> func, final Func<Error> error) {
        final Task task;
        synchronized (lock) {
            Task existing = downloads.get(request.getId());
            if (existing != null && !existing.finished) {
                log("already queued: " + request.getId() + " " + request.getUrl());
                if (error != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            error.call(Error.REQUEST_WITH_ID_ALREADY_EXIST);
                        }
                    });
                }
                return;
            }
            task = new Task(request);
            downloads.put(request.getId(), task);
            log("enqueue " + request.getId() + " " + request.getUrl() + " -> " + request.getFile()
                    + " priority " + request.getPriority() + " network " + request.getNetworkType());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (func != null) {
                        func.call(request);
                    }
                }
            });
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    listener.onAdded(task);
                }
            });
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    listener.onQueued(task, false);
                }
            });
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    @Override
    public void remove(int id) {
        synchronized (lock) {
            final Task task = downloads.remove(id);
            if (task == null) {
                log("remove: no download " + id);
                return;
            }
            log("remove " + id + " " + task.getUrl());
            if (!task.finished) {
                stop(task);
            }
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    listener.onRemoved(task);
                }
            });
        }
    }

    @Override
    public void cancelAll() {
        synchronized (lock) {
            Iterator<Task> iterator = downloads.values().iterator();
            while (iterator.hasNext()) {
                final Task task = iterator.next();
                if (task.finished) {
                    continue;
                }
                log("cancel " + task.getId() + " " + task.getUrl());
                stop(task);
                iterator.remove();
                postEvent(new Event() {
                    @Override
                    public void deliver(FetchListener listener) {
                        listener.onCancelled(task);
                    }
                });
            }
        }
    }

    // Called with lock held.
    private void stop(Task task) {
        task.stopped = true;
        if (task.call != null) {
            task.call.cancel();
            task.call = null;
        }
        if (task.partialFile != null) {
            task.partialFile.delete();
            task.partialFile = null;
        }
    }

    // Runs on an executor thread.
    private void download(final Task task) {
        File target = new File(task.getFile());
        File partialDir = new File(target.getAbsoluteFile().getParentFile(), PARTIAL_DIR);
        File partialFile = new File(partialDir, task.getId() + "-" + partialCounter.incrementAndGet() + ".part");

        okhttp3.Request httpRequest;
        try {
            httpRequest = new okhttp3.Request.Builder().url(task.getUrl()).build();
        } catch (IllegalArgumentException e) {
            fail(task, Error.UNKNOWN, e);
            return;
        }
        Call call = client.newCall(httpRequest);
        synchronized (lock) {
            if (task.stopped) {
                return;
            }
            task.call = call;
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    List<DownloadBlock> blocks = Collections.emptyList();
                    listener.onStarted(task, blocks, 0);
                }
            });
        }

        Response response = null;
        try {
            response = call.execute();
            if (!response.isSuccessful()) {
                log("HTTP " + response.code() + " for " + task.getUrl());
                fail(task, Error.REQUEST_NOT_SUCCESSFUL, null);
                return;
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            InputStream in = body.byteStream();
            OutputStream out;
            synchronized (lock) {
                if (task.stopped) {
                    return;
                }
                partialDir.mkdirs();
                out = new FileOutputStream(partialFile);
                task.partialFile = partialFile;
            }
            long downloaded = 0;
            long start = System.nanoTime();
            try {
                byte[] buffer = new byte[8192];
                long lastReport = start;
                int read;
                while (!task.stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    long now = System.nanoTime();
                    if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                        lastReport = now;
                        reportProgress(task, downloaded, total, now - start);
                    }
                }
            } finally {
                out.close();
            }
            if (task.stopped) {
                partialFile.delete();
                return;
            }
            reportProgress(task, downloaded, total, System.nanoTime() - start);
            synchronized (lock) {
                if (task.stopped) {
                    partialFile.delete();
                    return;
                }
                if (target.exists()) {
                    target.delete();
                }
                if (!partialFile.renameTo(target)) {
                    throw new IOException("could not move the download into " + target);
                }
                task.partialFile = null;
                task.call = null;
                task.finished = true;
                log("completed " + task.getId() + " " + task.getUrl() + " (" + downloaded + " bytes)");
                postEvent(new Event() {
                    @Override
                    public void deliver(FetchListener listener) {
                        listener.onCompleted(task);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            fail(task, Error.CONNECTION_TIMED_OUT, e);
        } catch (IOException e) {
            fail(task, Error.UNKNOWN_IO_ERROR, e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void reportProgress(final Task task, long downloaded, long total, long elapsedNanos) {
        final long bytesPerSecond = elapsedNanos > 0 ? (long) (downloaded * 1e9 / elapsedNanos) : 0;
        final long eta = (total >= 0 && bytesPerSecond > 0) ? (total - downloaded) * 1000 / bytesPerSecond : -1;
        synchronized (lock) {
            if (task.stopped) {
                return;
            }
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    listener.onProgress(task, eta, bytesPerSecond);
                }
            });
        }
    }

    private void fail(final Task task, final Error error, final Throwable throwable) {
        synchronized (lock) {
            if (task.partialFile != null) {
                task.partialFile.delete();
                task.partialFile = null;
            }
            if (task.stopped) {
                return;
            }
            task.call = null;
            task.finished = true;
            log("error " + task.getId() + " " + task.getUrl() + ": " + error
                    + (throwable != null ? " " + throwable : ""));
            postEvent(new Event() {
                @Override
                public void deliver(FetchListener listener) {
                    listener.onError(task, error, throwable);
                }
            });
        }
    }

    private void postEvent(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners) {
                    event.deliver(listener);
                }
            }
        });
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
