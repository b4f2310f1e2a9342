/*
 * Backs a list of running downloads with one row per download id, kept in viewMap and reused by id
 * instead of through convertView. The constructor binds to MainService, and changePlay uses that
 * binding to restart a download that has no thread. Pause state is read from the static
 * MainService.threadMap. changeItem, start and setFinished change only rows getView has already
 * built. showDelete and hideDelete swap the pause and delete icons on those rows, and unbind
 * releases the binding made in the constructor.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class DownLoadAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<DownLoadBook> bookList;
	private Context context;
	private AsynImageSetter asynImage = new AsynImageSetter();
	/**
	 * Rows keyed by download id. A row is built once and then returned for that id until
	 * deleteItem or remove drops it, so later updates can reach it directly.
	 */
	private Map<String,View> viewMap = new HashMap<String,View>();
	/**
	 * Both lists gain an entry in the same getView branch, so index i in deleteList and pauseList
	 * belongs to the same row; showDelete and hideDelete depend on that pairing.
	 */
	private List<View> deleteList = new ArrayList<View>();
	private List<View> pauseList = new ArrayList<View>();
	private List<ViewHolder> views =new ArrayList<ViewHolder>();
	/**
	 * Stays null until onServiceConnected runs. While it is null, changePlay skips the restart
	 * branch.
	 */
	private MainService mainService = null;
	private ServiceConnection sc = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast only works when the service returns its own LocalBinder from onBind.
			MainService.LocalBinder binder = (MainService.LocalBinder) service;
			mainService = binder.getService();
		}

	};

	public DownLoadAdapter(Context context, List<DownLoadBook> bookList)
	{
		this.bookList = bookList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Binding starts here, so every adapter holds a binding until unbind is called.
		binderService();
	}

	@Override
	public int getCount()
	{
		return bookList.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return bookList.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View itemView = null;
		DownLoadBook rl = bookList.get(position);
		// The position's book id picks the row, and convertView is ignored, so each id keeps its
		// own row.
		itemView = viewMap.get(rl.getId());
		ViewHolder holder;
		if(itemView == null){
			itemView = mInflater.inflate(R.layout.downloaditem, null);
			holder  =new ViewHolder();
			holder.downloadname = (TextView) itemView.findViewById(R.id.downloadname);
			holder.ep = (TextView) itemView.findViewById(R.id.ep);
			holder.seekBar = (ProgressBar) itemView.findViewById(R.id.seekbar);
			// An empty total is stored back as "0" on the model so that Integer.valueOf can parse
			// it.
			if(rl.getTotalnum().equals(""))
				rl.setTotalnum("0");
			// Bar and counter are set only when the row is built; later progress comes through
			// changeItem. For example, currentep "3" and totalnum "10" give a bar at 3 of 10 and
			// the text 3/10.
			holder.seekBar.setMax(Integer.valueOf(rl.getTotalnum()));
			holder.seekBar.setProgress(Integer.valueOf(rl.getCurrentep()));
			holder.ep.setText(rl.getCurrentep() + "/" + rl.getTotalnum());
			ImageView pause =  (ImageView) itemView.findViewById(R.id.pause);
			holder.pause =pause;
			ImageView delete =  (ImageView) itemView.findViewById(R.id.delete);
			holder.delete = delete;
			
			
			// When a thread exists, its pause flag picks the icon, unless the book is already
			// marked finished.
			BaseDownLoadThread c= (BaseDownLoadThread) MainService.threadMap.get( rl.getId());
			if(c != null){
				if(rl.getIsOver().equals("true"))
					holder.pause.setImageResource(R.drawable.download_finished);
				else
					if(!c.getPause()){
						holder.pause.setImageResource(R.drawable.download_comic_ing);
					}
					else{
						holder.pause.setImageResource(R.drawable.download_comic_pause);
					}
			}else{
				// With no thread the stored flags decide, and the finished check runs last so it
				// overrides paused. If neither flag is set, the layout's own icon stays.
				if(rl.isPause()){
					holder.pause.setImageResource(R.drawable.download_comic_pause);
				}
				if(rl.getIsOver().equals("true"))
					holder.pause.setImageResource(R.drawable.download_finished);
			}
			
			
			pauseList.add(pause);
			deleteList.add(delete);
			holder.id = rl.getId();
			itemView.setTag(holder);
			viewMap.put(rl.getId(), itemView);
		}else{
			holder = (ViewHolder) itemView.getTag();
		}
		// The name is set on every call, for both new and reused rows.
		holder.downloadname.setText(rl.getEp());
		return itemView;
	}
	/**
	 * With a live thread this toggles it. Without one, it restarts from the stored page list and
	 * book id at the current episode once mainService is bound; before that the tap does nothing.
	 */
	public void changePlay(DownLoadBook db){
		View view = viewMap.get(db.getId());
		if(view != null){
		ViewHolder holder = (ViewHolder) view.getTag();
		BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(db.getId());
		DatabaseHelper dbh;
		if(c!=null){
		if(!c.getPause()){
			c.pause();
			holder.pause.setImageResource(R.drawable.download_comic_pause);
			
		}else{
			c.play();
			holder.pause.setImageResource(R.drawable.download_comic_ing);
		}
		}else if(mainService != null){
			dbh = new DatabaseHelper(context);
			// The stored page list and the book id are both read by this download's id.
			String json = dbh.queryEpisode(db.getId());
			String bookId = dbh.queryEpisodeId(db.getId());
			if(db.getCurrentep().equals(""))
				db.setCurrentep("0");
			// Restarts at the current episode, with an empty value taken as 0.
			mainService.downLoadStoppedImage(bookId, db.getId(), db.getEp(), json, Integer.valueOf(db.getCurrentep()));
			System.out.println(json);
			holder.pause.setImageResource(R.drawable.download_comic_ing);
		}
		
		}
	}
	public void addItem(DownLoadBook newItems)
	{
		// New downloads go to the top of the list.
		bookList.add(0, newItems);
		notifyDataSetChanged();
	}
	public void deleteItem(DownLoadBook rl)
	{
		
		DatabaseHelper dbh = new DatabaseHelper(context);
		// The stored row, the list entry, the cached view and any running thread are all removed,
		// so a later getView cannot find a stale row or thread for this id.
		dbh.deleteTodownload(rl.getId());
		bookList.remove(rl);
		viewMap.remove(rl.getId());
		BaseDownLoadThread c = (BaseDownLoadThread) MainService.threadMap.get(rl.getId());
		if(c != null)
			c.stop();
		MainService.threadMap.remove(rl.getId());
		notifyDataSetChanged();
	}
	
	/**
	 * Only a row that already exists is updated, and other ids are ignored. num and totalnum must
	 * parse as integers.
	 */
	public void changeItem(String id,String name,String num,String totalnum)
	{
		View view = viewMap.get(id);
		if(view != null){
		ViewHolder holder = (ViewHolder) view.getTag();
		System.out.println("changeItem:"+num);
		holder.ep.setText(num+"/"+totalnum);
		System.out.println(holder.downloadname.getText());
		holder.seekBar.setMax(Integer.valueOf(totalnum));
		holder.seekBar.setProgress(Integer.valueOf(num));
		}
	}
	/**
	 * Shows the downloading icon on the row for this id, if that row exists.
	 */
	public void start(String id)
	{
		System.out.println("start");
		View view = viewMap.get(id);
		if(view != null){
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.pause.setImageResource(R.drawable.download_comic_ing);
		}
	}
	/**
	 * Drops the cached row and the first book with this id, then redraws.
	 */
	public void remove(String id){
		viewMap.remove(id);
		for(int i=0;i<bookList.size();i++){
			DownLoadBook db = bookList.get(i);
		if(db.getId().equals(id)){
			bookList.remove(db);
			break;
		}
		}
		notifyDataSetChanged();
	}
	/**
	 * Removes the first book with this id from the list but leaves its cached row in viewMap.
	 */
	public void add(String id){
		for(int i=0;i<bookList.size();i++){
			DownLoadBook db = bookList.get(i);
		if(db.getId().equals(id)){
			bookList.remove(db);
			break;
		}
		}
		notifyDataSetChanged();
			
	}
	private static class ViewHolder
	{
		TextView downloadname;
		TextView ep;
		ProgressBar seekBar;
		ImageView pause;
		ImageView delete;
		String id;
	}
	/**
	 * Prints the id of the clicked view.
	 */
	class lvButtonListener implements View.OnClickListener {
		 private int position;
		 lvButtonListener(int pos) {
			  position = pos;
		}
		public void onClick(View v) {
			 int vid = v.getId();
			 System.out.println(vid);
		 }
	}

	/**
	 * Hides every pause icon and shows every delete icon, pair by pair.
	 */
	public void showDelete(){
		for(int i=0;i<deleteList.size();i++){
			pauseList.get(i).setVisibility( View.GONE);
			deleteList.get(i).setVisibility( View.VISIBLE);
		}
	}
	public void hideDelete(){
		for(int i=0;i<deleteList.size();i++){
			pauseList.get(i).setVisibility( View.VISIBLE);
			deleteList.get(i).setVisibility( View.GONE);
		}
	}
	private void binderService() {//绑定服务
		Intent intent = new Intent(context, MainService.class);
		context.bindService(intent, sc, Context.BIND_AUTO_CREATE);
		
	}
	
	public void unbind()
	{
		context.unbindService(sc);
	}

	/**
	 * Marks the first matching book finished, in memory and through updateOver, then shows the
	 * finished icon if the row exists.
	 */
	public void setFinished(String id)
	{
		for(int i=0;i<bookList.size();i++){
			DownLoadBook db = bookList.get(i);
		if(db.getId().equals(id)){
			db.setIsOver("true");
			break;
		}
		}
		DatabaseHelper dbh = new DatabaseHelper(context);
		dbh.updateOver(id);
		View view = viewMap.get(id);
		if(view != null){
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.pause.setImageResource(R.drawable.download_finished);
		}
	}
}
