/*
 * Lazily created singleton that reads the EXTERNAL_STORAGE and SECONDARY_STORAGE environment
 * variables once and records each path that exists as a CardItem. Cards are keyed by integer ids
 * counting up from 100, and callers read the map or resolve an id back to its folder.
 */
package com.ixvovio.openfile;

import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.ui.AntonIcons;

import java.io.File;
import java.util.HashMap;

public class StorageHelper {
    private static StorageHelper instance;
    private HashMap<Integer, CardItem> sdcards = new HashMap<>();
    /**
     * Next card id, starting at 100: internal storage gets 100 and secondary storage gets 101, or
     * 100 if internal storage was not added.
     */
    private int id = 100;
    private File internalSD;
    private File externalSD;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    private StorageHelper() {
        // getenv returns null when the variable is unset, and the matching field then stays null.
        String esData = System.getenv("EXTERNAL_STORAGE");
        if (esData != null) {
            internalSD = new File(esData);
        }

        esData = System.getenv("SECONDARY_STORAGE");
        if (esData != null) {
            externalSD = new File(esData);
        }

        // Only folders that exist on disk are registered.
        if (internalSD != null && internalSD.exists()) {
            sdcards.put(id++, new CardItem(AntonIcons.Icon.as_icon_sd, internalSD, 0, true));
        }
        if (externalSD != null && externalSD.exists()) {
            sdcards.put(id++, new CardItem(AntonIcons.Icon.as_icon_sd, externalSD, 0, false));
        }
    }

    public HashMap<Integer, CardItem> getSdcards() {
        // Returns the live map held by the singleton.
        return sdcards;
    }

    /**
     * Returns null for an id that is not registered.
     */
    public File getPathFromSDcardId(int id) {
        if (!sdcards.containsKey(id)) {
            return null;
        }
        return sdcards.get(id).File;
    }

    public File getInternalSD() {
        return internalSD;
    }

    public File getExternalSD() {
        return externalSD;
    }

    /**
     * Non-static inner class, so each card keeps a reference to its StorageHelper; the constructor
     * here always passes 0 for Number.
     */
    public class CardItem {
        public IIcon Icon;
        public File File;
        public int Number;
        public boolean Internal;

        public CardItem(IIcon icon, File file, int number, boolean internal) {
            Icon = icon;
            File = file;
            Number = number;
            Internal = internal;
        }
    }
}
