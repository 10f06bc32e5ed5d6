package com.lanvolio.unixbased.view.dragsort;

/**
 * 드래그 간의 상태를 뷰홀더에 전달하기 위한 리스너
 */
public interface DragSortViewHolderListener {
    /**
     * 아이템이 드랍 될 때 호출되며 셀배경을 초기 상태로 변경한다.
     */
    void onItemDrop();
}
