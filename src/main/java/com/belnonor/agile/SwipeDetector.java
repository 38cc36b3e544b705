package com.belnonor.agile;

/**
 * Kept by each task list; the swipes themselves are read by SwipeDismissListViewTouchListener.
 */
public class SwipeDetector {
}
