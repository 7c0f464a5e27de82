/*
 * Holds the camera's media list as a process-wide singleton that a grid fragment reads by
 * position. load starts a MediaLoadTask that works off the UI thread: it fetches the camera's file
 * list, groups video and image entries by the first eight characters of their creation time, and
 * sorts groups and items in descending order. Back on the UI thread it flattens the groups into a
 * header item followed by that group's media, then calls the listener's refresh. Selection lives
 * in a separate linked list kept by toggleSelection and selectAll. setListener must be called
 * before a load completes, because onPostExecute asks the listener first.
 */
package com.talrenor.medialibrary;

import android.os.AsyncTask;

import app.camera.control.CameraManager;
import app.model.MediaType;
import app.model.MediaInfo;

import com.talrenor.model.HeaderItem;
import com.talrenor.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MediaRepository implements MediaSource {
	private static MediaRepository instance;
	private List<MediaItem> items = new ArrayList<>();
	private LinkedList<MediaItem> selectedItems = new LinkedList<>();
	private MediaItem currentItem;
	/**
	 * Number of date groups from the last applied load, which equals the number of header items in
	 * items; callers subtract it from getCount to count media only.
	 */
	private int totalCount;
	private MediaListCallback listener;
	
	public static MediaRepository getInstance() {
		if(instance == null) {
			instance = new MediaRepository();
		}
		return instance;
	}
	@Override
	public MediaItem getItem(int position) {
		if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
	}
	
	@Override
	public MediaItem getCurrent() {
		return currentItem;
	}
	
	@Override
	public void setCurrent(MediaItem item) {
        this.currentItem = item;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public LinkedList<MediaItem> getSelected() {
		return selectedItems;
	}

	@Override
	public int toggleSelection(MediaItem item) {
		// Adds the item if it is absent and removes it otherwise, so a second toggle undoes the
		// first; the new size feeds the selection counter.
		if (selectedItems.isEmpty() || !selectedItems.contains(item)) {
			selectedItems.add(item);
		} else {
			selectedItems.remove(item);
		}
		return selectedItems.size();
	}

	@Override
	public void load() {
		// Returns at once; items change only later, in onPostExecute.
		new MediaLoadTask().execute();
	}

	class MediaLoadTask extends AsyncTask<Void, Integer, Integer> {
		private List<MediaGroup> groups = new ArrayList<>();
		
		
		public MediaLoadTask() {
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Without a Wi-Fi connection nothing is fetched and the result is zero groups.
			if (CameraManager.getInstance().checkWifiConnection()) {
				List<MediaInfo> fms = null;
				// Try up to three times, pausing after each empty result.
				int retry = 0;
				while (true) {
					fms = CameraManager.getInstance().getMediaManager().getFileList(MediaType.ICH_TYPE_ALL);
					if (fms == null || fms.isEmpty()) {
						retry++;
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// After three empty results retry reaches 3 and the loop breaks with fms
						// still empty; a sleep follows every empty result, including the last.
						if (retry < 3) continue;
					}
					break;
				}

				if (fms != null && !fms.isEmpty()) {
					String fdate = null;
					for (MediaInfo entry : fms) {
						fdate = entry.getCreateTime();
						if (fdate == null || fdate.length() <= 7) continue;
						fdate = fdate.substring(0, 8);
						// The group is created before the type check, so a date whose entries are
						// neither video nor image still yields an empty group and later a header.
						MediaGroup group = findOrCreateGroup(fdate);
						if (entry.getFileType() == MediaType.ICH_TYPE_VIDEO
								|| entry.getFileType() == MediaType.ICH_TYPE_IMAGE) {
							group.add(new RemoteMediaItem(entry));
						}
					}
					// Reversed string comparison sorts groups by name and items by create time in
					// descending order.
					Collections.sort(groups, groupComparator);
					for (MediaGroup gp: groups) {
						gp.sort(itemComparator);
					}
				}
			}
			
			return groups.size();
		}
		
		private Comparator<MediaGroup> groupComparator = new Comparator<MediaGroup>() {
			@Override
			public int compare(MediaGroup lhs, MediaGroup rhs) {
				return rhs.name.compareTo(lhs.name);
			}
		};

		private Comparator<MediaItem> itemComparator = new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				return rhs.getDate().compareTo(lhs.getDate());
			}
		};

		protected MediaGroup findOrCreateGroup(String name) {
			MediaGroup gp = null;
			if (!groups.isEmpty()) {
				for (MediaGroup mg : groups) {
					if (mg.name.equals(name)) {
						gp = mg;
						break;
					}
				}
			}
			if (gp == null) {
				gp = new MediaGroup(name);
				groups.add(gp);
			}
			return gp;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Results are applied only when the listener says the items can be replaced; otherwise the
			// loaded groups are dropped.
			if(listener.canReplaceItems()) {
				items.clear();
				totalCount = result;
				// With zero groups, items stays empty after the clear.
				if(totalCount > 0) {
					for (MediaGroup mg: groups) {
						// Header items carry type UNKNOWN, which isSelectable and selectAll use to
						// skip them.
						items.add(new HeaderItem(com.talrenor.model.MediaType.UNKNOWN, mg.name));
						items.addAll(mg.items);
					}
					groups.clear();
				}
				
				if(listener != null) {
					listener.refresh();
				}
			}
		}
	}
	@Override
	public List<MediaItem> getItems() {
		return items;
	}
	@Override
	public boolean isSelectable(int position) {
		return position >= 0 && position < items.size() && items.get(position).type != com.talrenor.model.MediaType.UNKNOWN;
	}
	@Override
	public void setListener(MediaListCallback listener) {
		this.listener = listener;
	}
	
	@Override
	public void selectAll(boolean selectable) {
		selectedItems.clear();
		
		for(MediaItem item : items) {
			// Headers (UNKNOWN) and PREVIEW items are never selected. Deselecting empties
			// selectedItems and clears the flag on every other item.
			if(item.type != com.talrenor.model.MediaType.UNKNOWN && item.type != com.talrenor.model.MediaType.PREVIEW) {
				item.selected = selectable;
				if(selectable) selectedItems.add(item);
			}
		}
		
		if(listener != null) {
			listener.refresh();
		}
	}
	@Override
	public int getTotal() {
		return totalCount;
	}
}
