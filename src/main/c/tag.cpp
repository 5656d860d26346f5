// link: -I/usr/include/taglib -ltag
/* NativeMetadata (any format TagLib's FileRef opens) and NativeMetadataMP4 over Debian's TagLib:
 * the tags, bitrate and album art. Handles are slots in a table (NativeMetadataMP4's are ints). */
#include <jni.h>
#include <vector>
#include <fileref.h>
#include <tag.h>
#include <tpropertymap.h>
#include <mpegfile.h>
#include <wavfile.h>
#include <aifffile.h>
#include <flacfile.h>
#include <flacpicture.h>
#include <vorbisfile.h>
#include <opusfile.h>
#include <oggflacfile.h>
#include <xiphcomment.h>
#include <mp4file.h>
#include <mp4tag.h>
#include <mp4coverart.h>
#include <wavpackfile.h>
#include <apefile.h>
#include <apetag.h>
#include <id3v2tag.h>
#include <attachedpictureframe.h>
#include "handles.h"

using namespace TagLib;

static FileRef *ref(long long h)
{
    return (FileRef *)handle_get(h);
}

static jlong openRef(JNIEnv *env, jstring path, bool mp4)
{
    const char *name = env->GetStringUTFChars(path, 0);
    FileRef *f = mp4 ? new FileRef(new MP4::File(name)) : new FileRef(name);
    env->ReleaseStringUTFChars(path, name);
    int h = 0;
    if (!f->isNull() && f->file()->isValid() && f->tag()) h = handle_put(f);
    if (!h) delete f;
    return h;
}

static void closeRef(long long h)
{
    delete (FileRef *)handle_take(h);
}

/* Java strings are built from UTF-16 (NewStringUTF wants modified UTF-8, which breaks on emoji) */
static jstring getString(JNIEnv *env, long long h, String (Tag::*get)() const)
{
    FileRef *f = ref(h);
    if (!f) return 0;
    ByteVector utf16 = (f->tag()->*get)().data(String::UTF16LE);
    std::vector<jchar> chars(utf16.size() / 2);
    for (size_t i = 0; i < chars.size(); i++)
        chars[i] = (unsigned char)utf16[2 * i] | ((unsigned char)utf16[2 * i + 1] << 8);
    return env->NewString(chars.data(), chars.size());
}

static void setString(JNIEnv *env, long long h, void (Tag::*set)(const String &), jstring value)
{
    FileRef *f = ref(h);
    if (!f || !value) return;
    const jchar *chars = env->GetStringChars(value, 0);
    jsize n = env->GetStringLength(value);
    ByteVector utf16;
    for (jsize i = 0; i < n; i++) {
        utf16.append((char)(chars[i] & 0xFF));
        utf16.append((char)(chars[i] >> 8));
    }
    env->ReleaseStringChars(value, chars);
    (f->tag()->*set)(String(utf16, String::UTF16LE));
}

static jbyteArray toJava(JNIEnv *env, const ByteVector &data)
{
    if (data.isEmpty()) return 0;
    jbyteArray a = env->NewByteArray(data.size());
    env->SetByteArrayRegion(a, 0, data.size(), (const jbyte *)data.data());
    return a;
}

static ID3v2::Tag *id3v2(File *file, bool create)
{
    if (MPEG::File *f = dynamic_cast<MPEG::File *>(file)) return f->ID3v2Tag(create);
    if (RIFF::WAV::File *f = dynamic_cast<RIFF::WAV::File *>(file)) return f->ID3v2Tag();
    if (RIFF::AIFF::File *f = dynamic_cast<RIFF::AIFF::File *>(file)) return f->tag();
    return 0;
}

static Ogg::XiphComment *xiph(File *file)
{
    if (Ogg::Vorbis::File *f = dynamic_cast<Ogg::Vorbis::File *>(file)) return f->tag();
    if (Ogg::Opus::File *f = dynamic_cast<Ogg::Opus::File *>(file)) return f->tag();
    if (Ogg::FLAC::File *f = dynamic_cast<Ogg::FLAC::File *>(file)) return f->tag();
    return 0;
}

