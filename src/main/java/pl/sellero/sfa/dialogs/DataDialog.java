/*
 * A modal dialog fragment that asks for a postal code and lets the user pick a town that matches
 * it. Each edit of the postal code field rebuilds the spinner through getTownList, which also
 * stores the normalised code in postalCode, and each spinner selection stores town. The OK and
 * Cancel handlers are attached in onResume. OK passes both values to the host activity only when
 * they pass isPostalCodeAndTownNotEmpty, and Cancel closes the dialog and finishes the host
 * activity. The host must implement DataDialogListener, which onAttach checks.
 */
package pl.sellero.sfa.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

public class DataDialog extends AppCompatDialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Placeholder entry for "no town chosen"; isPostalCodeAndTownNotEmpty rejects it, so it can
     * never be submitted.
     */
    private final static String EMPTY_COMBO_BOX_LABEL = "--brak--";

    private Spinner spinner;

    private EditText etPostalCode;
    /**
     * Rewritten by getTownList on every text change, so it holds the last trimmed input even when
     * it is too short or matched nothing.
     */
    private String postalCode;
    /**
     * Text of the spinner's current item, which may be the placeholder.
     */
    private String town;
    private DataDialogListener dataDialogListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a root because the AlertDialog supplies the parent once setView is
        // called.
        @SuppressLint("InflateParams") View dialogBody = layoutInflater.inflate(R.layout.layout_data_dialog, null);

        etPostalCode = dialogBody.findViewById(R.id.et_postal_code);
        spinner = dialogBody.findViewById(R.id.spinner_town);
        spinner.setOnItemSelectedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The button listeners here are left empty because onResume replaces them through
        // getButton, which keeps the dialog open when validation fails instead of letting the
        // builder's handlers dismiss it.
        builder.setView(dialogBody)
                .setTitle(getString(R.string.set_data))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.button_cancel_label), (dialog, which) -> {
                }).setPositiveButton(getString(R.string.button_ok_label), (dialog, which) -> {
                });

        etPostalCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new adapter is built on every character typed, which resets the spinner to the
                // first entry of the fresh list.
                spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_item, getTownList()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return builder.create();
    }

    /**
     * Inputs of five or more characters are looked up. Exactly five characters without a hyphen
     * get one inserted after the second, so "12345" becomes "12-345", while "12-345" is used as
     * typed. The result starts with the placeholder followed by every matching town; shorter input
     * yields only the placeholder.
     */
    private String[] getTownList() {
        postalCode = etPostalCode.getText().toString().trim();
        List<String> townList = new ArrayList<>();

        if (postalCode.length() >= 5) {
            if (postalCode.length() == 5 && !postalCode.contains("-"))
                postalCode = new StringBuilder(postalCode).insert(2, "-").toString();

            SQLiteDatabase dbReadable = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            String sql = "select KRD_TEKST2 from KONTENER_DANYCH where KRD_ENUM_TYP = '101' and KRD_TEKST1 = ?";

            // The postal code is bound as a query parameter rather than concatenated into the SQL.
            Cursor c = dbReadable.rawQuery(sql, new String[]{postalCode});

            townList.add(EMPTY_COMBO_BOX_LABEL);

            while (c.moveToNext()) {
                townList.add(c.getString(c.getColumnIndex("KRD_TEKST2")));
            }

            // With two or more matches the placeholder stays first, so the user has to choose a
            // town explicitly.
            if (townList.size() == 2) { // Jeżeli znalazł miejscowość, usuń domyślny element z listy
                townList.remove(0);
            }

            c.close();
        } else {
            townList.add(EMPTY_COMBO_BOX_LABEL);
        }

        String[] adapterData;

        if (townList.size() > 0) {
            adapterData = new String[townList.size()];
            adapterData = townList.toArray(adapterData);
        } else {
            adapterData = new String[1];
            adapterData[0] = EMPTY_COMBO_BOX_LABEL;
        }

        return adapterData;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the displayed string of the selected item, which the OK handler later validates.
        town = parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Cast failure is rethrown with a readable message, so a host activity that lacks the
            // interface fails as soon as the dialog attaches.
            dataDialogListener = (DataDialogListener) context;
        }
        catch (ClassCastException ex){
            throw new ClassCastException(context.toString() + "must implement DataDialogListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AlertDialog's buttons exist only once the dialog is shown, which is why the handlers
        // are attached here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(v -> {
                dialog.dismiss();
                // The dialog is not cancelable, so Cancel is the only way out, and it closes the
                // host activity as well.
                getActivity().finish();
            });

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                // On failure the dialog stays open and only a toast is shown.
                if (isPostalCodeAndTownNotEmpty()){
                    dialog.dismiss();
                    dataDialogListener.finish(postalCode, town);
                } else {
                    Toast.makeText(getContext(), getString(R.string.postal_code_and_town_is_empty_label), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * True only for a non-empty code and a real town; for input "12" the spinner holds only the
     * placeholder, so this returns false.
     */
    private Boolean isPostalCodeAndTownNotEmpty(){
        return postalCode != null && !postalCode.isEmpty() &&
                town != null && !town.isEmpty() && !town.equals(EMPTY_COMBO_BOX_LABEL);
    }

    /**
     * Receives the normalised postal code and the chosen town once OK passes validation.
     */
    public interface DataDialogListener {
        void finish(String postalCode, String town);
    }
}
