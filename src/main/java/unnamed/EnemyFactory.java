package unnamed;

/**
 * The hud: the data-driven menu system of GameCanvas state 2. SCREENS holds every screen as a row
 * {title text, back action, then per item: item id, text id, action}; an action is a kind (high
 * bits) and its argument (low byte). Item ids are the ones GameCanvas names (0 for the others),
 * text ids below 130 are the game's texts and 130 and up the hud's own (bank 1). Keys: up/down
 * move, left/right change a choice, fire or the left soft key selects, the right soft key or
 * clear goes back; touch regions give the same keys, and row r of the list the bit 1 << 20 + r.
 */
public final class EnemyFactory {
  /** Opens screen arg over the current one. */
  private static final int OPEN = 0;
  /** Sends command arg to GameCanvas.handleCommand. */
  private static final int CMD = 256;
  /** Goes back in the history, or to screen arg when the history is empty. */
  private static final int UP = 512;
  /** Sends command arg, then goes back (to the main menu when the history is empty). */
  private static final int SAVE = 768;
  /** Cycles hud setting arg and sends command 14. */
  private static final int SET = 1024;
  /** A challenge: left/right choose its level 0..4 (getSelectedIndex), fire sends command arg. */
  private static final int LEVEL = 1280;
  /** Wrapped text, not selectable. */
  private static final int TEXT = 1536;
  /** Row arg of the table fillTable filled, not selectable. */
  private static final int ROW = 1792;

  private static final int[][] SCREENS = new int[54][];
  static {
    int[][] s = SCREENS;
    // main menu: play (level select), continue, challenges, high scores, options, about, more games, exit
    s[0] = new int[] { -1, OPEN + 5, 8, 132, OPEN + 44, 24, 133, CMD + 11, 60, 134, OPEN + 8,
      0, 135, OPEN + 6, 0, 136, OPEN + 20, 0, 137, OPEN + 23, 9, 138, CMD + 4, 0, 139, OPEN + 5 };
    // in-game menus of a level (1) and of a challenge (2)
    s[1] = new int[] { 150, CMD + 27, 10, 140, CMD + 27, 0, 141, CMD + 15, 15, 15, CMD + 7,
      0, 142, OPEN + 3 };
    s[2] = new int[] { 150, CMD + 27, 10, 140, CMD + 27, 0, 141, CMD + 15, 0, 191, OPEN + 9,
      15, 15, CMD + 7, 0, 142, OPEN + 4 };
    // questions: quit the level, quit the challenge, exit, reset
    s[3] = new int[] { 142, UP + 1, 0, 146, TEXT, 0, 143, CMD + 25, 0, 144, UP + 1 };
    s[4] = new int[] { 142, UP + 2, 0, 147, TEXT, 0, 143, CMD + 26, 0, 144, UP + 2 };
    s[5] = new int[] { 139, UP, 0, 148, TEXT, 0, 143, CMD + 3, 0, 144, UP };
    s[7] = new int[] { 167, UP + 20, 0, 149, TEXT, 0, 143, SAVE + 10, 0, 144, UP + 20 };
    // high scores: the game's table (15) and one per challenge type (10..14)
    s[6] = new int[] { 135, UP, 0, 156, OPEN + 15, 0, 186, OPEN + 10, 0, 187, OPEN + 11,
      0, 188, OPEN + 12, 0, 189, OPEN + 13, 0, 190, OPEN + 14 };
    // challenges: items 66..70 are the types 0..4
    s[8] = new int[] { 134, UP, 66, 186, LEVEL + 19, 67, 187, LEVEL + 20, 68, 188, LEVEL + 21,
      69, 189, LEVEL + 22, 70, 190, LEVEL + 23 };
    // the level of the last challenge played again: items 66..70 are the levels 0..4
    s[9] = new int[] { 152, UP + 8, 66, 153, CMD + 30, 67, 153, CMD + 30, 68, 153, CMD + 30,
      69, 153, CMD + 30, 70, 153, CMD + 30 };
    for( int i = 10; i < 16; i++ ) {
      s[i] = new int[] { i == 15 ? 156 : -1, UP + 6, 0, 0, ROW, 0, 0, ROW + 1, 0, 0, ROW + 2,
        0, 0, ROW + 3, 0, 0, ROW + 4 };
    }
    // options; leaving them keeps the settings (command 24)
    s[20] = new int[] { 136, SAVE + 24, 15, 15, CMD + 7, 0, 158, SET, 0, 159, SET + 1,
      0, 160, SET + 2, 0, 166, CMD + 29, 0, 167, OPEN + 7 };
    // about: item 12 holds the text initVersion sets
    s[23] = new int[] { 137, UP, 12, 12, TEXT };
    // name entry of a record (drawn and driven apart)
    s[24] = new int[] { 173, -1 };
    // first run: language, sound
    s[26] = new int[] { 168, -1, 0, 169, CMD + 9, 0, 170, CMD + 9 };
    s[27] = new int[] { 171, -1, 0, 172, TEXT, 0, 143, CMD + 17, 0, 144, CMD + 18 };
    // after quitting a level (over the main menu) or a challenge (over its levels)
    s[40] = new int[] { 175, UP, 0, 176, TEXT, 0, 145, UP };
    s[41] = new int[] { 177, UP + 9, 0, 178, TEXT, 0, 145, UP + 9 };
    // level select: banks 31..33, then five levels each (items and level names 34..48)
    s[44] = new int[] { 155, UP, 31, 154, OPEN + 45, 32, 154, OPEN + 46, 33, 154, OPEN + 47 };
    for( int b = 0; b < 3; b++ ) {
      int[] row = s[45 + b] = new int[17];
      row[0] = 155;
      row[1] = UP + 44;
      for( int i = 0; i < 5; i++ ) {
        row[2 + i * 3] = row[3 + i * 3] = 34 + b * 5 + i;
        row[4 + i * 3] = CMD + 13;
      }
    }
    // hints before a level (48) and before challenge types 0..4 (49..53)
    for( int i = 0; i < 6; i++ ) {
      s[48 + i] = new int[] { 179, CMD + 28, 0, 180 + i, TEXT, 0, 145, CMD + 28 };
    }
  }

