/*
 * Custom on-screen keyboard that types into the focused text field of the hosting activity,
 * replacing the system soft keyboard. registerEditText wires a field so that focus or a click
 * calls showCustomKeyboard, which slides this view in and hides the system keyboard. Touches still
 * reach the field, but with soft input turned off. Key presses arrive in onKey, which edits the
 * field's text and cursor directly. The done key hides this view and sends a key event back to the
 * field, whose key listener then calls the registered Listener; show and hide share one animator.
 */
package com.priverix.sportlinked.dwf.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;

public class DWFLiveKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener
{

	/**
	 * Finishes the slide-out started by hideCustomKeyboard: the view becomes GONE only once the
	 * reversed translation ends, and the listener removes itself so a later forward run does not
	 * hide the view again.
	 */
	@SuppressLint("NewApi")
	private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}

		@SuppressLint("NewApi")
		@Override
		public void onAnimationEnd(Animator animation) {
			setVisibility(View.GONE);
			translationAnimator.removeListener(this);
		}

		@Override public void onAnimationCancel(Animator animation) {}

	};

	// keyboard translation
	private ObjectAnimator translationAnimator;



    @SuppressLint("NewApi")
    public DWFLiveKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

		try {
			// only supported on Android 4+
			if (Build.VERSION.SDK_INT >= 14) {
				// Slides the keyboard up from 400 pixels below its resting place to 0; start()
				// plays this when showing, and reverse() plays 0 to 400 when hiding.
				translationAnimator = ObjectAnimator.ofFloat(this,View.TRANSLATION_Y, 400.f, 0.f);
				translationAnimator.setInterpolator(new DecelerateInterpolator());
				translationAnimator.setDuration(300);
			}

		} catch (NoSuchFieldError ignore) {}

        Keyboard mKeyboard = new Keyboard(context, R.xml.live_keyboard);
        setKeyboard(mKeyboard);
        setOnKeyboardActionListener(this);
        setPreviewEnabled(false);
    }

	@Override public void swipeUp() {}
	@Override public void swipeDown() {}
	@Override public void swipeLeft() {}
	@Override public void swipeRight() {}
    @Override public void onPress(int primaryCode) {}
    @Override public void onRelease(int primaryCode) {}

	@Override
	public void onText(CharSequence text) {

	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

		// Requires the view's context to be an Activity, because the target field is whatever view
		// currently has focus there.
		View focusCurrent = ((Activity) getContext()).getCurrentFocus();

		// The class check is exact, so only a plain AppCompatEditText is edited; a subclass or any
		// other focused view turns the key into a no-op.
		if( focusCurrent==null || focusCurrent.getClass()!= AppCompatEditText.class ) {
			return;
		}
		EditText edittext = (EditText) focusCurrent;
		Editable editable = edittext.getText();
		// Selection indices are -1 when the field has no cursor; clamping them to 0 makes edits
		// start at the beginning of the text.
		int start = Math.max( edittext.getSelectionStart(), 0);
		int end = Math.max(edittext.getSelectionEnd(), 0);

		// A code of 0 is ignored before any text is touched.
		if (primaryCode == 0) {
			return;
		}

		try
		{
			if (primaryCode == Keyboard.KEYCODE_DELETE)
			{
				if( editable==null ) return;
				// With a selected range the whole range is deleted; otherwise the one character
				// before the cursor is removed. For example, "12" with the cursor at 2 becomes "1"
				// with the cursor at 1, and a cursor at 0 does nothing.
				if (start != end)
				{
					editable.delete(start, end);
					edittext.setSelection(start);
				}
				else if (start > 0)
				{
					editable.delete(start - 1, start);
					edittext.setSelection(start - 1);
				}
			}
			else if (primaryCode == 55005) // done key
			{
				// The done key hides the keyboard, then sends an ACTION_UP event carrying code
				// 55005 to the field; the key listener set in registerEditText recognises that
				// code and calls Listener.done().
				hideCustomKeyboard();
				edittext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
			}
			else
			{
				// Any other code is inserted as the character with that value, e.g. 48 gives "0",
				// replacing a selected range if there is one.
				if (start != end)
				{
					editable.replace(start, end, Character.toString((char) primaryCode));
				}
				else
				{
					editable.insert(start, Character.toString((char) primaryCode));
				}
				edittext.setSelection(Math.min(2, start + 1));
			}
		}
		catch( Exception e) {
			// Failures while editing are reported as warnings, together with the text, selection
			// bounds and key code, instead of being thrown.
			Report.warn(getContext(), e, editable + ", " + start + ", " + end + ", " + primaryCode);
		}
    }

	@SuppressLint("NewApi")
	public void hideCustomKeyboard()
	{
		// On older platforms there is no animator, so the view is hidden at once. In both cases
		// the view is disabled.
		if (Build.VERSION.SDK_INT >= 14) {
			// animate translation, gone is set on end
			translationAnimator.reverse();
			translationAnimator.addListener(hideListener);
		}
		else {
			this.setVisibility(View.GONE);
		}
		this.setEnabled(false);
	}

	@SuppressLint("NewApi")
	public void showCustomKeyboard( View v )
	{
		// The slide-in plays only when the keyboard was not already visible, so repeated clicks on
		// a field do not restart it. Clearing listeners first stops a pending hide from setting
		// GONE after the view has been shown again.
		boolean showWithAnimation = !isCustomKeyboardVisible();

		this.setVisibility(View.VISIBLE);
		if ( showWithAnimation && Build.VERSION.SDK_INT >= 14 ) {
			translationAnimator.removeAllListeners();
			translationAnimator.start();
		}
		this.setEnabled(true);
		// Hides the system soft keyboard for the window of the view that triggered the call; a
		// null view skips this step.
		if( v!=null ) ((InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0); // hide standard keyboard
	}

	public boolean isCustomKeyboardVisible() {
		return getVisibility()==View.VISIBLE;
	}

    public void registerEditText(final EditText editText, final Listener listener)
    {
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == 55005) {
					listener.done();
					return true;
				} else {
					return false;
				}
			}
		});

		// Any focus listener already on the field is kept and still called after the keyboard is
		// shown, so registering does not replace existing focus handling.
		final View.OnFocusChangeListener onFocusChangeListener = editText.getOnFocusChangeListener();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
					showCustomKeyboard(v);
				}
				if (onFocusChangeListener != null) {
					onFocusChangeListener.onFocusChange(v, hasFocus);
				}
            }
        });

		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});

		// Long clicks are consumed so the field does not react to them.
		editText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// touches are handled with the input type temporarily set to none, so the soft keyboard stays hidden

		final GestureDetectorCompat compat = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});

		// Double taps are consumed by the detector and never reach the field. With long-press
		// detection off, other touches fall through to the field's own handler below.
		compat.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});

		compat.setIsLongpressEnabled(false);

		// Always returns true, so the field's default touch handling runs only through the manual
		// call, and the input type is restored right after it.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!compat.onTouchEvent(event)) {
					EditText editText = (EditText) v;
					int inType = editText.getInputType(); // backup the input type
					editText.setInputType(InputType.TYPE_NULL); // disable soft input
					editText.onTouchEvent(event); // call the view's own handler
					editText.setInputType(inType); // restore input type
				}
				return true; // handle touch event yourself
			}
		});
    }

	/**
	 * Callback for the done key, invoked through the field's key listener when the 55005 event
	 * dispatched by onKey arrives.
	 */
	public interface Listener {
		void done();
	}
}
