/*
 * Runs a path-following round on a 6 by 6 grid. nextRound carves a random path from the top row
 * toward the bottom row that never runs alongside itself, mirrors it about half the time, records
 * its move digits as the expected input, and sets par and a time limit that shrinks each round.
 * paintPreview and paintJudged show the path with a diagonal grow-in driven by a time value.
 * paintRound shows the cursor, the visited cells and, after a wrong answer, the path. advance
 * passes newly typed digits to applyKey, which moves the cursor and marks cells visited.
 */
import javax.microedition.lcdui.Graphics;

public final class MazeScreen extends GamePanel {

    public static final int[] gameImageIds   = new int[]{-1};
    private int pathBit                        = 1;
    private int visitedBit                     = 2;
    private int blockedBit                     = 4;
    /**
     * Indexed [row][col]; the pathBit, visitedBit and blockedBit flags are ORed in and only
     * cleared by clearBoard.
     */
    private int[][] cells                      = new int[6][6];
    private int cellWidth;
    private int cellHeight;
    private int cursorCol;
    private int cursorRow;
    /**
     * Board top-left in screen pixels, set by computeLayout; these fields are separate from the
     * parent's originX and originY.
     */
    private int originX;
    private int originY;
    /**
     * Scratch list for pickNextCell, which stores at most three free directions here.
     */
    public int[] candidates                    = new int[4];
    /**
     * The part of input already applied to the cursor.
     */
    private String typedText;
    private int headerHeight;
    /**
     * One timer per move key, in the order 2, 4, 6, 8. applyKey restarts a timer at 250, and
     * advance counts it down by delta while it is positive.
     */
    private int[] moveTimers                   = new int[4];
    /**
     * Indexed by move digit; pickNextCell sets only slots 4, 6 and 8.
     */
    private boolean[] blocked                  = new boolean[9];
    private int roundCount;
    private boolean hintsOn;
    private int fadeTime;

    
    public MazeScreen(DCHead dc) {
        super(dc);
    }

    
    public final void setup() {
        DCHead.imageCount = gameImageIds.length;
        imageIds = gameImageIds;
        clearOnStart = true;
        countdown = true;
        showBar = true;
        duration = 800;  
        maxTime = 1112;
        roundCount = 0;
    }

    
    /**
     * Cells are at most 4:3 wide and never taller than wide, then rounded down to even sizes.
     * Example: areaWidth 240, areaHeight 300 and super.originY 20 give 40 by 46, which is clamped to
     * 40 by 40.
     */
    private void computeLayout() {
        // super.originY is the parent's field and serves as the header height.
        headerHeight = super.originY;
        cellWidth = (areaWidth / 6);
        
        cellHeight = (areaHeight - headerHeight) / 6;
        
        if ((3 * cellWidth) > (4 * cellHeight)) {
            cellWidth = (4 * cellHeight / 3);
        }
        
        if (cellHeight > cellWidth) {
            cellHeight = cellWidth;
        }
        
        // Clearing the low bit rounds each size down to even, for example 47 to 46.
        cellWidth &= ~0x01;
        cellHeight &= ~0x01;
        // The +1 rounds the horizontal centring up. The board is centred in the area below the
        // header, then pushed 4 pixels further down.
        originX = ((areaWidth + 1 - (6 * cellWidth)) >> 1);
        originX += super.originX;
        originY = ((areaHeight - headerHeight) - (6 * cellHeight)) >> 1;
        originY += (super.originY + 4);
    }

    
    public final void advance(int delta, int frameTime) {
        
        // While fadeTime is not negative, progress is pinned at 200 on every update.
        if ((state == 12) && (progress <= 200) && (fadeTime >= 0)) {
            progress = 200;
            // fadeTime starts at 1112 each round, and paintJudged passes it as the board's time.
            // As it falls, cells shrink away starting from the bottom-right corner.
            fadeTime -= frameTime;
        }
        
        if ((state == 11) || (state == 9)) {
            // Timers run only in states 9 and 11.
            for (int dir = 0; dir < moveTimers.length; dir++) {
                if (moveTimers[dir] > 0) {
                    moveTimers[dir] -= delta;
                }
            }
            
            // Apply only the keys typed since the last update
            String newText;
            // typedText is set by nextRound. If input gets shorter, nothing is applied here.
            if ((newText = input).length() > typedText.length()) {
                int oldLen = typedText.length();
                int newLen = newText.length();
                typedText = newText;
                char[] keys = typedText.toCharArray();
                // Each new character is applied in order, so several keys typed between updates
                // still move the cursor one step at a time.
                for (int i = oldLen; i < newLen; i++) {
                    applyKey(keys[i]);
                }
            }
        }
    }

    
    /**
     * Digits 2, 4, 6 and 8 move the cursor up, left, right and down; other characters do not move
     * it. Clamping to 0..5 means a move into an edge only re-marks the current cell as visited.
     */
    private void applyKey(char key) {
        switch (key) {
            case '2': { 
                moveTimers[0] = 250; 
                cursorRow--; 
                break; 
            }
            case '4': { 
                moveTimers[1] = 250; 
                cursorCol--; 
                break; 
            }
            case '6': { 
                moveTimers[2] = 250; 
                cursorCol++; 
                break; 
            }
            case '8': { 
                moveTimers[3] = 250; 
                cursorRow++; 
                break; 
            }
		default:
			break;
        }
        
        if (cursorCol < 0) cursorCol = 0;
        if (cursorCol > 5) cursorCol = 5;
        if (cursorRow < 0) cursorRow = 0;
        if (cursorRow > 5) cursorRow = 5;
        
        cells[cursorRow][cursorCol] |= visitedBit;
    }

    
    public final void nextRound() {
        expected = "";
        clearBoard();
        // roundCount counts rounds already started, so the weighted walk with forced turns begins
        // on the fourth round.
        generatePath(roundCount >= 3);
        
        if (GameUtil.nextInt(100) > 50) {
            transpose();
        }
        cells[cursorRow][cursorCol] |= visitedBit;
        
        typedText = "";
        hintsOn = false;
        // 1112 is the time at which paintBoard draws even the farthest cell, (5,5), at full size.
        fadeTime = 1112;
        
        computeLayout();
        
        for (int i = 0; i < moveTimers.length; i++) {
            moveTimers[i] = 0;
        }
        // Example: with a table value of 5000, the third round (roundCount 2 at this point) gets
        // 4800; the limit never drops below 1000.
        timeLimit = Tables.timeLimits[DCHead.screenOrder[DCHead.selectedSlot]];
        timeLimit -= (100 * roundCount); 
        if (timeLimit < 1000) {
            timeLimit = 1000;
        }
        roundCount++;
    }

    
    public final void onJudged(boolean correct) {
        // Path hints in paintRound are on only when this is called with false.
        hintsOn = !correct;
    }

