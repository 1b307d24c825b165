/*
 * Image view that shows a building image from a URL, backed by a small on-disk cache. setImageUrl
 * cancels any earlier request and shows a placeholder on white. It then either decodes the cached
 * file at once or downloads the bytes with AsyncHttpClient. On success the bitmap is shown and the
 * bytes are written to the cache. Before each write, the oldest cached image is deleted when 25 or
 * more are already present.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.myg.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class BuildingImageView extends AppCompatImageView {
    private RequestHandle requestHandle;

    public BuildingImageView(Context context) {
        this(context, null);
    }

    public BuildingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuildingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String imageUrl) {
        // Cancelling the earlier request keeps its late response from replacing the image for the
        // new URL.
        if (requestHandle != null) {
            requestHandle.cancel(true);
            requestHandle = null;
        }

        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xFFFFFFFF);
        setImageResource(R.drawable.unknown);

        // The cache key is the prefix plus the file-name part of the URL, so two URLs ending in
        // the same name share one entry.
        File cacheFile = new File(getContext().getCacheDir(), "buildingImg-" + FileUtils.getName(imageUrl));
        if (cacheFile.isFile()) {
            setScaleType(ScaleType.CENTER_CROP);
            setBackgroundColor(Color.TRANSPARENT);
            setImageBitmap(BitmapFactory.decodeFile(cacheFile.getPath()));
        } else {
            // The handle is published through this reference because it exists only after get
            // returns. The callback reads it to ignore a response whose request was cancelled by a
            // newer setImageUrl call, or that arrived before the handle was stored.
            AtomicReference<RequestHandle> requestHandleRef = new AtomicReference<>();
            requestHandleRef.set(requestHandle = new AsyncHttpClient().get(imageUrl, new AsyncHttpResponseHandler() {
                // A failed download leaves the placeholder in place.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] data) {
                    final RequestHandle requestHandle = requestHandleRef.get();
                    if (requestHandle == null || requestHandle.isCancelled()) return;

                    setScaleType(ScaleType.CENTER_CROP);
                    setBackgroundColor(Color.TRANSPARENT);
                    setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

                    addImageToCache(cacheFile, data);
                }
            }));
        }
    }

    private void addImageToCache(File cacheFile, byte[] data) {
        // Only files with the cache prefix are counted, and among them the one with the smallest
        // lastModified is picked as oldest.
        int count = 0;
        File[] files = getContext().getCacheDir().listFiles();
        if (files != null && files.length > 0) {
            File oldestFile = null;

            for (File file : files) {
                if (FileUtils.getName(file.getPath()).startsWith("buildingImg-")) {

                    if (oldestFile == null || file.lastModified() < oldestFile.lastModified()) {
                        oldestFile = file;
                    }
                    count++;
                }
            }

            // Only one file is deleted per write, so with 25 cached images the count drops to 24
            // and returns to 25 after this write.
            if (count >= 25) {
                oldestFile.delete();
            }
        }

        FileUtils.write(cacheFile, data);
    }
}
