/*
 * Callback through which the async tasks hand back their result once they finish.
 */
package com.belnonor.agile.asynctasks;

public interface OnTaskCompleted<T> {
   void onTaskCompleted(T result);
}
