/*
 * Holds one text string, set only in the constructor and read through getText.
 */
package com.lordavia.gifemoji.bean;

public class TextItem {
    private String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
