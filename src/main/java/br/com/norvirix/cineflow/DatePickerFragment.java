/*
 * Date picker dialog that opens on today's date and, when the fragment's tag is "ini", writes the
 * chosen date as dd/MM/yyyy into the editData field of MainActivity's relatorioInspectorFragment;
 * a future date only shows a toast.
 */
package br.com.norvirix.cineflow;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}


	public void onDateSet(DatePicker view, int year, int month, int day) {
		SimpleDateFormat formatter ;

		Calendar mydate = Calendar.getInstance();
		// The picker's month is zero-based, which matches Calendar.set. The hour and minute keep
		// the current time, so picking today yields a moment slightly before oHoje and is
		// accepted.
		mydate.set(year, month, day);
		formatter = new SimpleDateFormat("dd/MM/yyyy");

		DateTime oHoje = new DateTime();
		if (oHoje.isBefore(mydate.getTime().getTime())) {
			Toast.makeText(ResUtil.getInstance().mContext, "Data inválida, não pode ser no futuro.", Toast.LENGTH_SHORT).show();
			return;
		}

		// Tags other than "ini" leave the field unchanged, and a null tag would throw here.
		if (this.getTag().equals("ini")) {
			EditText editDataIni;
			editDataIni = (EditText) ((MainActivity)getActivity()).relatorioInspectorFragment.getView().findViewById(R.id.editData);
			editDataIni.setText(formatter.format(mydate.getTime()));
		}

	}

}
