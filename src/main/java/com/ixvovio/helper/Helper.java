package com.ixvovio.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class Helper {
	public static final double SPACE_KB = 1024;
	public static final double SPACE_MB = 1024 * SPACE_KB;
	public static final double SPACE_GB = 1024 * SPACE_MB;
	public static final double SPACE_TB = 1024 * SPACE_GB;
	static final int NEAREST = 0;
	static final int BILINEAR = 1;
	static final int BICUBIC = 2;

	/** Locks the screen's orientation to the current one. */
	public static void lockOrientation(Activity activity) {
		final int lockingOrientation;
		// Rotation values 0 to 3 are quarter turns from the display's natural orientation.
		// Portrait at 0 or 3 covers both natural-portrait and natural-landscape devices. Anything
		// other than portrait falls back to plain landscape.
		final int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		switch (activity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (rotation == 0 || rotation == 3)
				lockingOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				lockingOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == 0 || rotation == 1)
				lockingOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				lockingOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		default:
			lockingOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		// noinspection ResourceType
		activity.setRequestedOrientation(lockingOrientation);
	}

	/** Unlocks the screen's orientation. */
	public static void unlockOrientation(final Activity activity) {
		// noinspection ResourceType
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
		ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			// The match is case-insensitive on the item's toString, and the first match wins. With
			// no match the selection is unchanged.
			if (adapter.getItem(position).toString().equalsIgnoreCase(value)) {
				spnr.setSelection(position);
				return;
			}
		}
	}

	public static String getFormattedModificationDate(Context c, Date date) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);

		// Both formats follow the user's locale and 12 or 24-hour setting.
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}

	/**
	 * Human readable bytes. Converts bytes into human readable
	 * String.
	 * 
	 * @param context
	 *            - the activity's context
	 * 
	 * @param bytes
	 *            - the bytes
	 * @return String human readable bytes
	 */
	public static String bytes2String(final Context context, final long bytes) {
		final NumberFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(2);
		final double doubleBytes = bytes;

		try {
			// Each unit is 1024 of the one below. 1536 bytes gives 1.5 with the KB unit, and
			// fractions are cut to two digits. Any formatting failure falls back to the raw byte
			// count.
			if (doubleBytes < SPACE_KB) {
				return format.format(bytes) + " " + context.getString(R.string.unit_byte);
			}
			if (doubleBytes < SPACE_MB) {
				return format.format(doubleBytes / SPACE_KB) + " " + context.getString(R.string.unit_kb);
			}
			if (doubleBytes < SPACE_GB) {
				return format.format(doubleBytes / SPACE_MB) + " " + context.getString(R.string.unit_mb);
			}
			if (doubleBytes < SPACE_TB) {
				return format.format(doubleBytes / SPACE_GB) + " " + context.getString(R.string.unit_gb);
			}
			return format.format(doubleBytes / SPACE_TB) + " " + context.getString(R.string.unit_tb);
		}
		catch (final Exception e) {
			return bytes + " " + context.getString(R.string.unit_byte);
		}
	}

	/**
	 * Human readable bytes in bytes
	 * 
	 * @param context
	 *            - the activity context
	 * @param bytes
	 *            - the bytes
	 * @return String human readable bytes in bytes
	 */
	public static String bytes2StringBytes(final Context context, final long bytes) {
		// Groups thousands using the default locale's separators, so 1234567 gives 1,234,567 in an
		// English locale.
		DecimalFormat df = new DecimalFormat("#,##0.#");
		return df.format(bytes) + " " + context.getString(R.string.unit_byte);
	}

	/**
	 * Milliseconds to hours, minutes and seconds text.
	 * 
	 * @param pTime
	 *            the time
	 * 
	 * @return the string
	 */
	public static String formatMsToTextSec(long pTime) {
		// Whole seconds only. 3,723,045 ms becomes 3,723,000 and formats as 01:02:03. Hours are
		// not wrapped at 24.
		pTime -= pTime % 1000;
		final long seconds = (pTime % 60000) / 1000;
		final long minutes = ((pTime - seconds) % 3600000) / 60000;
		final long hours = (pTime - minutes - seconds) / 3600000;
		String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		return time;
	}

	public static String formatMsToTextSec_HoursCheck(long pTime) {
		pTime -= pTime % 1000;
		final long seconds = (pTime % 60000) / 1000;
		final long minutes = ((pTime - seconds) % 3600000) / 60000;
		final long hours = (pTime - seconds - minutes) / 3600000;
		final Object[] aob = { hours, minutes, seconds };
		String fullFormat = "%02d:%02d:%02d";
		String shortFormat = "%02d:%02d";
		// Under one hour only mm:ss is shown, so 125,000 ms gives 02:05.
		return pTime >= 3600000 ? String.format(fullFormat, aob) : String.format(shortFormat, aob[1], aob[2]);
	}

	/**
	 * Milliseconds to msecond text.
	 * 
	 * @param pTime
	 *            the time
	 * 
	 * @return the string
	 */
	public static String formatMsToTextMs(long pTime) {
		final long mSeconds = pTime % 1000;
		pTime -= mSeconds;
		final long seconds = (pTime % 60000) / 1000;
		final long minutes = ((pTime - seconds) % 3600000) / 60000;
		final long hours = (pTime - minutes - seconds) / 3600000;
		// Fields are not padded except milliseconds. 3,723,045 ms gives 1:2:3:045.
		String time = String.format("%d:%d:%d:%03d", hours, minutes, seconds, mSeconds);
		return time;
	}

	public static String formatMsToTextMsLongFormat(long pTime) {
		final long mSeconds = pTime % 1000;
		pTime -= mSeconds;
		final long seconds = (pTime % 60000) / 1000;
		final long minutes = ((pTime - seconds) % 3600000) / 60000;
		final long hours = (pTime - minutes - seconds) / 3600000;
		String time = String.format("%02d:%02d:%02d:%03d", hours, minutes, seconds, mSeconds);
		return time;
	}

	/**
	 * Milliseconds to text with hour, minute, second and millisecond units.
	 * 
	 * @param c
	 *            the context
	 * @param pTime
	 *            the time
	 * 
	 * @return the string
	 */
	public static String formatMsToTextHMSMs(Context c, long pTime) {
		final long ms = pTime % 1000;
		pTime -= ms;
		final long seconds = (pTime % 60000) / 1000;
		final long minutes = ((pTime - seconds) % 3600000) / 60000;
		final long hours = (pTime - minutes - seconds) / 3600000;
		// Zero units are left out, so 0 ms gives an empty string. Values without milliseconds end
		// with a space.
		String time = (hours > 0 ? Long.toString(hours) + " " + c.getString(R.string.unit_h) + " " : "")
				+ (minutes > 0 ? Long.toString(minutes) + " " + c.getString(R.string.unit_m) + " " : "")
				+ (seconds > 0 ? Long.toString(seconds) + " " + c.getString(R.string.unit_s) + " " : "")
				+ (ms > 0 ? Long.toString(ms) + " " + c.getString(R.string.unit_ms) : "");
		return time;
	}

	/**
	 * Seconds to HMS.
	 * 
	 * @param pTime
	 *            the time
	 * @return the string
	 */
	public static String formatSToTextHMS(long pTime) {
		// Input is in seconds. 3723 gives 01:02:03.
		final long seconds = (pTime % 60);
		final long minutes = ((pTime - seconds) % 3600) / 60;
		final long hours = (pTime - minutes - seconds) / 3600;
		String time = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":"
				+ (seconds < 10 ? "0" : "") + seconds;
		return time;
	}

	/**
	 * Seconds to player time text.
	 * 
	 * @param pTime
	 *            the time in seconds
	 * 
	 * @return the string
	 */
	public static String formatPlayerTime(long pTime) {
		// Days split off before hours wrap at 24. 90,061 s gives "1d 01:01:01". A zero hour field
		// is dropped even when days are shown, so 86,461 s gives "1d 01:01".
		long seconds = pTime;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		seconds %= 60;
		minutes %= 60;
		hours %= 24;
		String time = "";
		String ssec = String.valueOf(seconds);
		String smin = String.valueOf(minutes);
		String shours = String.valueOf(hours);
		if (seconds < 10)
			ssec = "0" + seconds;
		if (minutes < 10)
			smin = "0" + minutes;
		if (hours < 10)
			shours = "0" + hours;

		if (days > 0)
			time += days + "d ";

		if (hours > 0)
			time += shours + ":";

		time += smin + ":" + ssec;

		return time;
	}

	public static void drawMarkerTriangleTop(Canvas canvas, float xLeft, float yTop, float width, float height,
			Paint paint) {
		// The base lies on yTop and the apex is height above it, because screen y grows downward.
		drawPlayTriangle(canvas, xLeft - width / 2, yTop, xLeft + width / 2, yTop, xLeft, yTop - height, paint);
	}

	public static void drawMarkerTriangleBottom(Canvas canvas, float xLeft, float yTop, float width, float height,
			Paint paint) {
		// The apex is height below yTop, so this triangle points down.
		drawPlayTriangle(canvas, xLeft - width / 2, yTop, xLeft + width / 2, yTop, xLeft, yTop + height, paint);
	}

	public static void drawPlayTriangle(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3,
			Paint paint) {
		Path path;
		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(x3, y3);
		path.lineTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
	}

	void interp(float[] y, int yi, int yn, // destination
			float[] x, int ln, // source
			int kind) {

		// Sample positions start at 1 and advance by (ln - 3) / yn, so the source needs one guard
		// element before and two after the span; the largest position stays below ln - 2 and keeps
		// x[xi + 2] in bounds. For example, ln = 7 and yn = 2 sample positions 1 and 3.
		float xf = ((float) (ln - 3)) / (float) yn;
		for (int i = 0, j = 0; i < yn; i++) {
			float xv = 1 + i * xf;
			int xi = (int) xv;
			float xr = xv - xi;

			float v = 0;

			switch (kind) {
			case NEAREST:
				v = x[xi + (int) (xr + 0.5)];
				break;
			case BILINEAR:
				v = linear(xr, x[xi + 0], x[xi + 1]);
				break;
			case BICUBIC:
				v = cubic(xr, x[xi - 1], x[xi + 0], x[xi + 1], x[xi + 2]);
			}

			// Output is written at y[yi] through y[yi + yn - 1], so here yi is an offset into the
			// destination.
			y[j++ + yi] = v;
		}
	}

	void interp0(float[] y, // destination
			int yi, // inner size of destination
			int yn, // outer size of destination
			float[][] x, // source
			int xn, // inner size of source
			int ln, // outer size of source
			int kind) { // interpolation strategy

		// The same guard rule applies on both axes: source rows need one extra before and two
		// after, and so do columns. Output is row-major, yn rows of yi values, so y needs at least
		// yn * yi elements.
		float xf = ((float) (ln - 3)) / (float) yn;
		float yf = ((float) (xn - 3)) / (float) yi;

		// initialize iterator variables
		for (int i = 0, k = 0; i < yn; i++) {
			float xv = 1 + i * xf;
			int ni = (int) xv;
			float x_ = xv - ni;

			for (int j = 0; j < yi; j++) {
				float yv = 1 + j * yf;
				int nj = (int) yv;
				float y_ = yv - nj;

				float v = 0;

				switch (kind) {
				case NEAREST:
					v = x[ni + (int) (x_ + 0.5)][nj + (int) (y_ + 0.5)];
					break;
				case BILINEAR:
					v = linear(x_, linear(y_, x[ni + 0][nj + 0], x[ni + 0][nj + 1]),
							linear(y_, x[ni + 1][nj + 0], x[ni + 1][nj + 1]));
					break;
				case BICUBIC:
					v = cubic(x_, cubic(y_, x[ni - 1][nj - 1], x[ni - 1][nj + 0], x[ni - 1][nj + 1], x[ni - 1][nj + 2]),
							cubic(y_, x[ni + 0][nj - 1], x[ni + 0][nj + 0], x[ni + 0][nj + 1], x[ni + 0][nj + 2]),
							cubic(y_, x[ni + 1][nj - 1], x[ni + 1][nj + 0], x[ni + 1][nj + 1], x[ni + 1][nj + 2]),
							cubic(y_, x[ni + 2][nj - 1], x[ni + 2][nj + 0], x[ni + 2][nj + 1], x[ni + 2][nj + 2]));
				}

				y[k++] = v;
			}
		}
	}

	/**
	 * Cubic curve through f1 (x = 0) and f2 (x = 1), with f0 and f3 setting the slopes. Plugging
	 * in x = 1 reduces the bracket to 2 * (f2 - f1), which gives f2.
	 */
	static float cubic(float x, float f0, float f1, float f2, float f3) {
		return (float) (f1 + 0.5 * x * (f2 - f0 + x * (2.0F * f0 - 5.0F * f1 + 4.0F * f2 - f3 + x * (3.0F * (f1 - f2) + f3
				- f0))));
	}

	static float linear(float x, float f0, float f1) {
		return f0 + x * (f1 - f0);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int Width, int Height) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > Height || width > Width) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > Height && (halfWidth / inSampleSize) > Width) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Returns the height that keeps the encoded image's aspect ratio for the
	 * given width.
	 * 
	 * @param width
	 *            The width to scale to
	 * @param bytes
	 *            The encoded image
	 * @return The scaled height
	 */
	public static int getBitmapHeightFromWidth(int width, byte[] bytes) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		// Computed in double so width * outHeight can't overflow int before the division. A width
		// of 300 for a 1200x800 image gives 200.
		return (int) (1.0 * width * options.outHeight / options.outWidth);
	}

	public static int getBitmapWidthFromHeight(int height, byte[] bytes) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		return (int) (1.0 * height * options.outWidth / options.outHeight);
	}

	/**
	 * Decode and sample down a bitmap from a byte array to the requested width and
	 * height.
	 * 
	 * @param width
	 *            The requested width of the resulting bitmap
	 * @param height
	 *            The requested height of the resulting bitmap
	 * @return A bitmap sampled down from the original with the same aspect ratio
	 *         and dimensions that are equal to or greater than the requested width
	 *         and height
	 */
	public static Bitmap decodeSampledBitmapFromResource(byte[] bytes, int width, int height) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight, and no pixels are allocated. The
		// sample size has to be set before the second, real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, width, height);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static String buildStackTraceString(StackTraceElement[] elements) {
		StringBuilder s = new StringBuilder();
		if (elements != null && elements.length > 0) {
			for (StackTraceElement e : elements) {
				// Frames are joined with no separator.
				s.append(e.toString());
			}
		}
		return s.toString();
	}

	public static String getUniqueName(String currentName) {
		if (currentName.isEmpty()) {
			return "";
		}

		String extension = FilenameUtils.getExtension(currentName);
		String path = FilenameUtils.getFullPath(currentName);
		String title = FilenameUtils.getBaseName(currentName);

		String newFileName = currentName;
		String newTitle = title;
		int count = 2;
		// Tries name(2), name(3) and so on until no file exists. An empty name returns "" without
		// touching the file system.
		while (new File(newFileName).exists()) {
			newFileName = path + "/" + newTitle + "(" + count + ")." + extension;
			count++;
		}
		return newFileName;
	}

	public static String getUniqueName(String name, String extension, String path) {
		DateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy-hhmmss.SSS");

		int count = 2;
		String newTitle = String.format("%s_%s", name, simpleDateFormat.format(new Date()));
		String newFileName = path + "/" + newTitle + "." + extension;
		File file = new File(newFileName);
		// The first retry suffix is _3, because count is raised before its first use.
		while (file.exists()) {
			count++;
			newFileName = path + "/" + newTitle + "_" + count + "." + extension;
			file = new File(newFileName);
		}
		return newFileName;
	}

	public static String replaceExtention(String oldPath, String extention) {
		// Keeps the directory and base name and swaps only the final extension, so a/b.wav with
		// "mp3" gives a/b.mp3.
		String extension = FilenameUtils.removeExtension(oldPath);
		return extension + "." + extention;
	}

	public static boolean createDirIfNotExists(File dir) {
		boolean ret = true;
		// Existence is checked again after mkdirs, so a folder created at the same moment by
		// someone else still counts as success.
		if (!dir.exists()) {
			dir.mkdirs();
			ret = dir.exists();
		}
		return ret;
	}

	public static float getBytesAvailable(String dir) {
		long bytesAvailable = 0;
		try {
			final StatFs stats = new StatFs(dir);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// The long casts come before the multiply so the int block values can't overflow.
				bytesAvailable = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
			}
			else {
				bytesAvailable = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
			}
		}
		catch (final IllegalArgumentException e) {
		}
		// A path StatFs rejects yields 0.
		return bytesAvailable;
	}

	/**
	 * String that displays a file's description.
	 * 
	 * @param activity
	 *            the activity
	 * @param soundFile
	 *            the recording file
	 * 
	 * @return the file's description
	 */
	public static String getFileDescription(Activity activity, SoundFile soundFile) {
		return getFormatDescription(activity, soundFile.getSampleRate(), soundFile.getBitDepth(), soundFile.getChannels());
	}

	/**
	 * "44100 Hz, 16 bit - stereo" for a rate, a bit depth and a channel count.
	 */
	public static String getFormatDescription(Context context, int sampleRate, int bitDepth, int channels) {
		String description = context.getResources().getString(R.string.file_description_hz_bitdepth,
				sampleRate, bitDepth);
		// file channels
		switch (channels) {
		case 1:
			description += " - " + context.getResources().getString(R.string.file_description_mono);
			break;
		case 2:
			description += " - " + context.getResources().getString(R.string.file_description_stereo);
			break;
		default:
			description += " - "
					+ context.getResources().getString(R.string.file_description_channels, channels);
			break;
		}
		return description;
	}

	public static long copyFile(File src, File dst, long seekOffset, long seekTo, int bufferSize,
			ProgressListener progressListener) {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[bufferSize];
			long total = 0;
			int len;
			while ((len = in.read(buf)) > 0) {
				total += len;
				out.write(buf, 0, len);
				if (progressListener != null) {
					// Progress is measured against the whole job. seekOffset is the bytes already
					// done elsewhere and seekTo is the total, so a copy that forms a later part of
					// a larger task still reports from 0 to 1.
					double fractionProgress = (seekOffset + total) * 1.0 / seekTo;
					// A false return from the listener aborts the copy with -1. The finally block
					// still closes both streams, but the partly written dst stays on disk.
					if (!progressListener.reportProgress(fractionProgress)) {
						return -1;
					}
				}
			}
			out.flush();
			out.close();
			in.close();
			return total;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// An IOException while closing here returns -1 and overrides the byte count returned
			// by the try block.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	public static boolean isFilenameValid(String file) {
		File f = new File(file);
		try {
			// Valid means only that the path can be resolved to a canonical form. The file does
			// not need to exist.
			f.getCanonicalPath();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public static boolean canWriteFile(String filePath) {
		final File file = new File(filePath);
		try {
			final FileOutputStream stream = new FileOutputStream(file);
			final PrintWriter writer = new PrintWriter(stream);
			writer.println("Hi , How are you");
			writer.println("Hello");
			writer.flush();
			writer.close();
			stream.close();
		}
		catch (final FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		// Success means only that opening and writing threw no IOException. The probe overwrites
		// any existing file at that path and then deletes it.
		file.delete();
		return true;
	}

	public static boolean isFolderWritable(String folder) {
		String filePath = getUniqueName("file", "test",
				folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder);
		return canWriteFile(filePath);
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so 10 dp at 480 dpi is 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Checks whether the output folder can be written to. If access to the SD
	 * card is needed, shows a dialog that guides the user to select the folder.
	 * 
	 * @param file
	 *            The folder to check.
	 * @return 1 if writable, 2 if the access dialog was shown, 0 otherwise
	 */
	public static int checkFolder(File file, final Activity activity) {
		boolean shallProceed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		boolean isOnExtSdCard = FileUtil.isOnExtSdCard(file, activity);

		// Order matters. On Lollipop and later, an external SD card is checked through the Storage
		// Access Framework and may open the guide dialog. On KitKat it counts as writable without
		// a probe. Everywhere else a probe file in the folder decides.
		if (shallProceed && isOnExtSdCard) {
			if (!FileUtil.isWritableNormalOrSaf(file, activity)) {
				guideDialogForLEXA(file.getPath(), activity);
				return 2; // guide to select folder
			}
			return 1;
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && FileUtil.isOnExtSdCard(file, activity)) {
			return 1;
		}
		if (FileUtil.isWritable(new File(file, "DummyFile"))) {
			return 1;
		}
		return 0;
	}

	/**
	 * Shows a dialog that guides the user to grant write access to the SD card
	 * through the Storage Access Framework.
	 */
	public static void guideDialogForLEXA(String filePath, final Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.lexadrawer, null);
		alertDialog.setView(v);
		alertDialog.setTitle(R.string.needsaccess);

		TextView textView = (TextView) v.findViewById(R.id.description);
		textView.setText(activity.getString(R.string.needsaccesssummary) + filePath
				+ activity.getString(R.string.needsaccesssummary1));
		ImageView imageView = (ImageView) v.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.sd_operate_step);

		alertDialog.setCancelable(true);
		alertDialog
				.setMessage(activity.getString(R.string.open))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						triggerStorageAccessFramework(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
					}
				});
		AlertDialog alertDialogMain = alertDialog.create();
		alertDialogMain.show();
	}

	public static final int LEXA_ACTIVITY_REQUEST_CODE = 3;

	private static void triggerStorageAccessFramework(final Activity activity) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		activity.startActivityForResult(intent, LEXA_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Handles the result of the folder picker opened by the access dialog and
	 * persists the granted tree URI.
	 */

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void onLEXAActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode == LEXA_ACTIVITY_REQUEST_CODE) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			String previousUri = pref.getString("URI", null);
			Uri lastURI = null;
			if (previousUri != null) {
				lastURI = Uri.parse(previousUri);
			}

			Uri treeUri = null;
			if (resultCode == Activity.RESULT_OK) {
				// Get Uri from Storage Access Framework.
				treeUri = data.getData();

				// Persist URI in shared preference so that you can use it later.
				if (treeUri != null) {
					// The picked tree URI is stored before permissions are taken. Without the
					// persistable grant below, access would end when the app process dies.
					pref.edit().putString("URI", treeUri.toString()).apply();
				}
			}

			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri2 = treeUri;

				activity.grantUriPermission(activity.getPackageName(), treeUri2, Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// Only the read and write grant flags the picker returned can be made persistent.
				final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			}
			else if (lastURI != null) {
				// Restore the previously persisted URI.
				if (treeUri != null) {
					pref.edit().putString("URI", lastURI.toString()).apply();
				}
			}
		}
	}

	/**
	 * Deletes the folder content including files and subfolders
	 * 
	 * @param folder
	 *            the folder which content need to be deleted
	 * @return true if all content was deleted
	 */
	public static boolean deleteFolderContent(File folder) {
		if (!(folder.exists() && folder.isDirectory()))
			return false;

		// Stops at the first entry that can't be deleted, and earlier entries stay deleted.
		// Returns false for a missing folder or a plain file.
		File[] subs = folder.listFiles();
		if (subs == null)
			return false;
		for (File sub : subs) {
			if (!deleteRecursive(sub))
				return false;
		}
		return true;
	}

	/**
	 * Deletes the folder content including files and subfolders.
	 * If a file can't be deleted then the method stop working
	 * and return false
	 * 
	 * @param file
	 *            the folder or file which need to be deleted
	 * @return true if the file or folder was deleted
	 */
	public static boolean deleteRecursive(File file) {
		if (!file.exists())
			return false;

		if (file.isDirectory()) {
			// Children go first, since a directory that is not empty can't be deleted.
			File[] children = file.listFiles();
			if (children == null)
				return false;
			for (File child : children) {
				if (!deleteRecursive(child))
					return false;
			}
		}
		return file.delete();
	}

	public static boolean deleteEmptyDirectory(File file) {
		// Deletes only when the directory has no entries at all.
		// listFiles is null for a missing file, a plain file or a folder that can't be listed.
		File[] entries = file.listFiles();
		if (entries != null && entries.length == 0) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Gets the English string.
	 * 
	 * @param activity
	 *            the activity
	 * @param stringResId
	 *            the string resource id
	 * 
	 * @return the English string
	 */
	@SuppressWarnings("deprecation")
	public static String getEnglishString(Activity activity, int stringResId) {
		// Before API 17 this switches the shared Resources to English and then back. Anything
		// reading those resources in between also sees English, so this must run on the thread
		// that uses them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Resources resources = activity.getResources();
			Configuration conf = resources.getConfiguration();
			Locale savedLocale = conf.locale;
			conf.locale = new Locale("en");
			resources.updateConfiguration(conf, null);
			String result = resources.getString(stringResId);
			conf.locale = savedLocale;
			resources.updateConfiguration(conf, null);
			return result;
		}
		else {
			// A separate configuration context leaves the activity's own locale untouched.
			Context context = activity.createConfigurationContext(getEnglishConfiguration(activity));
			return context.getResources().getString(stringResId);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static Configuration getEnglishConfiguration(Context context) {
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(new Locale("en"));
		return configuration;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// The listener removal method was renamed in API 16, and this keeps both versions working.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
		else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}
	 
}