  /** Per setting its values' texts: transitions on/off, colours, menu font. */
  private static final int[][] SETTING_TEXTS = { { 26, 27 }, { 161, 162, 163 }, { 164, 165 } };
  private static final int[] BACKGROUNDS = { 0x0c2040, 0x401018, 0x0c3018 };
  private static final int[] HIGHLIGHTS = { 0x3070c0, 0xc03848, 0x30a050 };

  // No digits: they would act while a cheat (# and four digits) is typed.
  private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16 | 32,
    KEY_BACK = 64 | 524288;

  private final GameListener game;
  private final int[] params;
  private int width;
  private int height;
  private int screen;
  private int focus;
  private int scroll;
  private boolean reveal;
  private final int[] histScreen = new int[16];
  private final int[] histFocus = new int[16];
  private int histCount;
  private final boolean[][] disabled = new boolean[54][];
  private final TextBuffer[][] labels = new TextBuffer[54][];
  private final TextBuffer[] overrides = new TextBuffer[128];
  private final TextBuffer[] textCache = new TextBuffer[200];
  private final int[] choice = new int[128];
  private final int[] settings = new int[3];
  private final short[][] wraps = new short[10][];
  // layout of the current screen, in list coordinates
  private final int[] rowY = new int[10];
  private final int[] rowH = new int[10];
  private int total;
  private int rowHeight;
  private int fontHeight;
  private int titleY;
  private int listTop;
  private int listBottom;
  private final int[] regionSlot = new int[10];
  private int regionRows;
  private int events;
  private int pendingEvents;
  private boolean skipInput;
  // transition: offset 1024 is a whole screen away, 0 in place
  private int offset;
  private int duration = 600;
  private boolean backward;
  // records: the game's five (score, name), and per challenge type and level (result, name)
  private final int[] scores = new int[10];
  private final int[] modeScores = new int[50];
  private int[] formats;
  private int[] modeItems;
  private final TextBuffer[][] table = new TextBuffer[3][5];
  private int tableTitle = -1;
  // name entry: table -1 the game's, else the challenge type; its row and value
  private int entryTable;
  private int entryRow;
  private int entryValue;
  private final char[] name = { 'A', 'A', 'A' };
  private int namePos;

  public EnemyFactory( GameListener game, int startValue )
  {
    this.game = game;
    this.params = new int[] { startValue };
    for( int i = 0; i < 54; i++ ) {
      if( SCREENS[i] != null ) {
        this.disabled[i] = new boolean[( SCREENS[i].length - 2 ) / 3];
        this.labels[i] = new TextBuffer[this.disabled[i].length];
      }
    }
    // Continue stays off until GameCanvas finds a saved game.
    this.disabled[0][1] = true;
  }

  /** The main menu becomes the current screen, the version text is set. */
  public final void init()
  {
    this.width = this.game.getWidth();
    this.height = this.game.getHeight();
    this.screen = 0;
    this.select( this.params[0] );
    this.game.initVersion();
    this.layout();
  }

