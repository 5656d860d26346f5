package com.ixvovio.sounds;

import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

/**
 * Класс для отката и повтора действий
 */
public class UndoRedoManager {
    private ArrayList<UndoRedoData> mUndoDataList = new ArrayList<UndoRedoData>();
    private ArrayList<UndoRedoData> mRedoDataList = new ArrayList<UndoRedoData>();
    /**
     * Number of undo and redo entries that point to each file. Pushing an entry adds one and
     * popping it removes one, so this count decides when a temporary file may be deleted.
     */
    private HashMap<String, Integer> mFileNames = new HashMap<String, Integer>();
    /**
     * Path of the file as opened, or empty when constructed with null.
     */
    private String mUnchendFileName;
    /**
     * File whose content is current, set on every undo or redo, so clearing the lists keeps it.
     */
    private String mCurFileName;
    /**
     * Path of the current file in the new directory, set by prepareSetTempDir.
     */
    private String mNewCurFileName;
    private boolean mEnabled;
    private boolean mChanged;
    /**
     * Filled by prepareSetTempDir: old path → new path plus every entry that points to the old
     * path.
     */
    private HashMap<String, MoveData> filesToMove;
    /**
     * Reverse map, new path → old path, used by deleteFromNewTempDir to undo a move.
     */
    private HashMap<String, String> filesMoved;

    public UndoRedoManager(File file) {
        if (file != null) {
            mUnchendFileName = file.getAbsolutePath();
        } else {
            mUnchendFileName = "";
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!mEnabled) // в этом случае очищаем все Undo данные
        {
            mChanged = isChanged();
            clearAll();
        }
    }

    public int GetUndoSize() {
        return mUndoDataList.size();
    }

    public int GetRedoSize() {
        return mRedoDataList.size();
    }

