package com.ixvovio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.audioeditor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro_editor";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.14-pro";
  public static final String PATH_TEMP_ON_DIR = "SampleAudioEditor/Temp";
  public static final boolean EDITOR_FLAG = true;
  public static final boolean FREE_FLAG = false;
}
