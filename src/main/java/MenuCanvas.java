/*
 * Full-screen menu that draws its strings centred on a black background, highlights one of them,
 * and reports the chosen index to its SandCanvas owner when fire is pressed. The first paint tries
 * a large, then medium, then small bold font until the block of items fits the screen, and caches
 * that layout. keyPressed moves the selection with wraparound and repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {

    private String[] items;
    private int itemCount;
    private int selected;
    private boolean layoutDone;
    private int totalHeight;
    private int startY;
    private int centerX;
    private int itemsAdded;
    private int maxWidth;
    private int lineHeight;
    private int gap;
    private Font font;

    SandCanvas owner;

    MenuCanvas(int maxItems) {
        items = new String[maxItems];
        // itemCount is the array capacity, not the number added; paint and layout walk every slot,
        // so exactly maxItems strings must be added before the menu is shown.
        itemCount = maxItems;
        itemsAdded = 0;
        layoutDone = false;
        setFullScreenMode(true);
    }

    public final int addItem(String item) {
        items[itemsAdded] = new String(item);
        itemsAdded++;
        return itemsAdded - 1;
    }

    protected final void paint(Graphics g) {
        if (!layoutDone) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            layout(f);
            if (totalHeight > getHeight() || maxWidth > getWidth()) {
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                layout(f);
                if (totalHeight > getHeight() || maxWidth > getWidth()) {
                    f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    layout(f);
                }
            }
            // Centres the block vertically; with 3 items of height 15 and a gap of 5, totalHeight
            // is 3*15+2*5 = 55, so on a 200-pixel screen startY is (200-55)/2 = 72.
            startY = (getHeight() - totalHeight) / 2;
            centerX = getWidth() / 2;
            font = f;
            layoutDone = true;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(16777215);
        int x = centerX;
        int y = startY;
        for (int i = 0; i < itemCount; i++) {
            if (i == selected) {
                g.setColor(16764057);
                // The highlight box spans the widest item plus one gap on each side, so every row
                // gets a box of the same size as the selection moves.
                int left = (getWidth() - maxWidth) / 2;
                g.fillRect(
                    left - gap,
                    y - 2,
                    maxWidth + (gap << 1),
                    lineHeight + 4);
                g.setColor(16750950);
                g.drawRect(
                    left - gap,
                    y - 2,
                    maxWidth + (gap << 1),
                    lineHeight + 4);
                g.setColor(16777215);
            }
            g.drawString(items[i], x, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight + gap;
        }
    }

    private void layout(Font font) {
        lineHeight = font.getHeight();
        // The gap is a third of the line height, integer-divided, so a 16-pixel font gives a gap
        // of 5.
        gap = lineHeight / 3;
        int totalHeight = itemCount * lineHeight + (itemCount - 1) * gap;
        int maxWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            int w = font.stringWidth(items[i]);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        this.totalHeight = totalHeight;
        this.maxWidth = maxWidth;
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == Canvas.UP) {
            if (selected > 0) {
                selected--;
            } else {
                // Up from the first item wraps to the last, and down from the last wraps to the
                // first.
                selected = itemCount - 1;
            }
            repaint();
        } else if (action == Canvas.DOWN) {
            if (selected < itemCount - 1) {
                selected++;
            } else {
                selected = 0;
            }
            repaint();
        } else if (action == Canvas.FIRE) {
            // Fire passes the selected index, which follows the order in which items were added.
            if (owner != null) {
                owner.menuAction(selected);
            }
        }
    }

}
