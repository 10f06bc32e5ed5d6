/*
 * Decodes bitmaps from resources or streams, sized for both the free heap and a requested size,
 * then rescales them with getScaledImage. The resource and buffered-stream loaders first read only
 * the bounds. They then pick inSampleSize from getSampleScale (heap headroom measured through
 * HeapUsage), refine it with getSampleScaleBySize (requested dimensions), decode as RGB_565, and
 * finally resize by one of four RESIZE_IMAGE modes. Failures return null and record a code in
 * static state read by getLastErrorCode. File-name helpers and a video thumbnail grabber sit
 * alongside.
 */
package com.lanvolio.unixbased.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

	public static final int ORIGINAL_SIZE = 0;

	private static final String TAG = "DS_Media";

	/**
	 * Estimates the decoded size in KiB and raises the divisor until it fits in free heap minus a
	 * margin of 1% of total (at least 4096 KiB), stopping at 8. Example: 4000x3000 at 2 bytes per
	 * pixel is 23437 KiB; with 12000 KiB allowed, scale 2 gives 11718 and the loop stops. Without
	 * a context it returns 1.
	 */
	public static int getSampleScale(BitmapFactory.Options op, int bytesPerPixel) {
		final Context ctx = CommonUtils.context();
		if (ctx == null) return 1;

		int required = (op.outWidth * op.outHeight * bytesPerPixel / 1) >> 10; // B to KiB
		HeapUsage h = new HeapUsage();
		h.calculate(ctx, CommonUtils.pid());
		long heapOffset = Math.max(h.totalKb / 100L, 4096L); // minimum offset: 4 MiB
		long allowed = h.freeKb - heapOffset; // KiB

		int sampleScale = 1;
		while (required > allowed && sampleScale < 8) {
			sampleScale++;
			required = (op.outWidth * op.outHeight * bytesPerPixel / sampleScale) >> 10; // B to KiB

			if (DebugUtils.isDebugMode) {
				Log.v(TAG, allowed + " KB allowed, " + required + " KB required. Sample scale is " + sampleScale);
			}
		}
		return sampleScale;
	}

	/**
	 * Integer-divides the source by the requested size on each axis. INSIDE takes the larger
	 * quotient so both sides fit; other modes take the smaller so the image still covers the
	 * target. Example: 4000x3000 into 800x800 gives 5 and 3, so 5 for INSIDE and 3 otherwise. The
	 * result is at least 1 and never below the heap-based inSampleSize already in op, which is
	 * returned unchanged when a requested side is not positive.
	 */
	public static int getSampleScaleBySize(BitmapFactory.Options op, int reqWidth, int reqHeight, int resizeMethod) {
		if (reqWidth < 1 || reqHeight < 1) return op.inSampleSize;

		int widthScale = op.outWidth / reqWidth;
		int heightScale = op.outHeight / reqHeight;
		int sampleScale = resizeMethod == RESIZE_IMAGE_INSIDE ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
		if (sampleScale < 1) sampleScale = 1;
		if (sampleScale < op.inSampleSize) sampleScale = op.inSampleSize;

		return sampleScale;
	}

	/**
	 * Resizes bmp and recycles the source whenever a different bitmap is returned, so callers must
	 * use only the return value. Returns bmp itself when no resize is needed or plain scaling
	 * fails. Returns null when bmp is already recycled or a nine-patch has no context.
	 */
	public static Bitmap getScaledImage(Bitmap bmp, int width, int height, int resizeMethod) throws OutOfMemoryError {
		if (bmp.isRecycled()) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
			if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to create scaled image: no source image");
			return null;
		}

		// Crop and stretch need both target sides, so with a missing side they fall back to fill.
		if (width < 1 || height < 1) {
			if (resizeMethod == RESIZE_IMAGE_CROP || resizeMethod == RESIZE_IMAGE_STRETCH)
				resizeMethod = RESIZE_IMAGE_FILL;
		}

		final float bmpW = (float) bmp.getWidth(),
				bmpH = (float) bmp.getHeight();

		// A missing side is derived from the other to keep the aspect ratio: a 400x200 source with
		// width 0 and height 100 gives newWidth 200. With both sides missing, the source size is
		// kept.
		int newWidth = width < 1 ? height > 0 ? (int) ((float) height / bmpH * bmpW) : (int) bmpW : width;
		int newHeight = height < 1 ? newWidth > 0 ? (int) ((float) newWidth / bmpW * bmpH) : (int) bmpH : height;

		float ratioX = (float) newWidth / bmpW,
				ratioY = (float) newHeight / bmpH,
				ratio;

		// other methods (stretch included) keep the computed size
		switch (resizeMethod) {
			// Fill and crop scale uniformly by the larger ratio so the result covers the target:
			// 400x200 into 100x100 gives ratios 0.25 and 0.5, hence 200x100.
			case RESIZE_IMAGE_FILL:
			case RESIZE_IMAGE_CROP:
				ratio = Math.max(ratioX, ratioY);
				newHeight = (int) (bmpH * ratio);
				newWidth = (int) (bmpW * ratio);
				break;

			// Inside uses the smaller ratio so the result fits within the target; the same case
			// gives 100x50.
			case RESIZE_IMAGE_INSIDE:
				ratio = Math.min(ratioX, ratioY);
				newHeight = (int) (bmpH * ratio);
				newWidth = (int) (bmpW * ratio);
				break;
		}

		final byte[] ninePatBytes = bmp.getNinePatchChunk();
		final boolean isNinePatch = NinePatch.isNinePatchChunk(ninePatBytes);

		// The same-size shortcut applies only to plain bitmaps. Crop and stretch compare the
		// requested box, and the other modes compare the computed size.
		if (!isNinePatch) {
			// XXX: Are bounds always allocated to nine-patch images?
			if (resizeMethod == RESIZE_IMAGE_CROP || resizeMethod == RESIZE_IMAGE_STRETCH) {
				if (width == bmp.getWidth() && height == bmp.getHeight()) {
					return bmp; // need not to resize
				}
			} else if (newWidth == bmp.getWidth() && newHeight == bmp.getHeight()) {
				return bmp; // need not to resize
			}
		}

		// Reuses getSampleScale as a heap check for the output at 4 bytes per pixel. If the output
		// does not fit, both sides are divided by that scale, so the result can be smaller than
		// requested.
		final BitmapFactory.Options op = new BitmapFactory.Options();
		op.outWidth = newWidth;
		op.outHeight = newHeight;

		final int sampleScale = MediaUtils.getSampleScale(op, 4);
		if (sampleScale > 1) {
			newWidth = newWidth / sampleScale;
			newHeight = newHeight / sampleScale;
		}

		Bitmap newBitmap;

		// The nine-patch is drawn into a fresh ARGB_8888 bitmap at the target bounds, so its
		// stretchable regions scale instead of the whole image being resampled.
		if (isNinePatch) {

			Context ctx = CommonUtils.context();

			if (ctx == null) return null;

			newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			NinePatchDrawable ninePatDrawable = new NinePatchDrawable(ctx.getResources(), bmp, ninePatBytes, new Rect(), null);
			ninePatDrawable.setBounds(0, 0, newWidth, newHeight);
			ninePatDrawable.draw(canvas);

		} else {

			final Bitmap tempBmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);

			// Crop takes a centred window of the target size from the scaled image: 200x100 into
			// 100x100 gives cutX 50 and cutY 0. Offsets and window size are clamped because heap
			// downsampling can leave the scaled image smaller than the target.
			if (tempBmp != null && resizeMethod == RESIZE_IMAGE_CROP) {
				int cutX = (newWidth - width) >> 1;
				int cutY = (newHeight - height) >> 1;

				if (cutX < 0) cutX = 0;
				if (cutY < 0) cutY = 0;

				newBitmap = Bitmap.createBitmap(tempBmp, cutX, cutY, Math.min(width, newWidth), Math.min(height, newHeight));

				tempBmp.recycle();
			} else {
				newBitmap = tempBmp;
			}

			if (newBitmap == null || newBitmap.isRecycled()) {
				if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to scale image");
				return bmp; // failed to resize
			}

		}

		// The source is recycled only when a new bitmap replaced it; returning bmp itself leaves
		// it usable.
		if (bmp != newBitmap) {
			bmp.recycle();
			System.gc();
		}

		return newBitmap;
	}

	/**
	 * Resize modes accepted by getSampleScaleBySize, getScaledImage and the loaders.
	 */
	public static final int RESIZE_IMAGE_FILL = 0x4600;
	public static final int RESIZE_IMAGE_INSIDE = 0x4601;
	public static final int RESIZE_IMAGE_CROP = 0x4602;
	public static final int RESIZE_IMAGE_STRETCH = 0x4603;

	public static int textSize = -1;

	/**
	 * Written only on failure paths and shared by every loader, so read it right after a call that
	 * returned null.
	 */
	private static int loadImageLastErrorCode = 0;

	public static final int LOAD_IMAGE_ERROR_OUT_OF_MEMORY = 23008;
	public static final int LOAD_IMAGE_ERROR_FILE_NOT_FOUND = 23009;
	public static final int LOAD_IMAGE_ERROR_BROKEN_FILE = 23010;
	public static final int LOAD_IMAGE_ERROR_BROKEN_STREAM = 23011;
	public static final int LOAD_IMAGE_ERROR_NO_STREAM = 23012;
	public static final int LOAD_IMAGE_ERROR_UNKNOWN_ERROR = 23022;

	public static int getLastErrorCode() {
		return loadImageLastErrorCode;
	}

	/**
	 * Maps a code to its constant's name; zero or any unknown value gives NO_ERROR.
	 */
	public static String getLastErrorCodeToString(int errorCode) {
		switch (errorCode) {
			case LOAD_IMAGE_ERROR_OUT_OF_MEMORY: return "LOAD_IMAGE_ERROR_OUT_OF_MEMORY";
			case LOAD_IMAGE_ERROR_FILE_NOT_FOUND: return "LOAD_IMAGE_ERROR_FILE_NOT_FOUND";
			case LOAD_IMAGE_ERROR_BROKEN_FILE: return "LOAD_IMAGE_ERROR_BROKEN_FILE";
			case LOAD_IMAGE_ERROR_BROKEN_STREAM: return "LOAD_IMAGE_ERROR_BROKEN_STREAM";
			case LOAD_IMAGE_ERROR_NO_STREAM: return "LOAD_IMAGE_ERROR_NO_STREAM";
			case LOAD_IMAGE_ERROR_UNKNOWN_ERROR: return "LOAD_IMAGE_ERROR_UNKNOWN_ERROR";
			default: return "NO_ERROR";
		}
	}

	/**
	 * The first decode reads only dimensions; a missing or undecodable resource leaves them below
	 * 1 and gives UNKNOWN_ERROR. The second decode turns inScaled off, so density scaling is
	 * skipped and getScaledImage alone sets the final size.
	 */
	public static Bitmap loadBitmapFromResource(int resId, int width, int height, int resizeMethod) {
		final Context ctx = CommonUtils.context();

		if (ctx == null) return null;

		System.gc();

		final BitmapFactory.Options op = new BitmapFactory.Options();

		op.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(ctx.getResources(), resId, op);

		if (op.outWidth < 1 || op.outHeight < 1) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
			return null;
		}

		// inDither has no effect from Android N on, so it is set only on older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) op.inDither = true;
		op.inJustDecodeBounds = false;
		// RGB_565 takes 2 bytes per pixel, matching the bytesPerPixel passed to getSampleScale.
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		// Order matters: the heap-based scale is computed first, and getSampleScaleBySize never
		// goes below it.
		op.inSampleSize = MediaUtils.getSampleScale(op, 2);
		op.inSampleSize = MediaUtils.getSampleScaleBySize(op, width, height, resizeMethod);
		op.inScaled = false;

		try {
			Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), resId, op);

			if (bmp == null || bmp.isRecycled()) {
				loadImageLastErrorCode = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
				if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to load bitmap from resource: " + resId);
				return null;
			}

			bmp = MediaUtils.getScaledImage(bmp, width, height, resizeMethod);

			return bmp;
		} catch (OutOfMemoryError e) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
			Log.e(TAG, "Out of memory! Failed to load bitmap image.");
			if (DebugUtils.isDebugMode) e.printStackTrace();
		}

		return null;
	}

	/**
	 * Marks the stream before the bounds pass and resets it before the real decode, so the stream
	 * must support mark and keep the header bytes. A failed reset surfaces as IOException and
	 * gives BROKEN_STREAM.
	 */
	public static Bitmap loadBitmapFromStream(BufferedInputStream is, int width, int height, int resizeMethod) {

		System.gc();

		BitmapFactory.Options op = new BitmapFactory.Options();

		op.inJustDecodeBounds = true;

		is.mark(Integer.MAX_VALUE);

		BitmapFactory.decodeStream(is, null, op);

		if (op.outWidth < 1 || op.outHeight < 1) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
			return null;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) op.inDither = true;
		op.inJustDecodeBounds = false;
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		op.inSampleSize = getSampleScale(op, 2);
		op.inSampleSize = getSampleScaleBySize(op, width, height, resizeMethod);
		op.inScaled = false;

		try {
			is.reset();
			Bitmap bmp = BitmapFactory.decodeStream(is, null, op);

			if (bmp == null || bmp.isRecycled()) {
				loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
				if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to load bitmap from stream");
				return null;
			}

			bmp = getScaledImage(bmp, width, height, resizeMethod);

			return bmp;
		} catch (OutOfMemoryError e) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
			Log.e(TAG, "Out of memory! Failed to load bitmap image.");
			if (DebugUtils.isDebugMode) e.printStackTrace();
		} catch (IOException e) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
			Log.e(TAG, "IO exception! Failed to load bitmap image.");
			if (DebugUtils.isDebugMode) e.printStackTrace();
		}

		return null;
	}

	/**
	 * No bounds pass is done here, so op must already carry outWidth and outHeight (for example
	 * from getImageOption(InputStream)), and the stream must be positioned at the image start. The
	 * caller's op is modified in place.
	 */
	public static Bitmap loadBitmapFromStream(InputStream is, BitmapFactory.Options op, int width, int height, int resizeMethod) {
		System.gc();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) op.inDither = true;
		op.inJustDecodeBounds = false;
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		op.inSampleSize = getSampleScale(op, 2);
		op.inSampleSize = getSampleScaleBySize(op, width, height, resizeMethod);
		op.inScaled = false;

		try {
			Bitmap bmp = BitmapFactory.decodeStream(is, null, op);

			if (bmp == null || bmp.isRecycled()) {
				loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
				if (DebugUtils.isDebugMode) Log.w(TAG, "Failed to load bitmap from stream");
				return null;
			}

			bmp = getScaledImage(bmp, width, height, resizeMethod);

			return bmp;
		} catch (OutOfMemoryError e) {
			loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
			Log.e(TAG, "Out of memory! Failed to load bitmap image.");
			if (DebugUtils.isDebugMode) e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a bounds-only Options object; without a context, outWidth and outHeight are never
	 * filled in.
	 */
	public static BitmapFactory.Options getImageOption(int resId) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;

		Context ctx = CommonUtils.context();

		if (ctx == null) return op;

		BitmapFactory.decodeResource(ctx.getResources(), resId, op);

		return op;
	}

	/**
	 * Reads the stream's header bytes, so reopen or reset the stream before handing it to the
	 * Options-taking loader.
	 */
	public static BitmapFactory.Options getImageOption(InputStream is) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, op);

		return op;
	}

	/**
	 * Both requested sides are 0, so only heap-based sampling applies and getScaledImage keeps the
	 * decoded size.
	 */
	public static Bitmap loadBitmapFromResource(int resId) {
		return loadBitmapFromResource(resId, 0, 0, RESIZE_IMAGE_FILL);
	}


	public static Bitmap loadBitmapFromStream(BufferedInputStream is) {
		return loadBitmapFromStream(is, 0, 0, RESIZE_IMAGE_FILL);
	}

	/**
	 * Grabs the frame nearest 1000 microseconds in. Any exception, including an unreadable file,
	 * returns null, and the retriever is released either way.
	 */
	public static Bitmap createVideoThumbnail(final File videoFile) {
		Bitmap bitmap;
		try {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());
				// Unit is microseconds
				bitmap = mediaMetadataRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);
			} finally {
				mediaMetadataRetriever.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	public static String getFileName(String filename) {
		return getFileName(filename, true);
	}

	/**
	 * Takes the text after the last separator and, when the extension is not wanted, cuts off the
	 * last dot-suffix. Example: "dir/photo.jpg" gives "photo.jpg" or "photo". For "README" the
	 * extension is "README", so length is -1 and the name is kept whole.
	 */
	public static String getFileName(String filename, boolean includeExtension) {
		final String[] fns = filename.split(File.separator);

		if (includeExtension) {
			return fns[fns.length - 1];
		}

		filename = fns[fns.length - 1];
		final String ext = getFileExtension(filename);
		final int length = filename.length() - ext.length() - 1;

		if (length > 0) filename = filename.substring(0, length);

		return filename;
	}

	/**
	 * Returns the text after the last dot of the base name, or the whole name when it contains no
	 * dot.
	 */
	public static String getFileExtension(String filename) {
		filename = getFileName(filename);
		final String[] fns = filename.split("\\.");

		return fns[fns.length - 1];
	}

}
