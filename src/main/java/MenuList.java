/*
 * Keeps all state as static fields for two on-screen menus: a plain scrolling text list (initList,
 * paintList, scrollView) and an icon menu with selection, hover and disabled entries
 * (initIconMenu, moveSelection, paintSecondList). The icon menu is either a vertical list or a
 * one-item horizontal picker. The setters fill in the shared arrow, colour and spacing state. An
 * init method must run before its paint method, and clearList or releaseResources drops the
 * references; releaseResources also unloads the icons that initIconMenu preloaded. One blink
 * timer, advanced by scrollView and moveSelection, makes the up and down scroll arrows take turns.
 * wrapText and fillPlaceholder are text helpers: the first breaks a string into lines that fit a
 * width, the second puts a number in place of the first '$'.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList {

    /**
     * Number of rows in each arrow triangle. setArrowMetrics keeps it at 3 or more, so the inner
     * arrow drawn at arrowSize - 2 still has at least one row.
     */
    public static int arrowSize;

    /**
     * Gap in pixels between an arrow and the list edge or the item text it sits beside.
     */
    public static int arrowMargin;

    public static int arrowRed;

    public static int arrowGreen;

    public static int arrowBlue;

    /**
     * Colour of the full-size arrow drawn first. The arrow colour is then drawn two rows smaller
     * on top of it, which leaves an outline.
     */
    public static int shadowRed;
    public static int shadowGreen;
    public static int shadowBlue;

    /**
     * Extra pixels added to the font height for every row. Both lists use it.
     */
    public static int lineSpacing;

    /**
     * Colour of the secondItems entry at selectedIndex in the vertical layout.
     */
    public static int selectedRed;
    public static int selectedGreen;
    public static int selectedBlue;

    /**
     * Colour of the entry at hoverIndex when it is not also the selected entry.
     */
    public static int hoverRed;
    public static int hoverGreen;
    public static int hoverBlue;

    /**
     * Colour used for entries flagged in disabledItems. It replaces the selected, hover or normal
     * colour.
     */
    public static int disabledRed;
    public static int disabledGreen;
    public static int disabledBlue;

    /**
     * When true, vertical navigation in moveSelection steps over disabled entries. Horizontal
     * navigation only skips null entries.
     */
    public static boolean skipDisabled;
    /**
     * When true, wrapText joins tokens with no space and counts no space width.
     */
    public static boolean charWrap;

    /**
     * Added to secondTop to get the base row position that the icon menu uses for drawing and for
     * its scroll checks.
     */
    public static int listOffset;

    public static String[] items;
    public static int left;
    public static int top;
    public static int width;
    public static int height;
    /**
     * Bit 1 centres each row horizontally, bit 2 centres the whole block vertically at init, and
     * bit 4 turns on arrow scrolling.
     */
    public static int alignFlags;
    public static Font font;
    public static int textStyle;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    /**
     * Offset of the first row from top. It is 0 or negative once scrolled, and it never goes below
     * maxScrollY.
     */
    public static int scrollY;
    public static int maxScrollY;
    /**
     * Flipped each time blinkTimer reaches 500. Up arrows are drawn while it is true and down
     * arrows while it is false, so the two alternate.
     */
    public static boolean blinkOn;
    public static int blinkTimer;
    /**
     * When true, paintList draws its arrows just past the right edge and widens its clip by two
     * arrow sizes to make room for them.
     */
    public static boolean flipArrows;
    /**
     * Entries of the icon menu. A null entry takes no row and is never selected.
     */
    public static String[] secondItems;
    /**
     * Frame ids, one per index: iconIds is used for the selected entry and altIconIds for the
     * others. The horizontal picker only uses iconIds.
     */
    public static short[] iconIds;
    public static short[] altIconIds;
    /**
     * Frame id drawn over disabled entries. A negative value means no icon is drawn.
     */
    public static short disabledIcon;
    public static boolean[] disabledItems;
    public static int secondLeft;
    public static int secondTop;
    public static int secondWidth;
    public static int secondHeight;
    /**
     * Bit 1 centres, bit 2 switches to the horizontal picker, and bit 4 lets the selection wrap
     * around at either end.
     */
    public static int secondFlags;
    public static Font secondFont;
    public static int secondStyle;
    public static int normalRed;
    public static int normalGreen;
    public static int normalBlue;
    /**
     * Vertical offset of the icon menu. paintSecondList moves it step by step toward the selected
     * row.
     */
    public static int secondScrollY;
    public static int selectedIndex;
    /**
     * Index drawn in the hover colour. initIconMenu resets it to -1, meaning none.
     */
    public static int hoverIndex;

    public static void setArrowColor(int red, int green, int blue) {
        arrowRed = red;
        arrowGreen = green;
        arrowBlue = blue;
    }

    public static void setArrowShadowColor(int red, int green, int blue) {
        shadowRed = red;
        shadowGreen = green;
        shadowBlue = blue;
    }

    public static void setArrowMetrics(int margin, int size) {
        arrowMargin = margin;
        // Sizes below 3 are raised to 3.
        arrowSize = size < 3 ? 3 : size;
    }

    public static void setSelectedColor(int red, int green, int blue) {
        selectedRed   = red;
        selectedGreen = green;
        selectedBlue  = blue;
    }

    public static void setHoverColor(int red, int green, int blue) {
        hoverRed   = red;
        hoverGreen = green;
        hoverBlue  = blue;
    }

    public static void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }


    // Splits text into lines no wider than maxWidth; '=' forces a line break.
    public static String[] wrapText(String text, int maxWidth, Font font) {
        // Starts with 8 slots. appendString doubles the array when it is full, and trimArray cuts
        // it to the used count at the end.
        String[] lines = new String[8];
        int count = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        // Width of the space put between tokens. It is zero in charWrap mode because tokens are
        // then joined directly.
        int spaceW = charWrap ? 0 : GameUtils.getTextWidth(font, " ");

        for (int i = 0; i < text.length(); i++) {
            boolean lastChar = (i == text.length() - 1);
            char c;
            // Characters build up in word until a space, an '=' or the last character ends the
            // token.
            if ((c = text.charAt(i)) != ' ' && c != '=' && !lastChar) {
                word.append(c);
            } else {
                // The last character joins the token only if it is not a separator. A trailing
                // space or '=' just flushes the word.
                if (c != '=' && c != ' ' && lastChar) {
                    word.append(c);
                }
                String token = word.toString();
                int tokenW = GameUtils.getTextWidth(font, token);
                int lineW = GameUtils.getTextWidth(font, line.toString());

                // Breaks the line when adding the token would reach or pass maxWidth. For example,
                // with maxWidth 100, a line of 70, a space of 4 and a token of 30, 104 >= 100, so
                // the token starts a new line. A token wider than maxWidth is put on its own line
                // without being split.
                if (lineW + spaceW + tokenW >= maxWidth) {

                    if (line.length() > 0) {
                        lines = appendString(lines, line.toString(), count++);
                        System.gc();
                        line.delete(0, line.length());
                    }
                    line.append(token);
                } else {
                    // A space is added only between tokens, never at the start of a line.
                    if (!charWrap && line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(token);
                }
                // '=' flushes the line even when it is empty, so "a==b" gives the three lines "a",
                // "" and "b".
                if (c == '=') {
                    lines = appendString(lines, line.toString(), count++);
                    System.gc();
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            }
        }
        // Flushes any text left after the last separator.
        if (line.length() > 0) {
            lines = appendString(lines, line.toString(), count++);
            System.gc();
            line.delete(0, line.length());
        }
        // Empty text leaves count at 0, so the result is a zero-length array.
        String[] result = trimArray(lines, count);
        System.gc();
        return result;
    }


    /**
     * Turns value into decimal text and puts it in place of the first '$'; for example, "Level $"
     * with 3 gives "Level 3". A template with no '$' comes back with the same characters.
     */
    public static String fillPlaceholder(String template, int value) {
        return replacePlaceholder(template, String.valueOf(value));
    }

    // Replaces only the first '$' in template with value.
    private static String replacePlaceholder(String template, String value) {
        char[]       chars  = template.toCharArray();
        StringBuffer buf    = new StringBuffer();
        boolean      done   = false;
        for (int i = 0; i < chars.length; i++) {
             // Once done is set, any later '$' is copied as it is.
             if (done || chars[i] != '$') {
                buf.append(chars[i]);
            } else {
                done = true;
                buf.append(value);
            }
        }
        return buf.toString();
    }


    /**
     * Callers pass count++ as index, so index is at most array.length and a single doubling is
     * always enough. Callers must keep the returned array, because growing replaces it.
     */
    private static String[] appendString(String[] array, String value, int index) {
        if (index >= array.length) {
            array = growArray(array);
            System.gc();
        }
        array[index] = value;
        return array;
    }


    private static String[] growArray(String[] array) {
        int length;
        // Doubles the length, for example 8 to 16, and nulls the old slots as they are copied.
        String[] grown = new String[(length = array.length) << 1];
        for (int i = 0; i < length; i++) {
            grown[i]   = array[i];
            array[i] = null;
        }
        return grown;
    }


    private static String[] trimArray(String[] array, int count) {
                  // A full array is returned as it is. Otherwise the first count entries are
                  // copied into an exact-length array.
                  if (count >= array.length) {
            return array;
        }
        String[] trimmed = new String[count];
        for (int i = 0; i < count; i++) {
            trimmed[i] = array[i];
            array[i]   = null;
        }
        return trimmed;
    }


    /**
     * Row pitch of the plain list. Scrolling and maxScrollY are both measured in it.
     */
    public static int getItemHeight() {
        return GameUtils.getFontHeight(font) + lineSpacing;
    }


    public static void initList(String[] items, int left, int top, int width, int height,
                                int alignFlags, Font font, int textRed, int textGreen,
                                int textBlue, int textStyle, boolean reserveSoftKeys) {
        // Same as the full overload with flipArrows set to false.
        initList(items, left, top, width, height, alignFlags, font, textRed, textGreen,
                 textBlue, textStyle, reserveSoftKeys, false);
    }


    public static void initList(String[] listItems, int listLeft, int listTop, int listWidth,
                                int listHeight, int listAlign, Font listFont, int listRed,
                                int listGreen, int listBlue, int listStyle,
                                boolean reserveSoftKeys, boolean flip) {
        // Takes one GameScreen row off the height so the list does not cover the soft-key row.
        if (reserveSoftKeys) {
            listHeight -= GameScreen.getRowHeight();
        }
        items          = listItems;
        left           = listLeft;
        top            = listTop;
        width          = listWidth;
        height         = listHeight;
        alignFlags     = listAlign;
        font           = listFont;
        textRed        = listRed;
        textGreen      = listGreen;
        textBlue       = listBlue;
        textStyle      = listStyle;
        flipArrows     = flip;
        // Vertical centring uses the font height alone, without lineSpacing. For example, height
        // 100, font 12 and 5 items give (100 - 60) >> 1 = 20. A list taller than the box gives a
        // negative value, which is clamped to 0 so the list starts at the top.
        scrollY = (alignFlags & 2) != 0
                  ? (height - GameUtils.getFontHeight(font) * items.length) >> 1
                  : 0;
        if (scrollY < 0) {
            scrollY = 0;
        }
        // Lowest allowed scrollY. For example, 10 rows of 14 in a height of 100 give -40. A list
        // that fits gives a value of 0 or more, so it never scrolls down.
        maxScrollY = -items.length * getItemHeight() + height;
    }


    /**
     * After this, paintList and getItemHeight need a new initList before they are used.
     */
    public static void clearList() {
        items = null;
        font  = null;
    }


    public static void paintList(Graphics g) {
        int     y       = top + scrollY;
        int     index   = 0;
        int     count   = items.length;
        int     lineH   = getItemHeight();
        boolean centered = (alignFlags & 1) != 0;
        g.setFont(font);
        // Saves the caller's clip so it can be restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(left, top, width + (flipArrows ? arrowSize * 2 : 0), height);
        // Stops once a row would start below the box. Rows wholly above top are not drawn, but y
        // still moves past them.
        while (index < count && y < top + height) {
            if (y + lineH > top) {
                if (centered) {
                    GameUtils.drawStyledStringCentered(g, items[index], left + width / 2, y,
                                              textRed, textGreen, textBlue, textStyle);
                } else {
                    GameUtils.drawStyledString(g, items[index], left, y, textRed,
                                              textGreen, textBlue, textStyle);
                }
            }
            index++;
            y += lineH;
        }
        if ((alignFlags & 4) != 0) {
            // The arrow column sits inside the right edge, or beyond it when flipArrows is set.
            int arrowX = left + width + (flipArrows ? arrowSize : -arrowSize - arrowMargin);
            int arrowY;
            // The up arrow shows only while rows are hidden above (scrollY < 0) and blinkOn is
            // true. The down arrow shows only while scrollY is above maxScrollY and blinkOn is
            // false.
            if (scrollY < 0 && blinkOn) {
                arrowY = top + arrowMargin;
                GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                drawArrow(g, arrowX - 7, arrowY - 6, arrowSize, 0);
                GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                drawArrow(g, arrowX - 7, arrowY - 5, arrowSize - 2, 0);
            }
            if (scrollY > maxScrollY && !blinkOn) {
                arrowY = top + height - 1 - arrowMargin;
                GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                drawArrow(g, arrowX - 7, arrowY + 4, arrowSize, 1);
                GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                drawArrow(g, arrowX - 7, arrowY - 1 + 4, arrowSize - 2, 1);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }


    /**
     * Direction bit 1 scrolls up one row and bit 2 scrolls down one row, clamped to 0 and
     * maxScrollY, and only when alignFlags bit 4 is set. For example, with lineH 14 and scrollY
     * -10, scrolling up gives 4, which is clamped to 0. The blink timer always advances.
     */
    public static void scrollView(int direction, int ticks) {
        int lineH = getItemHeight();
        if ((alignFlags & 4) != 0) {
            if ((direction & 1) != 0 && scrollY < 0) {
                scrollY += lineH;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            } else if ((direction & 2) != 0 && scrollY > maxScrollY) {
                scrollY -= lineH;
                if (scrollY < maxScrollY) {
                    scrollY = maxScrollY;
                }
            }
        }
        tickBlink(ticks);
    }


    // Draws a filled triangle: 0 = up, 1 = down, 2 = left, 3 = right.
    public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
        for (int step = 0; step < size; step++) {
            switch (direction) {
                case 0:
                    g.drawLine(x - step, y + step, x + step, y + step);
                    break;
                case 1:
                    g.drawLine(x - step, y - step, x + step, y - step);
                    break;
                case 2:
                    g.drawLine(x + step, y - step, x + step, y + step);
                    break;
                case 3:
                    g.drawLine(x - step, y - step, x - step, y + step);
                    break;
            }
        }
    }


    private static void tickBlink(int ticks) {
        // Any overshoot is dropped: 480 + 40 = 520 resets the timer to 0, not to 20.
        blinkTimer += ticks;
        if (blinkTimer >= 500) {
            blinkTimer = 0;
            blinkOn    = !blinkOn;
        }
    }


    /**
     * Row pitch of the icon menu, using secondFont.
     */
    public static int getSecondItemHeight() {
        return GameUtils.getFontHeight(secondFont) + lineSpacing;
    }

    public static void initIconMenu(String[] listItems, short[] listIcons, short[] listAltIcons,
                                     boolean[] listDisabled, short listDisabledIcon,
                                     boolean listSkipDisabled, int listLeft, int listTop,
                                     int listWidth, int listHeight, int listFlags, Font listFont,
                                     int listNormalRed, int listNormalGreen, int listNormalBlue,
                                     int listStyle, boolean reserveSoftKeys) {
        // Reserves one GameScreen row for the soft keys, as initList does.
        if (reserveSoftKeys) {
            listHeight -= GameScreen.getRowHeight();
        }
        disabledIcon   = listDisabledIcon;
        disabledItems = listDisabled;
        skipDisabled = listSkipDisabled;
        iconIds      = listIcons;
        altIconIds   = listAltIcons;
        // Preloads every icon id so that paintSecondList can draw them. releaseResources unloads
        // the same ids.
        if (iconIds != null) {
            for (int i = 0; i < iconIds.length; i++) {
                GameScreen.preload(iconIds[i]);
            }
        }
        if (altIconIds != null) {
            for (int i = 0; i < altIconIds.length; i++) {
                GameScreen.preload(altIconIds[i]);
            }
        }
        if (listDisabledIcon >= 0) {
            GameScreen.preload(disabledIcon);
        }
        secondItems   = listItems;
        secondLeft    = listLeft;
        secondTop     = listTop;
        secondWidth   = listWidth;
        secondHeight  = listHeight;
        secondFlags   = listFlags;
        secondFont    = listFont;
        normalRed     = listNormalRed;
        normalGreen   = listNormalGreen;
        normalBlue    = listNormalBlue;
        secondStyle  = listStyle;
        // Selection starts at the first non-null entry, so at least one entry must be non-null.
        selectedIndex = 0;
        while (secondItems[selectedIndex] == null) {
            selectedIndex++;
        }
        // In the vertical layout, the non-null rows are centred in the box. The shift applies to
        // the whole difference; for example, height 120, lineH 20 and 4 items give (120 - 80) >> 1
        // = 20. A negative result is clamped to 0.
        if ((secondFlags & 2) == 0) {
            int count = 0;
            for (int i = 0; i < secondItems.length; i++) {
                if (listItems[i] != null) {
                    count++;
                }
            }
            int lineH      = getSecondItemHeight();
                secondScrollY = secondHeight - lineH * count >> 1;
            if (secondScrollY < 0) {
                secondScrollY = 0;
            }
        }
        hoverIndex = -1;
    }


    /**
     * Unloads the ids listed in the arrays that initIconMenu preloaded, so it must run before
     * those arrays are replaced. disabledIcon keeps its value.
     */
    public static void releaseResources() {
        if (iconIds != null) {
            for (int i = 0; i < iconIds.length; i++) {
                GameScreen.unload(iconIds[i]);
            }
        }
        if (altIconIds != null) {
            for (int i = 0; i < altIconIds.length; i++) {
                GameScreen.unload(altIconIds[i]);
            }
        }
        if (disabledIcon >= 0) {
            GameScreen.unload(disabledIcon);
        }
        iconIds     = null;
        altIconIds  = null;
        disabledItems = null;
        secondItems   = null;
        secondFont    = null;
    }


    /**
     * In the vertical layout, finds the item's unscrolled row by adding one row pitch for each
     * non-null entry before it. If that row lies in or past the last visible row, secondScrollY is
     * recomputed from it to bring the row into view. The horizontal picker only stores the index.
     */
    public static void setSelectedIndex(int index) {
        int baseY = secondTop + listOffset;
        if ((secondFlags & 2) == 0) {
            int lineH = getSecondItemHeight();
            int y     = baseY;
            for (int i = 0; i < index; i++) {
                if (secondItems[i] != null) {
                    y += lineH;
                }
            }
            if (y < baseY) {
                secondScrollY = baseY - y;
            } else if (y >= baseY + secondHeight - lineH) {
                secondScrollY = secondTop + secondHeight - lineH - y - 1;
            }
        }
        selectedIndex = index;
    }


    public static void setHoverIndex(int index) {
        hoverIndex = index;
    }


    // Returns the selected index when a confirm bit (0x10 or 0x20) is set, otherwise -1.
    public static int moveSelection(int direction, int ticks) {
        int saved = selectedIndex;
        // The horizontal picker moves with direction bits 4 and 8 and skips only null entries. The
        // vertical layout uses bits 1 and 2 and, when skipDisabled is set, also skips disabled
        // entries.
        if ((secondFlags & 2) != 0) {
            if ((direction & 4) != 0) {
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        // Without wrap flag 4, running off an end puts the saved selection back.
                        // With it, the search carries on from the other end.
                        if ((secondFlags & 4) == 0) {
                            selectedIndex = saved;
                            break;
                        }
                        selectedIndex = secondItems.length - 1;
                    }
                } while (secondItems[selectedIndex] == null);
            } else if ((direction & 8) != 0) {
                do {
                    selectedIndex++;
                    if (selectedIndex >= secondItems.length) {
                        if ((secondFlags & 4) == 0) {
                            selectedIndex = saved;
                            break;
                        }
                        selectedIndex = 0;
                    }
                } while (secondItems[selectedIndex] == null);
            }
        } else if ((direction & 1) != 0) {
            do {
                selectedIndex--;
                if (selectedIndex < 0) {
                    if ((secondFlags & 4) == 0) {
                        selectedIndex = saved;
                        break;
                    }
                    selectedIndex = secondItems.length - 1;
                }
            } while (secondItems[selectedIndex] == null ||
                     (disabledItems != null && skipDisabled && disabledItems[selectedIndex]));
        } else if ((direction & 2) != 0) {
            do {
                selectedIndex++;
                if (selectedIndex >= secondItems.length) {
                    if ((secondFlags & 4) == 0) {
                        selectedIndex = saved;
                        break;
                    }
                    selectedIndex = 0;
                }
            } while (secondItems[selectedIndex] == null ||
                     (disabledItems != null && skipDisabled && disabledItems[selectedIndex]));
        }
        // A confirm returns the index reached after any move made in the same call, and it does
        // not advance the blink timer.
        if ((direction & 0x20) != 0 || (direction & 0x10) != 0) {
            return selectedIndex;
        }
        tickBlink(ticks);
        return -1;
    }


    public static void paintSecondList(Graphics g) {
        // In horizontal mode, only the selected entry is drawn, with its icon and blinking left
        // and right arrows. Otherwise every non-null entry is drawn as a row.
        boolean horizontal = (secondFlags & 2) != 0;
        int     clipX      = g.getClipX();
        int     clipY      = g.getClipY();
        int     clipW      = g.getClipWidth();
        int     clipH      = g.getClipHeight();
        int     baseY      = secondTop + listOffset;
        boolean centered   = (secondFlags & 1) != 0;
        if (horizontal) {
            String current = secondItems[selectedIndex];
            int    textW   = GameUtils.getTextWidth(secondFont, current);
            int    lineH   = getSecondItemHeight();
            // The arrows are placed lineH - arrowSize below secondTop.
            int    arrowY  = secondTop + (lineH - arrowSize);
            int    arrowLeftX;
            int    arrowRightX;
            if (centered) {
                // The text's left edge is centred in the box, and the arrows sit arrowMargin
                // outside the text on each side.
                int textX = secondLeft + (secondWidth - textW >> 1);
                arrowLeftX  = textX - (arrowSize + arrowMargin);
                arrowRightX = textX + textW + arrowMargin;
                if (iconIds != null) {
                    GameScreen.drawElement(g, GameScreen.frameDelta, iconIds[selectedIndex],
                                          secondLeft + secondWidth / 2,
                                          baseY - 3 + (GameUtils.getFontHeight(g.getFont()) >> 1),
                                          GameScreen.lastFrameTime, true);
                }
                g.setClip(secondLeft, secondTop, secondWidth, secondHeight);
                GameUtils.drawStyledStringCentered(g, current, secondLeft + secondWidth / 2,
                                                  baseY, normalRed, normalGreen, normalBlue,
                                                  secondStyle);
            } else {
                arrowLeftX  = secondLeft;
                arrowRightX = secondLeft + textW + (arrowMargin << 1) + arrowSize;
                if (iconIds != null) {
                    GameScreen.drawElement(g, GameScreen.frameDelta, iconIds[selectedIndex],
                                          secondLeft + arrowSize + arrowMargin,
                                          baseY - 3 + (GameUtils.getFontHeight(g.getFont()) >> 1),
                                          GameScreen.lastFrameTime, true);
                }
                g.setClip(secondLeft, secondTop, secondWidth, secondHeight);
                GameUtils.drawStyledString(g, current, secondLeft + arrowSize + arrowMargin,
                                          baseY, normalRed, normalGreen, normalBlue, secondStyle);
            }
            g.setClip(clipX, clipY, secondWidth, clipH);
            if (blinkOn) {
                boolean hasPrev = false;
                int     probe   = selectedIndex;
                // An arrow is shown only if a non-null entry exists on that side. Both arrows are
                // drawn only while blinkOn is true.
                while (probe > 0) {
                    probe--;
                    if (probe >= 0 && secondItems[probe] != null) {
                        hasPrev = true;
                        break;
                    }
                }
                boolean hasNext = false;
                probe = selectedIndex;
                while (probe < secondItems.length - 1) {
                    probe++;
                    if (probe <= secondItems.length - 1 && secondItems[probe] != null) {
                        hasNext = true;
                        break;
                    }
                }
                if (hasPrev) {
                    GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                    drawArrow(g, arrowLeftX, arrowY, arrowSize, 2);
                    GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                    drawArrow(g, arrowLeftX + 1, arrowY, arrowSize - 2, 2);
                }
                if (hasNext) {
                    GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                    // A direction-3 triangle widens leftward from its apex, so the apex is moved
                    // arrowSize to the right to keep the arrow clear of the text.
                    drawArrow(g, arrowRightX + arrowSize, arrowY, arrowSize, 3);
                    GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                    drawArrow(g, arrowRightX + arrowSize - 1, arrowY, arrowSize - 2, 3);
                }
            }
        } else {
            // Null entries do not advance y, so visible rows stay packed together.
            int y            = baseY + secondScrollY;
            int index        = 0;
            int count        = secondItems.length;
            int lineH        = getSecondItemHeight();
            g.setFont(secondFont);
            // Selected item lies above / below the visible area
            boolean scrollUp  = false;
            boolean scrollDown = false;
            // Some other item lies below the visible area
            boolean moreBelow = false;
            while (index < count) {
                // frameId stays -1 when no id array applies, and then no icon is drawn.
                short frameId = -1;
                if (index == selectedIndex) {
                    if (iconIds != null) {
                        frameId = iconIds[index];
                    }
                } else if (altIconIds != null) {
                    frameId = altIconIds[index];
                }
                String item;
                if ((item = secondItems[index]) != null) {
                    int r;
                    int gr;
                    int b;
                    if (index == selectedIndex) {
                        r = selectedRed;
                        gr = selectedGreen;
                        b = selectedBlue;
                        // Records that the selected row is out of view so the scroll step below
                        // can move toward it.
                        if (y < baseY) {
                            scrollUp = true;
                        } else if (y >= secondTop + secondHeight - lineH) {
                            scrollDown = true;
                        }
                    } else {
                        // Any other row at or past the last visible row turns on the down arrow.
                        if (y >= secondTop + secondHeight - lineH) {
                            moreBelow = true;
                        }
                        if (index == hoverIndex) {
                            r = hoverRed;
                            gr = hoverGreen;
                            b = hoverBlue;
                        } else {
                            r = normalRed;
                            gr = normalGreen;
                            b = normalBlue;
                        }
                    }
                    if (disabledItems != null && disabledItems[index]) {
                        r = disabledRed;
                        gr = disabledGreen;
                        b = disabledBlue;
                    }
                    if (centered) {
                        int textX = secondLeft + secondWidth / 2;
                        if (frameId >= 0) {
                            GameScreen.drawElement(g, GameScreen.frameDelta, frameId, textX,
                                                  y - 3 + 0, GameScreen.lastFrameTime, true);
                        }
                        // The clip is raised 5 pixels to match the text, which is drawn 5 pixels
                        // above y.
                        g.setClip(secondLeft, secondTop - 5, secondWidth, secondHeight);
                        GameUtils.drawStyledStringCentered(g, item, textX, y - 5, r, gr, b, secondStyle);
                        g.setClip(clipX, clipY, secondWidth, clipH);
                        if (disabledItems != null && disabledItems[index] && disabledIcon >= 0) {
                            GameScreen.drawElement(g, GameScreen.frameDelta, disabledIcon, textX,
                                                  y + (GameUtils.getFontHeight(g.getFont()) >> 1),
                                                  GameScreen.lastFrameTime, true);
                        }
                    } else {
                        int textX = secondLeft;
                        if (frameId >= 0) {
                            GameScreen.drawElement(g, GameScreen.frameDelta, frameId, textX,
                                                  y - 3 + (GameUtils.getFontHeight(g.getFont()) >> 1),
                                                  GameScreen.lastFrameTime, true);
                        }
                        g.setClip(secondLeft, secondTop - 5, secondWidth, secondHeight);
                        GameUtils.drawStyledString(g, item, textX, y - 5, r, gr, b, secondStyle);
                        g.setClip(clipX, clipY, secondWidth, clipH);
                        if (disabledItems != null && disabledItems[index] && disabledIcon >= 0) {
                            GameScreen.drawElement(g, GameScreen.frameDelta, disabledIcon, textX,
                                                  y - 10 + (GameUtils.getFontHeight(g.getFont()) >> 1),
                                                  GameScreen.lastFrameTime, true);
                        }
                    }
                    y += lineH;
                }
                index++;
            }
            // Each paint moves secondScrollY by half a row, and at least 1 pixel, toward the
            // selected row, so the view glides over several frames. For example, lineH 14 gives 7
            // pixels per paint.
            int step = lineH >> 1;
            if (step <= 0) {
                step = 1;
            }
            if (scrollUp) {
                secondScrollY += step;
            } else if (scrollDown) {
                secondScrollY -= step;
            }
            int arrowX = secondLeft + secondWidth - arrowSize - 1;
            int arrowY;
            // The up arrow shows while secondScrollY is negative and blinkOn is true. The down
            // arrow shows while moreBelow is set and blinkOn is false.
            if (secondScrollY < 0 && blinkOn) {
                arrowY = secondTop + 1;
                GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                drawArrow(g, arrowX, arrowY, arrowSize, 0);
                GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                drawArrow(g, arrowX, arrowY + 1, arrowSize - 2, 0);
            }
            if (moreBelow && !blinkOn) {
                arrowY = secondTop + secondHeight - lineH;
                GameUtils.setColorRgb(g, shadowRed, shadowGreen, shadowBlue);
                drawArrow(g, arrowX, arrowY, arrowSize, 1);
                GameUtils.setColorRgb(g, arrowRed, arrowGreen, arrowBlue);
                drawArrow(g, arrowX, arrowY - 1, arrowSize - 2, 1);
            }
        }
        // Restores the caller's full clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
