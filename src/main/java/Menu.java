import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu screen: a list of choices (type 0), a page of text (1) or a dialog box (2), with a
 * title and the two soft-key commands it shows. Events wait in tick until DCHead asks for them.
 */
public class Menu {
    public int selectedIndex;
    public int nextScreen;

    private int type, width, height, style, titleStyle;
    private String title;
    private Image titleImage;
    private String[] texts;
    private int[] kinds, actions;
    private boolean[] present, disabled;
    private int leftCode, rightCode;
    private int[] event;

    // Layout, redone before paint or a key whenever the title or the items changed.
    private boolean dirty = true;
    private String[] titleLines;
    private String[][] itemLines;
    private int[] itemTops;
    private int areaX, areaY, areaW, areaH, titleH, bodyH, viewH, scroll;

    /**
     * style bit 1 centres the lines of the items; the other bits are unused.
     */
    public final void setup(int type, int itemCount, int width, int height, int style, int nextScreen) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.style = style;
        this.nextScreen = nextScreen;
        texts = new String[itemCount];
        kinds = new int[itemCount];
        actions = new int[itemCount];
        present = new boolean[itemCount];
        disabled = new boolean[itemCount];
        // a list has Select and Back, a text page Back, a dialog Continue
        leftCode = type == 0 ? 0 : (type == 2 ? 1 : -1);
        rightCode = type == 2 ? -1 : 5;
        selectedIndex = 0;
        scroll = 0;
        event = null;
        dirty = true;
    }

    /**
     * style bit 1 centres the title; otherwise it is left-aligned like the items.
     */
    public final void setTitle(String text, Image image, int style) {
        title = text;
        titleImage = image;
        titleStyle = style;
        dirty = true;
    }

    public final void addItem(int index, int kind, String text, int action) {
        present[index] = true;
        kinds[index] = kind;
        texts[index] = text;
        actions[index] = action;
        // The selection starts on the first choosable item, which need not be index 0.
        if (!choosable(selectedIndex)) {
            for (int i = 0; i < texts.length; i++) {
                if (choosable(i)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        dirty = true;
    }

    public final void setDisabled(int index, int flag) {
        disabled[index] = flag != 0;
    }

    public final void setCursor(int commandCode, int side) {
        if (side == 0) {
            leftCode = commandCode;
        } else {
            rightCode = commandCode;
        }
    }

    public final void setSelected(int index) {
        selectedIndex = index;
        // the next layout scrolls it into view
        dirty = true;
    }

    public final void reset() {
        Strings.clearCommands();
        if (leftCode != -1) {
            Strings.showCommand(leftCode, 0);
        }
        if (rightCode != -1) {
            Strings.showCommand(rightCode, 0);
        }
        event = null;
    }

    public final void layout() {
        Font tf = GameUtil.font;
        Font bf = bodyFont();
        areaW = type == 2 ? width - 16 : width;
        int inner = areaW - 8;
        titleLines = title == null ? new String[0] : wrapText(title, tf, inner);
        titleH = titleLines.length * (tf.getHeight() + 2);
        if (titleImage != null) {
            titleH += titleImage.getHeight() + 2;
        }
        if (titleH > 0) {
            titleH += 4; // room for the rule under the title
        }
        itemLines = new String[texts.length][];
        itemTops = new int[texts.length];
        bodyH = 0;
        for (int i = 0; i < texts.length; i++) {
            itemTops[i] = bodyH;
            if (present[i] && texts[i] != null) {
                itemLines[i] = wrapText(texts[i], bf, inner);
                bodyH += itemLines[i].length * lineHeight();
            }
        }
        // A dialog box is as tall as its text, up to the screen; the other types fill the screen.
        areaH = type == 2 ? Math.min(height - 16, titleH + bodyH + 8) : height;
        areaX = (width - areaW) / 2;
        areaY = (height - areaH) / 2;
        viewH = areaH - titleH - 8;
        dirty = false;
        if (type == 0) {
            scrollBy(0);
            showSelected();
        } else {
            scroll = 0;
        }
    }

    public final void handleKey(int code, int fragment) {
        if (fragment == 3) {
            if (code == 0 && type == 0) {
                choose();
            } else {
                event = new int[]{0, code};
            }
            return;
        }
        if (fragment != 0 && fragment != 2) {
            return;
        }
        int key = Strings.mapKey(code);
        if (dirty) {
            layout();
        }
        if (type != 0) {
            if (key == '2') {
                scrollBy(-lineHeight());
            } else if (key == '8') {
                scrollBy(lineHeight());
            }
        } else if (key == '2' || key == '8') {
            int step = key == '2' ? -1 : 1;
            for (int i = selectedIndex + step; i >= 0 && i < texts.length; i += step) {
                if (choosable(i)) {
                    selectedIndex = i;
                    break;
                }
            }
            showSelected();
        } else if (key == '5' && fragment == 0) {
            // a held fire key must not run on through the next screens
            choose();
        }
    }

    public final int[] tick(int ms) {
        int[] e = event;
        event = null;
        return e;
    }

    public final void paint(Graphics g, int x, int y) {
        if (dirty) {
            layout();
        }
        int ax = x + areaX;
        int ay = y + areaY;
        if (type == 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(ax, ay, areaW, areaH);
            g.setColor(0x318000);
            g.drawRect(ax, ay, areaW - 1, areaH - 1);
        }
        boolean centre = (titleStyle & 1) != 0;
        int tx = centre ? ax + areaW / 2 : ax + 4;
        int anchor = Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT);
        int ty = ay + 4;
        if (titleImage != null) {
            g.drawImage(titleImage, tx, ty, anchor);
            ty += titleImage.getHeight() + 2;
        }
        Font tf = GameUtil.font;
        g.setFont(tf);
        g.setColor(0x000000);
        for (int i = 0; i < titleLines.length; i++) {
            g.drawString(titleLines[i], tx, ty, anchor);
            ty += tf.getHeight() + 2;
        }
        int top = ay + 4 + titleH;
        if (titleH > 0) {
            g.setColor(0x318000);
            g.drawLine(ax + 4, top - 3, ax + areaW - 5, top - 3);
        }
        centre = (style & 1) != 0;
        tx = centre ? ax + areaW / 2 : ax + 4;
        anchor = Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(ax, top, areaW, viewH);
        g.setFont(bodyFont());
        int lh = lineHeight();
        for (int i = 0; i < itemLines.length; i++) {
            if (itemLines[i] == null) {
                continue;
            }
            int iy = top - scroll + itemTops[i];
            if (type == 0 && i == selectedIndex && choosable(i)) {
                g.setColor(0xFFFF00);
                g.fillRect(ax + 2, iy, areaW - 4, itemLines[i].length * lh);
            }
            g.setColor(disabled[i] ? 0x808080 : 0x000000);
            for (int j = 0; j < itemLines[i].length; j++) {
                g.drawString(itemLines[i][j], tx, iy + j * lh + 1, anchor);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Fills the rectangle in bands step pixels high, blending from colour1 at the top to colour2
     * at the bottom.
     */
    public static void paintBackground(Graphics g, int x, int y, int w, int h, int colour1, int colour2, int step) {
        for (int i = 0; i < h; i += step) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (colour1 >> shift) & 0xFF;
                int b = (colour2 >> shift) & 0xFF;
                c |= (a + (b - a) * i / h) << shift;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    /**
     * Breaks text at the two characters backslash and n, then at spaces to fit width; a word
     * wider than width is cut by characters. Empty segments stay as empty lines.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf("\\n", start);
            String seg = nl < 0 ? text.substring(start) : text.substring(start, nl);
            String line = "";
            int i = 0;
            while (i < seg.length()) {
                int sp = seg.indexOf(' ', i);
                if (sp < 0) {
                    sp = seg.length();
                }
                String word = seg.substring(i, sp);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                } else {
                    if (line.length() > 0) {
                        out.addElement(line);
                    }
                    while (word.length() > 1 && font.stringWidth(word) > width) {
                        int k = word.length() - 1;
                        while (k > 1 && font.stringWidth(word.substring(0, k)) > width) {
                            k--;
                        }
                        out.addElement(word.substring(0, k));
                        word = word.substring(k);
                    }
                    line = word;
                }
                i = sp + 1;
            }
            out.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private Font bodyFont() {
        return type == 0 ? GameUtil.font : GameUtil.smallFont;
    }

    private int lineHeight() {
        return bodyFont().getHeight() + 2;
    }

    private boolean choosable(int i) {
        return i >= 0 && i < texts.length && present[i] && kinds[i] == 0;
    }

    private void choose() {
        if (choosable(selectedIndex) && !disabled[selectedIndex]) {
            event = new int[]{1, actions[selectedIndex]};
        }
    }

    private void scrollBy(int d) {
        scroll = Math.max(0, Math.min(scroll + d, bodyH - viewH));
    }

    // scrolls the list so the whole selected item shows, its top first when it is taller
    private void showSelected() {
        int i = selectedIndex;
        if (choosable(i) && itemLines[i] != null) {
            int h = itemLines[i].length * lineHeight();
            if (itemTops[i] + h > scroll + viewH) {
                scroll = itemTops[i] + h - viewH;
            }
            if (itemTops[i] < scroll) {
                scroll = itemTops[i];
            }
        }
    }
}
