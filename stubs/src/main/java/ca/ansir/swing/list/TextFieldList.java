package ca.ansir.swing.list;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Stand-in for TextFieldList of the ca.ansir Swing list library: a text field that completes from its list.
 * When the user types a character at the end of the field, the first item that starts with the text (case
 * ignored) is filled in: the typed part takes the item's case and the rest of the item is selected, so the
 * selection start marks what was typed. Each completion is reported to the item listeners as the selected
 * item. The list is read as it stands at each key, so items added later to the given collection are offered.
 */
public class TextFieldList<E> implements ItemSelectable {

    private final Collection<? extends E> items;
    private final JTextField autoCompleteField = new JTextField();
    private final Vector<ItemListener> itemListeners = new Vector<ItemListener>();
    private Object selectedItem;

    public TextFieldList(E[] items) {
        this(Arrays.asList(items));
    }

    public TextFieldList(Collection<? extends E> items) {
        this.items = items;
        autoCompleteField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                // the character is inserted after the listeners have run
                if (!Character.isISOControl(e.getKeyChar())) SwingUtilities.invokeLater(() -> complete());
            }
        });
    }

    private void complete() {
        String typed = autoCompleteField.getText();
        if (typed.isEmpty() || autoCompleteField.getSelectionEnd() != typed.length()
                || autoCompleteField.getSelectionStart() != typed.length()) return;
        for (E item : items) {
            String name = String.valueOf(item);
            if (name.regionMatches(true, 0, typed, 0, typed.length())) {
                autoCompleteField.setText(name);
                autoCompleteField.setCaretPosition(name.length());
                autoCompleteField.moveCaretPosition(typed.length());
                selectedItem = item;
                ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED);
                for (ItemListener listener : itemListeners) listener.itemStateChanged(event);
                return;
            }
        }
    }

    /** The text field that completes from the list. */
    public JTextField getAutoCompleteField() {
        return autoCompleteField;
    }

    public void addItemListener(ItemListener listener) {
        itemListeners.add(listener);
    }

    public void removeItemListener(ItemListener listener) {
        itemListeners.remove(listener);
    }

    /** The item last completed, if any. */
    public Object[] getSelectedObjects() {
        return selectedItem == null ? null : new Object[] {selectedItem};
    }
}
