/*
 * Runs a falling-block puzzle game on a MIDP canvas. Key events enter through keyPressed and drive
 * a screen-state machine held in screenState, and paint draws whichever screen that state selects.
 * During play a separate thread in run lowers the piece one row every frameDelay milliseconds,
 * settles it into the board array, clears full rows, scores and spawns the next piece, while the
 * key handler moves and rotates the same piece; the board and piece methods are synchronized on
 * the canvas so both threads see one consistent state. Static artwork is drawn once into
 * backBuffer, settled blocks are added to frameBuffer, and the falling piece is painted over
 * frameBuffer on each frame. Options, high scores and volume persist in one record store and an
 * unfinished game in another; the constructor loads both, and they are written when the player
 * exits from the menu.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: menus, game logic and rendering
final class TetrisCanvas extends Canvas implements Runnable
{
    // Music
    private Player        musicPlayer = null;
    /**
     * Music volume from 0 to 100, passed to VolumeControl; 0 means the music is stopped. It is
     * persisted as the last byte of the records store.
     */
    private int           soundVolume = 10;

    // Index of new record element in list
    private int           newRecordIndex;
    // Buffer for new record player name
    private StringBuffer  nameBuffer = new StringBuffer("Aaaaa");
    // Position of cursor for new player name
    private int           cursorPos = 0;
    // Charset for record name
    private String        charset = "0123456789abcdefjhigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.,!";

    // Records name list
    private Vector        playerNames = new Vector();
    // Records score list
    private int[]         scores = new int[10];

    // Game options
    private int           options;
    // Time offset (each time zone + corrections)
    private int           timeOffset;

    // Help pager
    private RichTextPager helpScreen;

    /**
     * Set when a new game starts or a saved game is loaded and cleared at game over. It enables
     * the continue menu line and decides at exit whether the game is written or its store deleted.
     */
    private boolean hasSavedGame = false; // TRUE if game saved

    /**
     * Shared generator for piece types, colors and starting junk rows; nextInt() may be negative,
     * so every caller folds the sign of the remainder before using it.
     */
    private static final  Random random = new Random();

	//                   SCREEN STATES
	// 0 - Заставка
	// 1 - Главное меню
	// 2 - Игра
	// 3 - Пауза
	// 4 - Конец игры
	// 5 - Просмотр рекордов
	// 6 - Настройки
	// 7 - О авторах
	// 8 - Помощь
	// 9 - Ввод имени игрока

   private int screenState = 0, // 0 - Заставка
		       menuIndex = 0, menuSelection = 0;// Menu cursor index
    /**
     * iconFrame picks an 11-pixel frame of blockImage for the menu cursor and cycles 0..11.
     * frameDelay is the sleep between gravity steps, and DOWN drops it to 70 until the piece
     * lands. baseDelay is 300 - 10 * (level - 1), e.g. 210 at level 10, and shrinks by one per
     * cleared row between level-ups. nextPieceType and nextPieceColor describe the preview piece.
     */
    private int iconFrame     = 0, // Animated icon of menu cursor
                score         = 0, // Current game score
                level         = 1,
                startLevel    = 1, // Start game level
                fillPercent   = 0, // Starting board fullness percent
                frameDelay,        // Current draw frame delay
                baseDelay     = 300, // Base draw frame delay
				nextPieceType, nextPieceColor;
    /**
     * backBuffer holds the frames, panels and labels, drawn once in the constructor. frameBuffer
     * is that image plus all settled blocks, and it is rebuilt from backBuffer whenever rows are
     * cleared.
     */
    private Image titleImage    = null, // Welcome image
                  creditsImage  = null, // Credits image
                  tileImage     = null, // Background tile image
                  blockImage    = null, // Block and menu cursor image
                  backBuffer    = null, // Off-screen for static objects
                  frameBuffer   = null; // Off-screen for current frame
    // Game board data
    private int boardWidth = 0, boardHeight = 0;
    /**
     * Settled cells, one int per cell at index x + y * boardWidth, with y = 0 the bottom row; 0 is
     * empty, otherwise the value is a 1-based frame index into blockImage.
     */
    private int[] board;
    // Piece properties
    private int pieceX, pieceY, pieceType,
                pieceShape[]    = new int[5 * 5],
                rotateBuffer[]  = new int[5 * 5],
                nextPieceShape[] = new int[5 * 5];
    /**
     * Used for exitApp and, through Display, for vibration.
     */
    private GameMidlet midlet;

    // Thread of game logic
    private volatile Thread gameThread = null;

	// Найти полностью заполненную линию на доске
    private synchronized int findFullRow()
	{
        int row, x; // Iterators
        boolean skipLoop = false; // Helper flag
        boolean everyClot; // Is every clot busy or not
        int result; // Result

        // Scans rows from the bottom (y = 0) upward and stops at the first row that has no empty
        // cell.
        for (row = 0; !skipLoop && row < boardHeight; ++row)
		{
            for (x = 0; x < boardWidth; ++x)
			{
                // An empty cell ends the inner scan early, leaving x below boardWidth, so the row
                // does not count as full.
                if (board[x + row * boardWidth] == 0) break;
            }

            everyClot = (x == boardWidth);
            if (everyClot) skipLoop = true;
        }

        // The outer loop's ++row still runs after skipLoop is set, so the found row is row - 1;
        // e.g. a full bottom row ends the loop with row = 1 and returns 0. Returns -1 when no row
        // is full.
        if (skipLoop) result = row - 1; else result = -1;

        return result;
    }

	// Убрать линию на заданной координате
    private synchronized void removeRow(int row)
	{
        int x; // Iterator

        // Copies every row above the removed one down by one, overwriting it; rows below it are
        // untouched.
        for (int y0 = row + 1; y0 < boardHeight; ++y0)
            for (x = 0; x < boardWidth; ++x) board[x + (y0 - 1) * boardWidth] = board[x + y0 * boardWidth];
        // The top row has nothing above it, so it is cleared instead.
        for (x = 0; x < boardWidth; ++x) board[x + (boardHeight - 1) * boardWidth] = 0;
    }

	// Убрать все линии, возвращает их количество
    private synchronized int clearFullRows()
	{
        int fullRows = 0; // Total amount of fulfilled rows

        // Searches again from the bottom after each removal, because shifting moves the next
        // candidate into the removed slot; e.g. full rows at y = 0 and 1 are both found at y = 0.
        // Stops when findFullRow returns -1.
        for (int row = findFullRow(); row != -1; row = findFullRow())
		{
            ++fullRows;
            removeRow(row);
        }

        return fullRows;
    }

	// Получить клетку
    private synchronized int getCell(int x, int y)
	{
        int result;

        // Coordinates outside the board read as occupied (1), so the walls, the floor and the
        // space above the top block pieces the same way settled cells do.
        if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) result = 1; else result = board[x + y * boardWidth];

        return result;
    }

	// Поставить клетку
    private synchronized void setCell(int x, int y, int val)
	{
        // Writes outside the board are dropped, so placePiece can pass piece cells that stick out
        // without checking them.
        if (x >= 0 && x < boardWidth && y >= 0 && y < boardHeight) board[x + y * boardWidth] = val;
    }

	// Возможно ли текущее положение фигуры
    private synchronized boolean isPieceValid()
	{
        boolean result = false;

        // The pivot (shape cell 2,2) itself must lie on the board; otherwise the position is
        // rejected without checking any cells.
        if (!(pieceX < 0 || pieceX >= boardWidth || pieceY < 0 || pieceY >= boardHeight))
		{
            int x, y; // Iterators
            boolean skipLoop = false; // Helper flag

            result = true;

            for (x = 0; !skipLoop && x < 5; ++x)
			{
                for (y = 0; !skipLoop && y < 5; ++y)
				{
                    // Shape cell (x, y) maps to board cell (pieceX + x - 2, pieceY + y - 2),
                    // centering the 5x5 grid on the pivot; any shape cell over an occupied or
                    // off-board cell fails the check.
                    if (pieceShape[x + 5 * y] != 0 && getCell(pieceX + x - 2, pieceY + y - 2) != 0)
					{
                        // Something in board's cell
                        result = false;
                        skipLoop = true;
                    }
                }
            }
        }

        return result;
    }

	// Поставить фигуру
    private synchronized void placePiece()
	{
        int x, y; // Iterators

        // Copies each non-zero shape cell, its color, into the board with the same pivot-centered
        // mapping as isPieceValid; callers place only positions that passed that check.
        for (x = 0; x < 5; ++x) for (y = 0; y < 5; ++y) if (pieceShape[x + y * 5] != 0)
			setCell(pieceX + x - 2, pieceY + y - 2, pieceShape[x + y * 5]);
    }

	// Сформировать новый буфер из клеток для фигуры
    private synchronized void fillPieceShape(int[] pieceShape, int type, int color)
	{
        int i;
        // Clears all 25 cells so nothing of the previous shape survives in the reused array.
        for (i = 0; i < 5 * 5; ++i) pieceShape[i] = 0;

        // Negative types become 1 and types above 7 become 7; type 0 matches no case and leaves
        // only the center cell.
        if (type < 0) type = 1;
        if (type > 7) type = 7;

        // Every shape includes the center cell (2,2), which holds the piece color; rotation never
        // moves it and saveGame reads the color back from it.
        pieceShape[2 * 5 + 2] = color;
        // Indices are written as row * 5 + column, the same x + 5 * y layout that isPieceValid
        // reads, and each case adds three cells around the center; e.g. type 1 fills column 2 at
        // rows 0, 1 and 3, a vertical line of four.
        switch (type)
		{
            case 1: // I
                pieceShape[0 * 5 + 2] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[3 * 5 + 2] = color;
                break;
            case 2: // J
                pieceShape[3 * 5 + 3] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[3 * 5 + 2] = color;
                break;
            case 3: // L
                pieceShape[1 * 5 + 3] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[3 * 5 + 2] = color;
                break;
            case 4: // O
                pieceShape[1 * 5 + 1] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[2 * 5 + 1] = color;
                break;
            case 5: // T
                pieceShape[2 * 5 + 3] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[3 * 5 + 2] = color;
                break;
            case 6: // Z
                pieceShape[1 * 5 + 3] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[2 * 5 + 1] = color;
                break;
            case 7: // S
                pieceShape[2 * 5 + 3] = color;
                pieceShape[1 * 5 + 2] = color;
                pieceShape[1 * 5 + 1] = color;
                break;
        }

    }

	// Переместить фигуру вдоль оси X
    private synchronized void movePieceX(int delta)
	{
        pieceX += delta;
        // Undoes the shift if the new position overlaps anything, so a blocked move changes
        // nothing.
        if (!isPieceValid()) pieceX -= delta;
    }

	// Перемещает фигуру вниз на единицу
    // Возвращает TRUE, если перемещение возможно
    private synchronized boolean tryMoveDown()
	{
        // Lower y is further down the board, so falling decrements pieceY.
        --pieceY;

        boolean result = isPieceValid();

        // On failure the old row is restored, leaving the piece at the last valid spot, where run
        // places it.
        if (!result) ++pieceY;

        return result;
    }

	// Вращать фигуру по часовой стрелке
    private synchronized void rotateClockwise()
	{
        int x, y, i; // Iterators
        // Uses the preallocated rotateBuffer as a copy of the shape so the loop reads old cells
        // while it overwrites pieceShape.
        int[] buffer = rotateBuffer;

        for (i = 0; i < 5 * 5; ++i) buffer[i] = pieceShape[i];
        // The cell at column c, row r moves to column r, row 4 - c; the center (2,2) maps to
        // itself, so the color cell is kept.
        for (x = 0; x < 5; ++x) for (y = 0; y < 5; ++y)
			pieceShape[x + 5 * (4 - y)] = buffer[x * 5 + y];
    }

	// Вращать фигуру против часовой стрелки
    private synchronized void rotateCounterClockwise()
	{
        int x, y, i; // Iterators
        int[] buffer = rotateBuffer;

        for (i = 0; i < 5 * 5; ++i) buffer[i] = pieceShape[i];
        // The cell at column c, row r moves to column 4 - r, row c, which is the exact inverse of
        // rotateClockwise; rotatePiece relies on that to roll back a blocked turn.
        for (x = 0; x < 5; ++x) for (y = 0; y < 5; ++y)
			pieceShape[4 - x + 5 * y] = buffer[x * 5 + y];
    }

	// Вращать фигуру
    private synchronized void rotatePiece()
	{
        // Type 4 fills cells (1,1), (2,1), (1,2) and the center, so turning it about the center
        // would shift the square rather than leave it in place.
        if (pieceType == 4) return; // "O" doesn't need rotation

        // Option bit 8 selects counter-clockwise turns, as the options screen shows.
        if ((options & 8) == 8) rotateCounterClockwise();
        else rotateClockwise();

        // A turn that collides is undone with the opposite rotation; no alternative position is
        // tried.
        if (!isPieceValid())
		{
            if ((options & 8) == 8) rotateClockwise();
            else rotateCounterClockwise();
        }
    }

    /**
     * Builds all state in order: music, board size, images, both buffers, the board array, then
     * saved records and game, and finally the help pager. loadGame fills board and draws into
     * frameBuffer with blockImage, so all three must exist before it runs.
     */
    public TetrisCanvas(GameMidlet midlet)
	{
		setFullScreenMode(true);

		// Загрузка и инициализация музыки
		try
		{
			// Any IOException or MediaException is swallowed, so musicPlayer may stay null; each
			// later use checks it for null.
			InputStream is = getClass().getResourceAsStream("/a.mid");
			musicPlayer = Manager.createPlayer(is, "audio/midi");
			musicPlayer.setLoopCount(-1); // Бесконечный цикл;
			musicPlayer.prefetch(); // Преинициализация музыки и её подготовка к воспроизведению
		}
		catch (IOException exc)
		{
		}
		catch (MediaException exc)
		{
		}

        this.midlet = midlet;

        boardWidth = 10;
        // The board is 10 columns of 11-pixel cells, and its height is one row more than fits on
        // screen; e.g. a 320-pixel screen gives 320 / 11 + 1 = 30 rows, with the top row drawn
        // above the visible area.
        boardHeight = (getHeight() / 11) + 1;

        Image srcTileImage = null;
        try
        {
            titleImage = Image.createImage("/d.png");
            creditsImage = Image.createImage("/e.png");
            tileImage = Image.createImage("/c.png");
            blockImage = Image.createImage("/b.png");
        }
		catch (IOException exc)
		{
		}

        try
		{
            srcTileImage = Image.createImage("/f.png");
        }
        catch (IOException exc)
		{
        }

		int x, y; // Iterators

        // Both buffers cover the whole screen; backBuffer receives everything that never changes
        // during play.
        backBuffer = Image.createImage(getWidth(), getHeight());
        frameBuffer = Image.createImage(getWidth(), getHeight());

        Graphics g = backBuffer.getGraphics();

        // Draw background of game board
        int tilesY = (getHeight() / 32);


        // tilesY counts 32-pixel tile rows, plus one more when the last row would not reach the
        // bottom edge after the -2 pixel offset.
        if ((tilesY * 32 - 2) < getHeight()) ++tilesY;
        // Four columns of tiles 29 pixels apart, shifted up and left by 2 pixels, cover about 114
        // pixels, which spans the board area and its frame.
        for (x = 0; x < 4; ++x) for (y = 0; y < tilesY; ++y)
			g.drawImage(srcTileImage, x * 29 - 2, y * 32 - 2,
                        Graphics.TOP | Graphics.LEFT);

        // Game board frame
        g.setColor(0xa9e5ff);
        // The board frame is boardWidth * 11 + 2 pixels wide, so cell x is drawn at x * 11 + 1
        // inside it.
        g.drawRect(0, 0, boardWidth * 11 + 1, getHeight() - 1);

        try
		{
            srcTileImage = Image.createImage("/a.png");
        }
        catch (IOException exc)
		{
        }

        // The side panel uses a second tile image laid 32 pixels apart across and 39 pixels apart
        // down, starting just right of the board frame.
        tilesY = getHeight() / 39;
        int tilesX = (getWidth() - boardWidth * 11) / 32;
        if (tilesY * 32 < getHeight()) ++tilesY;
        for (x = 0; x < tilesX; ++x)
            for (y = 0; y < tilesY; ++y)
                g.drawImage(srcTileImage, boardWidth * 11 + 4 + x * 32, 1 +
                            y * 39, Graphics.TOP | Graphics.LEFT);

        // Side panel frame
        g.drawRect(boardWidth * 11 + 3, 0, getWidth() - boardWidth * 11 - 4,
                   getHeight() - 1);

        // These eight lines draw a box with clipped corners around the preview area, about 52
        // pixels square from y = 150; the darker set below traces the same outline one pixel
        // further out to give a two-tone edge.
        g.drawLine(boardWidth * 11 + 7, 152, boardWidth * 11 + 9, 150);
        g.drawLine(boardWidth * 11 + 9 + 1, 150, boardWidth * 11 + 7 + 52 - 1,
                   150);
        g.drawLine(boardWidth * 11 + 7 + 52, 150, boardWidth * 11 + 9 + 52,
                   152);
        g.drawLine(boardWidth * 11 + 9 + 52, 152 + 1, boardWidth * 11 + 9 + 52,
                   152 + 49);
        g.drawLine(boardWidth * 11 + 9 + 52, 152 + 50, boardWidth * 11 + 7 + 52,
                   152 + 52);
        g.drawLine(boardWidth * 11 + 7 + 52 - 1, 152 + 52,
                   boardWidth * 11 + 9 + 1, 152 + 52);
        g.drawLine(boardWidth * 11 + 9, 152 + 52, boardWidth * 11 + 7,
                   152 + 50);
        g.drawLine(boardWidth * 11 + 7, 152 + 50, boardWidth * 11 + 7,
                   152 + 1);
        // The darker color also draws the line that separates the board frame from the side panel.
        g.setColor(0x4e70);
        g.drawLine(boardWidth * 11 + 2, 0, boardWidth * 11 + 2,
                   getHeight() - 1);
        g.drawLine(boardWidth * 11 + 7 - 1, 152, boardWidth * 11 + 9,
                   152 - 3);
        g.drawLine(boardWidth * 11 + 9 + 1, 152 - 3, boardWidth * 11 + 7 +
                   52 - 1, 152 - 3);
        g.drawLine(boardWidth * 11 + 7 + 52, 152 - 3, boardWidth * 11 + 9 +
                   52 + 1, 152);
        g.drawLine(boardWidth * 11 + 9 + 52 + 1, 152 + 1, boardWidth * 11 + 9 +
                   52 + 1, 152 + 49);
        g.drawLine(boardWidth * 11 + 9 + 52 + 1, 152 + 50, boardWidth * 11 + 7 +
                   52, 152 + 52 + 1);
        g.drawLine(boardWidth * 11 + 7 + 52 - 1, 152 + 52 + 1, boardWidth * 11 +
                   9 + 1, 152 + 52 + 1);
        g.drawLine(boardWidth * 11 + 9, 152 + 52 + 1, boardWidth * 11 + 7 - 1,
                   152 + 50);
        g.drawLine(boardWidth * 11 + 7 - 1, 152 + 49, boardWidth * 11 + 7 -
                   1, 152 + 1);

        // Score and level labels
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                               Font.STYLE_BOLD,
                               Font.SIZE_MEDIUM));
        g.setColor(0xffe56f);
        // Only the labels are static; paint draws the numbers on every frame, right-aligned at y =
        // 20 and 60.
        g.drawString("Score", boardWidth * 11 + 4 + 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Level", boardWidth * 11 + 4 + 4, 42, Graphics.TOP | Graphics.LEFT);

        // Copy static background into frame buffer
        g = frameBuffer.getGraphics();
        // frameBuffer starts as an exact copy of the static background, before any block is
        // settled.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Allocated after the buffers and before loadGame, which fills it.
        board = new int[boardHeight * boardWidth];

        // loadRecords may start the music; loadGame needs board, frameBuffer and blockImage
        // already in place.
        loadRecords();
        if (loadGame()) hasSavedGame = true;

        // Prepare help screen
        helpScreen = new RichTextPager("/h.txt", getWidth(), getHeight());
    }

    // Чтение строки
    private String readString(byte[] data, int offset)
	{

        // Reads a length-prefixed string: one length byte, then one byte per character, each
        // widened to a char, so only single-byte characters such as those in charset round-trip.
        String result = "";
        int  stringLen = data[offset];

        ++offset;
        for (int c = 0; c < stringLen; ++c)
		{
            result += (char)data[offset];
            ++offset;
        }

        return result;
    }
	// Запись интеджера
    private void writeInt(byte[] data, int offset, int val)
	{
        // Stores the value little-endian, lowest byte first; e.g. 1000 (0x3E8) becomes E8 03 00
        // 00.
        data[offset] = (byte)(val & 0xFF);
        data[offset + 1] = (byte)((val >> 8) & 0xFF);
        data[offset + 2] = (byte)((val >> 16) & 0xFF);
        data[offset + 3] = (byte)((val >> 24) & 0xFF);
    }

	// Чтение интеджера
    private int readInt(byte[] data, int offset)
	{
        // Rebuilds the little-endian value written by writeInt. The masked bytes occupy disjoint
        // bits, so XOR acts as OR, and the sign extension of the top byte is shifted out, so
        // negative values round-trip too.
        return (data[offset] & 0xFF) ^
        ((data[offset + 1] & 0xFF) << 8) ^
        ((data[offset + 2] & 0xFF) << 16) ^
        (data[offset + 3] << 24);
    }

	// Запись строки
    private void writeString(byte[] data, int offset, String val)
	{
        // Writes the length as one byte and the low 8 bits of each character; callers advance the
        // offset by length + 1 to match.
        data[offset] = (byte)val.length();
        ++offset;
        for (int c = 0; c < val.length(); ++c) {
            data[offset] = (byte)val.charAt(c);
            ++offset;
        }
    }

	// Загрузка сохраненной игры если она есть
    private boolean loadGame()
	{
        boolean result = false;
        try
		{
            // Opening without create fails when no game was saved; the exception lands in the
            // catch and the method returns false.
            RecordStore rs = RecordStore.openRecordStore("Stakan", false);
            if (rs.getNumRecords() > 0) {
                // The game is kept as record 1, the first record that saveGame adds.
                byte[] data = rs.getRecord(1);
                int offset = 0;

                // Read game board
                for (int i = 0; i < boardWidth * boardHeight; ++i) {
                    // Cells are read back unsigned in the order saveGame wrote them; the layout
                    // lines up only when boardWidth * boardHeight matches the size used at save
                    // time.
                    board[i] = data[offset] & 0xFF;
                    ++offset;
                }

                // Position and type bytes are read unsigned, one byte each.
                pieceX = data[offset] & 0xFF;
                ++offset;
                pieceY = data[offset] & 0xFF;
                ++offset;
                pieceType = data[offset] & 0xFF;
                ++offset;
                int color = data[offset] & 0xFF;
                ++offset;
                // The piece is rebuilt from its type and color, so it resumes in its unrotated
                // orientation.
                fillPieceShape(pieceShape, pieceType, color);
                nextPieceType = data[offset] & 0xFF;
                ++offset;
                nextPieceColor = data[offset] & 0xFF;
                ++offset;
                fillPieceShape(nextPieceShape, nextPieceType, nextPieceColor);
                // Read level
                level = data[offset] & 0xFF;
                ++offset;
                // The score occupies the four bytes after the level byte, at board size + 7
                // through board size + 10.
                score = readInt(data, offset);
                offset += 4;
                // Time offset may be negative
                timeOffset = data[offset];

                // The delay is recomputed from the level, so the per-row shrink from the saved
                // session is not kept; e.g. level 3 gives 280 ms.
                baseDelay = 300 - 10 * (level - 1);
                frameDelay = baseDelay;

                // frameBuffer is rebuilt from the static background plus the loaded blocks, so
                // play resumes with the right picture.
                Graphics g = frameBuffer.getGraphics();
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawBoard(g);

                result = true;
            }
            rs.closeRecordStore();
        }
		catch (Exception exc)
		{
        }
        return result;
    }

	// Сохранение текущей игры
    private void saveGame()
	{
        // Layout after the board cells: pieceX, pieceY, piece type, piece color, next type, next
        // color, level, a 4-byte score and timeOffset, which is 12 bytes; loadGame reads the same
        // order.
        int arrayLen = boardWidth * boardHeight +
                       2 + // Piece position
                       1 + // Piece type
                       1 + // Piece color
                       1 + // Next piece type
                       1 + // Next piece color
                       4 + // Score
                       1 + // Level
                       1;  // Time offset

        byte[] data = new byte[arrayLen];
        int offset = 0;//Game board
        for (int i = 0; i < boardWidth * boardHeight; ++i) {
            // Each cell is stored as a single byte; randomColor yields 1..12, so every color fits.
            data[i] = (byte)board[i];
            ++offset;
        }

        data[offset] = (byte)pieceX;
        ++offset;
        data[offset] = (byte)pieceY;
        ++offset;
        data[offset] = (byte)pieceType;
        ++offset;
        // The piece color is taken from the center cell, which every shape fills and rotation
        // never moves.
        data[offset] = (byte)pieceShape[2 * 5 + 2];
        ++offset;
        data[offset] = (byte)nextPieceType;
        ++offset;
        data[offset] = (byte)nextPieceColor;
        ++offset;
        data[offset] = (byte)level;
        ++offset;
        writeInt(data, offset, score);
        offset += 4;
        // timeOffset is cast to a signed byte, and loadGame reads it back signed so negative
        // offsets survive.
        data[offset] = (byte)timeOffset;

        try
		{
            // Creates the store if needed; the first save adds record 1 and later saves overwrite
            // it.
            RecordStore rs = RecordStore.openRecordStore("Stakan", true);

            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, arrayLen);
            else rs.setRecord(1, data, 0, arrayLen);

            rs.closeRecordStore();

        }
		catch (Exception exc)
		{
        }

    }

	// Сохранение рекордов
    private void saveRecords()
	{
        // Sized for the options byte, ten entries of a length byte, five name characters and a
        // 4-byte score, plus the volume byte: 1 + 100 + 1 = 102 bytes. Every default name and
        // nameBuffer have five characters.
        int arrayLen = 1 + // Options
                       (10 * (1 + 5 + 4)) + // Name length, name, score
                       1; //Sound volume
        int offset;
        byte[] data = new byte[arrayLen];
        String recName;
        int i; // Iterator

        data[0] = (byte)options;
        offset = 1;
        for (i = 0; i < 10; ++i)
		{
            // Requires ten entries in playerNames, which loadRecords and resetRecords supply.
            recName = (String)playerNames.elementAt(i);
            writeString(data, offset, recName);
            // Steps past the length byte and the name, so the entries are packed back to back.
            offset += recName.length() + 1;
            writeInt(data, offset, scores[i]);
            offset += 4;
        }

        data[offset] = (byte)soundVolume;

        // Сохранение
        try
		{
            // Records use a store separate from the saved game, so deleting the game at exit
            // leaves them intact.
            RecordStore rs = RecordStore.openRecordStore("tetris", true);

            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, arrayLen);
            else rs.setRecord(1, data, 0, arrayLen);

            rs.closeRecordStore();
        }
		catch (Exception exc)
		{
        }
    }

	// Загрузить рекорды
    private void loadRecords()
	{
        try
		{
            // Чтение

            RecordStore rs = RecordStore.openRecordStore("tetris", true);

            // The store is opened with create, so on a first run it is empty rather than missing,
            // and defaults are used.
            if (rs.getNumRecords() > 0)
			{
                byte[] data = rs.getRecord(1);

                // Options are read as a signed byte; the bits in use (1, 4, 8) come back
                // unchanged.
                options = data[0];

                String recName;
                int offset = 1;
                for (int i = 0; i < 10; ++i)
				{
                    recName = readString(data, offset);
                    // Names are appended, so playerNames must be empty on entry; the constructor
                    // is the only caller.
                    playerNames.addElement(recName);
                    offset += recName.length() + 1;
                    scores[i] = readInt(data, offset);
                    offset += 4;
                }
                // Volume is masked so it reads back unsigned, 0..100.
                soundVolume = 0xFF & data[offset];
            }
            else
			{
                resetRecords();
                options = 0; // No vibration as default
            }

            rs.closeRecordStore(); // Закрываем рекорд стор
        }

        catch (Exception exc)
		{
            // Нет рекордов на данный момент
            playerNames.removeAllElements();
            // On any read failure the partial list is discarded before the defaults are added, so
            // exactly ten names remain.
            resetRecords();
            options = 0; // Вибро выключена по умолчанию
        }

        // Applies the loaded or default volume, then starts the looping music only when volume is
        // above 0.
        updateVolume();
        // Воспроизведение музыки
        if (soundVolume > 0 && musicPlayer != null)
		{
            try
			{
                musicPlayer.start();
            }
            catch (MediaException exc)
			{
            }
        }
    }
	// Сброс рекордов к начальному уровню
    private void resetRecords()
	{
        int i;
        // Default scores fall by 100 per rank from 2000: 2000, 1900 and so on down to 1100.
        for (i = 0; i < 10; ++i)
            scores[i] = 1000 + (10 * 100) - (i * 100);

        // Appends ten five-character names; callers clear playerNames first, as the star key on
        // the records screen and the loadRecords fallback do.
        playerNames.addElement("Misha");
        playerNames.addElement("Kolya");
        playerNames.addElement("Katya");
        playerNames.addElement("Sasha");
        playerNames.addElement("Nadya");
        playerNames.addElement("Dima ");
        playerNames.addElement("Lena ");
        playerNames.addElement("Gena ");
        playerNames.addElement("Zina ");
        playerNames.addElement("Tanya");
    }

	// Получить рекорд
    private int getRecordRank()
	{
        // Returns the first rank whose score the current score strictly beats; e.g. 1950 against
        // the defaults gives rank 1 (1900). Ties do not qualify, and -1 means no entry is beaten.
        int result = -1; // Rank of record, -1 if none
        int i; // Iterator
        boolean searchFound = false;

        for (i = 0; i < 10 && !searchFound; ++i)
            if (score > scores[i]) { result = i; searchFound = true; }

        return result;
    }

	// Вставить рекорд
    private void insertRecord()
	{
        int rank;

        rank = getRecordRank();
        if (rank != -1)
		{
            // Shifts the entries below rank down one place and drops the last; the old name stays
            // duplicated at rank until a new name is confirmed in state 9.
            for (int i = 10 - 1; i > rank; --i)
			{
                playerNames.setElementAt(playerNames.elementAt(i - 1), i);
                scores[i] = scores[i - 1];
            }

            scores[rank] = score;
        }

        // -1 here tells the game-over key handler to skip name entry.
        newRecordIndex = rank;
    }

	// Начать новую игру
    private void startNewGame()
	{
        score = 0;
        level = startLevel;
        // The delay falls 10 ms per start level; e.g. start level 5 gives 260 ms.
        baseDelay = 300 - 10 * (startLevel - 1);
        frameDelay = baseDelay;

        for (int i = 0; i < boardHeight * boardWidth; ++i) board[i] = 0;

        // The pivot spawns in column 5, two rows below the top row.
        pieceX = boardWidth / 2;
        pieceY = boardHeight - 2;
        // nextInt() % 7 lies in -6..6; taking the absolute value and adding one yields types 1..7.
        pieceType = (random.nextInt() % 7);
        if (pieceType < 0) pieceType = -pieceType;
        ++pieceType;
        fillPieceShape(pieceShape, pieceType, randomColor(random.nextInt()));
        nextPieceType = random.nextInt() % 7;
        if (nextPieceType < 0) nextPieceType = -nextPieceType;
        ++nextPieceType;
        nextPieceColor = randomColor(random.nextInt());
        fillPieceShape(nextPieceShape, nextPieceType, nextPieceColor);


        // Fill board for start
        int nRows = fillPercent / 5;

        // Fills fillPercent / 5 bottom rows with random junk; e.g. 40% gives 8 rows.
        for (int row = 0; row < nRows; ++row)
		{
            int x;
            // я рисую клетки случайного цвета, хотя и так сойдет
            int freeClots = random.nextInt() % 4, nFilledCells = 0;

            // nextInt() % 4 is -3..3; negatives are lifted into 0..2 and one is added, so 1 to 4
            // cells of each row always stay empty and no starting row is full.
            if (freeClots < 0) freeClots += 3;
            ++freeClots;

            // Each column is filled on a coin flip; % 2 == 0 holds for even values of either sign.
            for (x = 0; x < boardWidth; ++x)
                if (nFilledCells < boardWidth - freeClots && (random.nextInt() % 2) == 0)  // Adding this cell
                {
                    board[x + row * boardWidth] = randomColor(random.nextInt());
                    ++nFilledCells;
                }
        }

        // Redraws frameBuffer from the static background plus the junk rows, so no blocks from the
        // previous game remain.
        Graphics g = frameBuffer.getGraphics();
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawBoard(g);
    }

    private int randomColor(int rand)
	{
        // The remainder of a possibly negative int lies in -6..6; 6 is folded to 5 and then 7 is
        // added, giving frames 1..12: e.g. -3 becomes 4 and 6 becomes 12.
        int result = rand % 7;

        if (result == 6) --result;
        return result + 7;
    }

    private void drawBoard(Graphics g)
	{
        int x, y, color;

        // Draws only non-empty cells, so callers restore the background first when rows may have
        // vanished. Cell (x, y) goes to screen x * 11 + 1 and is measured up from the bottom,
        // using frame color - 1 of blockImage.
        for (x = 0; x < boardWidth; ++x) for (y = 0; y < boardHeight; ++y)
			if ((color = board[x + y * boardWidth]) != 0)
                g.drawRegion(blockImage, (color - 1) * 11, 0, 11, 11, 0,
                             x * 11 + 1, getHeight() - y * 11 - 11 - 1,
                             Graphics.TOP | Graphics.LEFT);
    }
	// Нотификация на скрытие
    protected final synchronized void hideNotify()
	{
		// Запоминаем состояние экрана, если он был в игре
       if (screenState == 2) screenState = 3; // Ставим игру на паузу
    }

    private String currentTime()
	{
        String result;
        int minutes, hours;
        // The hour is shifted by the user offset and wrapped into 0..23; e.g. 1 o'clock with
        // offset -3 gives -2 % 24 = -2, corrected to 22.
        Calendar calendar = Calendar.getInstance();

        minutes = calendar.get(Calendar.MINUTE);
        hours = calendar.get(Calendar.HOUR_OF_DAY);
        hours += timeOffset;
        hours %= 24;
        if (hours < 0) hours += 24;

        String minutesText;
        // Both fields are zero-padded to two digits, producing HH:MM.
        if (minutes < 10) minutesText = ":0" + minutes ;
        else minutesText = ":" + minutes;

        if (hours < 10) result = "0" + hours + minutesText;
        else result = hours + minutesText;

        return result;
    }

    private void drawOutlinedString(Graphics g, String str, int x, int y,
                                    int flags)
	{
        // Draws the string at the four diagonal one-pixel offsets in the current color; the caller
        // then draws the same text on top in another color to get an outline.
        g.drawString(str, x - 1, y - 1, flags);
        g.drawString(str, x + 1, y - 1, flags);
        g.drawString(str, x - 1, y + 1, flags);
        g.drawString(str, x + 1, y + 1, flags);
    }

    private void drawTiledBackground(Graphics g)
	{
        int i, j;//Iterators
        int width = getWidth();
        int height = getHeight();

        // Repeats tileImage from the top-left until the screen is covered; the last row and column
        // may be clipped.
        for (j = 0; j < height; j += tileImage.getHeight())
            for (i = 0; i < width; i += tileImage.getWidth())
                g.drawImage(tileImage, i, j, Graphics.TOP | Graphics.LEFT);
    }

    // Рисование
    public final void paint(Graphics g)
	{
        String msg;
        Font font;
        int width;
        int height;

        // Each state draws the whole screen itself; states 2 to 4 reuse the prebuilt frameBuffer
        // instead of redrawing every block.
        switch (screenState)
		{
            case 0: // Заставка
				{
                g.setColor(0x9cc7f2);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Centers the splash image over a flat background color.
                g.drawImage(titleImage,
                            (getWidth() - titleImage.getWidth()) >> 1,
                            (getHeight() - titleImage.getHeight()) >> 1,
                            Graphics.TOP | Graphics.LEFT);
					break;
				}

			case 1: // Главное меню
				{
                width = getWidth();
                height = getHeight();
                // The nine menu lines are 20 pixels apart, so this offset centers their 180-pixel
                // block vertically.
                int selectionHeight = (height - 180) / 2;
                drawTiledBackground(g);

                font = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(font);

                // Draw selected icon
                int menuXOffset;
                // The horizontal start centers the widest label, so every line begins at the same
                // x.
                menuXOffset = width - font.stringWidth("Заполненность:" + "80%");
                menuXOffset >>= 1;
                g.drawRegion(blockImage, iconFrame * 11, 0, 11, 11, 0, menuXOffset - 12,
                             selectionHeight + 3 + (menuSelection) * 20,
                             Graphics.TOP | Graphics.LEFT);

                g.drawString("Скорость: " + startLevel,
                             menuXOffset, selectionHeight + 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("Заполненность:" + fillPercent + "%",
                             menuXOffset, selectionHeight + 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("Новая игра",
                             menuXOffset, selectionHeight + 60, Graphics.TOP | Graphics.LEFT);
                g.drawString("Рекорды",
                             menuXOffset, selectionHeight + 80, Graphics.TOP | Graphics.LEFT);
                g.drawString("Опции",
                             menuXOffset, selectionHeight + 100, Graphics.TOP | Graphics.LEFT);
                g.drawString("Помощь",
                             menuXOffset, selectionHeight + 120, Graphics.TOP | Graphics.LEFT);
                g.drawString("Выход",
                             menuXOffset, selectionHeight + 140, Graphics.TOP | Graphics.LEFT);
                g.drawString("Об авторах",
                             menuXOffset, selectionHeight + 160, Graphics.TOP | Graphics.LEFT);
                // The continue entry turns grey when there is no game to resume; it is drawn last,
                // so the grey affects no other line.
                if (!hasSavedGame) g.setColor(0x808080);
                g.drawString("Назад",
                             menuXOffset, selectionHeight, Graphics.TOP | Graphics.LEFT);
					break;
				}
            case 2: // Игра
			case 3: // Пауза
            case 4: // Конец игры
				{
                // frameBuffer already holds the background and settled blocks; only the falling
                // piece, the preview and the numbers are added here.
                g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Отрисовка текущей фигуры
                if (screenState != 4)
				{
                    // The falling piece is skipped at game over, when the failed spawn would
                    // overlap the stack.
                    for (int x = 0; x < 5; ++x)
					{
                        for (int y = 0; y < 5; ++y)
						{
                            int color;
                            if ((color = pieceShape[x + y * 5]) != 0)
							{
                                int pieceGX, pieceGY; // Geometry on game board
                                pieceGX = pieceX + x - 2;
                                pieceGY = pieceY + y - 2;
                                // Uses the same cell-to-screen mapping as drawBoard, so the piece
                                // lines up with settled blocks.
                                g.drawRegion(blockImage, (color - 1) * 11, 0, 11, 11,
                                             0, pieceGX * 11 + 1, getHeight() - pieceGY * 11 - 11 - 1,
                                             Graphics.TOP | Graphics.LEFT);
                            }
                            if ((color = nextPieceShape[x + y * 5]) != 0)
							{
                                final int nextPieceX = 140;
                                // Preview cells are 11 pixels apart around a fixed point near
                                // (140, 167), inside the clipped-corner box drawn in the
                                // constructor.
                                g.drawRegion(blockImage, (color - 1) * 11, 0, 11, 11, 0, nextPieceX + (x - 2) * 11 - 1,
                                             175 - (y - 2) * 11 - 4 - 4, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                // Draw side panel
                g.setColor(0xa9e5ff);
                // Redraws the top edge of the board frame, which blocks drawn at the top of the
                // screen can cover.
                g.drawLine(1, 0, boardWidth * 11, 0);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                       Font.STYLE_BOLD,
                                       Font.SIZE_MEDIUM));
                g.setColor(0xffe56f);

                g.drawString(Integer.toString(score), getWidth() - 2, 20, Graphics.TOP | Graphics.RIGHT);
                g.drawString(Integer.toString(level), getWidth() - 2, 60, Graphics.TOP | Graphics.RIGHT);
                // The clock uses device time shifted by timeOffset, at fixed panel coordinates.
                g.drawString(currentTime(), 128, 125, Graphics.TOP  | Graphics.LEFT);

                int playerRecord = 0, placeOnRecordsList = 0;
                // Shows the high-score entry the player is chasing: for rank -1 the last entry,
                // labelled 10; for rank r above 0 the entry at r - 1, labelled r; for rank 0 the
                // top entry.
                int rank = getRecordRank();
                switch (rank)
				{
                    case -1:
                        playerRecord = 9;
                        placeOnRecordsList = 10;
                        break;
                    case 0:
                        playerRecord = 0;
                        placeOnRecordsList = 2;
                        break;
                    default:
                        placeOnRecordsList = rank;
                        playerRecord = rank - 1;
                        break;
                }
                g.setColor(0x7adcee);
				// Requires ten names in playerNames.
				g.drawString(placeOnRecordsList + ". " + ((String)playerNames.elementAt(playerRecord)),
							 boardWidth * 11 + 4, 80, Graphics.TOP | Graphics.LEFT);
				g.drawString(Integer.toString(scores[playerRecord]), getWidth() - 2, 100,
							 Graphics.TOP | Graphics.RIGHT);

                // Рисование пауза / игра окончена
                font = Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_BOLD,
                                    Font.SIZE_LARGE);

                // State 2 leaves msg empty, so the centered banner draws nothing during play.
                msg = "";
                switch (screenState)
				{
                    case 3:
                        msg = "Game Paused";
                        break;
                    case 4:
                        msg = "Game Over";
                        break;
                }
                g.setColor(0x000000);
                drawOutlinedString(g, msg, (getWidth() - font.stringWidth(msg)) >> 1,
                                   (getHeight() - font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                // Red text drawn over the black offset copies gives an outlined banner.
                g.setColor(0xff2020);
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, (getHeight() - font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
					break;
				}
            case 5: // Показ рекордов
				{
                drawTiledBackground(g);
                Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                msg = "Рекорды";
                g.setFont(bigFont);
                g.drawString(msg, (getWidth() - bigFont.stringWidth(msg)) >> 1, 1, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 10; ++i)
				{
                    // Rows fade in red by rank: rank 1 gets (10 * 25 + 5) = 255 and rank 10 gets
                    // 30.
                    g.setColor(((10 - i) * 25 + 5) << 16);
                    // Rank numbers end at x = 25, names start at 28, and scores end 25 pixels from
                    // the right edge.
                    g.drawString((i + 1) + ".", 25, 20 + i * 20, Graphics.TOP | Graphics.RIGHT);
                    g.drawString((String)playerNames.elementAt(i), 28, 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Integer.toString(scores[i]), getWidth() - 25, 20 + i * 20, Graphics.TOP | Graphics.RIGHT);
                }

                break;
				}
            case 6: // Настройки
				{
                int y = 20;
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                drawTiledBackground(g);
                g.drawString("Назад", 13, y, Graphics.TOP | Graphics.LEFT);
                y += 20;
                if ((options & 1) == 1) msg = "Вибрация: включена";
                else msg = "Вибрация: выключена";
                g.drawString(msg, 13, y, Graphics.TOP | Graphics.LEFT);
                y += 20;

                // Volume 0 is shown as off rather than as a number.
                if (soundVolume > 0)
                    msg = "Звук: " + soundVolume;
                else
                    msg = "Звук: выключен";

                g.drawString(msg, 13, y, Graphics.TOP | Graphics.LEFT);
                y += 20;
                if ((options & 4) == 4) msg = "Подсветка: включена";
                    else msg = "Подсветка: выключена";
                g.drawString(msg, 13, y, Graphics.TOP | Graphics.LEFT);
                y += 20;
                if ((options & 8) == 8) msg = "Вращение: против часовой";
                    else msg = "Вращение: по часовой";
                g.drawString(msg, 13, y, Graphics.TOP | Graphics.LEFT);
                y += 20;

                msg = "Летнее время: ";
                // Positive offsets get an explicit plus sign; zero and negative values print as
                // they are.
                if (timeOffset > 0) msg += "+" + timeOffset;
                    else msg += Integer.toString(timeOffset);

                g.drawString(msg, 13, y, Graphics.TOP | Graphics.LEFT);

                y = 23 + menuIndex * 20;
                g.drawRegion(blockImage, iconFrame * 11, 0, 11, 11, 0, 1, y,
                             Graphics.TOP | Graphics.LEFT);
					break;
				}
            case 7: // About
				{
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(font);
                g.setColor(0x7c7c7c);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Lines are stacked one font height apart and centered; the credits image is
                // centered in the space left below them.
                int textY = 10;
                int nextStringOffset = font.getHeight();
                g.setColor(0x90);
                msg = "Mobile Tetris v1.0";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                msg = "(c) Example Studio";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                msg = "code: Ivan Petrov";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                msg = "gfx: Anna Smirnova";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                msg = "mailto: dev@studio.example";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                msg = "www.studio.example";
                g.drawString(msg, (getWidth() - font.stringWidth(msg)) >> 1, textY, Graphics.TOP | Graphics.LEFT);
                textY += nextStringOffset;
                g.drawImage(creditsImage,
                            (getWidth() - creditsImage.getWidth()) >> 1,
                            textY + ((getHeight() - textY - creditsImage.getHeight()) >> 1),
                            Graphics.TOP | Graphics.LEFT);
					break;
				}
            case 8: // Помощь
                drawTiledBackground(g);
                // The pager draws the help text at its current scroll position over the tiles.
                helpScreen.render(g);
					break;
            case 9: // Ввод имени игрока
				{
                drawTiledBackground(g);
                Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                msg = "Рекорды";
                g.setFont(bigFont);
                g.drawString(msg, (getWidth() - bigFont.stringWidth(msg)) >> 1,
                             1, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 10; ++i)
				{
                    g.setColor(((10 - i) * 25 + 5) << 16);
                    g.drawString((i + 1) + ".",
                                 25, 20 + i * 20, Graphics.TOP | Graphics.RIGHT);
                    // The row being edited shows nameBuffer instead of the stored name.
                    if (i != newRecordIndex)
                        g.drawString((String)playerNames.elementAt(i), 28, 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    else
					{
                        // That row is green and fades by rank: (10 - i) * 12 + 5 gives 125 at rank
                        // 1.
                        g.setColor(((10 - i) * 12 + 5) << 8);
                        g.drawString(nameBuffer.toString(), 28, 20 + i * 20, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString(Integer.toString(scores[i]), getWidth() - 25, 20 + i * 20, Graphics.TOP | Graphics.RIGHT);
                }

                g.setColor(0x90);

                // The cursor box starts after the width of the characters before cursorPos and is
                // as wide as the character under it.
                int margin = bigFont.stringWidth(nameBuffer.toString().substring(0, cursorPos));
                int cursorWidth = bigFont.charWidth(nameBuffer.charAt(cursorPos));
                g.drawRect(28 + margin, 20 + (newRecordIndex) * 20, cursorWidth, 18);
					break;
				}
        }
    }

    // Нотификация на клавишу повторения
    protected final void keyRepeated(int keyCode)
	{
        // During play, in the options and in name entry a held key acts as repeated presses; other
        // screens ignore repeats.
        switch (screenState)
		{
            case 2:
			case 6:
			case 9:
                keyPressed(keyCode); // Вызываем нотификацию нажатия ключа повторно
                break;
        }
    }


	/**
	 * Handles the two soft keys for play and pause.
	 */
	final void handleSoftKey(int gameAction)
	{
		// Обработка софт кнопок
		switch (gameAction)
		{
			// -6 toggles between play and pause; resuming starts a new game thread, because the
			// previous one left its loop once the state stopped being 2.
			case -6: // Left softkey
				if (screenState == 2) screenState = 3;
				else { screenState = 2; gameThread = new Thread(this); gameThread.start(); }
				repaint();
				break;

			// -7 returns to the main menu with the cursor on continue; the game thread stops at
			// its next state check, and hasSavedGame stays set so the game can be resumed.
			case -7: // Right softkey
				screenState = 1;
				menuSelection = 0;
				repaint();
				break;
		}
	}
    // Нотификация на нажатие клавиши
    protected final synchronized void keyPressed(int keyCode)
	{
        int gameAction;

        try
		{
            // getGameAction throws IllegalArgumentException for codes that are not valid keys; the
            // raw code is used then.
            gameAction = getGameAction(keyCode);
        } catch (Exception exc)
		{
            gameAction = keyCode;
        }

        // Keys with no game action also fall back to the raw code, so the -6, -7 and -8 cases
        // below see raw soft key codes.
        if (gameAction == 0) gameAction = keyCode;

        switch (screenState) {
            // Any key leaves the splash.
            case 0: // Показ інтрольного екрана
                screenState = 1;
                repaint();
                break;

            case 1: // Головное меню
                switch (gameAction) {
                    case -7: // Right softkey
                    case -6: // Left softkey
                    case Canvas.FIRE:

                        switch (menuSelection)
						{
                            // Продолжить игру
                            case 0:
                                // Continue works only with a game to resume; otherwise the press
                                // does nothing.
                                if (hasSavedGame)
								{
                                    screenState = 2; gameThread = new Thread(this); gameThread.start();
                                }
                                break;
                            case 3:
                                // Начать новую игру
                                Runtime.getRuntime().gc(); // Сборщик мусора
                                // Marks the game as resumable before it starts, so leaving through
                                // the menu keeps it.
                                hasSavedGame = true;
                                startNewGame();
                                screenState = 2;
                                gameThread = new Thread(this);
                                gameThread.start();
                                break;

                                // Вывод рекордов
                            case 4:
                                screenState = 5; break;
                                // Изменение options
                            case 5:
                                screenState = 6; break;
                                // Помощь
                            case 6:
                                // Help always opens at the top of its text.
                                helpScreen.scrollToTop();
                                screenState = 8; break;
                                // Выход
                            case 7:
                                // Records, options and the game are written to storage only here,
                                // on exit from the menu.
                                saveRecords(); // Записываем рекорды
                                // Сохраняем игру, если она не окончена
                                if (hasSavedGame) saveGame();
                                else {
                                    // With no game to resume the game store is removed, so the
                                    // next launch finds no game.
                                    try { RecordStore.deleteRecordStore("Stakan"); } catch (Exception exc) {}
                                }
                                /* Завершаем работу приложения*/
                                midlet.exitApp();
                                break;

                            case 8: // Об Авторах
                                screenState = 7; break;
                        }
                        repaint();
                        break;


                    case Canvas.UP:
                    case Canvas.DOWN: // Прокрутка меню

                        if (gameAction == Canvas.DOWN) ++menuSelection;
                        else --menuSelection;

                        if (menuSelection < 0) menuSelection = 0;
                        if (menuSelection > 8) menuSelection = 8;
                        repaint();
                        break;

                    case Canvas.LEFT:
                    case Canvas.RIGHT: // Изменение скорости и заполненности
                        switch (menuSelection)
						{
                            case 1: // Скорость
                                if (gameAction == Canvas.LEFT) --startLevel;
                                else ++startLevel;
                                // Each adjustment advances the cursor animation by one frame,
                                // cycling 0..11.
                                ++iconFrame;
                                if (iconFrame > 11) iconFrame -= 12;
                                // Start level stays within 1..10, and filling within 0..80 in
                                // steps of 10.
                                if (startLevel < 1) startLevel = 1;
                                if (startLevel > 10) startLevel = 10;
                                repaint();
                                break;
                            case 2: // Заполненность
                                if (gameAction == Canvas.LEFT) fillPercent -= 10;
                                else fillPercent += 10;
                                ++iconFrame;
                                if (iconFrame > 11) iconFrame -= 12;
                                if (fillPercent < 0) fillPercent = 0;
                                if (fillPercent > 80) fillPercent = 80;
                                repaint();
                                break;
                        }
                        break;
                }
                break;

            case 2: // Игра активна
                // Soft keys are handled first; the game-action switch below still runs for the
                // same key.
                handleSoftKey(gameAction);
                switch (gameAction)
				{
                    case Canvas.UP:
                    case Canvas.FIRE: // Поворот
                        rotatePiece();
                        repaint();
                        break;

                    case Canvas.LEFT:
                        movePieceX(-1);
                        repaint();
                        break;

                    case Canvas.RIGHT:
                        movePieceX(1);
                        repaint();
                        break;

                    case Canvas.DOWN:
                        // Fast drop: the shorter delay lasts until run lands the piece and resets
                        // frameDelay to baseDelay.
                        frameDelay = 70;
                        break;
                }
                break;

            case 3: // Пауза
                handleSoftKey(gameAction);
                break;
            case 4: // Конец игры
                // The star key keeps the game-over screen; other keys go to name entry when the
                // score ranked, otherwise to the menu.
                if (keyCode != KEY_STAR)
				{
                    if (newRecordIndex != -1) screenState = 9;
                    else screenState = 1;
                }
                repaint();
                break;
            case 5: // Показ рекордов
                // Star resets the table to defaults in memory only; it reaches storage on exit.
                if (keyCode == KEY_STAR)
				{
                    playerNames.removeAllElements();
                    resetRecords();
                }
                else screenState = 1;
                repaint();
                break;
            case 6: // Опции

                // The volume line is handled before the general switch; LEFT and RIGHT then reach
                // the menuIndex switch below, which has no case for 2.
                if (menuIndex == 2) {
                switch (gameAction)
				{
                    case Canvas.LEFT:
                    case Canvas.RIGHT:

                        if (gameAction == Canvas.LEFT) {
                            --soundVolume;
                            // Reaching 0 stops the music instead of setting a zero volume.
                            if (soundVolume <= 0) {
                                if (musicPlayer != null) try {musicPlayer.stop(); } catch (MediaException m) {}
                                soundVolume = 0;
                            }
                            else updateVolume();
                        }
                        else {
                            ++soundVolume;
                            if (soundVolume > 100) soundVolume = 100;
                            updateVolume();
                            // Stepping from 0 to 1 restarts the music that was stopped at 0.
                            if (soundVolume == 1 && musicPlayer != null) try {musicPlayer.start(); } catch (MediaException m) {}
                        }
                        repaint();
                        break;
                }
                }

                switch (gameAction) {
                    case -7:
                    case -6:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.FIRE:


                        switch (menuIndex) {
                            case 0: screenState = 1; break;
                            case 1: options ^= 1; break;
                            case 3: options ^= 4; break;
                            case 4: options ^= 8; break;
                            case 5:
                                switch (gameAction) {
                                    // Only LEFT and RIGHT change the clock offset; FIRE and the
                                    // soft keys leave it as it is.
                                    case Canvas.LEFT: --timeOffset; break;
                                    case Canvas.RIGHT: ++timeOffset; break;
                                }
                                break;
                        }
                        repaint();
                        break;


                    case Canvas.UP:
                    case Canvas.DOWN:
                        if (gameAction == Canvas.DOWN) ++menuIndex;
                        else --menuIndex;
                        if (menuIndex < 0) menuIndex = 0;
                        if (menuIndex > 5) menuIndex = 5;
                        repaint();
                        break;
                }
                break;
            case 7: // About
                // Any key on the credits screen returns to the splash, not to the menu.
                screenState = 0; // Возврат на заставку
                repaint();
                break;

            case 8: // Помощь
                switch (gameAction)
				{
                    case Canvas.UP:
                        helpScreen.scrollUp(); break;
                    case Canvas.DOWN:
                        helpScreen.scrollDown(); break;
                    // Any other key leaves help for the menu.
                    default:
                        screenState = 1; break;
                }
                repaint();
                break;

            case 9: // Ввод имени пользователя

                switch (gameAction)
				{
                    // Blanks the character under the cursor with a space and steps back, stopping
                    // at 0.
                    case -8: // Стереть
                        nameBuffer.setCharAt(cursorPos, ' ');
                        --cursorPos;
                        if (cursorPos < 0) cursorPos = 0;
                        break;

                    case -7: // OK.
                    case -6:
                    case Canvas.FIRE:
                        // Stores the typed name at the new rank and shows the table; nothing
                        // reaches storage until exit.
                        playerNames.setElementAt(nameBuffer.toString(), newRecordIndex);
                        screenState = 5;
                        break;
                }

                // Runs after the first switch; movement keys are handled only here.
                switch (gameAction)
				{
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        if (gameAction == Canvas.LEFT) --cursorPos;
                        else ++cursorPos;

                        if (cursorPos < 0) cursorPos = 0;
                        // Positions 0..4 match the five characters of nameBuffer.
                        if (cursorPos > 5 - 1) cursorPos = 5 - 1;
                        break;

                    case Canvas.DOWN:
                    case Canvas.UP:
                        char cur = nameBuffer.charAt(cursorPos);
                        int i;
						boolean searchFound = false;
						// Find current character in charset
                        for (i = 0; !searchFound && i < charset.length(); ++i)
                            if (cur == charset.charAt(i)) searchFound = true;
                        // The search loop increments i once more after the match, so --i recovers
                        // the match; a character not in charset, such as a space, restarts at
                        // index 0.
                        if (searchFound) --i; else i = 0;
                        // UP steps back and DOWN steps forward through charset, clamped at both
                        // ends instead of wrapping; e.g. 'A' at index 36 becomes 'B' on DOWN.
                        if (gameAction == Canvas.UP) --i; else ++i;
                        if (i < 0) i = 0;
                        if (i > charset.length() - 1) i = charset.length() - 1;
                        nameBuffer.setCharAt(cursorPos, charset.charAt(i));
                        break;
                }

                repaint();
                break;
        }
    }

    // Рассчитать очки
    private int linePoints(int rows)
	{
        // Points for one landing: 1 with no rows cleared, otherwise 5 doubled once per row, so 1
        // row gives 10, 2 give 20, 3 give 40 and 4 give 80.
        int result = 1;

        if (rows > 0) result = 5;
        for (; rows > 0; --rows) result <<= 1;

        return result;
    }

    // Обновить громкость
    private void updateVolume()
	{
        if (musicPlayer != null) {
            // VolumeControl is optional, so a player that has none keeps its volume.
            VolumeControl  vol = (VolumeControl)musicPlayer.getControl("VolumeControl");
            if (vol != null) vol.setLevel(soundVolume);
        }
    }

    // Метод для многопоточности
    public final void run()
	{
        int deltaRows; // Дельта R
        int currentState;

        // This thread draws settled blocks into frameBuffer; paint only copies that image.
        Graphics g = frameBuffer.getGraphics();
        // screenState is read under the lock each cycle; the loop ends when play is left or when
        // another thread has replaced gameThread.
        synchronized (this) { currentState = screenState; }

        while (currentState == 2 && gameThread == Thread.currentThread())
		{
			// Фигура не может опуститься ниже
            if (!tryMoveDown())
			{
                // Landing resets a fast drop to the level delay; a delay pushed below 70 by
                // cleared rows is set to 100.
                frameDelay = baseDelay;
                if (frameDelay < 70) frameDelay = 100;
				// Поставить фигуру
                placePiece();
                // The piece is settled before clearing, so any rows it completes are removed.
                deltaRows = clearFullRows();

                // Cleared rows move cells, so the whole picture is rebuilt from backBuffer;
                // otherwise the new cells are simply drawn on top.
                synchronized(this)
				{
					// Если линии убраны, перерисовать фон
                    if (deltaRows > 0) g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Рисуем доску
					drawBoard(g);

                    // Начисление очков и смена уровня
                    score += linePoints(deltaRows);
                    // The level rises when the score passes 500 per level gained since the start;
                    // e.g. from start level 1 the score reaches level 2 above 500 and level 3
                    // above 1000. The delay then resets to 300 - 10 * (level - 1).
                    if (score > 500 * (level - startLevel + 1)) {
                        ++level;
                        baseDelay = 300 - 10 * (level - 1);
                    }
                    else baseDelay -= deltaRows;

                }

                // Генерация новой фигуры
                pieceX = boardWidth / 2; pieceY = boardHeight - 2;
                // The queued preview becomes the current piece, and a new random preview of type
                // 1..7 is drawn.
                int newType = (random.nextInt() % 7);
                if (newType < 0) newType = -newType;

                pieceType = nextPieceType;
                fillPieceShape(pieceShape, nextPieceType, nextPieceColor);
                nextPieceType = newType + 1;
                nextPieceColor = randomColor(random.nextInt());
                fillPieceShape(nextPieceShape, nextPieceType, nextPieceColor);

                // A spawn that already overlaps ends the game: state 4, no resumable game, and the
                // score enters the table; the loop exits at its next state read.
                if (!isPieceValid())
				{
                    synchronized (this)
					{
                        screenState = 4; hasSavedGame = false;
                        insertRecord();
                        // Vibrates for 500 ms when option bit 1 is set.
                        if ((options & 1) == 1)
						{
                            Display.getDisplay(midlet).vibrate(500);
                        }
                    }
                }
            }
            // Repaints every cycle so each drop appears on screen.
            repaint();

            // A new frameDelay from a key press takes effect on the next sleep; an interrupt only
            // cuts this one short.
            try {Thread.sleep(frameDelay); } catch (InterruptedException exc) {}

            synchronized(this) { currentState = screenState; }
        }
        // Clears the thread reference only if no newer thread has taken over.
        synchronized(this) { if (gameThread == Thread.currentThread()) gameThread = null; }
    }
}
