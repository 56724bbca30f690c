/*
 * Runs one maze level: it parses the level from a text resource, lets the player slide tile by
 * tile with swipes, and toggles colored door groups when the player steps on their switches. Map
 * owns the grid, the player, the doors and the score, and its update check runs after every
 * accepted move. DrawView turns swipes into Player.move calls, a game thread advances slide
 * offsets and frame animations every tick, and a draw thread paints onto a background prerendered
 * when the surface size is known. Progress goes into SharedPreferences as a JSON integer list
 * keyed by level ID, and a finished level records the lowest move count as its high score.
 */
package com.cyrenix.mazinatorfree.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrenix.mazinatorfree.Const;
import com.cyrenix.mazinatorfree.Const.Theme;
import com.cyrenix.mazinatorfree.R;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import static com.cyrenix.mazinatorfree.Const.setBackground;

public class GameActivity extends Activity {


    /**
     * Grid position in tile units; also a vector when passed to add, where each component is -1, 0
     * or 1.
     */
    private class Coord {
        public int x;
        public int y;

        public Coord(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Coord) {
                Coord c = (Coord) o;
                return (c.x == x && c.y == y);
            }
            return false;
        }

        public Coord add(Coord c) {
            return new Coord(this.x + c.x, this.y + c.y);
        }

        @Override
        public int hashCode() {
            // Agrees with equals and serves both as HashMap key in walkMap and as the wall variant
            // seed, e.g. (3, 7) gives 3007.
            return this.x * 1000 + this.y;
        }

