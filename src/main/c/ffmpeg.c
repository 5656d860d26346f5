/* The "ffmpeg" name FfmpegDecoder loads before "ffmpeg-jni"; the work is done by Debian's libav*,
 * which ffmpeg-jni links. Empty. */
