/*
 * Start screen whose button opens the level list. Each creation rewrites the version entries in
 * the "version" preferences. If the "demoHighScores" preferences still hold key "487", it shows a
 * notice once and deletes that key.
 */
package com.cyrenix.mazinatorfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.cyrenix.mazinatorfree.R;

public class MainActivity extends Activity {	
	private ImageView gameButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		
		gameButton = (ImageView)findViewById(R.id.imageButton1);
		gameButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Intent selectLevelInt = new Intent(MainActivity.this, LevelsActivity.class);
                startActivity(selectLevelInt);
                
			}
		});
		
		SharedPreferences ver = getSharedPreferences("version", MODE_PRIVATE);
		// apply() writes asynchronously, and the values are overwritten on every onCreate.
		ver.edit().putString("current", "2.0").putInt("currentNr", 4).apply();
		
		SharedPreferences demoScores = getSharedPreferences("demoHighScores", MODE_PRIVATE);
		if (demoScores.contains("487")){
			AlertDialog.Builder info = new AlertDialog.Builder(this);
			info.setTitle("Mazinator 2.0").setMessage("Unfortunately we had to delete your saved high scores "
					+ "because we made lots of changes in the existing levels. But don't worry, "
					+ "you will have much better experience playing with new updated graphics and redesigned levels. "
					+ "Sorry for the inconvenience and have fun mazing!")
			.setPositiveButton("Continue", null)
			.setCancelable(false)
			.show();
			// show() returns at once, so the key is removed while the dialog is still visible.
			// Later launches find no key and skip the notice.
			demoScores.edit().remove("487").apply();
		}
	}
}