  public final int getParam( int index )
  {
    return this.params[index];
  }

  public final void resize( int w, int h )
  {
    this.width = w;
    this.height = h;
    this.clearWraps();
    this.reveal = true;
  }

  // ---- transitions ----

  /** The duration in ms of the slide each screen change starts. */
  public final void setTransition( int ms )
  {
    this.duration = ms;
  }

  /** Starts a slide of ms; back slides in from the left. No slide with setting 0 at 1. */
  public final void startTransition( int ms, boolean back )
  {
    this.duration = ms;
    this.backward = back;
    this.offset = this.settings[0] == 0 ? 1024 : 0;
  }

  /** The slide's distance still to go, 1024 = a whole screen. */
  public final void setOffset( int value )
  {
    this.offset = this.settings[0] == 0 ? value : 0;
  }

  /**
   * GameCanvas enters state 2: the current screen slides in. The key or tap that brought the hud
   * up (the pause key, say) is seen again in the next update and is not for the hud.
   */
  public final void activate()
  {
    this.events = this.pendingEvents = 0;
    this.skipInput = true;
    this.startTransition( this.duration, false );
  }

  /** The pause splash closed over the hud. */
  public final void resume()
  {
    this.activate();
  }

  /** Keys (bit masks) handled as if pressed in the next update. */
  public final void onEvent( int event )
  {
    this.pendingEvents |= event;
  }

  // ---- screens, history, focus ----

  /**
   * History becomes base (focus at item index baseIndex); top, if not -1, opens over it with the
   * focus at index topIndex. So back from top leads to base.
   */
  public final void showScreen( int top, int topIndex, int base, int baseIndex )
  {
    this.histCount = 0;
    if( top >= 0 ) {
      this.screen = base;
      this.select( baseIndex );
      this.push();
      this.enter( top, topIndex, false );
    } else {
      this.enter( base, baseIndex, false );
    }
  }

  public final void clearHistory()
  {
    this.histCount = 0;
  }

  public final int getCurrentScreen()
  {
    return this.screen;
  }

  /** Focuses item index of the current screen (the next selectable one); top scrolls up first. */
  public final void selectItem( int index, boolean top )
  {
    if( top ) this.scroll = 0;
    this.select( index );
  }

  /** Focuses item id on the current screen, else on the latest screen of the history holding it. */
  public final void setFocus( int id )
  {
    int slot = this.slotOf( this.screen, id );
    if( slot >= 0 ) {
      if( !this.disabled[this.screen][slot] ) {
        this.focus = slot;
        this.reveal = true;
      }
      return;
    }
    for( int i = this.histCount - 1; i >= 0; i-- ) {
      if( ( slot = this.slotOf( this.histScreen[i], id ) ) >= 0 ) {
        this.histFocus[i] = slot;
        return;
      }
    }
  }

  /** The focused choice's value for a challenge item, else the focused item's index. */
  public final int getSelectedIndex()
  {
    if( this.focus < 0 ) return 0;
    if( ( this.action( this.focus ) & -256 ) == LEVEL ) return this.choice[this.itemId( this.focus )];
    return this.focus;
  }

  public final void setItemEnabled( int screenId, int id, int enabled )
  {
    int slot = this.slotOf( screenId, id );
    if( slot < 0 ) return;
    this.disabled[screenId][slot] = enabled == 0;
    if( screenId == this.screen ) {
      this.fixFocus();
      this.reveal = true;
    }
  }

  /** The text item id shows from now on, in place of its own (a copy: callers reuse theirs). */
  public final void setText( int id, TextBuffer text )
  {
    this.overrides[id] = text.copy();
    this.clearLabels();
  }

  /** Texts are loaded again (language, reset) and the current screen's items updated. */
  public final void refresh()
  {
    for( int i = 0; i < this.textCache.length; i++ ) this.textCache[i] = null;
    this.clearLabels();
    this.game.updateMenuItems( this.screen );
  }

  /** Command 10: the hud settings and challenge levels go back to 0. */
  public final void resetAll()
  {
    for( int i = 0; i < 3; i++ ) this.settings[i] = 0;
    for( int i = 0; i < this.choice.length; i++ ) this.choice[i] = 0;
    this.clearLabels();
  }

  /** Command 9 (language list): the chosen language is applied and kept. */
  public final void onCommand( int cmd )
  {
    if( cmd == 9 ) {
      Resources.setLanguage( this.focus );
      this.refresh();
      this.game.saveLanguage();
    }
  }

  public final int getSetting( int index )
  {
    return this.settings[index];
  }

