/*
 * Keeps a frame timeline as an ordered list of Block segments, each naming a run of source frames
 * by start frame and length plus visible and marked flags; a block's place on the timeline is the
 * sum of the lengths before it. Editing calls take inclusive timeline frame ranges: copy returns a
 * new list for a range, delete cuts it out, trim keeps only it, and silence flags it invisible,
 * with blocks at the range edges split into new pieces. All of them find the edge blocks through
 * getBlockInFrame, which writes the found block's list index and timeline start onto that Block,
 * so callers read those values right after the lookup. mSize is the running frame total that
 * bounds these lookups.
 */
package com.ixvovio.sounds;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class Blocks implements Iterable<Block>{

    /**
     * Blocks in timeline order; any insertion or removal shifts the timeline position of every
     * later block.
     */
    private ArrayList<Block> mBlocks = new ArrayList<>();
    /**
     * Upper bound on one block's length, checked only by the two add methods and passed to every
     * Blocks built by copy.
     */
    private int mMaxFramesBufLen = 0;
    /**
     * Total frames; add grows it, delete and trim adjust it, and getBlockInFrame rejects frames at
     * or beyond it, so it must match the summed lengths.
     */
    private int mSize = 0;

    public Blocks(int maxFramesBufLen) {

        mMaxFramesBufLen = maxFramesBufLen;
    }

    public int getCount() {
        return mBlocks.size();
    }

    public int getMaxFramesBufLen() {
        return mMaxFramesBufLen;
    }

    public void add(Block block) {
        if (block == null) {
            throw new IllegalArgumentException("Block is null");
        }

        // A length equal to the limit is allowed; a longer block is rejected before the list or
        // mSize changes.
        if (block.getLength() > mMaxFramesBufLen) {
            throw new IllegalArgumentException(String.format("Block length %d outside of max buffer length %d", block.getLength(), mMaxFramesBufLen));
        }
        mBlocks.add(block);
        mSize += block.getLength();
    }

    public void add(int index, Block block) {
        if (block == null) {
            throw new IllegalArgumentException("Block is null");
        }

        if (block.getLength() > mMaxFramesBufLen) {
            throw new IllegalArgumentException(String.format("Block length %d outside of max buffer length %d", block.getLength(), mMaxFramesBufLen));
        }
        // An index outside 0..size makes ArrayList throw IndexOutOfBoundsException before mSize is
        // updated.
        mBlocks.add(index, block);
        mSize += block.getLength();
    }

    /**
     * Splits the block at index: a new Block at the same source frame with length delta goes in
     * front, and the old block is cut by delta through trimDelta. No limit check is made and mSize
     * is left unchanged.
     */
    public Block tile(int index, int delta) {
        Block prevBlock = mBlocks.get(index);
        Block newBlock = new Block(prevBlock.getFrame(), delta);
        prevBlock.trimDelta(delta);
        // Inserting at index pushes the cut block to index + 1, so the new piece comes first.
        mBlocks.add(index, newBlock);
        return newBlock;
    }

    @Override
    public Iterator<Block> iterator() {
        return mBlocks.iterator();
    }

    /**
     * Every Block is rebuilt with the same frame, length and flags; going through add re-sums
     * mSize and re-checks the limit.
     */
    public Blocks copy() {
        Blocks copyBlocks = new Blocks(mMaxFramesBufLen);
        for (Block block : mBlocks) {
            copyBlocks.add(new Block(block.getFrame(), block.getLength(), block.isVisible(), block.isMarked()));
        }
        return copyBlocks;
    }

    /**
     * An out-of-range index gives null instead of the exception ArrayList would throw.
     */
    public Block getBlock(int index) {
        if (index < 0 || index >= mBlocks.size()) {
            return null;
        }

        return mBlocks.get(index);
    }

    public int getFrames() {
        return mSize;
    }

    /**
     * Returns null when start is after end; a single frame is a range of its own. Blocks
     * between the two edge blocks are the same objects as in this list. Only the edge pieces are
     * new.
     */
    public Blocks copy(int startFrame, int endFrame) {

        if (startFrame > endFrame) {
            return null;
        }

        Block startBlock = getBlockInFrame(startFrame);
        Block endBlock = getBlockInFrame(endFrame);
        // Either frame outside 0..mSize-1 also gives null.
        if (startBlock == null || endBlock == null) {
            return null;
        }

        Blocks copyBlocks;

        int startBlockIndex = startBlock.getCurrentIndex();
        int endBlockIndex = endBlock.getCurrentIndex();
        if (startBlockIndex != endBlockIndex) {

            // Example: A (frame 100, length 10) and B (frame 500, length 20), copy(5, 14): A
            // starts at timeline 0, so delta 5 gives a head piece at source frame 105 with length
            // 5.
            if (startBlock.getCurrentFrame() != startFrame) {
                int delta = startFrame - startBlock.getCurrentFrame();
                startBlock = new Block(startBlock.getFrame() + delta, startBlock.getLength() - delta, startBlock.isVisible(), startBlock.isMarked());
            }

            // Continuing, B starts at timeline 10, so delta = 14 - 10 + 1 = 5 and the tail piece
            // is (500, 5), 10 frames in total.
            if (endBlock.getEndFrame() != endFrame) {
                int delta = endFrame - endBlock.getCurrentFrame() + 1;
                endBlock = new Block(endBlock.getFrame(), delta, endBlock.isVisible(), endBlock.isMarked());
            }

            copyBlocks = new Blocks(mMaxFramesBufLen);
            copyBlocks.add(startBlock);
            // Since these are shared, a later silence that flags them in place also shows in the
            // copy.
            for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
                copyBlocks.add(mBlocks.get(i));
            }
            copyBlocks.add(endBlock);

        } else {
            // Range inside one block: offset the source frame by the range's distance from the
            // block's timeline start and take end - start + 1 frames.
            Block copyBlock = new Block(startBlock.getFrame() + startFrame - startBlock.getCurrentFrame(),
                    endFrame - startFrame + 1, startBlock.isVisible(), startBlock.isMarked());
            copyBlocks = new Blocks(mMaxFramesBufLen);
            copyBlocks.add(copyBlock);

        }

        return copyBlocks;
    }

    /**
     * Removes the inclusive range and joins what is left. Start must be strictly below end, so a
     * one-frame range returns false and nothing changes.
     */
    public boolean delete(int startFrame, int endFrame) {

        if (startFrame >= endFrame) {
            return false;
        }

        Block startBlock = getBlockInFrame(startFrame);
        Block endBlock = getBlockInFrame(endFrame);
        if (startBlock == null || endBlock == null) {
            return false;
        }

        int startBlockIndex = startBlock.getCurrentIndex();
        int endBlockIndex = endBlock.getCurrentIndex();
        if (startBlockIndex != endBlockIndex) {

            Block blockBefore;
            if (startBlock.getCurrentFrame() != startFrame) {
                int delta = startFrame - startBlock.getCurrentFrame();
                blockBefore = new Block(startBlock.getFrame(), delta, startBlock.isVisible(), startBlock.isMarked());
            } else {
                blockBefore = null;
            }

            Block blockAfter;
            if (endBlock.getEndFrame() != endFrame) {
                int delta = endFrame - endBlock.getCurrentFrame() + 1;
                // Example: A (100, 10), B (500, 20), delete(5, 14): head (100, 5), and tail delta
                // 5 gives (505, 15), leaving 20 frames.
                blockAfter = new Block(endBlock.getFrame() + delta, endBlock.getLength() - delta, endBlock.isVisible(), endBlock.isMarked());
            } else {
                blockAfter = null;
            }

            // Removing from the highest index down keeps the lower indices valid during the loop.
            for (int i = endBlockIndex; i >= startBlockIndex; i--) {
                mBlocks.remove(i);
            }

            if (blockAfter != null) {
                // Both pieces go in at startBlockIndex, tail first, so the head, inserted last,
                // ends up before it.
                mBlocks.add(startBlockIndex, blockAfter);
            }

            if (blockBefore != null) {
                mBlocks.add(startBlockIndex, blockBefore);
            }

        } else {

            Block blockBefore;
            // Same-block example: A (100, 10), delete(2, 5) keeps head (100, 2) and, with delta 5,
            // tail (106, 4), 6 frames in all.
            int delta = startFrame - startBlock.getCurrentFrame();
            if (delta == 0) {
                blockBefore = null;
            } else {
                blockBefore = new Block(startBlock.getFrame(), delta, startBlock.isVisible(), startBlock.isMarked());
            }

            Block blockAfter;
            delta = endFrame - endBlock.getCurrentFrame();
            if (endBlock.getEndFrame() != endFrame) {
                // startBlock and endBlock are the same object here, so either length serves for
                // the tail.
                blockAfter = new Block(endBlock.getFrame() + delta + 1, startBlock.getLength() - delta - 1, endBlock.isVisible(), endBlock.isMarked());
            } else {
                blockAfter = null;
            }

            // Удаляем старый Block
            mBlocks.remove(startBlockIndex);

            if (blockAfter != null) {
                mBlocks.add(startBlockIndex, blockAfter);
            }

            if (blockBefore != null) {
                mBlocks.add(startBlockIndex, blockBefore);
            }
        }

        // Both branches remove exactly end - start + 1 frames.
        mSize -= (endFrame - startFrame) + 1;
        return true;
    }

    /**
     * Keeps only the inclusive range, with the same start < end rule and false on a miss as
     * delete; edge pieces are built as in the range copy and middle blocks stay the same objects.
     */
    public boolean trim(int startFrame, int endFrame) {

        if (startFrame >= endFrame) {
            return false;
        }

        Block startBlock = getBlockInFrame(startFrame);
        Block endBlock = getBlockInFrame(endFrame);
        if (startBlock == null || endBlock == null) {
            return false;
        }

        int startBlockIndex = startBlock.getCurrentIndex();
        int endBlockIndex = endBlock.getCurrentIndex();
        if (startBlockIndex != endBlockIndex) {

            if (startBlock.getCurrentFrame() != startFrame) {
                int delta = startFrame - startBlock.getCurrentFrame();
                startBlock = new Block(startBlock.getFrame() + delta, startBlock.getLength() - delta, startBlock.isVisible(), startBlock.isMarked());
            }

            if (endBlock.getEndFrame() != endFrame) {
                int delta = endFrame - endBlock.getCurrentFrame() + 1;
                endBlock = new Block(endBlock.getFrame(), delta, endBlock.isVisible(), endBlock.isMarked());
            }

            // Built as a plain list and swapped in, so add's limit check and mSize sum are skipped
            // and mSize is set directly below.
            ArrayList<Block> copyBlocks = new ArrayList<>();
            copyBlocks.add(startBlock);
            for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
                copyBlocks.add(mBlocks.get(i));
            }
            copyBlocks.add(endBlock);
            mBlocks = copyBlocks;

        } else {
            Block copyBlock = new Block(startBlock.getFrame() + startFrame - startBlock.getCurrentFrame(),
                    endFrame - startFrame + 1, startBlock.isVisible(), startBlock.isMarked());
            ArrayList<Block> copyBlocks = new ArrayList<>();
            copyBlocks.add(copyBlock);
            mBlocks = copyBlocks;
        }

        mSize = (endFrame - startFrame) + 1;
        return true;
    }

    // Finds the block containing the frame and stores its list index and start frame on it
    private Block getBlockInFrame(int frame) {
        // Frames outside 0..mSize-1 give null without scanning.
        if (frame < 0 || frame >= mSize) {
            return null;
        }

        int startFrame = 0;
        int index = 0;
        // Linear walk over summed lengths. Example: lengths 10 and 20, frame 14: the first block
        // spans 0..9 and the second 10..29, so the second is returned with index 1 and current
        // frame 10.
        for (Block block : mBlocks) {
            int endFrame = startFrame + block.getLength() - 1;
            if (startFrame <= frame && endFrame >= frame) {
                // Stored on the Block itself, so the values hold only until the next lookup lands
                // on that block.
                block.setCurrentIndex(index);
                block.setCurrentFrame(startFrame);
                return block;
            }
            startFrame = startFrame + block.getLength();
            index++;
        }

        // Reached only when mSize is larger than the sum of the block lengths.
        return null;
    }

    /**
     * Flags the inclusive range not visible while keeping its frames, so mSize is unchanged; edge
     * blocks are split so flags change only inside the range. Same start < end rule as delete.
     */
    public boolean silence(int startFrame, int endFrame) {

        if (startFrame >= endFrame) {
            return false;
        }

        Block startBlock = getBlockInFrame(startFrame);
        Block endBlock = getBlockInFrame(endFrame);
        if (startBlock == null || endBlock == null) {
            return false;
        }

        int startBlockIndex = startBlock.getCurrentIndex();
        int endBlockIndex = endBlock.getCurrentIndex();
        Log.i("blocks", "startBlockIndex = " + startBlockIndex);
        Log.i("blocks", "startBlock.getCurrentFrame() = " + startBlock.getCurrentFrame());
        Log.i("blocks", "endBlockIndex = " + endBlockIndex);
        Log.i("blocks", "endBlock.getEndFrame() = " + endBlock.getEndFrame());

        if (startBlockIndex != endBlockIndex) {

            Block blockBefore;
            if (startBlock.getCurrentFrame() != startFrame) {
                int delta = startFrame - startBlock.getCurrentFrame();
                blockBefore = new Block(startBlock.getFrame(), delta, startBlock.isVisible(), startBlock.isMarked());
                // Start inside the block: the head keeps the original flag and a new invisible
                // tail begins at startFrame.
                startBlock = new Block(startBlock.getFrame() + delta, startBlock.getLength() - delta, false, startBlock.isMarked());
            } else {
                // Start on the block's first frame: the existing object is flagged in place.
                startBlock.setVisible(false);
                blockBefore = null;
            }

            Block blockAfter;
            if (endBlock.getEndFrame() != endFrame) {
                int delta = endFrame - endBlock.getCurrentFrame() + 1;
                blockAfter = new Block(endBlock.getFrame() + delta, endBlock.getLength() - delta, endBlock.isVisible(), endBlock.isMarked());
                endBlock = new Block(endBlock.getFrame(), delta, false, endBlock.isMarked());
            } else {
                endBlock.setVisible(false);
                blockAfter = null;
            }

            for (int i = startBlockIndex + 1; i < endBlockIndex; i++) {
                mBlocks.get(i).setVisible(false);
            }

            // The end block is replaced first so its insertions do not shift startBlockIndex;
            // adding endBlock after blockAfter at the same index puts it first.
            mBlocks.remove(endBlockIndex);
            if (blockAfter != null) {
                mBlocks.add(endBlockIndex, blockAfter);
            }
            mBlocks.add(endBlockIndex, endBlock);

            // When the start block was not split, this removes and re-adds the same object.
            mBlocks.remove(startBlockIndex);
            mBlocks.add(startBlockIndex, startBlock);
            if (blockBefore != null) {
                mBlocks.add(startBlockIndex, blockBefore);
            }

        } else {

            Block blockBefore;
            int delta = startFrame - startBlock.getCurrentFrame();
            if (delta == 0) {
                blockBefore = null;
            } else {
                blockBefore = new Block(startBlock.getFrame(), delta, startBlock.isVisible(), startBlock.isMarked());
            }

            Block blockAfter;
            delta = endFrame - endBlock.getCurrentFrame();
            if (endBlock.getEndFrame() != endFrame) {
                blockAfter = new Block(endBlock.getFrame() + delta + 1, endBlock.getLength() - delta - 1, endBlock.isVisible(), endBlock.isMarked());
            } else {
                blockAfter = null;
            }

            // Same-block example: A (100, 10), silence(2, 5) gives head (100, 2), invisible middle
            // (102, 4) and, with delta 5, tail (106, 4).
            Block blockDelete = new Block(startBlock.getFrame() + startFrame - startBlock.getCurrentFrame(), endFrame - startFrame + 1, false, startBlock.isMarked());

            mBlocks.remove(startBlockIndex);


            if (blockAfter != null) {
                mBlocks.add(startBlockIndex, blockAfter);
            }
            // Inserted at one index in reverse order, leaving head, middle, tail.
            mBlocks.add(startBlockIndex, blockDelete);

            if (blockBefore != null) {
                mBlocks.add(startBlockIndex, blockBefore);
            }
        }

        return true;
    }
}
