/*
 * Deletes, off the UI thread, every project and task row that has a server_id, leaving rows
 * without one, then reports to an optional listener.
 */
package com.belnonor.agile.asynctasks;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnonor.agile.Taskler;

public class PurgeServerDataTask extends AsyncTask<Void, Void, Boolean> {

   private final String TAG = "PurgeServerDataTask";

   private Context context;
   private OnTaskCompleted listener;

   public PurgeServerDataTask(Context c, OnTaskCompleted<Boolean> listener) {
      this.context = c;
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      ContentResolver cr = context.getContentResolver();
      // Projects go before tasks, and both deletes use the same selection on server_id.
      int deleted = cr.delete(Taskler.Tasks.CONTENT_URI_PROJECTS, "server_id is not null", null);
      Log.v(TAG, "deleted projects:" + deleted);

      deleted = cr.delete(Taskler.Tasks.CONTENT_URI, "server_id is not null", null);
      Log.v(TAG, "deleted tasks:" + deleted);
      // The result is true however many rows were deleted, including zero.
      return true;

   }

   @Override
   protected void onPostExecute(Boolean result) {
      // The listener is optional; with null the result is simply dropped.
      if (listener != null) {
         listener.onTaskCompleted(result);
      }

   }
}
