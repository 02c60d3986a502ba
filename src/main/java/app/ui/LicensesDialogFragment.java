/*
 * Shows a dialog with the inflated licenses layout, a title and a neutral OK button. The button's
 * listener is null, so pressing it only closes the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.cylatix.soundrecorder.R;

public class LicensesDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_licenses, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setTitle(getString(R.string.dialog_title_licenses))
				.setNeutralButton(android.R.string.ok, null);
		return builder.create();
	}
}
