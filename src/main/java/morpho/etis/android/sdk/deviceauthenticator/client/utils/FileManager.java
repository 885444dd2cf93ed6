/*
 * Reads, writes and deletes whole files in the app's private internal storage through the Context
 * held since construction. Text is encoded and decoded as UTF-8, and reads load the full file into
 * memory.
 */
package morpho.etis.android.sdk.deviceauthenticator.client.utils;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Closer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * I/O utilities using Android storage
 *
 *
 */
public class FileManager {

    private final Context ctx;

    public FileManager(Context ctx) {
        // Fails at construction with NullPointerException rather than on a later file call.
        Preconditions.checkNotNull(ctx);
        this.ctx = ctx;
    }

    public void updateFile(byte[] input, String filename) throws IOException {
        Closer closer = Closer.create();
        try {
            // MODE_PRIVATE without the append flag truncates any existing file, so each call
            // replaces the whole content.
            FileOutputStream out = closer.register(ctx.openFileOutput(filename, Context.MODE_PRIVATE));
            out.write(input);
            out.flush();
        } catch (Throwable e) {
            // Rethrowing through Closer keeps the write failure as the thrown exception, so a
            // later error from closing does not mask it.
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    public void updateFile(String inputString, String filename) throws IOException {
        updateFile(inputString.getBytes(Charsets.UTF_8), filename);
    }

    public byte[] readBinaryFile(String filename) throws IOException {
        FileInputStream in = null;
        try {
            in = ctx.openFileInput(filename);
            return ByteStreams.toByteArray(in);
        } finally {
            // Here in is null if openFileInput threw; closeQuietly accepts that and swallows close
            // errors, so the open or read exception is what propagates.
            Closeables.closeQuietly(in);
        }
    }

    public String readFile(String filename) throws IOException {
        FileInputStream in = null;
        try {
            in = ctx.openFileInput(filename);
            return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    public boolean deleteFile(String filename) {
        // Returns false when nothing was deleted, such as when the file does not exist.
        return ctx.deleteFile(filename);
    }

}
