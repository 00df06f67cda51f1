package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.type.TypeReference;

/**
 * Shows cached file data first, then fetches fresh data with getNew() and caches it. T must be a
 * Collection or a Map unless isEmpty is overridden.
 */
public abstract class ReadAndUpdateTask<T> extends QualetoAsyncTask<T> {

    @Inject
    protected HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;

    private TypeReference<T> typeRef;
    private String filename;
    private boolean privateData;

    protected ReadAndUpdateTask(Context context, TypeReference<T> typeRef, Handler handler, String filename, boolean privateData) {
        super(context, handler);
        this.typeRef = typeRef;
        this.filename = filename;
        this.privateData = privateData;
    }

    @Override
    public T call() throws Exception {
        final T data;

        // Read and updateUI from file
        T fileData = fileHelper.read(filename, typeRef);
        // With an empty cache, the UI waits for getNew() and the fresh data goes through onData.
        // With a cache, only the cached data goes through onData here.
        if (isEmpty(fileData)) {
            /*
             * File data is empty, we should wait for data from service.
             * The latest data should get in background thread, because getNew() is blocking.
             */
            data = getNew();
            updateUI(data);
        } else {
            updateUI(fileData);

            /*
             * File data is not empty, so just update ui with file first.
             * The latest data should get in background thread, because getNew() is blocking.
             */
            data = getNew();
        }

        // Save the latest data for the next load from file
        save(data);

        // When a cache existed, the fresh data reaches the caller only through this return value.
        return data;
    }

    /**
     * Runs onData on the handler's thread and blocks the caller until it finishes, rethrowing any
     * exception onData threw. Calling this on the handler's own thread would block forever.
     */
    private void updateUI(final T data) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // The one-slot array carries the runnable's exception back, and the latch makes that write
        // visible to this thread.
        final Exception[] exceptions = new Exception[1];
        logger.d("updateUI data: " + data);
        // Post to the handler's thread and wait until onData has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null) {
                        // Null data is reported instead of being passed to onData, and updateUI
                        // then returns normally.
                        new SendCustomReportTask().execute(Collections.emptyMap(), new NullPointerException("ReadAndUpdateTask#updateUI data is null"), Thread.currentThread());
                        return;
                    }
                    onData(data);
                } catch (Exception e) {
                    exceptions[0] = e;
                } finally {
                    latch.countDown();
                }
            }
        });

        latch.await();
        if (exceptions[0] != null) {
            throw exceptions[0];
        }
    }

    /**
     * Skipping empty data leaves the previous file in place, so an empty response never wipes the
     * cache.
     */
    private void save(T data) throws IOException {
        // Don't save empty data to file
        if (isEmpty(data)) {
            return;
        }
        fileHelper.write(data, filename, privateData);
    }

    /**
     * Null counts as empty. Types other than Collection or Map throw, so subclasses with another T
     * must override this.
     */
    protected boolean isEmpty(T data) {
        boolean empty;
        if (data == null) {
            empty = true;
        } else if (data instanceof Collection) {
            empty = ((Collection<?>) data).isEmpty();
        } else if (data instanceof Map) {
            empty = ((Map<?, ?>) data).isEmpty();
        } else {
            throw new IllegalArgumentException("Default implementation only support type inherit from Collection or Map. While current type is: " + data.getClass());
        }
        return empty;
    }

    /**
     * Called on the background thread and may block.
     */
    protected abstract T getNew() throws IOException;
    protected abstract void onData(T data);
}
