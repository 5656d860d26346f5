/*
 * Supplies the iconics library with a typeface whose icons are the Icon enum constants, each
 * mapped to one character of a font loaded from the app's assets. Icon keys carry the "as" prefix
 * that getMappingPrefix reports. The character map and the Typeface are built lazily and held in
 * static fields shared by all instances, and each Icon hands back one shared AntonIcons instance
 * as its typeface.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The program's own icon font for iconics. The font file (assets/fonts/antonicons-v1.0.ttf) is a copy of
 * DejaVu Sans Mono; each icon is one of its solid geometric shapes.
 */
public class AntonIcons implements ITypeface {
    private static final String TTF_FILE = "antonicons-v1.0.ttf";
    private static Typeface typeface = null;
    /**
     * Icon name to character, filled once by getCharacters.
     */
    private static HashMap<String, Character> mChars;

    @Override
    public IIcon getIcon(String key) {
        // Enum.valueOf throws IllegalArgumentException for a key that names no constant.
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (mChars == null) {
            // Filled in a local map and stored in the static field only when complete.
            HashMap<String, Character> aChars = new HashMap<>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            mChars = aChars;
        }
        return mChars;
    }

    @Override
    public String getMappingPrefix() {
        return "as";
    }

    @Override
    public String getFontName() {
        return "AntonIcons";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        // Counts the map entries, which equal the enum constants because enum names are unique.
        return getCharacters().size();
    }

    @Override
    public Collection<String> getIcons() {
        // A fresh list in declaration order on each call, so callers may change it without
        // touching the enum.
        Collection<String> icons = new LinkedList<>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "DejaVu fonts";
    }

    @Override
    public String getUrl() {
        return "https://dejavu-fonts.github.io/";
    }

    @Override
    public String getDescription() {
        return "Editor and player icons";
    }

    @Override
    public String getLicense() {
        return "DejaVu Fonts License";
    }

    @Override
    public String getLicenseUrl() {
        return "https://dejavu-fonts.github.io/License.html";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                // Cached after the first successful load; on failure null is returned and the
                // field stays null, so the next call tries again.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    public enum Icon implements IIcon {
        as_select('\u25a0'),
        as_remove_selection('\u25ac'),
        as_save('\u25bc'),
        as_show_selected('\u25c6'),
        as_show_all('\u25cf'),
        as_trim('\u25ae'),
        as_delete('\u2716'),
        as_fill_silence('\u25b0'),
        as_icon_paste('\u25b2'),
        as_freq_analysis('\u25e2'),
        as_spectral_analysis('\u25e3'),
        as_audio_file('\u2605'),
        as_icon_sd('\u25e4'),
        as_loop('\u25e5'),
        as_loop_all('\u25b6'),
        as_loop_one('\u25c0'),
        as_shuffle('\u2660');

        char character;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        /**
         * Lazily creates one AntonIcons shared by all constants; this cache is separate from the
         * outer class's static typeface field.
         */
        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new AntonIcons();
            }
            return typeface;
        }
    }
}