static APE::Tag *ape(File *file, bool create)
{
    if (WavPack::File *f = dynamic_cast<WavPack::File *>(file)) return f->APETag(create);
    if (APE::File *f = dynamic_cast<APE::File *>(file)) return f->APETag(create);
    return 0;
}

static const char APE_COVER[] = "Cover Art (Front)";

/* the front cover, else the first picture */
static ByteVector frontPicture(const List<FLAC::Picture *> &pictures)
{
    for (List<FLAC::Picture *>::ConstIterator it = pictures.begin(); it != pictures.end(); ++it)
        if ((*it)->type() == FLAC::Picture::FrontCover) return (*it)->data();
    return pictures.isEmpty() ? ByteVector() : pictures.front()->data();
}

static jbyteArray albumArt(JNIEnv *env, long long h)
{
    FileRef *f = ref(h);
    if (!f) return 0;
    File *file = f->file();
    if (ID3v2::Tag *tag = id3v2(file, false)) {
        const ID3v2::FrameList &frames = tag->frameListMap()["APIC"];
        ByteVector first;
        for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
            ID3v2::AttachedPictureFrame *pic = dynamic_cast<ID3v2::AttachedPictureFrame *>(*it);
            if (!pic) continue;
            if (pic->type() == ID3v2::AttachedPictureFrame::FrontCover) return toJava(env, pic->picture());
            if (first.isEmpty()) first = pic->picture();
        }
        return toJava(env, first);
    }
    if (FLAC::File *flac = dynamic_cast<FLAC::File *>(file)) return toJava(env, frontPicture(flac->pictureList()));
    if (Ogg::XiphComment *tag = xiph(file)) return toJava(env, frontPicture(tag->pictureList()));
    if (MP4::File *mp4 = dynamic_cast<MP4::File *>(file)) {
        MP4::CoverArtList covers = mp4->tag()->item("covr").toCoverArtList();
        return covers.isEmpty() ? 0 : toJava(env, covers.front().data());
    }
    if (APE::Tag *tag = ape(file, false)) {
        const APE::ItemListMap &items = tag->itemListMap();
        APE::ItemListMap::ConstIterator it = items.find(String(APE_COVER).upper());
        if (it == items.end()) return 0;
        ByteVector data = it->second.binaryData();   // "file name\0picture"
        int zero = data.find('\0');
        return zero < 0 ? 0 : toJava(env, data.mid(zero + 1));
    }
    return 0;
}

static void setAlbumArt(JNIEnv *env, long long h, jbyteArray array)
{
    FileRef *f = ref(h);
    if (!f || !array) return;
    ByteVector data((unsigned int)env->GetArrayLength(array), 0);
    env->GetByteArrayRegion(array, 0, data.size(), (jbyte *)data.data());
    bool png = data.startsWith(ByteVector("\x89PNG", 4));
    String mime = png ? "image/png" : "image/jpeg";
    File *file = f->file();
    if (ID3v2::Tag *tag = id3v2(file, true)) {
        tag->removeFrames("APIC");
        ID3v2::AttachedPictureFrame *pic = new ID3v2::AttachedPictureFrame;
        pic->setMimeType(mime);
        pic->setType(ID3v2::AttachedPictureFrame::FrontCover);
        pic->setPicture(data);
        tag->addFrame(pic);
        return;
    }
    FLAC::File *flac = dynamic_cast<FLAC::File *>(file);
    Ogg::XiphComment *comment = xiph(file);
    if (flac || comment) {
        FLAC::Picture *pic = new FLAC::Picture;
        pic->setMimeType(mime);
        pic->setType(FLAC::Picture::FrontCover);
        pic->setData(data);
        if (flac) { flac->removePictures(); flac->addPicture(pic); }
        else { comment->removeAllPictures(); comment->addPicture(pic); }
        return;
    }
    if (MP4::File *mp4 = dynamic_cast<MP4::File *>(file)) {
        MP4::CoverArtList covers;
        covers.append(MP4::CoverArt(png ? MP4::CoverArt::PNG : MP4::CoverArt::JPEG, data));
        mp4->tag()->setItem("covr", covers);
        return;
    }
    if (APE::Tag *tag = ape(file, true)) {
        ByteVector value(png ? "cover.png" : "cover.jpg", 10);   // the name and its '\0'
        value.append(data);
        tag->setData(APE_COVER, value);
    }
}

