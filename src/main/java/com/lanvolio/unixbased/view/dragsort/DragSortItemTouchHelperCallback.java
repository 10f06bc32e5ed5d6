/*
 * Drives drag-to-reorder for a RecyclerView through ItemTouchHelper. Long-press drag and swipe
 * stay off until the public flags are set, and the allowed directions depend on whether the list
 * uses a GridLayoutManager. Each accepted move passes the binding-adapter positions of source and
 * target to the DragSortAdapterListener, so the adapter reorders its data at every step of a drag.
 * During a swipe the row fades as it moves sideways. When the interaction ends, alpha is restored
 * and a view holder implementing DragSortViewHolderListener is told about the drop.
 */
package com.lanvolio.unixbased.view.dragsort;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragSortItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final DragSortAdapterListener adapter;
    public boolean allowLongPressDrag = false;
    public boolean allowSwipeDismiss = false;

    public DragSortItemTouchHelperCallback(DragSortAdapterListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return allowLongPressDrag;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return allowSwipeDismiss;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grids get drag in all four directions and no swipe directions. Other layouts get
        // vertical drag plus start/end swipe, and that swipe only takes effect when
        // allowSwipeDismiss is true.
        if ((recyclerView.getLayoutManager()) instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Refusing the move keeps an item from being dropped among rows of a different view type,
        // and ItemTouchHelper leaves the target where it is.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // 아이템이 움직일때 호출되며 뷰를 갱신시킨다.
        adapter.onItemMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        //아이템이 스와이프 될때 호출된다
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // viewholder가 drag(swipe) 됨에 따라 호출된다.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // 사라지는 모션
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            // Alpha falls linearly with distance: on a row 1000 px wide, dX = -250 gives alpha
            // 0.75, and a full-width swipe gives 0. Translation is set here instead of calling
            // super.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // 움직이는 모션
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 드래그 또는 스와이프 상태가 바뀔 때 호출된다
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 뷰가 초기화 호출된다
        super.clearView(recyclerView, viewHolder);
        // Swipe fading changes alpha on the item view, so it is reset here; otherwise a reused row
        // would keep the partial transparency.
        viewHolder.itemView.setAlpha(1f);

        // Only holders that implement the listener are notified.
        if (viewHolder instanceof DragSortViewHolderListener) {
            ((DragSortViewHolderListener) viewHolder).onItemDrop();
        }
    }

}
