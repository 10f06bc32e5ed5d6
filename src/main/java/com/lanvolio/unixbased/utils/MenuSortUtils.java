/*
 * Orders menu items by a saved id order and hide count, and writes the result back to shared
 * preferences. setList must be called before sort or resetSort, which refill the shared sorted
 * list that saveSort and getVisibleIds read. Ids in the first hideCount positions of an order are
 * hidden, and saveSort writes hidden ids first to match.
 */
package com.lanvolio.unixbased.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.type.MenuItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused"})
public class MenuSortUtils {
	private final String sortPrefKey;
	private final String countPrefKey;
	private final ArrayList<MenuItem> sorted;
	
	private List<MenuItem> list;
	
	public MenuSortUtils(String key) {
		sorted = new ArrayList<>();
		list = null;
		
		// Both keys share one prefix; for example key "home" gives "homeOrder" and
		// "homeHideCount".
		sortPrefKey = key + "Order";
		countPrefKey = key + "HideCount";
	}
	
	public void setList(List<MenuItem> list) {
		this.list = list;
	}
	
	
	public void sort(List<Integer> order, int hideCount) {
		sorted.clear();
		
		// An empty order keeps the list order and leaves every isVisible flag untouched.
		if(order.isEmpty()) {
			sorted.addAll(list);
		}
		else {
			ArrayList<MenuItem> temp;
			int hidden;
			temp = new ArrayList<>(list);
			hidden = 0;
			
			// Each match is moved out of temp and j stepped back so the item that shifts into its
			// slot is still checked.
			for(int i = hideCount; i < order.size(); ++i) {
				for(int j = 0; j < temp.size(); ++j) {
					if(temp.get(j).menuId == order.get(i)) {
						temp.get(j).isVisible = true;
						sorted.add(temp.remove(j--));
					}
				}
			}
			// Example: list ids 1,2,3,4, order [3,1,2], hideCount 1 gives visible 1,2, then hidden
			// 3, and the unlisted 4 is inserted before 3, so sorted is 1,2,4,3.
			for(int i = 0; i < hideCount; ++i) {
				for(int j = 0; j < temp.size(); ++j) {
					if(temp.get(j).menuId == order.get(i)) {
						temp.get(j).isVisible = false;
						sorted.add(temp.remove(j--));
						hidden++;
					}
				}
			}
			// items not found in the saved order go before the hidden ones
			sorted.addAll(sorted.size() - hidden, temp);
		}
	}
	
	
	
	
	public void saveSort(Context context) {
		ArrayList<MenuItem> temp;
		int hideCount;
		SharedPreferences pref;
		StringBuilder order;
		
		hideCount = 0;
		temp = new ArrayList<>();
		
		// save order
		for(MenuItem item : sorted) {
			if(!item.isVisible) {
				temp.add(item);
				hideCount++;
			}
		}
		// Hidden items go first, so the first hideCount ids of the saved string are exactly the
		// hidden ones that sort expects.
		for(MenuItem item : sorted) {
			if(item.isVisible) {
				temp.add(item);
			}
		}
		
		// process save
		order = new StringBuilder();
		for(MenuItem item : temp) {
			if(order.length() > 0) {
				order.append(",");
			}
			order.append(item.menuId);
		}
		
		pref = Preference.getPreference(context);
		pref.edit()
			.putString(sortPrefKey, order.toString())
			.putInt(countPrefKey, hideCount)
			.apply();
	}	// end of saveSort
	
	
	public void resetSort() {
		sorted.clear();
		// Marks every item visible on the shared item objects themselves and restores the list
		// order.
		for(MenuItem item : list) {
			item.isVisible = true;
			sorted.add(item);
		}
	}
	
	
	
	public List<Integer> getVisibleIds() {
		List<Integer> ids;
		ids = new ArrayList<>();
		for(MenuItem item : sorted) {
			if(item.isVisible) {
				ids.add(item.menuId);
			}
		}
		return ids;
	}
}