    public final void paintJudged(Graphics g) {
        paintBoard(g, fadeTime);
    }
    
    public final void paintPreview(Graphics g) {
        paintBoard(g, previewTime);
    }

    /**
     * Unlike paintRound, this draws the path itself and no visited cells, and the cursor colour
     * wins over the path colour.
     */
    private void paintBoard(Graphics g, int scaledTime) {
        
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                
                // Cells grow in diagonally from the top-left corner as time advances
                int scale;
                // At time 1112, cell (5,5) gets (1112 - 600) >> 1 = 256, full size. At time 512,
                // cell (0,0) is full while cell (5,5) goes negative and is clamped to 0, so it is
                // not drawn.
                if ((scale = ((scaledTime - (60 * (row + col))) >> 1)) > 256) {
                    scale = 256;
                }
                if (scale < 0) scale = 0;
                
                int color = 6863584;
                if ((cells[row][col] & pathBit) != 0) {
                    color = 1856621;
                }
                if ((col == cursorCol) && (row == cursorRow)) {
                    color = 16529667;
                }
                
                fillCell(g, originX + (col * cellWidth), originY + (row * cellHeight), scale, color);
            }
        }
    }

    
    public final void paintOverlay(Graphics g) {
    }

    
    public final void paintRound(Graphics g) {
        
        // Nothing is drawn in state 10.
        if (state == 10) {
            return;
        }
        
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                
                // Colour priority: cursor, then visited cells, then path hints, then the plain
                // cell colour.
                int color = 6863584;
                if ((col == cursorCol) && (row == cursorRow)) {
                    color = 16529667;
                } else if ((cells[row][col] & visitedBit) != 0) {
                    color = 1856621;
                } else if (hintsOn && ((cells[row][col] & pathBit) != 0)) {
                    color = 1884188;
                }
                
                fillCell(g, originX + (col * cellWidth), originY + (row * cellHeight), 256, color);
            }
        }
    }

    
    // Mirrors the board along its diagonal and swaps the matching move keys (2<->4, 6<->8)
    private void transpose() {
        // The loop swaps each pair above the diagonal once. A path that ran from the top row to
        // the bottom row then runs from the left column to the right column.
        int tmp = cursorCol;
        cursorCol = cursorRow;
        cursorRow = tmp;
        for (int i = 0; i < 6; i++) {
            for (int j = i; j < 6; j++) {
                tmp = cells[i][j];
                cells[i][j] = cells[j][i];
                cells[j][i] = tmp;
            }
        }
        // 'T' is a placeholder for a three-step swap. nextRound fills expected with move digits only,
        // so the placeholder never collides.
        expected = expected.replace('2', 'T');
        expected = expected.replace('4', '2');
        expected = expected.replace('T', '4');
        expected = expected.replace('6', 'T');
        expected = expected.replace('8', '6');
        expected = expected.replace('T', '8');
    }

    
    private void clearBoard() {
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                cells[y][x] = 0;
            }
        }
    }

    
    /**
     * Returns a move digit from 4, 6 and 8 that leads to an unblocked cell, or -1 when all three
     * are blocked. Up (2) is never offered, so the walk never climbs.
     */
    private int pickNextCell(int col, int row, int dir, boolean continueDir, boolean mustTurn) {
        
        blocked[8] = isBlocked(col, row + 1);
        blocked[4] = isBlocked(col - 1, row);
        blocked[6] = isBlocked(col + 1, row);
        
        if (continueDir && !blocked[dir]) {
            return dir;
        }
        
        int count = 0;
        for (int direction = 4; direction < 9; direction += 2) {
            if (!blocked[direction]) {
                candidates[count] = direction;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        
        // With mustTurn, landing on the current direction moves on to the next candidate. Example:
        // with candidates {4, 8}, dir 8 and index 1, the first pick is 8 and the second is 4. With
        // a single candidate the direction cannot change.
        int index = GameUtil.nextInt(1000) >> 2;
        int next = candidates[index % count];
        
        if (mustTurn) {
            if (next == dir) {
                index++;
            }
            next = candidates[index % count];
        }
        
        return next;
    }

    
    private boolean isBlocked(int col, int row) {
        // Cells off the grid count as blocked, so the walk stays on the board.
        if (col > 5) return true;
        if (row > 5) return true;
        if (col < 0) return true;
        if (row < 0) return true;
        if ((cells[row][col] & blockedBit) != 0) return true;
        return false;
    }

    
    private void markBlocked(int col, int row) {
        // Off-grid neighbours are skipped, so edge cells can be marked without range errors.
        if (col > 5) return;
        if (row > 5) return;
        if (col < 0) return;
        if (row < 0) return;
        cells[row][col] |= blockedBit;
    }

    
    private void markNeighbors(int col, int row) {
        markBlocked(col + 1, row);
        markBlocked(col - 1, row);
        markBlocked(col, row + 1);
        markBlocked(col, row - 1);
    }

    
    /**
     * Walks from a random top-row cell, starting downward, until it reaches row 5. expected collects
     * the move digits.
     */
    private void generatePath(boolean useWeighting) {
        int col = GameUtil.nextInt(6);
        int row = 0;
        
        cursorCol = col;
        cursorRow = 0;
        
        int turnCount = 0;
        int dir = 8;
        int dirCount = 0;
        
        while (dir > 0) {
            
            // Setting blockedBit as well keeps later steps from re-entering a path cell.
            cells[row][col] |= (pathBit | blockedBit);
            
            // The walk stops before picking a move on row 5, so the last cell adds no digit.
            if (row == 5) {
                break;
            }
            
            int lastDir = dir;
            // bit 1: keep the current direction if possible, bit 2: force a turn
            int flags = 0;
            
            // With weighting, the walk keeps its direction with a 50% chance on the first check
            // and 30% on the next, and forces a turn after that. Without weighting, it keeps
            // direction for two checks, with an 80% chance on the third, then chooses freely.
            if (useWeighting) {
                
                if (dirCount == 0) {
                    flags = GameUtil.nextInt(100) < 50 ? 1 : 0;
                } else if (dirCount == 1) {
                    flags = GameUtil.nextInt(100) < 30 ? 1 : 0;
                } else {
                    flags = 2;
                }
            } else {
                
                if (dirCount < 2) {
                    flags = 1;
                } else if (dirCount == 2) {
                    flags = GameUtil.nextInt(100) < 80 ? 1 : 0;
                }
            }
            
            // dirCount is reset to -1 so the increment below makes it 0 after a turn. A result of
            // -1 also counts as a turn, adds no digit, and ends the loop because dir > 0 fails.
            dir = pickNextCell(col, row, lastDir, (flags & 0x01) != 0, (flags & 0x02) != 0);
            if (lastDir != dir) {
                dirCount = -1;
                turnCount++;
            }
            
            
            // Blocking the current cell's neighbours after choosing the move keeps any later step
            // out of cells next to earlier path cells. As a result, path cells touch only their
            // direct predecessor and successor.
            markNeighbors(col, row);
            
            switch (dir) {
                case 2: { 
                    row--;
                    expected += "2";
                    break; 
                }
                case 4: { 
                    col--;
                    expected += "4";
                    break; 
                }
                case 6: { 
                    col++;
                    expected += "6";
                    break; 
                }
                case 8: { 
                    row++;
                    expected += "8";
                    break; 
                }
            }
            
            dirCount++;
        }
        
        
        // Example: a path with 2 turns gets par (2 * 3) + 2 = 8.
        par = (turnCount * 3) + 2;
    }

    
    private void fillCell(Graphics g, int x, int y, int scale, int color) {
        // Example: with cellWidth 40 and scale 128, the width is 20 and the cell is inset 10
        // pixels. A width of 5 or less draws nothing, and the height always stays full.
        int dw = (cellWidth * scale) >> 8;
        int dx = x + ((cellWidth - dw) >> 1);
        if (dw > 5) { 
            g.setColor(color);
            g.fillRect(dx, y, dw - 1, cellHeight - 1);
        }
    }

    
    /**
     * Accepts a move key only while the move keeps the cursor on the grid, judged by the digit
     * from keyDigit; any other key is refused.
     */
    public final boolean acceptKey(String keyName) {
        int key = keyDigit(keyName);
        if (key == 2) {
            return cursorRow > 0;
        } else if (key == 4) {
            return cursorCol > 0;
        } else if (key == 6) {
            return cursorCol < 5;
        } else if (key == 8) {
            return cursorRow < 5;
        }
        return false;
    }
}
