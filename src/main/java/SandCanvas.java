/*
 * Falling-sand simulation and drawing surface. The screen is mirrored in an int array where 0 is
 * empty, 0x00ff0000 is a drawn wall and other colours are sand; bit 24 flags a grain that is on
 * the active list. A background thread runs either sand mode (state 1), stepping active grains and
 * emitting new ones near the cursor, or draw mode (state 2), painting or erasing wall under the
 * cursor. Changes and painting synchronize on the canvas, and a dirty rectangle gathered during
 * each step limits what paint copies.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class SandCanvas extends Canvas implements Runnable {

  private int pixels[];
  private int width;
  private int height;
  private int cursorX;
  private int cursorY;
  /**
   * The top byte of each sand colour is zero, so bit 24 can mark activity without affecting
   * drawRGB, which is called here with alpha processing off.
   */
  private static int colors[] = { 0x00ffff00, 0x00ff8040, 0x00ffbc40 };
  private boolean running;
  /**
   * Head of the active grain list stepped each frame; grains that come to rest are unlinked into
   * freeGrains for reuse.
   */
  private Particle grainHead;
  private Particle freeGrains;
  /**
   * Dirty rectangle in pixels; a min greater than its max means there is nothing to repaint, and
   * paint resets it to that empty state after drawing.
   */
  private int dirtyMinX;
  private int dirtyMinY;
  private int dirtyMaxX;
  private int dirtyMaxY;
  private Random random;
  /**
   * 1 is sand mode and 2 is draw mode; the canvas starts in draw mode.
   */
  private int state;
  private boolean paused;
  private boolean drawMode;
  /**
   * Counts grains emitted; without registration, sand stops being added at 500.
   */
  private int grainCount = 0;
  private boolean registerShown = false;

  SandCanvas() {
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    pixels = new int[width * height];
    paused = true;
    grainHead = null;
    freeGrains = null;
    for (int i = 0, len = width * height; i < len; i++) {
      pixels[i] = 0;
    }
    cursorX = width / 2;
    cursorY = height / 2;
    registered = RegisterForm.isRegistered();
    random = new Random();
    state = 2;
    running = false;
    // Marking the whole screen dirty makes the first paint copy the entire array.
    dirtyMinX = 0;
    dirtyMinY = 0;
    dirtyMaxX = width - 1;
    dirtyMaxY = height - 1;
    repaint();
  }

  protected final synchronized void paint(Graphics g) {
    if (dirtyMinX <= dirtyMaxX && dirtyMinY <= dirtyMaxY) {
      // Widens the rectangle by one pixel on each side, then clamps it to the screen.
      dirtyMinX--;
      dirtyMinY--;
      dirtyMaxX++;
      dirtyMaxY++;
      if (dirtyMinX < 0) {
        dirtyMinX = 0;
      }
      if (dirtyMaxX >= width) {
        dirtyMaxX = width - 1;
      }
      if (dirtyMinY < 0) {
        dirtyMinY = 0;
      }
      if (dirtyMaxY >= height - 1) {
        dirtyMinX = 0;
        dirtyMaxY = height - 1;
      }
      // An offset of dirtyMinY*width+dirtyMinX with scan length width copies just the dirty
      // sub-rectangle to the same place on screen; on a 240-wide screen, a rectangle starting at
      // (10,20) begins at index 20*240+10 = 4810.
      g.drawRGB(pixels, dirtyMinY * width + dirtyMinX,
                width,
                dirtyMinX, dirtyMinY,
                dirtyMaxX - dirtyMinX + 1, dirtyMaxY - dirtyMinY + 1, false);
      // The cursor is drawn only in draw mode, as a smaller red box while painting and a larger
      // green box while erasing. It is never stored in pixels, so it exists only on screen.
      if (state == 2) {
        if (drawMode) {
          g.setColor(0x00ff0000);
          g.drawRect(cursorX - 1, cursorY - 1, 3, 3);
        } else {
          g.setColor(0x0000ff00);
          g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
        }
      }
      // The small grid glyph is redrawn only when the dirty area reaches the bottom-right 14-pixel
      // corner, because copying pixels there covers it.
      if (dirtyMaxX > width - 14 && dirtyMaxY > height - 14) {
        g.setColor(0x0000ff00);
        g.drawLine(width - 13, height - 12, width - 5, height - 12);
        g.drawLine(width - 13, height - 07, width - 5, height - 07);
        g.drawLine(width - 11, height - 14, width - 11, height - 05);
        g.drawLine(width - 07, height - 14, width - 07, height - 05);
      }
      // Resets the rectangle to empty, so a paint with no new changes copies nothing.
      dirtyMinX = width;
      dirtyMaxX = -1;
      dirtyMinY = height;
      dirtyMaxY = -1;
    }
  }

  /**
   * Cursor velocity per step, -1, 0 or 1 on each axis, set by key presses and cleared on release.
   */
  private int moveDy;
  private int moveDx;

  /**
   * Returns false for keys that are not directions so keyPressed can handle them; a release passes
   * 0, which stops motion on that axis.
   */
  private synchronized boolean applyKey(int keyCode, int pressed) {
    int action = getGameAction(keyCode);
    if (action == Canvas.UP) {
      moveDy = -pressed;
      return true;
    } else if (action == Canvas.DOWN) {
      moveDy = pressed;
      return true;
    } else if (action == Canvas.LEFT) {
      moveDx = -pressed;
      return true;
    } else if (action == Canvas.RIGHT) {
      moveDx = pressed;
      return true;
    }
    return false;
  }

  protected final void keyPressed(int keyCode) {
    // '#' and key code -7 open the menu, and fire switches between painting and erasing walls.
    if (keyCode == '#') {
      showMenu();
      return;
    }
    if (!applyKey(keyCode, 1)) {
      int action = getGameAction(keyCode);
      if (action == Canvas.FIRE) {
        drawMode = !drawMode;
      } else if (keyCode == -7) {
        showMenu();
      }
    }
  }

  protected final void keyReleased(int keyCode) {
    applyKey(keyCode, 0);
  }

  private void moveCursor() {
    cursorY += moveDy;
    if (cursorY < 0) {
      cursorY = 0;
    }
    if (cursorY >= height) {
      cursorY = height - 1;
    }
    cursorX += moveDx;
    if (cursorX < 0) {
      cursorX = 0;
    }
    if (cursorX >= width) {
      cursorX = width - 1;
    }
    // In draw mode, marks a box from 3 pixels before the cursor to 4 after it on each axis, so the
    // cursor outline is redrawn over fresh pixels.
    if (getState() == 2) {
      if (dirtyMinX > cursorX - 3) {
        dirtyMinX = cursorX - 3;
      }
      if (dirtyMaxX < cursorX + 4) {
        dirtyMaxX = cursorX + 4;
      }
      if (dirtyMinY > cursorY - 3) {
        dirtyMinY = cursorY - 3;
      }
      if (dirtyMaxY < cursorY + 4) {
        dirtyMaxY = cursorY + 4;
      }
    }
  }

  /**
   * Each call starts a new thread running run; running stays true until Exit is chosen.
   */
  public final void start() {
    running = true;
    new Thread(this).start();
  }

  public final void pause() {
    setPaused(true);
  }

  public final void run() {
    long time;
    long delta;
    // The loop runs until running is cleared; while paused, it blocks in wait until setPaused or
    // setState notifies.
    while (running) {
      if (!isPaused()) {
        if (getState() == 1) {
          time = System.currentTimeMillis();
          synchronized (this) {
            int moveX;
            int moveY;
            Particle next;
            // Walks the active list and keeps prev so that a grain which cannot move can be
            // unlinked in place.
            Particle grain = grainHead;
            Particle prev = null;
            while (grain != null) {
              next = grain.next;
              moveX = grain.posX;
              moveY = grain.posY;
              // Index of the grain's cell before it moves, used afterwards to wake the neighbours
              // above the old cell or to clear its active bit.
              int i = moveY * width + moveX;
              moveY++;
              // Tries straight down first. If that is blocked, a random bit picks either diagonal
              // down-left then down-right, or the other branch.
              boolean moved = moveGrain(grain, moveX, moveY);
              if (!moved) {
                int info = random.nextInt();
                if ((info & 1) == 0) {
                  moved = moveGrain(grain, moveX - 1, moveY);
                  if (!moved) {
                    moved = moveGrain(grain, moveX + 1, moveY);
                  }
                } else {
                  // moveY - 1 is the grain's own row, so this branch slides two cells sideways on
                  // the same row, and only when the cell in between is empty; posX < width - 2
                  // keeps i + 1 and the target inside the row.
                  if (grain.posX < width - 2 && pixels[i + 1] == 0) {
                    moved = moveGrain(grain, moveX + 2, moveY - 1);
                  }
                  if (!moved && grain.posX > 1 && pixels[i - 1] == 0) {
                    moved = moveGrain(grain, moveX - 2, moveY - 1);
                  }
                }
              }
              // A moved grain wakes the three cells above its old position so the sand resting on
              // it can fall. Linking right after grain and then re-reading next makes this same
              // pass visit those woken grains.
              if (moved) {
                linkGrain(i - width, grain);
                linkGrain(i - width - 1, grain);
                linkGrain(i - width + 1, grain);
                next = grain.next;
              } else {
                // A grain that cannot move clears bit 24 and goes onto freeGrains; linkGrain wakes
                // it again once a cell beneath it empties.
                pixels[i] &= 0xffffff;
                if (prev != null) {
                  prev.next = grain.next;
                  grain.next = freeGrains;
                  freeGrains = grain;
                  grain = null;
                } else {
                  grainHead = grain.next;
                  grain.next = freeGrains;
                  freeGrains = grain;
                  grain = null;
                }
              }
              // prev advances only when the grain stayed in the list.
              if (grain != null) {
                prev = grain;
              }
              grain = next;
            }
            // Add sand
            int k = 5;
            int skip = 0;
            if (registered || grainCount < 500) {
              // Up to 5 tries pick a column on the cursor row within an offset of -5 to 4 from the
              // cursor, clamped to the screen, looking for an empty cell; if all five hit occupied
              // cells, no grain is added this step.
              do {
                skip += 1;
                moveX = cursorX + random.nextInt(k * 2) - k;
                if (moveX < 0) {
                  moveX = 0;
                }
                if (moveX >= width) {
                  moveX = width - 1;
                }
                moveY = cursorY * width + moveX;
              } while (pixels[moveY] != 0 && skip < 5);
              // Reuses a freed Particle when there is one; the new grain gets a random colour plus
              // bit 24 and joins the front of the active list.
              if (pixels[moveY] == 0) {
                Particle p = null;
                if (freeGrains != null) {
                  p = freeGrains;
                  freeGrains = p.next;
                } else {
                  p = new Particle();
                }
                p.posX = moveX;
                p.posY = cursorY;
                p.next = grainHead;
                grainHead = p;
                pixels[moveY] = colors[random.nextInt(3)];
                pixels[moveY] |= 0x01000000;
                grainCount++;
                if (dirtyMinX > moveX) {
                  dirtyMinX = moveX;
                }
                if (dirtyMaxX < moveX) {
                  dirtyMaxX = moveX;
                }
                if (dirtyMinY > cursorY) {
                  dirtyMinY = cursorY;
                }
                if (dirtyMaxY < cursorY) {
                  dirtyMaxY = cursorY;
                }
              }
            } else {
              // Once the limit is reached, the register form is shown only the first time; pausing
              // stops the loop until showNotify resumes it.
              if (!registerShown) {
                setPaused(true);
                registerShown = true;
                RegisterForm f = new RegisterForm(true);
                f.show();
              }
            }
          }
          // serviceRepaints waits for paint, which synchronizes on this canvas, so it is called
          // after the lock is released.
          repaint();
          moveCursor();
          serviceRepaints();
          delta = System.currentTimeMillis() - time;
          // Sleeps for whatever remains of an 8 ms frame: a step taking 3 ms sleeps for 5, and a
          // step taking 8 ms or more does not sleep.
          time = 8 - delta;
          if (time > 0) {
            try {
              Thread.sleep(time);
            } catch (InterruptedException e) {
            }
          }
        } else if (getState() == 2) {
          synchronized (this) {
            int lx;
            int hx;
            int ly;
            int hy;
            int index;
            // Painting fills the 2x2 block right of and below the cursor with wall colour, only in
            // empty cells and never in rows 0 to 9.
            if (drawMode) {
              ly = cursorY;
              hy = cursorY + 2;
              lx = cursorX;
              hx = cursorX + 2;
              for (int y = ly; y < hy; y++) {
                for (int x = lx; x < hx; x++) {
                  if (x >= 0 && x < width && y >= 10 && y < height) {
                    index = y * width + x;
                    if (pixels[index] == 0) {
                      if (dirtyMinX > x) {
                        dirtyMinX = x;
                      }
                      if (dirtyMaxX < x) {
                        dirtyMaxX = x;
                      }
                      if (dirtyMinY > y) {
                        dirtyMinY = y;
                      }
                      if (dirtyMaxY < y) {
                        dirtyMaxY = y;
                      }
                      pixels[index] = 0x00ff0000;
                    }
                  }
                }
              }
            } else {
              // Erasing clears wall in the 3x3 block centred on the cursor and wakes the sand
              // above each cleared cell, so it falls once sand mode runs.
              ly = cursorY - 1;
              hy = cursorY + 2;
              lx = cursorX - 1;
              hx = cursorX + 2;
              for (int y = ly; y < hy; y++) {
                for (int x = lx; x < hx; x++) {
                  if (x >= 0 && x < width && y >= 10 && y < height) {
                    index = y * width + x;
                    if (pixels[index] == 0x00ff0000) {
                      if (dirtyMinX > x) {
                        dirtyMinX = x;
                      }
                      if (dirtyMaxX < x) {
                        dirtyMaxX = x;
                      }
                      if (dirtyMinY > y) {
                        dirtyMinY = y;
                      }
                      if (dirtyMaxY < y) {
                        dirtyMaxY = y;
                      }
                      pixels[index] = 0;
                      linkGrain(index - width, grainHead);
                      linkGrain(index - width - 1, grainHead);
                      linkGrain(index - width + 1, grainHead);
                    }
                  }
                }
              }
            }
            moveCursor();
          }
          repaint();
          serviceRepaints();
          try {
            Thread.sleep(5);
          } catch (InterruptedException e) {
          }
        }
      } else {
        // Waits while paused; notifyAll in setPaused and setState wakes it to check again.
        synchronized (this) {
          while (isPaused() && running) {
            try {
              wait();
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  private boolean moveGrain(Particle grain, int px, int py) {
    // Moves the grain's colour to (px, py) only if that cell is on screen and empty, and grows the
    // dirty rectangle to cover both cells plus the row above each. Otherwise it returns false and
    // changes nothing.
    if (px < 0 || px >= width) {
      return false;
    }
    if (py < 0 || py >= height) {
      return false;
    }
    int i = grain.posY * width + grain.posX;
    int off = py * width + px;
    if (pixels[off] == 0) {
      int c = pixels[i];
      pixels[i] = 0;

      pixels[off] = c;
      if (dirtyMinX > grain.posX) {
        dirtyMinX = grain.posX;
      }
      if (dirtyMaxX < grain.posX) {
        dirtyMaxX = grain.posX;
      }
      if (dirtyMinY > grain.posY - 1) {
        dirtyMinY = grain.posY - 1;
      }
      if (dirtyMaxY < grain.posY) {
        dirtyMaxY = grain.posY;
      }
      grain.posY = py;
      grain.posX = px;
      if (dirtyMinX > px) {
        dirtyMinX = px;
      }
      if (dirtyMaxX < px) {
        dirtyMaxX = px;
      }
      if (dirtyMinY > py - 1) {
        dirtyMinY = py - 1;
      }
      if (dirtyMaxY < py) {
        dirtyMaxY = py;
      }
      return true;
    }
    return false;
  }

  // Puts the resting grain at off back into the active list; bit 24 marks active grains.
  private void linkGrain(int off, Particle g) {
    Particle p;
    // Skips negative offsets above the top row, empty cells, walls and grains already flagged
    // active, so no grain is linked twice.
    if (off < 0) {
      return;
    }
    if (pixels[off] == 0 || pixels[off] == 0x00ff0000) {
      return;
    }
    if ((pixels[off] & 0xff000000) != 0) {
      return;
    }
    if (freeGrains != null) {
      p = freeGrains;
      freeGrains = freeGrains.next;
    } else {
      p = new Particle();
    }
    p.posX = off % width;
    p.posY = off / width;
    pixels[off] |= 0x01000000;
    // With a null g the grain goes to the head of the list; otherwise it goes right after g, so a
    // walk currently at g visits it next.
    if (g == null) {
      p.next = grainHead;
      grainHead = p;
    } else {
      p.next = g.next;
      g.next = p;
    }
  }

  /**
   * Marks the whole screen dirty so the repaint copies the full array.
   */
  private synchronized void reset() {
    dirtyMinX = 0;
    dirtyMaxX = width - 1;
    dirtyMinY = 0;
    dirtyMaxY = height - 1;
    repaint();
    serviceRepaints();
  }

  private boolean registered;

  /**
   * Runs when the canvas becomes visible. It reads registration again, rebuilds the grid and drops
   * all grains if the screen size changed, forces a full repaint, and resumes the thread.
   */
  protected final synchronized void showNotify() {
    setFullScreenMode(true);
    registered = RegisterForm.isRegistered();
    // A size change discards the grid, because every pixel index depends on width.
    if (width != getWidth() || height != getHeight()) {
      pixels = new int[getWidth() * getHeight()];
      grainHead = null;
      cursorX = getWidth() / 2;
      cursorY = getHeight() / 2;
    }
    width = getWidth();
    height = getHeight();
    dirtyMinX = 0;
    dirtyMaxX = width - 1;
    dirtyMinY = 0;
    dirtyMaxY = height - 1;
    // Clears velocity so that a key held while another screen was shown does not keep the cursor
    // moving.
    this.moveDx = this.moveDy = 0;
    super.showNotify();
    repaint();
    if (isShown()) {
      serviceRepaints();
    }
    setPaused(false);
  }

  protected final synchronized void hideNotify() {
    moveDx = moveDy = 0;
    setPaused(true);
    super.hideNotify();
  }

  private synchronized void setState(int s) {
    if (state != s) {
      state = s;
      // Wakes the simulation thread if it is waiting in run.
      notifyAll();
    }
  }

  private synchronized void setPaused(boolean p) {
    paused = p;
    notifyAll();
  }

  private synchronized boolean isPaused() {
    return paused;
  }

  private synchronized int getState() {
    return state;
  }

  private void showMenu() {
    MenuCanvas menu;
    // The menu holds 2 items when registered (mode switch, Exit) and 3 otherwise, with Register in
    // the middle; menuAction's indices depend on this order.
    if (registered) {
      menu = new MenuCanvas(2);
    } else {
      menu = new MenuCanvas(3);
    }
    if (getState() == 2) {
      menu.addItem("Sand mode");
    } else {
      menu.addItem("Draw mode");
    }
    if (!registered) {
      menu.addItem("Register");
    }
    menu.addItem("Exit");
    menu.owner = this;
    setPaused(true);
    Display dis = Display.getDisplay(SandApp.instance);
    dis.setCurrent(menu);
  }

  public final void menuAction(int itemId) {
    // Index 0 switches between sand and draw mode and returns to this canvas. Index 1 opens
    // registration only when unregistered; when registered, index 1 is Exit and falls through to
    // the last branch, which stops the thread and ends the MIDlet.
    if (itemId == 0) {
      if (getState() == 2) {
        setState(1);
      } else {
        setState(2);
      }
      Display dis = Display.getDisplay(SandApp.instance);
      dis.setCurrent(this);
      reset();
    } else if (!registered && itemId == 1) {
      RegisterForm f = new RegisterForm(false);
      f.show();
    } else {
      running = false;
      setPaused(true);
      SandApp.instance.notifyDestroyed();
    }
  }
}
