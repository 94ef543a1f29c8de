/*
 * Runs a small side-view brawler on a 128 by 128 screen. paintFrame both advances and draws one
 * frame, with the int field state choosing the screen, while select, moveUp, moveDown, tryAttack
 * and throwProjectile change shared fields between frames. Graphics come from packed resource
 * files: loadResource holds one file in resourceData, and loadImage turns an entry of it into PNG
 * bytes through encodePng, so each loadImage result depends on the file loaded last. Wave layouts
 * come from readTable, sound clips from "/sounds", and the sound setting and best scores are kept
 * as one RMS record. Images are often nulled and System.gc run before new loads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PubGame {
    /**
     * The long story texts are split by wrapText into messageLines and shown on the round intro
     * screen, four lines at a time; the short labels are drawn whole with drawText.
     */
    public final String survivalIntro = new String("It's all gone pear shaped! I 'aven't got a chance - but I won't go down without a fight...");
    public final String pubIntro1960 = new String("Would you Adam an' Eve it? The opening night of my pub and the bar is out of beer! Some of the locals are getting rowdy so I better sort it out!");
    public final String pubIntro1970 = new String("I've heard word that there's something going down right here in the bogs of my own pub! Time to put a stop to that I think!");
    public final String pubIntro1980 = new String("No sooner is my back turned than a riot is kicking off! Time to throw these muppets out into the street where they belong!");
    public final String pubIntro1990 = new String("Looks like 'Titanic Terry' has to come out of retirement again, these kids will think twice before starting any trouble in my beer garden after this!");
    public final String pubIntro2004 = new String("If these punks think they can mess up my battle cruiser they've got another thing coming; I may be getting on in years but I can still show them what for!");
    public final String punterMessage = new String("The punters are gasping. I'd better get to the bar and sort them out with a few drinks, sharpish!");
    public final String arcadeModeLabel = new String("Arcade mode");
    public final String survivalModeLabel = new String("Survival mode");
    public final String instructionsLabel = new String("Instructions");
    public final String soundOnLabel = new String("Sound is on");
    public final String soundOffLabel = new String("Sound is off");
    public final String exitLabel = new String("Exit game");
    public final String titleText = new String("Pub Might!");
    public final String heroNameText = new String("Titanic Terry!");
    public final String barredText = new String("Sorry, You're Barred!");
    public final String rankingTitle = new String("Ranking");
    public final String overallRankingLabel = new String("Overall ranking: ");
    public final String year1960Label = new String("1960, The Bar");
    public final String year1970Label = new String("1970, The Gents");
    public final String year1980Label = new String("1980, The Lounge");
    public final String year1990Label = new String("1990, Outside");
    public final String year2004Label = new String("2004, The Bar");
    public final String bonusRoundLabel = new String("Bonus round");
    public final String serveBlokesLabel = new String("Serve blokes");
    public final String serveBirdsLabel = new String("Serve birds");
    public final String punchLabel = new String("Punch");
    public final String kickLabel = new String("Kick");
    public final String usingLabel = new String("using");
    /**
     * lowKeysHint and highKeysHint are the key hints drawn on the round intro, the first beside
     * the punch or serve-blokes phase and the second beside the kick or serve-birds phase.
     */
    public final String lowKeysHint = new String("'1' or '3'!");
    public final String lowKeysHintAlt = new String("'2' or '9'!");
    public final String lowKeysHintArrows = new String("'Up' or '2'!");
    public final String highKeysHint = new String("'4' or '6'!");
    public final String highKeysHintAlt = new String("'3' or '8'!");
    public final String highKeysHintArrows = new String("'Down' or '5'!");
    /**
     * endingHeadline is the text scrolled across the ending screen in state 8, moving left one
     * pixel per frame from x 128.
     */
    public final String endingHeadline = new String("Enigmatic landlord to open chain of pubs after East End success");
    public final String endingHeadline2 = new String("Local landlord honoured for hospitalising known thugs");
    public final String endingHeadline3 = new String("Tel's hell as bar is shut down by the rozzers");
    public final String thanksForPlayingText = new String("Thanks for playing!");
    public final String gameOverText = new String("GAME OVER");
    public final String pausedText = new String("PAUSED");
    public final String continueLabel = new String("Continue");
    public final String quitLabel = new String("Quit");
    public final String loadingText = new String("Loading...");
    public final String tooSlowText = new String("Too slow!");
    public final String missText = new String("!");
    public final String owText = new String("OW!");
    public final String arseText = new String("ARSE!");
    public final String thanksText = new String("Thanks!");
    public final String cheersText = new String("Cheers!");
    public final String poorText = new String("POOR");
    public final String okText = new String("OK");
    public final String greatText = new String("GREAT!");
    public final String bonusClearText = new String("Bonus round clear!");
    public final String waveLabel = new String("Wave ");
    public final String haveItText = new String("Have it!");
    public final String sortedText = new String("Sorted!");
    public final String learnYaText = new String("That'll learn ya!");
    public final String niceOneText = new String("Nice one!");
    /**
     * The help text is wrapped with the narrower help width of 94 pixels and shown eight lines per
     * page on the title screen.
     */
    public final String helpText = new String("My name's Terry and this is my gaff, The Arse 'n' Elbow."
            + " Ever since it opened in the 60s this place has had a bit of a reputation. But I won't stand"
            + " for any nonsense. First sign of trouble and you're out on your ear!"
            + " Dispatch the thugs with the correct attack (high or low). Don't hit the regulars!"
            + " In the bonus rounds serve the right drinks to earn points and maybe an extra life."
            + " Use #"
            + " to bring up the options in game.");
    public final String exitText = new String("Exit");

    /**
     * Scratch value written by drawSprite for a flipped strip: the frame's position counted from
     * the far end of the strip.
     */
    public int frameOffset;
    /**
     * Index of the clip last given to soundPlayer; playClip builds a new Sound only when the
     * requested clip differs from it.
     */
    public int soundIndex;
    public Sound soundPlayer;
    /**
     * One byte array per entry of soundSizes, filled in order by the constructor; playClip indexes
     * it by clip number.
     */
    public byte[][] soundClips;

    // Sizes of the sound clips stored one after another in "/sounds".
    public static final int[] soundSizes = {40, 50, 52, 62, 60, 33, 57, 42, 29, 19, 22, 30, 55, 20, 23, 137};

    // The game host.
    public GameHost host;
    // Offscreen graphics.
    public Graphics offGraphics;
    // Font used throughout the game.
    public Font font;
    // Record store name for scores.
    public String recordStoreName;
    // Message lines.
    public String[] messageLines;
    /**
     * Scratch text chosen before a drawText call. In the bonus round it also keeps the result
     * message between frames, since drawRoundResult sets it only when endTimer equals 10 and draws
     * it on every later frame.
     */
    public String currentText;
    // Ranking per year and wave.
    public String[][] rankings;
    public int lineCount;
    /**
     * Per-year shift, in pixels toward facing, applied to the punch sprite only; kicks are drawn
     * unshifted.
     */
    public int[] stanceOffsets;
    /**
     * Backdrop built by buildScreen through offGraphics and drawn by drawBackdrop at the start of
     * every frame.
     */
    public Image frameImage;
    // Temporary image.
    public Image tempImage;
    // Life icon.
    public Image lifeIcon;
    /**
     * Drawn at hitX, hitFlashY for three frames after a landed attack while hitFlashActive is
     * true.
     */
    public Image hitFlashImage;
    public Image shadowImage;
    public Image logoImage;
    /**
     * Two drink images from the bonus file; a drink's projType indexes this array and must equal
     * the customer's enemyTypes value to serve them.
     */
    public Image[] projectileImages;
    /**
     * Holds two 16-pixel rows, one per facing; drawServingPlayer clips to a single row.
     */
    public Image splashImage;
    public boolean bonusRound;
    /**
     * True from a throw until the serving animation has run its three steps.
     */
    public boolean serving;
    /**
     * projX, projSpeed, projType and projActive form eight drink slots indexed alike; projSpeed
     * holds the throw direction, -1 or 1, and is set to 0 when a wrong drink stops.
     */
    public int[] projX;
    public int[] projSpeed;
    public int[] projType;
    public boolean[] projActive;
    /**
     * Bonus round result read by drawRoundResult: 0 every customer served, 2 a customer reached
     * the bar, 3 a drink hit the wrong customer.
     */
    public int roundOutcome;
    /**
     * Player sprite strips indexed by playerState value: 0 knocked back, 2 standing, 3 punch, 4
     * kick, 8 and 9 the bonus-round server's top and bottom. frameWidths, frameHeights and
     * frameColumns share the index.
     */
    public Image[] spriteImages;
    /**
     * Counts 0 to 7, one step per frame, and picks the flashColors entry for a flashing A.
     */
    public int animFrame;
    /**
     * Size of the last tile image drawn by buildScreen; used only while tiling.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Selected entry: 0 to 4 in the title menu, 0 to 2 in the pause menu, wrapped by moveUp and
     * moveDown.
     */
    public int menuIndex;
    /**
     * Set when a wave or bonus round is over; it blocks new attacks from standing, customer and
     * drink movement and new throws while the end sequence runs.
     */
    public boolean roundEnded;
    /**
     * Vertical centre of the dropping logo in state 1; endGame starts it at -36.
     */
    public int logoY;
    /**
     * Screen selector read by paintFrame and drawBackdrop: 0 opening screen, 1 logo drop, 2 title
     * menu, 3 round intro, 5 fight, 6 bonus serving, 7 game over, 8 ending, 9 pause menu, 10
     * closing borders.
     */
    public int state;
    /**
     * State the pause menu's Continue entry returns to.
     */
    public int returnState;
    public boolean survivalMode;
    /**
     * Set whenever lives or score change; drawHud repaints the top bar only while it is true and
     * then clears it.
     */
    public boolean hudDirty;
    // Colors for the flashing "A" rank.
    public int[] flashColors;
    /**
     * Scratch colour for the menu and ranking text being drawn.
     */
    public int textColor;
    /**
     * Year index 0 to 4, for 1960 to 2004; it picks the year file from resourcePaths and indexes
     * yearValues, rankings and stanceOffsets.
     */
    public int levelIndex;
    /**
     * Wave within the year, 0 to 2; advanceStage wraps it to 0 after the third.
     */
    public int stageIndex;
    // Year values (e.g. 1960, 1970, ...).
    public int[] yearValues;
    /**
     * Number of enemy sprite types, set to 3 by loadLevelSprites; 2004 waves draw enemy types at
     * random below it.
     */
    public int enemyTypeCount;
    // Hit sprite.
    public Image hitSprite;
    // Knocked sprites.
    public Image[] knockedImages;
    // Idle sprites.
    public Image[] idleImages;
    /**
     * posX, frameIndex, direction, speed and the other per-enemy arrays are sized to enemyCount by
     * setupRound and indexed by enemy.
     */
    public int[] posX;
    public int[] frameIndex;
    /**
     * Scratch walk frame count for the enemy being drawn: 2 for a regular outside 2004, else 4.
     */
    public int walkFrameCount;
    public int[] direction;
    public int[] speed;
    /**
     * Ordinal place of each enemy in the wave; positive values start on the right and walk left,
     * zero and negative ones start on the left and walk right, and larger magnitudes start further
     * away.
     */
    public int[] lanes;
    /**
     * Per-enemy type: 0 needs a punch, 1 needs a kick, and outside 2004, 2 is a regular who must
     * not be hit. In the bonus round 0 and 1 pick the drink wanted.
     */
    public int[] enemyTypes;
    /**
     * Frames since the enemy was knocked, 0 to 17; divided by 3 it indexes bounceOffsets.
     */
    public int[] deathFrame;
    /**
     * spriteWidths and spriteHeights are indexed [type][kind]: kind 0 one walk frame, 1 the
     * knocked image, 2 the hit sprite set by knockPlayerBack.
     */
    public int[][] spriteWidths;
    public int[][] spriteHeights;
    /**
     * Year file each enemy type's sprites were read from; in 2004 it differs per type, so
     * knockPlayerBack reloads that file to get the matching hit sprite.
     */
    public int[] enemyLevels;
    /**
     * Sprite set, 0 or 1, that enemy type 2 borrows in 2004; that type must be beaten with the
     * attack equal to this value.
     */
    public int lookalikeSet;
    public int enemyCount;
    /**
     * Enemy that knocked the player back; drawPlayer sets it walking again 20 frames into the
     * knockback.
     */
    public int attackerIndex;
    /**
     * True from a landed hit until the flash has shown three frames; while true, drawPlayer does
     * not call checkAttackHit again.
     */
    public boolean hitFlashActive;
    // States for each enemy.
    public int[] enemyState;
    /**
     * 0 knocked back, 2 standing, 3 punching, 4 kicking, 8 serving; also the spriteImages slot
     * that is drawn.
     */
    public int playerState;
    /**
     * 0 for a punch, 1 for a kick, set by tryAttack and compared with enemyTypes in
     * checkAttackHit.
     */
    public int attackType;
    /**
     * Frame number derived from animTick or, on the intro screen, from a looping counter;
     * animations advance one frame per two paints.
     */
    public int animStep;
    /**
     * Lift in pixels of a knocked enemy, rising then falling over six steps of three frames each.
     */
    public int[] bounceOffsets;
    public int flashFrame;
    /**
     * Y of the hit flash: 34 above laneY for a punch, 20 above for a kick.
     */
    public int hitFlashY;
    // Popup text state.
    public int textSpeed;
    /**
     * Frames the popup has rested after its rise; it hides once this passes 6.
     */
    public int textTimer;
    public int textX;
    public int textY;
    public int popupColor;
    public String popupText;
    public boolean popupVisible;
    /**
     * Picks which of four congratulation lines drawRankings shows at a wave's end; setupRound
     * rolls it 0 to 3.
     */
    public int congratsIndex;
    /**
     * Gap in pixels between neighbouring enemies' start positions; smaller values make the wave
     * arrive faster.
     */
    public int laneSpacing;
    /**
     * Ground line at y 108; player, enemy and shadow sprites are drawn with their bottom edge on
     * it.
     */
    public int laneY;
    // Frame dimensions.
    public int[] frameWidths;
    public int[] frameHeights;
    // Frame column counts.
    public int[] frameColumns;
    /**
     * Player's centre x; every mode starts it at 64, the middle of the 128-pixel screen.
     */
    public int playerX;
    /**
     * Counts paints within the current animation; the frame shown is animTick >> 1, so each frame
     * lasts two paints.
     */
    public int animTick;
    // Facing direction (1 or -1).
    public int facing;
    /**
     * Point 15 pixels in front of the player where an attack lands; enemies within 15 pixels of it
     * can be hit.
     */
    public int hitX;
    /**
     * Frames since the knockback began; the player is drawn 5 pixels further back per frame.
     */
    public int attackFrame;
    /**
     * Spare lives; the game ends once a knockback drops it below 0, and a cleared bonus round adds
     * one.
     */
    public int lives;
    public int score;
    /**
     * Best arcade score and, next, best survival score; endGame updates them and saveScores stores
     * them.
     */
    public int bestScore;
    public int bestSurvival;
    /**
     * Points earned in the current wave only, turned into a letter rank by rankForPercent.
     */
    public int roundScore;
    /**
     * Starts at 15, one per wave over five years of three waves, and loses 1 for each wave not
     * ranked A; buildScreen(3) maps it to the overall letter.
     */
    public int rank;
    /**
     * Enemies dealt with this wave; in survival mode it is also the score.
     */
    public int hitCount;
    /**
     * Flips between 0 and 1 each frame to drive blinking and every-other-frame drawing.
     */
    public int blinkPhase;
    /**
     * Shared counter whose meaning depends on state: countdown on the opening screen, bounce frame
     * count in the logo drop, text x in the ending, border width while closing.
     */
    public int transitionX;
    /**
     * Frames on the round intro screen; its value selects which intro page is shown.
     */
    public int timer;
    /**
     * Growth counter for the wave banner reveal, 0 to 64 in steps of 2.
     */
    public int popWidth;
    /**
     * Frames since a wave or bonus round ended; showHitText starts it at 10 when the last enemy is
     * dealt with.
     */
    public int endTimer;
    /**
     * Frames left on the game over screen before endGame.
     */
    public int deathTimer;
    /**
     * Logo bounce offset in state 1, halving and changing sign each frame; in the bonus round, a 0
     * to 7 counter for the customers' one-pixel bob.
     */
    public int bobPhase;
    /**
     * Frames since a menu choice was confirmed; paintFrame uses it to blink the choice and time
     * the loading panel.
     */
    public int pauseTimer;
    /**
     * True once a start, quit or ending dismissal has been chosen and is waiting for its delay to
     * run out.
     */
    public boolean confirming;
    public boolean showingHelp;
    /**
     * Help page shown, eight lines each, 0 up to helpPageCount.
     */
    public int helpPage;
    public int helpPageCount;
    // Whether sound is enabled.
    public int soundEnabled;

    /**
     * One generator shared by every randomInt call.
     */
    public static Random rng = new Random();

    // Currently loaded resource file.
    public byte[] resourceData;
    // Paths of the resource files.
    public String[] resourcePaths = {"/1960", "/1970", "/1980",
        "/1990", "/2004", "/front_end", "/bg", "/bonus", "/endings"};
    /**
     * Index into resourcePaths of the data held in resourceData, or -1 after unloadResource.
     */
    public int loadedResource;

    // Start of a PNG file up to the IHDR data (size and bit depth are filled in later).
    public static final byte[] pngHeader = {(byte) 0x89, 0x50, 0x4E, 0x47, 0xd, 0xa, 0x1a, 0xa, 0, 0, 0, 0xd, 0x49, 0x48, 0x44, 0x52, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    /**
     * Complete IEND chunk: empty length, type and checksum.
     */
    public static final byte[] pngTrailer = {0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82};
    /**
     * Complete tRNS chunk, checksum included, copied unchanged by encodePng.
     */
    public static final byte[] pngTransparency = {0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 0x40, (byte) 0xe6, (byte) 0xd8, 'f'};

    // Enemy wave tables from "/ra".
    public byte[] lookupData;

    // Palettes longer than this hold more than 16 colours and use 8-bit pixels.
    private static final int maxSmallPaletteBytes = 48;

    /**
     * Loads sounds, wave tables and saved settings, fills the fixed tables, then loads the
     * front-end file and the images kept for the whole session, leaving state at 0.
     */
    public PubGame(GameHost host) {
        // Set before loadScores, which opens the store by this name.
        recordStoreName = "PF";
        // Sound defaults to on; loadScores overwrites it only when a saved record exists.
        soundEnabled = 1;
        // No file is held yet, so the first loadResource always reads.
        loadedResource = -1;
        soundClips = new byte[soundSizes.length][];
        // The clips are stored back to back in one resource, so reading them in order with the
        // sizes from soundSizes splits them; any failure is ignored and leaves the remaining clips
        // unread.
        try {
            InputStream stream = getClass().getResourceAsStream("/sounds");
            for (int clip = 0; clip < soundSizes.length; clip++) {
                soundClips[clip] = new byte[soundSizes[clip]];
                stream.read(soundClips[clip]);
            }
            stream.close();
        } catch (Exception e) {
        }
        try {
            InputStream stream = getClass().getResourceAsStream("/ra");
            // The table data is preceded by its byte length as a two-byte big-endian number; a
            // header holding 300 allocates and reads 300 bytes.
            lookupData = new byte[(stream.read() & 0xFF) << 8 | stream.read() & 0xFF];
            new DataInputStream(stream).readFully(lookupData);
            stream.close();
        } catch (Exception e) {
        }
        loadScores();
        this.host = host;
        // Small font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Letter rank per year and wave; startNewGame fills it with dashes.
        rankings = new String[5][3];
        // Init year values.
        yearValues = new int[5];
        yearValues[0] = 1960;
        yearValues[1] = 1970;
        yearValues[2] = 1980;
        yearValues[3] = 1990;
        yearValues[4] = 2004;
        // Eight colours, cycled by animFrame, for a newly earned A in the ranking table.
        flashColors = new int[8];
        flashColors[0] = 0xFF0000;
        flashColors[1] = 0xFF00C0;
        flashColors[2] = 0x7E00FF;
        flashColors[3] = 0x44FF;
        flashColors[4] = 0xFFFC;
        flashColors[5] = 0xFF3C;
        flashColors[6] = 0x84FF00;
        flashColors[7] = 0xFFBA00;
        // Ten player sprite slots with matching frame size and column tables; slots 3 and 4 are
        // sized by computeSpriteSize as two frames whatever their column count below.
        spriteImages = new Image[10];
        frameWidths = new int[10];
        frameHeights = new int[10];
        frameColumns = new int[10];
        // Number of frame columns in each sprite strip.
        frameColumns[0] = 1;
        frameColumns[1] = 5;
        frameColumns[2] = 4;
        frameColumns[3] = 3;
        frameColumns[4] = 3;
        frameColumns[6] = 1;
        frameColumns[7] = 1;
        frameColumns[8] = 3;
        frameColumns[9] = 1;
        stanceOffsets = new int[5];
        stanceOffsets[0] = 6;
        stanceOffsets[1] = 6;
        stanceOffsets[2] = 6;
        stanceOffsets[3] = 9;
        stanceOffsets[4] = 5;
        bounceOffsets = new int[6];
        bounceOffsets[0] = 8;
        bounceOffsets[1] = 12;
        bounceOffsets[2] = 14;
        bounceOffsets[3] = 15;
        bounceOffsets[4] = 12;
        bounceOffsets[5] = 8;
        // State 0 shows the opening screen; with transitionX set to 2 below, paintFrame counts it
        // to 1, 0 and -1, so it lasts three frames before endGame starts the logo drop.
        state = 0;
        // Resource 5 is the front-end file; lifeIcon, hitFlashImage and shadowImage come from it
        // and are loaded only here, since unloadAllImages does not clear them.
        loadResource(5);
        logoImage = loadImage(0);
        lifeIcon = loadImage(2);
        hitFlashImage = loadImage(3);
        shadowImage = loadImage(4);
        transitionX = 2;
        menuIndex = 0;
    }

    // Loads settings and scores from RMS.
    public final void loadScores() {
        // The record holds three big-endian ints in order: soundEnabled, bestScore, bestSurvival.
        // If the store or record is missing, the exception is ignored and the current values stay.
        try {
            RecordStore scoreStore = RecordStore.openRecordStore(recordStoreName, false);
            byte[] scoreData = scoreStore.getRecord(1);
            scoreStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(scoreData);
            // Each int is rebuilt from four bytes, high byte first, matching the order saveScores
            // writes.
            soundEnabled = ((stream.read() & 0xFF) << 24) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
            bestScore = ((stream.read() & 0xFF) << 24) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
            bestSurvival = ((stream.read() & 0xFF) << 24) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
            stream.close();
        } catch (Exception e) {
        }
    }

    // Saves settings and scores to RMS.
    public final void saveScores() {
        try {
            // Deleting the store first means the new store's first record gets ID 1, the ID
            // loadScores reads; a missing store throws and is ignored.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
        try {
            RecordStore scoreStore = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // write keeps only the low eight bits, so each shift emits one byte of the int, high
            // byte first.
            stream.write(soundEnabled >> 24);
            stream.write(soundEnabled >> 16);
            stream.write(soundEnabled >> 8);
            stream.write(soundEnabled);
            stream.write(bestScore >> 24);
            stream.write(bestScore >> 16);
            stream.write(bestScore >> 8);
            stream.write(bestScore);
            stream.write(bestSurvival >> 24);
            stream.write(bestSurvival >> 16);
            stream.write(bestSurvival >> 8);
            stream.write(bestSurvival);
            stream.close();
            byte[] scoreData = stream.toByteArray();
            scoreStore.addRecord(scoreData, 0, scoreData.length);
            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Starts a new game.
    public final void startNewGame() {
        // Frees memory for the new game.
        lanes = null;
        enemyTypes = null;
        messageLines = null;
        currentText = null;
        posX = null;
        frameIndex = null;
        direction = null;
        speed = null;
        deathFrame = null;
        spriteWidths = null;
        spriteHeights = null;
        enemyLevels = null;
        // The resource file and all images are dropped before startRound loads the first year's
        // data, so the old set is freed before the new one is read.
        unloadResource();
        unloadAllImages();

        // Resets ranking data.
        for (int yearIndex = 0; yearIndex < 5; yearIndex++) {
            for (int waveIndex = 0; waveIndex < 3; waveIndex++) {
                // A dash marks a wave not yet played in the ranking table.
                rankings[yearIndex][waveIndex] = "-";
            }
        }
        levelIndex = 0;
        // 15 is one per wave; each wave not ranked A lowers it by 1, so it stays 15 only when all
        // fifteen waves rank A.
        rank = 15;
        // Sets lives depending on mode.
        if (survivalMode) {
            // Survival starts in 1970 with no spare lives: the first knockback makes lives -1 and
            // ends the game.
            levelIndex = 1;
            lives = 0;
        } else {
            lives = 3;
        }
        score = 0;
        stageIndex = 0;
        startRound();
    }

    // Starts a round (round intro screen).
    public final void startRound() {
        // Intro screen first. buildScreen(1) reads and then unloads the backgrounds file, so the
        // year file must be loaded after it, and loadLevelSprites must run before setupRound,
        // which relies on enemyTypeCount and the enemy sprite sizes.
        state = 3;
        buildScreen(1);
        loadResource(levelIndex);
        loadLevelSprites();
        setupRound();
        confirming = false;
    }

    // Sets up a new wave of enemies.
    public final void setupRound() {
        // Resets per-wave fields, chooses enemy lanes and types, places the enemies and resets the
        // player.
        laneY = 108;
        bonusRound = false;
        boolean randomWave = false;
        popupVisible = false;
        roundEnded = false;
        endTimer = 0;
        popWidth = 0;
        timer = 0;
        // 0 to 3, picking one of the four wave-end messages in drawRankings.
        congratsIndex = randomInt(4);
        roundScore = 0;
        hitSprite = null;
        // The knockback image is dropped each wave; knockPlayerBack loads it again from the
        // current file when needed.
        spriteImages[0] = null;
        // In 2004, loadLevelSprites leaves an earlier year's file loaded, so file 4 is reloaded
        // before the player strips below are read from it.
        if (levelIndex == 4) {
            unloadResource();
            loadResource(4);
        }
        // Player strips come from the year file currently loaded, and are read only if their slot
        // is empty.
        loadImageIfMissing(2);
        loadImageIfMissing(4);
        loadImageIfMissing(3);
        // Only the first wave of a year shows the intro; later waves call startFight at the end of
        // this method.
        if (stageIndex == 0) {
            state = 3;
        }
        // 2004 draws a new mix of enemy sprite sets for every wave, which switches files again, so
        // file 4 is reloaded afterwards.
        if (levelIndex == 4) {
            loadLevelSprites();
            unloadResource();
            loadResource(4);
        }
        if (survivalMode) {
            wrapText(survivalIntro);
            int leftLane = -1;
            // 256 enemies: the first 128 get lanes -1 to -128 and come from the left, the last 128
            // get lanes 1 to 128 and come from the right.
            enemyCount = 256;
            lanes = new int[enemyCount];
            enemyTypes = new int[enemyCount];
            for (int laneIndex = 0; laneIndex < (enemyCount >> 1); laneIndex++) {
                lanes[laneIndex] = leftLane;
                leftLane--;
                // roll is 0 to 8: 8 gives a regular, while 0 to 3 shifted right by two give type 0
                // and 4 to 7 give type 1, so each fighter type has 4 chances in 9 and regulars 1
                // in 9.
                int roll = randomInt(9);
                if (roll == 8) {
                    enemyTypes[laneIndex] = 2;
                } else {
                    enemyTypes[laneIndex] = (roll >> 2);
                }
            }
            int rightLane = 1;
            for (int laneIndex = (enemyCount >> 1); laneIndex < enemyCount; laneIndex++) {
                lanes[laneIndex] = rightLane;
                rightLane++;
                int roll = randomInt(9);
                if (roll == 8) {
                    enemyTypes[laneIndex] = 2;
                } else {
                    enemyTypes[laneIndex] = (roll >> 2);
                }
            }
            // Base gap, narrowed below in steps as the survival wave goes on.
            laneSpacing = 35;
        } else {
            // Gap per year and wave: 1970 uses 46, 44 and 42 for waves 0 to 2, and 2004 uses 30,
            // 27 and 24.
            switch (levelIndex) {
                case 0:
                    if (stageIndex == 0) {
                        wrapText(pubIntro1960);
                    }
                    laneSpacing = 50;
                    break;
                case 1:
                    if (stageIndex == 0) {
                        wrapText(pubIntro1970);
                    }
                    laneSpacing = 46 - (stageIndex << 1);
                    break;
                case 2:
                    if (stageIndex == 0) {
                        wrapText(pubIntro1980);
                    }
                    laneSpacing = 20 - (stageIndex << 2);
                    break;
                case 3:
                    if (stageIndex == 0) {
                        wrapText(pubIntro1990);
                    }
                    randomWave = true;
                    // 1990 waves hold 16, 20 and 24 enemies, placed by the random wave code below.
                    enemyCount = 16 + (stageIndex << 2);
                    lanes = new int[enemyCount];
                    enemyTypes = new int[enemyCount];
                    laneSpacing = 48 - (stageIndex << 1);
                    break;
                case 4:
                    if (stageIndex == 0) {
                        wrapText(pubIntro2004);
                    }
                    randomWave = true;
                    // 2004 waves hold 24, 36 and 48 enemies.
                    enemyCount = 24 + (stageIndex * 12);
                    lanes = new int[enemyCount];
                    enemyTypes = new int[enemyCount];
                    laneSpacing = 30 - (stageIndex * 3);
                    break;
                default:
                    break;
            }
        }
        // The first three years read their waves from the lookup tables.
        if (levelIndex < 3 && !survivalMode) {
            lanes = readTable((levelIndex * 6) + stageIndex * 2);
            enemyTypes = readTable(1 + (levelIndex * 6) + stageIndex * 2);
            enemyCount = lanes.length;
        }
        // Creates enemy arrays based on enemyCount.
        posX = new int[enemyCount];
        frameIndex = new int[enemyCount];
        direction = new int[enemyCount];
        speed = new int[enemyCount];
        deathFrame = new int[enemyCount];
        enemyState = new int[enemyCount];
        // Survival narrows laneSpacing per enemy, so the starting gap is kept here.
        int baseSpacing = laneSpacing;
        // Outside 1980, left-side enemies are placed from -30 and right-side ones from 143, both
        // outside the 0 to 127 screen width, moved further out by their lane.
        int negLaneOffset = -30;
        int posLaneOffset = 143;
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            // Speeds in pixels per frame: type 0 in 1980 walks 1, every 1990 enemy 3 and the rest
            // 2.
            if ((levelIndex == 2) && (enemyTypes[enemyIndex] == 0)) {
                speed[enemyIndex] = 1;
            } else if (levelIndex == 3) {
                speed[enemyIndex] = 3;
            } else {
                speed[enemyIndex] = 2;
            }
            if (randomWave) {
                // Lanes are numbered across the wave: with 16 enemies, (-16 >> 1) is -8, so
                // enemies 0 to 15 get lanes -7 to 8, eight on each side.
                lanes[enemyIndex] = (-enemyCount >> 1) + enemyIndex + 1;
                if (levelIndex == 4) {
                    enemyTypes[enemyIndex] = randomInt(enemyTypeCount);
                } else {
                    // roll is 0 to 20: 0 to 9 give type 0, 10 to 19 type 1 and only 20 a regular.
                    int roll = randomInt(21);
                    if (roll < 10) {
                        enemyTypes[enemyIndex] = 0;
                    } else if (roll < 20) {
                        enemyTypes[enemyIndex] = 1;
                    } else {
                        enemyTypes[enemyIndex] = 2;
                    }
                }
            }
            // In survival mode enemies come closer together as the wave goes on.
            if (survivalMode) {
                // Each half of the wave uses groups of 16: enemies 0 to 15 and 128 to 143 keep the
                // base gap of 35, 16 to 31 and 144 to 159 use 32, down to 18 for the last group of
                // each half.
                if ((enemyIndex >= 0 && enemyIndex < 16) || (enemyIndex >= 128 && enemyIndex < 144)) {
                    laneSpacing = baseSpacing;
                } else if ((enemyIndex >= 16 && enemyIndex < 32) || (enemyIndex >= 144 && enemyIndex < 160)) {
                    laneSpacing = baseSpacing - 3;
                } else if ((enemyIndex >= 32 && enemyIndex < 48) || (enemyIndex >= 160 && enemyIndex < 176)) {
                    laneSpacing = baseSpacing - 6;
                } else if ((enemyIndex >= 48 && enemyIndex < 64) || (enemyIndex >= 176 && enemyIndex < 192)) {
                    laneSpacing = baseSpacing - 9;
                } else if ((enemyIndex >= 64 && enemyIndex < 80) || (enemyIndex >= 192 && enemyIndex < 208)) {
                    laneSpacing = baseSpacing - 11;
                } else if ((enemyIndex >= 80 && enemyIndex < 96) || (enemyIndex >= 208 && enemyIndex < 224)) {
                    laneSpacing = baseSpacing - 13;
                } else if ((enemyIndex >= 96 && enemyIndex < 112) || (enemyIndex >= 224 && enemyIndex < 240)) {
                    laneSpacing = baseSpacing - 15;
                } else if ((enemyIndex >= 112 && enemyIndex < 128) || (enemyIndex >= 240 && enemyIndex < 256)) {
                    laneSpacing = baseSpacing - 17;
                }
            }
            // Positive lanes start right and walk left.
            if (lanes[enemyIndex] > 0) {
                direction[enemyIndex] = -1;
                if (levelIndex == 2) {
                    // In 1980 the start is scaled by speed so arrival time depends mainly on the
                    // lane: a lane 2 enemy at speed 2 starts at 176 and needs 51 frames to pass
                    // below 75, while one at speed 1 starts at 128 and needs 54.
                    posX[enemyIndex] = 80 + lanes[enemyIndex] * 24 * speed[enemyIndex];
                } else {
                    if (survivalMode) {
                        // Survival places enemies one after another, each a gap beyond the last:
                        // the first right-side enemy is at 178, the next at 213, and so on.
                        posX[enemyIndex] = posLaneOffset += laneSpacing;
                    } else {
                        posX[enemyIndex] = posLaneOffset + lanes[enemyIndex] * laneSpacing;
                        if (levelIndex == 3) {
                            // 1990 waves start 120 pixels further out on both sides.
                            posX[enemyIndex] += 120;
                        }
                    }
                }
            } else {
                direction[enemyIndex] = 1;
                if (levelIndex == 2) {
                    posX[enemyIndex] = 33 + lanes[enemyIndex] * 24 * speed[enemyIndex];
                } else {
                    if (survivalMode) {
                        // The left side mirrors this: -65, then -100, and so on.
                        posX[enemyIndex] = negLaneOffset -= laneSpacing;
                    } else {
                        posX[enemyIndex] = negLaneOffset + lanes[enemyIndex] * laneSpacing;
                        if (levelIndex == 3) {
                            posX[enemyIndex] -= 120;
                        }
                    }
                }
            }
            // Sets each enemy's state to walking at the start of the round.
            enemyState[enemyIndex] = 0;
            deathFrame[enemyIndex] = 0;
        }
        // Sets player initial position and facing.
        playerX = 64;
        facing = 1;
        attackFrame = 0;
        animTick = 0;
        hitCount = 0;
        // Later waves skip the intro and begin the fight at once.
        if (stageIndex > 0) {
            startFight();
        }
    }

    // Sets up bonus round.
    public final void setupBonusRound() {
        // Builds the bonus backdrop, which also loads the server, customer and drink images.
        buildScreen(2);
        roundOutcome = 0;
        popupVisible = false;
        roundEnded = false;
        endTimer = 0;
        popWidth = 0;
        timer = 0;
        hudDirty = true;
        bonusRound = true;
        // State 3 shows the intro with bonusRound set; when it finishes, paintFrame moves to state
        // 6.
        state = 3;
        // Up to eight drinks can be in flight at once.
        projX = new int[8];
        projSpeed = new int[8];
        projType = new int[8];
        projActive = new boolean[8];
        wrapText(punterMessage);
        // 1960 gives 14 customers with a 40-pixel gap; each later year adds 4 customers and
        // narrows the gap by 5.
        enemyCount = 14 + (levelIndex << 2);
        lanes = new int[enemyCount];
        enemyTypes = new int[enemyCount];
        posX = new int[enemyCount];
        direction = new int[enemyCount];
        speed = new int[enemyCount];
        enemyState = new int[enemyCount];
        laneSpacing = 40 - (levelIndex * 5);
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            // Same lane numbering as the random waves: 14 customers get lanes -6 to 7.
            lanes[enemyIndex] = (-enemyCount >> 1) + enemyIndex + 1;
            enemyTypes[enemyIndex] = randomInt(2);
            if (lanes[enemyIndex] > 0) {
                // Customers start a further 120 pixels out: in 1960 lane 1 starts at 288, lane 0
                // at -150 and lane -6 at -390.
                posX[enemyIndex] = 128 + lanes[enemyIndex] * laneSpacing + 120;
                direction[enemyIndex] = -1;
            } else {
                posX[enemyIndex] = -30 + lanes[enemyIndex] * laneSpacing - 120;
                direction[enemyIndex] = 1;
            }
            speed[enemyIndex] = 2;
            // Sets each enemy to walking.
            enemyState[enemyIndex] = 0;
        }
        // Sets player initial position and facing.
        playerX = 64;
        facing = 1;
        attackFrame = 0;
        animTick = 0;
        hitCount = 0;
    }

    // Starts player fight phase.
    public final void startFight() {
        // The player stands ready; the clip played is numbered after the year, 0 to 4, and state 5
        // is the fight.
        playerState = 2;
        animTick = 0;
        hitCount = 0;
        playerX = 64;
        playSound(levelIndex);
        state = 5;
    }

    // Computes sprite frame dimensions.
    public final void computeSpriteSize(int spriteIndex) {
        // Punch and kick strips hold two frames, so their width is halved; other strips are split
        // by frameColumns, so a 100-pixel standing strip with 4 columns gives 25-pixel frames.
        switch (spriteIndex) {
            case 3:
            case 4:
                frameWidths[spriteIndex] = spriteImages[spriteIndex].getWidth() >> 1;
                frameHeights[spriteIndex] = spriteImages[spriteIndex].getHeight();
                break;
            default:
                frameWidths[spriteIndex] = spriteImages[spriteIndex].getWidth() / frameColumns[spriteIndex];
                frameHeights[spriteIndex] = spriteImages[spriteIndex].getHeight();
                break;
        }
    }

    /**
     * Unloads a specific image from memory.
     */
    public final void unloadImage(int spriteIndex) {
        // The splash image is dropped on every call, not only for its own slot.
        spriteImages[spriteIndex] = null;
        splashImage = null;
        System.gc();
    }

    /**
     * Loads a player image into memory if it isn't loaded yet.
     */
    public final void loadImageIfMissing(int spriteIndex) {
        // Maps each slot to an image number of the loaded year file: slot 0 from image 3, 2 from
        // 0, 3 from 2, 4 from 1. Nothing happens when the slot is already filled.
        if (spriteImages[spriteIndex] == null) {
            switch (spriteIndex) {
                case 0:
                    spriteImages[0] = loadImage(3);
                    break;
                case 2:
                    spriteImages[2] = loadImage(0);
                    break;
                case 3:
                    spriteImages[3] = loadImage(2);
                    break;
                case 4:
                    spriteImages[4] = loadImage(1);
                    break;
                default:
                    break;
            }
            computeSpriteSize(spriteIndex);
        }
    }

    // Clears per-level images from memory.
    public final void clearLevelImages() {
        // Drops the enemy sprites of the current year; loadLevelSprites or buildScreen(2) fills
        // them again.
        hitSprite = null;
        idleImages = null;
        knockedImages = null;
    }

    // Unloads all images from memory.
    public final void unloadAllImages() {
        // Clears every image field except lifeIcon, hitFlashImage and shadowImage, which stay
        // loaded for the whole session.
        projectileImages = null;
        splashImage = null;
        tempImage = null;
        logoImage = null;
        clearLevelImages();
        for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++) {
            unloadImage(spriteIndex);
        }
        System.gc();
    }

    // Loads level-specific enemy sprites.
    public final void loadLevelSprites() {
        // Three enemy types per year, each with an idle walk strip and a knocked image; ownTypes
        // is how many come from the year's own file.
        enemyTypeCount = 3;
        knockedImages = new Image[enemyTypeCount];
        idleImages = new Image[enemyTypeCount];
        spriteWidths = new int[enemyTypeCount][3];
        spriteHeights = new int[enemyTypeCount][3];
        enemyLevels = new int[enemyTypeCount];
        int ownTypes = enemyTypeCount;
        // 1970 supplies only two types itself; its third is taken from the 1960 file below.
        if (levelIndex == 1) {
            ownTypes = 2;
        }
        // Starting year for the 2004 mix, 0 or 1; each type then moves 1 or 2 years on, capped at
        // 1990. A start of 1 with steps of 2 and 1 gives 1970, 1990 and 1990.
        int sourceLevel = randomInt(2);
        for (int type = 0; type < ownTypes; type++) {
            int spriteSet = type;
            enemyLevels[type] = levelIndex;
            // The last year mixes enemies taken from the earlier years.
            if (levelIndex == 4) {
                if (sourceLevel > 3) {
                    sourceLevel = 3;
                }
                unloadResource();
                loadResource(sourceLevel);
                enemyLevels[type] = sourceLevel;
                // The third type reuses sprite set 0 or 1 at random, and lookalikeSet remembers
                // which, so that type needs the same attack as the set it looks like.
                if (type > 1) {
                    spriteSet = randomInt(2);
                }
                lookalikeSet = spriteSet;
                sourceLevel += 1 + randomInt(2);
            }
            // Within a year file, sprite set s uses image 4 + 3s for walking, 5 + 3s for knocked
            // and 6 + 3s for the hit sprite loaded by knockPlayerBack.
            idleImages[type] = loadImage(4 + (spriteSet * 3));
            knockedImages[type] = loadImage(5 + (spriteSet * 3));
        }
        // The 1970 regular is sprite set 2 of the 1960 file, images 10 and 11; the 1970 file is
        // reloaded afterwards for later reads.
        if (levelIndex == 1) {
            unloadResource();
            loadResource(0);
            idleImages[2] = loadImage(10);
            knockedImages[2] = loadImage(11);
            unloadResource();
            loadResource(1);
        }
        for (int type = 0; type < enemyTypeCount; type++) {
            int walkFrames = 4;
            // Regulars outside 2004 walk with two frames, everyone else with four.
            if ((type == 2) && (levelIndex != 4)) {
                walkFrames = 2;
            }
            spriteHeights[type][0] = idleImages[type].getHeight();
            spriteHeights[type][1] = knockedImages[type].getHeight();
            spriteWidths[type][0] = idleImages[type].getWidth() / walkFrames;
            spriteWidths[type][1] = knockedImages[type].getWidth();
        }
    }

    // Builds the offscreen backdrop for the given screen.
    public final void buildScreen(int screen) {
        // Each case replaces frameImage and offGraphics, so the old backdrop is released and
        // System.gc runs before the new one is allocated.
        int floorY = 0;
        tempImage = null;
        frameImage = null;
        System.gc();
        switch (screen) {
            case 0: {
                // Screen 0 tiles the front-end wall image over the whole 128 by 128 backdrop; the
                // loops run one past 128 / size so a partial tile covers the edge.
                loadResource(5);
                frameImage = Image.createImage(128, 128);
                offGraphics = frameImage.getGraphics();
                offGraphics.setClip(0, 0, 128, 128);
                tempImage = loadImage(5);
                int wallWidth = tempImage.getWidth();
                int wallHeight = tempImage.getHeight();
                for (int col = 0; col <= 128 / wallWidth; col++) {
                    for (int row = 0; row <= 128 / wallHeight; row++) {
                        offGraphics.drawImage(tempImage, col * wallWidth, row * wallHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // During the logo drop only the wall and the logo are needed; the break leaves the
                // switch without drawing the menu panels.
                if (state == 1) {
                    logoImage = loadImage(1);
                    break;
                }
                // The menu panel image is cut into bands: its top 22 rows go at y 15, its rows 22
                // to 39 repeat in four 18-pixel bands from y 37, and its rows from 40 on fill y
                // 109 to the bottom.
                tempImage = loadImage(6);
                offGraphics.setClip(0, 15, 128, 22);
                offGraphics.drawImage(tempImage, 64, 15, Graphics.TOP | Graphics.HCENTER);
                for (int band = 0; band < 4; band++) {
                    offGraphics.setClip(0, 37 + band * 18, 128, 18);
                    offGraphics.drawImage(tempImage, 64, 15 + band * 18, Graphics.TOP | Graphics.HCENTER);
                }
                offGraphics.setClip(0, 109, 128, 32);
                offGraphics.drawImage(tempImage, 64, 69, Graphics.TOP | Graphics.HCENTER);
                tempImage = null;
                System.gc();
                break;
            }
            case 1: {
                // Screen 1 is the 128 by 112 year backdrop from the backgrounds file: image 2 ×
                // year is the picture and 2 × year + 1 the floor tile, with 2004 reusing the 1960
                // pair.
                frameImage = Image.createImage(128, 112);
                offGraphics = frameImage.getGraphics();
                unloadResource();
                loadResource(6);
                int tileShift = 0;
                if (levelIndex == 4) {
                    tempImage = loadImage(1);
                } else {
                    tempImage = loadImage(levelIndex * 2 + 1);
                }
                // floorY is the y where each year's floor starts.
                switch (levelIndex) {
                    case 0:
                    case 4:
                        floorY = 82;
                        break;
                    case 1:
                        floorY = 74;
                        break;
                    case 2:
                        floorY = 50;
                        break;
                    case 3:
                        floorY = 54;
                        break;
                    default:
                        break;
                }
                tileWidth = tempImage.getWidth();
                tileHeight = tempImage.getHeight();
                // Tiles the floor below the backdrop.
                for (int row = 0; row < 3; row++) {
                    // Columns run two past 128 / tileWidth, so the 1970 shift of -6 still leaves
                    // the right edge covered.
                    for (int col = 0; col <= 128 / tileWidth + 1; col++) {
                        // From row 1 on, 1970 tiles are shifted 6 px left; tileShift is not reset.
                        if ((row == 1) && (levelIndex == 1)) {
                            tileShift = -6;
                        }
                        offGraphics.drawImage(tempImage, tileShift + col * tileWidth, floorY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The picture is drawn last, over the top of the floor rows.
                if (levelIndex == 4) {
                    tempImage = loadImage(0);
                } else {
                    tempImage = loadImage(levelIndex * 2);
                }
                offGraphics.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The backgrounds file is not kept; startRound loads the year file next.
                unloadResource();
                break;
            }
            case 2: {
                // Builds the screen for the bonus round.
                frameImage = Image.createImage(128, 112);
                offGraphics = frameImage.getGraphics();
                offGraphics.setClip(0, 0, 128, 112);
                int rowY = 0;
                // Six rows of tiles are stacked from the top, each as tall as its tile: row 0 from
                // the front-end file, rows 1 to 5 from the bonus file.
                for (int row = 0; row < 6; row++) {
                    switch (row) {
                        case 0:
                            unloadResource();
                            loadResource(5);
                            tempImage = loadImage(5);
                            break;
                        case 1:
                            tempImage = loadImage(6);
                            break;
                        case 2:
                        case 4:
                            tempImage = loadImage(5);
                            break;
                        case 3:
                        case 5:
                            tempImage = loadImage(4);
                            break;
                        default:
                            break;
                    }
                    tileWidth = tempImage.getWidth();
                    tileHeight = tempImage.getHeight();
                    for (int col = 0; col <= 128 / tileWidth; col++) {
                        offGraphics.drawImage(tempImage, col * tileWidth, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    rowY += tileHeight;
                    if (row == 0) {
                        unloadResource();
                        loadResource(7);
                    }
                }
                // Slots 8 and 9 hold the server's top and bottom halves; playerState 8 makes
                // drawServingPlayer use them.
                playerState = 8;
                spriteImages[playerState] = loadImage(8);
                computeSpriteSize(playerState);
                spriteImages[9] = loadImage(9);
                computeSpriteSize(9);
                splashImage = loadImage(7);
                projectileImages = new Image[2];
                idleImages = new Image[2];
                spriteWidths = new int[2][3];
                spriteHeights = new int[2][3];
                // Customer strips 0 and 1 hold four frames each, and drinks are images 2 and 3, so
                // drink type l matches customer type l.
                for (int l = 0; l < 2; l++) {
                    idleImages[l] = loadImage(l);
                    spriteHeights[l][0] = idleImages[l].getHeight();
                    spriteWidths[l][0] = idleImages[l].getWidth() >> 2;
                    projectileImages[l] = loadImage(2 + l);
                }
                unloadResource();
                break;
            }
            case 3: {
                // Overall letter from rank: 15 gives A, 11 to 14 B, 6 to 10 C, 5 D, and 4 or below
                // E.
                String playerRank = "E";
                if (rank == 15) {
                    playerRank = "A";
                } else if (rank > 10) {
                    playerRank = "B";
                } else if (rank > 5) {
                    playerRank = "C";
                } else if (rank > 4) {
                    playerRank = "D";
                }
                frameImage = Image.createImage(128, 128);
                offGraphics = frameImage.getGraphics();
                unloadResource();
                loadResource(8);
                offGraphics.setClip(0, 0, 128, 128);
                tempImage = loadImage(0);
                offGraphics.setColor(0xFFFFFF);
                offGraphics.fillRect(0, 0, 128, 128);
                offGraphics.drawImage(tempImage, 64, 35, Graphics.TOP | Graphics.HCENTER);
                // The title uses the large font, and the small bold font is restored at once
                // because drawText always draws with the shared font field.
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                drawText(offGraphics, titleText, 64, 18, Graphics.TOP | Graphics.HCENTER, false, 0);
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                drawText(offGraphics, overallRankingLabel + playerRank, 64, 114, Graphics.TOP | Graphics.HCENTER, false, 0);
                unloadResource();
                playSound(15);
                break;
            }
            default:
                break;
        }
        tempImage = null;
        System.gc();
    }

    // Paints the current frame.
    public final void paintFrame(Graphics g) {
        // Alternates blinkPhase between 1 and 0 every frame.
        if (--blinkPhase < 0) {
            blinkPhase = 1;
        }
        // animFrame runs 0 to 7 to index the eight flashColors.
        if (++animFrame > 7) {
            animFrame = 0;
        }
        // The backdrop is redrawn first each frame, and the state's sprites and text go on top.
        drawBackdrop(g);
        switch (state) {
            case 0:
                // The opening screen lasts until transitionX drops below 0.
                if (--transitionX < 0) {
                    endGame();
                }
                break;
            case 1:
                // Drops the logo in and lets it bounce.
                if (logoY < 64) {
                    logoY += 20;
                } else {
                    // bobPhase starts at 16 and each frame becomes minus half of itself: -8, 4,
                    // -2, 1, 0, a settling bounce; after 20 such frames the title menu is built.
                    bobPhase = -(bobPhase >> 1);
                    if (++transitionX > 20) {
                        state = 2;
                        buildScreen(0);
                    }
                }
                g.drawImage(logoImage, 64, logoY + bobPhase, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 2:
                // Title menu.
                if (!showingHelp) {
                    // Five entries 17 pixels apart from y 25; the selected one is white and the
                    // others grey.
                    for (int l = 0; l < 5; l++) {
                        if (l == menuIndex) {
                            textColor = 0xFFFFFF;
                        } else {
                            textColor = 0x777777;
                        }
                        switch (l) {
                            case 0:
                                currentText = arcadeModeLabel;
                                break;
                            case 1:
                                currentText = survivalModeLabel;
                                break;
                            case 2:
                                currentText = instructionsLabel;
                                break;
                            case 3:
                                if (soundEnabled == 1) {
                                    currentText = soundOnLabel;
                                } else {
                                    currentText = soundOffLabel;
                                }
                                break;
                            case 4:
                                currentText = exitLabel;
                                break;
                            default:
                                break;
                        }
                        // The chosen entry blinks while the game starts.
                        boolean visible = true;
                        if (confirming && blinkPhase == 1 && l == menuIndex && pauseTimer < 10) {
                            visible = false;
                        }
                        if (visible) {
                            drawText(g, currentText, 64, 25 + l * 17, Graphics.TOP | Graphics.HCENTER, false, textColor);
                        }
                    }
                } else {
                    g.setClip(0, 0, 128, 128);
                    // Each help page shows eight wrapped lines, 11 pixels apart from y 23.
                    for (int line = helpPage * 8; line < helpPage * 8 + 8; line++) {
                        if (messageLines[line] != null) {
                            drawText(g, messageLines[line], 64, 23 + (line - helpPage * 8) * 11, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                        }
                    }
                    g.setFont(font);
                    // The version line is drawn in black at the eight positions around (126, 126)
                    // and then in white there, giving it a one-pixel outline.
                    String version = "www.pubgame.example (v" + host.midlet.getAppProperty("MIDlet-Version") + ")";
                    g.setColor(0x000000);
                    g.drawString(version, 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 126, 127, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 125, 127, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 127, 126, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 125, 126, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 127, 125, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 126, 125, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(version, 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0xFFFFFF);
                    g.drawString(version, 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                }
                // After a start is chosen the entry blinks, from pauseTimer 11 the loading panel
                // is drawn, and at 13 the new game is built, so the panel appears before the new
                // game's loading starts.
                if (confirming) {
                    if (++pauseTimer > 10) {
                        drawLoadingOverlay(g);
                    }
                    if (pauseTimer > 12) {
                        startNewGame();
                    }
                }
                break;
            case 3:
                // Round intro screen.
                timer++;
                // Intro pages by timer: below 70 the first four story lines, 70 to 139 any further
                // lines, 140 to 179 the punch or serve-blokes hint, 180 to 219 the kick or
                // serve-birds hint, and from 220 play begins.
                if (timer > 0) {
                    g.setClip(0, 0, 128, 128);
                    fillPanel(g, 0x7D2F45, 6, 24, 116, 100, true);
                    switch (levelIndex) {
                        case 0:
                            currentText = year1960Label;
                            break;
                        case 1:
                            currentText = year1970Label;
                            break;
                        case 2:
                            currentText = year1980Label;
                            break;
                        case 3:
                            currentText = year1990Label;
                            break;
                        case 4:
                            currentText = year2004Label;
                            break;
                        default:
                            break;
                    }
                    if (bonusRound) {
                        currentText = bonusRoundLabel;
                    }
                    if (survivalMode) {
                        currentText = survivalModeLabel;
                    }
                    drawText(g, currentText, 64, 30, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
                    // animStep counts 0 to 7 and wraps, so the idle strip shows frames 0 to 3, two
                    // paints each.
                    if (++animStep >> 1 > 3) {
                        animStep = 0;
                    }
                    // In the bonus round the customer frame is fixed at levelIndex, the same
                    // column drawWalkers uses.
                    if (bonusRound) {
                        animStep = levelIndex << 1;
                    }
                    if (timer < 70) {
                        for (int k = 0; k < 4; k++) {
                            drawText(g, "" + messageLines[k], 64, 49 + 16 * k, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                        }
                    } else if (timer < 140) {
                        // With four lines or fewer there is no second page, so the timer skips to
                        // 140.
                        if (lineCount > 4) {
                            for (int k = 4; k < lineCount; k++) {
                                drawText(g, "" + messageLines[k], 64, 49 + 16 * (k - 4), Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                            }
                        } else {
                            timer = 140;
                        }
                    } else if (timer < 220) {
                        // 2004 has no control hints; the large timer ends the intro at once.
                        if (levelIndex != 4) {
                            int spriteSet = 0;
                            for (int line = 0; line < 3; line++) {
                                switch (line) {
                                    case 0:
                                        if (bonusRound) {
                                            if (timer < 180) {
                                                currentText = serveBlokesLabel;
                                            } else {
                                                currentText = serveBirdsLabel;
                                            }
                                        } else {
                                            if (timer < 180) {
                                                currentText = punchLabel;
                                            } else {
                                                currentText = kickLabel;
                                            }
                                        }
                                        break;
                                    case 1:
                                        currentText = usingLabel;
                                        break;
                                    case 2:
                                        if (timer < 180) {
                                            currentText = lowKeysHint;
                                        } else {
                                            currentText = highKeysHint;
                                            spriteSet = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                drawText(g, currentText, 78, 60 + line * 16, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                            }
                            // Sprite set 0 is shown with the punch hint and set 1 with the kick
                            // hint, matching enemy types 0 and 1; the sprite's centre sits at y
                            // 82.
                            drawSprite(g, idleImages[spriteSet], 32, 82 - (spriteHeights[spriteSet][0] >> 1), spriteWidths[spriteSet][0], spriteHeights[spriteSet][0], animStep >> 1, 4, 1);
                        } else {
                            timer = 9999;
                        }
                    }
                }
                // The story lines are freed before play; the bonus round plays clip 6 and goes to
                // state 6, while a wave starts the fight.
                if (timer >= 220) {
                    messageLines = null;
                    System.gc();
                    if (bonusRound) {
                        state = 6;
                        playSound(6);
                    } else {
                        startFight();
                    }
                }
                hudDirty = true;
                drawHud(g);
                break;
            case 5:
                // Fight: enemies are moved and drawn first, then the player, whose attack tests
                // their positions, then the overlays.
                drawEnemies(g);
                drawPlayer(g);
                drawRankings(g);
                break;
            case 6:
                // Bonus: customers move first, then drinks test them, then the server and the
                // result overlay are drawn.
                drawWalkers(g);
                drawProjectiles(g);
                drawServingPlayer(g);
                drawRoundResult(g);
                break;
            case 7:
                drawEnemies(g);
                g.setClip(0, 0, 128, 128);
                drawText(g, gameOverText, 64, 64, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
                if (--deathTimer < 0) {
                    endGame();
                }
                break;
            case 8:
                // Ending: scrolls the headline across the screen.
                g.setClip(0, 0, 128, 128);
                drawText(g, endingHeadline, transitionX, 100, Graphics.TOP | Graphics.LEFT, false, 0x000000);
                // After moving 400 pixels past the left edge the headline stops and the thanks
                // line shows.
                if (transitionX > -400) {
                    transitionX--;
                } else {
                    drawText(g, thanksForPlayingText, 64, 100, Graphics.TOP | Graphics.HCENTER, false, 0x000000);
                }
                // Dismissing the ending shows the loading panel for four frames, then returns to
                // the title.
                if (confirming) {
                    drawLoadingOverlay(g);
                    if (++pauseTimer > 3) {
                        endGame();
                    }
                }
                break;
            case 9: {
                // Pause menu.
                g.setClip(0, 0, 128, 128);
                fillPanel(g, 0x7D2F45, 14, 32, 100, 84, true);
                drawText(g, pausedText, 64, 40, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                String option = "";
                for (int line = 0; line < 3; line++) {
                    switch (line) {
                        case 0:
                            option = continueLabel;
                            break;
                        case 1:
                            if (soundEnabled == 1) {
                                option = soundOnLabel;
                            } else {
                                option = soundOffLabel;
                            }
                            break;
                        case 2:
                            option = quitLabel;
                            break;
                        default:
                            break;
                    }
                    // To highlight current menu selection.
                    if (menuIndex == line) {
                        textColor = 0xFFFFFF;
                    } else {
                        textColor = 0x270D18;
                    }
                    drawText(g, option, 64, 60 + line * 18, Graphics.TOP | Graphics.HCENTER, false, textColor);
                }
                hudDirty = true;
                drawHud(g);
                // Quit from the pause menu ends the game after four frames of the loading panel.
                if (confirming) {
                    drawLoadingOverlay(g);
                    if (++pauseTimer > 3) {
                        endGame();
                    }
                }
                break;
            }
            case 10:
                // Closes the screen from the edges before the next stage.
                drawPlayer(g);
                g.setClip(0, 0, 128, 128);
                // Four black bars close in from the edges, 4 pixels wider each frame; the loading
                // panel appears once the width passes 74, and the next stage starts when it passes
                // 79, after twenty frames.
                g.setColor(0);
                g.fillRect(0, 0, 128, transitionX);
                g.fillRect(128 - transitionX, 0, transitionX, 128);
                g.fillRect(0, 0, transitionX, 128);
                g.fillRect(0, 128 - transitionX, 128, transitionX);
                transitionX += 4;
                if (transitionX > 74) {
                    drawLoadingOverlay(g);
                }
                if (transitionX > 79) {
                    advanceStage();
                }
                break;
            default:
                break;
        }
    }

    // Draws a loading overlay.
    public final void drawLoadingOverlay(Graphics g) {
        // Framed panel centred on the screen with an outlined label, drawn while a stage change or
        // load is pending.
        fillPanel(g, 0x7D2F45, 22, 48, 84, 32, true);
        drawText(g, loadingText, 64, 59, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
    }

    // Advances to the next wave, the bonus round or the ending.
    public final void advanceStage() {
        // Wave 3 of a year wraps to 0 with a 100-point bonus and frees all images; 1960 to 1990
        // then go to the bonus round, while 2004 shows the ending with the headline starting at x
        // 128. Other waves just set up the next wave.
        switch (++stageIndex) {
            case 3:
                stageIndex = 0;
                score = score + 100;
                unloadResource();
                unloadAllImages();
                frameImage = null;
                System.gc();
                if (levelIndex < 4) {
                    setupBonusRound();
                    break;
                }
                buildScreen(3);
                state = 8;
                transitionX = 128;
                break;
            default:
                setupRound();
                break;
        }
    }

    // Displays hit feedback text and updates the score.
    public final void showHitText(int outcome, int x, int y) {
        // Outcome codes: -1 wrong attack, 0 a regular was hit, 1 to 3 rated hits, 4 a regular
        // reached the bar, 5 a customer served. Each sets the popup text and points, and any code
        // from 0 up counts one enemy dealt with.
        popupColor = 0xFFFFFF;
        int points = 0;
        switch (outcome) {
            case -1:
                popupText = missText;
                popupColor = 0xFF0000;
                break;
            case 0:
                if (levelIndex == 3) {
                    popupText = owText;
                    points = 10;
                } else {
                    popupText = arseText;
                    points = -10;
                }
                // In survival a hit regular costs 5 hits and the increment below adds one back:
                // from 10 the count ends at 6.
                if (survivalMode) {
                    hitCount = hitCount - 5;
                }
                playSound(5);
                break;
            case 1:
                popupText = poorText;
                points = 2;
                break;
            case 2:
                popupText = okText;
                points = 5;
                break;
            case 3:
                popupText = greatText;
                points = 10;
                break;
            case 4:
                popupText = thanksText;
                if (levelIndex == 3) {
                    points = 0;
                } else {
                    points = 10;
                }
                playSound(13);
                break;
            case 5:
                popupText = cheersText;
                points = 10;
                playSound(14);
                break;
            default:
                break;
        }
        score = score + points;
        roundScore = roundScore + points;
        // The increment runs for every outcome from 0 up; outside survival, reaching enemyCount
        // ends the wave and starts endTimer at 10.
        if (outcome >= 0 && ++hitCount >= enemyCount && !survivalMode) {
            roundEnded = true;
            endTimer = 10;
            if (!bonusRound) {
                // Percent of the best possible, 10 points per enemy: 16 enemies and a roundScore
                // of 140 give 14000 / 160 = 87, a C.
                rankings[levelIndex][stageIndex] = rankForPercent((roundScore * 100) / (enemyCount * 10));
                // An A plays clip 12; any other letter plays clip 7 and lowers the overall rank by
                // 1.
                if (rankings[levelIndex][stageIndex] == "A") {
                    playSound(12);
                } else {
                    playSound(7);
                    rank--;
                }
            }
        }
        // Survival shows the running count in the popup instead of a rating word.
        if (outcome >= 0 && survivalMode) {
            // Survival mode scores the number of hits.
            score = hitCount;
            if (outcome == 0) {
                popupText = arseText;
            } else {
                popupText = "" + hitCount;
            }
        }
        // The popup starts rising at 16 pixels per frame, halved each frame by drawPopup.
        popupVisible = true;
        textSpeed = 16;
        textTimer = 0;
        textX = x;
        textY = y;
        hudDirty = true;
    }

    /**
     * Maps a wave percentage to a letter: 100 or more A, 91 to 99 B, 81 to 90 C, 66 to 80 D, the
     * rest E.
     */
    public final String rankForPercent(int percent) {
        String result = "E";
        if (percent >= 100) {
            result = "A";
        } else if (percent > 90) {
            result = "B";
        } else if (percent > 80) {
            result = "C";
        } else if (percent > 65) {
            result = "D";
        }
        return result;
    }

    /**
     * Draws the backdrop for the current state.
     */
    public final void drawBackdrop(Graphics g) {
        // Full-screen clip, since the previous draw may have left a smaller one.
        g.setClip(0, 0, 128, 128);
        switch (state) {
            // Opening screen: filled arcs on white with the logo below, every position derived
            // from left 32 and unit 8.
            case 0: {
                fillPanel(g, 0xFFFFFF, 0, 0, 128, 128, false);
                int left = 32;
                int unit = 8;
                g.setColor(0xAAAAAA);
                g.fillArc(left, 97 - (unit >> 1), 64, unit, 0, 360);
                g.setColor(0xFF0000);
                g.fillArc(left, 33, 64, 64, 0, 360);
                g.setColor(0xFFFFFF);
                g.setClip(left + unit * 3, 33 + unit * 5, unit + unit, 64);
                g.fillArc(left, 33, 64, 64, 180, 180);
                g.setClip(0, 0, 128, 128);
                g.fillArc(left + unit * 3, 33 + unit, unit + unit, unit + unit, 0, 360);
                g.fillArc(left + unit * 3, 33 + (unit << 2), unit + unit, unit + unit, 0, 360);
                g.drawImage(logoImage, 64, 97 + unit, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            // Logo, menu and ending screens keep a white strip at the top and align the backdrop
            // to the bottom edge.
            case 1:
            case 2:
            case 8:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 10);
                g.drawImage(frameImage, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                // Play screens put the backdrop below the 20-pixel top bar.
                g.drawImage(frameImage, 64, 20, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Draws the shadow centred on (x, y); callers pass laneY so it sits on the ground line.
     */
    public final void drawShadow(Graphics g, int x, int y) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(shadowImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Runs the bonus round's end: at endTimer 10 it picks the message, adding a life on a clear,
     * shows the loading panel from 29 and moves to the next year after 30.
     */
    public final void drawRoundResult(Graphics g) {
        drawHud(g);
        drawPopup(g);
        if (roundEnded) {
            g.setClip(0, 0, 128, 128);
            // A clear arrives with endTimer already 10 from showHitText; a failure starts from 0,
            // so its message appears ten frames later.
            if (endTimer >= 10) {
                if (endTimer == 10) {
                    switch (roundOutcome) {
                        case 0:
                            currentText = bonusClearText;
                            playSound(12);
                            lives++;
                            hudDirty = true;
                            break;
                        case 2:
                            currentText = tooSlowText;
                            playSound(8);
                            break;
                        case 3:
                            currentText = arseText;
                            playSound(5);
                            break;
                        default:
                            break;
                    }
                }
                drawText(g, currentText, 64, 22, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
            }
            if (++endTimer > 28) {
                drawLoadingOverlay(g);
            }
            // Leaving the bonus round moves to the next year's first wave and frees everything
            // first.
            if (endTimer > 30) {
                bonusRound = false;
                levelIndex++;
                stageIndex = 0;
                unloadResource();
                unloadAllImages();
                startRound();
                setupRound();
            }
        }
    }

    // Draws the player serving in the bonus round.
    public final void drawServingPlayer(Graphics g) {
        // Shadow and two-part server sprite: the top half, slot 8, animates its serving steps with
        // its bottom edge at y 92, and the bottom half, slot 9, is drawn from y 92.
        drawShadow(g, playerX, laneY);
        switch (playerState) {
            case 8:
                if (serving) {
                    if (animStep == 2) {
                        // On the third step a splash is drawn on the throw side: row 1 of the
                        // splash image to the right when facing right, row 0 placed 20 pixels to
                        // the left of the server when facing left.
                        int splashRow = facing;
                        int splashX;
                        if (facing == -1) {
                            splashRow = 0;
                            splashX = 64 - (frameWidths[playerState] >> 1) - 20;
                        } else {
                            splashX = 64 + (frameWidths[playerState] >> 1);
                        }
                        g.setClip(splashX, 70, 20, 16);
                        g.drawImage(splashImage, splashX, 70 - splashRow * 16, Graphics.TOP | Graphics.LEFT);
                    }
                    // The serve lasts six paints, two per frame, then stops.
                    if (++animTick >> 1 >= frameColumns[playerState]) {
                        serving = false;
                        animTick = 0;
                    }
                } else {
                    animTick = 0;
                }
                animStep = animTick >> 1;
                drawSprite(g, spriteImages[playerState], playerX, 92 - frameHeights[playerState], frameWidths[playerState], frameHeights[playerState], animStep, 3, facing);
                drawSprite(g, spriteImages[9], playerX, 92, frameWidths[9], frameHeights[9], 0, 1, facing);
                break;
            default:
                break;
        }
    }

    // Moves and draws the customers in the bonus round.
    public final void drawWalkers(Graphics g) {
        // bobPhase counts 0 to 7 and y gains bobPhase >> 2, so customers bob by one pixel every
        // four frames; they freeze once the round ends.
        if (!roundEnded && ++bobPhase >> 2 > 1) {
            bobPhase = 0;
        }
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            if (enemyState[enemyIndex] == 0 && !roundEnded) {
                // A walking customer inside x 59 to 69 has reached the bar, which fails the round
                // as too slow.
                if (posX[enemyIndex] > 58 && posX[enemyIndex] < 70) {
                    roundOutcome = 2;
                    roundEnded = true;
                }
                posX[enemyIndex] += direction[enemyIndex] * speed[enemyIndex];
            } else if (enemyState[enemyIndex] == 3) {
                // Served customers walk back out quickly.
                posX[enemyIndex] -= direction[enemyIndex] * (speed[enemyIndex] * 8);
                // Off screen, the served customer is marked gone and no longer moved or drawn.
                if (posX[enemyIndex] < -16 || posX[enemyIndex] > 144) {
                    enemyState[enemyIndex] = 4;
                }
            }
            // Customers are drawn with the frame column equal to levelIndex from their four-frame
            // strip.
            if (posX[enemyIndex] > -30 && posX[enemyIndex] < 158 && enemyState[enemyIndex] != 4) {
                drawSprite(g, idleImages[enemyTypes[enemyIndex]], posX[enemyIndex], 46 + (bobPhase >> 2), spriteWidths[enemyTypes[enemyIndex]][0], spriteHeights[enemyTypes[enemyIndex]][0], levelIndex, 4, direction[enemyIndex]);
            }
        }
    }

    // Moves and draws the served drinks.
    public final void drawProjectiles(Graphics g) {
        // Each active drink moves 6 pixels a frame in its throw direction and is tested against
        // every walking customer within 8 pixels.
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < 8; i++) {
            if (projActive[i]) {
                if (!roundEnded) {
                    projX[i] += projSpeed[i] * 6;
                }
                for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
                    if (enemyState[enemyIndex] == 0 && projX[i] < posX[enemyIndex] + 8 && projX[i] > posX[enemyIndex] - 8) {
                        // A matching drink serves the customer and frees its slot; a wrong one
                        // ends the round and stops the drink where it is.
                        if (projType[i] == enemyTypes[enemyIndex]) {
                            enemyState[enemyIndex] = 3;
                            projActive[i] = false;
                            showHitText(5, projX[i], 46);
                        } else {
                            roundOutcome = 3;
                            roundEnded = true;
                            projSpeed[i] = 0;
                        }
                    }
                }
                // Leaving the screen frees the slot.
                if (projX[i] < -16 || projX[i] > 128) {
                    projActive[i] = false;
                }
                // Drinks thrown right, speed 1, are drawn mirrored; left-thrown or stopped ones
                // use the image as stored.
                int mirrored = projSpeed[i];
                if (mirrored < 0) {
                    mirrored = 0;
                }
                g.setClip(0, 61, 128, 19);
                if (mirrored == 1) {
                    direct.drawImage(projectileImages[projType[i]], projX[i], 61, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    g.drawImage(projectileImages[projType[i]], projX[i], 61, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Works only during the bonus round and before it ends; the drink takes the first free slot,
     * and setting i to 99 ends the search. The serve animation and facing change even when all
     * eight slots are busy.
     */
    public final void throwProjectile(int xDir, int drinkType) {
        if (state == 6 && !roundEnded) {
            for (int i = 0; i < 8; i++) {
                if (!projActive[i]) {
                    projActive[i] = true;
                    projX[i] = 64;
                    projSpeed[i] = xDir;
                    projType[i] = drinkType;
                    i = 99;
                }
            }
            serving = true;
            facing = xDir;
        }
    }

    /**
     * Draws the player for playerState and advances its animation; attacks test for hits
     * mid-swing, and a finished knockback rebuilds the wave or ends the game.
     */
    public final void drawPlayer(Graphics g) {
        // The shadow follows the knockback offset too; outside a knockback attackFrame is 0.
        drawShadow(g, playerX + attackFrame * -facing * 5, laneY);
        switch (playerState) {
            case 0:
                // Knocked back by an enemy.
                drawSprite(g, spriteImages[0], playerX + attackFrame * -facing * 5, laneY - frameHeights[playerState], frameWidths[playerState], frameHeights[playerState], 0, 0, facing);
                // At frame 20 the enemy that struck resumes walking; after frame 30 the game ends
                // if lives fell below 0, otherwise setupRound rebuilds the wave, replaying the
                // intro when it is the first wave.
                if (++attackFrame == 20) {
                    enemyState[attackerIndex] = 0;
                }
                if (attackFrame > 30) {
                    if (lives < 0) {
                        state = 7;
                        deathTimer = 25;
                        break;
                    }
                    setupRound();
                }
                break;
            case 2:
                // Standing loops four frames, two paints each.
                if (++animTick >> 1 >= frameColumns[2]) {
                    animTick = 0;
                }
                animStep = animTick >> 1;
                drawSprite(g, spriteImages[2], playerX, laneY - frameHeights[2], frameWidths[2], frameHeights[2], animStep, 4, facing);
                break;
            case 3:
            case 4: {
                int stanceOffset = 0;
                // Both attacks run three steps over six paints, but their strips hold two frames:
                // a punch shows frames 0, 1, 0 and a kick 0, 1, 1.
                animStep = animTick >> 1;
                if (playerState == 4) {
                    if (animTick >> 1 == 2) {
                        animStep = 1;
                    }
                } else {
                    stanceOffset = stanceOffsets[levelIndex];
                    if (animTick >> 1 == 2) {
                        animStep = 0;
                    }
                }
                // The hit is tested on the middle step, for both of its paints until a hit lands.
                if (animStep == 1 && !hitFlashActive) {
                    checkAttackHit();
                }
                drawSprite(g, spriteImages[playerState], playerX + stanceOffset * facing, laneY - frameHeights[playerState], frameWidths[playerState], frameHeights[playerState], animStep, 2, facing);
                if (++animTick >> 1 >= frameColumns[playerState]) {
                    // Back to standing after the attack.
                    animTick = 0;
                    playerState = 2;
                }
                break;
            }
            // Plays its strip to the end and loops it, except in 1980, 1990 and 2004, where it
            // holds the last frame.
            case 5:
                animStep = ++animTick >> 1;
                if (animStep >= frameColumns[5]) {
                    if (levelIndex != 2 && levelIndex != 3 && levelIndex != 4) {
                        animStep = 0;
                        animTick = 0;
                    } else {
                        animStep = frameColumns[5] - 1;
                    }
                }
                drawSprite(g, spriteImages[playerState], playerX, laneY - frameHeights[playerState], frameWidths[playerState], frameHeights[playerState], animStep, 0, 0);
                break;
            default:
                break;
        }
    }

    // Checks whether the current punch or kick hits an enemy.
    public final void checkAttackHit() {
        // Tests enemies in order and acts on the first walking one within 15 pixels of hitX;
        // setting enemyIndex to enemyCount stops the loop after any result.
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            if (enemyState[enemyIndex] == 0 && hitX > posX[enemyIndex] - 15 && hitX < posX[enemyIndex] + 15) {
                // attackType 0 is a punch and 1 is a kick. It must equal the enemy type. In 2004,
                // type 2 instead takes the attack of the sprite set stored in lookalikeSet.
                if (levelIndex != 4 && enemyTypes[enemyIndex] == 2) {
                    // Hit a regular.
                    playSound(5);
                    enemyState[enemyIndex] = 1;
                    hitFlashActive = true;
                    showHitText(0, posX[enemyIndex], laneY - frameHeights[2]);
                    enemyIndex = enemyCount;
                } else if (attackType != enemyTypes[enemyIndex] && !(levelIndex == 4 && enemyTypes[enemyIndex] == 2 && attackType == lookalikeSet)) {
                    // Wrong attack for this enemy.
                    playSound(11);
                    // A wrong attack scores nothing, leaves the enemy walking and shows the miss
                    // mark over the player.
                    showHitText(-1, 64, laneY - frameHeights[2]);
                    enemyIndex = enemyCount;
                } else {
                    // Punches play clip 13 or 14 and kicks clip 9 or 10, picked at random.
                    int variant = randomInt(2);
                    if (attackType == 0) {
                        playSound(13 + variant);
                    } else {
                        playSound(9 + variant);
                    }
                    enemyState[enemyIndex] = 1;
                    hitFlashActive = true;
                    // The further from the player the hit lands, the better the rating.
                    if ((direction[enemyIndex] == -1 && posX[enemyIndex] > 80) || (direction[enemyIndex] == 1 && posX[enemyIndex] < 48)) {
                        showHitText(3, posX[enemyIndex], laneY - frameHeights[2]);
                    } else if ((direction[enemyIndex] == -1 && posX[enemyIndex] > 76) || (direction[enemyIndex] == 1 && posX[enemyIndex] < 52)) {
                        showHitText(2, posX[enemyIndex], laneY - frameHeights[2]);
                    } else if ((direction[enemyIndex] == -1 && posX[enemyIndex] > 72) || (direction[enemyIndex] == 1 && posX[enemyIndex] < 56)) {
                        showHitText(1, posX[enemyIndex], laneY - frameHeights[2]);
                    }
                    enemyIndex = enemyCount;
                }
            }
        }
    }

    /**
     * Draws each enemy by its state and, while the player is not knocked back, moves the walking
     * ones first.
     */
    public final void drawEnemies(Graphics g) {
        for (int enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++) {
            switch (enemyState[enemyIndex]) {
                case 0:
                    if (playerState != 0) {
                        advanceEnemy(enemyIndex);
                    }
                    // Only enemies with x from -29 to 157 are drawn; the rest keep moving unseen.
                    if (posX[enemyIndex] > -30 && posX[enemyIndex] < 158) {
                        drawShadow(g, posX[enemyIndex], laneY);
                        if (enemyTypes[enemyIndex] == 2 && levelIndex != 4) {
                            walkFrameCount = 2;
                        } else {
                            walkFrameCount = 4;
                        }
                        drawSprite(g, idleImages[enemyTypes[enemyIndex]], posX[enemyIndex], laneY - spriteHeights[enemyTypes[enemyIndex]][0], spriteWidths[enemyTypes[enemyIndex]][0], spriteHeights[enemyTypes[enemyIndex]][0], frameIndex[enemyIndex] >> 1, walkFrameCount, direction[enemyIndex]);
                    }
                    break;
                case 1:
                    // Knocked enemy flies back with a bounce, drawn every other frame.
                    if (blinkPhase == 0) {
                        // Knocked enemies move 2 pixels per frame against their walk direction and
                        // rise by bounceOffsets: at frame 9 they are 18 pixels back and 15 up.
                        // Drawn only when blinkPhase is 0, so they flicker.
                        drawSprite(g, knockedImages[enemyTypes[enemyIndex]], posX[enemyIndex] + deathFrame[enemyIndex] * (-direction[enemyIndex] * 2), laneY - spriteHeights[enemyTypes[enemyIndex]][1] - bounceOffsets[deathFrame[enemyIndex] / 3], spriteWidths[enemyTypes[enemyIndex]][1], spriteHeights[enemyTypes[enemyIndex]][1], 0, 0, direction[enemyIndex]);
                    }
                    // After 18 frames the enemy is gone.
                    if (++deathFrame[enemyIndex] > 17) {
                        enemyState[enemyIndex] = 4;
                    }
                    break;
                case 2:
                    drawShadow(g, posX[enemyIndex], laneY);
                    // The striker stands with the hit sprite until drawPlayer sets it walking
                    // again.
                    drawSprite(g, hitSprite, posX[enemyIndex], laneY - spriteHeights[enemyTypes[enemyIndex]][2], spriteWidths[enemyTypes[enemyIndex]][2], spriteHeights[enemyTypes[enemyIndex]][2], 0, 0, direction[enemyIndex]);
                    break;
                default:
                    break;
            }
        }
    }

    public final void advanceEnemy(int enemyIndex) {
        // Moves by speed in its direction and loops its walk frame.
        posX[enemyIndex] += direction[enemyIndex] * speed[enemyIndex];
        if (levelIndex != 4 && enemyTypes[enemyIndex] == 2) {
            // Regulars outside 2004 count frameIndex 0 to 3 for two frames; others count 0 to 7
            // for four.
            if (++frameIndex[enemyIndex] >> 1 > 1) {
                frameIndex[enemyIndex] = 0;
            }
        } else if (++frameIndex[enemyIndex] >> 1 > 3) {
            frameIndex[enemyIndex] = 0;
        }
        // An enemy is in reach within 11 pixels of the player's centre: with the player at 64,
        // from the left once x passes 53, from the right once x drops under 75.
        if ((direction[enemyIndex] == 1 && posX[enemyIndex] > playerX - 11) || (direction[enemyIndex] == -1 && posX[enemyIndex] < playerX + 11)) {
            if (levelIndex != 4 && enemyTypes[enemyIndex] == 2) {
                // A regular reached the bar.
                enemyState[enemyIndex] = 4;
                showHitText(4, 64, laneY - frameHeights[2]);
            } else {
                knockPlayerBack(enemyIndex);
            }
        }
    }

    /**
     * Draws frame anim of a horizontal strip of w-wide frames centred on x with its top at y; flip
     * 1 mirrors it with DirectGraphics.
     */
    public final void drawSprite(Graphics g, Image image, int x, int y, int w, int h, int anim, int frameCount, int flip) {
        // The clip shows one w-by-h frame centred on x. The strip is moved left so frame anim
        // falls inside it.
        g.setClip(x - (w >> 1), y, w, h);
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        if (flip == 1) {
            // A flipped strip runs backwards, so count the frame from the other end.
            if (frameCount != 0) {
                // With frameCount 4 and anim 1 the offset is 2, the place original frame 1 takes
                // in the mirrored strip. Single images pass frameCount 0.
                frameOffset = frameCount - anim - 1;
            } else {
                frameOffset = 0;
            }
            direct.drawImage(image, x - (w >> 1) - frameOffset * w, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            // With w 20 at x 64 the clip spans 54 to 73; frame 1 draws the strip from 34, so its
            // pixels 20 to 39 fall in the clip.
            direct.drawImage(image, x - (w >> 1) - anim * w, y, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    // Draws the fight overlays and the ranking table at the end of a wave.
    public final void drawRankings(Graphics g) {
        // Fight overlays each frame: top bar, popup, hit flash and the wave banner reveal, then
        // after the last enemy the congratulation line, the ranking table and the move to the next
        // wave.
        drawHud(g);
        drawPopup(g);
        g.setClip(0, 0, 128, 128);
        if (hitFlashActive) {
            g.drawImage(hitFlashImage, hitX, hitFlashY, Graphics.TOP | Graphics.HCENTER);
            // The flash shows for three frames.
            if (++flashFrame > 2) {
                hitFlashActive = false;
            }
        }
        // The banner's clip widens by 4 pixels a frame around the centre; it covers the screen
        // after 16 frames and the banner stops after 32. Survival shows no banner.
        if (popWidth < 64 && !survivalMode) {
            popWidth += 2;
            g.setClip(64 - popWidth * 2, 0, popWidth * 4, 128);
            drawText(g, waveLabel + " " + (stageIndex + 1), 64, 32, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
        }
        if (roundEnded) {
            endTimer++;
            // Congratulation line for endTimer 11 to 29.
            if (endTimer > 10 && endTimer < 30) {
                switch (congratsIndex) {
                    case 0:
                        currentText = haveItText;
                        break;
                    case 1:
                        currentText = sortedText;
                        break;
                    case 2:
                        currentText = learnYaText;
                        break;
                    case 3:
                        currentText = niceOneText;
                        break;
                    default:
                        break;
                }
                drawText(g, currentText, 64, 32, Graphics.TOP | Graphics.HCENTER, true, 0xFFFFFF);
            }
            // From endTimer 36 the ranking panel lists every year up to the current one, a row per
            // year and a column per wave.
            if (endTimer > 35) {
                fillPanel(g, 0x7D2F45, 11, 27, 106, 95, true);
                drawText(g, rankingTitle, 64, 35, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
                for (int k = 0; k <= levelIndex; k++) {
                    drawText(g, "" + yearValues[k], 17, 50 + k * 13, Graphics.TOP | Graphics.LEFT, false, 0xFFFFFF);
                    for (int l = 0; l < 3; l++) {
                        textColor = 0xFFFFFF;
                        // A fresh A flashes through the eight colours; the fresh cell blinks until
                        // endTimer passes 55.
                        if (rankings[k][l] == "A" && k == levelIndex && l == stageIndex) {
                            textColor = flashColors[animFrame];
                        }
                        // The new rank blinks for a while.
                        if (k != levelIndex || l != stageIndex || blinkPhase == 1 || endTimer > 55) {
                            drawText(g, rankings[k][l], 66 + l * 15, 50 + k * 13, Graphics.TOP | Graphics.HCENTER, false, textColor);
                        }
                    }
                }
            }
            // From endTimer 51, on a frame with blinkPhase 0, the wave ends once: 50 points, then
            // the closing borders after the third wave or the next wave otherwise.
            if (endTimer > 50 && blinkPhase == 0) {
                score = score + 50;
                hudDirty = true;
                if (stageIndex >= 2) {
                    state = 10;
                    transitionX = 0;
                } else {
                    advanceStage();
                }
            }
        }
    }

    // Draws the rising popup text.
    public final void drawPopup(Graphics g) {
        // Speed halves before each move, 8, 4, 2, 1, 0, so the popup rises 15 pixels in four
        // frames, then stays until textTimer passes 6, seven frames more.
        if (popupVisible) {
            g.setClip(0, 0, 128, 128);
            textY -= (textSpeed >>= 1);
            drawText(g, popupText, textX, textY, Graphics.TOP | Graphics.HCENTER, true, popupColor);
            if (textSpeed <= 0 && ++textTimer > 6) {
                popupVisible = false;
            }
        }
    }

    // Redraws the top bar with lives, best score and score when it has changed.
    public final void drawHud(Graphics g) {
        // Top 20 pixels: lives on the left, the current mode's best score in yellow in the middle,
        // the score on the right.
        if (hudDirty) {
            g.setClip(0, 0, 128, 128);
            fillPanel(g, 0, 0, 0, 128, 20, false);
            // Up to three lives are drawn as icons 11 pixels apart; four or more as one icon with
            // a count such as x 5.
            if (lives < 4) {
                for (int k = 0; k < lives; k++) {
                    g.drawImage(lifeIcon, 3 + k * 11, 10, Graphics.VCENTER | Graphics.LEFT);
                }
            } else {
                g.drawImage(lifeIcon, 3, 10, Graphics.VCENTER | Graphics.LEFT);
                drawText(g, "x " + lives, 24, 6, Graphics.TOP | Graphics.HCENTER, false, 0xFFFFFF);
            }
            if (survivalMode) {
                drawText(g, "" + bestSurvival, 64, 6, Graphics.TOP | Graphics.HCENTER, false, 0xFFFF66);
            } else {
                drawText(g, "" + bestScore, 64, 6, Graphics.TOP | Graphics.HCENTER, false, 0xFFFF66);
            }
            drawText(g, "" + score, 123, 6, Graphics.TOP | Graphics.RIGHT, false, 0xFFFFFF);
            hudDirty = false;
        }
    }

    /**
     * Fills a rectangle; with border it is rounded and given a white rounded outline 1 pixel
     * inside.
     */
    public final void fillPanel(Graphics g, int color, int x, int y, int w, int h, boolean border) {
        g.setColor(color);
        if (border) {
            g.fillRoundRect(x, y, w, h, 9, 9);
            g.setColor(0xFFFFFF);
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 9, 9);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    // Keeps the best score and returns to the title screen.
    public final void endGame() {
        // Keeps the higher of the mode's best score and this game's score.
        if (survivalMode) {
            if (score > bestSurvival) {
                bestSurvival = score;
            }
        } else if (score > bestScore) {
            bestScore = score;
        }
        // Frees everything and reloads the front-end file before building the title backdrop.
        unloadAllImages();
        unloadResource();
        loadResource(5);
        showingHelp = false;
        confirming = false;
        pauseTimer = 0;
        menuIndex = 0;
        helpPage = 0;
        // State 1 drops the logo from y -36 with a bounce that starts at 16; transitionX counts
        // its settling frames from 1.
        transitionX = 1;
        state = 1;
        buildScreen(0);
        logoY = -36;
        bobPhase = 16;
        playSound(15);
    }

    public final void tryAttack(int xDir, int type) {
        // Starts a punch (type 0) or kick (1) when standing in an unfinished wave, or on the third
        // step of a running attack, which lets attacks chain.
        if (playerState == 2 && !roundEnded || (animTick >> 1) == 2 && (playerState == 3 || playerState == 4)) {
            if (type == 0) {
                playerState = 3;
                // With laneY 108 the flash sits at y 74 for a punch and 88 for a kick.
                hitFlashY = laneY - 34;
            } else {
                playerState = 4;
                hitFlashY = laneY - 20;
            }
            hitFlashActive = false;
            attackType = type;
            flashFrame = 0;
            animTick = 0;
            facing = xDir;
            // The hit point is 15 px in front of the player, and checkAttackHit accepts enemies
            // within 15 px of it.
            hitX = playerX + xDir * 15;
        }
    }

    // An enemy reached the player and knocks him back.
    public final void knockPlayerBack(int enemy) {
        // The player turns to face the enemy that struck.
        if (direction[enemy] == 1) {
            facing = -1;
        } else {
            facing = 1;
        }
        // The stand and attack strips are freed to make room for the knockback image, which is
        // read from the year file before any 2004 file switch; setupRound reloads them for the
        // next attempt.
        unloadImage(2);
        unloadImage(3);
        unloadImage(4);
        loadImageIfMissing(0);
        int spriteSet = enemyTypes[enemy];
        attackerIndex = enemy;
        // In 2004 the striker's hit sprite lives in the year file its type came from, and a type 2
        // uses the set it borrowed.
        if (levelIndex == 4) {
            unloadResource();
            if (spriteSet == 2) {
                spriteSet = lookalikeSet;
            }
            loadResource(enemyLevels[enemyTypes[enemy]]);
        }
        enemyState[enemy] = 2;
        hitSprite = loadImage(6 + spriteSet * 3);
        spriteWidths[enemyTypes[enemy]][2] = hitSprite.getWidth();
        spriteHeights[enemyTypes[enemy]][2] = hitSprite.getHeight();
        enemyState[enemy] = 2;
        playerState = 0;
        // The top bar is repainted only while lives stay at 0 or above; below that the game ends
        // after the knockback.
        lives--;
        attackFrame = 0;
        animTick = 0;
        if (lives >= 0) {
            hudDirty = true;
        }
        playSound(8);
    }

    /**
     * Acts on the selected entry for the current state; other states ignore it.
     */
    public final void select() {
        switch (state) {
            case 2:
                switch (menuIndex) {
                    case 0:
                        // Starting a game only sets confirming; paintFrame blinks the entry and
                        // calls startNewGame 13 frames later.
                        survivalMode = false;
                        confirming = true;
                        pauseTimer = 0;
                        break;
                    case 1:
                        survivalMode = true;
                        confirming = true;
                        pauseTimer = 0;
                        playSound(14);
                        break;
                    case 2:
                        if (!showingHelp) {
                            // showingHelp is set before wrapText so the help width of 94 pixels
                            // applies.
                            showingHelp = true;
                            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            wrapText(helpText);
                            break;
                        }
                        // Each press shows the next page and a press on the last page closes help;
                        // 20 lines give helpPageCount 2, pages 0 to 2.
                        if (++helpPage > helpPageCount) {
                            helpPage = 0;
                            messageLines = null;
                            showingHelp = false;
                            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        }
                        break;
                    case 3:
                        // Sound option.
                        if (soundEnabled == 1) {
                            soundEnabled = 0;
                            currentText = soundOffLabel;
                            stopSound();
                            break;
                        }
                        soundEnabled = 1;
                        currentText = soundOnLabel;
                        playSound(14);
                        break;
                    case 4:
                        // Exit.
                        stopSound();
                        host.midlet.exitApp();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Skips to the next part of the intro.
                if (timer < 70 && lineCount > 4) {
                    timer = 70;
                } else if (timer < 140) {
                    timer = 140;
                } else if (timer < 180) {
                    timer = 180;
                } else if (timer < 220) {
                    timer = 220;
                }
                break;
            case 8:
                confirming = true;
                pauseTimer = 0;
                break;
            case 9:
                // Pause menu option.
                switch (menuIndex) {
                    case 0:
                        state = returnState;
                        break;
                    case 1:
                        if (soundEnabled == 1) {
                            soundEnabled = 0;
                            break;
                        }
                        soundEnabled = 1;
                        playSound(14);
                        break;
                    case 2:
                        confirming = true;
                        pauseTimer = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection up, wrapping from the first entry to the last: 5 title entries, 3 pause
     * entries.
     */
    public final void moveUp() {
        switch (state) {
            case 2:
                if (--menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
            case 9:
                if (--menuIndex < 0) {
                    menuIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selection down, wrapping from the last entry back to the first.
     */
    public final void moveDown() {
        switch (state) {
            case 2:
                if (++menuIndex > 4) {
                    menuIndex = 0;
                }
                break;
            case 9:
                if (++menuIndex > 2) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws with the shared font field, moved 1 pixel right; with outline, a black copy 1 pixel
     * right and down sits under the coloured text.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor, boolean outline, int colour) {
        g.setFont(font);
        x++;
        if (outline) {
            g.setColor(0x000000);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Returns a value from 0 to bound - 1 from the shared generator.
     */
    public static int randomInt(int bound) {
        return Math.abs(rng.nextInt()) % bound;
    }

    // Splits the text into lines that fit the screen, breaking after spaces and punctuation.
    public final void wrapText(String text) {
        // Breaks text into up to 40 lines, each cut at its last space or . ! ?. If the width limit
        // is hit while adding the o of Go in "Hi there. Go!", the stored line is "Hi there. " with
        // its trailing space and scanning restarts at the G.
        String line = "";
        messageLines = new String[40];
        // 108 pixels for the intro panel, 94 for help pages.
        int maxWidth = 108;
        if (showingHelp) {
            maxWidth = 94;
        }
        lineCount = 0;
        int breakIndex = 0;
        int breakLength = 0;
        int lineLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            lineLength++;
            line = line + c;
            // breakLength is the length of the current line up to and including its last space or
            // . ! ?. Only that part is kept, so the text should end with one of those characters.
            if (c == ' ' || c == '.' || c == '!' || c == '?') {
                breakIndex = i;
                breakLength = lineLength;
            }
            if (font.stringWidth(line) >= maxWidth || i >= text.length() - 1) {
                messageLines[lineCount] = line.substring(0, breakLength);
                i = breakIndex;
                lineCount++;
                line = "";
                lineLength = 0;
            }
        }
        // Pages of eight lines, numbered from 0: 8 lines give 0, 9 lines give 1.
        helpPageCount = (lineCount - 1) / 8;
    }

    /**
     * Forgets the held file, so the next loadResource always reads from the JAR.
     */
    public final void unloadResource() {
        loadedResource = -1;
        resourceData = null;
        System.gc();
    }

    /**
     * Reads a resource file from the JAR into memory; it is kept until another one is loaded.
     */
    public final void loadResource(int res) {
        // Reads only when the file differs from the one held; the file starts with its data length
        // as a four-byte big-endian number.
        try {
            if (res != loadedResource) {
                InputStream is = getClass().getResourceAsStream(resourcePaths[res]);
                resourceData = new byte[(is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | (is.read() & 0xFF)];
                new DataInputStream(is).readFully(resourceData);
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadedResource = res;
    }

    /**
     * Builds an image from the loaded resource data. An image is a grid of
     * cells; a cell either holds its own pixels or, with the top bit set,
     * mirrors another cell with the given id.
     */
    public final Image loadImage(int imageIndex) {
        // tempImage is dropped first so its memory can be reclaimed before the new image is built.
        tempImage = null;
        System.gc();
        // Each directory entry is a 32-bit offset followed by a 16-bit length.
        int imageStart = (resourceData[imageIndex * 6 + 2] & 0xFF) << 24 | (resourceData[imageIndex * 6 + 3] & 0xFF) << 16
                | (resourceData[imageIndex * 6 + 4] & 0xFF) << 8 | resourceData[imageIndex * 6 + 5] & 0xFF;
        // Image header: palette id, cell width and height in pixels, then cells across and down,
        // followed by a one-byte cell map in row order.
        byte paletteId = resourceData[imageStart++];
        int cellWidth = resourceData[imageStart++] & 0xFF;
        int cellHeight = resourceData[imageStart++] & 0xFF;
        int cellsAcross = resourceData[imageStart++] & 0xFF;
        int cellsDown = resourceData[imageStart++] & 0xFF;
        // The palette's directory entry number is byte 0 of the file plus the palette id.
        int paletteIndex = resourceData[0] + paletteId;
        int paletteStart = (resourceData[paletteIndex * 6 + 2] & 0xFF) << 24 | (resourceData[paletteIndex * 6 + 3] & 0xFF) << 16
                | (resourceData[paletteIndex * 6 + 4] & 0xFF) << 8 | resourceData[paletteIndex * 6 + 5] & 0xFF;
        int paletteLength = (resourceData[paletteIndex * 6 + 6] & 0xFF) << 8 | resourceData[paletteIndex * 6 + 7] & 0xFF;
        byte[] paletteData = new byte[paletteLength];
        System.arraycopy(resourceData, paletteStart, paletteData, 0, paletteLength);
        // Pixel data follows the cell map.
        int pixelPos = imageStart + cellsAcross * cellsDown;
        // Bytes per output row at four bits a pixel, rounded up: 3 cells of 5 pixels give width 15
        // and 8 bytes.
        int rowBytes = cellsAcross * cellWidth + 1 >> 1;
        byte[] bitmapData;
        // A four-bit index can address only 16 palette entries of 3 bytes each, hence the 48-byte
        // limit; larger palettes store one byte per pixel.
        if (paletteData.length > maxSmallPaletteBytes) {
            bitmapData = new byte[cellsAcross * cellsDown * cellWidth * cellHeight];
        } else {
            bitmapData = new byte[rowBytes * cellsDown * cellHeight];
        }
        for (int row = 0; row < cellsDown; row++) {
            for (int col = 0; col < cellsAcross; col++) {
                // Top bit clear: the cell's own pixels come next in the data.
                if ((resourceData[imageStart + row * cellsAcross + col] & 0x80) == 0) {
                    if (paletteData.length > maxSmallPaletteBytes) {
                        for (int y = 0; y < cellHeight; y++) {
                            for (int x = 0; x < cellWidth; x++) {
                                // Full-row layout: pixel x of the cell lands at (image row) × full
                                // width + col × cellWidth + x.
                                bitmapData[((row * cellHeight + y) * cellsAcross + col) * cellWidth + x] = resourceData[pixelPos++];
                            }
                        }
                    } else {
                        for (int y = 0; y < cellHeight; y++) {
                            // Each cell row starts a fresh source byte; its low nibble is the
                            // first pixel and its high nibble the second.
                            int packed = 0;
                            int nibble = 0;
                            int x = 0;
                            while (x < cellWidth) {
                                if (nibble == 0) {
                                    packed = resourceData[pixelPos++];
                                } else {
                                    packed >>= 4;
                                }
                                // Output pairs pixels by their x across the whole image, even x in
                                // the high nibble, so a cell starting at an odd column still packs
                                // correctly.
                                if ((col * cellWidth + x & 1) == 0) {
                                    bitmapData[(row * cellHeight + y) * rowBytes + (col * cellWidth + x >> 1)] |= (packed & 0xF) << 4;
                                } else {
                                    bitmapData[(row * cellHeight + y) * rowBytes + (col * cellWidth + x >> 1)] |= packed & 0xF;
                                }
                                x++;
                                nibble = nibble + 1 & 1;
                            }
                        }
                    }
                } else {
                    // Top bit set: the low seven bits name a source cell, found as the cell whose
                    // map byte equals that value, and copied mirrored left to right. Its pixels
                    // are read from bitmapData, so the source cell must come earlier in the map.
                    int source = resourceData[imageStart + row * cellsAcross + col] & 0x7F;
                    for (int srcRow = 0; srcRow < cellsDown; srcRow++) {
                        for (int srcCol = 0; srcCol < cellsAcross; srcCol++) {
                            if (resourceData[imageStart + srcRow * cellsAcross + srcCol] == source) {
                                if (paletteData.length > maxSmallPaletteBytes) {
                                    for (int y = 0; y < cellHeight; y++) {
                                        for (int x = 0; x < cellWidth; x++) {
                                            bitmapData[((row * cellHeight + y) * cellsAcross + col) * cellWidth + x] = bitmapData[((srcRow * cellHeight + y) * cellsAcross + srcCol) * cellWidth + cellWidth - 1 - x];
                                        }
                                    }
                                } else {
                                    for (int y = 0; y < cellHeight; y++) {
                                        for (int x = 0; x < cellWidth; x++) {
                                            int value = bitmapData[(srcRow * cellHeight + y) * rowBytes + (srcCol * cellWidth + cellWidth - 1 - x >> 1)];
                                            if ((srcCol * cellWidth + cellWidth - 1 - x & 1) == 0) {
                                                value >>= 4;
                                            }
                                            if ((col * cellWidth + x & 1) == 0) {
                                                bitmapData[(row * cellHeight + y) * rowBytes + (col * cellWidth + x >> 1)] |= (value & 0xF) << 4;
                                            } else {
                                                bitmapData[(row * cellHeight + y) * rowBytes + (col * cellWidth + x >> 1)] |= value & 0xF;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The decoded pixels are wrapped as a PNG with the transparency chunk and decoded by the
        // platform.
        byte[] imageData = encodePng(cellsAcross * cellWidth, cellsDown * cellHeight, paletteData.length > maxSmallPaletteBytes ? 8 : 4, bitmapData, paletteData, true);
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Writes an indexed-colour image to a PNG byte array, storing the pixels
     * in an uncompressed deflate block.
     */
    public static byte[] encodePng(int width, int height, int bpp, byte[] data, byte[] pal, boolean transparent) {
        // Row size is rounded up to whole bytes, plus one filter byte per row: width 15 at 4 bits
        // gives 8 bytes, so 10 rows give dataSize 90.
        int rowBytes = width * bpp + 7 >> 3;
        int dataSize = (rowBytes + 1) * height;
        // 80 bytes cover the fixed parts: 29 of header, 4 IHDR checksum, 12 of PLTE length, type
        // and checksum, 8 of IDAT length and type, 11 of zlib and block headers and Adler-32, 4
        // IDAT checksum and 12 of IEND.
        byte[] result = new byte[80 + dataSize + pal.length + (transparent ? pngTransparency.length : 0)];
        // Copies the PNG header.
        System.arraycopy(pngHeader, 0, result, 0, pngHeader.length);
        // Only the low 16 bits of width and height are written into their big-endian fields.
        result[18] = (byte) (width >> 8);
        result[19] = (byte) width;
        result[22] = (byte) (height >> 8);
        result[23] = (byte) height;
        result[24] = (byte) bpp;
        int x = pngHeader.length;
        // Writes the IHDR CRC.
        x = writeInt(result, x, crc32(result, x, 17));
        // Writes the PLTE chunk data size and type.
        x = writeInt(result, x, pal.length);
        // The PLTE checksum covers its type and data, the pal.length + 4 bytes just before x.
        x = writeInt(result, x, 'P' << 24 | 'L' << 16 | 'T' << 8 | 'E');
        // Writes the PLTE chunk data.
        System.arraycopy(pal, 0, result, x, pal.length);
        x += pal.length;
        // Writes the PLTE chunk CRC.
        x = writeInt(result, x, crc32(result, x, pal.length + 4));
        // Writes the tRNS chunk, if required.
        if (transparent) {
            System.arraycopy(pngTransparency, 0, result, x, pngTransparency.length);
            x += pngTransparency.length;
        }
        // Writes the IDAT chunk data size and type.
        x = writeInt(result, x, dataSize + 11);
        // The IDAT length, dataSize + 11, counts the 2-byte zlib header, the 5-byte stored block
        // header and the 4-byte Adler-32 around the rows.
        x = writeInt(result, x, 'I' << 24 | 'D' << 16 | 'A' << 8 | 'T');
        // Writes the zlib header and the stored block header.
        result[x++] = 0x78;
        result[x++] = (byte) 0xDA;
        result[x++] = 1;
        // A stored deflate block: a final-block flag byte, then the data length and its
        // complement, each little-endian, so dataSize must fit in 16 bits.
        result[x++] = (byte) dataSize;
        result[x++] = (byte) (dataSize >> 8);
        result[x++] = (byte) ~dataSize;
        result[x++] = (byte) (~dataSize >> 8);
        // Writes the image rows, each with filter type 0.
        for (int y = 0; y < height; y++) {
            // Filter byte 0 leaves the row unfiltered, so the rows copy straight from data.
            result[x++] = 0;
            System.arraycopy(data, y * rowBytes, result, x, rowBytes);
            x += rowBytes;
        }
        // Writes the Adler-32 checksum of the image rows.
        int s1 = 1;
        int s2 = 0;
        // Adler-32 over the rows and filter bytes, modulo 65521, stored big-endian with s2 in the
        // high half.
        for (int i = x - dataSize; i < x; i++) {
            s1 = (s1 + (result[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        x = writeInt(result, x, (s2 << 16) + s1);
        // Writes the IDAT chunk CRC.
        x = writeInt(result, x, crc32(result, x, dataSize + 15));
        // Writes the IEND chunk.
        System.arraycopy(pngTrailer, 0, result, x, pngTrailer.length);
        return result;
    }

    /**
     * Writes an int to a byte array at the specified offset. Returns the offset
     * immediately after the int.
     */
    public static int writeInt(byte[] b, int off, int i) {
        // Big-endian: high byte first.
        b[off++] = (byte) (i >> 24);
        b[off++] = (byte) (i >> 16);
        b[off++] = (byte) (i >> 8);
        b[off++] = (byte) i;
        return off;
    }

    /**
     * Calculates the CRC-32 of the given number of bytes that end at the given offset.
     */
    public static int crc32(byte[] b, int off, int length) {
        // Standard CRC-32 computed bit by bit with the reflected polynomial and no table, over the
        // length bytes before off; starting at -1 and inverting the result give the PNG chunk
        // checksum.
        int r = -1;
        for (int j = off - length; j < off; j++) {
            int c = (r ^ b[j]) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            r = c ^ r >>> 8;
        }
        return ~r;
    }

    /**
     * Plays the specified sound effect if sound is enabled.
     */
    public final void playSound(int sound) {
        // Negative numbers and a sound-off setting play nothing.
        if (soundEnabled == 1 && sound >= 0) {
            playClip(sound);
        }
    }

    /**
     * Stops the currently playing sound, if any.
     */
    public final void stopSound() {
        // Does nothing before any clip has been played.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Plays a sound clip identified by the given index, stopping any clip
     * that is playing.
     */
    public final void playClip(int clip) {
        // Any playing clip is stopped first.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        // A new Sound is built only for a different clip; repeating the last clip replays the
        // existing object.
        if (clip != soundIndex) {
            soundPlayer = new Sound(soundClips[clip], 1);
            soundPlayer.init(soundClips[clip], 1);
        }
        soundIndex = clip;
        // Loop count 1 plays the clip once.
        soundPlayer.play(1);
    }

    // Reads a table of little-endian ints; the table index gives its offset and byte length.
    public final int[] readTable(int index) {
        // Directory entry at index × 4: a two-byte little-endian offset, then a two-byte
        // little-endian byte length; a length of 64 yields 16 ints.
        int start = (lookupData[index << 2] & 0xFF) + ((lookupData[(index << 2) + 1] & 0xFF) << 8);
        int[] table = new int[(lookupData[(index << 2) + 2] & 0xFF) + ((lookupData[(index << 2) + 3] & 0xFF) << 8) >> 2];
        for (int entry = 0; entry < table.length; entry++) {
            // Each int is four bytes, low byte first.
            table[entry] = (lookupData[start + (entry << 2)] & 0xFF) + ((lookupData[start + (entry << 2) + 1] & 0xFF) << 8)
                    + ((lookupData[start + (entry << 2) + 2] & 0xFF) << 16) + ((lookupData[start + (entry << 2) + 3] & 0xFF) << 24);
        }
        return table;
    }
}
