package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports when back is pressed to close the soft keyboard, which an EditText
 * otherwise does not tell its listeners.
 */
public class LtgEditText extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(LtgEditText ctrl, String text);
    }

    private EditTextImeBackListener onImeBack;

    public LtgEditText(Context context) {
        super(context);
    }

    public LtgEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        onImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBack != null) {
            onImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
