/*
 * Stand-in for SDL's activity, org.libsdl.app.SDLActivity, whose Java classes no registry serves.
 * SDL is the renderer and input layer that xanatoo runs on and is not rebuilt here: this activity
 * loads no native library and holds only what XanatooActivity uses, SDL's text editor mTextEdit,
 * which it creates and shows as its content.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SDLActivity extends Activity
{
    protected static View mTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // SDL's own activity creates its text editor only when text input is first shown, not in
        // onCreate.
        mTextEdit = new EditText(this);
        setContentView(mTextEdit);
    }
}
