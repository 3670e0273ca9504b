// Stand-in for the download library's Fetch: enqueue downloads and listen to their events.
// Events and callbacks are posted to the main looper, never called inside the call that caused them.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

public interface Fetch {

    void addListener(FetchListener listener);

    /** Queues the request; func gets the request once added, error gets why it was refused. */
    void enqueue(Request request, Func<Request> func, Func<Error> error);

    /** Forgets the download with this id (stopping it if it still runs); a finished file stays. */
    void remove(int id);

    /** Stops every queued or running download; no file is left for them. */
    void cancelAll();

    class Impl {

        private Impl() {
        }

        /** Returns a new working instance. */
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }
    }
}