        @Override
        public String toString() {
            return "[" + this.x + ", " + this.y + "]";
        }
    }

    /**
     * Anything that occupies a grid cell in walkMap and decides whether the player may enter it.
     */
    private interface Solid {
        public Coord getLoc();

        public boolean walkable();
    }

    /**
     * The player sprite; its location changes at once on a move, while offsetX/offsetY hold how
     * far, in tiles, the drawing still lags behind and shrink to zero over game ticks.
     */
    private class Player extends Animation {
        public float offsetX = 0;
        public float offsetY = 0;
        private Map map;
        private Coord loc;
        private Coord defLoc;
        private Matrix rotationMatrix;
        /**
         * Set false when the level is completed so the dialog cannot be bypassed by further
         * swipes.
         */
        private boolean canMove = true;
        private Coord newLoc;
        private int rotation;

        public Player(Map m, Coord loc) {
            this.map = m;
            this.loc = loc;
            this.defLoc = new Coord(loc.x, loc.y);
            part = 0;
            setAnimTexture(BitmapFactory.decodeResource(getResources(), Theme.playerTexture, options));
            createAnimation();

            rotationMatrix = new Matrix();
            setDefRotation();
        }

        /**
         * Game tick count; only its value modulo 5 matters, to slow the walk frames.
         */
        private int counter;

        public void setDefLoc() {
            loc = defLoc;
            setDefRotation();
        }

        public void setLoc(Coord newl) {
            loc = newl;
        }

        /**
         * Rotates all animation tiles so that they face the given angle.
         *
         * @param dg Rotation, which you want to have.
         */
        private void setRotation(int dg) {
            // The rotation is relative: frames already turned to the current angle are turned by
            // the difference, e.g. going from 90 to 270 applies -180, and then the new angle is
            // remembered.
            if (rotation != dg) {
                rotationMatrix.setRotate(rotation - dg, tileSize / 2, tileSize / 2);
                for (int i = 0; i < tiles.size(); i++) {
                    Bitmap oldB = tiles.get(i);
                    Bitmap newB = Bitmap.createBitmap(tiles.get(i), 0, 0, oldB.getWidth(), oldB.getHeight(), rotationMatrix, true);
                    tiles.set(i, newB);
                }

                rotation = dg;
            }
        }

        /**
         * Function, which updates offset, in order to make walking animation work.
         *
         * @param val Value, with which to decrease the offset.
         */
        public synchronized void updateOffset(float val) {
            // Each axis moves toward zero by val and is clamped at zero so it never overshoots; a
            // positive offset shrinks, a negative one grows.
            if (offsetX > 0) {
                offsetX -= val;
                if (offsetX < 0) {
                    offsetX = 0;
                }
            }
            if (offsetX < 0) {
                offsetX += val;
                if (offsetX > 0) {
                    offsetX = 0;
                }
            }
            if (offsetY > 0) {
                offsetY -= val;
                if (offsetY < 0) {
                    offsetY = 0;
                }
            }
            if (offsetY < 0) {
                offsetY += val;
                if (offsetY > 0) {
                    offsetY = 0;
                }
            }
        }

        /**
         * Sets default rotation based on location and parts of walls surrounding it.
         */
        public void setDefRotation() {
            // Checks run in the order up, down, left, right and each match overrides the previous
            // one, so the player ends up facing the last walkable neighbour; with open cells above
            // and to the right the result is 270.
            if (map.getMap(loc.x, loc.y - 1) == true) {
                setRotation(0);
            }
            if (map.getMap(loc.x, loc.y + 1) == true) {
                setRotation(180);
            }
            if (map.getMap(loc.x - 1, loc.y) == true) {
                setRotation(90);
            }
            if (map.getMap(loc.x + 1, loc.y) == true) {
                setRotation(270);
            }
        }

        /**
         * Moves player, changes look direction and updates map.
         *
         * @param dir A Coord object passed to it. It must contain values between '-1' and '1'.
         */
        public synchronized void move(Coord dir) {
            // Off-grid, wall and closed-door targets are rejected by getMap, and canMove blocks
            // all moves after completion.
            newLoc = loc.add(dir);
            if (map.getMap(newLoc) && canMove) {
                // Marks unsaved progress so saveMap writes on the next pause or exit.
                save = true;
                loc = newLoc;
                // After a step right the offset becomes -1, so the sprite is still drawn on the
                // old cell and then slides to the new one as updateOffset runs.
                offsetX += -dir.x;
                offsetY += -dir.y;

                if (dir.x == 1) {
                    setRotation(270);
                }
                if (dir.x == -1) {
                    setRotation(90);
                }
                if (dir.y == 1) {
                    setRotation(180);
                }
                if (dir.y == -1) {
                    setRotation(0);
                }

                // The vibration length comes from preferences; 0 when vibrations are switched off.
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(vibLen);

                // Must run after loc changes so switches and the finish are checked against the
                // new cell.
                map.update();
            }
        }

        @Override
        public void updateAnimation() {
            // The larger remaining offset tells whether the player is still sliding.
            float animPart = Math.max(Math.abs(offsetX), Math.abs(offsetY));
            counter++;
            // While sliding, the frame advances on every fifth tick and wraps over all parts + 1
            // frames; once the slide ends it returns to frame 0.
            if (animPart > 0 && counter % 5 == 0) {
                part = (part + 1) % (parts + 1);
            }

            if (animPart == 0) {
                part = 0;
            }
        }
    }

    private class Wall implements Solid {
        private Coord loc;

        public Wall(Coord loc) {
            this.loc = loc;
        }

        @Override
        public Coord getLoc() {
            return loc;
        }

        /**
         * Variant choice is delegated to the shared WallFactory and depends only on the location.
         */
        public Bitmap getTexture() {
            return wallFact.getTexture(loc);
        }

        @Override
        public boolean walkable() {
            return false;
        }
    }

    /**
     * Only a location; stepping onto it is detected in Map.update, which toggles the owning
     * DoorSystem.
     */
    private class Switch {
        private Coord loc;

        public Switch(Coord loc) {
            this.loc = loc;
        }
    }

    /**
     * A door is closed while on is true; frame 0 shows it closed and frame parts shows it open.
     */
    private class Door extends Animation implements Solid {
        private Coord loc;
        private boolean on, defOn;

        public Door(Coord c, boolean on) {
            loc = c;
            this.on = on;
            this.defOn = on;
            setAnimTexture(BitmapFactory.decodeResource(getResources(), Theme.doorTexture, options));
            createAnimation();

            // Starts already on the final frame for its state, so no opening animation plays on
            // load.
            if (on) {
                part = 0;
            } else {
                part = parts;
            }
        }

        @Override
        public void updateAnimation() {
            // Steps one frame per game tick toward the frame for the current state, so toggling
            // mid-animation just reverses it.
            if (on) {
                if (part != 0) part--;
            }
            if (!on) {
                if (part != parts) part++;
            }
        }

        public void setDef() {
            on = defOn;
        }

        public void switchDoor() {
            on = !on;
        }

        @Override
        public Coord getLoc() {
            return loc;
        }

        @Override
        public boolean walkable() {
            // Open doors can be walked through, closed ones block like walls.
            return !on;
        }
    }

    /**
     * A group of doors sharing one color; any of its switches toggles every door in the group at
     * once.
     */
    private class DoorSystem {

        private ArrayList<Switch> switches;
        private ArrayList<Door> doors;
        private ColorFilter colorFilter;

        public DoorSystem() {
            switches = new ArrayList<Switch>();
            doors = new ArrayList<Door>();
        }

        /**
         * Flips each door, so doors that started open close and those that started closed open.
         */
        public void switchDoors() {
            for (Door d : doors) {
                d.switchDoor();
            }
        }

        public void setDefDoors() {
            for (Door d : doors) {
                d.setDef();
            }
        }

        public void addDoor(Door d) {
            doors.add(d);
        }

        public void addSwitch(Switch s) {
            switches.add(s);
        }

        public void updateDoors() {
            for (Door d : doors) {
                d.updateAnimation();
            }
        }

        public void setColor(int color) {
            // Multiplies pixel colors by the given color and adds 1, tinting the door and switch
            // drawings of this group.
            colorFilter = new LightingColorFilter(color, 1);
        }
    }

    /**
     * Cuts a horizontal strip texture into square frames whose side equals the strip height.
     */
    private abstract class TileMaker {
        protected Bitmap texture;
        protected int tileSize;
        protected int parts;
        protected ArrayList<Bitmap> tiles;

        protected void setTexture(int id) {
            texture = BitmapFactory.decodeResource(getResources(), id, options);
        }

        protected void setTexture(Bitmap b) {
            texture = b;
        }

        protected void createTiles() {
            tiles = new ArrayList<Bitmap>();

            // For a 192x64 strip this gives a tile size of 64, parts = 2 and three tiles.
            tileSize = texture.getHeight();

            parts = (texture.getWidth() / tileSize - 1);

            tiles = new ArrayList<Bitmap>();
            for (int i = 0; i < parts + 1; i++) {
                tiles.add(Bitmap.createBitmap(texture, tileSize * i, 0, tileSize, tileSize));
            }
        }

        /**
         * Replaces each frame with a tileS square copy without filtering; tileSize keeps the
         * source value.
         */
        public void resize(int tileS) {
            for (int i = 0; i < tiles.size(); i++) {
                tiles.set(i, Bitmap.createScaledBitmap(tiles.get(i), tileS, tileS, false));
            }
        }
    }

    /**
     * Adds a current frame index to the tile list; subclasses decide how updateAnimation moves it
     * per game tick.
     */
    private abstract class Animation extends TileMaker {
        protected int part;

        public abstract void updateAnimation();

        public Bitmap getTexture() {
            return tiles.get(part);
        }

        protected void createAnimation() {
            createTiles();
        }

        public void setAnimTexture(Bitmap animTexture) {
            setTexture(animTexture);
        }
    }

    /**
     * Holds everything about the loaded level; levelID keys both the save and the high score, and
     * score counts switch activations.
     */
    private class Map {
        public String levelID;
        public int width, height, score;
        public ArrayList<Wall> wallList;
        public ArrayList<DoorSystem> doorList;
        /**
         * Only walls and doors are stored; a cell missing from this map is open floor.
         */
        private HashMap<Coord, Solid> walkMap;
        public Player player;
        public Coord finish;

        public Map(int id, List<Integer> state) {
            this(id);

            // With no state passed in, a save from an earlier session is looked up under the level
            // ID and decoded from JSON.
            if (state == null && savePrefs.contains(levelID)) {
                String levelString = savePrefs.getString(levelID, null);
                Type stateType = new TypeToken<List<Integer>>() {
                }.getType();
                state = gson.fromJson(levelString, stateType);
            }

            // Restored state overwrites score, player location and door states set up by the
            // private constructor.
            if (state != null) {
                showToast(getString(R.string.tst_game_restored));
                loadState(state);
            }
        }

        private Map(int id) {
            this.wallList = new ArrayList<Wall>();
            this.doorList = new ArrayList<DoorSystem>();
            InputStream is = getResources().openRawResource(R.raw.levelpack01);
            Scanner s = new Scanner(is);
            int i, j;
            // each level takes two lines in the level pack
            for (i = 0; i < id; i++) {
                s.nextLine();
                s.nextLine();
            }

            // Skips the first line of the chosen level; its tokens are read from the next line.
            s.nextLine();

            // The data line holds the level ID, width and height, then width times height cell
            // codes row by row, then the door systems.
            levelID = s.next();
            width = Integer.parseInt(s.next());
            height = Integer.parseInt(s.next());

            walkMap = new HashMap<Coord, Solid>();
            for (j = 0; j < height; j++) {
                for (i = 0; i < width; i++) {
                    // -2 marks the finish, -1 the player start and 1 a wall; any other code leaves
                    // open floor.
                    switch (Integer.parseInt(s.next())) {
                        case -2:
                            finish = new Coord(i, j);
                            break;
                        case -1:
                            player = new Player(this, new Coord(i, j));
                            break;
                        case 1:
                            Wall w = new Wall(new Coord(i, j));
                            wallList.add(w);
                            walkMap.put(w.getLoc(), w);
                            break;
                    }
                }
            }

            // Colors are handed out in order, one per door system, so a level needs no more
            // systems than the array has entries.
            Iterator<Integer> colorIt = Arrays.asList(Const.Theme.Doorcolors).iterator();
            int doorSystems = Integer.parseInt(s.next());
            for (i = 0; i < doorSystems; i++) {
                DoorSystem newDS = new DoorSystem();
                newDS.setColor(colorIt.next());
                int doors = Integer.parseInt(s.next());
                for (j = 0; j < doors; j++) {
                    // Each door is given as x, y and a status where 0 means closed, then the
                    // switch count and their x, y pairs follow.
                    Coord doorCoord = new Coord(Integer.parseInt(s.next()), Integer.parseInt(s.next()));
                    boolean on = false; // read open/close status
                    if (Integer.parseInt(s.next()) == 0) on = true;

                    Door d = new Door(doorCoord, on);
                    newDS.addDoor(d);
                    walkMap.put(d.getLoc(), d);
                }
                int switches = Integer.parseInt(s.next());
                for (j = 0; j < switches; j++) {
                    Coord switchCoord = new Coord(Integer.parseInt(s.next()), Integer.parseInt(s.next()));
                    newDS.addSwitch(new Switch(switchCoord));
                }

                doorList.add(newDS);
            }
            // Walls and doors after the start tile are known only now.
            player.setDefRotation();

            // When no tokens remain after this level it is the last one, which hides the
            // next-level button later.
            last = ! s.hasNext(); // if there is no next level
            s.close();

            // Runs the switch and finish check once for the start cell.
            this.update();
        }

        /**
         * Layout is score, player x, player y, then one 0/1 per door in door-system order; e.g.
         * [4, 2, 3, 1, 0] is four moves, player at (2, 3), first door closed, second open.
         */
        public ArrayList<Integer> getState() {
            ArrayList<Integer> state = new ArrayList<Integer>();

            state.add(score);
            state.add(player.loc.x);
            state.add(player.loc.y);

            for (DoorSystem ds : doorList) {
                for (Door d : ds.doors) {
                    state.add(d.on ? 1 : 0);
                }
            }

            return state;
        }

        /**
         * Reads in the same order getState writes, so the level file must have the same door count
         * as when the state was saved.
         */
        public void loadState(List<Integer> state) {
            Iterator<Integer> it = state.iterator();

            this.score = it.next();

            this.player.setLoc(new Coord(it.next(), it.next()));

            for (DoorSystem ds : doorList) {
                for (Door d : ds.doors) {
                    d.on = it.next() == 1;
                }
            }
        }

        /**
         * Deletes the save first so a pause right after restart cannot restore the old progress.
         */
        public void restart() {
            deleteSave();

            for (DoorSystem ds : doorList) {
                ds.setDefDoors();
            }
            player.setDefLoc();
            player.canMove = true;
            this.score = 0;
            this.update();
        }

        public boolean getMap(Coord c) {
            // Cells outside the grid always count as blocked.
            if (c.x >= 0 && c.y >= 0 && c.x <= width - 1 && c.y <= height - 1) {
                if (walkMap.containsKey(c) == false) return true;
                return walkMap.get(c).walkable();
            } else {
                return false;
            }
        }

        public boolean getMap(int x, int y) {
            return this.getMap(new Coord(x, y));
        }

        /**
         * Every switch under the player toggles its group and adds one to the score, then reaching
         * the finish ends the level.
         */
        public void update() {
            for (DoorSystem ds : doorList) {
                for (Switch s : ds.switches) {
                    if (player.loc.equals(s.loc)) {
                        ds.switchDoors();
                        score++;
                    }
                }
            }
            if (player.loc.equals(finish)) {
                onLevelCompleted();
            }
        }

        private void onLevelCompleted() {
            // Stops further moves before the dialog opens.
            player.canMove = false;

            final Dialog dialog = new Dialog(GameActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.diag_level_cplt);
            // Not cancellable, so back cannot return to a finished level.
            dialog.setCancelable(false); // can't exit this dialog!

            View d = dialog.findViewById(R.id.dialogLayout);
            setBackground(d, getResources().getDrawable(Theme.dialogBg));

            final Button bNext = (Button) dialog.findViewById(R.id.button_next_level);
            Button bMenu = (Button) dialog.findViewById(R.id.button_main_menu);
            setBackground(bMenu, getResources().getDrawable(Theme.dialogButton));
            setBackground(bNext, getResources().getDrawable(Theme.dialogButton));
            bMenu.setTextColor(getResources().getColor(Theme.dialogText));
            bNext.setTextColor(getResources().getColor(Theme.dialogText));
            TextView tvFinished = (TextView) dialog.findViewById(R.id.textView1);
            TextView tvHighScore = (TextView) dialog.findViewById(R.id.textView2);
            tvFinished.setTextColor(getResources().getColor(Theme.dialogText));
            tvHighScore.setTextColor(getResources().getColor(Theme.dialogText));

            // On the last level the next button, its spacer and the score text are hidden.
            if (last) {
                tvFinished.setText(getString(R.string.mazinator_finish));
                dialog.findViewById(R.id.vFiller).setVisibility(View.GONE);
                bNext.setVisibility(View.GONE);
                tvHighScore.setVisibility(View.GONE);
            }

        /*
        *   	Compares actual score in memory against saved one.
		*   	If actual score is lowest save it.
		*/
            final SharedPreferences scores = getSharedPreferences("highScores", Activity.MODE_PRIVATE);
            int highscore = scores.getInt(levelID, 0);
            // A stored 0 is read as no record; a lower score replaces the high score, e.g. stored
            // 7 and score 5 saves 5.
            if (highscore == 0 || score < highscore) {
                highscore = score;
                scores.edit().putInt(levelID, highscore).commit();

                tvHighScore.setText(getString(R.string.new_hs) + " " + highscore);
            } else {
                tvHighScore.setText(getString(R.string.new_s) + " " + score + "\nHighscore: " + highscore);
            }

            bMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish(); // ends activity, so it will "return" to menu
                }
            });
            bNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relaunches this activity with the next level index in the same bundle format
                    // onCreate reads.
                    Intent intent = new Intent(GameActivity.this, GameActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("selectedLevel", level + 1);
                    intent.putExtra("gameAct", b);
                    startActivity(intent);

                    dialog.dismiss();
                    finish(); // ends game activity
                }
            });

            // The finished level's save is removed so reopening it starts fresh.
            deleteSave();

            dialog.show();
        }
    }

    /**
     * Frames of the border strip drawn around the map; top and bottom edges share frame 0.
     */
    private class Borders extends TileMaker {
        private static final int WALL_T = 0,
                WALL_B = 0,
                WALL_L = 3,
                WALL_R = 4,
                CORNER_T_R = 1,
                CORNER_T_L = 2,
                CORNER_B_R = 5,
                CORNER_B_L = 6;

        public Borders(int tex) {
            setTexture(tex);
            createTiles();
        }

        public Bitmap getTex(int tex) {
            return tiles.get(tex);
        }
    }

    /**
     * Picks a wall variant per location from the wall strip, seeding the generator with the
     * location hash so each wall keeps its look across redraws.
     */
    private class WallFactory extends TileMaker {

        private int tile;
        private Random rand;

        public WallFactory() {
            rand = new Random();

            setTexture(Theme.wallTexture);
            createTiles();
        }

        public Bitmap getTexture(Coord loc) {
            rand.setSeed(loc.hashCode());
            int r = rand.nextInt(100);

            // With two frames, r from 41 to 99 gives frame 0 and 0 to 40 frame 1; with three, 0 to
            // 45 gives 0, 46 to 75 gives 1 and 76 to 99 gives 2; other counts always use frame 0.
            if (parts == 1) {
                if (r > 40) {
                    tile = 0;
                } else {
                    tile = 1;
                }
            } else if (parts == 2) {
                tile = 0;
                if (r > 45) tile = 1;
                if (r > 75) tile = 2;
            } else {
                tile = 0;
            }

            return tiles.get(tile);
        }
    }

    /**
     * The game surface; static parts are painted once into backgroundB on size change, and dynamic
     * parts are painted every frame by DrawThread.
     */
    private class DrawView extends SurfaceView implements SurfaceHolder.Callback {
        private DrawThread drawThread;
        private GameThread gameThread;
        private Paint paint;
        private float xOffset, yOffset;
        private Bitmap switchB, finishB, floorB, backgroundEB, backgroundB, hudB;
        private Bitmap[] floorBs;
        private Random r;
        private Borders b;
        private float xHUDOffset;
        private int tileS;
        private float width, height;

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Threads start only once the surface exists, since the draw loop locks its canvas.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            drawThread = new DrawThread(getHolder(), this);
            gameThread = new GameThread();

            drawThread.setRunning(true);
            gameThread.setRunning(true);
            drawThread.start();
            gameThread.start();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Both threads are told to stop and then joined, retrying after interruptions until
            // each has finished, so none touches the surface after it is gone.
            boolean retry = true;
            drawThread.setRunning(false);
            gameThread.setRunning(false);
            boolean retry2 = true;
            while (retry || retry2) {
                try {
                    gameThread.join();
                    retry2 = false;
                } catch (InterruptedException e) {
                }
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Bitmaps are decoded at source size here and scaled in onSizeChanged once the tile size
         * is known.
         */
        public DrawView(Context context) {
            super(context);
            getHolder().addCallback(this);

            this.paint = new Paint();

            switchB = BitmapFactory.decodeResource(getResources(), Theme.switchTexture, options);
            finishB = BitmapFactory.decodeResource(getResources(), Theme.finishTexture, options);
            floorB = BitmapFactory.decodeResource(getResources(), Theme.floorTexture, options);
            backgroundEB = BitmapFactory.decodeResource(getResources(), Theme.background, options);
            hudB = BitmapFactory.decodeResource(getResources(), Theme.HUDTexture, options);
            floorBs = new Bitmap[4];
            r = new Random();

            b = new Borders(Theme.bordersTexture);

            tileS = floorB.getHeight();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.BLACK);

            paint.setColor(Color.WHITE);
            paint.setAntiAlias(false);

            // The background already contains borders, floor, walls, switches, HUD and finish;
            // only doors, player and HUD text are drawn over it.
            canvas.drawBitmap(backgroundB, 0, 0, paint);
            // Each group's tint is set before its doors so doors match their switches.
            for (DoorSystem ds : map.doorList) {
                paint.setColorFilter(ds.colorFilter);
                for (Door d : ds.doors) {
                    canvas.drawBitmap(d.getTexture(), xOffset + d.loc.x * tileS, yOffset + d.loc.y * tileS, paint);
                }
            }

            paint.setColorFilter(null);
            // Offsets are fractions of a tile, so the sprite is drawn between cells while sliding.
            canvas.drawBitmap(map.player.getTexture(), xOffset + (map.player.loc.x + map.player.offsetX) * tileS, yOffset + (map.player.loc.y + map.player.offsetY) * tileS, null);


            // Text height scales with the HUD bar height, 37 pixels for every 64.
            paint.setTextSize((hudB.getHeight() * 37 / 64)); //37px for 64px height
            paint.setColor(getResources().getColor(Theme.dialogText));
            paint.setAlpha(255);
            paint.setTextAlign(Align.LEFT);
            paint.setAntiAlias(true);
            paint.setTextAlign(Align.CENTER);
            // Horizontal positions are fractions of the 392-unit-wide HUD image, placing the level
            // and move counts over their panels.
            canvas.drawText("Level " + (level + 1), xHUDOffset + (hudB.getWidth() * 105 / 392), height * 55 / 800, paint);
            canvas.drawText("Moves:" + map.score, (width / 2) - hudB.getWidth() / 2 + (hudB.getWidth() * 288 / 392), height * 55 / 800, paint);

            paint.setAntiAlias(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            width = w;
            height = h;
            // The tile fits both at least 10 columns plus one border across the width and rows
            // plus two borders in the lower 91% of the height; e.g. 720x1280 with an 8x12 map
            // gives min(65, 83) = 65.
            tileS = Math.min((int) (width / (Math.max(map.width, 10) + 1)), (int) (height / 100.0f * 91.0f / (map.height + 2)));
            // Capped at 96 pixels, then rounded down to an even number, so 65 becomes 64.
            tileS = Math.min(tileS, 96);
            tileS = (tileS / 2) * 2;
            // Centres the grid horizontally; 720 wide with 8 tiles of 64 gives 104.
            xOffset = (width - map.width * tileS) / 2;
            // Centres the grid in the lower 91% below the 9% HUD strip; 1280 high with 12 rows of
            // 64 gives 198.4 + 115.2 = 313.6.
            yOffset = (height / 100.0f * 91.0f - map.height * tileS) / 2 + height / 100.0f * 9.0f;

            // Must run before the background is painted, which uses the scaled bitmaps.
            scaleBitmaps();

            int i, rot = 0;
            Matrix m = new Matrix();
            // Builds the four 90-degree rotations of the floor tile to vary the floor.
            for (i = 0; i < 4; i++) {

                m.setRotate(rot, floorB.getWidth() / 2, floorB.getHeight() / 2);

                floorBs[i] = Bitmap.createBitmap(floorB, 0, 0, floorB.getWidth(), floorB.getHeight(), m, true);

                rot += 90;
            }


            // A mutable copy is needed to draw on, and the unscaled-once source stays for the next
            // resize.
            backgroundB = backgroundEB.copy(Config.RGB_565, true);

            Canvas canvas = new Canvas(backgroundB);
            // Border frames sit one tile outside the grid on every side, with corners at the four
            // diagonals.
            for (i = 0; i < map.width; i++) {
                canvas.drawBitmap(b.getTex(Borders.WALL_T), xOffset + tileS * i, yOffset - tileS, paint);
                canvas.drawBitmap(b.getTex(Borders.WALL_B), xOffset + tileS * i, yOffset + map.height * tileS, paint);
            }
            for (i = 0; i < map.height; i++) {
                canvas.drawBitmap(b.getTex(Borders.WALL_L), xOffset - tileS, yOffset + tileS * i, paint);
                canvas.drawBitmap(b.getTex(Borders.WALL_R), xOffset + map.width * tileS, yOffset + tileS * i, paint);
            }
            canvas.drawBitmap(b.getTex(Borders.CORNER_T_L), xOffset - tileS, yOffset - tileS, paint);
            canvas.drawBitmap(b.getTex(Borders.CORNER_T_R), xOffset + map.width * tileS, yOffset - tileS, paint);
            canvas.drawBitmap(b.getTex(Borders.CORNER_B_R), xOffset + map.width * tileS, yOffset + map.height * tileS, paint);
            canvas.drawBitmap(b.getTex(Borders.CORNER_B_L), xOffset - tileS, yOffset + map.height * tileS, paint);

            // Seeding with the level index gives each level the same floor pattern on every
            // redraw.
            r.setSeed(level);
            for (i = 0; i < map.width; i++) {
                for (int j = 0; j < map.height; j++) {
                    canvas.drawBitmap(floorBs[r.nextInt(4)], xOffset + tileS * i, yOffset + tileS * j, paint);
                }
            }

            // Walls, then switches, are painted over the floor so they cover it.
            for (Wall wall : map.wallList) {
                canvas.drawBitmap(wall.getTexture(), xOffset + wall.getLoc().x * tileS, yOffset + wall.getLoc().y * tileS, paint);
            }

            for (DoorSystem ds : map.doorList) {
                paint.setColorFilter(ds.colorFilter);
                for (Switch s : ds.switches) {
                    canvas.drawBitmap(switchB, xOffset + s.loc.x * tileS, yOffset + s.loc.y * tileS, paint);
                }
            }

            paint.setColorFilter(null);


            // The HUD is centred and kept for onDraw to position the text.
            xHUDOffset = (width / 2) - hudB.getWidth() / 2;
            canvas.drawBitmap(hudB, xHUDOffset, (height / 100.0f * 1), paint);

            canvas.drawBitmap(finishB, xOffset + map.finish.x * tileS, yOffset + map.finish.y * tileS, paint);

            super.onSizeChanged(w, h, oldw, oldh);
        }

        private void scaleBitmaps() {
            // Scaling starts from the current bitmaps, so a later size change scales already
            // scaled copies.
            finishB = Bitmap.createScaledBitmap(finishB, tileS, tileS, false);
            switchB = Bitmap.createScaledBitmap(switchB, tileS, tileS, false);
            floorB = Bitmap.createScaledBitmap(floorB, tileS, tileS, false);
            backgroundEB = Bitmap.createScaledBitmap(backgroundEB, (int) width, (int) height, false);
            hudB = Bitmap.createScaledBitmap(hudB, (int) (width / 100.0f * 98.0f), (int) (height / 100.0f * 8.0f), false);

            // Doors, walls, player and borders own their own frame lists and scale them in place.
            for (DoorSystem ds : map.doorList) {
                for (Door d : ds.doors) {
                    d.resize(tileS);
                }
            }
            wallFact.resize(tileS);
            map.player.resize(tileS);
            b.resize(tileS);
        }

        private double x1, y1;

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = 0;

            // Touch down sets the swipe anchor; moves are measured from it.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = e.getX();
                y1 = e.getY();
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                double x2 = e.getX();
                double y2 = e.getY();

                // A step fires once the drag exceeds one tile, half a tile on tablets, times the
                // sensitivity; e.g. 64-pixel tiles at sensitivity 1 need more than 64 pixels on a
                // phone.
                if (Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) > ((isTablet) ? (tileS / 2) : (tileS)) * Const.Values.contSensit) {
                    // The dominant axis wins; ±2 encodes horizontal and ±1 vertical, negative
                    // being left or up.
                    if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                        if (x2 - x1 > 0) {
                            action = 2;
                        } else {
                            action = -2;
                        }
                    } else {
                        if (y1 - y2 > 0) {
                            action = -1;
                        } else {
                            action = 1;
                        }
                    }

                    // Moving the anchor to the current point lets one continued drag trigger
                    // further steps.
                    x1 = x2;
                    y1 = y2;
                }
            }

            // Ignores swipes while more than half a tile of slide remains.
            if (Math.abs(map.player.offsetX) + Math.abs(map.player.offsetY) > 0.5) action = 0;

            // Blocks turning onto the other axis until the current slide has fully finished.
            if ((action == 1 || action == -1) && map.player.offsetX != 0) action = 0;
            if ((action == 2 || action == -2) && map.player.offsetY != 0) action = 0;

            // ±2 halves to a unit x step, and ±1 is used directly as the y step.
            if (Math.abs(action) == 2) {
                map.player.move(new Coord(action / 2, 0));
            } else if (Math.abs(action) == 1) {
                map.player.move(new Coord(0, action));
            }

            return true;
        }
    }

    /**
     * Repaints as fast as the surface hands out canvases, with no frame limit of its own.
     */
    private class DrawThread extends Thread {
        private SurfaceHolder surfaceHolder;
        private DrawView drawView;
        private volatile boolean run = false;

        public DrawThread(SurfaceHolder surfaceHolder, DrawView drawView) {
            this.surfaceHolder = surfaceHolder;
            this.drawView = drawView;
        }

        public void setRunning(boolean run) {
            this.run = run;
        }

        @Override
        public void run() {
            Canvas c;
            while (run) {
                c = null;
                try {
                    c = surfaceHolder.lockCanvas();
                    // Drawing holds the holder lock while the canvas is locked.
                    synchronized (surfaceHolder) {
                        if (c != null) drawView.onDraw(c);
                    }
                } finally {
                    // The canvas is posted even if drawing throws, so the surface is never left
                    // locked.
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     * Advances all animation on a fixed tick, separate from drawing and touch.
     */
    private class GameThread extends Thread {
        private volatile boolean run;
        /**
         * The tick target is speed - 15, i.e. 25 ms; the loop sleeps for whatever remains after
         * the update.
         */
        private final int speed = 40;
        private long time;

        public void setRunning(boolean run) {
            this.run = run;
        }

        @Override
        public void run() {
            // Each tick slides the player by the configured speed, steps its walk frame and moves
            // every door one frame.
            while (run) {
                time = System.currentTimeMillis();
                map.player.updateOffset(Const.Values.playerSpeed);
                map.player.updateAnimation();

                for (DoorSystem ds : map.doorList) {
                    ds.updateDoors();
                }

                try {

                    long dif = System.currentTimeMillis() - time;
                    if (dif < speed - 15) {
                        Thread.sleep((speed - 15) - dif);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }


    /**
     * Zero-based level index; the HUD shows level + 1 and the next-level button passes level + 1.
     */
    private int level;
    private WallFactory wallFact;
    private Map map;
    /**
     * True when the level pack has no level after this one.
     */
    private boolean last;
    private BitmapFactory.Options options;
    private boolean isTablet;
    private SharedPreferences prefPrefs;
    private int vibLen;
    private SharedPreferences savePrefs;
    private Gson gson;
    /**
     * Set by a move or a restored bundle state, cleared after saving or deleting; saveMap writes
     * only while it is set.
     */
    private boolean save = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared decode options for every bitmap in the game, using 16-bit RGB_565 pixels.
        options = new BitmapFactory.Options();
        options.inDither = false;                  //Disable Dithering mode
        options.inJustDecodeBounds = false;        //If set to true, the decoder
        //will return null (no bitmap), but
        //the out... fields will still be
        //set, allowing the caller to query
        //the bitmap without having to
        //allocate the memory for its pixels.
        options.inSampleSize = 1;                  //Sample size
        options.mCancel = false;                   //Cancel decode
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // The launching intent must carry a bundle under "gameAct" holding "selectedLevel".
        Bundle b = getIntent().getExtras().getBundle("gameAct");

        level = b.getInt("selectedLevel");

        // Later checks override earlier ones, so a level past hellStart uses the hell theme even
        // though it also passes forestStart.
        Const.Theme.setGameTheme(Const.Theme.WINTER_THEME);
        if (level > Const.Values.forestStart) Const.Theme.setGameTheme(Const.Theme.FORREST_THEME);
        if (level > Const.Values.hellStart) Const.Theme.setGameTheme(Const.Theme.HELL_THEME);

        gson = new Gson();
        // Must follow the theme choice, since the factory, the map and the view decode themed
        // textures.
        wallFact = new WallFactory();

        prefPrefs = getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        vibLen = prefPrefs.getInt("vibLen", 15);

        savePrefs = getSharedPreferences("saves", Activity.MODE_PRIVATE);

        // A state saved by onSaveInstanceState is restored and marked unsaved so the next pause
        // writes it to preferences.
        if (savedInstanceState != null && savedInstanceState.containsKey("mapstate")) {
            save = true;
            map = new Map(level, savedInstanceState.getIntegerArrayList("mapstate"));
        } else map = new Map(level, null);

        // The map must exist before the view is added, since onSizeChanged reads its size and
        // lists.
        setContentView(new DrawView(this));

        showTutorial();
    }

    @Override
    public void onBackPressed() {
        showOptionsDialog();
    }

    /**
     * Shows a short toast centred on screen, restyled with the theme's dialog background and text
     * color.
     */
    private void showToast(String t) {
        Toast toast = Toast.makeText(this, t, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        View view = toast.getView();
        setBackground(view, getResources().getDrawable(Theme.dialogBg));
        TextView tv = (TextView) view.findViewById(android.R.id.message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        tv.setGravity(Gravity.CENTER);
        tv.setShadowLayer(0, 0, 0, 0);
        tv.setTextColor(getResources().getColor(Theme.dialogText));
        toast.show();
    }

    private void showTutorial() {
        // if not shown before
        if (!prefPrefs.getBoolean("tutorialShown", false)) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            View diagView = getLayoutInflater().inflate(R.layout.diag_tutorial, null);
            dialog.setContentView(diagView);

            View bStart = diagView.findViewById(R.id.bStart);
            bStart.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    prefPrefs.edit().putBoolean("tutorialShown", true).commit();
                }
            });

            dialog.show();
        }
    }

    /**
     * Back opens this menu instead of leaving; restart needs two taps and exit saves before
     * finishing.
     */
    private void showOptionsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View diagView = getLayoutInflater().inflate(R.layout.diag_level_menu, null);

        final Button bVib = (Button) diagView.findViewById(R.id.bVib);

        dialog.setContentView(diagView);

        dialog.setCancelable(true);

        setBackground(diagView, getResources().getDrawable(Theme.dialogBg));
        setBackground(bVib, getResources().getDrawable(Theme.dialogButton));
        bVib.setTextColor(getResources().getColor(Theme.dialogText));

        // sets string with vibrations status
        bVib.setText("Vibrations " + ((vibLen == 15) ? "ON" : "OFF"));

        dialog.findViewById(R.id.bRR).setOnClickListener(new OnClickListener() {
            // Counts taps on restart, so the first only shows a confirmation toast and the second
            // restarts.
            int rrCount = 0;

            @Override
            public void onClick(View v) {
                if (rrCount++ == 0) {
                    showToast(getString(R.string.tst_restart_conf));
                } else {
                    dialog.dismiss();
                    map.restart();
                }
            }
        });
        dialog.findViewById(R.id.bExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Progress is saved before finish so the level can be resumed later.
                saveMap();
                finish();
            }
        });

        // if phone doesn't support vibration, "disables" button
        if (!((Vibrator) getSystemService(VIBRATOR_SERVICE)).hasVibrator()) {
            bVib.setVisibility(View.GONE);
        }

        bVib.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration is either 15 ms or 0; the toggle is stored for later sessions.
                vibLen = (vibLen == 15) ? 0 : 15;

                bVib.setText("Vibrations " + ((vibLen == 15) ? "ON" : "OFF"));

                prefPrefs.edit().putInt("vibLen", vibLen).commit();
            }
        });

        dialog.show();
    }

    @Override
    protected void onPause() {
        // Saves on every pause, which also covers leaving the app without the menu.
        saveMap();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same integer list used for saves so a recreated activity can restore it.
        outState.putIntegerArrayList("mapstate", map.getState());
        super.onSaveInstanceState(outState);
    }

    private void saveMap() {
        // Writes only when unsaved progress exists, storing the state as JSON under the level ID.
        if (save) {
            Log.i(TAG, "Saving game");

            String levelString = gson.toJson(map.getState(), new TypeToken<List<Integer>>() {
            }.getType());
            savePrefs.edit().putString(map.levelID, levelString).commit();

            save = false;
        }
    }

    private void deleteSave() {
        Log.i(TAG, "Deleting save");

        // Removes this level's entry and clears the flag so a following pause does not write it
        // back.
        savePrefs.edit().remove(map.levelID).commit();

        save = false;
    }

    private static final String TAG = GameActivity.class.getCanonicalName();
}
