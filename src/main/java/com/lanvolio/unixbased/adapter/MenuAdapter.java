/*
 * Backs a list of menu rows. Callers fill it with MenuItem entries through add and clear, and the
 * list reads counts, items and rows through the BaseAdapter methods. Each row shows the item's
 * icon, name and description.
 */
package com.lanvolio.unixbased.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.unixbased.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter
{
	public static class MenuItem
	{
		/**
		 * Fixed at construction and returned by getItemId, so the list's item callbacks get this
		 * id instead of the row position.
		 */
		private final int	menuId;

		public int			iconId;
		public String		name;
		public String		desc;



		public MenuItem(int menuId)
		{
			this.menuId = menuId;
		}
	}

	private final ArrayList<MenuItem>	data	= new ArrayList<>();

	private final Context				context;



	public MenuAdapter(Context context)
	{
		this.context = context;
	}



	public void add(MenuItem item)
	{
		data.add(item);
	}

	public void clear()
	{
		data.clear();
	}



	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return data.get(position).menuId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// check if cache available
		if (convertView == null)
		{
			// A new row is inflated only when the list has no recycled view to reuse. Recycled
			// rows are refilled below, so each field must be set on every call or old values would
			// show.
			convertView = View.inflate(context, R.layout.item_selector_list, null);
		}

		// get item data
		MenuItem curItem = (MenuItem)getItem(position);

		// get all view controls
		final ImageView ivIcon = convertView.findViewById(R.id.icon_image);
		final TextView tvName = convertView.findViewById(R.id.name_text);
		final TextView tvDesc = convertView.findViewById(R.id.desc_text);

		// set value
		ivIcon.setImageResource(curItem.iconId);
		tvName.setText(curItem.name);
		tvDesc.setText(curItem.desc);

		return convertView;
	}
}