  public final void setSetting( int index, int value )
  {
    int n = SETTING_TEXTS[index].length;
    this.settings[index] = ( value % n + n ) % n;
    this.clearLabels();
  }

  public final int getBackgroundColor()
  {
    return BACKGROUNDS[this.settings[1]];
  }

  public final int getHighlightColor()
  {
    return HIGHLIGHTS[this.settings[1]];
  }

  private void enter( int id, int index, boolean back )
  {
    this.screen = id;
    this.scroll = 0;
    this.clearWraps();
    this.select( Math.max( index, 0 ) );
    if( id == 15 ) this.fillTable( 5 );
    this.game.updateMenuItems( id );
    if( !back ) this.game.updateMenuFocus( id );
    this.fixFocus();
    this.reveal = true;
    this.startTransition( this.duration, back );
  }

  private void push()
  {
    if( this.histCount < 16 ) {
      this.histScreen[this.histCount] = this.screen;
      this.histFocus[this.histCount++] = this.focus;
    }
  }

  private void up( int parent )
  {
    if( this.histCount > 0 ) {
      this.histCount--;
      this.enter( this.histScreen[this.histCount], this.histFocus[this.histCount], true );
    } else {
      this.enter( parent, 0, true );
    }
  }

  private void perform( int action )
  {
    int arg = action & 255;
    switch( action & -256 ) {
      case OPEN:
        this.push();
        this.enter( arg, 0, false );
        break;
      case CMD:
      case LEVEL:
        this.game.handleCommand( arg );
        break;
      case UP:
        this.up( arg );
        break;
      case SAVE:
        this.game.handleCommand( arg );
        this.up( 0 );
        break;
      case SET:
        this.setSetting( arg, this.settings[arg] + 1 );
        this.game.handleCommand( 14 );
        break;
    }
  }

  private void select( int index )
  {
    this.focus = index;
    this.fixFocus();
    this.reveal = true;
  }

  /** Moves the focus off a text or disabled item to the next selectable one, or -1. */
  private void fixFocus()
  {
    int n = this.disabled[this.screen].length;
    if( this.focus < 0 || this.focus >= n ) this.focus = 0;
    for( int i = 0; i < n; i++ ) {
      int slot = ( this.focus + i ) % n;
      if( this.selectable( slot ) ) {
        this.focus = slot;
        return;
      }
    }
    this.focus = -1;
  }

  private boolean selectable( int slot )
  {
    return !this.disabled[this.screen][slot] && this.action( slot ) < TEXT;
  }

  private int action( int slot )
  {
    return SCREENS[this.screen][4 + slot * 3];
  }

  private int itemId( int slot )
  {
    return SCREENS[this.screen][2 + slot * 3];
  }

  private static int slotOfIn( int[] row, int id )
  {
    for( int i = 2; row != null && i < row.length; i += 3 ) {
      if( row[i] == id ) return ( i - 2 ) / 3;
    }
    return -1;
  }

  private int slotOf( int screenId, int id )
  {
    return slotOfIn( SCREENS[screenId], id );
  }

  // ---- texts ----

  private TextBuffer text( int id )
  {
    if( this.textCache[id] == null ) this.textCache[id] = Resources.loadString( id, null );
    return this.textCache[id];
  }

  /** The item's text: the one setText gave, else its text with the choice made, or numbered. */
  private TextBuffer itemText( int slot )
  {
    TextBuffer t = this.labels[this.screen][slot];
    if( t != null ) return t;
    int id = this.itemId( slot );
    int textId = SCREENS[this.screen][3 + slot * 3];
    int action = this.action( slot );
    if( this.overrides[id] != null && id != 0 ) {
      t = this.overrides[id];
    } else if( ( action & -256 ) == SET ) {
      int s = action & 255;
      t = this.text( textId ).substituteOne( this.text( SETTING_TEXTS[s][this.settings[s]] ) );
    } else if( ( action & -256 ) == LEVEL ) {
      t = this.text( textId ).plusString( ": " ).plus( this.text( 153 ).plusInt( this.choice[id] + 1 ) );
    } else if( textId >= 130 ) {
      t = this.text( textId ).plusInt( slot + 1 );
    } else {
      t = this.text( textId );
    }
    return this.labels[this.screen][slot] = t;
  }

  private void clearLabels()
  {
    for( int i = 0; i < 54; i++ ) {
      for( int j = 0; this.labels[i] != null && j < this.labels[i].length; j++ ) this.labels[i][j] = null;
    }
    this.clearWraps();
  }

  private void clearWraps()
  {
    for( int i = 0; i < this.wraps.length; i++ ) this.wraps[i] = null;
  }

