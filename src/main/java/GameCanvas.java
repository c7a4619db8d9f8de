/*
 * Runs the game on one thread: run() loads the first images and music, then loops once per frame,
 * applying Game.pressedKey to the current Game.screen and forcing a synchronous repaint that
 * paint() dispatches on the same screen number. Keys arrive asynchronously: keyPressed turns
 * device codes into Game.pressedKey and keyReleased clears it, so screens that do not clear the
 * key themselves repeat its action every frame while it is held. hideNotify switches to screen 15
 * and records where to return. When the loop ends, through the exit menu item or an exception,
 * GameMidlet.shutdown() is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable 
{
  /**
   * Loop condition for run(); setting it false lets the current frame finish and then leads to
   * GameMidlet.shutdown().
   */
  public static boolean running = true;
  public static boolean dirty = true;
  public static Runtime runtime;
  public static Font defaultFont;
  static{
	  defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }
  
  /**
   * Frame counter for the timed screens 20 and 21; each resets it to 0 once it reaches 15.
   */
  public static long stateTicks;
  public static long frameEndTime;
  public static long frameDelay = 100; //desired time for each frame in milliseconds
  public static long frameStartTime;
  private static byte hiddenScreen; // the screen the pause screen goes back to
  
  public GameCanvas() 
  {
    setFullScreenMode(true);
    runtime = Runtime.getRuntime();
  }
  
	public void hideNotify() {
	    // MIDlet is sent to the background: stop the music and show the pause screen
		if (!Hero.musicMuted) {
			Hero.stopMusic(0);
		}
		// Records the screen only when not already paused, so a second hide while paused does not
		// make the pause screen return to itself.
		if (Game.screen != 15) hiddenScreen = Game.screen;
	     Game.screen = 15;
	}
	
  /**
   * Runs on the UI thread, apart from run(); it only stores the key, which run() consumes on its
   * next frame.
   */
  public void keyPressed(final int key) 
  {
    dirty = true;
    
    // Map device key codes onto the codes the screens handle
    switch (Math.abs(key)) 
    {
      // Codes are matched by absolute value, so 1 and -1 both become KEY_NUM2; in the same way 2,
      // 5, 6 and 20 become KEY_NUM4, KEY_NUM6, KEY_NUM8 and KEY_NUM5.
      case 1:
      case Canvas.KEY_NUM2:
    	  Game.pressedKey = Canvas.KEY_NUM2;
          break;
      case 2:
      case Canvas.KEY_NUM4:
    	  Game.pressedKey = Canvas.KEY_NUM4;
          break;
      case 5:
      case Canvas.KEY_NUM6:
      	  Game.pressedKey = Canvas.KEY_NUM6;
          break;
      case 6:
      case Canvas.KEY_NUM8:
    	  Game.pressedKey = Canvas.KEY_NUM8;
          break;
      case 20:
      case Canvas.KEY_NUM5:
    	  Game.pressedKey = Canvas.KEY_NUM5;
          break;
      // Codes 21 and 22 pass through unchanged, and the screens handle them as keys distinct from
      // the number keys.
      case 21:
    	  Game.pressedKey = 21;
    	  break;
      case 22:
    	  Game.pressedKey = 22;
    	  break;
      case Canvas.KEY_NUM1:
    	  Game.pressedKey = Canvas.KEY_NUM1;
    	  break;
      case Canvas.KEY_NUM3:
    	  Game.pressedKey = Canvas.KEY_NUM3;
      	  break;
      // Any other key leaves Game.pressedKey at its previous value.
      default:
        break;
    } 
  }

  /**
   * Clearing the key here is what ends held-key actions on screens that never reset
   * Game.pressedKey, such as movement on screen 2; Game.shopMessage is set to 1 on every release.
   */
  public void keyReleased(final int key) 
  {
    Game.pressedKey = 0;
    Game.shopMessage = 1; 
  }
  
  /**
   * Called through serviceRepaints() from the game thread; screens 11 and 16 share one text
   * painter, and 20 and 21 share one painter.
   */
  public void paint(final Graphics graphics) {
    // An exception while painting is printed and dropped, so one failed frame does not stop the
    // loop in run().
    try{
    graphics.setFont(defaultFont);

    // Draw the current screen
    switch(Game.screen){
      case 1:
    	  Game.paintCursor(graphics);
    	  break;
      case 2:
    	  // The sort comes before paintSprites so sprites are drawn in the order of their Y
    	  // values.
    	  Game.sortSpritesByY();
    	  Game.paintMapWrapped(graphics);
    	  Game.paintSprites(graphics);
    	  Game.paintTileLayer(graphics, 0xff0000, 16, null);
    	  Game.loadStoryPage();
    	  break;
      case 3: 
    	  Game.paintCombat(graphics);
    	  break;
      // Draws the same map layers as screen 2, without the sort and story step, with the dialog on
      // top.
      case 4:
    	  Game.paintMapWrapped(graphics);
    	  Game.paintSprites(graphics);
    	  Game.paintTileLayer(graphics, 0xff0000, 16, null);
    	  Game.paintDialog(graphics);
    	  break;
      case 5:
    	  Game.paintWin(graphics);
    	  break;
      case 6:
    	  Game.paintShop(graphics);
    	  break;
      case 7:
    	  Game.paintStatus(graphics);
    	  break;
      case 8:
    	  Game.paintGameOver(graphics, (byte) 1);
    	  break;
      case 9:
    	  Game.paintTextPage(graphics);
    	  break;
      case 10:
    	  Game.paintGameOver(graphics, (byte) 2);
    	  break;
      case 11:
    	  Game.paintWrappedText(graphics);
    	  break;
      case 12:
    	  Game.paintChapterTitle(graphics);
    	  break;
      case 13:
    	  Game.paintTransition(graphics);
    	  break;
      case 14:
    	  Game.paintMainMenu(graphics);
    	  break;
      case 15:
    	  Game.paintPause(graphics);
    	  break;
      case 16:
    	  Game.paintWrappedText(graphics);
    	  break;
      case 17:
    	  Game.paintHitEffect(graphics);
    	  break;
      case 18:
    	  Game.paintLevelUp(graphics);
    	  break;
      case 19:
    	  Game.paintLoading(graphics);
    	  break;
      case 20:
      case 21:
    	  Game.paintFlash(graphics);
    	  break;
      case 22:
    	  Game.paintSoundOption(graphics);
    	  break;
      case 23:
    	  Game.paintSaved(graphics);
    	  break;
      default:
        break;
    }
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Each iteration applies one key to the current screen, repaints, then pads the frame out to
   * frameDelay; any exception leaves the loop and falls through to shutdown.
   */
  public void run() 
  {
  	try {
        long lastRuntime;
        stateTicks = 0;
        
        Game.loadImages((byte) 20, 0);
        Hero.initMusic();
        
        while (running) //thread loop
        {
        	frameStartTime = System.currentTimeMillis();
          // Handle input for the current screen
          switch (Game.screen) {
            case 1:
          	  // On screen 1, code 21 and KEY_NUM5 both select the item under Game.menuCursor,
          	  // while KEY_NUM2 and KEY_NUM8 move the cursor.
          	  switch (Game.pressedKey) {
	              case 21:
	              case Canvas.KEY_NUM5:
	                // Select a menu item
	                switch (Game.menuCursor) {
	                  case 0:
	                    Game.storyFlag = 1;
	                    Game.textY = 88;
	                    Game.pageLines = Hero.storyIntroLines();
	                    Game.loadImages((byte) 11, 0);
	                    break;
	                  case 1:
	                    Hero.loadGame();
	                    break;
	                  case 2:
                        Game.screen = 22;
                        break;
	                  case 3:
	                    Game.pageLines = null;
	                    Game.loadImages((byte) 9, 0);
	                    break;
	                  case 4:
	                    Game.textY = 88;
	                    Game.pageLines = Hero.helpLines();
	                    Game.loadImages((byte) 16, 0);
	                    break;
	                  case 5: // Exit
                        // Clearing running ends the loop after this frame's repaint and sleep, and
                        // run() then calls GameMidlet.shutdown().
                        Hero.stopMusic(0);
                        running = false;
	                    break;
	                  default:
	                    break;
	                }
	                break;
  	            case Canvas.KEY_NUM2:
  	              Game.moveCursor((byte)1);
  	              break;
  	            case Canvas.KEY_NUM8:
  	              Game.moveCursor((byte)2);
  	              break;
  	            default:
  	              break;
  	          }
  	          Game.pressedKey = 0;
                break;
            case 2:
            	// Only code 21 clears Game.pressedKey here, so a held direction key calls
            	// moveSprite on every frame until keyReleased clears it; enemies update every
            	// frame, key or not.
            	switch (Game.pressedKey){
                case 21:
                  Game.menuCursor = 0;
                  Game.screen = 14;
                  Game.pressedKey = 0;
                  break;
                case Canvas.KEY_NUM1:
                  Game.openItemsShop();
                  break;
  			    case Canvas.KEY_NUM2:
                  Game.player.moveSprite(1);
                  break;
                case Canvas.KEY_NUM3:
	                // Setting returnScreen lets the status screen 7 come back here on code 22.
	                Game.returnScreen = 2;
	                Game.screen = 7;
	                break;
	  	        case Canvas.KEY_NUM4:
                  Game.player.moveSprite(3);
                  break;
                case Canvas.KEY_NUM6:
                  Game.player.moveSprite(2);
                  break;
                case Canvas.KEY_NUM8:
                  Game.player.moveSprite(0);
                  break;
                default:
                  break;
            	}
            	Game.updateEnemies();
                break;
            case 3:
              switch (Game.pressedKey){
                case Canvas.KEY_NUM3:
                  // The status screen opens from combat only while Game.combatPhase is 0.
                  if (Game.combatPhase == 0){
                    Game.returnScreen = 3;
                    Game.screen = 7;
                  }
                  break;
              case Canvas.KEY_NUM4:
            	  Game.handleMenuKey((byte)1);
                break;
              case Canvas.KEY_NUM5:
            	  Game.handleMenuKey((byte)3); 
                break;
              case Canvas.KEY_NUM6:
            	  Game.handleMenuKey((byte)2); 
                break;
              default:
                break;
                }
                // Combat advances every frame, after the key has been applied.
                Game.updateCombat();
                Game.pressedKey = 0;
                break;
            case 4:
              switch (Game.pressedKey){
                case Canvas.KEY_NUM2:
                  Game.scrollDialog((byte)1);
                  break;
                case Canvas.KEY_NUM5:
                  Game.nextPage();
                  break;
                case Canvas.KEY_NUM8:
                  Game.scrollDialog((byte)2);
                  break;
                default:
                  break;
                }
              Game.pressedKey = 0;
                break;
          // This screen does not clear Game.pressedKey, so if the screen is still 5 on the next
          // frame, a still-held 22 calls nextChapter again.
          case 5:
            switch (Game.pressedKey) {
              case 22:
                Game.nextChapter();
	            break;
	          default:
	            break;
	        }
        	break;
        case 6:
          switch (Game.pressedKey){
            case 21:
            	Game.useItem((byte)2);
            	break;
            case 22:
            	// Leaving the shop empties Game.hint and returns to whichever screen last set
            	// Game.returnScreen.
            	Game.hint = "";
            	Game.screen = Game.returnScreen;
            	break;
            case Canvas.KEY_NUM2:
              Game.scrollItems((byte)1);
              break;
            case Canvas.KEY_NUM5:
            	Game.useItem((byte)1);
            	break;
            case Canvas.KEY_NUM8:
              Game.scrollItems((byte)2);
              break;
            default:
              break;
          }
          Game.pressedKey = 0; // reset
          if (Game.pressedKey != 0){
        	  dirty = true;
          }
          break;
        case 7:
          switch (Game.pressedKey) {
            case 22:
              Game.screen = Game.returnScreen; // Back to the previous screen
              break;
            default:
              break;
          }
          Game.pressedKey = 0; // reset
          break;
          case 8:
              switch (Game.pressedKey) {
  	          case 22:
  	          	Game.menuCursor = 0;
  	            Game.loadImages((byte) 1, 0);
  	            break;
  	          default:
  	            break;
  	        }
  	        Game.pressedKey = 0;
  	        break;
          // Keys are not cleared on this screen, so holding a scroll key scrolls one step per
          // frame.
          case 9:
            switch (Game.pressedKey){
                case 22:
                  Game.loadImages((byte) 1, 0);
                  break;
                case Canvas.KEY_NUM2:
                  Game.scrollPage((byte)1);
                  break;
                case Canvas.KEY_NUM8:
                  Game.scrollPage((byte)2);
                  break;
                default:
                  break;
            }
            break;
          case 10:
              switch (Game.pressedKey) {
  	          case 22:
  	          	// Unlike screen 8, which puts the menu cursor on 0, this puts it on 4 before
  	          	// reloading image set 1.
  	          	Game.menuCursor = 4;
  	            Game.loadImages((byte) 1, 0);
  	            break;
  	          default:
  	            break;
  	        }
  	        break;
          case 11:
        	switch (Game.pressedKey) {
	          case 22:
	            Game.atTop = false;
	            break;
	          default:
	            break;
	        }
        	// Runs every frame whatever the key; code 22 only clears Game.atTop first.
        	Game.scrollUpOrReset();
        	break;
        case 14:
	      switch (Game.pressedKey) {
              case 21:
              case Canvas.KEY_NUM5:
	          switch (Game.menuCursor) {
	            case 0:
	              Game.screen = 2;
	              break;
	            case 1: // Save
	              Hero.saveGame();
	              break;
	            case 2: // Quit
	              // Quitting drops the player and puts the cursor on item 5 before reloading image
	              // set 1.
	              Game.player = null;
	              Game.menuCursor = 5;
	              Game.loadImages((byte) 1, 0);
	              break;
	            default:
	              break;
	          }
	          break;
	          case Canvas.KEY_NUM2:
	            Game.moveSelection((byte)1);
	            break;
	          case Canvas.KEY_NUM8:
	            Game.moveSelection((byte)2);
	            break;
	          default:
	            break;
	      }
	      Game.pressedKey = 0;
              break;
        case 15:
        	switch (Game.pressedKey) {
	          case 22:
	            // Resuming restarts music only when it is not muted, matching the stop in
	            // hideNotify, and returns to the screen hideNotify recorded.
	            if (!Hero.musicMuted) {
	              Hero.playMusic(0, -1);
	            }
	            Game.screen = hiddenScreen;
	            break;
	          default:
	            break;
	        }
        	Game.pressedKey = 0; // reset
        	break;
          case 16:
            switch (Game.pressedKey){
      		    case 22:
      		      Game.loadImages((byte) 1, 0);
      		      Game.pressedKey = 0;
      		      Game.pageLines = null;
      		      break;
                case Canvas.KEY_NUM2:
                	Game.scrollTextByKey(8);
                	break;
                case Canvas.KEY_NUM8:
                	Game.scrollTextByKey(2);
                	break;
                default:
                	break;
            }
            break;
          case 17:
              switch (Game.pressedKey){
                case Canvas.KEY_NUM2:
                  Game.scrollDialog((byte)1);
                  break;
                case Canvas.KEY_NUM5:
                  Game.nextPage();
                  break;
                case Canvas.KEY_NUM8:
                  Game.scrollDialog((byte)2);
                  break;
                default:
                  break;
                }
              Game.pressedKey = 0;
                break;
          // At the default frameDelay of 100 ms, 15 ticks last about 1.5 seconds before moving to
          // screen 21, which counts another 15.
          case 20:
        	  stateTicks++;
        	  if (stateTicks >= 15) {
            	  Game.screen = 21;
            	  stateTicks = 0;
              }
              break;
          case 21:
        	  stateTicks++;
        	  if (stateTicks >= 15) {
            	  // After the second count, image set 1 is loaded and music starts unmuted
            	  // whatever the earlier mute setting.
            	  Game.loadImages((byte) 1, 0);
            	  stateTicks = 0;
                  Hero.playMusic(0, -1);
                  Hero.musicMuted = false;
              }
              break;
          case 22:
        	  switch (Game.pressedKey) {
        	  // Code 21 toggles music: when muted it plays and unmutes, otherwise it stops and
        	  // mutes; the break inside the if keeps the two branches apart.
        	  case 21:
        		  if (Hero.musicMuted) {
        			  Hero.playMusic(0, -1);
        			  Hero.musicMuted = false;
        			  break;
        		  }
        		  Hero.stopMusic(0);
        		  Hero.musicMuted = true;
        		  break;
        	  case 22:
        		  Game.screen = 1;
        		  break;
        	  default:
        		  break;
        	  }
        	  Game.pressedKey = 0;
        	  break;
          case 23:
        	  switch (Game.pressedKey) {
        	  case Canvas.KEY_NUM5:
        		  Game.screen = 14;
        		  break;
        	  default:
        		  break;
        	  }
        	  Game.pressedKey = 0;
        	  break;
          default:
            break;
          }
        // Requests the canvas to paint itself asap.
        repaint();
        // causes a repaint to be executed immediately
        serviceRepaints();
        // Example: a 30 ms frame with frameDelay 100 sleeps 70 ms; a frame of 100 ms or more skips
        // the sleep, so neither frameDelay nor Game.message is reset on that frame.
        frameEndTime = System.currentTimeMillis();
        lastRuntime = frameEndTime - frameStartTime;
        if (lastRuntime < frameDelay){
	    Thread.sleep(frameDelay - lastRuntime);
		frameDelay = 100;
	    // Reset the displayed message to empty.
		Game.message = "";
	}
        }
  	} catch (Exception e) {
      e.printStackTrace();
    }
  	// Reached after the loop ends normally or through an exception, so the MIDlet is torn down in
  	// both cases.
  	GameMidlet.shutdown();
 }
 

}
