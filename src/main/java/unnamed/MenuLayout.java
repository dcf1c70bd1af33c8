package unnamed;

/**
 * Layout shared by the menu pages: `baseY` is the top of the about page.
 */
final class MenuLayout {
    static int baseY;
}
