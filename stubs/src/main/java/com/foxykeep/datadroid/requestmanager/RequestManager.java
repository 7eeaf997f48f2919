// Stand-in for the DataDroid library's RequestManager (com.foxykeep.datadroid), which no package
// registry serves: runs requests off the main thread and calls their listeners back on it.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a worker thread through {@link #doRequest(Request)}; the listeners of a
 * request hear its end once, on the main thread. The last outcome of each request is kept, so
 * {@link #callListenerWithCachedData(RequestListener, Request)} can replay it.
 */
public abstract class RequestManager {

	/**
	 * Called on the main thread when a request ends.
	 */
	public interface RequestListener {
		void onRequestFinished(Request request, Bundle resultData);

		void onRequestConnectionError(Request request, int statusCode);

		void onRequestDataError(Request request);

		/**
		 * This stub never calls onRequestCustomError. In DataDroid, a custom request exception
		 * thrown by the operation reaches this callback, but here every outcome ends as finished,
		 * connection error or data error.
		 */
		void onRequestCustomError(Request request, Bundle resultData);
	}

	private static final int RESULT_FINISHED = 0;
	private static final int RESULT_CONNECTION_ERROR = 1;
	private static final int RESULT_DATA_ERROR = 2;

	/** How a request ended. */
	private static final class Outcome {
		int mKind;
		Bundle mData;
		int mStatusCode;
	}

	protected final Context mContext;

	private final ExecutorService mExecutor;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Requests in progress and who listens to each; only touched on the main thread. */
	private final Map<Request, List<RequestListener>> mListeners = new HashMap<Request, List<RequestListener>>();

	private final Map<Request, Outcome> mOutcomes = new HashMap<Request, Outcome>();

	/**
	 * @param threadCount how many requests run at the same time
	 */
	protected RequestManager(Context context, int threadCount) {
		mContext = context.getApplicationContext();
		mExecutor = Executors.newFixedThreadPool(Math.max(1, threadCount));
	}

	/**
	 * The work of a request, on a worker thread.
	 *
	 * @return the result handed to onRequestFinished
	 */
	protected abstract Bundle doRequest(Request request) throws ConnectionException, DataException;

	/**
	 * Starts the request, or only adds the listener when an equal request is already running.
	 */
	public void execute(final Request request, RequestListener listener) {
		if (isRequestInProgress(request)) {
			addRequestListener(listener, request);
			return;
		}
		List<RequestListener> listeners = new ArrayList<RequestListener>();
		if (listener != null) {
			listeners.add(listener);
		}
		mListeners.put(request, listeners);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Outcome outcome = new Outcome();
				try {
					outcome.mData = doRequest(request);
					outcome.mKind = RESULT_FINISHED;
				} catch (ConnectionException e) {
					outcome.mKind = RESULT_CONNECTION_ERROR;
					outcome.mStatusCode = e.getStatusCode();
				} catch (DataException e) {
					outcome.mKind = RESULT_DATA_ERROR;
				} catch (RuntimeException e) {
					outcome.mKind = RESULT_DATA_ERROR;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mOutcomes.put(request, outcome);
						List<RequestListener> listeners = mListeners.remove(request);
						if (listeners != null) {
							for (RequestListener l : listeners) {
								deliver(l, request, outcome);
							}
						}
					}
				});
			}
		});
	}

	public boolean isRequestInProgress(Request request) {
		return mListeners.containsKey(request);
	}

	public void addRequestListener(RequestListener listener, Request request) {
		List<RequestListener> listeners = mListeners.get(request);
		if (listeners != null && listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeRequestListener(RequestListener listener) {
		for (List<RequestListener> listeners : mListeners.values()) {
			listeners.remove(listener);
		}
	}

	/**
	 * Replays the kept outcome of a finished request; does nothing if it has none.
	 */
	public void callListenerWithCachedData(RequestListener listener, Request request) {
		Outcome outcome = mOutcomes.get(request);
		if (outcome != null && listener != null) {
			deliver(listener, request, outcome);
		}
	}

	private static void deliver(RequestListener listener, Request request, Outcome outcome) {
		switch (outcome.mKind) {
		case RESULT_FINISHED:
			listener.onRequestFinished(request, outcome.mData);
			break;
		case RESULT_CONNECTION_ERROR:
			listener.onRequestConnectionError(request, outcome.mStatusCode);
			break;
		default:
			listener.onRequestDataError(request);
			break;
		}
	}
}
