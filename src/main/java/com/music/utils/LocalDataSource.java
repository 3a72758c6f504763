package com.music.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * An ExoPlayer DataSource that reads a downloaded song from the local file at the path it is
 * given, whatever URI the player asks for. It starts at dataSpec.position and stops after
 * dataSpec.length bytes, or at the end of the file when the length is unset. PlayerService uses it
 * to play downloaded songs with no connection.
 */
public class LocalDataSource implements DataSource {

    private final String absolutePath;
    private final List<TransferListener> listeners = new ArrayList<>();
    private RandomAccessFile file;
    private DataSpec dataSpec;
    private Uri uri;
    private long bytesRemaining;

    /**
     * @param context      the caller's context (the file is read directly, so it is not kept)
     * @param absolutePath the absolute path of the local song file
     */
    public LocalDataSource(Context context, String absolutePath) {
        this.absolutePath = absolutePath;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (transferListener != null && !listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.uri = dataSpec.uri;
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, false);
        }
        file = new RandomAccessFile(absolutePath, "r");
        long available = file.length() - dataSpec.position;
        if (available < 0) {
            throw new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE);
        }
        file.seek(dataSpec.position);
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? available : dataSpec.length;
        if (bytesRemaining > available) {
            throw new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE);
        }
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, false);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (bytesRead < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= bytesRead;
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, false, bytesRead);
        }
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            file = null;
            if (dataSpec != null) {
                DataSpec ended = dataSpec;
                dataSpec = null;
                for (TransferListener listener : listeners) {
                    listener.onTransferEnd(this, ended, false);
                }
            }
        }
    }
}