  /** Time in ms as minutes:seconds.hundredths, 83450 as 1:23.45 (record format 1). */
  public static TextBuffer formatTime( int ms )
  {
    int cs = Math.max( ms, 0 ) / 10;
    TextBuffer t = new TextBuffer( 12, 1 );
    t.appendInt( cs / 6000 ).appendString( cs / 100 % 60 < 10 ? ":0" : ":" ).appendInt( cs / 100 % 60 );
    return t.appendString( cs % 100 < 10 ? ".0" : "." ).appendInt( cs % 100 );
  }

  // ---- records ----

  /** No scores in the game's table. */
  public final void clearScores()
  {
    for( int i = 0; i < this.scores.length; i++ ) this.scores[i] = 0;
  }

  /** The game's table as saved in record 2: (score, name) five times, best first. */
  public final void setScores( int[] values )
  {
    this.clearScores();
    System.arraycopy( values, 0, this.scores, 0, Math.min( values.length, this.scores.length ) );
  }

  /**
   * Per challenge type its record format (0 score, 1 time) and its item, and the records as saved
   * in record 3: (result, name) per type and level, type * 5 + level; null for none.
   */
  public final void setModeScores( int[] formats, int[] items, int[] values )
  {
    this.formats = formats;
    this.modeItems = items;
    for( int i = 0; i < this.modeScores.length; i++ ) {
      this.modeScores[i] = values != null && i < values.length ? values[i] : 0;
    }
  }

  /** The format the result of challenge type shows in: 0 score, 1 time (label). */
  public final int getRecordFormat( int type, int column )
  {
    return this.formats == null ? 0 : this.formats[type];
  }

  /** The rank score takes in the game's table, or -1. */
  public final int getRecordRank( int score )
  {
    for( int i = 0; i < 5; i++ ) {
      if( score > this.scores[i * 2] ) return i;
    }
    return -1;
  }

  /** A result beats the record of challenge type at level stage (higher is better). */
  public final boolean isRecord( int type, int stage, int result )
  {
    return result > this.modeScores[( type * 5 + Math.min( stage, 4 ) ) * 2];
  }

  public final void enterScore( int rank, int score )
  {
    this.startEntry( -1, rank, score );
  }

  public final void enterRecord( int type, int stage, int result )
  {
    this.startEntry( type, Math.min( stage, 4 ), result );
  }

  private void startEntry( int table, int row, int value )
  {
    this.entryTable = table;
    this.entryRow = row;
    this.entryValue = value;
    this.namePos = 0;
    this.histCount = 0;
    this.enter( 24, 0, false );
  }

  /** The name is stored, the table saved, and GameCanvas goes on to the result panel. */
  private void finishEntry()
  {
    int packed = this.name[0] | this.name[1] << 8 | this.name[2] << 16;
    if( this.entryTable < 0 ) {
      System.arraycopy( this.scores, this.entryRow * 2, this.scores, this.entryRow * 2 + 2, 8 - this.entryRow * 2 );
      this.scores[this.entryRow * 2] = this.entryValue;
      this.scores[this.entryRow * 2 + 1] = packed;
      this.game.saveScores( this.scores );
    } else {
      int k = ( this.entryTable * 5 + this.entryRow ) * 2;
      this.modeScores[k] = this.entryValue;
      this.modeScores[k + 1] = packed;
      this.game.saveModeScores( this.modeScores );
    }
    this.game.handleCommand( 16 );
  }

  private TextBuffer value( int table, int v )
  {
    return table < 5 && this.getRecordFormat( table, 0 ) == 1 ? formatTime( v ) : new TextBuffer( String.valueOf( v ) );
  }

  /** Fills the rows of table n: challenge type n (screens 10..14) or 5, the game's (screen 15). */
  public final void fillTable( int n )
  {
    for( int i = 0; i < 5; i++ ) {
      int k = n == 5 ? i * 2 : ( n * 5 + i ) * 2;
      int v = n == 5 ? this.scores[k] : this.modeScores[k];
      int packed = n == 5 ? this.scores[k + 1] : this.modeScores[k + 1];
      this.table[0][i] = n == 5 ? new TextBuffer( ( i + 1 ) + "." ) : this.text( 153 ).plusInt( i + 1 );
      this.table[1][i] = new TextBuffer( v <= 0 ? "---" : new String( new char[] {
        ( char )( packed & 255 ), ( char )( packed >> 8 & 255 ), ( char )( packed >> 16 & 255 ) } ) );
      this.table[2][i] = v <= 0 ? new TextBuffer( "" ) : this.value( n, v );
    }
    // A challenge table is titled as the challenge's item.
    int slot = n < 5 && this.modeItems != null ? slotOfIn( SCREENS[8], this.modeItems[n] ) : -1;
    this.tableTitle = slot >= 0 ? SCREENS[8][3 + slot * 3] : n == 5 ? 156 : 186 + n;
  }

