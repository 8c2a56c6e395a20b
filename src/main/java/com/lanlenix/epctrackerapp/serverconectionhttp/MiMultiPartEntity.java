/*
 * Multipart request body that reports upload progress and can stop partway through. writeTo wraps
 * the outgoing stream in ContadorDeOutputStream, which forwards each write, keeps a running byte
 * count and hands that count to ProgressListener.transferido after each write. Before each array
 * write it asks the owning UploadFileHTTP whether it has been cancelled and, if so, calls its
 * cancelUpload and drops the chunk.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class MiMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;
    private static final String TAG = "MiMultiPartEntity";
    private UploadFileHTTP mFileUpload;

    public static interface ProgressListener {

        /**
         * Receives the total bytes written so far, not the size of the last write.
         */
        void transferido(Integer num);

    }

    public static class ContadorDeOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private static final String TAG_cont = "ContadorDeOutputStream";
        /**
         * Starts at 0 for each wrapper, and writeTo makes a new wrapper each time, so every
         * writeTo call counts from zero.
         */
        private Integer progresoBytesTransferidos;
        private final UploadFileHTTP mFile;

        public ContadorDeOutputStream(OutputStream out, ProgressListener listener, UploadFileHTTP file) {
            super(out);
            this.listener = listener;
            progresoBytesTransferidos = 0;
            mFile = file;
            Log.v(TAG_cont, "ContadorDeOutputStream");
        }

        @Override
        public void write(@NonNull byte[] buffer, int offset, int length) throws IOException {

            // While cancelled, each array write is skipped after calling cancelUpload, so no
            // further body bytes reach the connection.
            if (mFile.isCancelled()) {
                mFile.cancelUpload();
                return;
            }

            this.out.write(buffer, offset, length);
            // For writes of 4096 and then 1000 bytes, the listener receives 4096 and then 5096.
            progresoBytesTransferidos += length;
            listener.transferido(progresoBytesTransferidos);

        }

        @Override
        public void write(int oneByte) throws IOException{
            out.write(oneByte);
            progresoBytesTransferidos++;
            this.listener.transferido(progresoBytesTransferidos);
            Log.v(TAG_cont, "write(int b)" );

        }

    }

    public MiMultiPartEntity(final ProgressListener listener, final UploadFileHTTP file) {
        super();
        Log.v(TAG, "MiMultiPartEntity");
        this.listener = listener;
        mFileUpload = file;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Every byte the parent entity writes passes through the counting wrapper before reaching
        // outstream.
        super.writeTo(new ContadorDeOutputStream(outstream, this.listener, mFileUpload));
        Log.v(TAG, "writeTo");
    }

}