#define COMMA ,

/* the methods both classes share; NativeMetadata's handles are long, NativeMetadataMP4's int */
#define BOTH(ret, name, params, args) \
    extern "C" JNIEXPORT ret JNICALL Java_com_ixvovio_metadata_NativeMetadata_##name(JNIEnv *env, jobject, jlong h params) { return args; } \
    extern "C" JNIEXPORT ret JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_##name(JNIEnv *env, jobject, jint h params) { return args; }

BOTH(void, close, , closeRef(h))
BOTH(jstring, getArtist, , getString(env, h, &Tag::artist))
BOTH(jstring, getTitle, , getString(env, h, &Tag::title))
BOTH(jstring, getAlbum, , getString(env, h, &Tag::album))
BOTH(jstring, getComment, , getString(env, h, &Tag::comment))
BOTH(jstring, getGenre, , getString(env, h, &Tag::genre))
BOTH(jint, getTrack, , ref(h) ? (jint)ref(h)->tag()->track() : 0)
BOTH(jint, getYear, , ref(h) ? (jint)ref(h)->tag()->year() : 0)
BOTH(jboolean, save, , ref(h) && ref(h)->save())
BOTH(void, setArtist, COMMA jstring v, setString(env, h, &Tag::setArtist, v))
BOTH(void, setTitle, COMMA jstring v, setString(env, h, &Tag::setTitle, v))
BOTH(void, setAlbum, COMMA jstring v, setString(env, h, &Tag::setAlbum, v))
BOTH(void, setComment, COMMA jstring v, setString(env, h, &Tag::setComment, v))
BOTH(void, setGenre, COMMA jstring v, setString(env, h, &Tag::setGenre, v))
BOTH(void, setTrack, COMMA jint v, ref(h) ? ref(h)->tag()->setTrack(v) : (void)0)
BOTH(void, setYear, COMMA jint v, ref(h) ? ref(h)->tag()->setYear(v) : (void)0)

extern "C" JNIEXPORT jlong JNICALL Java_com_ixvovio_metadata_NativeMetadata_open(JNIEnv *env, jobject, jstring path)
{
    return openRef(env, path, false);
}

extern "C" JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_open(JNIEnv *env, jobject, jstring path)
{
    return (jint)openRef(env, path, true);
}

/* kbit/s */
extern "C" JNIEXPORT jint JNICALL Java_com_ixvovio_metadata_NativeMetadata_getBitrate(JNIEnv *env, jobject, jlong h)
{
    FileRef *f = ref(h);
    return f && f->audioProperties() ? f->audioProperties()->bitrate() : 0;
}

extern "C" JNIEXPORT jbyteArray JNICALL Java_com_ixvovio_metadata_NativeMetadata_getAlbumArt(JNIEnv *env, jobject, jlong h)
{
    return albumArt(env, h);
}

/* takes a long, unlike the class's other methods */
extern "C" JNIEXPORT jbyteArray JNICALL Java_com_ixvovio_metadata_NativeMetadataMP4_getAlbumArt(JNIEnv *env, jobject, jlong h)
{
    return albumArt(env, h);
}

extern "C" JNIEXPORT void JNICALL Java_com_ixvovio_metadata_NativeMetadata_setAlbumArt(JNIEnv *env, jobject, jlong h, jbyteArray art)
{
    setAlbumArt(env, h, art);
}