  // ---- update ----

  private boolean key( int mask )
  {
    return ( this.events & mask ) != 0 || this.game.isKeyPressed( mask );
  }

  public final void update()
  {
    if( this.offset > 0 ) this.offset = Math.max( 0, this.offset - 71680 / Math.max( this.duration, 70 ) );
    this.events = this.pendingEvents;
    this.pendingEvents = 0;
    this.layout();
    this.addRegions();
    if( this.skipInput ) {
      this.skipInput = false;
      return;
    }
    if( this.screen == 24 ) {
      this.updateEntry();
      return;
    }
    for( int r = 0; r < this.regionRows; r++ ) {
      if( this.key( 1 << 20 + r ) ) {
        this.focus = this.regionSlot[r];
        this.perform( this.action( this.focus ) );
        return;
      }
    }
    int[] row = SCREENS[this.screen];
    int kind = this.focus < 0 ? -1 : this.action( this.focus ) & -256;
    if( this.key( KEY_UP ) ) {
      this.move( -1 );
    } else if( this.key( KEY_DOWN ) ) {
      this.move( 1 );
    } else if( ( kind == SET || kind == LEVEL ) && this.key( KEY_LEFT | KEY_RIGHT ) ) {
      int d = this.key( KEY_LEFT ) ? -1 : 1;
      int arg = this.action( this.focus ) & 255;
      if( kind == SET ) {
        this.setSetting( arg, this.settings[arg] + d );
        this.game.handleCommand( 14 );
      } else {
        int id = this.itemId( this.focus );
        this.choice[id] = ( this.choice[id] + d + 5 ) % 5;
        this.labels[this.screen][this.focus] = null;
      }
    } else if( this.focus >= 0 && this.key( KEY_FIRE ) ) {
      this.perform( this.action( this.focus ) );
    } else if( row[1] >= 0 && this.key( KEY_BACK ) ) {
      this.perform( row[1] );
    }
  }

  /** The focus goes to the next selectable item that way; with none, the list scrolls a line. */
  private void move( int d )
  {
    int n = this.disabled[this.screen].length;
    for( int i = this.focus + d; this.focus >= 0 && i >= 0 && i < n; i += d ) {
      if( this.selectable( i ) ) {
        this.focus = i;
        this.reveal = true;
        return;
      }
    }
    this.scroll = Math.max( 0, Math.min( this.scroll + d * this.fontHeight,
      this.total - ( this.listBottom - this.listTop ) ) );
  }

  private void updateEntry()
  {
    char c = this.name[this.namePos];
    if( this.key( KEY_UP ) ) {
      this.name[this.namePos] = c == 'Z' ? ' ' : c == ' ' ? 'A' : ( char )( c + 1 );
    } else if( this.key( KEY_DOWN ) ) {
      this.name[this.namePos] = c == 'A' ? ' ' : c == ' ' ? 'Z' : ( char )( c - 1 );
    } else if( this.key( 32 ) ) {
      this.finishEntry();
    } else if( this.key( 16 | KEY_RIGHT ) ) {
      if( ++this.namePos == 3 ) {
        this.namePos = 2;
        if( !this.key( KEY_RIGHT ) ) this.finishEntry();
      }
    } else if( this.key( KEY_BACK | KEY_LEFT ) && this.namePos > 0 ) {
      this.namePos--;
    }
  }

  // ---- layout, touch and drawing ----

  private void itemFont()
  {
    this.game.setFont( this.settings[2] );
  }

