import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * This class is used to scroll text areas up, down, left, and right.
 *
 */
public class ScrollableAction extends AbstractAction {

    static final long serialVersionUID = 0;

    private JScrollPane scrollPane;
    private int orientation;
    private int type;
    private int direction;

    // Increments unit scroll
    public static final int UNIT = 1;

    // Increments block scroll
    public static final int BLOCK = 2;

    // Scrolls entire pane
    public static final int AREA = 3;

    /**
     * Constructor.
     *
     * @param scrollPane The text scroll pane
     * @param orientation The horizontal (HORIZONTAL) or vertical (VERTICAL)
     * direction
     * @param type The scroll type (one of UNIT, BLOCK, or AREA)
     * @param direction The scroll direction (positive means right or down;
     * negative means left or up)
     */
    public ScrollableAction(JScrollPane scrollPane,
                            int orientation,
                            int type,
                            int direction) {
        this.scrollPane = scrollPane;
        this.orientation = orientation;
        this.type = type;
        this.direction = direction;
    }

    /**
     * This is a utility method which provides shorthand way to register the
     * ScrollableAction with a particular JScrollPane.  These registered
     * action is then called when the specified key and modifiers are pressed.
     *
     * @param scrollPane The text scroll pane
     * @param orientation The horizontal (HORIZONTAL) or vertical (VERTICAL)
     * direction
     * @param type The scroll type (one of UNIT, BLOCK, or AREA)
     * @param direction The scroll direction (positive means right or down;
     * negative means left or up)
     * @param keyCode A KeyEvent constant specifying the key which will
     * initiate the scroll
     * @param modifiers A KeyEvent modifier key combination which must
     * be pressed simultaneously with keyCode
     */
    public void register(JScrollPane scrollPane,
                         int orientation,
                         int type,
                         int direction,
                         int keyCode,
                         int modifiers) {
        // Builds a new action from the arguments and ignores this instance's fields.
        // WHEN_IN_FOCUSED_WINDOW makes the key work whenever the window has focus, not only the
        // pane. The false argument fires the action on key press, not on release.
        scrollPane.registerKeyboardAction(new ScrollableAction(scrollPane,
                                                               orientation,
                                                               type,
                                                               direction),
                                          KeyStroke.getKeyStroke(keyCode,
                                                                 modifiers,
                                                                 false),
                                          JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * This method handles the text scrolling function.  How much the text
     * is scrolled depends on the orientation, type, and direction fields
     * initialized in the class constructor.
     *
     * @param ae A scroll key has been pressed, which triggers this call
     */
    public void actionPerformed(ActionEvent ae) {
        // Any orientation other than HORIZONTAL scrolls vertically.
        JScrollBar scrollBar =
            (orientation == JScrollBar.HORIZONTAL) ?
            scrollPane.getHorizontalScrollBar() :
            scrollPane.getVerticalScrollBar();

        // A null or hidden scroll bar (e.g. the content fits) makes the key do nothing.
        if (scrollBar != null && scrollBar.isVisible()) {
            if (type == UNIT) {
                // The sign of direction selects the up or down increment, and its size multiplies
                // the step. For example, with a unit of 16, value 100 and direction -1, the new
                // value is 84.
                int unit = scrollBar.getUnitIncrement(direction);
                // An overshoot is clamped by the scroll bar's model to between minimum and maximum
                // minus extent.
                scrollBar.setValue(scrollBar.getValue() + unit * direction);
            } else if (type == BLOCK) {
                int block = scrollBar.getBlockIncrement(direction);
                scrollBar.setValue(scrollBar.getValue() + block * direction);
            }
            else {
                if (direction < 0) {
                    scrollBar.setValue(scrollBar.getMinimum());
                } else {
                    // The model clamps this to maximum minus extent, so the last page is shown.
                    scrollBar.setValue(scrollBar.getMaximum());
                }
            }
        }
    }
}
