/*
 * Base for items with a checked flag, which starts false and is read through isChecked.
 */
package com.lordavia.gifemoji.bean;

public class Selectable {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }
}