  /** Row heights and places of the current screen's items; keeps the focus in view. */
  private void layout()
  {
    this.itemFont();
    int fh = this.fontHeight = Resources.getFontHeight();
    int rh = this.rowHeight = Math.max( fh * 3 / 2, this.height * 56 >> 10 );
    int[] row = SCREENS[this.screen];
    // Below the logo GameCanvas.drawTitle draws (image 68 at 100/1024 of the height), but in the
    // upper half; screens 23 and 24 have no logo.
    GameImage logo = ImageBank.getImage( 68 );
    this.titleY = this.screen == 23 || this.screen == 24 ? rh >> 1 : Math.min( this.height >> 1,
      ( this.height * 100 >> 10 ) + ( logo == null ? 0 : logo.image.getHeight() ) + ( rh >> 2 ) );
    this.listTop = this.titleY + ( row[0] >= 0 || this.screen >= 10 && this.screen <= 14 ? rh + ( rh >> 2 ) : 0 );
    this.listBottom = this.height - rh - ( rh >> 2 );
    int y = 0;
    for( int i = 0; i < this.disabled[this.screen].length; i++ ) {
      this.rowY[i] = y;
      if( this.disabled[this.screen][i] ) {
        this.rowH[i] = 0;
      } else if( this.action( i ) == TEXT ) {
        if( this.wraps[i] == null ) {
          this.wraps[i] = Resources.wrapText( this.itemText( i ), null, this.width - ( rh << 1 ), ( short )'|' );
        }
        this.rowH[i] = this.wraps[i][0] * fh + rh - fh;
      } else {
        this.rowH[i] = rh;
      }
      y += this.rowH[i];
    }
    this.total = y;
    if( this.reveal && this.focus >= 0 ) {
      this.reveal = false;
      int view = this.listBottom - this.listTop;
      if( this.rowY[this.focus] + rh - this.scroll > view ) this.scroll = this.rowY[this.focus] + rh - view;
      if( this.rowY[this.focus] < this.scroll ) this.scroll = this.rowY[this.focus];
    }
  }

  /**
   * Touch regions (GameCanvas keeps ten): the soft keys, the list's up and down when it runs
   * over, the focused choice's left and right, then the visible selectable rows.
   */
  private void addRegions()
  {
    GameListener g = this.game;
    int w = this.width;
    int rh = this.rowHeight;
    g.clearTouchRegions();
    g.addTouchRegion( 0, this.height - rh, w / 3, this.height, 32 );
    g.addTouchRegion( w - w / 3, this.height - rh, w, this.height, 64 );
    int used = 2;
    this.regionRows = 0;
    if( this.screen == 24 ) {
      int y = this.entryY();
      g.addTouchRegion( 0, y - rh * 2, w, y - 1, KEY_UP );
      g.addTouchRegion( 0, y + rh * 2, w, y + rh * 4, KEY_DOWN );
      g.addTouchRegion( 0, y, w, y + rh * 2 - 1, 16 );
      return;
    }
    if( this.total > this.listBottom - this.listTop ) {
      g.addTouchRegion( 0, this.titleY, w, this.listTop - 1, KEY_UP );
      g.addTouchRegion( w / 3, this.height - rh, w - w / 3, this.height, KEY_DOWN );
      used += 2;
    }
    if( this.focus >= 0 && this.action( this.focus ) >= SET ) {
      int y = this.listTop + this.rowY[this.focus] - this.scroll;
      g.addTouchRegion( 0, y, w / 4, y + rh - 1, KEY_LEFT );
      g.addTouchRegion( w - w / 4, y, w, y + rh - 1, KEY_RIGHT );
      used += 2;
    }
    for( int i = 0; i < this.disabled[this.screen].length && used < 10; i++ ) {
      int y = this.listTop + this.rowY[i] - this.scroll;
      if( this.selectable( i ) && y >= this.listTop - ( rh >> 1 ) && y + rh <= this.listBottom + ( rh >> 1 ) ) {
        g.addTouchRegion( 0, Math.max( y, this.listTop ), w, Math.min( y + rh, this.listBottom ) - 1,
          1 << 20 + this.regionRows );
        this.regionSlot[this.regionRows++] = i;
        used++;
      }
    }
  }

  /** The soft keys' texts (-1 none) in the bottom corners; register adds their touch regions. */
  public final void drawSoftkeys( int left, int right, boolean register )
  {
    this.itemFont();
    int rh = this.rowHeight;
    int y = this.height - ( rh - Resources.getFontHeight() >> 1 );
    if( left >= 0 ) Resources.drawText( this.text( left ), rh >> 2, y, 36 );
    if( right >= 0 ) Resources.drawText( this.text( right ), this.width - ( rh >> 2 ), y, 40 );
    if( register ) {
      this.game.addTouchRegion( 0, this.height - rh, this.width / 3, this.height, 32 );
      this.game.addTouchRegion( this.width - this.width / 3, this.height - rh, this.width, this.height, 64 );
    }
  }

  private int entryY()
  {
    return this.height * 520 >> 10;
  }

