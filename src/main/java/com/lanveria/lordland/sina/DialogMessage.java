package com.lanveria.lordland.sina;

/**
 * A title and a message for AppGame.showMessageBox.
 */
public class DialogMessage
{
    public final String title;
    public final String message;

    public DialogMessage(String title, String message)
    {
        this.title = title;
        this.message = message;
    }
}
