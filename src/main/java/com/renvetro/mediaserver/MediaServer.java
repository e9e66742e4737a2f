package com.renvetro.mediaserver;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Media server abstraction class for JNI.
 *
 * Initialize
 * <pre>
 *     MediaServer.INSTANCE.open(context);
 * </pre>
 *
 * Finalize
 * <pre>
 *     MediaServer.INSTANCE.close();
 * </pre>
 *
 * Execute find albums by TOC
 * <pre>
 *     MediaServer.INSTANCE.findAlbumsFromToc("0000960038B4", this);
 * </pre>
 *
 * Cancel find albums
 * <pre>
 *     MediaServer.INSTANCE.cancel();
 * </pre>
 *
 */
public enum MediaServer {
    INSTANCE;

    static {
            // Load order keeps each library's dependencies ahead of it: the C++ runtime first,
            // then the two gnsdk libraries, and mediaserver-lib last. The static block runs on
            // first use of INSTANCE, so every native method below is bound before it can be
            // called.
            System.loadLibrary("c++_shared");
            System.loadLibrary("gnsdk_manager.3.16.3");
            System.loadLibrary("gnsdk_musicid.3.16.3");
            System.loadLibrary("mediaserver-lib");
    }

    private static final String TAG = "MediaServer";

    /**
     * Initialize MediaServer.
     */
    public void open(Context context) {
        // copy the license file to local storage if it is not there yet
        try(FileInputStream in = context.openFileInput("license.txt")) {
            Log.d(TAG, "The license file is exist already.");
        }
        catch(FileNotFoundException e) {
            // Only a missing file triggers the copy. An IOException from closing an existing file
            // is logged, and no copy is made.
            copyLicenseFileToLocalStorage(context);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Native open runs even when the copy failed.
        jniMediaServerOpen();
    }

    /**
     * Finalize MediaServer.
     */
    public void close() {
        jniMediaServerClose();
    }

    /**
     * Listener notified of the find albums result.
     */
    private FindAlbumsFromTocListener listener;

    /**
     * Find album(s) from TOC.
     *
     * @param toc The table of contents of the disc.
     * @param listener The object that implemented the {@link FindAlbumsFromTocListener}
     */
    public void findAlbumsFromToc(String toc, FindAlbumsFromTocListener listener) {
        String request_toc = convTocFormatToMediaServerFormat(toc);
        if (null != request_toc) {
            // The listener is stored only when the TOC converts. A rejected TOC produces no
            // callback, and the previous listener is kept. There is only one listener field, so a
            // new request redirects the result of any earlier request still pending.
            this.listener = listener;
            jniMediaServerFindAlbumsFromToc(request_toc);
        }
    }

    /**
     * Cancel find albums.
     */
    public void cancel() {
        jniMediaServerCancelFindAlbums();
    }

    /**
     * The method called by JNI native code.
     *
     * @param result Find albums result code.
     *               <pre>
     *                   0: OK.
     *                   1: No data.
     *                   2: Invalid argument.
     *                   3: Internal error.
     *                   4: Network error.
     *                   5: Server error.
     *                   6: Timeout error.
     *                   other: Internal error.
     *               </pre>
     * @param data byte array result data
     */
    @SuppressWarnings("unused")
    public void findAlbumsFromTocListener(int result, byte[] data) {
        // Native code finds this method by its name and signature, so renaming it or changing its
        // parameters breaks the callback. The listener is not cleared afterwards, so any later
        // call from native code reaches it again.
        if (null != listener) {
            listener.onCompleted(convResultCode(result), data);
        }
    }

    /**
     * copy license file from the assets to local storage
     */
    private void copyLicenseFileToLocalStorage(Context context) {
        AssetManager am;
        try {
            am = context.getAssets();
            try(InputStream in = am.open("license.txt");
                FileOutputStream out = context.openFileOutput("license.txt", Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[2048];
                // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop
                // going.
                for (int size; (size = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, size);
                }
                Log.d(TAG, "Copy the license file to local storage.");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert Rovi TOC format to that of Media server.
     *
     * @param roviFormatToc Rovi TOC format to be converted.
     * @return Converted TOC format for Media server, or null if the length is not a multiple of 6.
     */
    private String convTocFormatToMediaServerFormat(String roviFormatToc) {
        String conv_toc = null;

        // An empty string passes this check and converts to "", which is then sent to native code.
        if (roviFormatToc.length() % 6 != 0) {
            // invalid format
            return null;
        }

        conv_toc = new String();
        // Each 6-hex-digit group becomes one decimal number, and the numbers are joined by single
        // spaces. For example, "0000960038B4" splits into 0x000096 and 0x0038B4, giving "150
        // 14516". A non-hex character throws NumberFormatException, and a null argument throws
        // NullPointerException.
        for (int i = 0; i < roviFormatToc.length(); ) {
            String str_6byte = roviFormatToc.substring(i, i + 6);
            int toc_point = Integer.parseInt(str_6byte, 16);

            conv_toc += String.valueOf(toc_point);
            i += 6;

            if (i < roviFormatToc.length()) {
                // "conv_toc" is not last point, add delimiter
                conv_toc += " ";
            }
        }

        return conv_toc;
    }

    /**
     * Convert Find albums result code.
     *
     * @param result Find albums result code to be converted.
     * @return find albums result code that corresponds to {@link FindAlbumsFromTocListener.Result}.
     */
    private FindAlbumsFromTocListener.Result convResultCode(int result) {
        FindAlbumsFromTocListener.Result result_code;

        // native result code to FindAlbumsFromTocListener.Result
        switch (result) {
            case 0:
                result_code = FindAlbumsFromTocListener.Result.OK;
                break;
            case 1:
                result_code = FindAlbumsFromTocListener.Result.NoData;
                break;
            case 2:
                result_code = FindAlbumsFromTocListener.Result.InvalidArgument;
                break;
            case 3:
                result_code = FindAlbumsFromTocListener.Result.InternalError;
                break;
            case 4:
                result_code = FindAlbumsFromTocListener.Result.NetworkError;
                break;
            case 5:
                result_code = FindAlbumsFromTocListener.Result.ServerError;
                break;
            case 6:
                result_code = FindAlbumsFromTocListener.Result.Timeout;
                break;
            // Codes outside 0 to 6 are reported as InternalError.
            default:
                result_code = FindAlbumsFromTocListener.Result.InternalError;
                break;
        }

        return result_code;
    }

    // JNI native methods

    /**
     * Open media server.
     */
    public native void jniMediaServerOpen();

    /**
     * Close media server.
     */
    public native void jniMediaServerClose();

    /**
     * Find albums on media server from TOC.
     *
     * @param mediaServerFormatToc TOC format of the disc. (This method assumes format converted)
     */
    public native void jniMediaServerFindAlbumsFromToc(String mediaServerFormatToc);

    /**
     * Cancel find albums.
     */
    public native void jniMediaServerCancelFindAlbums();

    /**
     * Uses the {@link com.renvetro.mediaserver.MediaServer#findAlbumsFromToc(String, FindAlbumsFromTocListener)}
     * method to notify the result.
     *
     * A find albums by toc result is notified by this callback.
     */
    public interface FindAlbumsFromTocListener {
        /**
         * This method is called from {@link com.renvetro.mediaserver.MediaServer#findAlbumsFromTocListener(int, byte[])}
         *
         * @param result result code
         * @param data byte array result data
         */
        void onCompleted(Result result, byte[] data);

        /**
         * Results are mapped by the explicit switch in convResultCode, not by ordinal, so
         * reordering these constants does not change the mapping.
         */
        enum Result {
            /** OK. */
            OK,
            /** Nothing data. */
            NoData,
            /** Invalid argument. */
            InvalidArgument,
            /** Internal error. */
            InternalError,
            /** Network error. */
            NetworkError,
            /** Server error. */
            ServerError,
            /** Timeout error. */
            Timeout,
        }
    }
}
