package com.lanvolio.unixbased.view.dragsort;

/**
 * The return value is ignored by the drag callback, which always reports the move as accepted.
 */
public interface DragSortAdapterListener {
    /**
     * 아이템이 이동 될 때 호출되며 순서를 재정비하여야 한다.
     *
     * @param fromPos 이동 전 인덱스
     * @param toPos   이동 후 인덱스
     */
    boolean onItemMoved(int fromPos, int toPos);
}
