/*
 * Shows the levels from the raw resource levelpack01 in a grid. Each cell shows the level's high
 * score and a star when a saved game exists. A level stays locked until the one before it has a
 * score. refreshData rebuilds three parallel lists, indexed by grid position, from the file and
 * from two SharedPreferences files. onCreate and onResume both call it, so returning from a game
 * shows new scores. A tap starts GameActivity with the tapped position.
 */
package com.cyrenix.mazinatorfree.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrenix.mazinatorfree.Const.Values;
import com.cyrenix.mazinatorfree.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class LevelsActivity extends Activity {
	private ArrayList<String> levelNames;
	private ArrayList<Integer> highScores;
	private ArrayList<Boolean> savedGames;
	private GridView levelList;
	private LevelAdapter adapter;
	/**
	 * When true, isEnabled reports every level as playable.
	 */
	private boolean unlockAll = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_levels);
		
		levelList = (GridView) findViewById(R.id.selectLevelList);
		levelList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int selected, long id) {
				Intent intent = new Intent(LevelsActivity.this, GameActivity.class);
				Bundle b = new Bundle();
				// The grid position is used directly as the level index. getItemId also returns
				// the position, so they agree.
				b.putInt("selectedLevel", selected);
				intent.putExtra("gameAct", b);
				startActivity(intent);
			}

		});
		// This must run before the adapter is set, because getCount reads levelNames at once.
		refreshData();
		adapter = new LevelAdapter();
		levelList.setAdapter(adapter);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// refreshData swaps in new list objects. The adapter reads them through the fields, so
		// notifyDataSetChanged redraws the cells with the new data.
		refreshData();
		adapter.notifyDataSetChanged();
	}

	// Each level takes a name line followed by its key line; '#' in a name becomes the level number
	private void refreshData() {
		SharedPreferences lScores;
		SharedPreferences lSaves;
		lScores = getSharedPreferences("highScores", MODE_PRIVATE);
		lSaves = getSharedPreferences("saves", MODE_PRIVATE);
		levelNames = new ArrayList<String>(40);
		highScores = new ArrayList<Integer>(40);
		savedGames = new ArrayList<Boolean>(40);
		// The counter only advances on names containing '#', so numbered names run 1, 2, 3 even
		// when plain names sit between them.
		int i = 0;
		InputStream is = getResources().openRawResource(R.raw.levelpack01);
		Scanner s = new Scanner(is);
		while (s.hasNext()) {
			String lvName = s.nextLine();
			if (lvName.contains("#")) {
				i++;
				lvName = lvName.replace("#", String.valueOf(i));
			}
			levelNames.add(lvName);
			// next() takes the key token and leaves the rest of that line unread. The nextLine at
			// 209 consumes it, so the loop's next nextLine reads the following name line.
			String key = s.next();
			// A missing key gives a score of 0, which isEnabled treats as not completed.
			highScores.add(lScores.getInt(key, 0));
			savedGames.add(lSaves.contains(key));
			s.nextLine();
		}		
		s.close();
	}


	public class LevelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return levelNames.size();
		}

		@Override
		public Object getItem(int pos) {
			return levelNames.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public boolean isEnabled(int pos){
			// Positions 0 and 1 are always open. Position 5 opens if it, or position 4, has a
			// nonzero score. The pos <= 1 test short-circuits before pos-1 could reach -1.
			return unlockAll || highScores.get(pos) != 0 || pos <= 1 || highScores.get(pos-1) != 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = getLayoutInflater();
			// Recycled views may come from either a locked or an unlocked cell. That is why both
			// branches below set all three visibilities.
			if (view == null)
				view = inflater.inflate(R.layout.item_level, viewGroup, false);

			TextView levelName = (TextView) view.findViewById(R.id.textLevelName);
			TextView HighScore = (TextView) view.findViewById(R.id.textHighScore);
			TextView locked = (TextView) view.findViewById(R.id.tvLocked);

			if (isEnabled(pos)){
				levelName.setVisibility(View.VISIBLE);
				HighScore.setVisibility(View.VISIBLE);
				locked.setVisibility(View.GONE);
				// The regex drops " ;" and everything after it, so "Level 3 ;x" shows as "Level
				// 3". A star is appended when the "saves" file has the level's key.
				levelName.setText(levelNames.get(pos).replaceAll(" ;.*","") + (savedGames.get(pos)?"*":""));
				HighScore.setText(getString(R.string.hs) + " " + String.valueOf(highScores.get(pos)));
			} else {
				locked.setVisibility(View.VISIBLE);
				levelName.setVisibility(View.INVISIBLE);
				HighScore.setVisibility(View.INVISIBLE);
			}

			// The padding is kept here for the same reason as in Const.setBackground.
			int pB = view.getPaddingBottom();
			int pT = view.getPaddingTop();
			int pR = view.getPaddingRight();
			int pL = view.getPaddingLeft();
			
			if (!isEnabled(pos)) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_locked));
			}else{
			// Position 9 is blue, 10 is green and 20 is red.
			if ((pos > Values.hellStart)) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_red));
			} else if ((pos > Values.forestStart)) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_green));
			} else {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_blue));
			}
			}
			view.setPadding(pL, pT, pR, pB);

			return view;
		}
	}
}
