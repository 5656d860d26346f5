/* The "ogg" name the encoder and decoder classes load first (on Android libvorbis needed it loaded
 * before); the work is done by Debian's libogg, which the vorbis and FLAC glue link. Empty. */
