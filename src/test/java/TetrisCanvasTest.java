/*
 * Runs the game end to end by starting GameMidlet headless in MicroEmulator and taking the
 * TetrisCanvas it shows. Each test sends key codes straight to keyPressed, then reads or writes
 * private fields of the canvas by reflection. Game fields are changed only after a pause, once the
 * game thread has ended, and inside a lock on the canvas. The screenState codes the tests rely on
 * are 0 splash, 1 menu, 2 playing, 3 paused, 4 game over, 5 records, 6 options, 7 about, 8 help
 * and 9 name entry. After each test a running game is paused so that its thread ends.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// The jobs of the game, driven by keys through the MIDlet that MicroEmulator starts
public class TetrisCanvasTest
{
    /**
     * Raw negative key codes that are passed to keyPressed directly, not through getKeyCode.
     * SOFT_LEFT toggles pause and resume, SOFT_RIGHT leaves to the menu, and CLEAR blanks a name
     * character and steps the cursor back.
     */
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    // Vertical I piece in the 5x5 shape: column 2, rows 0..3
    private static final int[] I_SHAPE = {2, 7, 12, 17};

    /**
     * Canvas of the MIDlet started last; every call to start replaces it.
     */
    private TetrisCanvas canvas;

    /**
     * A check that may throw, so lambdas can read fields by reflection inside waitFor.
     */
    interface Condition { boolean holds() throws Exception; }

    // Waits for a state of the game, at most 10 s
    private static void waitFor(Condition condition) throws Exception
	{
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
		{
            // Polls every 10 ms and fails the test as soon as the deadline has passed.
            assertTrue("state not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // Starts the MIDlet as the host does, without a window; its canvas shows the splash
    private void start(String rms) throws Exception
	{
        // The system class loader makes GameMidlet the same class the test sees, so the cast to
        // TetrisCanvas works; --rms chooses memory or file record stores.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "GameMidlet"});
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof GameMidlet);
        // The display is polled rather than read once, because the canvas may be set after main
        // returns.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof TetrisCanvas);
        canvas = (TetrisCanvas)Display.getDisplay(midlet).getCurrent();
    }

    private void press(int action, int times)
	{
        // getKeyCode maps a game action to the emulated phone's key, so the tests never hard-code
        // its keys.
        for (int i = 0; i < times; ++i) canvas.keyPressed(canvas.getKeyCode(action));
    }

    private Object get(String name) throws Exception
	{
        // get and set reach private fields by name; a wrong name throws NoSuchFieldException.
        Field field = TetrisCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private void set(String name, Object value) throws Exception
	{
        Field field = TetrisCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    private int number(String name) throws Exception
	{
        return ((Integer)get(name)).intValue();
    }

    private int state() throws Exception
	{
        return number("screenState");
    }

    private int[] board() throws Exception
	{
        return (int[])get("board");
    }

    // From the splash, opens the menu item at the given index
    private void openMenuItem(int index) throws Exception
	{
        // From the splash any key opens the menu; eight UP presses then bring the selection to
        // item 0, relying on it stopping at the top.
        if (state() == 0) canvas.keyPressed(Canvas.KEY_NUM5);
        press(Canvas.UP, 8);
        press(Canvas.DOWN, index);
        press(Canvas.FIRE, 1);
    }

    // Pauses the game and waits for its thread to end
    private void pause() throws Exception
	{
        // SOFT_LEFT in play must give state 3 at once, and waiting for gameThread to clear means
        // no loop is still running when fields are changed.
        canvas.keyPressed(SOFT_LEFT);
        assertEquals(3, state());
        waitFor(() -> get("gameThread") == null);
    }

    // Sets a vertical I piece of colour 3 at (x, y) while the game is paused
    private void setPiece(int x, int y) throws Exception
	{
        synchronized (canvas)
		{
            int[] shape = (int[])get("pieceShape");
            Arrays.fill(shape, 0);
            for (int i = 0; i < I_SHAPE.length; ++i) shape[I_SHAPE[i]] = 3;
            set("pieceType", Integer.valueOf(1));
            set("pieceX", Integer.valueOf(x));
            set("pieceY", Integer.valueOf(y));
        }
    }

    // Plays a new game to its end with the given score, from the main menu
    private void gameOverWithScore(int score) throws Exception
	{
        // Item 3 starts a new game.
        openMenuItem(3);
        pause();
        setPiece(5, 19);
        synchronized (canvas)
		{
            // Rows 0..16 filled but for column 0: the piece lands at once, the next one has no room
            int[] board = board();
            // Rows grow upward from row 0 at the bottom, ten cells each; i % 10 == 0 leaves column
            // 0 empty, so no row is full and none is cleared.
            for (int i = 0; i < 17 * 10; ++i) board[i] = (i % 10 == 0) ? 0 : 5;
            set("score", Integer.valueOf(score - 1));
        }
        // The check after game over expects exactly one point to be added to score - 1.
        canvas.keyPressed(SOFT_LEFT);
        waitFor(() -> state() == 4);
        assertEquals(score, number("score"));
    }

    private int pixel(Image image, int x, int y)
	{
        // Reads one ARGB pixel; callers mask the alpha where only the colour matters.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private Image paint()
	{
        // Paints the canvas into an off-screen image of its own size, so pixels can be read back.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    @After
    public void stopGame() throws Exception
	{
        // Pauses a game still running, so its thread does not outlive the test.
        if (canvas != null && state() == 2) pause();
    }

    @Test
    public void splashThenAnyKeyOpensMenu() throws Exception
	{
        start("memory");
        Image title = Image.createImage("/d.png");
        Image screen = paint();
        // The centre of the title image must appear at (88, 110), and the corner shows the plain
        // background colour once the alpha is masked off.
        assertEquals(pixel(title, title.getWidth() / 2, title.getHeight() / 2), pixel(screen, 88, 110));
        assertEquals(0x9cc7f2, pixel(screen, 0, 0) & 0xffffff);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, state());
    }

    @Test
    public void menuSetsSpeedAndFullnessForNewGame() throws Exception
	{
        start("memory");
        openMenuItem(1);
        // Twelve presses clamp the start level at 10. Going back down and then three steps up
        // gives 4, so the lowest level is 1.
        press(Canvas.RIGHT, 12);
        assertEquals(10, number("startLevel"));
        press(Canvas.LEFT, 12);
        press(Canvas.RIGHT, 3);
        assertEquals(4, number("startLevel"));
        press(Canvas.DOWN, 1);
        // Fullness moves in steps of 10 and clamps at 80; from the bottom, three steps give 30, so
        // the lowest value is 0.
        press(Canvas.RIGHT, 10);
        assertEquals(80, number("fillPercent"));
        press(Canvas.LEFT, 10);
        press(Canvas.RIGHT, 3);
        assertEquals(30, number("fillPercent"));

        // The next item starts the game with these settings.
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        pause();
        assertEquals(4, number("level"));
        // Six bottom rows partly filled, none full, the rest empty
        int[] board = board();
        int filled = 0;
        // The start level carries over, and the filled rows are the bottom six, 0 to 5. None of
        // them is full, so no row is cleared when play starts.
        for (int row = 0; row < board.length / 10; ++row)
		{
            int cells = countCells(Arrays.copyOfRange(board, row * 10, row * 10 + 10));
            assertTrue(cells < 10);
            if (row >= 6) assertEquals(0, cells);
            filled += cells;
        }
        assertTrue(filled > 0);

        // The first level up from speed 4 makes the game faster still
        set("score", Integer.valueOf(500));
        canvas.keyPressed(SOFT_LEFT);
        press(Canvas.DOWN, 1);
        waitFor(() -> number("level") == 5);
        pause();
        assertEquals(260, number("baseDelay"));
    }

    @Test
    public void pieceMovesRotatesLandsAndClearsRows() throws Exception
	{
        start("memory");
        openMenuItem(3);
        pause();
        synchronized (canvas)
		{
            // Rows 0 and 1 full but for column 0, a marker above them
            int[] board = board();
            // The board is cleared, rows 0 and 1 are filled in columns 1 to 9, and a marker of
            // colour 9 sits in row 2, column 5.
            Arrays.fill(board, 0);
            for (int x = 1; x < 10; ++x) { board[x] = 7; board[x + 10] = 7; }
            board[5 + 2 * 10] = 9;
            set("score", Integer.valueOf(495));
        }
        // Placed at column 0, the piece is against the left wall.
        setPiece(0, 15);
        int[] vertical = ((int[])get("pieceShape")).clone();
        canvas.keyPressed(SOFT_LEFT);

        // At the wall a turn would collide and is undone
        press(Canvas.UP, 1);
        // At the wall a turn would collide, so it is undone and the shape is unchanged.
        assertArrayEquals(vertical, (int[])get("pieceShape"));
        press(Canvas.LEFT, 1);
        assertEquals(0, number("pieceX"));
        press(Canvas.RIGHT, 5);
        assertEquals(5, number("pieceX"));
        press(Canvas.FIRE, 1);
        int[] shape = (int[])get("pieceShape");
        for (int i = 10; i < 14; ++i) assertEquals(3, shape[i]);
        assertEquals(4, countCells(shape));
        // UP turns it back to vertical, and the nine LEFT presses stop at the wall at column 0.
        press(Canvas.UP, 1);
        press(Canvas.LEFT, 9);
        assertEquals(0, number("pieceX"));

        // Dropped into the gap: both full rows go, 20 points, next level
        press(Canvas.DOWN, 1);
        waitFor(() -> number("score") > 495);
        pause();
        assertEquals(495 + 20, number("score"));
        assertEquals(2, number("level"));
        int[] board = board();
        assertEquals(9, board[5]);
        assertEquals(3, board[0]);
        assertEquals(3, board[10]);
        assertEquals(3, countCells(board));
    }

    @Test
    public void softKeysPauseResumeAndLeaveToMenu() throws Exception
	{
        start("memory");
        openMenuItem(3);
        pause();
        // After resuming, a falling piece shows as pieceY getting smaller.
        final int pausedY = number("pieceY");
        canvas.keyPressed(SOFT_LEFT);
        assertEquals(2, state());
        waitFor(() -> number("pieceY") < pausedY);

        // Paused and resumed within one frame: one game thread goes on
        canvas.keyPressed(SOFT_LEFT);
        canvas.keyPressed(SOFT_LEFT);
        // Pausing and resuming within one frame must not leave a second game thread, so after two
        // frames exactly one run frame is found.
        Thread.sleep(2 * number("frameDelay"));
        assertEquals(1, gameThreads());

        // SOFT_RIGHT goes to the menu and ends the thread. FIRE on the first item then continues
        // the game with the board untouched.
        canvas.keyPressed(SOFT_RIGHT);
        assertEquals(1, state());
        waitFor(() -> get("gameThread") == null);
        int[] board = board().clone();
        press(Canvas.FIRE, 1);
        assertEquals(2, state());
        assertArrayEquals(board, board());
    }

    @Test
    public void recordIsInsertedAndNamed() throws Exception
	{
        start("memory");
        gameOverWithScore(1550);
        // KEY_STAR does nothing on the game-over screen; FIRE opens name entry because 1550 ranks
        // in the table.
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(4, state());
        press(Canvas.FIRE, 1);
        assertEquals(9, state());

        // "Aaaaa": B at 0, 9 at 1, 0 stays the first of the charset at 2, 3 cleared
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 1);
        press(Canvas.UP, 1);
        press(Canvas.RIGHT, 1);
        press(Canvas.UP, 12);
        press(Canvas.RIGHT, 1);
        canvas.keyPressed(CLEAR);
        assertEquals(2, number("cursorPos"));
        press(Canvas.LEFT, 5);
        assertEquals(0, number("cursorPos"));
        press(Canvas.FIRE, 1);
        assertEquals(5, state());

        Vector names = (Vector)get("playerNames");
        int[] scores = (int[])get("scores");
        // 1550 goes between 1600 and 1500 at index 5. The entries below it move down one slot and
        // the lowest, 1100, drops out.
        assertEquals("B90 a", names.elementAt(5));
        assertEquals("Nadya", names.elementAt(4));
        assertEquals("Dima ", names.elementAt(6));
        assertEquals("Zina ", names.elementAt(9));
        assertArrayEquals(new int[] {2000, 1900, 1800, 1700, 1600, 1550, 1500, 1400, 1300, 1200}, scores);
    }

    @Test
    public void rankAtTopOrNone() throws Exception
	{
        start("memory");
        // 500 is below the lowest default score of 1100, so FIRE goes straight to the menu and the
        // table keeps its last entry.
        gameOverWithScore(500);
        press(Canvas.FIRE, 1);
        assertEquals(1, state());
        assertEquals(1100, ((int[])get("scores"))[9]);

        // 5000 ranks first. The first FIRE opens name entry, the second keeps the default name
        // "Aaaaa", and the former leader moves to index 1.
        gameOverWithScore(5000);
        press(Canvas.FIRE, 1);
        press(Canvas.FIRE, 1);
        assertEquals("Aaaaa", ((Vector)get("playerNames")).elementAt(0));
        assertEquals("Misha", ((Vector)get("playerNames")).elementAt(1));
        assertEquals(5000, ((int[])get("scores"))[0]);
        assertEquals(2000, ((int[])get("scores"))[1]);
    }

    @Test
    public void starRestoresDefaultRecords() throws Exception
	{
        start("memory");
        ((int[])get("scores"))[0] = 1;
        ((Vector)get("playerNames")).setElementAt("Zzzzz", 0);
        openMenuItem(4);
        assertEquals(5, state());
        // On the records screen KEY_STAR brings back the ten default entries and stays on that
        // screen.
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(5, state());
        assertEquals(2000, ((int[])get("scores"))[0]);
        assertEquals(10, ((Vector)get("playerNames")).size());
        assertEquals("Misha", ((Vector)get("playerNames")).elementAt(0));
        press(Canvas.FIRE, 1);
        assertEquals(1, state());
    }

    @Test
    public void optionsChangeTheGame() throws Exception
	{
        start("memory");
        // The music player exists from start-up, so its state can be checked after the volume
        // changes.
        Player music = (Player)get("musicPlayer");
        openMenuItem(5);
        assertEquals(6, state());
        // Option row 1 toggles bit 1 of options, the counter-clockwise turn checked at the end of
        // the test.
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        assertEquals(1, number("options"));

        press(Canvas.DOWN, 1);
        // Volume 0 stops the music, and 1, one step up, starts it again.
        press(Canvas.LEFT, 12);
        assertEquals(0, number("soundVolume"));
        assertNotEquals(Player.STARTED, music.getState());
        press(Canvas.RIGHT, 1);
        assertEquals(1, number("soundVolume"));
        assertEquals(Player.STARTED, music.getState());

        // Rows 3 and 4 set bits 4 and 8.
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 1);
        assertEquals(1 | 4 | 8, number("options"));

        press(Canvas.DOWN, 1);
        // The time offset moves 3 up and 1 down, to 2 hours. currentTime starts with the two-digit
        // hour, shifted by the offset modulo 24.
        press(Canvas.RIGHT, 3);
        press(Canvas.LEFT, 1);
        assertEquals(2, number("timeOffset"));
        Method currentTime = TetrisCanvas.class.getDeclaredMethod("currentTime");
        currentTime.setAccessible(true);
        String clock = (String)currentTime.invoke(canvas);
        int hours = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        assertEquals(hours, Integer.parseInt(clock.substring(0, 2)));

        // Five UP presses reach row 0, where FIRE goes back to the menu.
        press(Canvas.UP, 5);
        press(Canvas.FIRE, 1);
        assertEquals(1, state());

        // Counter-clockwise: the vertical I turns to the right half of its row
        openMenuItem(3);
        pause();
        setPiece(5, 15);
        canvas.keyPressed(SOFT_LEFT);
        press(Canvas.UP, 1);
        int[] shape = (int[])get("pieceShape");
        for (int i = 11; i < 15; ++i) assertEquals(3, shape[i]);
    }

    @Test
    public void helpShowsWrappedTextAndScrolls() throws Exception
	{
        start("memory");
        // Item 6 opens help, state 8. The pager keeps markup tags and words as separate tokens,
        // and punctuation stays attached to its word.
        openMenuItem(6);
        assertEquals(8, state());
        RichTextPager help = (RichTextPager)get("helpScreen");
        for (String tag : new String[] {"<b>", "</b>", "<i>", "</i>", "<u>", "</u>", "<br>"})
            assertTrue(tag, help.tokens.contains(tag));
        assertTrue(help.tokens.contains("Тетрис"));
        assertTrue(help.tokens.contains("«Выход»."));
        // Lines that fit on the screen are its height divided by the font height; help must run
        // longer than that to scroll.
        int visible = help.height / help.font.getHeight();
        assertTrue(help.lineStarts.size() > visible);

        Image top = paint();
        // Scrolling clamps at the last page, where topLine is the line count minus the visible
        // lines.
        press(Canvas.DOWN, 200);
        assertEquals(help.lineStarts.size() - visible, topLine(help));
        assertFalse(Arrays.equals(rgb(top), rgb(paint())));
        press(Canvas.UP, 2);
        assertEquals(help.lineStarts.size() - visible - 2, topLine(help));
        press(Canvas.FIRE, 1);
        assertEquals(1, state());
        // Reopening help starts again at the top.
        press(Canvas.FIRE, 1);
        assertEquals(0, topLine(help));
    }

    @Test
    public void helpSplitsWideWordsAndSetsColourAtLineEnd() throws Exception
	{
        start("memory");
        // A pager 40 px wide must split wider words. Every text piece fits in 38 px, and joining
        // the pieces gives back the original text.
        RichTextPager narrow = new RichTextPager("/h.txt", 40, 100);
        String text = "", wrapped = "";
        for (int i = 0; i < narrow.tokens.size(); ++i) text += narrow.tokens.elementAt(i);
        for (int i = 0; i < narrow.wrappedTokens.size(); ++i)
		{
            String token = (String)narrow.wrappedTokens.elementAt(i);
            if (!token.startsWith("<")) assertTrue(token, narrow.font.stringWidth(token) <= 38);
            wrapped += token;
        }
        assertTrue(narrow.wrappedTokens.size() > narrow.tokens.size());
        assertEquals(text, wrapped);

        // A colour at the end of a justified line is set for the next line
        int width = narrow.font.stringWidth("Красный") + 4;
        RichTextPager pager = new RichTextPager("/h.txt", width, 100);
        pager.tokens.removeAllElements();
        pager.addText("Синий <c:ff0000>Красный");
        pager.rewrap();
        assertEquals(2, pager.lineStarts.size());
        Image page = Image.createImage(width, 100);
        pager.render(page.getGraphics());
        int red = 0;
        for (int pixel : rgb(page)) if ((pixel >> 16 & 0xff) - (pixel & 0xff) > 0x80) ++red;
        assertTrue(red > 0);
    }

    private static int topLine(RichTextPager pager) throws Exception
	{
        // topLine is private in RichTextPager, so it is read by reflection.
        Field field = RichTextPager.class.getDeclaredField("topLine");
        field.setAccessible(true);
        return ((Integer)field.get(pager)).intValue();
    }

    private static int[] rgb(Image image)
	{
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Scan length equals the width, so pixels come in row order.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void aboutShowsCreditsThenSplash() throws Exception
	{
        start("memory");
        // Item 8 is about, state 7.
        openMenuItem(8);
        assertEquals(7, state());
        Image credits = Image.createImage("/e.png");
        // The credits image sits below six bold lines that start at y 10, centred in the height
        // left below them; its centre pixel must match.
        int textY = 10 + 6 * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
        int y = textY + ((canvas.getHeight() - textY - credits.getHeight()) >> 1);
        assertEquals(pixel(credits, credits.getWidth() / 2, credits.getHeight() / 2),
                     pixel(paint(), canvas.getWidth() / 2, y + credits.getHeight() / 2));
        // FIRE goes back to the splash.
        press(Canvas.FIRE, 1);
        assertEquals(0, state());
    }

    @Test
    public void exitStoresAndNextStartResumes() throws Exception
	{
        // The file record stores of a new phone
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        // Options are set: row 4 is toggled, the time offset goes to 3, and the volume goes four
        // steps down to 6, so it started at 10.
        start("file");
        openMenuItem(5);
        press(Canvas.DOWN, 4);
        press(Canvas.FIRE, 1);
        press(Canvas.DOWN, 1);
        press(Canvas.RIGHT, 3);
        press(Canvas.UP, 3);
        press(Canvas.LEFT, 4);
        press(Canvas.UP, 2);
        press(Canvas.FIRE, 1);
        openMenuItem(3);
        // The game runs until the piece has fallen below row 17, and SOFT_RIGHT then leaves it.
        waitFor(() -> number("pieceY") < 17);
        canvas.keyPressed(SOFT_RIGHT);
        waitFor(() -> get("gameThread") == null);
        String[] saved = {"board", "pieceX", "pieceY", "pieceType", "pieceShape", "nextPieceType", "nextPieceShape",
                          "level", "score", "timeOffset", "options", "soundVolume", "baseDelay"};
        Object[] values = new Object[saved.length];
        for (int i = 0; i < saved.length; ++i) values[i] = get(saved[i]);
        assertEquals(3, number("timeOffset"));
        assertEquals(6, number("soundVolume"));
        // Item 7 exits, and exiting with a game left open writes two record stores.
        openMenuItem(7);
        assertEquals(2, RecordStore.listRecordStores().length);

        start("file");
        for (int i = 0; i < saved.length; ++i)
		{
            // After restarting, every listed field must come back from the stores with the same
            // value.
            if (values[i] instanceof int[]) assertArrayEquals(saved[i], (int[])values[i], (int[])get(saved[i]));
            else assertEquals(saved[i], values[i], get(saved[i]));
        }
        // Item 0 continues the restored game.
        openMenuItem(0);
        assertEquals(2, state());
        pause();

        // The game ends: Exit drops the saved game, and Назад no longer resumes
        canvas.keyPressed(SOFT_RIGHT);
        gameOverWithScore(10);
        press(Canvas.FIRE, 1);
        openMenuItem(7);
        assertEquals(Arrays.asList("tetris"), Arrays.asList(RecordStore.listRecordStores()));
        start("file");
        openMenuItem(0);
        assertEquals(1, state());
    }

    @Test
    public void musicLoopsFromMidiWhenVolumeIsSet() throws Exception
	{
        start("memory");
        Player music = (Player)get("musicPlayer");
        // The player must already be started on launch, playing MIDI, because the volume starts
        // above 0.
        assertNotNull(music);
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
    }

    // Threads running the game loop
    private static int gameThreads()
	{
        int n = 0;
        // Counts each stack frame of TetrisCanvas.run over all live threads; a thread with one
        // such frame counts once.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("TetrisCanvas") && frame.getMethodName().equals("run")) ++n;
        return n;
    }

    private static int countCells(int[] cells)
	{
        int n = 0;
        // Any cell not equal to 0 counts as filled, whatever its colour.
        for (int i = 0; i < cells.length; ++i) if (cells[i] != 0) ++n;
        return n;
    }
}
