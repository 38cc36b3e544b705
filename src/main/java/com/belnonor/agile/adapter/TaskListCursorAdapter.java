/*
 * Binds task rows to list items and handles drag-and-drop reordering in a DragSortListView.
 * bindView shows the title and an alarm icon driven by alarm_time. On a drop, the adapter reads
 * the dragged row's id first, then swaps in a ReorderCursor so the list shows the new order at
 * once, and finally sends the new position, type, project and old position to the content
 * provider.
 */
package com.belnonor.agile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.belnonor.agile.R;
import com.belnonor.agile.Taskler;
import com.belnonor.agile.TasklerApplication;
import com.belnonor.agile.activity.TasklerActivity;
import com.belnonor.agile.cursor.ReorderCursor;
import com.belnonor.agile.models.Task;

public class TaskListCursorAdapter extends CursorAdapter implements
      DragSortListView.DropListener {

   private static String TAG = "TaskListCursorAdapter";
   private Context context;
   LayoutInflater mInflater;
   private TasklerActivity parentActivity;
   private int mSelectedPosition;

   public TaskListCursorAdapter(Context context, Cursor c,
         TasklerActivity activity) {
      super(context, c, 0);
      mInflater = LayoutInflater.from(context);
      this.context = context;
      parentActivity = activity;

   }

   @Override
   public void bindView(View view, Context context, Cursor cursor) {

      TextView summary = (TextView) view.findViewById(android.R.id.text1);
      summary.setText(cursor.getString(cursor.getColumnIndex("title")));
      Long alarm_time = cursor.getLong(cursor.getColumnIndex("alarm_time"));

      // A positive alarm_time means an alarm is set; INVISIBLE rather than GONE keeps the row
      // layout the same either way.
      if (alarm_time > 0) {
         view.findViewById(R.id.alarmIcon).setVisibility(View.VISIBLE);
      } else {
         view.findViewById(R.id.alarmIcon).setVisibility(View.INVISIBLE);

      }

   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View v = mInflater.inflate(R.layout.task_list_item, parent, false);

      return v;
   }

   @Override
   public Cursor swapCursor(Cursor c) {
      return super.swapCursor(c);
   }

   @Override
   public void drop(int from, int to) {

      // Dropping an item where it started changes nothing, so no cursor swap or provider update
      // happens.
      if (from != to) {

         // The id must be read before the cursor swap below, since afterwards position from maps
         // to a different row.
         long id = this.getItemId(from);
         Task t = new Task(id).setPosition(to);

         // Moving up (for example 5 to 2) sets the flag for tasks above; moving down (2 to 5) sets
         // the one for tasks below.
         if (from > to) {
            t.setIncrementTasksAboveOnUpdate(true);
         } else {
            t.setDecrementTasksBelowOnUpdate(true);
         }

         int tabid = parentActivity.getSupportActionBar().getSelectedTab().getPosition();
         int projectId = ((TasklerApplication) this.context.getApplicationContext()).getCurrentProjectId();
         ReorderCursor cursor = new ReorderCursor(this.getCursor(), this);
         cursor.drop(from, to);
         this.swapCursor(cursor);

         t.setPosition(to);
         // The selected tab index plus one becomes the task type, so tab order must match the type
         // values.
         t.setType(tabid + 1);
         t.setProjectId(projectId);

         ContentValues values = t.getContentValues();
         values.put("old_position", from);

         context.getContentResolver().update(Uri.parse(Taskler.Tasks.CONTENT_URI + "/" + t.getId()), values, null,
               null);
      }

   }
}
