/*
 * Multipart request body that can stop an upload partway through without reporting progress.
 * writeTo wraps the outgoing stream in ContadorDeOutputStream, which forwards each write to it.
 * Before each array write the wrapper asks the owning UploadFileWorkOrderHTTP whether it has been
 * cancelled and, if so, calls its cancelUpload and drops the chunk.
 */
package com.lanlenix.epctrackerapp.serverconectionhttp;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class MiMultiPartEntityWorkOrder extends MultipartEntity {

    private static final String TAG = "MiMultiPartEntityWO";
    private UploadFileWorkOrderHTTP mFileUpload;

    public static class ContadorDeOutputStream extends FilterOutputStream {

        private static final String TAG_cont = "ContadorDeOutputStream";
        private final UploadFileWorkOrderHTTP mFile;

        ContadorDeOutputStream(OutputStream out, UploadFileWorkOrderHTTP file) {
            super(out);
            mFile = file;
            Log.v(TAG_cont, "ContadorDeOutputStream");
        }

        @Override
        public void write(@NonNull byte[] buffer, int offset, int length) throws IOException {

            // While cancelled, array writes are skipped after calling cancelUpload, so no more
            // body bytes are sent.
            if (mFile.isCancelled()) {
                mFile.cancelUpload();
                return;
            }

            this.out.write(buffer, offset, length);

        }

        @Override
        public void write(int oneByte) throws IOException{
            // Single-byte writes are forwarded without the cancellation check.
            out.write(oneByte);
        }

    }

    public MiMultiPartEntityWorkOrder(UploadFileWorkOrderHTTP file) {
        super();
        Log.v(TAG, "MiMultiPartEntity");

        mFileUpload = file;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new wrapper is made for each writeTo call, bound to the upload given to the
        // constructor.
        super.writeTo(new ContadorDeOutputStream(outstream, mFileUpload));
        Log.v(TAG, "writeTo");
    }

}
