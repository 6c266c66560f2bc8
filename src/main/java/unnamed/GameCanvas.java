/*
 * Runs the game's frame loop as a state machine: state 0 is the splash and loading screen, 1 a
 * battle, 2 the EnemyFactory menu screens, 3 the GameMenu, and 4 the end-of-game panel. paint must
 * run once before update can initialise, because paint sets started and update does its first-run
 * setup (fonts, options, language) only after that. Each later update advances time, key edges,
 * layout and the current state, then plays any queued sound. Key presses and pointer taps go
 * through dispatchKeys, which feeds both the four-key cheat sequence and the menus; touch regions
 * turn taps into key masks. Options, saved progress and score tables are kept in records 0 to 3,
 * with integers stored as four little-endian bytes.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.media.Manager;

public final class GameCanvas  implements ResourceMappings, GameListener
{
  /**
   * Menu driven while in state 3; dispatchKeys also hands it keys in state 2.
   */
  private GameMenu menu;
  private boolean pendingStateChange = false;
  private SoundPlayer sound;
  /**
   * Set by restartMusic and consumed on the next battle frame, which resumes music if sound is on;
   * applySoundToggle clears it when sound is turned off.
   */
  private boolean soundPending;
  /**
   * Set by preloadSounds to 1, or else 5, when that sound has data; queueSound lets this id and id
   * 0 through outside battle.
   */
  private static int defaultSound = -1;
  private GameMidlet canvas;
  /**
   * Two fonts built on first run: index 0 from resource 0 with image 1, index 1 from resource 2
   * with image 3.
   */
  private Object[] fonts;
  /**
   * Scratch buffer shared by drawTextIdAnchored, drawTextIdCentered and the text refresh methods;
   * each call overwrites it.
   */
  private TextBuffer textBuffer;
  /**
   * True while the screen is wider than tall; update then skips all state logic and paint shows
   * the wrapped message instead.
   */
  private boolean paused;
  private TextBuffer landscapeText;
  private short[] landscapeLines;
  /**
   * Set by the constructor and by setSize; update acts on it only after the first run and once
   * loadStep is past 2.
   */
  private boolean needsLayout;
  /**
   * Current state, 0 to 4, changed only through setState.
   */
  private int state;
  /**
   * Integer read from resource 4 on first run and passed to the EnemyFactory constructor in load
   * step 2.
   */
  private int startFocus;
  private int width;
  private int height;
  /**
   * Current row of table 0 in ImageBank; columns hold image, duration, prompt flag, colour, menu
   * jump and wait-for-load flag.
   */
  private int splashRow;
  /**
   * Milliseconds spent on the current splash row, reset by nextSplashRow.
   */
  private int splashTime;
  private BattleScreen level;
  public EnemyFactory hud;
  /**
   * The 11-byte record 0: [0] language, [1] sound on, [2] compared against level indexes to unlock
   * items, [7..9] hud settings, [10] one bit per confirmation already shown.
   */
  private byte[] options;
  private boolean loaded = false;
  /**
   * Previous and current frame times; their difference is the frame length used by elapsedMillis.
   */
  private long lastTimeMillis;
  private long currentTimeMillis;
  private int frameCount;
  /**
   * Interrupt overlay with scrolling text; while set, no state logic runs and any key dismisses
   * it.
   */
  private boolean showingSplash;
  /**
   * Set when interrupt(true) opens the in-game menu; drawTitle then blinks text 23 instead of the
   * logo.
   */
  private boolean showingMessage;
  /**
   * Position and per-frame step of the moving divider drawn by drawScrollBars.
   */
  private int popupX;
  private int popupStep;
  /**
   * Pixel width of text 23, used so each scrolling copy fully leaves the screen before wrapping.
   */
  private int scrollRange;
  /**
   * While true, isKeyPressed, isKeyHeld and consumeKeyPress all report nothing; it is cleared only
   * after a state tick has run.
   */
  private boolean inputBlocked;
  // Four key masks per cheat, then whether the cheat is a toggle
  private static final int[][] CHEAT_CODES = new int[][] {
    { 512, 128, 128, 4096, 1 },    //fps
    { 128, 128, 128, 256, 0 },    //broad
    { 128, 128, 128, 512, 0 },    //bomb
    { 128, 128, 128, 1024, 0 },    //laser
    { 8192, 128, 16384, 16384, 1 },  //god mode
    { 2048, 1024, 1024, 128, 1 },    //infinite ammo
    { 256, 1024, 1024, 16384, 1 },    //infinite lives
    { 256, 128, 128, 256, 0 },    //boss fot
    { 256, 128, 128, 512, 0 },    //boss ping pong
    { 256, 128, 128, 1024, 0 },    //boss quloetus
    { 256, 128, 128, 128, 0 },    //boss off
    { 512, 128, 128, 256, 1 },    //all levels
    { 512, 128, 128, 1024, 0 }    //game designer
  };
  /**
   * Popup text per cheat, indexed like CHEAT_CODES; names ending in ": " get ON or OFF appended
   * for toggles.
   */
  private static final TextBuffer[] CHEAT_NAMES = new TextBuffer[] {
    new TextBuffer( "FPS: " ),
    new TextBuffer( "BROAD" ),
    new TextBuffer( "BOMB" ),
    new TextBuffer( "LASER" ),
    new TextBuffer( "GOD MODE: " ),
    new TextBuffer( "INFINITE AMMO: " ),
    new TextBuffer( "INFINITE LIVES: " ),
    new TextBuffer( "BOSS FOT" ),
    new TextBuffer( "BOSS PING PONG" ),
    new TextBuffer( "BOSS QULOETUS" ),
    new TextBuffer( "BOSS OFF" ),
    new TextBuffer( "ALL LEVELS: " ),
    new TextBuffer( "GAME-DESIGNER" )
  };
  /**
   * One bit per cheat index; toggles flip their bit and the boss cheats set or clear bit 10
   * through setCheatFlag.
   */
  private int cheatFlags;
  /**
   * cheatInput holds the four keys after the start key; cheatProgress is -1 when idle and counts 0
   * to 4 while collecting; cheatTime marks when the sequence started.
   */
  private int[] cheatInput;
  private long cheatTime;
  private int cheatProgress;
  /**
   * FPS meter state: fpsAccum counts the current second, fpsValue is the running average (-1 right
   * after enabling), fpsTime starts the current second.
   */
  private int fpsAccum;
  private int fpsValue;
  private long fpsTime;
  private TextBuffer fpsText;
  /**
   * Byte buffers of records 2 and 3, kept so saveScores and saveModeScores reuse them when the
   * count is unchanged.
   */
  private byte[] scoreBytes;
  private byte[] modeScoreBytes;
  /**
   * Item ids of the challenge entries; updateMenuItems enables the same range 66 to 70 on menu 8.
   */
  private static final int[] CHALLENGE_ITEMS = new int[] {
    66, 67, 68, 69, 70
  };
  private TextBuffer popupText;
  /**
   * Milliseconds left for the popup band; paint counts it down by the frame length.
   */
  private int popupTimer;
  /**
   * Id of the sound waiting to play, or -1; queueSound only replaces it with a higher id.
   */
  private int queuedSound;
  /**
   * Earliest time the queued sound may start; playing a sound pushes it to at least 500 ms later.
   */
  private long soundEndTime;
  /**
   * Animated height of the end-of-game panel in state 4; the chosen action runs once it has shrunk
   * to 0.
   */
  private int panelHeight;
  /**
   * Panel score line built once per entry into state 4; setState(4) resets it to null.
   */
  private TextBuffer scoreText;
  /**
   * Last constructed canvas; the static clipReset reads its size.
   */
  public static GameCanvas instance;
  /**
   * Next load stage to run; 11 marks the last stage, after which it reaches 12 and the progress
   * bar shows loadStep out of 11.
   */
  private int loadStep = 0;
  /**
   * Negative language-check result kept from first run; nextSplashRow turns it into a record for
   * hud screen 26 and resets it to 0.
   */
  private int pendingValue;
  /**
   * End panel state: menuChoice picks the action, menuActive is 1 while open and -1 while closing,
   * menuInit stops setState(4) checking records twice in one game.
   */
  private int menuChoice;
  private int menuActive;
  private int menuInit;
  /**
   * Bit number set in options[10] when command 28 confirms the screen opened by showConfirm.
   */
  private int pendingOption;
  /**
   * firstRun stays true until update has done its setup; started becomes true on the first paint.
   */
  private boolean firstRun = true;
  private boolean started;
  /**
   * Up to 10 touch rectangles, each {x1, y1, x2, y2, key mask, hit flag}; only the first
   * regionCount are tested.
   */
  private int[][] touchRegions;
  private int regionCount;
  /**
   * keysHeld and keysReleased collect touch input between frames; update folds them into
   * keysPressed and copies the old value into keysPrev.
   */
  private int keysPrev;
  private int keysHeld;
  private int keysReleased;
  private int keysPressed;
  private boolean pointerDown;
  /**
   * Last pointer position, or (-1,-1) after release; it stays null until first-run setup, so
   * pointer events before that are ignored.
   */
  private Point touchArea;
  /**
   * The 6-byte record 1: byte 0 level index, bytes 1 to 4 score, byte 5 lives.
   */
  private byte[] progressBytes;
  /**
   * True when a saved game was restored in load step 9; command 11 restarts from it.
   */
  private boolean resumeAvailable;
  private TextBuffer resultText;

  /**
   * Canvas size defaults to 360x640 until first-run setup reads the real size, and needsLayout
   * starts true so the orientation check runs once loading allows it.
   */
  public GameCanvas( GameMidlet canvas )
  {
    instance = this;
    this.canvas = canvas;
    this.cheatInput = new int[4];
    this.cheatProgress = -1;
    this.textBuffer = new TextBuffer( "" );
    this.fpsText = new TextBuffer( 50, 1 );
    this.width = 360;
    this.height = 640;
    this.queuedSound = -1;
    this.needsLayout = true;
  }

  /**
   * Runs one load stage per call, called once per frame in state 0 until loaded is set. The order
   * matters: stage 4 uses the fonts from first-run setup, stage 5 needs the hud from stage 2 and
   * the options, and stage 9 needs the level from stage 8.
   */
  private void loadStage( int step )
  {
    switch( step )
    {
      case 0:
        ensureResource( 1 );
        ensureResource( 2 );
        break;
      case 1:
        this.sound = SoundPlayer.getInstance();
        this.sound.setListener( this );
        this.sound.init();
        this.sound.setVolume( 100 );
        this.preloadSounds();
        break;
      case 2:
        this.hud = new EnemyFactory( this, this.startFocus );
        this.hud.init();
        this.hud.setTransition( 600 );
        break;
      case 3:
        Point.initPool( 100 );
        break;
      case 4:
        // Menu slots 0, 1 and 2 get font 1, slots 3 and 4 get font 0.
        this.menu = new GameMenu( this.canvas.getWidth(), this.canvas.getHeight() );
        this.menu.load( PackedResourceStream.readAll( 5 ) );
        Object[] menuFonts = new Object[5];
        menuFonts[0] = this.fonts[1];
        menuFonts[2] = this.fonts[1];
        menuFonts[3] = this.fonts[0];
        menuFonts[4] = this.fonts[0];
        menuFonts[1] = this.fonts[1];
        this.menu.setFonts( menuFonts );
        this.sendMoreGamesState();
        break;
      case 5:
        // A missing record clears the table; otherwise its length divided by 4 gives the score
        // count, so 40 bytes give 10 scores.
        this.scoreBytes = Resources.loadRecord( 2 );
        if( this.scoreBytes == null )
          this.hud.clearScores();
        else
        {
          int[] scores = new int[this.scoreBytes.length / 4];
          unpackInts( this.scoreBytes, scores );
          this.hud.setScores( scores );
        }
        this.modeScoreBytes = Resources.loadRecord( 3 );
        if( this.modeScoreBytes == null )
          this.hud.setModeScores( HudFlags.RECORD_FORMATS, CHALLENGE_ITEMS, null );
        else
        {
          int[] modeScores = new int[this.modeScoreBytes.length / 4];
          unpackInts( this.modeScoreBytes, modeScores );
          this.hud.setModeScores( HudFlags.RECORD_FORMATS, CHALLENGE_ITEMS, modeScores );
        }
        // Saved settings 7 to 9 go back into the hud's settings 0 to 2, the reverse of commands 14
        // and 24.
        this.hud.setSetting( 0, this.options[7] );
        this.hud.setSetting( 1, this.options[8] );
        this.hud.setSetting( 2, this.options[9] );
        break;
      case 6:
        preloadSprites();
        break;
      case 7:
        GameCore.init( 0 );
        break;
      case 8:
        this.level = new BattleScreen( this );
        this.level.init();
        break;
      case 9:
        this.progressBytes = Resources.loadRecord( 1 );
        // Only a record of exactly 6 bytes restores the level, score and lives and enables the
        // resume item; anything else gets a zeroed buffer for saveLevelState to fill.
        if (this.progressBytes != null && this.progressBytes.length == 6) {
            this.level.loadLevel(this.progressBytes[0]);
            this.level.score=readInt(this.progressBytes,1);
            this.level.setLives(this.progressBytes[5]);
            this.sendResumeFlag(true);
            this.hud.setFocus(24);
            this.resumeAvailable = true;
        } else {
            this.progressBytes=new byte[6];
        }
        break;
      case 10:
        for (int A = 0; A < 54; A++){
            int B = A;
            if(54 != SPRITE_INFO.length) throw new IllegalArgumentException("IResourceMappings.SPRITE_COUNT != SPRITE_INFO.length");
            if(B < 54){
                if(SPRITES[B] == null){
                    // The low 10 bits of SPRITE_INFO hold the image id; the size fields are ORed
                    // in only for sprites loaded here.
                    SPRITES[B] = ImageBank.getImage(SPRITE_INFO[B]&0x3FF);
                    if(SPRITES[B]!=null){
                        // width in bits 8..16, frame height in bits 17..25, frame count in the top bits
                        SPRITE_INFO[B] |= SPRITES[B].image.getWidth() << 8;
                        // Example: an image 64 pixels high whose top bits give 4 frames stores 16
                        // as frame height, which getSpriteHeight reads back.
                        SPRITE_INFO[B] |= (SPRITES[B].image.getHeight()/(SPRITE_INFO[B]>>>26)) << 17;
                    }
                }
                if(SPRITES[B] == null) new StringBuffer().append("E>Loading sprite ").append(B).toString();
            }
        }
        break;
      case 11:
        PackedResourceStream.closeCached();
        System.gc();

        // Marks loading done, so state 0 stops calling loadStage and keyPressed starts accepting
        // keys.
        this.loaded = true;
        break;
    }
    this.loadStep++;
  }

  private static void preloadSprites()
  {
    for( int i = 22; i < 80; i++ ) ImageBank.getImage( i );
  }

  /**
   * Loads the raw bytes once from the resource id in the top byte of RAW_INFO and caches them in
   * RAW_DATA.
   */
  public final byte[] getSoundBytes( int id ) 
  {
    if( RAW_DATA[id] == null )
    {
      int resId = RAW_INFO[id] >>> 24;
      RAW_DATA[id] = ImageBank.getBytes( resId );
    }
    return RAW_DATA[id];
  }

  private int elapsedMillis()
  {
    // Frame length in ms; it is 0 on the first timed frame because lastTimeMillis is then set
    // equal to now.
    return( int )( this.currentTimeMillis - this.lastTimeMillis );
  }

  public final int getTick()
  {
    return this.frameCount;
  }

  /**
   * Enables item 9 of screen 0 when the menu has games, unless the platform property turns it off.
   */
  private void sendMoreGamesState()
  {
    boolean moreGamesOn = this.menu.hasGames();
    // The platform property MG_Impl set to "off" turns the "more games" item off.
    if( "off".equals( SDKMIDlet.a( "MG_Impl" ) ) ) moreGamesOn = false;
    this.hud.setItemEnabled( 0, 9, moreGamesOn ? 1 : 0 );
  }

  /**
   * Advances one frame; see the overview for the order of steps.
   */
  public final void update( long now )
  {
    if( this.firstRun ) {
      if( this.started ) {
        // Marks both times unset, so the first timed frame gets an elapsed time of 0.
        this.currentTimeMillis = this.lastTimeMillis = -1L;
        this.width = this.canvas.getWidth();
        this.height = this.canvas.getHeight();
        this.touchRegions = new int[10][6];
        this.touchArea = new Point();
        this.regionCount = 0;
        this.keysPressed = 0;
        this.keysPrev = 0;
        this.startFocus = Resources.toInt( PackedResourceStream.readAll( 4 ) );
        try {
          this.fonts = new Object[2];
          byte[] bs = PackedResourceStream.readAll( 0 );
          this.fonts[0] = Resources.createFont( ImageBank.getImage( 1 ), bs );
          bs = PackedResourceStream.readAll( 2 );
          this.fonts[1] = Resources.createFont( ImageBank.getImage( 3 ), bs );
        }
        catch( Exception e ) {
          new StringBuffer().append( "E>Failed at font loading: " ).append( e ).toString();
        }
        boolean required = false;
        this.options = Resources.loadRecord( 0 );
        // Only an 11-byte record is accepted; otherwise defaults are built and the language is
        // forced to -1 below.
        if( this.options != null && this.options.length == 11 ) {
          new StringBuffer().append( "I> Options loaded: " ).append( this.options.length ).append( " bytes" ).toString();
        } else {
          required = true;
          this.options = new byte[11];
          this.resetOptions();
        }
        // With no saved options the language is passed as -1. A negative result is kept in
        // pendingValue and turned into hud screen 26 by nextSplashRow.
        byte language = required ? -1 : this.options[0];
        int nextStage;
        if( ( nextStage = Resources.checkLanguage( language ) ) < 0 ) {
          this.pendingValue = nextStage;
        } else {
          Resources.setLanguage( nextStage );
        }
        this.setState( 0 );
        this.firstRun = false;
      }
      return;
    }

    // On the first timed frame the previous time becomes now; afterwards it is the last frame's
    // time.
    this.lastTimeMillis = ( this.lastTimeMillis == -1L
      ? now
      : this.currentTimeMillis );
    this.currentTimeMillis = now;
    if( this.hasCheat( 0 ) ) {
      // fpsAccum counts frames in 1/1024 units over one second
      if( this.currentTimeMillis - this.fpsTime > 1000L ) {
        // Example: 30 frames in a second give fpsAccum 30720; with a previous value of 29696 the
        // new average is 30208, which shows as whole 29 with a fraction part.
        this.fpsValue = this.fpsValue == -1 ? this.fpsAccum : ( this.fpsValue + this.fpsAccum ) / 2;
        this.fpsAccum = 0;
        this.fpsTime = this.currentTimeMillis;
      } else {
        this.fpsAccum += 1024;
      }
    }

    // Taps pressed since the last frame are added and released ones removed; since
    // onPointerReleased sets keysReleased to -1, a release clears every touch key.
    this.keysPrev = this.keysPressed;
    this.keysPressed |= this.keysHeld;
    this.keysPressed &= ~this.keysReleased;
    this.keysHeld = this.keysReleased = 0;
    // Waits until loadStep is past 2 so that the sound player and hud used by interrupt exist.
    if( this.needsLayout && ( !this.firstRun && this.loadStep > 2 ) ) {
      this.needsLayout = false;
      if( this.width > this.height ) {
        this.paused = true;
        if( this.sound != null ) {
          this.sound.stop();
        }
        this.setFont( 0 );
        this.landscapeText = Resources.loadString( 89, this.landscapeText );
        // The message is wrapped to the screen width minus 4 pixels, and paint centres it.
        this.landscapeLines = Resources.wrapText( this.landscapeText, null, this.width - 4, ( short )'|' );
      } else {
        if( this.paused ) {
          // Returning to portrait shows the interrupt overlay, so play resumes only after a key.
          this.interrupt( false );
        }
        this.paused = false;
      }
    }

    if( this.showingSplash ) {
      // Keeps input blocked through the overlay, so the key that dismisses it is not also seen by
      // state logic on the next frame.
      this.inputBlocked = true;
    } else if( !this.paused ) {
      ++this.frameCount;
      this.updateCheats();
      switch( this.state ) {
        case 0:
          if( !this.loaded ) {
            this.loadStage( this.loadStep );
          }
          // While loading, the splash stops at the second-to-last row until the load stages
          // finish.
          if( !this.loaded && this.splashRow >= ImageBank.getRowCount( 0 ) - 1 ) {
            break;
          }
          this.splashTime += this.elapsedMillis();
          boolean nextRow = false;
          int timeBeforeNext;
          // Column 1 is the row duration in ms; 0 or less means the row never times out on its
          // own.
          if( ( timeBeforeNext = ImageBank.getValue( 0, this.splashRow, 1 ) ) > 0 ) {
            nextRow = this.splashTime > timeBeforeNext;
          }
          if( ImageBank.getValue( 0, this.splashRow, 5 ) == 1 && !this.loaded ) {
            nextRow = false;
          }
          // The row also advances on a press of mask 4112 or a tap, but only when column 2 allows
          // it and loading has reached stage 11.
          if( !nextRow && ( this.loadStep < 11 || ImageBank.getValue( 0, this.splashRow, 2 ) == 0
            || !this.isKeyPressed( 4112 ) && !this.consumeKeyPress() ) ) {
            break;
          }
          this.nextSplashRow();
          break;
        case 1:
          try {
            BattleScreen battle = this.level;
            // The flag set by updateOverlay makes the battle skip exactly one frame after the
            // overlay closes.
            if( battle.paused ) {
              battle.paused = false;
              break;
            }
            GameCanvas game;
            // Restarts music on the first battle frame after restartMusic, then clears the queue
            // so a stale effect does not follow.
            if( ( game = battle.game ).soundPending ) {
              game.soundPending = false;
              if( game.options[1] != 0 ) {
                game.sound.resume( 0 );
                game.soundEndTime = 0L;
              }
              game.soundEndTime = System.currentTimeMillis();
              game.queuedSound = -1;
            }
            battle.elapsedTicks += battle.frameStep;
            ++battle.blinkTick;
            battle.flashTimer -= battle.frameStep;
            // When the combo timer runs out with an open combo, blink, pieces and combo reset once
            // and the timer stays at 0.
            if( battle.comboTimer > 0 ) {
              battle.comboTimer -= battle.frameStep;
            } else if( battle.comboTimer <= 0 && battle.comboOpen > 0 ) {
              battle.comboTimer = 0;
              battle.resetBlink();
              battle.resetPieces();
              battle.resetCombo();
            }
            if( battle.bannerTimer > 0 ) {
              battle.bannerTimer -= battle.frameStep;
            }

            // Each new press of mask 160 flips fireHeld, so firing latches on and off.
            if( battle.game.isKeyPressed( 160 ) ) {
              battle.fireHeld = !battle.fireHeld;
            }

            // Mode 0 counts timer down by 70 per frame and switches to mode 1 once it goes
            // negative.
            if( battle.screenMode == 0 ) {
              battle.timer -= 70;
              battle.moveCursor();
              battle.updateHits();
              if( battle.timer < 0 ) {
                battle.setMode( 1 );
              }
            }

            if( battle.screenMode == 1 ) {
              battle.moveCursor();
              battle.updateHits();
            }

            // Mode 2 counts timer up and after 11 frames returns to mode 0 if lives remain, or
            // goes to mode 3.
            if( battle.screenMode == 2 ) {
              ++battle.timer;
              battle.tickExplosion();
              battle.updateBeams();
              if( battle.timer > 10 ) {
                if( battle.lifeCount > 0 ) {
                  battle.setMode( 0 );
                } else {
                  battle.setMode( 3 );
                }
              }
            }

            // In mode 4 the first press before levelTick 30 only skips ahead to 30; a later press
            // loads the next level, or after level index 14 ends the game in state 4.
            if( battle.screenMode == 4 && ( battle.game.isKeyPressed( 4112 ) || battle.game.consumeKeyPress() ) ) {
              if( battle.levelTick < 30 ) {
                battle.levelTick = 30;
              } else if( battle.levelIndex == 14 ) {
                battle.game.setState( 4 );
              } else {
                battle.loadLevel( battle.levelIndex + 1 );
                battle.startLevel();
              }
            }
            battle.updateWeapon();

            // Kinds 0, 2 and 3 move the target down 1050 per frame until y passes 10000, which
            // ends the mode; kind 1 only counts laserTicks.
            if( battle.modeActive ) {
              switch( battle.modeKind ) {
                case 0:
                case 2:
                case 3:
                  if( battle.targetPos.y > 10000 ) {
                    battle.modeActive = false;
                  } else {
                    battle.targetPos.y += 1050;
                  }
                  break;
                case 1:
                  battle.laserTicks++;
                  break;
              }
            }
            if( battle.activeEvent != null ) {
              battle.activeEvent.advance( battle.frameStep );
            }
            if( battle.hudFlags != null ) {
              battle.hudFlags.update( battle.frameStep );
              // A finished and won challenge goes through command 12 to state 4.
              if( battle.hudFlags.isFinished() && battle.hudFlags.isWon() ) {
                battle.game.handleCommand( 12 );
              }
            }
            battle.fireFormations( battle.frameStep );
            battle.moveFormations( battle.frameStep );
            battle.updateDebris( 70 );
            battle.updateSweep( battle.frameStep );
            battle.updateEnemies( 70 );
            battle.updatePuffs();
            GameCore.tick();
            // Shots and puffs are checked only in mode 1, formations in modes 0 and 1, and
            // triggers only while lives remain.
            if( battle.screenMode == 1 ) {
              battle.updateShots();
              battle.checkPuffs();
            }

            if( battle.screenMode == 1
              || battle.screenMode == 0 ) {
              battle.updateFormations();
            }

            if( battle.lifeCount > 0 ) {
              battle.runTriggers();
            }
          } catch( Exception e ) {
            e.printStackTrace();
          }
          break;
        case 2:
          GameCore.animate( true );
          this.hud.update();
          if( this.pendingStateChange ) {
            this.sendMoreGamesState();
            this.pendingStateChange = false;
          }
          break;
        case 3:
          if( this.menu.isRunning() ) {
            GameCore.animate( true );
            this.menu.update();
          } else {
            // When the GameMenu stops running, control returns to the hud screens.
            this.setState( 2 );
          }
          break;
        case 4:
          GameCore.tick();
          // Mask 4144 picks retry and mask 524352 picks the menu; these are the same masks as the
          // two corner touch regions added in state 1.
          if( this.isKeyPressed( 4144 ) ) {
            this.menuChoice = 0;
            this.menuActive = -1;
          } else if( this.isKeyPressed( 524352 ) ) {
            this.menuChoice = 1;
            this.menuActive = -1;
          }
          // The action waits until paint has shrunk the panel to 0, then runs once because
          // menuChoice is consumed with the state change.
          if( this.menuActive == -1 && this.panelHeight <= 0 ) {
            switch( this.menuChoice ) {
              case 0:
                this.handleCommand( 15 );
                break;
              case 1:
                this.hud.clearHistory();
                this.hud.selectItem( 0, true );
                this.setState( 2 );
                this.hud.showScreen( -1, -1, 0, 0 );
                if( this.level.hudFlags != null ) {
                  this.hud.setFocus( 60 );
                } else {
                  this.hud.setFocus( 8 );
                }
                break;
            }
          }
          break;
      }

      this.inputBlocked = false;
    }

    // The queued sound starts only after the previous one's end time has passed.
    if( this.queuedSound >= 0 && this.soundEndTime < System.currentTimeMillis() ) {
      try {
        this.sound.playSound( this.queuedSound );
        // low 24 bits hold the sound length in milliseconds
        int length = 16777215 & RAW_INFO[this.queuedSound];
        // The end time is at least 500 ms away: a length of 1200 gives now+1200, a length of 200
        // gives now+500.
        this.soundEndTime = System.currentTimeMillis() + Math.max( 500, length << 10 >> 10 );
        new StringBuffer()
          .append( "I>Playing sound " ).append( this.queuedSound )
          .toString();
        this.queuedSound = -1;
      } catch( Exception e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Draws the current frame. Until first-run setup is done it only sets started, blanks the screen
   * and draws the progress bar; afterwards the overlay or landscape message replaces the state
   * drawing, and the popup and FPS text are drawn on top.
   */
  public final void paint( Graphics gfx )
  {
    if( this.started && !this.firstRun ) {
      Resources.setGraphics( gfx );
      gfx.setClip( 0, 0, this.width, this.height );
      if( this.showingSplash ) {
        int centerY = this.height >> 1;
        this.setFont( 0 );
        int bannerH = ( Resources.getFontHeight() << 1 );
        int ay = centerY - ( bannerH >> 1 );
        gfx.setColor( 399396 );
        gfx.fillRect( 0, 0, this.width, this.height );
        gfx.setColor( 0 );
        gfx.fillRect( 0, ay, this.width, bannerH );
        this.drawScrollBars( gfx, ay, bannerH );
        // Two copies of text 23 scroll at 100 px per second, half a cycle apart; with width 360
        // and scrollRange 200 the cycle is 560 px, x runs from -200 to 359, and the second copy is
        // 280 px behind.
        int difW = this.width + this.scrollRange;
        int spiritX = Math.abs( ( int )( this.currentTimeMillis / 10L ) ) % difW
          - this.scrollRange;
        int spiritX2 = Math.abs( ( int )( this.currentTimeMillis / 10L )
          + ( difW >> 1 ) )
          % difW - this.scrollRange;
        this.drawTextIdAnchored( 23, spiritX,
          centerY - ( Resources.getFontHeight() >> 1 ), 20 );
        this.drawTextIdAnchored( 23, spiritX2,
          centerY - ( Resources.getFontHeight() >> 1 ), 20 );
      } else if( this.paused ) {
        gfx.setColor( 399396 );
        gfx.fillRect( 0, 0, this.width, this.height );
        // landscapeLines[0] is the wrapped line count; 3 lines of 20 px on a 360-high screen start
        // at y 150.
        short lines = this.landscapeLines[0];
        this.setFont( 0 );
        int rowH = Resources.getFontHeight();
        Resources.drawWrapped( this.landscapeText, this.landscapeLines, 1, lines,
          this.width >> 1, this.height - lines * rowH >> 1, 17 );
      } else {
        switch( this.state ) {
          case 0:
            // Column 3 of the splash row is used as the fill colour behind the image.
            this.drawOverlay( gfx,
              ImageBank.getValue( 0, this.splashRow, 3 ) );
            int splashId;
            GameImage splash = ImageBank.getImage( splashId = ImageBank.getValue( 0, this.splashRow, 0 ) );
            // Image 109 falls back to image 68 when it is not available.
            if( splashId == 109 && splash == null ) {
              splash = ImageBank.getImage( 68 );
            }
            if( splash == null ) {
              new StringBuffer()
                .append( "E>Splash " ).append( this.splashRow )
                .append( " not found: " ).append( splashId )
                .toString();
            } else {
              gfx.drawImage( splash, this.width >> 1, this.height >> 1, 3 );
            }
            if( this.loadStep < 11 ) {
              this.drawProgressBar( gfx );
              break;
            }
            // Once loading is done, rows with column 2 set blink text 92 on for 500 ms and off for
            // 500 ms, near the bottom (y 600 on a 640-high screen).
            if( ImageBank.getValue( 0, this.splashRow, 2 ) != 0 && ( this.splashTime / 500 & 1 ) == 0 ) {
              this.drawTextIdAnchored( 92, this.width >> 1, this.height * 960 >> 10, 33 );
            }
            break;
          case 1:
            try {
              this.level.render( gfx );
            } catch( Exception e ) {
              e.printStackTrace();
            }
            break;
          case 2:
            this.hud.paint( gfx );
            break;
          case 3:
            this.menu.paint( gfx );
            break;
          case 4:
            GameCore.paint( gfx );
            this.setFont( 0 );
            int rowH = Resources.getFontHeight();
            int bannerH = ( rowH << 2 );
            // While open the panel grows by a third of the gap to four rows; integer division
            // stops it within 2 px (80 target: 0, 26, 44, 56 and so on up to 78). While closing it
            // halves until under 2, then snaps to 0.
            if( this.menuActive > 0 ) {
              this.panelHeight += ( bannerH - this.panelHeight ) / 3;
            } else if( this.panelHeight >= 2 ) {
              this.panelHeight += ( 0 - this.panelHeight ) / 2;
            } else {
              this.panelHeight = 0;
            }
            int ay = this.height - this.panelHeight >> 1;
            int itemH = rowH;
            // angle ramps 0 to 969 over 20 frames and isOdd flips every 20 frames, so the panel
            // fades from the hud background towards black and back.
            boolean isOdd = ( this.frameCount / 20 & 1 ) == 0;
            int angle = this.frameCount % 20 * 51;
            int c = this.width >> 1;
            if( this.panelHeight > 0 ) {
              clipReset( gfx );
              gfx.setColor( blendColor( this.hud.getBackgroundColor(), 0,
                isOdd ? 1024 - angle : angle ) );
              gfx.fillRect( 0, ay, this.width, this.panelHeight );
              gfx.setClip( 0, ay, this.width, this.panelHeight );
              int titleY = ( this.height >> 1 ) - itemH * 3 / 2;
              this.drawTextIdAnchored( 28, c, titleY, 17 );
              int scoreY = titleY + itemH;
              gfx.setColor( blendColor( this.hud.getHighlightColor(), this.hud.getBackgroundColor(),
                angle ) );
              gfx.fillRect( 0, scoreY, this.width, itemH );
              // Label is string 95 for plain score or record format 0, and 94 for format 1; the
              // result is the score, a formatted time, or "---" for a finished challenge that was
              // lost.
              if( this.scoreText == null ) {
                TextBuffer label;
                if( this.level.hudFlags == null ) {
                  label = Resources.loadString( 95, null );
                } else {
                  HudFlags flags = this.level.hudFlags;
                  int format;
                  label = ( format = this.hud.getRecordFormat( flags.getType(), 0 ) ) == 0
                    ? Resources.loadString( 95, null )
                    : format == 1 ? Resources.loadString( 94, null ) : null;
                }
                TextBuffer prefix = label.plusString( " " );
                if( this.level.hudFlags == null ) {
                  if( this.level.score != 0 || this.resultText == null ) {
                    this.resultText = new TextBuffer( String.valueOf( this.level.score ) );
                  }
                } else {
                  HudFlags flags = this.level.hudFlags;
                  int format = this.hud.getRecordFormat( flags.getType(), 0 );
                  int result = this.level.hudFlags.getResult();
                  if( flags.isFinished() && !flags.isWon() ) {
                    result = -1;
                  }
                  if( result != 0 || this.resultText == null ) {
                    if( result == -1 ) {
                      this.resultText = new TextBuffer( "---" );
                    } else if( format == 0 ) {
                      this.resultText = new TextBuffer( String.valueOf( this.level.score ) );
                    } else if( format == 1 ) {
                      this.resultText = EnemyFactory.formatTime( result );
                    }
                  }
                }
                this.scoreText = prefix.plus( this.resultText );
              }
              Resources.drawText( this.scoreText, c, scoreY, 17 );
              this.drawTextIdAnchored( this.level.hudFlags == null ? 57 : 72, c, scoreY + itemH, 17 );
              clipReset( gfx );
              this.drawScrollBars( gfx, ay, this.panelHeight );
            }
            // Softkeys 6 and 7 are drawn every frame in state 4, whether or not the panel is open.
            this.hud.drawSoftkeys( 6, 7, false );
            break;
        }
      }

      if( this.popupTimer > 0 ) {
        // The popup counts down by the frame length measured in update, so it lasts about 1500 ms
        // whatever the frame rate.
        this.popupTimer -= this.elapsedMillis();
        gfx.setColor( this.hud.getHighlightColor() );
        int fontH = Resources.getFontHeight();
        gfx.fillRect( 0, this.height / 2 - fontH, this.width, fontH << 1 );
        Resources.drawText( this.popupText, this.width / 2,
          this.height / 2 - fontH / 2, 17 );
      }

      if( this.hasCheat( 0 ) ) {
        try {
          // fpsValue is fixed point with 10 fractional bits
          int whole = this.fpsValue >> 10;
          int fraction = this.fpsValue & 1023;
          this.fpsText.setLength( 0 );
          this.fpsText.appendString( "FPS: " );
          // Right after enabling, fpsValue is -1, so whole is negative and only "FPS: " is shown
          // until the first second ends.
          if( whole >= 0 ) {
            this.fpsText.appendInt( whole );
            this.fpsText.appendString( "." );
            this.fpsText.appendInt( fraction );
          }

          this.setFont( 1 );
          Resources.drawText( this.fpsText, 0, 0, 20 );
          return;
        } catch( Exception e ) {
          new StringBuffer()
            .append( "E>Drawing FPS failed. " ).append( e )
            .toString();
        }
      }
      return;
    }
    // Reached only before setup: the first paint sets started so the next update can initialise.
    this.started = true;
    Resources.setGraphics( gfx );
    gfx.fillRect( 0, 0, GameMidlet.getInstance().getWidth(), GameMidlet.getInstance().getHeight() );
    this.drawProgressBar( gfx );
  }

  /**
   * Keeps the centre of the box but caps both sides at 360 and always draws a full circle; the
   * angles are not used. Example: a 500x200 box at (0,0) becomes 360x200 at (70,0).
   */
  public static final void drawArc( Graphics gfx, int x, int y, int w, int h,
    int startAngle, int endAngle )
  {
    int cx = x + w / 2;
    int cy = y + h / 2;
    w = Math.min( w, 360 );
    h = Math.min( h, 360 );
    x = cx - w / 2;
    y = cy - h / 2;
    gfx.graphics.drawArc( x, y, w, h, 0, 360 );
  }

  /**
   * Same as drawArc but filled: the centre is kept, the size capped at 360, and the circle is
   * full.
   */
  public static final void fillArc( Graphics gfx, int x, int y, int w,
    int h, int startAngle, int endAngle )
  {
    int cx = x + w / 2;
    int cy = y + h / 2;
    w = Math.min( w, 360 );
    h = Math.min( h, 360 );
    x = cx - w / 2;
    y = cy - h / 2;
    gfx.graphics.fillArc( x, y, w, h, 0, 360 );
  }

  /**
   * Shows the interrupt overlay, but only once setup is done and the sound player and hud exist
   * (loadStep past 2).
   */
  public final void pause()
  {
    if( !this.firstRun && this.loadStep > 2 ) this.interrupt( false );
  }

  /**
   * false shows the full-screen overlay with scrolling text 23; true opens the in-game hud menu,
   * screen 2 for a challenge and 1 otherwise, with focus on item 10. Both stop the sound first.
   */
  private void interrupt( boolean splash )
  {
    this.sound.stop();
    if( !splash ) {
      this.showingSplash = true;
      this.resetPopup();
      Resources.loadString( 23, this.textBuffer );
      this.setFont( 0 );
      this.scrollRange = Resources.getTextWidth( this.textBuffer );
    } else {
      this.showingMessage = true;
      this.hud.setTransition( 550 );
      this.hud.clearHistory();
      this.setState( 2 );
      if( this.level.hudFlags != null ) {
        this.hud.showScreen( -1, -1, 2, 0 );
      } else {
        this.hud.showScreen( -1, -1, 1, 0 );
      }
      this.hud.setFocus( 10 );
      this.hud.selectItem( 0, true );
    }
  }

  /**
   * Loops sound 0 forever; forceRestart clears the end time so it can start on the next frame
   * instead of waiting for the current sound.
   */
  private void restartMusic( boolean forceRestart )
  {
    this.soundPending = true;
    this.sound.setLoopCount( -1 );
    if( forceRestart ) {
      this.soundEndTime = 0L;
    }
    this.queuedSound = -1;
    this.queueSound( 0 );
  }

  /**
   * Closing the overlay makes a battle skip its next frame and resumes the hud, and restarts music
   * only in portrait; closing message mode only starts the hud transition.
   */
  private void updateOverlay()
  {
    if( this.showingSplash ) {
      if( this.state == 1 ) {
        this.level.paused = true;
      } else if( this.state == 2 ) {
        this.hud.resume();
      }
      if( !this.paused && this.soundPending ) {
        this.restartMusic( true );
      }
      this.showingSplash = false;
    } else if( this.showingMessage ) {
      this.showingMessage = false;
      this.hud.startTransition( 600, false );
    }
  }

  private void resetPopup()
  {
    // The scroll-bar divider starts at the right edge and moves a tenth of the width per frame.
    this.popupX = this.width;
    this.popupStep = this.width / 10;
  }

  /**
   * Runs each unpaused frame. A sequence expires 3000 ms after its start key; when four keys are
   * in, it is compared with every row of CHEAT_CODES. Example: start key, then 512, 128, 128, 4096
   * matches row 0 and flips the FPS bit.
   */
  private void updateCheats()
  {
    if( this.currentTimeMillis - this.cheatTime > 3000L ) {
      this.cheatProgress = -1;
    } else if( this.cheatProgress == 4 ) {
      for( int a = 0; a < CHEAT_CODES.length; a++ ) {
        boolean match = true;
        for( int b = 0; match && b < 4; b++ ) {
          match = this.cheatInput[b] == CHEAT_CODES[a][b];
        }
        if( match ) {
          this.cheatProgress = -1;
          switch( a ) {
            case 1:
              this.level.setWeapon( 3 );
              break;
            case 2:
              this.level.setWeapon( 2 );
              break;
            case 3:
              this.level.setWeapon( 1 );
              break;
            case 7:
              this.setCheatFlag( true );
              this.level.startEvent( 2 );
              break;
            case 8:
              this.setCheatFlag( true );
              this.level.startEvent( 1 );
              break;
            case 9:
              this.setCheatFlag( true );
              this.level.startEvent( 0 );
              break;
            case 10:
              this.setCheatFlag( false );
              this.level.activeEvent = null;
              break;
          }
          // Only rows with a non-zero last column flip their bit and show ON or OFF; the others
          // act once and show just the name.
          if( CHEAT_CODES[a][4] != 0 ) {
            StringBuffer buffer = new StringBuffer().append( CHEAT_NAMES[a] );
            this.cheatFlags ^= 1 << a;
            this.showPopup( new TextBuffer( buffer
              .append( this.hasCheat( a ) ? "ON" : "OFF" ).toString() ) );
          } else {
            this.showPopup( CHEAT_NAMES[a] );
          }
          // Whenever the FPS bit is on after a match, the averaging restarts from -1.
          if( this.hasCheat( 0 ) ) {
            this.fpsValue = -1;
            this.fpsAccum = 0;
            this.fpsTime = this.currentTimeMillis;
          }
          return;
        }
      }
      // Four keys that match no row start the sequence over.
      this.cheatProgress = -1;
    }
  }

  public final void keyPressed( int keys )
  {
    // Keys are ignored during loading unless the overlay is up, and a zero mask is always ignored.
    if( this.loaded || this.showingSplash ) {
      if( keys == 0 ) return;
      this.dispatchKeys( keys );
    }
  }

  private void dispatchKeys( int keys )
  {
    // key 262144 starts a cheat sequence of four keys
    if( keys == 262144 ) {
      this.cheatProgress = 0;
      this.cheatTime = this.currentTimeMillis;
    } else if( this.cheatProgress >= 0 && this.cheatProgress < 4 ) {
      this.cheatInput[this.cheatProgress++] = keys;
    }
    if( this.showingSplash ) {
      this.updateOverlay();
    } else {
      if( this.menu != null
        && ( this.state == 2 || this.state == 3) ) {
        this.menu.keyPressed( keys );
      }
      switch( this.state ) {
        case 1:
          // In battle, mask 524352 (also the bottom-right touch region) opens the in-game menu.
          if( ( keys & 524352 ) != 0 ) {
            this.interrupt( true );
          }
      }
    }
  }

  /**
   * Starts a normal level from scratch and drops any saved progress; an exception is printed and
   * the state stays 1.
   */
  private void openLevel( int index )
  {
    try {
      this.setState( 1 );
      this.level.loadLevel( index );
      this.level.restart( false );
      this.resumeGame();
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Restarts the battle in challenge mode; the type and difficulty go to HudFlags.create.
   */
  private void openHudLevel( int type, int difficulty )
  {
    this.setState( 1 );
    int index = type;
    BattleScreen levelObject;
    ( levelObject = this.level ).reset( false, true );
    levelObject.hudFlags = HudFlags.create( index, levelObject, difficulty );
  }

  /**
   * Runs a menu command and returns 2 or 3 for handled commands, 0 for any other id.
   */
  public final int handleCommand( int cmd )
  {
    switch( cmd ) {
      case 14:
        // Copies hud settings 0 to 2 into options 7 to 9 and saves them; command 24 does the same.
        this.options[7] = ( byte )this.hud
          .getSetting( 0 );
        this.options[8] = ( byte )this.hud
          .getSetting( 1 );
        this.options[9] = ( byte )this.hud
          .getSetting( 2 );
        this.saveOptions();
        return 2;
      case 17:
        this.startGame( true );
        return 2;
      case 18:
        this.startGame( false );
        return 2;
      case 3:
        if( this.sound != null ) this.sound.stop();
        SDKMIDlet.c();
        return 3;
      case 7:
        this.options[1] = ( byte )( 1 - this.options[1] );
        this.applySoundToggle();
        this.saveOptions();
        return 2;
      case 4:
        this.setState( 3 );
        return 2;
      case 10:
        // Option reset keeps language and sound; scores and saved progress are cleared as well.
        this.resetOptions();
        this.saveOptions();
        this.resumeGame();
        this.hud.resetAll();
        this.hud.refresh();
        return 2;
      case 30:
        this.openHudLevel( this.level.hudFlags.getType(), this.hud.getSelectedIndex() );
        return 2;
      case 9:
        this.hud.onCommand( cmd );
        this.hud.showScreen( -1, -1, 27, 0 );
        return 3;
      case 27:
        this.setState( 1 );
        return 2;
      case 28: {
        this.setState( 1 );
        // Records that the confirmation screen for pendingOption has been shown, so showConfirm
        // does not open it again.
        this.options[10] |= ( byte )( 1 << this.pendingOption );
        this.saveOptions();
        return 2;
      }
      case 29:
        this.options[10] = 0;
        this.saveOptions();
        this.hud.refresh();
        return 2;
      case 11:
        this.setState( 1 );
        if( this.resumeAvailable ) {
          this.level.restart( this.resumeAvailable );
          this.resumeGame();
        }
        return 2;
      case 12:
        this.setState( 4 );
        return 2;
      case 24:
        this.options[7] = ( byte )this.hud
          .getSetting( 0 );
        this.options[8] = ( byte )this.hud
          .getSetting( 1 );
        this.options[9] = ( byte )this.hud
          .getSetting( 2 );
        this.saveOptions();
        return 2;
      case 13:
        // Level index comes from the screen and item: screen 46, item 2 gives 5 * 1 + 2 = 7. Flag
        // 0 shows a confirmation once.
        this
          .openLevel( 5
            * ( this.hud.getCurrentScreen()
            - 45 ) + this.hud.getSelectedIndex() );
        if( !this
          .hasOptionFlag( 0 ) ) {
          this
            .showConfirm( 0 );
        }
        return 2;
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
        // Commands 19 to 23 start challenge types 0 to 4 with the selected difficulty; each type
        // has its own confirmation bit, type + 1.
        int i = cmd
          - 19;
        int option = i + 1;
        this.openHudLevel( i, this.hud.getSelectedIndex() );
        if( !this.hasOptionFlag( option ) ) {
          this.showConfirm( option );
        }
        return 2;
      case 15:
        // Retry: a challenge resets and restarts its flags in place, a normal game reloads the
        // same level.
        if( this.level.hudFlags != null ) {
          this.level
            .reset( false, false );
          this.level.hudFlags.restart();
          this.setState( 1 );
        } else {
          this.openLevel( this.level.levelIndex );
        }
        return 2;
      case 25:
        this.hud
          .showScreen( 40, 0, 0, 0 );
        this.hud.setOffset( 1024 );
        if( this.level.hudFlags != null ) {
          this.hud.setFocus( 60 );
        } else {
          this.hud.setFocus( 8 );
          this.resumeGame();
        }
        return 2;
      case 26:
        // The stage number picks the focused item: stage 0 focuses item 66, the first challenge
        // item.
        int levelNumber = this.level.hudFlags
          .getStage();
        this.hud
          .showScreen( 41, 0, 9, 0 );
        this.hud.setOffset( 1024 );
        this.hud
          .setFocus( levelNumber + 66 );
        return 2;
      case 16:
        this.setState( 4 );
        return 2;
    }
    return 0;
  }

  /**
   * Sets sound on or off from the chosen start command, saves it and returns to state 0.
   */
  private void startGame( boolean withSound )
  {
    this.options[1] = ( byte )( withSound ? 1 : 0 );
    this.applySoundToggle();
    this.saveOptions();
    this.hud.showScreen( -1, -1, 0,
      this.hud.getParam( 0 ) );
    this.hud.selectItem( 0, true );
    this.setState( 0 );
  }

  public final void setSize( int w, int h )
  {
    // Repeated reports of the same size do nothing; a change resizes the hud and asks for a new
    // layout check.
    if( w == this.width && h == this.height ) {
      return;
    }
    this.width = w;
    this.height = h;
    if( this.hud != null ) {
      this.hud.resize( w, h );
    }
    this.needsLayout = true;
  }

  /**
   * In the GameMenu, taps go to it directly; otherwise the first region containing the point gives
   * the key mask, which is both dispatched and added to keysHeld for the next update. The level
   * gets the touch only after stage 8 has created it.
   */
  public final void onPointerPressed( int x, int y, long time )
  {
    if( this.state == 3
      && !this.showingSplash ) {
      this.menu.pointerPressed( x, y );
    } else if( this.touchArea != null ) {
      this.touchArea.set( x, y );
      int keys = 0;
      for( int i = 0; i < this.regionCount && keys == 0; i++ ) {
        int[] region = this.touchRegions[i];
        if( x >= region[0] && x <= region[2] && y >= region[1]
          && y <= region[3] ) {
          region[5] = 1;
          keys |= region[4];
        }
      }
      this.dispatchKeys( keys );
      this.keysHeld |= keys;
      if( this.loadStep > 8 ) {
        this.level.onTouch( x, time );
      }
      this.pointerDown = true;
      new StringBuffer()
        .append( "I> Pointer pressed at " ).append( x ).append( ", " )
        .append( y ).append( " keys:" ).append( keys )
        .toString();
    }
  }

  public final void onPointerReleased( int x, int y )
  {
    if( this.state == 3
      && !this.showingSplash ) {
      return;
    }
    if( this.touchArea != null ) {
      this.touchArea.set( -1, -1 );
      // -1 makes the next update clear every touch key from keysPressed.
      this.keysReleased = -1;
      if( this.loadStep > 8 ) {
        this.level.touchActive = false;
        this.level.touchSeen = false;
      }
      this.pointerDown = false;
      new StringBuffer()
        .append( "I> Pointer released at " ).append( x ).append( ", " )
        .append( y ).toString();
    }
  }

  public final void onPointerDragged( int x, int y, long time )
  {
    if( this.touchArea != null ) {
      this.touchArea.set( x, y );
      if( this.loadStep > 8 ) {
        this.level.onTouch( x, time );
      }
      new StringBuffer()
        .append( "I> Pointer dragged to " ).append( x ).append( ", " )
        .append( y ).toString();
    }
  }

  public final void setFont( int index )
  {
    Resources.setFont( this.fonts[index] );
  }

  /**
   * Loads the string into the shared textBuffer and draws it, so the buffer holds that text
   * afterwards.
   */
  public final void drawTextIdAnchored( int text, int x, int y, int anchor )
  {
    Resources.loadString( text, this.textBuffer );
    Resources.drawText( this.textBuffer, x, y, anchor );
  }

  public static void drawText( TextBuffer text, int x, int y, int anchor )
  {
    Resources.drawText( text, x, y, anchor );
  }

  public final void drawTextIdCentered( int text, int value, int x, int y )
  {
    Resources.formatString( text, value, this.textBuffer );
    Resources.drawText( this.textBuffer, x, y, 17 );
  }

  private static void ensureResource( int id )
  {
    if( !Resources.isLoaded( id ) ) Resources.load( id );
  }

  /**
   * Runs the entry work for the new state before storing it; entering state 4 may send control to
   * state 2 instead.
   */
  private void setState( int newState )
  {
    new StringBuffer()
      .append( "STATE CHANGE : " ).append( this.state ).append( " " )
      .append( newState ).toString();
    switch( newState ) {
      case 3:
        ensureResource( 4 );
        this.menu.start();
        break;
      case 1:
        this.regionCount = 0;
        // Each corner region is 150/1024 of the shorter side: on a 360x640 screen, 52 px, so the
        // left one covers x 0 to 52, y 588 to 640.
        int dim = this.width < this.height ? this.width : this.height;
        int size = ( 150 * dim ) >> 10;
        this.addTouchRegion( 0, this.height - size, size, this.height,
          4144 );
        this.addTouchRegion( this.width - size, this.height - size,
          this.width, this.height, 524352 );
        this.menuInit = 0;
        this.sound.setLoopCount( 1 );
        break;
      case 2:
        this.hud.activate();
        break;
      case 4:
        boolean allowed = true;
        // The first time state 4 is entered after a battle starts, a new record diverts to state 2
        // for entry; menuInit then lets the next call open the panel.
        if( this.menuInit == 0 ) {
          this.menuInit = 1;
          boolean entered;
          if( this.level.hudFlags != null ) {
            HudFlags flags = this.level.hudFlags;
            if( ( !flags.isFinished() || flags.isWon() )
              && this.hud.isRecord( flags.getType(),
                flags.getStage(), flags.getResult() ) ) {
              this.hud.clearHistory();
              this.hud.enterRecord( flags.getType(),
                flags.getStage(), flags.getResult() );
              entered = true;
            } else {
              entered = false;
            }
          } else {
            int o;
            if( ( o = this.hud.getRecordRank( this.level.score ) ) >= 0 ) {
              this.hud.clearHistory();
              this.hud.enterScore( o, this.level.score );
              entered = true;
            } else {
              entered = false;
            }
          }
          if( entered ) {
            newState = 2;
            allowed = false;
          }
        }
        if( allowed ) {
          this.resetPopup();
          this.panelHeight = 0;
          this.menuChoice = -1;
          this.menuActive = 1;
          this.scoreText = null;
          this.resumeGame();
        }
        break;
    }
    this.state = newState;
  }

  /**
   * Fills the whole screen with the given value used as a colour.
   */
  public final void drawOverlay( Graphics g, int img )
  {
    g.setClip( 0, 0, this.width, this.height );
    g.setColor( img );
    g.fillRect( 0, 0, this.width, this.height );
  }

  private void showConfirm( int option )
  {
    this.pendingOption = option;
    this.setState( 2 );
    // Confirmation screens are 48 plus the option, so option 0 opens screen 48.
    option += 48;
    this.hud.showScreen( -1, -1, option, 0 );
  }

  private void preloadSounds()
  {
    int i;
    // Resources 7 to 21 are loaded, then each of the 15 sounds that has data is cached and
    // preloaded in the player.
    for( i = 7; i < 22; i++ ) {
      ImageBank.getBytes( i );
    }
    for( i = 0; i < 15; i++ ) {
      if( hasSound( i ) ) {
        this.getSoundBytes( i );
        this.sound.preload( i );
      }
    }
    if( hasSound( 1 ) ) {
      defaultSound = 1;
    } else if( hasSound( 5 ) ) {
      defaultSound = 5;
    }
  }

  private static boolean hasSound( int i )
  {
    byte[] data = ImageBank.getBytes( RAW_INFO[i] >>> 24 );
    // A resource of one byte or less counts as no sound.
    return data.length > 1;
  }

  public static void drawFrame( Graphics g, int id, int frame, Point point )
  {
    drawFrame( g, id, frame, point.x, point.y );
  }

  /**
   * Draws one frame of a sprite strip with x at its centre and y at its bottom; frames are stacked
   * vertically. Example: frame height 16 and frame 2 draw the image at y - 48, clipped to y - 16
   * to y.
   */
  public static void drawFrame( Graphics g, int id, int frame, int x,
    int y )
  {
    GameImage GameImage = ResourceMappings.SPRITES[id];
    int h = getSpriteHeight( id );
    int w = getSpriteWidth( id );
    x -= ( w >> 1 );
    g.setClip( x, y - h, w, h );
    g.drawImage( GameImage, x, y - ( frame + 1 ) * h, 20 );
  }

  /**
   * type bit 1 centres x and bit 8 aligns it right; bit 2 centres y and bit 32 aligns the bottom;
   * otherwise (x, y) is the top-left corner of the frame.
   */
  public static void drawFrame( Graphics g, int id, int frame, int x,
    int y, int type )
  {
    GameImage GameImage = ResourceMappings.SPRITES[id];
    int h = getSpriteHeight( id );
    int w = getSpriteWidth( id );
    if( ( type & 1 ) != 0 ) {
      x -= ( w >> 1 );
    } else if( ( type & 8 ) != 0 ) {
      x -= w;
    }
    if( ( type & 2 ) != 0 ) {
      y -= ( h >> 1 );
    } else if( ( type & 32 ) != 0 ) {
      y -= h;
    }

    g.setClip( x, y, w, h );
    g.drawImage( GameImage, x, y - frame * h, 20 );
  }

  public static int getSpriteWidth( int id )
  {
    // Nine bits each for width and height, so the largest size is 511.
    return ( SPRITE_INFO[id] >>> 8 ) & 511;
  }

  public static int getSpriteHeight( int id )
  {
    return ( SPRITE_INFO[id] >>> 17 ) & 511;
  }

  public static void clipReset( Graphics g )
  {
    g.setClip( 0, 0, instance.width, instance.height );
  }

  /**
   * Releases the finished row's image unless a later row uses the same image, then moves on. After
   * the last row the hud takes over; a row with column 4 set opens the language screen 26 when
   * first run stored a negative value, with pendingValue -3 giving record 2, and otherwise screen
   * 27.
   */
  private void nextSplashRow()
  {
    int rowCount = ImageBank.getRowCount( 0 );
    int prevImage;
    if( ( prevImage = ImageBank.getValue( 0, this.splashRow, 0 ) ) >= 0 ) {
      boolean sameAfter = false;
      for( int i = this.splashRow + 1; i < rowCount && !sameAfter; i++ ) {
        sameAfter = prevImage == ImageBank.getValue( 0, i, 0 );
      }
      if( !sameAfter ) {
        ImageBank.release( prevImage );
      }
    }
    this.splashTime = 0;
    this.splashRow++;
    if( this.splashRow >= rowCount ) {
      PackedResourceStream.closeCached();
      this.setState( 2 );
    } else if( ImageBank.getValue( 0, this.splashRow, 4 ) == 1 ) {
      this.setState( 2 );
      if( this.pendingValue < 0 ) {
        int record = -1 - this.pendingValue;
        this.hud
          .showScreen( -1, -1, 26, record );
        this.pendingValue = 0;
      } else {
        this.hud.showScreen( -1, -1, 27, 0 );
      }
    }
  }

  // Blends two RGB colours, t runs from 0 (c1) to 1024 (c2)
  public static int blendColor( int c1, int c2, int t )
  {
    // Each channel is shifted so that channel times weight fits in an int. Example: 0xFF0000 and 0
    // with t = 512 give red (261120 * 512) >> 20 = 127. t is not clamped.
    return ( ( c1 & 0xff0000 ) >> 6 ) * ( 1024 - t ) + ( ( c2 & 0xff0000 ) >> 6 ) * t >> 20 << 16
      | ( ( c1 & 0xff00 ) << 2 ) * ( 1024 - t ) + ( ( c2 & 0xff00 ) << 2 ) * t >> 20 << 8
      | ( ( c1 & 0xff ) << 10 ) * ( 1024 - t ) + ( ( c2 & 0xff ) << 10 ) * t >> 20;
  }

  public static final int clamp( int value, int min, int max )
  {
    // The lower bound is tested first, so when min is not below max, min is returned for any value
    // at or below it.
    if( value <= min ) {
      return min;
    }
    if( value >= max ) {
      return max;
    }
    return value;
  }

  public static final int sign( int value )
  {
    if( value > 0 ) {
      return 1;
    }
    if( value < 0 ) {
      return -1;
    }
    return 0;
  }

  public final byte getOption( int id )
  {
    return this.options[id];
  }

  public final void setOption( int id, byte value )
  {
    this.options[id] = value;
  }

  private boolean hasOptionFlag( int id )
  {
    // Bit id of options[10]; set by command 28, cleared as a whole by command 29.
    return( this.options[10] & ( 1 << id ) ) != 0;
  }

  public final void saveOptions()
  {
    Resources.saveRecord( 0, this.options );
  }

  private void resetOptions()
  {
    // Keeps language (0) and sound (1) and zeroes indexes 2 to 10.
    for( int i = 0; i < 11; i++ ) {
      if( i == 0 ) {
      } else if( i == 1 ) {
      } else
        this.options[i] = 0;
    }
  }

  private void refreshToggleSoundText()
  {
    Resources.loadString( 15, this.textBuffer );

    // String 15 gets string 26 or 27 substituted depending on whether sound is on, and is set as
    // hud text 15.
    if( this.options[1] != 0 )
      this.textBuffer = this.textBuffer
        .substituteOne( Resources.loadString( 26, null ) );
    else
      this.textBuffer = this.textBuffer
        .substituteOne( Resources.loadString( 27, null ) );
    this.hud
      .setText( 15, this.textBuffer );
    new StringBuffer()
      .append(
        "I> Setting IDS_TOGGLE_SOUND to " ).append( this.textBuffer.toString() )
      .toString();
  }

  private void applySoundToggle()
  {
    this.refreshToggleSoundText();
    // Turning sound off also drops any pending music and queued effect; turning it on from the hud
    // plays a short tone as feedback, ignoring any failure.
    if( this.options[1] == 0 ) {
      this.soundPending = false;
      this.sound.stop();
      this.queuedSound = -1;
      this.soundEndTime = System.currentTimeMillis();
    } else if( this.state == 2 ) {
      this.sound.setLoopCount( 1 );
      try {
        Manager.playTone( 85, 500, 80 );
      } catch( Exception e ) {}
    }
  }

  public final void updateMenuFocus( int menu )
  {
    switch( menu ) {
      case 44:
        // Focus goes to the bank of the highest unlocked level: options[2] = 7 gives 7 / 5 + 31 =
        // 32.
        int checked = this.options[2];
        this.hud.setFocus( checked / 5 + 31 );
        break;
      case 45:
      case 46:
      case 47:
        this.hud.setFocus( 34
          + this.options[2] );
        break;
    }
  }

  public final void updateMenuItems( int menu )
  {
    switch( menu ) {
      case 0:
        this.restartMusic( false );
        this.updateOverlay();
        break;
      case 44:
        boolean enabled = false;
        // Bank a (0 to 2) is enabled once options[2] reaches 5 * a, or always with cheat 11.
        for( int a = 0; a < 3; a++ ) {
          enabled = this.options[2] >= a * 5
            || this.hasCheat( 11 );
          this.hud.setItemEnabled( 44,
            a + 31,
            enabled ? 1 : 0 );
        }
        break;
      case 45:
      case 46:
      case 47:
        int bank;
        switch( menu ) {
          case 46:
            bank = 1;
            break;
          case 47:
            bank = 2;
            break;
          default:
            bank = 0;
        }
        int checked = this.options[2];
        boolean allowed;
        for( int a = 0; a < 5; a++ ) {
          // Item 34 + 5 * bank + a is enabled when its level index is at most options[2]. Example:
          // options[2] = 7 on menu 46 enables items 39 to 41 and disables 42 and 43.
          allowed = a + bank * 5 <= checked || this.hasCheat( 11 );
          this.hud.setItemEnabled( menu,
            34 + ( bank * 5 )
              + a, allowed ? 1 : 0 );
        }
        break;
      case 10:
        this.hud.fillTable( 0 );
        break;
      case 11:
        this.hud.fillTable( 1 );
        break;
      case 13:
        this.hud.fillTable( 3 );
        break;
      case 12:
        this.hud.fillTable( 2 );
        break;
      case 14:
        this.hud.fillTable( 4 );
        break;
      case 20:
        this.refreshToggleSoundText();
        break;
      case 8:
        int max;
        // Challenge items up to 66, 67 or 70 are enabled as options[2] reaches 0, 10 or 14.
        if( this.options[2] >= 14 ) {
          max = 70;
        } else if( this.options[2] >= 10 ) {
          max = 67;
        } else {
          max = 66;
        }
        for( int a = 66; a <= 70; a++ ) {
          this.hud.setItemEnabled( menu,
            a, a <= max ? 1 : 0 );
        }
    }
  }

  private void refreshVersionText()
  {
    // Builds hud text 12 from string 13 with string 90 and the upper-cased MIDlet-Version property
    // substituted, followed by string 12.
    this.textBuffer = Resources.loadString( 13, this.textBuffer );
    TextBuffer[] parts = new TextBuffer[2];
    parts[0] = Resources.loadString( 90, null );
    parts[1] = new TextBuffer( SDKMIDlet
      .a( "MIDlet-Version" ).toUpperCase() );
    this.textBuffer = this.textBuffer.substitute( parts );
    this.textBuffer = this.textBuffer
      .plus( Resources.loadString( 12, null ) );
    this.hud.setText( 12, this.textBuffer );
  }

  public final void initVersion()
  {
    this.refreshVersionText();
  }

  public final void saveLanguage()
  {
    this.refreshVersionText();
    // Stores the current language and saves, so the next first run passes it to checkLanguage.
    this.options[0] = ( byte )Resources.getLanguage();
    this.saveOptions();
  }

  private void sendResumeFlag( boolean resume )
  {
    new StringBuffer()
      .append(
        "Resume " ).append( resume )
      .toString();
    // Enables or disables the resume item 24 on screen 0.
    this.hud.setItemEnabled( 0, 24, resume ? 1 : 0 );
  }

  private void showPopup( TextBuffer text )
  {
    this.popupText = text;
    this.popupTimer = 1500;
  }

  private void drawScrollBars( Graphics g, int ay, int bannerH )
  {
    // The divider bounces between 0 and width - 1; lines are white to the left of it and grey to
    // the right, along both edges of the band.
    this.popupX += this.popupStep;
    if( this.popupX >= this.width ) {
      this.popupX = this.width - 1;
      this.popupStep = -this.popupStep;
    } else if( this.popupX < 0 ) {
      this.popupX = 0;
      this.popupStep = -this.popupStep;
    }
    g.setColor( 16777215 );
    g.drawLine( 0, ay, this.popupX, ay );
    g.drawLine( 0, ay + bannerH, this.popupX, ay + bannerH );
    g.setColor( 8947848 );
    g.drawLine( this.popupX, ay, this.width, ay );
    g.drawLine( this.popupX, ay + bannerH, this.width, ay
      + bannerH );
  }

  /**
   * True for a platform key press or for a touch key in keysPressed that was not there the frame
   * before, unless input is blocked.
   */
  public final boolean isKeyPressed( int mask )
  {
    if( this.inputBlocked ) {
      return false;
    }
    // newly pressed: down now but not in the previous frame
    if( !GameMidlet.isKeyPressed( mask )
      && ( ( mask & this.keysPressed ) == 0 || ( mask & this.keysPrev ) != 0 ) ) {
      return false;
    }
    return true;
  }

  private boolean consumeKeyPress()
  {
    if( this.inputBlocked ) {
      return false;
    }
    // A tap counts only once: the flag is cleared when read.
    if( this.pointerDown ) {
      this.pointerDown = false;
      return true;
    }
    return false;
  }

  public final boolean isKeyHeld( int mask )
  {
    if( this.inputBlocked ) {
      return false;
    }
    // True while the platform reports the key down or a touch key is still held.
    if( !GameMidlet.isKeyDown( mask ) && ( mask & this.keysPressed ) == 0 ) {
      return false;
    }
    return true;
  }

  /**
   * Regions are appended; setState(1) empties the list by resetting regionCount before adding its
   * two.
   */
  public final void addTouchRegion( int x1, int y1, int x2, int y2,
    int mask )
  {
    this.touchRegions[this.regionCount][0] = x1;
    this.touchRegions[this.regionCount][1] = y1;
    this.touchRegions[this.regionCount][2] = x2;
    this.touchRegions[this.regionCount][3] = y2;
    this.touchRegions[this.regionCount][4] = mask;
    this.touchRegions[this.regionCount][5] = 0;
    this.regionCount++;
  }

  public final void clearTouchRegions()
  {
    this.regionCount = 0;
  }

  public final void drawTitle( Graphics g, int id )
  {
    // Draws nothing before stage 8, when GameCore has been set up.
    if( this.loadStep <= 7 ) {
      return;
    }
    GameCore.paint( g );
    int cx = this.width >> 1;

    // For ids other than 23 and 24, message mode blinks text 23 every 8 frames; otherwise image 68
    // is drawn about a tenth of the way down.
    if( id != 23
      && id != 24 ) {
      if( this.showingMessage ) {
        if( ( this.frameCount >> 3 & 1 ) == 0 ) {
          this.drawTextIdAnchored( 23,
            this.width >> 1, 0, 17 );
        }
      } else {
        g.drawImage( ImageBank.getImage( 68 ), cx, 100 * this.height
          >> 10, 17 );
      }
    }
  }

  private void setCheatFlag( boolean state )
  {
    if( state ) {
      // Bit 10 is shared with the "boss off" entry of CHEAT_CODES.
      this.cheatFlags |= 1024;
    } else {
      this.cheatFlags &= ~1024;
    }
  }

  public final boolean hasCheat( int id )
  {
    return( this.cheatFlags & ( 1 << id ) ) != 0;
  }

  /**
   * Removes in constant time by moving the last element into the slot, so order is not kept;
   * returns the new count and optionally recycles the removed point first.
   */
  public static final int removeAtSwap( int index, int count, boolean clear,
    Point[] points )
  {
    int last = --count;
    if( clear ) {
      points[index].recycle();
    }
    points[index] = points[last];
    return last;
  }

  /**
   * Same removal, with the parallel int array kept aligned.
   */
  public static final int removeAtSwapInts( int index, int count,
    boolean clear, Point[] points, int[] values )
  {
    int last = removeAtSwap( index, count, clear, points );
    values[index] = values[last];
    return last;
  }

  public static final int removeAtSwapAll( int index, int count,
    Point[] points, int[] values, boolean[] flags )
  {
    // Also keeps the flag array aligned and always recycles the removed point.
    int last = removeAtSwapInts( index, count, true, points, values );
    flags[index] = flags[last];
    return last;
  }

  public final int getWidth()
  {
    return this.width;
  }

  public final int getHeight()
  {
    return this.height;
  }

  /**
   * Little-endian: 0x01020304 is stored as 04 03 02 01 starting at offset.
   */
  private static void writeInt( int value, byte[] array, int offset )
  {
    array[offset] = ( byte )value;
    array[offset + 1] = ( byte )( value >> 8 );
    array[offset + 2] = ( byte )( value >> 16 );
    array[offset + 3] = ( byte )( value >> 24 );
  }

  private static void packInts( int[] values, byte[] storage )
  {
    for( int a = 0; a < values.length; a++ ) {
      writeInt( values[a], storage, a << 2 );
    }
  }

  private static int readInt( byte[] array, int offset )
  {
    // Masking each byte with 255 stops sign extension; this reads back what writeInt stored.
    return( array[offset] & 255 )
      | ( ( array[offset + 1] & 255 ) << 8 )
      | ( ( array[offset + 2] & 255 ) << 16 )
      | ( ( array[offset + 3] & 255 ) << 24 );
  }

  private static void unpackInts( byte[] input, int[] values )
  {
    for( int a = 0; a < values.length; a++ ) {
      values[a] = readInt( input, a << 2 );
    }
  }

  public final void saveScores( int[] values )
  {
    // The byte buffer is reallocated only when the count changes; record 2 holds game scores,
    // record 3 mode scores.
    if( this.scoreBytes == null
      || this.scoreBytes.length != values.length << 2 ) {
      this.scoreBytes = new byte[values.length << 2];
    }
    packInts( values, this.scoreBytes );
    Resources.saveRecord( 2,
      this.scoreBytes );
  }

  public final void saveModeScores( int[] values )
  {
    // Same buffer reuse as saveScores.
    if( this.modeScoreBytes == null
      || this.modeScoreBytes.length != values.length << 2 ) {
      this.modeScoreBytes = new byte[values.length << 2];
    }
    packInts( values, this.modeScoreBytes );
    Resources.saveRecord( 3,
      this.modeScoreBytes );
  }

  private void drawProgressBar( Graphics g )
  {
    // Bar is 900/1024 of the width, centred, near the bottom. On a 360-wide screen the inner width
    // is 314, and loadStep 5 fills (5120 / 11 = 465) * 314 >> 10 = 142 px.
    int barW = 900 * this.width >> 10;
    int barH = 22 * this.height >> 10;
    int barX = this.width - barW >> 1;
    int barY = 960 * this.height >> 10;
    g.setColor( 11184810 );
    g.drawRect( barX, barY, barW, barH );
    barW -= 2;
    barH -= 1;
    int filled = ( ( ( this.loadStep << 10 ) / 11 ) * barW >> 10 );
    g.setColor( 16777215 );
    g.fillRect( barX + 1, barY + 1, filled, barH );
  }

  public final void saveLevelState()
  {
    // Same layout that load step 9 reads back; the level index and lives must each fit in one
    // byte.
    this.progressBytes[0] = ( byte )this.level.levelIndex;
    writeInt( this.level.score, this.progressBytes, 1 );
    this.progressBytes[5] = ( byte )this.level.lifeCount;
    Resources.saveRecord( 1, this.progressBytes );
  }

  private void resumeGame()
  {
    // Any start or restart drops the resume option and deletes record 1 unless the record store is
    // locked.
    this.resumeAvailable = false;
    if( !Resources.isRecordLocked() ) Resources.deleteRecord( 1 );
    this.sendResumeFlag( false );
  }

  public final void queueSound( int id )
  {
    // Sounds without data are ignored; outside battle only sound 0 and defaultSound are queued.
    if( !hasSound( id ) ) {
      return;
    }
    if( this.state != 1
      && id != 0
      && id != defaultSound ) {
      return;
    }
    // With sound on, a higher id replaces the pending one: pending 3 then queueing 2 keeps 3,
    // while queueing 5 replaces it.
    if( this.options[1] != 0 && id > this.queuedSound ) {
      new StringBuffer()
        .append( "I>Queueing sound " ).append( id )
        .toString();
      this.queuedSound = id;
    }
  }

  public final void sendEvent( int event )
  {
    // Forwarded only once load stage 2 has created the hud.
    if( this.hud != null ) {
      this.hud.onEvent( event );
    }
  }
}