    public void beginUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean blocksChanged, boolean isAudioStreamChanged) {
        // With undo off, earlier entries and their unshared files are dropped first, so at most
        // the latest operation's entry is kept.
        if (!mEnabled) // если режим отката не включен
        {
            clearUndo(); // очищаем данные списка отката
        }

        mUndoDataList.add(new UndoRedoData(blocks, drawData, operationName, fileName, blocksChanged, isAudioStreamChanged));
        addFileName(fileName);
    }

    public void beginUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean blocksChanged) {
        if (!mEnabled) // если режим отката не включен
        {
            clearUndo(); // очищаем данные списка отката
        }

        mUndoDataList.add(new UndoRedoData(blocks, drawData, operationName, fileName, blocksChanged));
        addFileName(fileName);
    }

    public void beginUndo(String operationName, Metadata metadata) {
        if (!mEnabled) // если режим отката не включен
        {
            clearUndo(); // очищаем данные списка отката
        }

        // добавляем данные метаданных
        mUndoDataList.add(new UndoRedoData(operationName, metadata));
    }

    /**
     * Called after an operation is applied. With undo on, a new edit makes the redo history
     * invalid, so it is dropped. With undo off, the pending entry is dropped and mChanged keeps
     * isChanged true although the undo list is now empty.
     */
    public void applyUndo() {
        if (!mEnabled) {
            mChanged = true;
            clearUndo(); // очищаем данные списка отката
        } else {
            clearRedo(); // очищаем данные списка возврата отката
        }
    }

    /**
     * Returns null when undo is off or nothing is left; otherwise returns the popped entry for the
     * caller to restore.
     */
    public UndoRedoData Undo(Blocks blocks, DrawData drawData, String fileName, Metadata metadata) {
        if (!mEnabled) // если режим отката не включен
        {
            return null;
        }

        UndoRedoData dataToRet = null;

        if (GetUndoSize() == 0) // пока нет данных списка отката, то и откатывать нечего
        {
            return null;
        }

        dataToRet = mUndoDataList.remove(mUndoDataList.size() - 1); // вынимаем последние данные отката

        // The current state goes to redo under the popped entry's name and flags so Redo can
        // return to it. The popped file becomes current and loses the reference the undo list
        // held.
        if (!dataToRet.isNewMetadata()) // если нет новых метаданных
        {
            // добавляем данные возврата отката
            addRedo(blocks, drawData, dataToRet.getOperationName(), fileName, dataToRet.isScreenReset(), dataToRet.isAudioReset());
            mCurFileName = dataToRet.getFileName();

            removeFileName(dataToRet.getFileName());
        } else // метаданные новые есть
        {
            // добавляем данные метаданных
            addRedo(dataToRet.getOperationName(), metadata);
        }
        return dataToRet;
    }

    /**
     * Pops the last entry without recording a redo step, and also works with undo off.
     */
    public UndoRedoData UndoWithoutRedo() {
        UndoRedoData dataToRet = null;

        if (GetUndoSize() == 0) // пока нет данных списка отката, то и откатывать нечего
        {
            return null;
        }

        dataToRet = mUndoDataList.remove(mUndoDataList.size() - 1); // вынимаем последние данные отката

        if (!dataToRet.isNewMetadata()) // если нет новых метаданных
        {
            mCurFileName = dataToRet.getFileName();

            removeFileName(dataToRet.getFileName());
        }
        return dataToRet;
    }

    public UndoRedoData Redo(Blocks blocks, DrawData drawData, String fileName, Metadata metadata) {
        if (!mEnabled) // если режим отката не включен
        {
            return null;
        }

        UndoRedoData dataToRet = null;

        if (GetRedoSize() == 0) // пока нет данных списка возврата отката, то и возвращать нечего
        {
            return null;
        }

        // вынимаем последние данные списка возврата отката
        dataToRet = mRedoDataList.remove(mRedoDataList.size() - 1);


        // Mirror of Undo: the current state goes back to the undo list and the popped file becomes
        // current.
        if (!dataToRet.isNewMetadata()) // если нет новых метаданных
        {
            addUndo(blocks, drawData, dataToRet.getOperationName(), fileName, dataToRet.isScreenReset(), dataToRet.isAudioReset()); // добавляем данные отката
            mCurFileName = dataToRet.getFileName();

            removeFileName(dataToRet.getFileName());
        } else // метаданные новые есть
        {
            addUndo(dataToRet.getOperationName(), metadata); // добавляем данные метаданных
        }
        return dataToRet;
    }

    private void addRedo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean blocksChanged, boolean isAudioStreamChanged) {
        if (!mEnabled) // если режим отката не включен
        {
            return;
        }

        // в список повторов добавляем тоже
        mRedoDataList.add(new UndoRedoData(blocks, drawData, operationName, fileName, blocksChanged, isAudioStreamChanged));
        addFileName(fileName);
    }

    private void addRedo(String operationName, Metadata metadata) {
        if (!mEnabled) // если режим отката не включен
        {
            return;
        }

        // в список повторов добавляем тоже
        mRedoDataList.add(new UndoRedoData(operationName, metadata));
    }

    public void addUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean blocksChanged, boolean isAudioStreamChanged) {
        if (!mEnabled) // если режим отката не включен
        {
            return;
        }

        // в список отката добавляем новые данные блоков и рисования
        mUndoDataList.add(new UndoRedoData(blocks, drawData, operationName, fileName, blocksChanged, isAudioStreamChanged));
        addFileName(fileName);
    }

    public void addUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean blocksChanged) {
        if (!mEnabled) // если режим отката не включен
        {
            return;
        }

        // в список отката добавляем новые данные блоков и рисования
        mUndoDataList.add(new UndoRedoData(blocks, drawData, operationName, fileName, blocksChanged));
        addFileName(fileName);
    }

    public void addUndo(String operationName, Metadata metadata) {
        if (!mEnabled) // если режим отката не включен
        {
            return;
        }

        // в список отката добавляем новые метаданные
        mUndoDataList.add(new UndoRedoData(operationName, metadata));
    }

    /**
     * The file as opened and the file now current are never deleted, whatever their count.
     */
    private void deleteUnusedFile(String fileName) {
        if (fileName.equals(mUnchendFileName)) // если файл не изменен, то его не удаляем
        {
            return;
        }
        if (fileName.equals(mCurFileName)) // если файл текущий, то его не удаляем
        {
            return;
        }
        // A file is deleted only at its last reference; otherwise one reference is dropped.
        // Clearing three entries that share one file goes 3 → 2 → 1, and the third visit deletes
        // it.
        if (!mFileNames.containsKey(fileName) || mFileNames.get(fileName) <= 1) {
            clearFileName(fileName);
            Log.i("UndoRedo", "delete file = " + fileName);
            new File(fileName).delete();
        } else {
            removeFileName(fileName);
        }
    }

    private void addFileName(String fileName)
    {
        if (mFileNames.containsKey(fileName)) {
            mFileNames.put(fileName, mFileNames.get(fileName) + 1);
        }
        else
        {
            mFileNames.put(fileName, 1);
        }
    }

    private void removeFileName(String fileName)
    {
        if (mFileNames.containsKey(fileName)) {
            if (mFileNames.get(fileName) > 1) {
                mFileNames.put(fileName, mFileNames.get(fileName) - 1);
            }
            else
            {
                mFileNames.remove(fileName);
            }
        }
    }

    private void clearFileName(String fileName)
    {
        if (mFileNames.containsKey(fileName)) {
            mFileNames.remove(fileName);
        }
    }

    // функция очистки данных списка возврата отката
    private void clearRedo() {
        for (UndoRedoData data : mRedoDataList) // по всем данным списка возврата отката
        {
            String fileName = data.getFileName();
            if (fileName != null) {
                deleteUnusedFile(fileName);
            }
        }
        mRedoDataList.clear();
    }

    // функция очистки данных списка отката
    private void clearUndo() {
        for (UndoRedoData data : mUndoDataList) // по всем данным списка отката
        {
            String fileName = data.getFileName();
            if (fileName != null) {
                deleteUnusedFile(fileName);
            }
        }
        mUndoDataList.clear();
    }

    public void clearAll() {
        clearRedo(); // очищаем данные списка возврата отката
        clearUndo(); // очищаем данные списка отката
    }

    public String getLastUndoName() {
        if (mUndoDataList.size() > 0) {
            return mUndoDataList.get(mUndoDataList.size() - 1).getOperationName();
        }
        return null;
    }

    public String getLastRedoName() {
        if (mRedoDataList.size() > 0) {
            return mRedoDataList.get(mRedoDataList.size() - 1).getOperationName();
        }
        return null;
    }

    /**
     * True after an applied edit with undo off, while any undo entry remains, or once undo is
     * turned off with entries left.
     */
    public boolean isChanged() {
        return mChanged || GetUndoSize() != 0;
    }

    /**
     * After a save the history is discarded, deleting every temporary file not protected above.
     */
    public void setFileSaved() {
        mChanged = false;
        clearAll();
    }

    /**
     * New path for one old file plus every entry that must be renamed with it.
     */
    class MoveData
    {
        private String newFileName;
        private ArrayList<UndoRedoData> dataList;

        public MoveData(String fileName, ArrayList<UndoRedoData> list) {
            newFileName = fileName;
            dataList = list;
        }

        public void addData(UndoRedoData data) {
            dataList.add(data);
        }
    }

    /**
     * First step of moving temporary files to another directory. Returns the bytes to copy,
     * counting each distinct file once. Call before copyToTempDir, then either
     * deleteFromOldTempDir or deleteFromNewTempDir.
     */
    public long prepareSetTempDir(String tempDirOld, String tempDirNew) {
        long totalSize = 0;
        filesToMove = new HashMap<>();
        filesMoved = new HashMap<>();
        mNewCurFileName = mCurFileName != null ? mCurFileName.replace(tempDirOld, tempDirNew) : null;
        totalSize += prepareMoveFiles(tempDirOld, tempDirNew, mUndoDataList, filesToMove);
        totalSize += prepareMoveFiles(tempDirOld, tempDirNew, mRedoDataList, filesToMove);
        return totalSize;
    }

    private long prepareMoveFiles(String tempDirOld, String tempDirNew, ArrayList<UndoRedoData> list, HashMap<String, MoveData> hmap) {
        long totalSize = 0;
        for(UndoRedoData data : list) {
            String fileName = data.getFileName();
            // A metadata entry has no file to move
            if (fileName == null)
                continue;
            // Every occurrence of the old directory string in the path is replaced; a file outside
            // the old directory (the opened file) keeps its path and stays.
            String newFileName = fileName.replace(tempDirOld, tempDirNew);
            if (newFileName.equals(fileName))
                continue;
            // An entry whose file is already listed only joins that file's entry list.
            if (!hmap.containsKey(fileName)) {
                File file = new File(fileName);
                totalSize += file.length();

                ArrayList<UndoRedoData> tempList = new ArrayList<>();
                tempList.add(data);
                hmap.put(fileName, new MoveData(newFileName, tempList));
                filesMoved.put(newFileName, fileName);
            } else {
                MoveData ms = hmap.get(fileName);
                ms.addData(data);
            }
        }
        return totalSize;
    }

    /**
     * Copies each listed file to its new path. Returns -1 if the listener cancels or an
     * IOException occurs, otherwise done plus the bytes copied. Files up to maxReadSize are copied
     * whole with one progress report; larger ones go through Helper.copyFile, which reports in
     * between.
     */
    public long copyToTempDir(long done, long total, int maxReadSize, ProgressListener progressListener) {
        for(String key : filesToMove.keySet())
        {
            try {
                File inFile = new File(key);
                long inFileSize = inFile.length();
                long copyFileSize = 0;
                File fileTo = new File(filesToMove.get(key).newFileName);
                if (inFileSize <= maxReadSize){
                    FileUtils.copyFile(inFile, fileTo);
                    copyFileSize = inFileSize;
                    done += copyFileSize;
                    // Пора сообщить о прогрессе копирования
                    if (progressListener != null && progressListener.reportProgress(done * 1.0 / total) == false) {
                        // Operation terminated by user
                        return -1;
                    }
                }
                else
                {
                    copyFileSize = Helper.copyFile(inFile, fileTo, done, total, maxReadSize, progressListener);
                    if (copyFileSize < 0)
                    {
                        return -1;
                    }
                    done += copyFileSize;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return done;
    }

    /**
     * Step after a successful copy: removes the old files and points every entry to its new path.
     */
    public void deleteFromOldTempDir() {
        mCurFileName = mNewCurFileName;
        for (String key : filesToMove.keySet())
        {
            new File(key).delete();
            String newFileName = filesToMove.get(key).newFileName;
            if (mFileNames.containsKey(key)) {
                mFileNames.put(newFileName, mFileNames.remove(key));
            }
            for (UndoRedoData undoRedoData : filesToMove.get(key).dataList)
            {
                undoRedoData.setFileName(newFileName);
            }
        }
    }

    /**
     * Step after a failed or cancelled copy: removes the copies and points entries back to their
     * old paths.
     */
    public void deleteFromNewTempDir() {
        for (String key : filesMoved.keySet())
        {
            new File(key).delete();
        }
        for(MoveData md : filesToMove.values())
        {
            if (filesMoved.containsKey(md.newFileName))
            {
                String oldName = filesMoved.get(md.newFileName);
                for (UndoRedoData undoRedoData : md.dataList)
                {
                    undoRedoData.setFileName(oldName);
                }
            }
        }
    }

    public long getUndoRedoFilesSize() {
        // One set for both lists, so a file referenced from undo and redo is counted once.
        HashSet<String> hset = new HashSet<>();
        long totalSize = 0;
        totalSize += getSizeOfFiles(mUndoDataList, hset);
        totalSize += getSizeOfFiles(mRedoDataList, hset);
        return totalSize;
    }

    private long getSizeOfFiles(ArrayList<UndoRedoData> undoRedoDataList, HashSet<String> hset) {
        long totalSize = 0;
        for(UndoRedoData undoRedoData : undoRedoDataList)
        {
            String fileName = undoRedoData.getFileName();
            if (fileName != null && !hset.contains(fileName)) {
                File file = new File(fileName);
                totalSize += file.length();
                hset.add(fileName);
            }
        }
        return totalSize;
    }
}
