package com.melrolin.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.melrolin.database.DB;
import com.melrolin.database.PodloveSimpleChapters;

public class ChapterCursor {

	private SparseArray<PodloveSimpleChapters> mChapterList;
	private int mChapterAtLastChapterCheck;
	private int mCurrentChapter = 0;

	public ChapterCursor(String episode, Context context) {
		mChapterList = new SparseArray<PodloveSimpleChapters>();
		// Chapters of one episode sorted by start time, so append receives keys in ascending
		// order; a chapter sharing an earlier start time replaces that one.
		Cursor cursor = context.getContentResolver().query(DB.Chapter.CONTENT_URI,
				null, "cp_ep = ?", new String[] {episode}, "cp_st");
		while (cursor.moveToNext()) {
			PodloveSimpleChapters chapter = PodloveSimpleChapters.createFromCursorRow(cursor);
			mChapterList.append(chapter.time, chapter);
		}
		cursor.close();
	}

	/**
	 * search through the chapters to check in which of the chapters the given time falls
	 * @param ms time to look up
	 * @return index of the last chapter starting at or before the given time, 0 if there is none
	 */
	private int checkWhichChapterBelongsTo(int ms) {
		for (int i = mChapterList.size() - 1; i >= 0; i--) {
			// With starts 0, 60000 and 120000: ms 60000 gives 1, ms 61000 gives 1, and ms past
			// 120000 gives 2.
			if(ms < mChapterList.valueAt(i).time) {
				continue;
			}

			return i;
		}
		return 0;
	}

	public String getCurrentChapterImage() {
		// Call only when hasChapters() is true; valueAt fails on an empty array.
		return mChapterList.valueAt(mCurrentChapter).imageurl;
	}

	/**
	 * Returns the current index of the chapter
	 * @attention The first chapter has the index 1
	 */
	public int getCurrentChapterIndex() {
		return mCurrentChapter + 1; // +1, because our chapters have indizes starting with 1
	}

	public int getCurrentChapterStart() {
		return mChapterList.valueAt(mCurrentChapter).time;
	}

	public String getCurrentChapterTitle() {
		return mChapterList.valueAt(mCurrentChapter).title;
	}

	public boolean hasChanged(int ms) {
		int tmp = checkWhichChapterBelongsTo(ms);
		// The stored index starts at 0, so a first check that lands on index 0 reports no change.
		if(tmp != mChapterAtLastChapterCheck) {
			mChapterAtLastChapterCheck = tmp;
			return true;
		} else {
			return false;
		}
	}

	public boolean hasChapters() {
		return mChapterList.size() > 0;
	}

	/**
	 * Moves to the "chapter" that has the give index
	 * Indizes start with 0
	 * @return true if we could move otherwise false
	 */
	public boolean moveTo(int chapterIndex) {
		// Takes a 0-based index, while getCurrentChapterIndex() reports the same chapter 1-based.
		if(chapterIndex > -1 && chapterIndex < mChapterList.size()) {
			mCurrentChapter = chapterIndex;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return true if we could move otherwise false
	 */
	public boolean moveToNext() {
		if(mCurrentChapter < mChapterList.size() - 1) {
			mCurrentChapter++;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return true if we could move otherwise false
	 */
	public boolean moveToPrevious() {
		if(mCurrentChapter == 0) {
			return false;
		} else {
			mCurrentChapter--;
		}
		return true;
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
