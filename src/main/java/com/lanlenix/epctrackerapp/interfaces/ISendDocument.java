package com.lanlenix.epctrackerapp.interfaces;

import android.content.Intent;

/**
 * Lets an adapter hand a file picker intent to its fragment, which launches it (after asking when
 * an existing document would be overwritten).
 */
public interface ISendDocument {
    void sendDocument(Intent intent, boolean overwrite);
}
