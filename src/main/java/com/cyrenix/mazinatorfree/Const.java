/*
 * Holds shared game constants, a view background helper and a theme table. setGameTheme fills the
 * static Theme fields with drawable ids, color resource ids and colors. Code that reads those
 * fields needs setGameTheme to run first, because until then each field holds zero. The Values
 * thresholds are level positions that decide which color family a level uses.
 */
package com.cyrenix.mazinatorfree;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public abstract class Const {

	// Sets the background while keeping the view's current padding
	public static void setBackground(View view, Drawable d) {
		int pB = view.getPaddingBottom();
		int pT = view.getPaddingTop();
		int pR = view.getPaddingRight();
		int pL = view.getPaddingLeft();

		// Before API 16 (Jelly Bean) only setBackgroundDrawable exists, so the version check picks
		// the call that the running platform has.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(d);
		else
			view.setBackground(d);
		view.setPadding(pL, pT, pR, pB);
	}

	public abstract static class Values {
		public static final float playerSpeed = 0.25f;
		public static final float contSensit = 1.5f;

		/**
		 * These are compared with ">" against zero-based positions. Positions 0–9 stay blue, 10–19
		 * use green and 20 and above use red.
		 */
		public static final int forestStart = 9;
		public static final int hellStart = 19;
	}

	@SuppressLint("NewApi")
	public static class Theme {
		public static final int WINTER_THEME = 1;
		public static final int FORREST_THEME = 2;
		public static final int HELL_THEME = 3;

		public static int wallTexture;
		public static int floorTexture;
		public static int doorTexture;
		public static int playerTexture;
		public static int finishTexture;
		public static int switchTexture;
		public static int bordersTexture;
		public static int HUDTexture;
		public static int HUDColor1;
		public static int HUDColor2;
		public static int background;

		public static int dialogBg;
		public static int dialogButton;
		public static int dialogText;

		/**
		 * Eleven fixed colors, stored as boxed Integers rather than ints.
		 */
		public static final Integer[] Doorcolors = { Color.RED, Color.rgb(0, 110, 255), Color.GREEN,
				Color.CYAN, Color.MAGENTA, Color.rgb(255, 255, 0), Color.DKGRAY, Color.rgb(167, 221, 255),
				Color.WHITE, Color.rgb(255, 151, 15), Color.rgb(0, 122, 31) };

		public static void setGameTheme(int IDtheme) {

			// These four textures are the same for every theme, so they are set before the switch.
			// An IDtheme other than 1, 2 or 3 leaves every other field at its previous value, or
			// zero if it was never set.
			switchTexture = R.drawable.button_tex;
			playerTexture = R.drawable.player_anim;
			finishTexture = R.drawable.finish_tex;
			bordersTexture = R.drawable.border_tex;
			switch (IDtheme) {
			case WINTER_THEME:
				wallTexture = R.drawable.wall_ice;
				floorTexture = R.drawable.floor_ice;
				doorTexture = R.drawable.door_ice;
				HUDTexture = R.drawable.hud_ice_2;
				background = R.drawable.background_ice;
				HUDColor1 = Color.rgb(0, 179, 255);
				HUDColor2 = Color.rgb(13, 42, 77); // the value of dialog_text_blue

				dialogBg = R.drawable.dialog_backg_blue;
				dialogButton = R.drawable.dialog_b_blue;
				dialogText = R.color.dialog_text_blue;

				break;

			case FORREST_THEME:
				wallTexture = R.drawable.wall_forestd;
				floorTexture = R.drawable.floor_forest;
				doorTexture = R.drawable.door_forest;
				HUDTexture = R.drawable.hud_grass_2;
				background = R.drawable.background_forest;
				HUDColor1 = Color.rgb(14, 128, 67);
				HUDColor2 = Color.WHITE;

				dialogBg = R.drawable.dialog_backg_green;
				dialogButton = R.drawable.dialog_b_green;
				dialogText = R.color.dialog_text_green;

				break;

			case HELL_THEME:
				wallTexture = R.drawable.wall_hell;
				floorTexture = R.drawable.floor_hell;
				doorTexture = R.drawable.door_forest;
				HUDTexture = R.drawable.hud_fire_2;
				background = R.drawable.background_fire;
				HUDColor1 = Color.rgb(181, 0, 0);
				HUDColor2 = Color.BLACK;

				dialogBg = R.drawable.dialog_backg_red;
				dialogButton = R.drawable.dialog_b_red;
				dialogText = R.color.dialog_text_red;

				break;
			}

		}

	}
}
