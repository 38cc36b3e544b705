/*
 * Wraps a cursor so list positions can be reordered in memory after a drag, without a requery.
 * moveToPosition translates each requested position through a sparse map, and a position with no
 * entry reads its own row.
 */
package com.belnonor.agile.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseIntArray;

import com.mobeta.android.dslv.DragSortListView;

public class ReorderCursor extends CursorWrapper implements
      DragSortListView.DropListener {
   private final SparseIntArray _remapping = new SparseIntArray();
   private CursorAdapter _adapter;

   public ReorderCursor(Cursor cursor, CursorAdapter adapter) {
      super(cursor);
      _adapter = adapter;
   }

   @Override
   public void drop(int from, int to) {
      // Example on an empty map, drop(1, 3): position 1 takes row 2, position 2 takes row 3, and
      // position 3 takes the dragged row 1. Values are read through the existing map, so
      // successive drops compose.
      final int remapped_from = getRemappedPosition(from);
      if (from > to) {
         for (int position = from; position > to; --position) {
            _remapping.put(position, getRemappedPosition(position - 1));
         }
      } else {
         for (int position = from; position < to; ++position) {
            _remapping.put(position, getRemappedPosition(position + 1));
         }
      }
      _remapping.put(to, remapped_from);
      _adapter.notifyDataSetChanged();
   }

   @Override
   public boolean moveToPosition(int position) {
      return super.moveToPosition(getRemappedPosition(position));
   }

   private int getRemappedPosition(int position) {
      return _remapping.get(position, position);
   }
}