  public final void paint( Graphics g )
  {
    int w = this.width;
    g.setClip( 0, 0, w, this.height );
    g.setColor( this.getBackgroundColor() );
    g.fillRect( 0, 0, w, this.height );
    this.game.drawTitle( g, this.screen );
    g.setClip( 0, 0, w, this.height );
    this.layout();
    int rh = this.rowHeight;
    int fh = this.fontHeight;
    int dx = this.offset * w >> 10;
    if( this.backward ) dx = -dx;
    int[] row = SCREENS[this.screen];
    int title = this.screen >= 10 && this.screen <= 14 ? this.tableTitle : row[0];
    if( title >= 0 ) {
      g.setColor( this.getBackgroundColor() );
      g.fillRect( 0, this.titleY, w, rh );
      g.setColor( this.getHighlightColor() );
      g.fillRect( 0, this.titleY + rh - 2, w, 2 );
      this.game.setFont( 0 );
      Resources.drawText( this.text( title ), dx + ( w >> 1 ), this.titleY + ( rh - Resources.getFontHeight() >> 1 ), 17 );
      this.itemFont();
    }
    if( this.screen == 24 ) {
      this.paintEntry( g, dx );
    } else {
      g.setClip( 0, this.listTop, w, this.listBottom - this.listTop );
      int pad = rh >> 2;
      for( int i = 0; i < this.disabled[this.screen].length; i++ ) {
        int y = this.listTop + this.rowY[i] - this.scroll;
        int h = this.rowH[i];
        if( h == 0 || y + h < this.listTop || y > this.listBottom ) continue;
        int action = this.action( i );
        int ty = y + ( rh - fh >> 1 );
        g.setColor( i == this.focus ? this.getHighlightColor() : this.getBackgroundColor() );
        g.fillRect( dx + pad, y + 1, w - pad * 2, h - 2 );
        if( action == TEXT ) {
          Resources.drawWrapped( this.itemText( i ), this.wraps[i], 1, this.wraps[i][0], dx + ( w >> 1 ), ty, 17 );
        } else if( ( action & -256 ) == ROW ) {
          int r = action & 255;
          Resources.drawText( this.table[0][r], dx + pad * 2, ty, 20 );
          Resources.drawText( this.table[1][r], dx + ( w >> 1 ), ty, 17 );
          Resources.drawText( this.table[2][r], dx + w - pad * 2, ty, 24 );
        } else {
          Resources.drawText( this.itemText( i ), dx + ( w >> 1 ), ty, 17 );
          if( i == this.focus && action >= SET ) {
            Resources.drawText( new TextBuffer( "<" ), dx + pad * 2, ty, 20 );
            Resources.drawText( new TextBuffer( ">" ), dx + w - pad * 2, ty, 24 );
          }
        }
      }
      g.setClip( 0, 0, w, this.height );
    }
    g.setColor( this.getBackgroundColor() );
    g.fillRect( 0, this.height - rh, w, rh );
    if( this.screen == 24 ) {
      this.drawSoftkeys( 145, 131, false );
    } else {
      this.drawSoftkeys( this.focus >= 0 ? 130 : -1, row[1] >= 0 ? 131 : -1, false );
    }
  }

  /** The record's value and the three letters, the current one highlighted with arrows. */
  private void paintEntry( Graphics g, int dx )
  {
    int w = this.width;
    int rh = this.rowHeight;
    int fh = this.fontHeight;
    int y = this.listTop;
    if( this.wraps[0] == null ) this.wraps[0] = Resources.wrapText( this.text( 174 ), null, w - ( rh << 1 ), ( short )'|' );
    Resources.drawWrapped( this.text( 174 ), this.wraps[0], 1, this.wraps[0][0], dx + ( w >> 1 ), y, 17 );
    y += this.wraps[0][0] * fh + ( rh >> 1 );
    Resources.drawText( this.entryTable < 0 ? new TextBuffer( String.valueOf( this.entryValue ) )
      : this.value( this.entryTable, this.entryValue ), dx + ( w >> 1 ), y, 17 );
    y = this.entryY();
    int box = rh * 3 >> 1;
    int x0 = dx + ( w >> 1 ) - box * 3 / 2;
    for( int i = 0; i < 3; i++ ) {
      int x = x0 + i * box;
      g.setColor( i == this.namePos ? this.getHighlightColor() : this.getBackgroundColor() );
      g.fillRect( x + 2, y, box - 4, rh * 2 );
      Resources.drawText( new TextBuffer( String.valueOf( this.name[i] ) ), x + ( box >> 1 ), y + rh - ( fh >> 1 ), 17 );
      if( i == this.namePos ) {
        g.setColor( 0xffffff );
        int cx = x + ( box >> 1 );
        for( int j = 0; j < ( rh >> 2 ); j++ ) {
          g.drawLine( cx - j, y - rh / 2 + j, cx + j, y - rh / 2 + j );
          g.drawLine( cx - j, y + rh * 2 + rh / 2 - j, cx + j, y + rh * 2 + rh / 2 - j );
        }
      }
    }
  }
}
