/*
 * Maps a count of gathered pieces to a string and a sound resource, taken from two parallel
 * six-entry tables.
 */
package com.ralsadex.chatrobot.data;

import com.ralsadex.chatrobot.R;

/**
 * 拼图奖励：按已获得的碎片数（1-6）给出提示文字和提示音
 */
public class PuzzleData {
    private static final int[] STRING_IDS = {
            R.string.puzzle_piece_got_1, R.string.puzzle_piece_got_2, R.string.puzzle_piece_got_3,
            R.string.puzzle_piece_got_4, R.string.puzzle_piece_got_5, R.string.puzzle_piece_got_6};
    private static final int[] RAW_IDS = {
            R.raw.puzzle_piece_got_1, R.raw.puzzle_piece_got_2, R.raw.puzzle_piece_got_3,
            R.raw.puzzle_piece_got_4, R.raw.puzzle_piece_got_5, R.raw.puzzle_piece_got_6};

    private int gotPieces;

    // goalState 2（目标已完成）时调用方不会创建本对象，其余状态的提示相同
    public PuzzleData(int goalState, int gotPieces) {
        this.gotPieces = gotPieces;
    }

    public int getStringResId() {
        // gotPieces 1 maps to index 0 and 6 to index 5; any value outside 1 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return STRING_IDS[gotPieces - 1];
    }

    public int getRawResId() {
        return RAW_IDS[gotPieces - 1];
    }
}
