package dk.beltavel.meterreadings.gui.report;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts only the keys of a number: digits and the decimal separator of the default locale.
 */
public class ReadingKeyListener extends NumberKeyListener {

	private final char[] acceptedChars = ("0123456789" + ReadingTextWatcher.decimalSeparator()).toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return acceptedChars;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}
}
