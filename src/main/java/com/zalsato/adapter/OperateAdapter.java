/*
 * Backs a download queue in which each DownLoadBook row has play, pause and delete buttons.
 * Running downloads are looked up by book id in MainService's static threadMap. A found
 * BaseDownLoadThread is paused, resumed or stopped directly, while play with no thread asks the
 * bound MainService to restart the download from stored episode data. The constructor binds to
 * MainService, the service reference arrives later in onServiceConnected, and the owner calls
 * unbind when finished. Delete buttons from every inflated row are kept so that showDelete and
 * hideDelete can toggle them together.
 */
package com.zalsato.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsato.R;
import com.zalsato.db.DatabaseHelper;
import com.zalsato.model.DownLoadBook;
import com.zalsato.service.BaseDownLoadThread;
import com.zalsato.service.MainService;
import com.zalsato.utils.AsynImageSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperateAdapter extends BaseAdapter {
	/**
	 * Held by reference, so addItem, remove, add and the delete button all edit the caller's list.
	 */
	private List<DownLoadBook> bookList;
	private LayoutInflater mInflater;
	private AsynImageSetter asynImage = new AsynImageSetter();
	/**
	 * Row view per book id, filled when a row is inflated and cleared when its book is removed.
	 */
	private Map<String, View> viewMap = new HashMap<String, View>();
	private Context context;
	/**
	 * Holds every inflated delete button, one per inflated row. Entries are never removed, so
	 * buttons of recycled or dropped rows stay in the list.
	 */
	private List<View> deleteList = new ArrayList<View>();
	private List<ViewHolder> views = new ArrayList<ViewHolder>();
	/**
	 * Stays null until onServiceConnected runs, so the restart path in play depends on the binding
	 * having connected.
	 */
	private MainService mainService = null;

	public OperateAdapter(Context context, List<DownLoadBook> bookList) {
		this.bookList = bookList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		binderService();
	}

	@Override
	public int getCount() {
		return bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final DownLoadBook rl = bookList.get(position);
		if (view == null) {
			view = mInflater.inflate(R.layout.operateitem, null);
			final ViewHolder holder = new ViewHolder();
			final Button delete = (Button) view.findViewById(R.id.delete);
			final ImageButton pause = (ImageButton) view.findViewById(R.id.pause);
			final ImageButton play = (ImageButton) view.findViewById(R.id.play);
			holder.delete = delete;
			holder.pause = pause;
			holder.play = play;
			// Sets the initial buttons: a registered thread that is not paused shows pause, while
			// a paused thread or no thread shows play.
			BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
			if (c != null) {
				if (!c.getPause()) {
					holder.play.setVisibility(View.GONE);
					holder.pause.setVisibility(View.VISIBLE);
				} else {
					holder.play.setVisibility(View.VISIBLE);
					holder.pause.setVisibility(View.GONE);
				}
			} else {
				holder.play.setVisibility(View.VISIBLE);
				holder.pause.setVisibility(View.GONE);
			}
			// The buttons flip even when no thread is registered for the book.
			holder.pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					System.out.println("pause");

					pause.setVisibility(View.GONE);
					play.setVisibility(View.VISIBLE);
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.pause();
					}
				}
			});
			holder.play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					System.out.println("play");
					play.setVisibility(View.GONE);
					pause.setVisibility(View.VISIBLE);
					DatabaseHelper dbh = new DatabaseHelper(context);
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.play();
					} else {
						// With no registered thread, the download restarts from the stored episode
						// JSON at the current episode, and an empty current episode becomes "0".
						String json = dbh.queryEpisode(rl.getId());
						// Worked example: a currentep of "" becomes "0" and is passed on as 0. The
						// change is stored on the DownLoadBook itself, and a non-numeric value
						// would make Integer.valueOf throw.
						if (rl.getCurrentep().equals("")) {
							rl.setCurrentep("0");
						}
						mainService.downLoadStoppedImage(dbh.queryEpisodeId(rl.getId()), rl.getId(), rl.getEp(), json, Integer.valueOf(rl.getCurrentep()));
						System.out.println(json);
					}
				}
			});
			// Order of steps: the database row, then the list entry at the bound position, then
			// the cached view; the thread is stopped and unregistered before the list is
			// refreshed.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					System.out.println(rl.getName() + position);
					DatabaseHelper dbh = new DatabaseHelper(context);
					dbh.deleteTodownload(rl.getId());
					bookList.remove(position);
					viewMap.remove(rl.getId());
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.stop();
					}
					MainService.threadMap.remove(rl.getId());
					notifyDataSetChanged();
				}
			});

			deleteList.add(delete);
			// The holder records the id of the book its row was first inflated for.
			holder.id = rl.getId();
			view.setTag(holder);
			views.add(holder);
			viewMap.put(rl.getId(), view);
		} else {
			// Recycled row: the listeners are set again because the old ones captured another book
			// and position, and the button states are recomputed afterwards from the thread map.
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					System.out.println("pause");
					holder.pause.setVisibility(View.GONE);
					holder.play.setVisibility(View.VISIBLE);
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.pause();
					}
				}
			});
			holder.play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					System.out.println("play");
					holder.play.setVisibility(View.GONE);
					holder.pause.setVisibility(View.VISIBLE);
					DatabaseHelper dbh = new DatabaseHelper(context);
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.play();
					} else {
						String json = dbh.queryEpisode(rl.getId());
						if (rl.getCurrentep().equals("")) {
							rl.setCurrentep("0");
						}
						mainService.downLoadStoppedImage(dbh.queryEpisodeId(rl.getId()), rl.getId(), rl.getEp(), json, Integer.valueOf(rl.getCurrentep()));
						System.out.println(json);
					}
				}
			});
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					System.out.println(rl.getName() + position);
					DatabaseHelper dbh = new DatabaseHelper(context);
					dbh.deleteTodownload(rl.getId());
					bookList.remove(position);
					viewMap.remove(rl.getId());
					BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
					if (c != null) {
						c.stop();
					}
					MainService.threadMap.remove(rl.getId());
					notifyDataSetChanged();
				}
			});

			BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
			if (c != null) {
				if (!c.getPause()) {
					holder.play.setVisibility(View.GONE);
					holder.pause.setVisibility(View.VISIBLE);
				} else {
					holder.play.setVisibility(View.VISIBLE);
					holder.pause.setVisibility(View.GONE);
				}
			} else {
				holder.play.setVisibility(View.VISIBLE);
				holder.pause.setVisibility(View.GONE);
			}
		}
		return view;

	}

	public void addItem(DownLoadBook newItems) {
		// Inserting at the front moves every existing row's position up by one until
		// notifyDataSetChanged rebinds them.
		bookList.add(0, newItems);

		notifyDataSetChanged();
	}

	public void changeItem(String id, String name, String num, String totalnum) {
	}

	/**
	 * Drops the cached view and the first book with this id; an unknown id leaves the list
	 * unchanged but still notifies.
	 */
	public void remove(String id) {
		viewMap.remove(id);
		for (int i = 0; i < bookList.size(); i++) {
			DownLoadBook db = bookList.get(i);
			if (db.getId().equals(id)) {
				bookList.remove(db);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Removes the first matching book just as remove does, but leaves viewMap untouched.
	 */
	public void add(String id) {
		for (int i = 0; i < bookList.size(); i++) {
			DownLoadBook db = bookList.get(i);
			if (db.getId().equals(id)) {
				bookList.remove(db);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Affects only rows already inflated; rows inflated after this call are not changed by it.
	 */
	public void showDelete() {
		for (int i = 0; i < deleteList.size(); i++) {
			deleteList.get(i).setVisibility(View.VISIBLE);
		}
	}

	public void hideDelete() {
		for (int i = 0; i < deleteList.size(); i++) {
			deleteList.get(i).setVisibility(View.GONE);
		}
	}

	static private class ViewHolder {
		String id;
		Button delete;
		ImageButton pause;
		ImageButton play;
		TextView downloadname;
		TextView ep;
		SeekBar seekBar;
	}

	class lvButtonListener implements android.view.View.OnClickListener

	{
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			System.out.println(vid);
		}

	}

	private void binderService() {
		Intent intent = new Intent(context, MainService.class);
		// BIND_AUTO_CREATE starts MainService if needed, and the connection is delivered
		// asynchronously through sc.
		context.bindService(intent, sc, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection sc = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			mainService = ((MainService.LocalBinder) binder).getService();
		}
	};

	/**
	 * Pairs with the bind made in the constructor; the adapter never unbinds on its own.
	 */
	public void unbind() {
		context.unbindService(sc);
	}

}
