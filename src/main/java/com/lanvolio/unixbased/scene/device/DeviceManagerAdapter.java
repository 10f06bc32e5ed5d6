/*
 * Shows the saved devices in a RecyclerView and lets the user filter, select, swipe, edit, delete
 * and reorder them. reloadData copies the global device list into data, and setFilter derives
 * filtered from it; every adapter position, view tag and holder index refers to filtered. Setting
 * edit or drag mode decides which controls each bound row shows, and also changes static flags on
 * SwipeTouchListener. Row taps, swipes and button clicks are passed to the registered
 * OnDeviceManagerListener. A finished drag writes the new order to the database and reloads the
 * global list.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.SwipeTouchListener;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.view.dragsort.DragSortAdapterListener;
import com.lanvolio.unixbased.view.dragsort.DragSortViewHolderListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceManagerAdapter extends RecyclerView.Adapter<DeviceManagerAdapter.ItemViewHolder> implements DragSortAdapterListener {
	public static final int VIEW_TYPE_SIMPLE_LIST = 0;
	public static final int VIEW_TYPE_SMALL_THUMB = 1;
	public static final int VIEW_TYPE_LARGE_THUMB = 2;

	public interface OnDeviceManagerListener {
		void onSelectDevice(DeviceInfo info);
		void onEditDevice(DeviceInfo info);
		void onUpdateDevice(DeviceInfo info);
		void onDeleteDevice(DeviceInfo info);

		void onCheckChanged(boolean isAllSelected);

		void onStartDrag(RecyclerView.ViewHolder vh);

		void onLongPressed(boolean isFiltered);
		void onSwipeGesture(boolean isSwiped);
	}

	private final Context context;
	/**
	 * Full copy of the global device list, in its stored order; filtered is always rebuilt from it
	 * in the same order.
	 */
	private final ArrayList<DeviceInfo> data = new ArrayList<>();
	private final ArrayList<DeviceInfo> filtered = new ArrayList<>();
	private OnDeviceManagerListener listener = null;
	/**
	 * Holds the regex built by setConsonantFilter, not the raw consonants; null means no filter,
	 * and reloadData applies it again.
	 */
	private String filterKeyword = null;
	private String primaryID = null;
	private int viewType = defaultViewType();
	private boolean isDragMode = false;
	private boolean isEditMode = false;

	public static int defaultViewType() { return VIEW_TYPE_SIMPLE_LIST; }

	public DeviceManagerAdapter(Context context) {
		this.context = context;
		reloadData();
	}

	/**
	 * The lock is a static field, so it applies to every row's SwipeTouchListener. Every selection
	 * is cleared, including rows hidden by the filter. The RecyclerView is not notified here.
	 */
	public void setEditMode(boolean editable) {
		this.isEditMode = editable;
		SwipeTouchListener.isLockSwipe = editable;
		for (DeviceInfo i : this.data) {
			i.isSelected = false;
		}
	}

	/**
	 * Only visible rows change; rows hidden by the filter keep their selection, and
	 * getSelectedList will still return them.
	 */
	public void selectAll(boolean isChecked) {
		for (DeviceInfo i : this.filtered) {
			i.isSelected = isChecked;
		}
		this.updateSelectAll();
	}

	public List<DeviceInfo> getSelectedList() {
		ArrayList<DeviceInfo> ret = new ArrayList<>();

		for (DeviceInfo i : this.data) {
			if (i.isSelected) {
				ret.add(i);
			}
		}

		return ret;
	}

	/**
	 * The constructor calls this before any listener can be set, which is fine because setFilter
	 * never calls the listener.
	 */
	public void reloadData() {
		SharedPreferences p = Preference.getPreference(this.context);
		this.primaryID = p.getString("primaryDeviceID", null);
		this.data.clear();
		this.data.addAll(GlobalVariables.deviceList());
		this.setFilter(this.filterKeyword);
	}

	/**
	 * Numbers the rows from 1 in their current order, so the third row gets sortIndex 3. The order
	 * is then saved, and the global list and this adapter's copies are rebuilt from it.
	 */
	private void updateSortOrder() {
		for (int i = 0; i < this.data.size(); i++) {
			DeviceInfo item = this.data.get(i);
			item.sortIndex = i + 1;
		}

		Database.updateDevices(this.data, false);
		GlobalVariables.reloadDeviceList();
		this.reloadData();
	}

	public void setOnDeviceManagerListener(OnDeviceManagerListener l) {
		this.listener = l;
	}

	/**
	 * A null or empty input removes the filter. Otherwise each typed character becomes one regex
	 * element, in sequence. For example, "ㄱㄴ" becomes "([ㄱ가-깋][ㄴ나-닣])", which matches two adjacent
	 * characters anywhere in the text.
	 */
	public void setConsonantFilter(CharSequence consonants) {
		if (consonants == null || consonants.length() < 1) {
			this.setFilter(null);
			return;
		}

		// NOTE: 각 자음은 자신과 그 자음으로 시작하는 모든 음절에 매칭된다.
		//   1) ㄱ: 「가」부터 「깋」까지
		//   2) ㄲ: 「까」부터 「낗」까지
		//   3) ㄴ: 「나」부터 「닣」까지
		//   4) ㄷ: 「다」부터 「딯」까지
		//   5) ㄸ: 「따」부터 「띻」까지
		//   6) ㄹ: 「라」부터 「맇」까지
		//   7) ㅁ: 「마」부터 「밓」까지
		//   8) ㅂ: 「바」부터 「빟」까지
		//   9) ㅃ: 「빠」부터 「삫」까지
		//   10) ㅅ: 「사」부터 「싷」까지
		//   11) ㅆ: 「싸」부터 「앃」까지
		//   12) ㅇ: 「아」부터 「잏」까지
		//   13) ㅈ: 「자」부터 「짛」까지
		//   14) ㅉ: 「짜」부터 「찧」까지
		//   15) ㅊ: 「차」부터 「칳」까지
		//   16) ㅋ: 「카」부터 「킿」까지
		//   17) ㅌ: 「타」부터 「팋」까지
		//   18) ㅍ: 「파」부터 「핗」까지
		//   19) ㅎ: 「하」부터 「힣」까지

		StringBuilder regexSb = new StringBuilder("(");
		for (int i = 0; i < consonants.length(); i++) {
			char c = consonants.charAt(i);
			switch (c) {
				case 'ㄱ': regexSb.append("[ㄱ가-깋]"); break;
				case 'ㄴ' : regexSb.append("[ㄴ나-닣]"); break;
				case 'ㄷ' : regexSb.append("[ㄷ다-딯]"); break;
				case 'ㄲ': regexSb.append("[ㄲ까-낗]"); break;
				case 'ㄸ': regexSb.append("[ㄸ따-띻]"); break;
				case 'ㄹ' : regexSb.append("[ㄹ라-맇]"); break;
				case 'ㅁ' : regexSb.append("[ㅁ마-밓]"); break;
				case 'ㅂ' : regexSb.append("[ㅂ바-빟]"); break;
				case 'ㅃ' : regexSb.append("[ㅃ빠-삫]"); break;
				case 'ㅅ' : regexSb.append("[ㅅ사-싷]"); break;
				case 'ㅆ': regexSb.append("[ㅆ싸-앃]"); break;
				case 'ㅇ' : regexSb.append("[ㅇ아-잏]"); break;
				case 'ㅈ' : regexSb.append("[ㅈ자-짛]"); break;
				case 'ㅉ' : regexSb.append("[ㅉ짜-찧]"); break;
				case 'ㅊ' : regexSb.append("[ㅊ차-칳]"); break;
				case 'ㅋ' : regexSb.append("[ㅋ카-킿]"); break;
				case 'ㅌ' : regexSb.append("[ㅌ타-팋]"); break;
				case 'ㅍ' : regexSb.append("[ㅍ파-핗]"); break;
				case 'ㅎ' : regexSb.append("[ㅎ하-힣]"); break;

				// These regex metacharacters get a backslash. There is no break, so the case falls
				// through to default and appends the character itself: '.' becomes "\." and
				// matches a literal dot.
				case '$': case '.': case '?':
				case '*': case '+': case '(': case ')':
				case '[': case ']': case '{': case '}':
				case '^': case '|': case '\\':
					regexSb.append("\\");
				default: regexSb.append(c);
			}
		}
		// The outer parentheses give the pattern one capturing group, which the groupCount() test
		// in setFilter depends on.
		regexSb.append(")");

		this.setFilter(regexSb.toString());
		this.updateSelectAll();
	}

	private void setFilter(String regex) {
		this.filterKeyword = regex;
		this.filtered.clear();

		Pattern regExp = null;
		// A null, empty or "()" pattern means no filter, and every device is shown.
		if (regex != null && !regex.isEmpty() && !regex.equals("()")) {
			// CASE_INSENSITIVE only affects characters that have case, such as Latin letters in
			// names or addresses.
			regExp = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		}

		if (regExp == null) {
			this.filtered.addAll(this.data);
		} else {
			for (DeviceInfo i: this.data) {
				// When a filter is active, a device with no name is left out even if its address
				// would match.
				if (i.name == null) continue;

				Matcher m = regExp.matcher(i.name);
				if (m.find() && m.groupCount() > 0) {
					this.filtered.add(i);
					continue;
				}

				String addr = i.userAddr;
				if (addr == null || addr.isEmpty()) {
					continue;   // 주소가 존재하지 않음
				}
				m = regExp.matcher(addr);
				if (m.find() && m.groupCount() > 0) {
					this.filtered.add(i);
				}
			}
		}
	}

	/**
	 * Receives the parent of the sliding layer and finds the layer again by id, then slides it
	 * back to 0 over 150 ms, which hides the delete button.
	 */
	private void closeEditButton(View crrTouchedLayer) {
		ViewGroup layer = crrTouchedLayer.findViewById(R.id.slide_cover_layer);
		if (layer == null) return;

		layer.animate()
			.setDuration(150)
			.translationX(0)
			.start();
	}

	/**
	 * Reports true only when at least one row is visible and every visible row is selected. An
	 * empty result reports false, so the select-all box can't appear checked for an empty list.
	 */
	private void updateSelectAll() {
		boolean isChecked = !this.filtered.isEmpty();

		for (DeviceInfo i : this.filtered){
			if (!i.isSelected) {
				isChecked = false;
				break;
			}
		}

		if (this.listener != null) {
			this.listener.onCheckChanged(isChecked);
		}
	}

	/**
	 * Like the edit lock, this is a static flag, so touches are ignored on every row while drag
	 * mode is on.
	 */
	public void setDragMode(boolean enable) {
		this.isDragMode = enable;
		SwipeTouchListener.isIgnoreTouch = enable;
	}

	public int deviceCount() { return this.data.size(); }
	public boolean isEditMode() { return this.isEditMode; }
	public boolean isDragMode() { return this.isDragMode; }

	public boolean isEmpty() {
		return this.filtered.isEmpty();
	}

	/**
	 * Cycles simple list → small thumbnail → large thumbnail → simple list.
	 */
	public void switchViewType() {
		if (this.viewType == VIEW_TYPE_SIMPLE_LIST) {
			this.viewType = VIEW_TYPE_SMALL_THUMB;
		} else if (this.viewType == VIEW_TYPE_SMALL_THUMB) {
			this.viewType = VIEW_TYPE_LARGE_THUMB;
		} else {
			this.viewType = VIEW_TYPE_SIMPLE_LIST;
		}
	}

	public void setItemViewType(int type) {
		this.viewType = type;
	}

	@Override
	public int getItemViewType(int position) {
		return this.viewType;
	}

	@Override
	public boolean onItemMoved(int oldPosition, int newPosition) {
		final DeviceInfo moved = this.data.remove(oldPosition);
		this.data.add(newPosition, moved);

		this.filtered.remove(oldPosition);
		this.filtered.add(newPosition, moved);

		this.notifyItemMoved(oldPosition, newPosition);

		return true;
	}

	public DeviceInfo getItem(int index) {
		return this.filtered.get(index);
	}

	@Override
	public int getItemCount() {
		return this.filtered.size();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layoutId = R.layout.item_device_simple;
		// Any type other than the two thumbnail types falls back to the simple layout.
		switch (viewType) {
			case VIEW_TYPE_SMALL_THUMB: layoutId = R.layout.item_device_thumb; break;
			case VIEW_TYPE_LARGE_THUMB: layoutId = R.layout.item_device_screen; break;
		}

		View itemView = LayoutInflater.from(this.context).inflate(layoutId, parent, false);
		return new ItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, int position) {
		final DeviceInfo item = getItem(position);

		// Touch listener for swipe
		SwipeTouchListener touchListener = new SwipeTouchListener(new View[] { holder.delete });
		touchListener.setOnSwipedListener(this.swipedListener);

		// The swipe callback uses this index to find the row's device in filtered.
		holder.index = position;
		holder.layer.setFocusable(false);
		holder.layer.setOnTouchListener(touchListener);
		// A recycled row could still be slid open from its previous item, so it is closed here.
		holder.layer.setTranslationX(0);
		holder.layer.setTag(holder);

		if (item.uuid != null && item.uuid.equals(this.primaryID)) {
			String text = item.name + " (" + Localization.string("l10n_primary") + ")";
			holder.name.setText(text);
			// The selected state is true only for the primary device, whose uuid equals the ID
			// read from preferences.
			holder.name.setSelected(true);
		} else {
			holder.name.setText(item.name);
			holder.name.setSelected(false);
		}
		holder.name.setEnabled(true);

		String meta = (item.userPort == 0) ? item.userAddr : (item.userAddr + " : " + item.userPort);
		holder.meta.setText(meta);
		// The push icon needs push support and a non-empty deviceId.
		if (item.isPushSupport && item.deviceId != null && !item.deviceId.isEmpty()) {
			holder.meta.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_push_support, 0);
		} else {
			holder.meta.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		}

		holder.edit.setTag(position);
		holder.edit.setFocusable(false);
		holder.edit.setOnClickListener(this.editListener);
		holder.update.setTag(position);
		holder.update.setOnClickListener(this.updateListener);
		holder.update.setVisibility(item.hasNewFirmware ? View.VISIBLE : View.GONE);

		holder.delete.setTag(position);
		holder.delete.setFocusable(false);
		holder.delete.setText(Localization.string("l10n_delete"));
		holder.delete.setOnClickListener(this.deleteListener);

		// The tag is set before setChecked because the checkListener from an earlier bind may
		// still be attached. If setChecked fires it, it writes to this position's device, which
		// already holds the same value.
		holder.check.setTag(position);
		holder.check.setFocusable(false);
		holder.check.setChecked(item.isSelected);
		holder.check.setOnCheckedChangeListener(this.checkListener);

		holder.fakeLayer.setOnClickListener(this.fakeListener);
		holder.dragIcon.setOnTouchListener((v, e) -> {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (DeviceManagerAdapter.this.listener != null) {
					DeviceManagerAdapter.this.listener.onStartDrag(holder);
				}
			}
			// Returning false lets the touch go on to other handlers after the drag is started.
			return false;
		});

		// Drag mode takes priority over edit mode when both are on.
		if (this.isDragMode) {
			holder.dragIcon.setVisibility(View.VISIBLE);
			holder.fakeLayer.setVisibility(View.VISIBLE);
			holder.buttons.setVisibility(View.INVISIBLE);
			holder.delete.setVisibility(View.INVISIBLE);
			holder.check.setVisibility(View.INVISIBLE);
		} else if (this.isEditMode) {
			holder.dragIcon.setVisibility(View.INVISIBLE);
			holder.fakeLayer.setVisibility(View.GONE);
			holder.buttons.setVisibility(View.INVISIBLE);
			holder.delete.setVisibility(View.INVISIBLE);
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.dragIcon.setVisibility(View.INVISIBLE);
			holder.fakeLayer.setVisibility(View.GONE);
			holder.buttons.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.VISIBLE);
			holder.check.setVisibility(View.INVISIBLE);
		}

		// Only layouts that have a thumbnail view reach this block. The loaded bitmap is stored on
		// the item so later binds skip the database; a null result is looked up again on the next
		// bind.
		if (holder.thumbnail != null) {
			if (item.thumbnail == null) {
				item.thumbnail = Database.getDvrImage(item.uuid);
			}

			if (item.thumbnail == null) {
				holder.thumbnail.setImageResource(R.drawable.no_dvr_image);
			} else {
				holder.thumbnail.setImageBitmap(item.thumbnail);
			}
		}
	}

	private final SwipeTouchListener.OnSwipedListener swipedListener = new SwipeTouchListener.OnSwipedListener() {
		@Override
		public void onClicked(View ownerView) {
			if (ownerView == null) return;

			final ItemViewHolder vh = (ItemViewHolder) ownerView.getTag();
			if (vh == null) return;

			final DeviceInfo info = DeviceManagerAdapter.this.filtered.get(vh.index);

			// A row that is slid open is closed on tap rather than selected or opened.
			if (ownerView.getTranslationX() != 0) {
				ViewGroup crrTouchedLayer = (ViewGroup) ownerView.getParent();
				closeEditButton(crrTouchedLayer);
			} else if (DeviceManagerAdapter.this.isEditMode) {
				info.isSelected = !info.isSelected;
				// setChecked fires checkListener when the state changes, and that listener
				// refreshes the select-all state.
				vh.check.setChecked(info.isSelected);
			} else if (DeviceManagerAdapter.this.listener != null) {
				DeviceManagerAdapter.this.listener.onSelectDevice(info);
			}
		}

		@Override
		public void onLongPressed() {
			// Long presses are ignored in edit mode. The listener is told whether a filter is
			// active.
			if (DeviceManagerAdapter.this.listener != null && !DeviceManagerAdapter.this.isEditMode) {
				DeviceManagerAdapter.this.listener.onLongPressed(DeviceManagerAdapter.this.filterKeyword != null);
			}
		}

		@Override
		public void onSwiping(View view, boolean isPushed) {
			if (DeviceManagerAdapter.this.listener != null) {
				DeviceManagerAdapter.this.listener.onSwipeGesture(isPushed);
			}
		}

		@Override
		public void onSwiped(View view) {
			if (DeviceManagerAdapter.this.listener != null) {
				DeviceManagerAdapter.this.listener.onSwipeGesture(false);
			}
		}
	};

	/**
	 * Setting a click listener makes the overlay clickable, so while it is visible in drag mode it
	 * takes taps meant for the row under it.
	 */
	private final View.OnClickListener fakeListener = (v) -> {
		// NOTE: do nothing even though onClick event is in this
	};

	private final View.OnClickListener editListener = (v) -> {
		// The tag is the bound position in filtered, set in onBindViewHolder; the update, delete
		// and check listeners use the same tag.
		final Integer index = (Integer) v.getTag();
		if (index == null) return;

		final DeviceInfo selected = DeviceManagerAdapter.this.filtered.get(index);
		if (DeviceManagerAdapter.this.listener != null) {
			DeviceManagerAdapter.this.listener.onEditDevice(selected);
		}
	};

	private final View.OnClickListener updateListener = (v) -> {
		final Integer index = (Integer) v.getTag();
		if (index == null) return;

		final DeviceInfo selected = DeviceManagerAdapter.this.filtered.get(index);
		if (DeviceManagerAdapter.this.listener != null) {
			DeviceManagerAdapter.this.listener.onUpdateDevice(selected);
		}
	};

	private final View.OnClickListener deleteListener = (v) -> {
		final Integer index = (Integer) v.getTag();
		if (index == null) return;

		final DeviceInfo selected = DeviceManagerAdapter.this.filtered.get(index);
		if (DeviceManagerAdapter.this.listener != null) {
			DeviceManagerAdapter.this.listener.onDeleteDevice(selected);
		}
	};

	private final CompoundButton.OnCheckedChangeListener checkListener = (compoundButton, isChecked) -> {
		final Integer index = (Integer) compoundButton.getTag();
		if (index == null) return;

		// Writes to the visible list at the bound position, then recomputes whether every visible
		// row is checked.
		DeviceManagerAdapter.this.filtered.get(index).isSelected = isChecked;
		DeviceManagerAdapter.this.updateSelectAll();
	};

	public class ItemViewHolder extends RecyclerView.ViewHolder implements DragSortViewHolderListener {
		/**
		 * The position in filtered at the last bind.
		 */
		private int index = 0;
		private final ViewGroup layer;
		/**
		 * thumbnail is the only one of these views that onBindViewHolder checks for null.
		 */
		private final ImageView thumbnail;
		private final TextView name;
		private final TextView meta;
		private final ImageView dragIcon;
		private final View fakeLayer;
		private final ViewGroup buttons;
		private final ImageButton edit;
		private final ImageButton update;
		private final Button delete;
		private final CheckBox check;

		private ItemViewHolder(View itemView) {
			super(itemView);

			layer = itemView.findViewById(R.id.slide_cover_layer);
			thumbnail = itemView.findViewById(R.id.thumbnail_image);
			name = itemView.findViewById(R.id.name_text);
			meta = itemView.findViewById(R.id.meta_text);
			dragIcon = itemView.findViewById(R.id.drag_handle);
			fakeLayer = itemView.findViewById(R.id.drag_mode_fake_layer);
			buttons = itemView.findViewById(R.id.button_layer);
			edit = itemView.findViewById(R.id.edit_btn);
			update = itemView.findViewById(R.id.update_btn);
			delete = itemView.findViewById(R.id.delete_btn);
			check = itemView.findViewById(R.id.select_checkbox);
		}

		@Override
		public void onItemDrop() {
			DeviceManagerAdapter.this.updateSortOrder();
			try {
				DeviceManagerAdapter.this.notifyDataSetChanged();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
}
