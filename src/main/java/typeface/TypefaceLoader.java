package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceLoader {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore quietly.
            }
        }
    }

    // Creates a temp file, populates it with font data loaded from the resource
    // and maps it into memory. The temp file is deleted afterwards.
    public static ByteBuffer loadBufferFromResource(Context context, Resources resources, int id) {
        // Each call gets its own temp file; it is removed in the finally block on every path,
        // including a failed copy.
        File tmpFile = createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!copyResourceToFile(tmpFile, resources, id)) {
                return null;
            }
            return mapFileToBuffer(tmpFile);
        } finally {
            tmpFile.delete();
        }
    }

    public static boolean copyResourceToFile(File destinationFile, Resources resources, int resourceId) {
        InputStream is = null;
        try {
            is =  resources.openRawResource(resourceId);
            return copyStreamToFile(destinationFile, is);
        } finally {
            closeQuietly(is);
        }
    }

    // Copies the given input stream to the given dest File.
    public static boolean copyStreamToFile(
            File destFile, InputStream is) {
        // The previous policy is kept and restored in the finally block, so disk writes are
        // allowed only for this copy, even if it throws.
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            // Passing false truncates any existing contents instead of appending.
            os = new FileOutputStream(destFile, false);
            byte[] buffer = new byte[1024];
            int readLen;
            // Only readLen bytes are written each pass, because read may fill the buffer partly;
            // -1 marks end of stream.
            while ((readLen = is.read(buffer)) != -1) {
                os.write(buffer, 0 /* offset */, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            StrictMode.setThreadPolicy(prevPolicy);
        }
    }

    // Creates a temp file in the cache dir of the application. This file needs to be deleted by
    // the caller.
    public static File createTempFile(Context context) {
        // Pid and tid keep names apart across processes and threads, e.g. pid 1234, tid 5678 gives
        // ".font1234-5678-0" up to ".font1234-5678-99". createNewFile returns false for a name
        // that exists, so the next suffix is tried; after 100 misses the result is null.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i< 100; ++i) {
            File file = new File(context.getCacheDir(), prefix + i);
            try {
                boolean fileCreated = file.createNewFile();
                if (fileCreated) {
                    return file;
                }
            } catch (IOException e) {
                // failed to create file, try next.
            }
        }
        return null;
    }

    // mmap the given file and return a read only ByteBuffer containing that mmap'ed file.
    // The stream is closed after mapping; the caller can still use this ByteBuffer safely.
    private static ByteBuffer mapFileToBuffer(File mapFile) {
        try (FileInputStream is = new FileInputStream(mapFile)) {
            FileChannel fc = is.getChannel();
            long size = fc.size();
            return fc.map(FileChannel.MapMode.READ_ONLY, 0 /* offset */, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates a map from Uri to read only mapped byte buffer.
     * @param context A context to be used.
     * @param uri A URI to be loaded.
     * @return created map. null if failed to load given Uri.
     */
    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal signal, Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", signal)) {
            // A null descriptor gives a null result, the same as an IOException.
            if (pfd == null) {
                return null;
            }
            try (final FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                final FileChannel channel = fis.getChannel();
                final long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
